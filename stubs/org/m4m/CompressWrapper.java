// Stand-in for the app's org.m4m CompressWrapper (a video re-encoder on Intel's m4m): there is no
// encoder here, so the video is copied to the output as it is (not re-encoded at the bitrate);
// progress and completion come back through the listener on the caller's thread.
package org.m4m;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressWrapper {
    protected final Context mContext;
    protected String mInputPath;
    protected String mOutputPath;
    protected int mBitrate;
    protected onProgressListener mListener;

    public interface onProgressListener {
        void onProgress(int progress);

        void onCompleted(boolean success, int code);
    }

    public CompressWrapper(Context context) {
        mContext = context;
    }

    /**
     * kbit/s; -1 keeps the source's.
     */
    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setPath(String inputPath, String outputPath) {
        mInputPath = inputPath;
        mOutputPath = outputPath;
    }

    public void setOnProgressListener(onProgressListener listener) {
        mListener = listener;
    }

    /**
     * Runs on the calling thread until done.
     */
    public void startCompress() {
        boolean success = false;
        File in = new File(mInputPath);
        File out = new File(mOutputPath);
        if (in.isFile()) {
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(in);
                os = new FileOutputStream(out);
                long total = in.length();
                long done = 0;
                int reported = 0;
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 100;
                    if (mListener != null && percent >= reported + 10) {
                        reported = percent;
                        mListener.onProgress(percent);
                    }
                }
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                close(is);
                close(os);
            }
        }
        if (mListener != null) {
            mListener.onCompleted(success, success ? 0 : -1);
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
