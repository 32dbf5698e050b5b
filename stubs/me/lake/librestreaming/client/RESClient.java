// Stand-in for librestreaming's me.lake.librestreaming.client.RESClient (camera capture, encoder
// and RTMP push): there is no camera, encoder or RTMP connection here. prepare keeps the config,
// the video size is the configured one, a screenshot is a black frame of that size, and streaming
// only keeps its state; no connection callback comes, as nothing connects.
package me.lake.librestreaming.client;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

public class RESClient {
    RESConfig mConfig;
    RESConnectionListener mConnectionListener;
    RESVideoChangeListener mVideoChangeListener;
    boolean mStreaming;

    public boolean prepare(RESConfig config) {
        mConfig = config;
        return config != null;
    }

    public Size getVideoSize() {
        return mConfig.getTargetVideoSize();
    }

    public void setConnectionListener(RESConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void setVideoChangeListener(RESVideoChangeListener listener) {
        mVideoChangeListener = listener;
    }

    public void setRtmpAddress(String rtmpAddr) {
        mConfig.setRtmpAddr(rtmpAddr);
    }

    /**
     * Always null here; the real client gives the address of the server it is connected to.
     */
    public String getServerIpAddr() {
        return null;
    }

    public void startPreview(SurfaceTexture surface, int width, int height) {
    }

    public void updatePreview(int width, int height) {
    }

    public void stopPreview(boolean releaseTexture) {
    }

    public synchronized void startStreaming() {
        mStreaming = true;
    }

    public synchronized void stopStreaming() {
        mStreaming = false;
    }

    public void reSetVideoBitrate(int bitrate) {
        mConfig.setBitRate(bitrate);
    }

    /**
     * No second camera to swap to.
     */
    public boolean swapCamera() {
        return false;
    }

    public void takeScreenShot(RESScreenShotListener listener) {
        Size size = mConfig.getTargetVideoSize();
        Bitmap frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        listener.onScreenShotResult(frame);
    }

    public void destroy() {
        stopStreaming();
        mConnectionListener = null;
        mVideoChangeListener = null;
    }
}
