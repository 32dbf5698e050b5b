package com.garmeren.android.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A semi-bold text view. The app ships no font file, so the system's medium sans-serif stands in.
 */
public class ProximaNovaSemiBoldTextView extends TextView {
    public ProximaNovaSemiBoldTextView(Context context) {
        super(context);
        init();
    }

    public ProximaNovaSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The family is chosen by name. Where the system has no such family, Typeface.create gives
        // the default face.
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
