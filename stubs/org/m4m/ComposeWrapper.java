// Stand-in for the app's org.m4m ComposeWrapper (draws a bitmap over a video with Intel's m4m):
// there is no encoder here, so the video is copied to the output without the overlay; the output
// size is the source video's (360x640 when it can't be read).
package org.m4m;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class ComposeWrapper extends CompressWrapper {
    private static final int DEFAULT_WIDTH = 360;
    private static final int DEFAULT_HEIGHT = 640;

    private Bitmap mBitmap;
    private int mOutWidth = DEFAULT_WIDTH;
    private int mOutHeight = DEFAULT_HEIGHT;

    public ComposeWrapper(Context context) {
        super(context);
    }

    @Override
    public void setPath(String inputPath, String outputPath) {
        super.setPath(inputPath, outputPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputPath);
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (width > 0 && height > 0) {
                boolean turned = rotation == 90 || rotation == 270;
                mOutWidth = turned ? height : width;
                mOutHeight = turned ? width : height;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getOutWidth() {
        return mOutWidth;
    }

    public int getOutHeight() {
        return mOutHeight;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
