// Stand-in for LargeImageView's com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory: an
// image file to show, decoded scaled down to a given size.
package com.shizhefei.view.largeimage.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class FileBitmapDecoderFactory {
    private final String mPath;

    public FileBitmapDecoderFactory(File file) {
        mPath = file.getAbsolutePath();
    }

    public FileBitmapDecoderFactory(String path) {
        mPath = path;
    }

    /**
     * The image scaled down by powers of two until it fits maxWidth x maxHeight, or null if the
     * file isn't an image.
     */
    public Bitmap decode(int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPath, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(mPath, options);
    }
}
