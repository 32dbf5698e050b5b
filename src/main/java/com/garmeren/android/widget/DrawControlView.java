package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The story editor's drawing controls: a pen switch that lets the fingers draw on the
 * DrawableView, the pen colours (shown while drawing) and an undo of the last line.
 */
public class DrawControlView extends LinearLayout {
    /**
     * The dots are stacked top to bottom in this order.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
            Color.GREEN, Color.BLUE};

    private DrawableView drawableView;
    private TextView penView;
    private LinearLayout colorsLayout;
    private TextView undoView;

    public DrawControlView(Context context) {
        super(context);
    }

    public DrawControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors build nothing; call this before use. removeAllViews makes a second call
     * rebuild the controls instead of adding copies.
     */
    public void init() {
        removeAllViews();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 28 dp. At density 2 that is 56 px, giving 37 px dots and 14 px gaps.
        int size = Math.round(28 * getResources().getDisplayMetrics().density);
        int margin = size / 4;

        penView = new TextView(getContext());
        penView.setText("✎");
        penView.setTextColor(Color.WHITE);
        penView.setGravity(Gravity.CENTER);
        addView(penView, new LayoutParams(size, size));
        penView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDrawing(!penView.isSelected());
            }
        });

        colorsLayout = new LinearLayout(getContext());
        colorsLayout.setOrientation(VERTICAL);
        for (final int color : COLORS) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            // The 2 is raw pixels, not scaled by density.
            shape.setStroke(2, Color.GRAY);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size * 2 / 3, size * 2 / 3);
            params.topMargin = margin;
            colorsLayout.addView(dot, params);
            dot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Colour taps before setDrawableView do nothing.
                    if (drawableView != null) {
                        drawableView.setColor(color);
                    }
                }
            });
        }
        addView(colorsLayout);

        undoView = new TextView(getContext());
        undoView.setText("↶");
        undoView.setTextColor(Color.WHITE);
        undoView.setGravity(Gravity.CENTER);
        LayoutParams undoParams = new LayoutParams(size, size);
        undoParams.topMargin = margin;
        addView(undoView, undoParams);
        undoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawableView != null) {
                    drawableView.undo();
                }
            }
        });
        // Starts with the pen off and the colours and undo hidden.
        setDrawing(false);
    }

    public void setDrawableView(DrawableView drawableView) {
        this.drawableView = drawableView;
        // drawableView must not be null. Before init there is no pen state to copy, so the layer
        // keeps its own setting (touchable by default).
        if (penView != null) {
            drawableView.setTouchable(penView.isSelected());
        }
    }

    /**
     * Needs init first: the pen, colour and undo views are used without null checks.
     */
    private void setDrawing(boolean drawing) {
        penView.setSelected(drawing);
        penView.setTextColor(drawing ? Color.YELLOW : Color.WHITE);
        colorsLayout.setVisibility(drawing ? VISIBLE : GONE);
        undoView.setVisibility(drawing ? VISIBLE : GONE);
        if (drawableView != null) {
            drawableView.setTouchable(drawing);
        }
    }
}
