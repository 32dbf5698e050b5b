// Stand-in for Tophold KView's com.tophold.trade.view.kview.KView (a candle chart): draws the
// closing prices of its quotes as a line across the view, lowest at the bottom.
package com.tophold.trade.view.kview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class KView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Quotes> mQuotes = new ArrayList<>();
    private KViewListener.MasterTouchListener mListener;
    private boolean mShowMinor = true;

    public KView(Context context) {
        this(context, null);
    }

    public KView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.rgb(0x2e, 0x7d, 0xd2));
    }

    /**
     * The minor (volume) chart isn't drawn here either way.
     */
    public void setShowMinor(boolean showMinor) {
        mShowMinor = showMinor;
    }

    public void setKViewData(List<Quotes> quotes, KViewListener.MasterTouchListener listener) {
        mQuotes.clear();
        if (quotes != null) {
            mQuotes.addAll(quotes);
        }
        // Stored only: this stub handles no touch, so needLoadMore and the long-touch callbacks
        // never fire, unlike Tophold KView.
        mListener = listener;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = mQuotes.size();
        if (n < 2 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Quotes q : mQuotes) {
            min = Math.min(min, q.c);
            max = Math.max(max, q.c);
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        double range = max > min ? max - min : 1;
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float x = left + width * i / (n - 1);
            float y = top + (float) (height * (1 - (mQuotes.get(i).c - min) / range));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
}
