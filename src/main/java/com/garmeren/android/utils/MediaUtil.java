package com.garmeren.android.utils;

import android.media.MediaMetadataRetriever;

/**
 * Properties of a media file.
 */
public class MediaUtil {

    /**
     * A number the file's metadata holds under key (MediaMetadataRetriever.METADATA_KEY_*), or def
     * when it has none.
     */
    public static int getMediaProperty(String path, int key, int def) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(key);
            // Metadata comes back as text. A value that is not a number throws
            // NumberFormatException, which the catch turns into def.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return def;
        } finally {
            // The retriever is released even on failure, and an error from release is dropped so
            // it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
