package com.garmeren.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.garmeren.android.view.audio.entry.AudioEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio files on the phone (the system's media store), newest first, a page at a time; the
 * task reads them all off the main thread.
 */
public class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {
    private final Context context;

    public GetAudiosTask(Context context) {
        // The application context, so a running task does not hold an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected List<AudioEntry> doInBackground(Void... voids) {
        // Everything in a single page.
        return getLocalAudioes(context, 0, Integer.MAX_VALUE);
    }

    /**
     * Page page (from 0) of pageSize audio files.
     */
    public static List<AudioEntry> getLocalAudioes(Context context, int page, int pageSize) {
        List<AudioEntry> list = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                return list;
            }
            // Computed as a long so that a large page times pageSize does not overflow; capped
            // back to int for move().
            long skip = (long) page * pageSize;
            // From before the first row, move(skip) lands on row skip - 1, so moveToNext() reads
            // row skip; a skip past the end gives an empty list.
            if (skip > 0 && !cursor.move((int) Math.min(skip, Integer.MAX_VALUE))) {
                return list;
            }
            while (list.size() < pageSize && cursor.moveToNext()) {
                list.add(new AudioEntry(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3)));
            }
        } catch (RuntimeException e) {
            CLog.e("GetAudiosTask", "cannot read the audio files: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
