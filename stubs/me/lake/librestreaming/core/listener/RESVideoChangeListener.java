// Stand-in for librestreaming's me.lake.librestreaming.core.listener.RESVideoChangeListener.
package me.lake.librestreaming.core.listener;

public interface RESVideoChangeListener {
    void onVideoSizeChanged(int width, int height);
}
