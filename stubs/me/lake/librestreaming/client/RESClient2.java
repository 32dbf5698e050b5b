// Stand-in for librestreaming's (forked) me.lake.librestreaming.client.RESClient2: the screen-capture
// RTMP client; like RESClient here, it keeps its config and state and pushes nothing.
package me.lake.librestreaming.client;

import android.media.projection.MediaProjection;

public class RESClient2 extends RESClient {
    private MediaProjection mMediaProjection;

    public void setMediaProjection(MediaProjection projection) {
        mMediaProjection = projection;
    }

    @Override
    public void destroy() {
        super.destroy();
        mMediaProjection = null;
    }
}
