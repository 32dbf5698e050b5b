package com.garmeren.android.view.audio.entry;

import java.io.Serializable;

/**
 * One audio file on the phone, as listed for background music: its name, artist, size in bytes
 * and content or file URL; isPlaying marks the track now playing. Two entries are the same track
 * when their URLs match.
 */
public class AudioEntry implements Serializable {
    public String fileName;
    public String artist;
    public long size;
    public String fileUrl;
    public boolean isPlaying;

    public AudioEntry() {
    }

    public AudioEntry(String fileName, String artist, long size, String fileUrl) {
        this.fileName = fileName;
        this.artist = artist;
        this.size = size;
        this.fileUrl = fileUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioEntry)) {
            return false;
        }
        AudioEntry other = (AudioEntry) o;
        // Identity is the URL alone, and two null URLs count as equal. Name, artist, size and
        // isPlaying are ignored, which is what lets CacheUtils drop repeated picks.
        return fileUrl != null ? fileUrl.equals(other.fileUrl) : other.fileUrl == null;
    }

    @Override
    public int hashCode() {
        // Kept in step with equals so hashed collections agree with it.
        return fileUrl != null ? fileUrl.hashCode() : 0;
    }
}
