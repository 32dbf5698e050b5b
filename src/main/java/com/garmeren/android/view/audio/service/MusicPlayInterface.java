package com.garmeren.android.view.audio.service;

import android.net.Uri;

/**
 * Background music played under a broadcast.
 */
public interface MusicPlayInterface {
    /**
     * Playing the track already loaded resumes it; another track starts from its beginning.
     */
    void play(Uri uri);

    void pause();

    boolean isPlaying();

    /**
     * current true: the track in the current slot was tapped again, so it pauses or goes on;
     * false: another track was picked, so it plays from its start.
     */
    void changePlayState(Uri uri, boolean current);

    /**
     * 0 (silent) to 1 (full).
     */
    void setVolume(float volume);
}
