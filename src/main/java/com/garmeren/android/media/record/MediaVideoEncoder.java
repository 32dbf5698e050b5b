package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 track fed with the camera's preview frames (NV21). Each frame is turned, scaled and
 * mirrored into the encoder's size and colour layout; filter 1 records in black and white.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String TAG = "MediaVideoEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 25;
    /**
     * This is bits per pixel per frame. 1280×720 gives 0.25 × 25 × 921600 = 5,760,000 bit/s.
     */
    private static final float BPP = 0.25f;

    private final int mFilter;
    private final int mWidth;
    private final int mHeight;
    /**
     * Semi-planar is kept when the codec lists neither layout.
     */
    private int mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    private byte[] mFrame;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int filter, int width, int height) {
        super(muxer, listener);
        mFilter = filter;
        // the encoder wants even sizes
        mWidth = width & ~1;
        // Odd sizes are rounded down, so 721 becomes 720.
        mHeight = height & ~1;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    void prepare() throws IOException {
        mTrackIndex = -1;
        mMuxerStarted = mIsEOS = false;
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        int[] formats = mMediaCodec.getCodecInfo().getCapabilitiesForType(MIME_TYPE).colorFormats;
        for (int format : formats) {
            // The first of the two layouts the codec lists wins; convert() writes only these two.
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                mColorFormat = format;
                break;
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // This sets a key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        // YUV420 takes w×h luma bytes plus w×h/2 chroma bytes; 1280×720 gives 1,382,400. The
        // buffer is reused for every frame.
        mFrame = new byte[mWidth * mHeight * 3 / 2];
        mListener.onPrepared(this);
    }

    /**
     * Queues one preview frame. rotation is the clockwise turn (0, 90, 180, 270) that makes the
     * frame upright; mirror flips it sideways (front camera).
     */
    public void encodeFrame(byte[] nv21, int srcWidth, int srcHeight, int rotation, boolean mirror) {
        // Frames are dropped before start, after a stop request, or when they are shorter than one
        // NV21 frame of the given size.
        if (!mIsCapturing || mRequestStop || nv21 == null || nv21.length < srcWidth * srcHeight * 3 / 2) {
            return;
        }
        convert(nv21, srcWidth, srcHeight, rotation, mirror);
        // When frameAvailableSoon returns false, the encoder is stopping and the frame is not
        // queued.
        if (frameAvailableSoon()) {
            encode(ByteBuffer.wrap(mFrame), mFrame.length, getPTSUs());
        }
    }

    private void convert(byte[] src, int sw, int sh, int rotation, boolean mirror) {
        int w = mWidth;
        int h = mHeight;
        boolean swap = rotation == 90 || rotation == 270;
        // rw × rh is the frame's size once turned upright.
        int rw = swap ? sh : sw;
        int rh = swap ? sw : sh;
        int ySize = w * h;
        boolean planar = mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] p = source(x, y, w, h, rw, rh, sw, sh, rotation, mirror);
                // This is nearest-neighbour scaling, one source pixel per output pixel.
                mFrame[y * w + x] = src[p[1] * sw + p[0]];
            }
        }
        int cw = w / 2;
        int ch = h / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int[] p = source(x * 2, y * 2, w, h, rw, rh, sw, sh, rotation, mirror);
                // The NV21 chroma plane follows sw×sh luma bytes. It has one row of sw bytes per
                // two pixel rows, with V then U per pixel pair, so &~1 finds the pair's V byte.
                int si = sw * sh + (p[1] / 2) * sw + (p[0] & ~1);
                // Setting both chroma bytes to 128 gives grey.
                byte v = mFilter == 1 ? (byte) 128 : src[si];
                byte u = mFilter == 1 ? (byte) 128 : src[si + 1];
                // Planar writes a U plane and then a V plane, each w×h/4 bytes. Semi-planar writes
                // U and V interleaved, one pair per two pixels.
                if (planar) {
                    mFrame[ySize + y * cw + x] = u;
                    mFrame[ySize + ySize / 4 + y * cw + x] = v;
                } else {
                    mFrame[ySize + y * w + x * 2] = u;
                    mFrame[ySize + y * w + x * 2 + 1] = v;
                }
            }
        }
    }

    /**
     * Source pixel for output pixel (x, y): scaled into the turned frame, then turned back.
     */
    private static int[] source(int x, int y, int w, int h, int rw, int rh, int sw, int sh, int rotation, boolean mirror) {
        // For example, w 720 and rw 480 map x 719 to 719 × 480 / 720 = 479.
        int rx = x * rw / w;
        int ry = y * rh / h;
        // The mirror is applied to the upright frame, before turning back.
        if (mirror) {
            rx = rw - 1 - rx;
        }
        int sx;
        int sy;
        // Any rotation other than 90, 180 or 270 is taken as 0.
        switch (rotation) {
            case 90:
                sx = ry;
                sy = sh - 1 - rx;
                break;
            case 180:
                sx = sw - 1 - rx;
                sy = sh - 1 - ry;
                break;
            case 270:
                sx = sw - 1 - ry;
                sy = rx;
                break;
            default:
                sx = rx;
                sy = ry;
        }
        // This keeps rounding at the edges inside the source frame.
        return new int[]{Math.max(0, Math.min(sw - 1, sx)), Math.max(0, Math.min(sh - 1, sy))};
    }

    @Override
    protected void release() {
        CLog.i(TAG, "release");
        super.release();
    }
}
