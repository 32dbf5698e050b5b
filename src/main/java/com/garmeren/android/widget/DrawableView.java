package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The story editor's drawing layer: while touchable, a finger draws lines in the chosen colour;
 * the last line can be taken back.
 */
public class DrawableView extends View {
    /**
     * Each line keeps its own paint, so a later colour change does not recolour earlier lines.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Touchable until DrawControlView turns the pen off.
     */
    private boolean touchable = true;
    private int color = Color.WHITE;
    private float width;
    private Stroke current;

    public DrawableView(Context context) {
        super(context);
        width = 5 * getResources().getDisplayMetrics().density;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            // Returning false lets touches reach the views underneath while the pen is off.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The colour is read at touch down, so a colour picked mid-line applies from the
                // next line.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(width);
                paint.setColor(color);
                current = new Stroke(paint);
                current.path.moveTo(x, y);
                // Added at touch down, so undo during a line removes that line.
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Moves after up or cancel are ignored until the next down.
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }
}
