// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer: only its static native-library
// calls, which have nothing to load or profile here (playback goes through android.media.MediaPlayer).
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {
    private IjkMediaPlayer() {
    }

    /**
     * libLoader stands for ijkplayer's IjkLibLoader; the callers pass null.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}
