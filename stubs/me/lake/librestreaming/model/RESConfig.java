// Stand-in for librestreaming's me.lake.librestreaming.model.RESConfig: the settings of an RTMP
// stream (size, bitrate, cameras, address).
package me.lake.librestreaming.model;

public class RESConfig {
    public static class FilterMode {
        public static final int HARD = 1;
        public static final int SOFT = 2;
    }

    private int mFilterMode = FilterMode.HARD;
    private Size mTargetVideoSize = new Size(640, 360);
    private int mBitRate;
    private int mVideoFPS;
    private int mRenderingMode;
    private int mDefaultCamera;
    private int mFrontCameraDirectionMode;
    private int mBackCameraDirectionMode;
    private String mRtmpAddr;

    private RESConfig() {
    }

    public static RESConfig obtain() {
        return new RESConfig();
    }

    public void setFilterMode(int filterMode) {
        mFilterMode = filterMode;
    }

    public void setTargetVideoSize(Size size) {
        mTargetVideoSize = size;
    }

    public Size getTargetVideoSize() {
        return mTargetVideoSize;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void setVideoFPS(int fps) {
        mVideoFPS = fps;
    }

    public void setRenderingMode(int renderingMode) {
        mRenderingMode = renderingMode;
    }

    public void setDefaultCamera(int camera) {
        mDefaultCamera = camera;
    }

    public void setFrontCameraDirectionMode(int mode) {
        mFrontCameraDirectionMode = mode;
    }

    public void setBackCameraDirectionMode(int mode) {
        mBackCameraDirectionMode = mode;
    }

    public void setRtmpAddr(String rtmpAddr) {
        mRtmpAddr = rtmpAddr;
    }

    public String getRtmpAddr() {
        return mRtmpAddr;
    }
}
