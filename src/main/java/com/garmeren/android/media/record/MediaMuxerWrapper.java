package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the output of one video and one audio encoder into an MP4 file. The encoders register
 * themselves when they are built; the muxer starts once every registered encoder has given its
 * track format, and stops when the last one stops.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    /**
     * mEncoderCount counts the registered encoders. mStartedCount counts those that added a track
     * and have not stopped.
     */
    private int mEncoderCount;
    private int mStartedCount;
    private boolean mIsStarted;
    private MediaEncoder mVideoEncoder;
    private MediaEncoder mAudioEncoder;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mOutputPath = outputPath;
        // This opens the output file and throws IOException if the path cannot be opened.
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null) {
            // Video is prepared before audio. Each prepare calls the listener's onPrepared.
            mVideoEncoder.prepare();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.startRecording();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.startRecording();
        }
    }

    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
        }
        // The references are dropped right after the stop request. The encoders finish on their
        // own threads and call stop() here.
        mVideoEncoder = null;
        if (mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
        }
        mAudioEncoder = null;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    void addEncoder(MediaEncoder encoder) {
        // This is called from the MediaEncoder constructor, and accepts at most one video and one
        // audio encoder.
        if (encoder instanceof MediaVideoEncoder) {
            if (mVideoEncoder != null) {
                throw new IllegalArgumentException("Video encoder already added.");
            }
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null) {
                throw new IllegalArgumentException("Audio encoder already added.");
            }
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * Called by each encoder once its track is added; the muxer starts with the last one.
     */
    synchronized boolean start() {
        // With two encoders, the first call returns false. The second makes the count 2, starts
        // the muxer and wakes the encoder waiting in drain().
        mStartedCount++;
        if (mEncoderCount > 0 && mStartedCount == mEncoderCount) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * Called by each encoder when it ends; the file is closed with the last one.
     */
    synchronized void stop() {
        // The file is closed when the count reaches 0. A failing stop is logged and release still
        // runs.
        mStartedCount--;
        if (mEncoderCount > 0 && mStartedCount <= 0) {
            try {
                mMediaMuxer.stop();
            } catch (IllegalStateException e) {
                CLog.e(TAG, "stop: " + e);
            }
            mMediaMuxer.release();
            mIsStarted = false;
        }
    }

    synchronized int addTrack(MediaFormat format) {
        // MediaMuxer takes tracks only before it starts.
        if (mIsStarted) {
            throw new IllegalStateException("muxer already started");
        }
        return mMediaMuxer.addTrack(format);
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples are dropped once every track has stopped.
        if (mStartedCount > 0) {
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
