package com.garmeren.android.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/**
 * Joins the faces of a group's members into one picture, placed as JoinLayout says.
 */
public class JoinBitmaps {

    /**
     * Draws at most JoinLayout.max() faces into a new width x height picture. Extra bitmaps are
     * left out, and a null one leaves its slot empty. An empty list gives a blank, fully
     * transparent picture.
     */
    public static Bitmap createBitmap(int width, int height, List<Bitmap> bitmaps) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int count = Math.min(bitmaps.size(), JoinLayout.max());
        if (count == 0) {
            return result;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float side = JoinLayout.size(count);
        float[][] offsets = JoinLayout.offsets(count);
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null) {
                continue;
            }
            float left = offsets[i][0] * width;
            float top = offsets[i][1] * height;
            // Example: two faces on 200 x 200 have side 0.5, so the first face fills (0, 50) to
            // (100, 150).
            RectF dst = new RectF(left, top, left + side * width, top + side * height);
            // The middle square of each face is used, so faces keep their shape.
            int edge = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = (bitmap.getWidth() - edge) / 2;
            int y = (bitmap.getHeight() - edge) / 2;
            canvas.drawBitmap(bitmap, new Rect(x, y, x + edge, y + edge), dst, paint);
        }
        return result;
    }
}
