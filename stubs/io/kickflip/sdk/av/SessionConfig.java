// Stand-in for the kickflip fork's io.kickflip.sdk.av.SessionConfig: the settings of one broadcast
// session, made by its Builder.
package io.kickflip.sdk.av;

public class SessionConfig {
    private final String mOutputLocation;
    private final int mVideoBitrate;
    private final boolean mPrivate;
    private final boolean mLocalFile;
    private final int mFilter;
    private final int mRecordMode;
    private final boolean mVerticalVideoCorrection;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final boolean mAdaptiveBitrate;
    private final int mMediaSource;
    private final String mRtmpDomain;
    private String mRtmpVhost;

    private SessionConfig(Builder b) {
        mOutputLocation = b.outputLocation;
        mVideoBitrate = b.videoBitrate;
        mPrivate = b.privateVisibility;
        mLocalFile = b.localFile;
        mFilter = b.filter;
        mRecordMode = b.recordMode;
        mVerticalVideoCorrection = b.verticalVideoCorrection;
        mVideoWidth = b.videoWidth;
        mVideoHeight = b.videoHeight;
        mAdaptiveBitrate = b.adaptiveBitrate;
        mMediaSource = b.mediaSource;
        mRtmpDomain = b.rtmpDomain;
        mRtmpVhost = b.rtmpVhost;
    }

    public String getOutputLocation() {
        return mOutputLocation;
    }

    /**
     * 0 the camera, 1 the screen.
     */
    public int getMediaSource() {
        return mMediaSource;
    }

    public void setRtmpVhost(String rtmpVhost) {
        mRtmpVhost = rtmpVhost;
    }

    public static class Builder {
        final String outputLocation;
        int videoBitrate;
        boolean privateVisibility;
        boolean localFile;
        int filter;
        int recordMode;
        boolean verticalVideoCorrection;
        int videoWidth;
        int videoHeight;
        boolean adaptiveBitrate;
        int mediaSource;
        String rtmpDomain;
        String rtmpVhost;

        public Builder(String outputLocation) {
            this.outputLocation = outputLocation;
        }

        public Builder withVideoBitrate(int bitrate) {
            videoBitrate = bitrate;
            return this;
        }

        public Builder withPrivateVisibility(boolean isPrivate) {
            privateVisibility = isPrivate;
            return this;
        }

        public Builder withLocalFile(boolean localFile) {
            this.localFile = localFile;
            return this;
        }

        public Builder withFilter(int filter) {
            this.filter = filter;
            return this;
        }

        public Builder withRecordMode(int recordMode) {
            this.recordMode = recordMode;
            return this;
        }

        public Builder withVerticalVideoCorrection(boolean correction) {
            verticalVideoCorrection = correction;
            return this;
        }

        public Builder withVideoResolution(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            return this;
        }

        public Builder withUseAdaptiveBit(boolean adaptive) {
            adaptiveBitrate = adaptive;
            return this;
        }

        public Builder withMediaSource(int mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        public Builder withRtmpDomain(String rtmpDomain) {
            this.rtmpDomain = rtmpDomain;
            return this;
        }

        public Builder withRtmpVhost(String rtmpVhost) {
            this.rtmpVhost = rtmpVhost;
            return this;
        }

        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
