/*
 * A TextView that reports touches to an OnHoldListener: a long click starts a hold, release or
 * cancel ends it, a release within 500 ms with no hold counts as a click, and each MOVE reports
 * the distance from DOWN. The timeout is runnable2, posted with postDelayed on handler2 and
 * removed again by UP and CANCEL, so no extra thread is involved. holdFlag keeps a late run of
 * runnable2 from sending a second onHoldEnd.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class HoldTextButton extends TextView implements View.OnLongClickListener,View.OnTouchListener{

    private OnHoldListener listener;

    private boolean holdFlag = false;

    /**
     * Milliseconds before a hold ends on its own; zero or less turns that off, and null would fail
     * the unboxing comparison in onLongClick.
     */
    private Long timeout = 12000L;

    private float xDown = 0f , yDown = 0f;

    private float xUp = 0f , yUp = 0f;

    private long downTime;

    public HoldTextButton(Context context) {
        super(context);
        init();
    }

    public HoldTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoldTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnLongClickListener(this);
        setOnTouchListener(this);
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
            listener.onHoldStart(this);
            if(timeout>0){
                handler2.postDelayed(runnable2, timeout);
            }
        }
        return false;
    }

    /**
     * Created with no Looper argument, so runnable2 runs on the thread that built the view.
     */
    Handler handler2 = new Handler();

    Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            if(holdFlag && listener!=null) {
                listener.onHoldEnd(HoldTextButton.this);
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
            // Example: with no hold, a release 300 ms after DOWN calls onClick, and one at 700 ms
            // calls nothing.
            case MotionEvent.ACTION_UP:
                if (holdFlag) {
                    if(listener!=null) {
                        // Removed before onHoldEnd so the pending timeout does not run later for
                        // this hold.
                        handler2.removeCallbacks(runnable2);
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
                    handler2.removeCallbacks(runnable2);
                    listener.onHoldEnd(this);
                    holdFlag = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(listener!=null) {
                    // Straight-line distance from DOWN on every MOVE, whether or not a hold is
                    // active; dx 6 and dy 8 give 10.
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
