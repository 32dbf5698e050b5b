package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the card and form screens, which can be set in one of the app's fonts (a font
 * file under assets/fonts). While the app ships no such file the system typeface stays.
 */
public class FontTextView extends TextView {
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the text in the named font of assets/fonts, e.g. "MuseoSans-500.otf".
     */
    public void setFontTypeFace(String fontName) {
        try {
            // The name is relative to assets/fonts: "a.otf" loads "fonts/a.otf". A missing asset
            // throws a RuntimeException, caught below.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
        } catch (RuntimeException e) {
            // No such font in the app: the text keeps its typeface.
        }
    }
}
