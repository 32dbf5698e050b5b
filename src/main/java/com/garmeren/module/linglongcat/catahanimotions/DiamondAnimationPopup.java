/*
 * Shows a full-screen popup of falling diamonds for an event. config builds the layout and window
 * and asks the server for the event's chats. The reply goes to the UI thread and on to setData,
 * which picks a random number of chats, adds one falling body per chat to the falling layout and
 * shows the window. A click on the falling layout or a call to dismiss() closes it, and the
 * dismiss listener then clears popupWindow, so config must run again before another showing.
 */
package com.garmeren.module.linglongcat.catahanimotions;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.linglongcat.animationview.FallingLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A popup window that shows diamonds falling down on the screen; clicking the falling layout dismisses it.
 */
public class DiamondAnimationPopup implements View.OnClickListener{

    private Long eventId;
    private Long ircInterval = 0L;
    /**
     * Upper bound for how many diamonds one showing picks; it must be zero or more, since setData
     * passes ircMax + 1 to Random.nextInt, which rejects bounds below one.
     */
    private int ircMax = 0;
    private Activity mActivity;

    private View contentView;
    private PopupWindow popupWindow;
    private int imageViewsSize = 0;
    private List<Chat> chatList = new ArrayList<>();
    private List<Chat> fishList = new ArrayList<>();
    private Random random = new Random(System.currentTimeMillis());
    private FallingLayout mFallingLayout;

    /**
     * Constructor
     * @param eventId eventId
     * @param mActivity activity
     */
    public DiamondAnimationPopup(Long eventId, Activity mActivity) {
        this.eventId = eventId;
        this.mActivity = mActivity;
    }

    /**
     * methods for configuring the data of the screen
     * @param ircInterval the interval setting
     * @param ircMax the upper limit of the diamonds shown.
     * @param chatList list of chats; unused, the chats are fetched by the command request instead.
     * @return this DiamondAnimationPopup
     */
    public DiamondAnimationPopup config(Long ircInterval,int ircMax, List<Chat> chatList){
        this.ircInterval = ircInterval;
        this.ircMax = ircMax;

        contentView = LayoutInflater.from(mActivity).inflate(R.layout.diamond_animation_popup, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The request is asynchronous and setData touches views, so the reply is posted to the UI
        // thread; only a result of 1 with a non-empty chat list on a live activity leads to a
        // showing.
        EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();

                if (ret == 1 && mActivity != null)
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0 && !mActivity.isFinishing()) {
                                setData(chats);
                            }
                        }
                    });
            }
        });
        return this;
    }

    /**
     * set the data to the View of this DiamondAnimationPopup.
     */
    public void setData(List<Chat> chatList) {
        // nextInt(ircMax + 1) yields 0..ircMax and a 0 becomes 1; for ircMax 4 the count is 1 to
        // 4, with 1 twice as likely as each other value.
        imageViewsSize = random.nextInt(ircMax + 1);
        if (imageViewsSize == 0) {
            imageViewsSize = 1;
        }
        if (imageViewsSize == ircMax + 1) {
            imageViewsSize = 1;
        }

        int[] array = Util.randSort(1, ircMax, ircMax);

        this.chatList.clear();
        // A random index is used only if the passed list is long enough, so this.chatList can end
        // up shorter than imageViewsSize or empty, and an empty pick shows nothing.
        if (chatList != null && chatList.size() > 0) {
            for (int i=0; i<imageViewsSize; i++) {
                if (chatList.size() > array[i]) {
                    this.chatList.add(chatList.get(array[i]));
                }
            }
        }

        if (this.chatList != null && this.chatList.size() > 0) {
            mFallingLayout = (FallingLayout) contentView.findViewById(R.id.falling_layout);
            // The bodies are added before the window is shown, with this object handed over as
            // their click listener.
            mFallingLayout.addFallingBody(imageViewsSize, mActivity, this.chatList, this, null);
            show();
            mFallingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }

    }

    /**
     * show the DiamondAnimationPopup.
     */
    public DiamondAnimationPopup show(){
        // Clearing the field here is why dismiss() and the layout click handler check for null
        // first.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The background lets the focusable, outside-touchable window be closed by a touch outside
        // it or by the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(),
                Gravity.BOTTOM, 100, 0);
        return this;
    }

    /**
     * dismiss the popup window.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * This is the listener given to addFallingBody; its body is empty, so clicks routed here
     * change nothing.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Dismisses on a fling whose horizontal or vertical velocity exceeds 20; leftward and upward
     * velocities are negative, so only rightward or downward flings count, and both branches
     * return false.
     */
    class DropOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (velocityX > 20 || velocityY > 20) {
                popupWindow.dismiss();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }
    }
}
