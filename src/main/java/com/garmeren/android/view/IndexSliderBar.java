/*
 * Draws a vertical index bar whose 27 entries in letters ("#" then A–Z) sit in equal rows, and
 * reports the touched letter to a listener. onDraw() highlights the row held in choose.
 * dispatchTouchEvent() maps the finger's y position to a row, updates choose and showBg, calls the
 * listener and redraws through invalidate().
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * @description: 字母索引条
 */
public class IndexSliderBar extends View {
    private Paint paint = new Paint();
    private boolean showBg = false;
    /**
     * Index of the highlighted row, or -1 when the bar is not being touched.
     */
    private int choose = -1;
    private OnTouchLetterChangeListenner listenner;
    //A-Z字母
    public static String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public IndexSliderBar(Context context) {
        super(context);
    }

    public IndexSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // Integer division: a bar 540 px tall gives 20 px per row, and any remainder stays unused
        // at the bottom.
        int singleHeight = getHeight() / letters.length;
        //绘制半透明背景
        if (showBg) {
            canvas.drawColor(Color.parseColor("#55ffffff"));
        } else {
            canvas.drawColor(Color.parseColor("#30ffffff"));
        }
        for (int i = 0; i < letters.length; i++) {
            // paint.reset() at the end of each pass clears the highlight, so every style is set
            // again here.
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(20);
            if (i == choose) {
                paint.setColor(Color.parseColor("#F88701"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits at the bottom of row i: with 20 px rows, letter 0 is drawn at y 20
            // and letter 3 at y 80.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps y to a row in proportion: y 100 in a 540 px bar gives 100/540*27 = 5, which is "E";
        // positions above the bar give 0 or less, and positions below it give 27 or more.
        int letterIndex = (int) (event.getY() / getHeight() * letters.length);
        int oldChoose = choose;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                showBg = true;
                if (oldChoose != letterIndex && listenner != null) {
                    // Row 0 ("#") and rows out of range are never reported on down or move, and
                    // the listener hears only changes of row.
                    if (letterIndex > 0 && letterIndex < letters.length) {
                        choose = letterIndex;
                        listenner.onTouchLetterChange(showBg, letters[letterIndex]);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldChoose != letterIndex && listenner != null) {
                    if (letterIndex > 0 && letterIndex < letters.length) {
                        choose = letterIndex;
                        listenner.onTouchLetterChange(showBg, letters[letterIndex]);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                showBg = false;
                choose = -1;
                if (listenner != null) {
                    // On release the letter is clamped: the top row or above reports "A", and past
                    // the bottom reports "Z".
                    if (letterIndex <= 0) {
                        listenner.onTouchLetterChange(showBg, "A");
                    } else if (letterIndex > 0 && letterIndex < letters.length) {
                        listenner.onTouchLetterChange(showBg, letters[letterIndex]);
                    } else if (letterIndex >= letters.length) {
                        listenner.onTouchLetterChange(showBg, "Z");
                    }
                }
                invalidate();
                break;
        }
        // Returning true consumes every event, so the bar keeps receiving the rest of the gesture.
        return true;
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listenner) {
        this.listenner = listenner;
    }

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(boolean show, String letter);
    }
}
