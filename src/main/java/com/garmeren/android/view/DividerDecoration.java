package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.R;

/**
 * A thin line between the rows of a list (or a gap between the tiles of a horizontal list).
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint;
    private final int size;

    public DividerDecoration(Context context) {
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.rlbg));
        // One density pixel, never less than 1. Density 0.75 rounds to 1; density 3 gives 3.
        size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    private static boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        return lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isHorizontal(parent)) {
            // Horizontal lists get a gap four sizes wide after every tile, including the last.
            // Nothing is drawn in it.
            outRect.set(0, 0, size * 4, 0);
        } else {
            // Vertical lists get a size-high strip under each row, which onDraw fills.
            outRect.set(0, 0, 0, size);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (isHorizontal(parent)) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin and spans the list's width inside
            // its padding.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + size, paint);
        }
    }
}
