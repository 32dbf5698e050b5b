// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer: the player handed to the
// listeners of IjkVideoView (here an android.media.MediaPlayer underneath).
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    void start();

    void setVolume(float leftVolume, float rightVolume);

    void setLooping(boolean looping);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
