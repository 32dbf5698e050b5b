package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/**
 * Makes the first frame of a video (a URL or a local path) on a thread of its own, once: a thumb
 * made before is handed back as its file, a new one as a bitmap (and kept as a file). After
 * triggerStop nothing more is handed back.
 */
public class VideoThumbLoader {
    private static final String TAG = "VideoThumbLoader";

    public interface LoadCallback {
        void initial(VideoThumbLoader loader);

        void callback(Bitmap bitmap);

        void callback(File thumb);

        void finish();
    }

    private final String url;
    private final LoadCallback callback;
    private volatile boolean stopped;

    public VideoThumbLoader(String url, LoadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void load() {
        // Runs on the caller's thread, before the worker starts. All other callbacks run on the
        // worker thread.
        callback.initial(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file name comes from the encoded URL, so the same URL finds its thumb
                    // again.
                    File thumb = FileUtil.getFile("cache", CodeUtil.enCodeUrl(url) + ".jpg");
                    // An empty file does not count as a thumb and is made again.
                    if (thumb.exists() && thumb.length() > 0) {
                        if (!stopped) {
                            callback.callback(thumb);
                        }
                        return;
                    }
                    Bitmap frame = frameOf(url);
                    if (frame != null) {
                        // Saved even after triggerStop, so a later load finds it.
                        FileUtil.saveBitmap(frame, thumb);
                        if (!stopped) {
                            callback.callback(frame);
                        }
                    }
                } finally {
                    // Always called, also after triggerStop or an exception.
                    callback.finish();
                }
            }
        }).start();
    }

    public void triggerStop() {
        stopped = true;
    }

    private static Bitmap frameOf(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http")) {
                // http and https sources go through the overload that takes headers. Anything else
                // is read as a local path.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            CLog.e(TAG, "no frame of " + url + ": " + e);
            return null;
        } finally {
            try {
                // Released in every case; an error while releasing is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
