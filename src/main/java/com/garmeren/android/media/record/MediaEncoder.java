package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec fed by the subclass and drained on its own thread into
 * the muxer. The thread waits until the subclass says data is coming (frameAvailableSoon), drains,
 * and at the end sends the end-of-stream flag and drains the rest.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    /**
     * Every dequeue call waits up to 10 ms.
     */
    protected static final int TIMEOUT_USEC = 10000;

    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    /**
     * This counts pending drain passes and is guarded by mSync. Each frameAvailableSoon adds one
     * pass.
     */
    private int mRequestDrain;
    protected volatile boolean mRequestStop;
    protected boolean mIsEOS;
    protected boolean mMuxerStarted;
    protected int mTrackIndex;
    protected MediaCodec mMediaCodec;
    protected final WeakReference<MediaMuxerWrapper> mWeakMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    protected final MediaEncoderListener mListener;
    /**
     * This holds the time of the last written sample; getPTSUs never returns anything below it.
     */
    private long prevOutputPTSUs = 0;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        if (listener == null) throw new NullPointerException("MediaEncoderListener is null");
        if (muxer == null) throw new NullPointerException("MediaMuxerWrapper is null");
        mWeakMuxer = new WeakReference<>(muxer);
        // Registering throws for a second encoder of the same kind, before any thread is started.
        muxer.addEncoder(this);
        mListener = listener;
        synchronized (mSync) {
            mBufferInfo = new MediaCodec.BufferInfo();
            // mSync is held while the thread starts, so run() cannot send its notify before this
            // wait. The constructor returns only once the drain thread is running.
            new Thread(this, getClass().getSimpleName()).start();
            try {
                mSync.wait();
            } catch (InterruptedException e) {
                // If interrupted, the flag is kept and the constructor returns without waiting for
                // the thread.
                Thread.currentThread().interrupt();
            }
        }
    }

    public String getOutputPath() {
        MediaMuxerWrapper muxer = mWeakMuxer.get();
        // This is null once the muxer has been collected.
        return muxer != null ? muxer.getOutputPath() : null;
    }

    /**
     * Tells the drain thread that output is on its way.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            // Before start or after a stop request this returns false, and callers skip queueing
            // the frame.
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            // Several notices that arrive between passes each get their own drain pass.
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        // These are reset, and then the constructor waiting on mSync is woken.
        synchronized (mSync) {
            mRequestStop = false;
            mRequestDrain = 0;
            mSync.notify();
        }
        boolean isRunning = true;
        boolean localRequestStop;
        boolean localRequestDrain;
        while (isRunning) {
            synchronized (mSync) {
                // Both flags are read under the lock, and one drain request is consumed per pass.
                localRequestStop = mRequestStop;
                localRequestDrain = (mRequestDrain > 0);
                if (localRequestDrain) {
                    mRequestDrain--;
                }
            }
            if (localRequestStop) {
                // The order matters: drain pending output, queue end-of-stream, drain up to it,
                // then release. Releasing earlier would lose the last samples.
                drain();
                signalEndOfInputStream();
                drain();
                release();
                break;
            }
            if (localRequestDrain) {
                drain();
            } else {
                synchronized (mSync) {
                    try {
                        // The loop sleeps until frameAvailableSoon, startRecording or
                        // stopRecording wakes it.
                        mSync.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop without release().
                        break;
                    }
                }
            }
        }
        synchronized (mSync) {
            // Once this thread ends, frameAvailableSoon and stopRecording do nothing.
            mRequestStop = true;
            mIsCapturing = false;
        }
    }

    abstract void prepare() throws IOException;

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            // A stop is requested only once, and only while capturing.
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    protected void release() {
        try {
            // Listener errors are logged so that the codec and muxer are still released.
            mListener.onStopped(this);
        } catch (Exception e) {
            CLog.e(TAG, "onStopped: " + e);
        }
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                CLog.e(TAG, "release: " + e);
            }
            mMediaCodec = null;
        }
        // Only an encoder that counted itself into the muxer's start counts itself out again.
        if (mMuxerStarted) {
            MediaMuxerWrapper muxer = mWeakMuxer.get();
            if (muxer != null) {
                muxer.stop();
            }
        }
        mBufferInfo = null;
    }

    protected void signalEndOfInputStream() {
        // A zero length marks the end of the stream.
        encode(null, 0, getPTSUs());
    }

    /**
     * Queues one buffer of input; a null buffer marks the end of the stream.
     */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        // No input is taken before startRecording or after release.
        if (!mIsCapturing || mMediaCodec == null) {
            return;
        }
        while (mIsCapturing) {
            // This retries every 10 ms until an input buffer frees up. If capturing ends first,
            // the input is dropped.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                if (buffer != null) {
                    inputBuffer.put(buffer);
                }
                // A length of zero or less queues end-of-stream with no data. mIsEOS also stops
                // the audio loop and lengthens the drain wait.
                if (length <= 0) {
                    mIsEOS = true;
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
                }
                break;
            }
        }
    }

    /**
     * Moves what the codec has produced into the muxer; the track is added when the codec gives
     * its output format.
     */
    protected void drain() {
        if (mMediaCodec == null) {
            return;
        }
        MediaMuxerWrapper muxer = mWeakMuxer.get();
        if (muxer == null) {
            return;
        }
        // This counts consecutive empty polls.
        int count = 0;
        while (mIsCapturing) {
            int encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            // Five empty polls is about 50 ms while recording; 100 is about 1 s after
            // end-of-stream.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // a short wait while recording, a longer one for the end of the stream
                if (++count > (mIsEOS ? 100 : 5)) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer takes each track once, and only before it starts.
                if (mMuxerStarted) {
                    throw new IllegalStateException("format changed twice");
                }
                MediaFormat format = mMediaCodec.getOutputFormat();
                mTrackIndex = muxer.addTrack(format);
                mMuxerStarted = true;
                // If the other encoder has not added its track yet, this waits in 100 ms steps
                // until the muxer starts. That way no sample is written before start.
                if (!muxer.start()) {
                    synchronized (muxer) {
                        while (!muxer.isStarted()) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            } else if (encoderStatus >= 0) {
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(encoderStatus);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the codec config went into the track format already
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && encodedData != null) {
                    // Real output resets the empty-poll count.
                    count = 0;
                    if (!mMuxerStarted) {
                        throw new IllegalStateException("drain: muxer hasn't started");
                    }
                    // The codec's time is replaced by the current time, which never goes below the
                    // previous sample's time.
                    mBufferInfo.presentationTimeUs = getPTSUs();
                    muxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    prevOutputPTSUs = mBufferInfo.presentationTimeUs;
                }
                // Every dequeued buffer is returned, empty and config ones included.
                mMediaCodec.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Clearing mIsCapturing ends this loop and any later encode().
                    mIsCapturing = false;
                    break;
                }
            }
        }
    }

    /**
     * Presentation time in microseconds, never going back.
     */
    protected long getPTSUs() {
        // For example, nanoTime 5,000,000,000 gives 5,000,000 µs.
        long result = System.nanoTime() / 1000L;
        if (result < prevOutputPTSUs) {
            result = prevOutputPTSUs;
        }
        return result;
    }
}
