package com.garmeren.module.xingzuo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.garmeren.module.xingzuo.listener.LoopScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping wheel picker: the list wraps round, a drag or fling turns the wheel and, once it
 * settles on an item, the listener is told its index.
 */
public class LoopView extends View {
    /**
     * The wheel measures five rows tall. onDraw draws three rows on each side of the middle, so a
     * partly turned wheel has no gaps.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final List<String> dataList = new ArrayList<>();
    private LoopScrollListener loopListener;
    /**
     * Stays within 0 to size minus one. On an empty list it is 0.
     */
    private int selectedItem;
    /** Pixels turned since the last settled item; one item is itemHeight pixels. */
    private float scrollOffset;
    private final float itemHeight;
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;
    private ValueAnimator animator;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        // Each row is 2.2 text heights. Example: 18sp at a scaled density of 2 is 36px of text and
        // a 79.2px row.
        itemHeight = textSize * 2.2f;
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xff313131);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextSize(textSize * 0.85f);
        outerPaint.setColor(0xffafafaf);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (animator != null) {
                    animator.cancel();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging up gives a positive distanceY, which raises scrollOffset and brings
                // later items to the middle.
                scrollOffset += distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // velocityY is in px/s, so the target is a quarter second's travel. An upward
                // fling has a negative velocity and turns the wheel the same way as a drag.
                settle(scrollOffset - velocityY * 0.25f);
                return true;
            }
        });
    }

    public void setDataList(List<String> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // Re-clamps the current selection to the new list and drops any part-turn.
        setInitPosition(selectedItem);
    }

    /**
     * Puts the item at position in the middle without telling the listener; a position past the
     * end of the list stands on the last item.
     */
    public void setInitPosition(int position) {
        if (animator != null) {
            animator.cancel();
        }
        // Clamped, not wrapped: a negative position stands on item 0.
        selectedItem = Math.max(0, Math.min(position, dataList.size() - 1));
        scrollOffset = 0;
        invalidate();
    }

    public void setLoopListener(LoopScrollListener listener) {
        loopListener = listener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // A fling already started the animator during this same UP event. The check skips a second
        // settle that would cancel it.
        if (event.getAction() == MotionEvent.ACTION_UP && (animator == null || !animator.isRunning())) {
            settle(scrollOffset);
        }
        return handled || super.onTouchEvent(event);
    }

    /** Turns the wheel to the item nearest to target and selects it there. */
    private void settle(float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Rounds to whole items. Example: itemHeight 80 and target 130 give end 160, two items on.
        final float end = Math.round(target / itemHeight) * itemHeight;
        animator = ValueAnimator.ofFloat(scrollOffset, end);
        // 120ms plus 1ms per 4px of travel, capped at 600ms. Example: 160px takes 160ms.
        animator.setDuration(Math.min(600, 120 + (long) Math.abs(end - scrollOffset) / 4));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also runs after a cancel. Without this flag, a settle cut short by a
            // touch or a new settle would still select.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Snapping to end makes scrollOffset an exact whole number of items for
                    // select.
                    scrollOffset = end;
                    select();
                }
            }
        });
        animator.start();
    }

    private void select() {
        // wrap takes a modulo by the size, which throws on an empty list.
        if (dataList.isEmpty()) {
            return;
        }
        // Folds the whole items turned into selectedItem and resets the offset. After that,
        // scrollOffset counts only the turn since this settle.
        int steps = Math.round(scrollOffset / itemHeight);
        selectedItem = wrap(selectedItem + steps);
        scrollOffset = 0;
        invalidate();
        if (loopListener != null) {
            loopListener.onItemSelect(selectedItem);
        }
    }

    private int wrap(int index) {
        int size = dataList.size();
        // The second modulo brings negatives into range. Example: size 12 and index -1 give 11.
        return ((index % size) + size) % size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows of height; a fixed or at-most parent spec can override that.
        int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int steps = Math.round(scrollOffset / itemHeight);
        // rest is within half a row of zero. Example: itemHeight 80 and offset 130 give steps 2
        // and rest -30, so rows are drawn 30px lower.
        float rest = scrollOffset - steps * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            float y = centerY + i * itemHeight - rest;
            // The large paint goes to the row whose center lies within half a row of the middle.
            Paint paint = Math.abs(y - centerY) < itemHeight / 2 ? centerPaint : outerPaint;
            String text = dataList.get(wrap(selectedItem + steps + i));
            // Shifting by half of descent plus ascent centres the glyphs vertically on y.
            canvas.drawText(text, centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
