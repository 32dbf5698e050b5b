/*
 * A View that turns touches into OnHoldListener callbacks: a long click starts a hold, release or
 * cancel ends it, a release within 500 ms with no hold counts as a click, and each MOVE reports
 * the distance from the DOWN point. A background thread sleeps for the timeout, then posts to
 * timeoutHandler, which ends the hold if it is still the current one. holdFlag is shared by the
 * touch and timer paths, so each hold gets one onHoldEnd.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HoldButton extends View implements View.OnLongClickListener,View.OnTouchListener{
    private Paint paint;

    private OnHoldListener listener;

    /**
     * Set only when a long click happens with a listener present; cleared by whichever of UP,
     * CANCEL or the timer comes first.
     */
    private boolean holdFlag = false;

    /**
     * Milliseconds. The comparison in onLongClick unboxes it, so it must not be set to null.
     */
    private Long timeout = 12000L;

    private float xDown = 0f , yDown = 0f;

    private float xUp = 0f , yUp = 0f;

    private long downTime;

    /**
     * Counter that tags each hold; timeoutHandler compares it with arg1.
     */
    private int holdId = 0;

    public HoldButton(Context context) {
        super(context);
        init();
    }

    public HoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setAlpha(50);
        paint.setAntiAlias(true);
        // onTouch returns false, so the View's own touch handling still runs and detects the long
        // click that starts a hold.
        setOnLongClickListener(this);
        setOnTouchListener(this);
    }

    public void setTimeOut(long timeout){
        this.timeout = timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setOnHoldListener(OnHoldListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if(listener!=null){
            holdFlag = true;
            setBackgroundColor(Color.TRANSPARENT);
            listener.onHoldStart(this);
            // A timeout of zero or less disables automatic ending, so the hold ends only on
            // ACTION_UP or ACTION_CANCEL.
            final int id = ++holdId;
            if(timeout>0){
                // The timer thread is not cancelled on release; the handler ignores it unless it
                // belongs to the current hold and that hold is still active.
                new Thread() {
                    public void run() {
                        try {
                            sleep(timeout);
                            timeoutHandler.obtainMessage(0, id, 0).sendToTarget();
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }
        }
        return false;
    }

    /**
     * Created with no Looper argument, so it runs messages on the thread that built the view, and
     * a timeout's onHoldEnd arrives there, not on the timer thread.
     */
    public Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(holdFlag && msg.arg1 == holdId && listener!=null) {
                listener.onHoldEnd(HoldButton.this);
                holdFlag = false;
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                xDown = event.getX();
                yDown = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Example: with no hold, a release 300 ms after DOWN calls onClick and one at 700
                // ms calls nothing; a release during a hold only ends it.
                if (holdFlag) {
                    if(listener!=null) {
                        listener.onHoldEnd(this);
                        holdFlag = false;
                    }
                } else if(System.currentTimeMillis() - downTime < 500) {
                    // short tap
                    if(listener!=null) {
                        listener.onClick(v);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (holdFlag && listener!=null) {
                    listener.onHoldEnd(this);
                    holdFlag = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(listener!=null) {
                    // Straight-line distance from the DOWN point, sent on every MOVE whether or
                    // not a hold is active; 3 px across and 4 px down reports 5.
                    float df1 = Math.abs(event.getX() - xDown);
                    float df2 = Math.abs(event.getY() - yDown);
                    Double d = Math.sqrt(df1 * df1 + df2 * df2);
                    listener.onHoldMove(this , d.floatValue());
                }
                break;
        }
        return false;
    }

    private float moveDistance() {
        float fx = Math.abs(xUp - xDown);
        float fy = Math.abs(yUp - yDown);
        Double d = Math.sqrt(fx * fx + fy * fy);
        return d.floatValue();
    }
}
