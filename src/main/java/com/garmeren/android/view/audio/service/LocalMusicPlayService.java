package com.garmeren.android.view.audio.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.garmeren.android.utils.CLog;

import java.io.IOException;

/**
 * Bound service that plays one local music track on a loop, for the music bar of a broadcast.
 */
public class LocalMusicPlayService extends Service implements MusicPlayInterface {
    private static final String TAG = "LocalMusicPlayService";
    private final LocalMusicPlayBinder mBinder = new LocalMusicPlayBinder();
    private MediaPlayer mPlayer;
    private Uri mUri;
    private float mVolume = 1f;

    public class LocalMusicPlayBinder extends Binder {
        public MusicPlayInterface getService() {
            return LocalMusicPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void play(Uri uri) {
        // The same track with a live player resumes rather than restarts.
        if (mPlayer != null && uri.equals(mUri)) {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
            return;
        }
        // Any other track first drops the old player.
        release();
        mUri = uri;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(this, uri);
            mPlayer.setLooping(true);
            // Applies a volume set before this player existed.
            mPlayer.setVolume(mVolume, mVolume);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Prepared asynchronously, and playback starts in onPrepared.
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "can't play " + uri + ": " + e);
            // On failure no player or URI is kept, so isPlaying() returns false.
            release();
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public void changePlayState(Uri uri, boolean current) {
        if (current && mPlayer != null && uri.equals(mUri)) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
        } else {
            // Released first so play() builds a new player and starts from the beginning, instead
            // of resuming the same URI.
            release();
            play(uri);
        }
    }

    @Override
    public void setVolume(float volume) {
        // Clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        mVolume = Math.max(0f, Math.min(1f, volume));
        if (mPlayer != null) {
            mPlayer.setVolume(mVolume, mVolume);
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Clearing the URI makes the next play() of any track build a new player.
        mUri = null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
