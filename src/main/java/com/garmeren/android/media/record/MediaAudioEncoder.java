package com.garmeren.android.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC track from the microphone: a capture thread reads 16-bit mono PCM and queues it into the
 * encoder while recording.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String TAG = "MediaAudioEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    private AudioThread mAudioThread;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        // The track state is reset before each run; drain() relies on mTrackIndex and
        // mMuxerStarted being fresh.
        mTrackIndex = -1;
        mMuxerStarted = mIsEOS = false;
        // This is one channel at 44100 Hz. The channel mask and count below say the same thing for
        // codecs that read only one of them.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Only one capture thread is made per encoder, so calling startRecording again does not
        // start a second one.
        if (mAudioThread == null) {
            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    @Override
    protected void release() {
        // Dropping the reference does not stop the thread. It ends by itself once mIsCapturing
        // turns false.
        mAudioThread = null;
        super.release();
    }

    private class AudioThread extends Thread {
        @Override
        public void run() {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder's buffer holds at least four frames: 1024 samples × 2 bytes × 4 = 8192
            // bytes.
            int bufferSize = Math.max(minBufferSize, SAMPLES_PER_FRAME * 2 * 4);
            AudioRecord audioRecord = null;
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // A microphone that fails to open ends the thread. The finally block still
                // releases the recorder.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    CLog.e(TAG, "microphone not ready");
                    return;
                }
                // One frame of 16-bit mono PCM is 1024 × 2 = 2048 bytes.
                ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
                audioRecord.startRecording();
                while (mIsCapturing && !mRequestStop && !mIsEOS) {
                    buf.clear();
                    int readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME * 2);
                    if (readBytes > 0) {
                        // read() leaves the position unchanged, so it is set to the byte count
                        // first. flip() then gives position 0 and limit readBytes.
                        buf.position(readBytes);
                        buf.flip();
                        encode(buf, readBytes, getPTSUs());
                        // The drain thread is woken only after the input is queued.
                        frameAvailableSoon();
                    }
                }
                audioRecord.stop();
            } catch (RuntimeException e) {
                CLog.e(TAG, "capture: " + e);
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
            }
        }
    }
}
