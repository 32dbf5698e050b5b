// Stand-in for LargeImageView's com.shizhefei.view.largeimage.LargeImageView (a tiled viewer for
// huge images): an ImageView that shows the file scaled to fit the screen.
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;

public class LargeImageView extends ImageView {
    public LargeImageView(Context context) {
        this(context, null);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImage(FileBitmapDecoderFactory factory) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The whole image becomes one screen-sized bitmap, with no tiles and no zoom.
        setImageBitmap(factory.decode(Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels)));
    }
}
