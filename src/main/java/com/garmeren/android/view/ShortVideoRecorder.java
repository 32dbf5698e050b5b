package com.garmeren.android.view;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

/**
 * A short clip for a chat room: the in-app camera recorder (InnerCameraRecorder) in a dialog;
 * the clip recorded goes to the callback with its length in ms.
 */
public class ShortVideoRecorder {

    public interface RecordCallback {
        void onRecord(String path, long length);
    }

    public static void show(Activity activity, final RecordCallback callback) {
        // A one-slot array lets the callback reach the recorder made in the same statement.
        final InnerCameraRecorder[] holder = new InnerCameraRecorder[1];
        holder[0] = new InnerCameraRecorder(activity, new InnerCameraRecorder.RecordCallback() {
            @Override
            public void onRecord(String videoPath) {
                // length is 0 when the clip's duration cannot be read.
                callback.onRecord(videoPath, lengthOf(videoPath));
                holder[0].close();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onClose() {
            }
        });
        holder[0].popup();
    }

    private static long lengthOf(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration metadata is text in ms, so "4520" gives 4520.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            // Errors from release are swallowed so they cannot replace the length already
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
