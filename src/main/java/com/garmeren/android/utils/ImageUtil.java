package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps: loading from the assets, scaling, compressing, blurring, snapshots of views, and the
 * pictures of the zodiac creatures made from their sign and genes.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * null both when the asset is missing and when it can't be decoded.
     */
    public static Bitmap loadAssetsImage(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            CLog.e(TAG, "no asset " + name);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * bitmap must not be null; PNG ignores the quality.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The bitmap as a JPEG of at most maxBytes, made smaller in quality and then in size until it
     * fits.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxBytes) {
        if (bitmap == null) {
            return null;
        }
        Bitmap current = bitmap;
        // Quality goes 90, 80, ..., 10; after that the size is halved at quality 10.
        int quality = 90;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            current.compress(Bitmap.CompressFormat.JPEG, quality, out);
            byte[] bytes = out.toByteArray();
            // Once at quality 10 and at most 16 px wide it stops even when still too large, so the
            // loop always ends, even for a maxBytes of 0.
            if (bytes.length <= maxBytes || (quality <= 10 && current.getWidth() <= 16)) {
                // Decoded from the JPEG bytes so the result shows the compression; current is the
                // fallback when decoding fails.
                Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                return result != null ? result : current;
            }
            if (quality > 10) {
                quality -= 10;
            } else {
                current = Bitmap.createScaledBitmap(current, Math.max(1, current.getWidth() / 2), Math.max(1, current.getHeight() / 2), true);
            }
        }
    }

    /**
     * The bitmap scaled to fit inside width x height, keeping its shape.
     */
    public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The smaller ratio fits both sides: 400x200 into 100x100 scales by 0.25 to 100x50.
        // Smaller bitmaps are enlarged.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Saves the bitmap scaled to fit width x height as a JPEG.
     */
    public static void saveScaleImage(Bitmap bitmap, int width, int height, File file) throws IOException {
        // file must not be null; a width or height of 0 or less saves the bitmap at its own size.
        Bitmap scaled = scaleImage(bitmap, width, height);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * A blurred copy (box blur of the radius, in pixels of a quarter-size copy); canReuseInBitmap
     * blurs the bitmap itself when it is mutable.
     */
    public static Bitmap blurImage(Bitmap source, int radius, boolean canReuseInBitmap) {
        if (source == null) {
            return null;
        }
        // Blurred at a quarter of the size and scaled back, which also widens the blur.
        int w = Math.max(1, source.getWidth() / 4);
        int h = Math.max(1, source.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        // The radius is scaled to the small copy: 20 gives 6, at least 1 and at most the larger
        // side.
        int r = Math.max(1, Math.min(radius / 4 + 1, Math.max(w, h)));
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // A horizontal then a vertical pass give a square box blur with fewer pixel reads.
        pixels = boxBlur(boxBlur(pixels, w, h, r, true), w, h, r, false);
        Bitmap blurred;
        // The source is written over only when it already has the small size.
        if (canReuseInBitmap && source.isMutable() && source.getWidth() == w && source.getHeight() == h) {
            blurred = source;
        } else {
            blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        // Always a new bitmap at the source's size.
        return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
    }

    private static int[] boxBlur(int[] in, int w, int h, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                // n counts the pixels in the window, fewer near the edges, so edge pixels average
                // what is there rather than padding.
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    // An unsigned shift for alpha, since a signed one would carry the top bit into
                    // the sum.
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }

    /**
     * Measures and lays out a view that is not on screen, so that it can be drawn.
     */
    public static void layoutView(View view, int width, int height) {
        view.layout(0, 0, width, height);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        // The final layout uses the measured size, so children are placed for width x height.
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static Bitmap loadBitmapFromView(View view) {
        // A view not yet laid out still gives a 1x1 bitmap, since createBitmap rejects 0.
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The background colour of a sign (1 aries .. 12 pisces) shaded by a gene value: the sign
     * picks the hue, the gene the shade.
     */
    public static int getZodiacBgColor(Integer sign, Integer gene) {
        int s = sign == null ? 1 : sign;
        int g = gene == null ? 0 : gene;
        // 30 degrees of hue per sign: 1 is 0, 5 is 120; signs above 12 wrap.
        float hue = ((s - 1) % 12) * 30f;
        // The gene's low four bits set the saturation (0.35 to 0.6), the next four the brightness
        // (0.75 to about 0.94): 0x2F gives 0.6 and 0.775.
        float saturation = 0.35f + (g & 0x0f) / 60f;
        float value = 0.75f + ((g >> 4) & 0x0f) / 80f;
        return Color.HSVToColor(new float[]{hue, saturation, Math.min(1f, value)});
    }

    /**
     * The picture of a zodiac creature: the sign's picture tinted by its genes on a disc of the
     * sign's colour; a first-generation creature gets a gold ring, and isZodiac leaves out the
     * disc (the sign alone).
     */
    public static Bitmap composeZodiac(Context context, Integer sign, boolean firstGeneration, String gene, String xgene, Boolean isZodiac) {
        // A missing sign or one below 1 draws aries.
        int s = sign == null || sign < 1 ? 1 : sign;
        int size = 300;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int geneValue = hexValue(gene);
        if (isZodiac == null || !isZodiac) {
            paint.setColor(getZodiacBgColor(s, geneValue));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        // The index wraps into 0..11 for signs above 12.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), StringUtil.contellationArr3[(s - 1) % 12]);
        if (icon != null) {
            Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if (!TextUtils.isEmpty(xgene)) {
                // xgene's value modulo 360 picks the hue; multiplying keeps the icon's shading
                // under the tint.
                int tint = Color.HSVToColor(new float[]{(hexValue(xgene) % 360), 0.6f, 0.9f});
                iconPaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
            }
            // The icon is inset by a sixth on each side: 50 to 250 on 300.
            int margin = size / 6;
            canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()),
                    new RectF(margin, margin, size - margin, size - margin), iconPaint);
        }
        if (firstGeneration) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size / 30f);
            paint.setColor(0xFFFFC107);
            // The radius leaves out half the 10 px stroke, so the ring is not clipped at the edge.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - size / 60f, paint);
        }
        return bitmap;
    }

    private static int hexValue(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // Non-hex characters are dropped; only the last six hex digits are kept, so the value fits
        // an int.
        String hex = text.replaceAll("[^0-9a-fA-F]", "");
        if (hex.isEmpty()) {
            return Math.abs(text.hashCode());
        }
        if (hex.length() > 6) {
            hex = hex.substring(hex.length() - 6);
        }
        return Integer.parseInt(hex, 16);
    }
}
