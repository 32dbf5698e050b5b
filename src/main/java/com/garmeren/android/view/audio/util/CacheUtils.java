package com.garmeren.android.view.audio.util;

import android.content.Context;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The background-music picks of a broadcaster: up to MAX tracks, the latest pick last. They are
 * kept in memory while a broadcast runs and saved per profile (music/<profile>.json) so the next
 * broadcast starts with them.
 */
public class CacheUtils {
    public static final int MAX = 5;
    /**
     * Shared across the app. Every access is synchronized on the class.
     */
    private static final LinkedList<AudioEntry> sMusic = new LinkedList<>();

    private static File file(String profileId) {
        return new File(FileUtil.getDirectory("music"), profileId + ".json");
    }

    public static synchronized LinkedList<AudioEntry> getMusicData() {
        // A copy, so callers can't change the picks outside the lock.
        return new LinkedList<>(sMusic);
    }

    public static synchronized void setAll(List<AudioEntry> entries) {
        sMusic.clear();
        for (AudioEntry entry : entries) {
            // Repeated URLs are dropped and the list stops at MAX, so the first five distinct
            // entries are kept.
            if (!sMusic.contains(entry) && sMusic.size() < MAX) {
                sMusic.add(entry);
            }
        }
    }

    /**
     * Adds a pick (a track already picked keeps its place); past MAX the oldest goes.
     */
    public static synchronized void setMusicData(AudioEntry entry) {
        int at = sMusic.indexOf(entry);
        if (at >= 0) {
            // Replaced in place, so a re-pick keeps its slot but takes the new field values.
            sMusic.set(at, entry);
            return;
        }
        sMusic.addLast(entry);
        // With MAX 5, a sixth pick removes the first one.
        while (sMusic.size() > MAX) {
            sMusic.removeFirst();
        }
    }

    /**
     * The slot of a pick, or -1.
     */
    public static synchronized int getMusicCurrentPosition(AudioEntry entry) {
        return sMusic.indexOf(entry);
    }

    public static synchronized void clearCache() {
        sMusic.clear();
    }

    /**
     * Saves the picks for the signed-in profile.
     */
    public static synchronized void setMusicDataToFile(Context context) {
        // The file is overwritten, not appended to.
        FileUtil.writeStringToFile(new Gson().toJson(sMusic), file(String.valueOf(AppConfiguration.get().PROFILE_ID)), false);
    }

    /**
     * The picks saved for a profile, or null when none were saved.
     */
    public static synchronized List<AudioEntry> getMusicDataToFile(Context context, String profileId) {
        File f = file(profileId);
        if (!f.exists()) {
            // Callers can tell "never saved" (null) from an empty saved list.
            return null;
        }
        try {
            return new Gson().fromJson(FileUtil.readAllText(f), new TypeToken<List<AudioEntry>>() {
            }.getType());
        } catch (RuntimeException e) {
            // An unreadable file counts as nothing saved.
            return null;
        }
    }
}
