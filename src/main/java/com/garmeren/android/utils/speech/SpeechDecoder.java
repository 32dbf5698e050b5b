/*
 * Decodes the first track of a compressed audio file into raw PCM bytes written to a file.
 * decode() opens the output, reads the track's format with a MediaExtractor and creates a
 * MediaCodec decoder for its mime type. It then loops: each pass queues at most one compressed
 * sample into the codec and drains at most one decoded buffer into the output stream, until a
 * buffer flagged end-of-stream comes out. Codec, extractor and track fields are released and reset
 * at the end, so the same instance can decode again.
 */
package com.garmeren.android.utils.speech;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garmeren.android.utils.CLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SpeechDecoder {
    private final String TAG = "SpeechDecoder";

    //Audio parameter
    private String inputPath;
    private String outputPath;

    //Audio information
    private String mime = null;
    /**
     * Filled from the track format and used only for logging and the channel setting; reset to
     * zero after each decode.
     */
    private int sampleRate = 0, channels = 0, bitrate = 0;
    private long presentationTimeUs = 0, duration = 0;
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec mMediaCodec;

    public SpeechDecoder(String inputPath, String outputPath) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    public void decode() {
        FileOutputStream outputStream;

        File outputFile = new File(outputPath);
        try {
            if (!outputFile.exists())
                outputFile.createNewFile();
            outputStream = new FileOutputStream(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (outputStream == null)
            return;

        extractor = new MediaExtractor();

        try {
            // A bad path is only logged; getTrackFormat then throws, format stays null, and the
            // check below returns.
            extractor.setDataSource(inputPath);
        } catch (Exception e) {
            CLog.e(TAG, "Path error : " + e.getMessage());
        }

        try {
            format = extractor.getTrackFormat(0);
            mime = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            duration = format.getLong(MediaFormat.KEY_DURATION);
            // Keys are read in order, so a track without a bit-rate entry still has format and
            // mime set and goes on to decode.
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            CLog.e(TAG, "Audio file read error :" + e.getMessage());
        }
        CLog.i(TAG, "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " bitrate:" + bitrate + " duration:" + duration);

        if (format == null || !mime.startsWith("audio/")) {
            CLog.e(TAG, "not audio file end !");
            return;
        }
        try {
            mMediaCodec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (mMediaCodec == null) {
            CLog.e(TAG, "Create decoder failed！");
            return;
        }
        mMediaCodec.configure(format, null, null, 0);
        mMediaCodec.start();

        ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();
        // Computed only for the log line below.
        int channelConfiguration = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        CLog.i(TAG, "channelConfiguration=" + channelConfiguration);

        // readSampleData reads only from selected tracks, so track 0 must be selected before the
        // loop.
        extractor.selectTrack(0);
        boolean mOutputEOS = false;
        boolean mInputEOS = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (!mOutputEOS) {
            try {
                if (!mInputEOS) {
                    // Timeouts of 10 microseconds keep each pass short, so input feeding and
                    // output draining alternate instead of one waiting on the other.
                    int inputBufIndex = mMediaCodec.dequeueInputBuffer(10);
                    if (inputBufIndex >= 0) {
                        ByteBuffer buffer = codecInputBuffers[inputBufIndex];
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            CLog.i(TAG, "saw input EOS. Stopping playback");
                            mInputEOS = true;
                            // At the end of input an empty buffer carrying the end-of-stream flag
                            // is still queued so the codec can flush its last frames; its
                            // timestamp stays the last sample's.
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }

                        mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, mInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!mInputEOS) {
                            // Advance only after a real sample so the next pass reads the
                            // following one.
                            extractor.advance();
                        }
                    } else {
                        CLog.e(TAG, "inputBufIndex " + inputBufIndex);
                    }
                } // !mInputEOS

                int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, 10);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outBuf = codecOutputBuffers[outputBufferIndex];

                    // info.size is the number of decoded bytes in this buffer; a zero-size buffer
                    // writes nothing.
                    final byte[] chunk = new byte[info.size];
                    outBuf.get(chunk); // Read the buffer all at once
                    outBuf.clear(); // Reset the buffer before the codec reuses it

                    if (chunk.length > 0) {
                        try {
                            outputStream.write(chunk, 0, chunk.length);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Each dequeued buffer must be handed back, or the codec runs out of output
                    // buffers and stops producing.
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        CLog.i(TAG, "saw output EOS.");
                        mOutputEOS = true;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Buffer indices now refer to a new array, so it is fetched again before the
                    // next lookup.
                    codecOutputBuffers = mMediaCodec.getOutputBuffers();
                    CLog.w(TAG, "[AudioDecoder]output buffers have changed.");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    CLog.w(TAG, "[AudioDecoder]output format has changed to " + mMediaCodec.getOutputFormat());
                } else {
                    CLog.w(TAG, "[AudioDecoder] dequeueOutputBuffer returned " + outputBufferIndex);
                }
            } catch (RuntimeException e) {
                CLog.e(TAG, "[decodeMP3] error:" + e.getMessage());
                break;
            }
        }

        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // Reset so a later decode() on the same instance starts from clean track values.
        duration = 0;
        mime = null;
        sampleRate = 0;
        channels = 0;
        bitrate = 0;
        presentationTimeUs = 0;
        duration = 0;
        // Output is flushed and closed after the codec is released, keeping everything written so
        // far.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
