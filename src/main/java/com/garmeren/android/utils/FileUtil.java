package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.garmeren.android.ApplicationContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the app: its storage root (the app's external files folder, or its private one), named
 * folders under it, and small helpers for text, bitmaps, downloads and HLS playlists.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * Name of the storage root folder.
     */
    public static final String ROOT_DIR = "garmeren";

    /**
     * Falls back to the private files folder, then to the temp folder when there is no
     * application; the root is made on each call.
     */
    public static File getRoot() {
        File base = null;
        if (ApplicationContext.getApplication() != null) {
            base = ApplicationContext.getApplication().getExternalFilesDir(null);
            if (base == null) {
                base = ApplicationContext.getApplication().getFilesDir();
            }
        }
        if (base == null) {
            base = new File(System.getProperty("java.io.tmpdir"));
        }
        File root = new File(base, ROOT_DIR);
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    /**
     * A folder under the storage root, made when missing.
     */
    public static File getDirectory(String name) {
        File dir = new File(getRoot(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Makes the folder but not the file.
     */
    public static File getFile(String dirName, String fileName) {
        return new File(getDirectory(dirName), fileName);
    }

    /**
     * The shared pictures folder, where pictures saved for the user go.
     */
    public static File getSystemPhotoDir() {
        // When the shared folder is unavailable, pictures go to "picture" under the storage root.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getDirectory("picture");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Makes the file and its folders when missing; false if it can't be made.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        // A file that is already there counts as made.
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            CLog.e(TAG, "createFile " + path + ": " + e);
            return false;
        }
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        return deleteDirectory(dir, true);
    }

    /**
     * Deletes everything in the folder, and the folder itself when deleteSelf.
     */
    public static boolean deleteDirectory(File dir, boolean deleteSelf) {
        // A missing folder gives false, though there is nothing to delete.
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The results of deleting what is inside are not checked; the return value tells
                // only about the folder itself.
                if (file.isDirectory()) {
                    deleteDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }
        // True when the folder is kept.
        return !deleteSelf || dir.delete();
    }

    /**
     * Deletes everything in the folder, and the folder itself unless it is named keepName.
     */
    public static boolean deleteDirectory(File dir, String keepName) {
        // A null folder stops before getName() and gives false.
        return deleteDirectory(dir, dir == null || !dir.getName().equals(keepName));
    }

    /**
     * Bytes of a file, or of every file under a folder, counted recursively; 0 when missing.
     */
    public static long statisticStorageSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += statisticStorageSize(f);
            }
        }
        return size;
    }

    /**
     * The stream's bytes as UTF-8 text; the stream is closed.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            // Decoded once at the end, so a multi-byte character split across two 4096-byte reads
            // stays whole.
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The whole file as text; null when it can't be read.
     */
    public static String readAllText(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return convertStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            CLog.e(TAG, "readAllText " + file + ": " + e);
            return null;
        }
    }

    /**
     * Replaces the file unless append; FileWriter writes in the platform charset, UTF-8 on
     * Android.
     */
    public static boolean writeStringToFile(String text, File file, boolean append) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, append);
            writer.write(text);
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "writeStringToFile " + file + ": " + e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * target must not be null, and an existing target is overwritten.
     */
    public static boolean copy(File source, File target) {
        if (source == null || !source.exists()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "copy " + source + " to " + target + ": " + e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Saves the bitmap as a JPEG (a PNG when the file name ends in .png).
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            // The extension check ignores case; the quality of 90 applies to JPEG only, since PNG
            // is lossless.
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "saveBitmap " + file + ": " + e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The extension of a file name or URL (query left out), without the dot; "" when none.
     */
    public static String getEXT(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String path = name;
        // The query is cut first, so "a.mp4?v=1.2" gives "mp4".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name: "dir.v2/file" gives "".
        if (dot < 0 || dot < slash) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /**
     * Downloads a text file (a playlist) to path; false on any failure.
     */
    public static boolean download(String url, String path) {
        return downloadBinary(url, path);
    }

    /**
     * Downloads url to path, replacing the file; false on any failure, leaving no partial file.
     */
    public static boolean downloadBinary(String url, String path) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File file = new File(path);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 25 s to connect and 25 s for each read.
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            // Any status outside 2xx returns before the file is opened, so an existing file is
            // kept.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "download " + url + ": " + e);
            // Closed before the delete so the file is no longer held open; out is set to null so
            // the finally block does not close it again.
            closeQuietly(out);
            out = null;
            file.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 1 when the playlist ends with #EXT-X-ENDLIST, -1 when it has none, 0 when it can't be read.
     */
    public static int validateEndList(File m3u8) {
        String content = readAllText(m3u8);
        if (content == null) {
            return 0;
        }
        // The tag anywhere in the text counts, not only at the end.
        return content.contains("#EXT-X-ENDLIST") ? 1 : -1;
    }

    /**
     * Takes the #EXT-X-ENDLIST tag out of a playlist so that segments can be added again.
     */
    public static boolean deleteEndListFromVod(File m3u8) {
        String content = readAllText(m3u8);
        if (content == null || !content.contains("#EXT-X-ENDLIST")) {
            return false;
        }
        // The tag is taken out with its preceding newline first, so no blank line is left; the
        // second replace catches a tag at the very start.
        String text = content.replace("\n#EXT-X-ENDLIST", "").replace("#EXT-X-ENDLIST", "");
        return writeStringToFile(text, m3u8, false);
    }

    /**
     * The playlist's length in seconds: the sum of its #EXTINF durations.
     */
    public static Double statisticDurationTimeInM3u8(File m3u8) {
        double total = 0;
        // readLines trims each line and gives an empty list for a missing file, so such a file
        // counts as 0.
        for (String line : readLines(m3u8)) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                // "#EXTINF:9.5,title" adds 9.5; a line whose duration is not a number adds
                // nothing.
                if (comma >= 0) {
                    value = value.substring(0, comma);
                }
                try {
                    total += Double.parseDouble(value.trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return total;
    }

    /**
     * The segment names of a playlist, in order.
     */
    public static List<String> fetchSegmentInM3u8(File m3u8) {
        List<String> segments = new ArrayList<>();
        for (String line : readLines(m3u8)) {
            // Every line that is neither empty nor a tag is a segment, kept as written (relative
            // or absolute).
            if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(line);
            }
        }
        return segments;
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        if (file == null || !file.exists()) {
            // On a read error the lines read so far are still returned.
            return lines;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        } catch (IOException e) {
            CLog.e(TAG, "read " + file + ": " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return lines;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
