/*
 * A CircleProgressBar that reports touches to an OnHoldListener: a long click starts a hold,
 * release or cancel ends it, a release within 500 ms with no hold counts as a click, and each MOVE
 * reports the distance from DOWN. The timer thread splits the timeout into 100 sleeps and posts a
 * what=1 message after each, which the handler passes to setProgress. After the last step it posts
 * what=0, which ends the hold if it is still active. The thread stops early once it sees holdFlag
 * cleared.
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

public class HoldProgressButton extends CircleProgressBar implements View.OnLongClickListener,View.OnTouchListener{
    private Paint paint;

    private OnHoldListener listener;

    private boolean holdFlag = false;

    private Long timeout = 12000L;

    private float xDown = 0f , yDown = 0f;

    private float xUp = 0f , yUp = 0f;

    private long downTime;

    public HoldProgressButton(Context context) {
        super(context);
        init();
    }

    public HoldProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setAlpha(50);
        paint.setAntiAlias(true);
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
            if(timeout>0){
                new Thread() {
                    public void run() {
                        try {
                            // Integer division: 12000 ms gives 120 ms per step, 12050 also gives
                            // 120, so the fill takes 12000 ms, and a timeout under 100 gives steps
                            // of 0 ms.
                            long eachTime= timeout /100;
                            for(int i=0;i<100;i++) {
                                sleep(eachTime);
                                // arg1 runs from 0 to 99, so this loop never passes 100 to
                                // setProgress.
                                Message msg= timeoutHandler.obtainMessage(1, i,0);
                                timeoutHandler.sendMessage(msg);
                                // Checked after posting, so the step that was sleeping when the
                                // hold ended is still sent before the thread stops.
                                if(!holdFlag){
                                    return;
                                }
                            }
                            timeoutHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }
        }
        return false;
    }

    public Handler timeoutHandler = new Handler() {
        // Messages run on the thread that built the view, so setProgress and onHoldEnd are called
        // there, not on the timer thread.
        public void handleMessage(Message msg) {
            if(msg.what==0) {
                // A release or cancel before the last step has already cleared holdFlag, so this
                // only ends a hold that is still pressed.
                if (holdFlag && listener != null) {
                    listener.onHoldEnd(HoldProgressButton.this);
                    holdFlag = false;
                }
            }else if(msg.what==1){
                setProgress(msg.arg1);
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
                // ms calls nothing.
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
                if (holdFlag && listener != null) {
                    listener.onHoldEnd(this);
                    holdFlag = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Straight-line distance from the DOWN point, sent on every MOVE; dx 3 and dy 4
                // report 5.
                if(listener!=null) {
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
