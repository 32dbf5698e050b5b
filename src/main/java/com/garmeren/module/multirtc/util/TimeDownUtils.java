/*
 * Counts down from a number of seconds to zero once a second and writes the remaining time into a
 * TextView as HTML, with the digits in red. A java.util.Timer ticks on its own thread and posts an
 * empty message to a Handler, whose handleMessage calls getCurDuration to step the day, hour,
 * minute and second fields down and format them. The caller sets the seconds and view with
 * setTimeInfo, sets the listener, calls init to split the total into fields, then calls
 * startCount. The four NotAlready flags record which units still have time to borrow from, and the
 * timer task stops itself once the seconds flag is cleared.
 */
package com.garmeren.module.multirtc.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimeDownUtils {
    private long day = 0;
    private long hour = 0;
    private long minute = 0;
    private long second = 0;
    /**
     * Each flag says a unit or a larger one still holds time; secondNotAlready stays true until
     * the whole count is used up.
     */
    private boolean dayNotAlready = false;
    private boolean hourNotAlready = false;
    private boolean minuteNotAlready = false;
    private boolean secondNotAlready = false;
    private Timer timer;
    private TextView textView;
    private long totalSeconds;
    private TimeDownListener timeDownListener;
    private final Activity activity;

    public TimeDownUtils(Activity activity){
        this.activity = activity;
    }

    public void startCount(){
        timer = new Timer();
        // The task first runs at once and then every 1000 ms, so the first value shown is already
        // one second below the total.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Posting moves the view update onto the Handler's thread; once the seconds flag
                // is false, the unqualified cancel resolves to TimerTask.cancel and ends only this
                // task, not the Timer.
                if (secondNotAlready){
                    handler.sendEmptyMessage(0);
                }else
                    cancel();
            }
        }, 0, 1000);
    }

    // Ticks the countdown and updates the text on the main thread
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            textView.setText(Html.fromHtml(getCurDuration()));
        }
    };

    /**
     * Worked example: 3725 seconds gives minute 62 and second 5, then hour 1 and minute 2, so
     * 01:02:05 with the second, minute and hour flags set. Zero or negative input leaves
     * everything cleared, so the timer task cancels itself on its first run and no text is ever
     * posted.
     */
    private void initData(long second) {
        resetData();
        if (second > 0) {
            secondNotAlready = true;
            this.second = second;
            if (this.second >= 60) {
                minuteNotAlready = true;
                minute = this.second / 60;
                this.second = this.second % 60;
                if (minute >= 60) {
                    hourNotAlready = true;
                    hour = minute / 60;
                    minute = minute % 60;
                    if (hour > 24) {
                        dayNotAlready = true;
                        day = hour / 24;
                        hour = hour % 24;
                    }
                }
            }
        }
    }

    private void resetData() {
        day = 0;
        hour = 0;
        minute = 0;
        second = 0;
        dayNotAlready = false;
        hourNotAlready = false;
        minuteNotAlready = false;
        secondNotAlready = false;
    }

    /**
     * Each call removes one second, borrowing from the next larger unit that still has time when
     * the current one is zero. For example, 01:00 with no hours left becomes 00:59 and the minute
     * flag clears. Calling this outside the handler also advances the count.
     */
    public String getCurDuration() {
        if (secondNotAlready) {
            if (second > 0) {
                second--;
                if (second == 0 && !minuteNotAlready) {
                    secondNotAlready = false;
                }
            } else if (minuteNotAlready) {
                if (minute > 0) {
                    minute--;
                    second = 59;
                    if (minute == 0 && !hourNotAlready) {
                        minuteNotAlready = false;
                    }
                } else if (hourNotAlready) {
                    if (hour > 0) {
                        hour--;
                        minute = 59;
                        second = 59;
                        if (hour == 0 && !dayNotAlready) {
                            hourNotAlready = false;
                        }
                    } else if (dayNotAlready) {
                        day--;
                        hour = 23;
                        minute = 59;
                        second = 59;
                        if (day == 0) {
                            dayNotAlready = false;
                        }
                    }
                }
            }
        }
        // When every field is zero, the listener is called and the on_air text is returned. The
        // listener must be set before counting, and this branch runs again on any further call.
        if (day == 0) {
            if (hour == 0) {
                if (minute == 0 && second == 0) {
                    timeDownListener.timeDownEnd();
                    return activity.getString(R.string.on_air);
                }
                // Under an hour the text shows mm:ss, under a day hh:mm:ss, and otherwise dd Day
                // hh:mm:ss, with each field padded to two digits.
                return activity.getString(R.string.in_preparation) + "<font color='#FF0000'>" +
                        (minute < 10 ? "0" + minute : minute) + ":" +
                        (second < 10 ? "0" + second : second) + "</font>";
            } else
                return activity.getString(R.string.in_preparation) + "<font color='#FF0000'>" + (hour < 10 ? "0" + hour : hour) + ":" +
                        (minute < 10 ? "0" + minute : minute) + ":" +
                        (second < 10 ? "0" + second : second) + "</font>";
        }
        return activity.getString(R.string.in_preparation)+ "<font color='#FF0000'>" + (day < 10 ? "0" + day : day) + " Day " +
                (hour < 10 ? "0" + hour : hour) + ":" +
                (minute < 10 ? "0" + minute : minute) + ":" +
                (second < 10 ? "0" + second : second) + "</font>";
    }

    /**
     * Stops the whole Timer; a second call does nothing because the field is nulled.
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only stores the values; the count is split into fields from them when init runs.
     */
    public void setTimeInfo(long totalSeconds, TextView textView) {
        this.textView = textView;
        this.totalSeconds = totalSeconds;
    }

    public void setTimeDownListener(TimeDownListener timeDownListener) {
        this.timeDownListener = timeDownListener;
    }

    public void init() {
        initData(totalSeconds);
    }
}
