// Stand-in for ffmpegwrapper's net.openwatch.ffmpegwrapper.SegmentWrapper (ffmpeg HLS segmenter):
// there is no ffmpeg here, so the input (a file, or an http(s) URL read through) is kept whole as the
// playlist's one segment, next to the playlist, not re-muxed to MPEG-TS; completion comes back
// through the listener on the caller's thread.
package net.openwatch.ffmpegwrapper;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SegmentWrapper {
    private int mDuration = 10;
    private onProgressListener mListener;

    public interface onProgressListener {
        void onProgress(int progress);

        void onCompleted(boolean success);
    }

    /**
     * The target segment length in seconds.
     */
    public void setDuration(int seconds) {
        mDuration = seconds;
    }

    public void setOnProgressListener(onProgressListener listener) {
        mListener = listener;
    }

    /**
     * Writes playlistPath and one segment beside it named after the playlist ("x.m3u8" gives
     * "x0.ts"); runs on the calling thread until done.
     */
    public void cutSegment(String inputPath, String playlistPath) {
        boolean success = false;
        File playlist = new File(playlistPath);
        File dir = playlist.getAbsoluteFile().getParentFile();
        String base = playlist.getName().replaceAll("\\.m3u8$", "");
        File segment = new File(dir, base + "0.ts");
        InputStream is = null;
        OutputStream os = null;
        try {
            dir.mkdirs();
            boolean remote = inputPath.startsWith("http://") || inputPath.startsWith("https://");
            is = remote ? new URL(inputPath).openStream() : new FileInputStream(inputPath);
            os = new FileOutputStream(segment);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            os.close();
            os = null;
            int seconds = Math.max(1, durationSeconds(segment.getAbsolutePath()));
            String text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + Math.max(seconds, mDuration)
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + seconds + ".0,\n" + segment.getName()
                    + "\n#EXT-X-ENDLIST\n";
            os = new FileOutputStream(playlist);
            os.write(text.getBytes("UTF-8"));
            success = true;
            if (mListener != null) {
                mListener.onProgress(100);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(is);
            close(os);
        }
        if (mListener != null) {
            mListener.onCompleted(success);
        }
    }

    private static int durationSeconds(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
