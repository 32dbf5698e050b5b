/*
 * Runs a catch-the-fish popup: config inflates a window with seven fish images and gets the
 * event's chats, either from the cached fishList or from a command request. setData picks a random
 * number of chats, loads one image per chat and starts a looping swim animation for each,
 * staggered in time, then shows the window. Tapping a fish stops every loop, sends a comment
 * referencing that fish's chat, posts points-update events and closes the window. Looping depends
 * on the shared isStart flag. The instance listens on the event bus, and a bottom-button event
 * with sequence 0 rebuilds the whole popup; MonitorThread can do the same after a set delay.
 */
package com.garmeren.module.linglongcat.catahanimotions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;
import com.garmeren.module.linglongcat.events.ClickBottomBtnEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FishAnimationPopup implements View.OnClickListener {
    private Long eventId;
    private Long ircInterval = 0L;
    private int ircMax = 0;
    private Activity mActivity;
    /**
     * This is the screen width in pixels, read in config; each fish swims left by width minus 200.
     */
    private int width;

    private View contentView;
    private PopupWindow popupWindow;
    private RoundedImageView fish1;
    private RoundedImageView fish2;
    private RoundedImageView fish3;
    private RoundedImageView fish4;
    private RoundedImageView fish5;
    private RoundedImageView fish6;
    private RoundedImageView fish7;
    private Random random = new Random(System.currentTimeMillis());
    private AnimatorSet animSet = null;
    /**
     * Each finished animation set starts the next cycle only while this is true; clicks and
     * dismissal set it false, and bottom-button events and the monitor set it true.
     */
    private boolean isStart = true;
    private int imageViewsSize = 0;

    /**
     * Holds the chat behind the last clicked fish, or null when the click hit the background.
     */
    private Chat fish;
    private List<Chat> chatList = new ArrayList<>();
    /**
     * Caches the fetched chats so that later config calls reuse them instead of sending the
     * command again.
     */
    private List<Chat> fishList = new ArrayList<>();

    private RoundedImageView[] imageViews;
    private boolean isCatch = false;
    /**
     * Time of the last bottom-button click or setCurrentTime call; MonitorThread measures its
     * delay from here.
     */
    private long clickTime = 0;
    private int sequence = 0;
    private MonitorThread monitorThread = null;

    public FishAnimationPopup(Long eventId, Activity mActivity){
        this.eventId = eventId;
        this.mActivity = mActivity;
        // Registering lets the event bus deliver ClickBottomBtnEvent posts to whenClickBottomBtn.
        EventBus.getBus().register(this);
    }

    public FishAnimationPopup config(Long ircInterval,int ircMax){
        this.ircInterval = ircInterval;
        this.ircMax = ircMax;
        // Each call inflates a fresh layout and window, so the views and listeners below are bound
        // anew every time.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.fish_animation_popup, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        fish1 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image1);
        fish2 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image2);
        fish3 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image3);
        fish4 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image4);
        fish5 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image5);
        fish6 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image6);
        fish7 = (RoundedImageView) contentView.findViewById(R.id.fish_pop_image7);

        // imageViews[i] displays chatList.get(i), so the order here must match the order of picks
        // in setData.
        imageViews = new RoundedImageView[7];
        imageViews[0] = fish1;
        imageViews[1] = fish2;
        imageViews[2] = fish3;
        imageViews[3] = fish4;
        imageViews[4] = fish5;
        imageViews[5] = fish6;
        imageViews[6] = fish7;

        // Only the first five fish and the background get this listener; onClick maps their ids to
        // chatList indices 0 to 4, and the background leaves fish null.
        fish1.setOnClickListener(this);
        fish2.setOnClickListener(this);
        fish3.setOnClickListener(this);
        fish4.setOnClickListener(this);
        fish5.setOnClickListener(this);
        contentView.setOnClickListener(this);

        WindowManager wm = (WindowManager) mActivity.getSystemService(mActivity.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();

        // The cached list skips the network round trip; otherwise the reply is cached in fishList
        // before setData runs, and setData posts its view work to the UI thread itself.
        if (fishList != null && fishList.size() > 0) {
            setData(fishList,width);
        } else {
            EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (mActivity != null && ret == 1 && chats != null) {
                        fishList = chats;
                        setData(chats,width);
                    }
                }
            });
        }

        return this;
    }

    public void setData(List<Chat> list, final int width) {
        // nextInt(ircMax + 1) yields 0..ircMax and a 0 becomes 1, so at least one fish is asked
        // for; ircMax must be zero or more.
        imageViewsSize = random.nextInt(ircMax + 1);
        if (imageViewsSize == 0) {
            imageViewsSize = 1;
        }
        if (imageViewsSize == ircMax + 1) {
            imageViewsSize = 1;
        }

        // randSort(1, n, n) yields the values 1..n in hash-set order; each is taken one lower, so
        // at most n distinct chats are picked; for n 3 the picks come from indices 0, 1 and 2.
        int[] array = randSort(1,imageViewsSize,imageViewsSize);

        chatList.clear();
        // The index guard skips picks past the end of list, so chatList may hold fewer entries
        // than imageViewsSize.
        if (list != null && list.size() > 0) {
            for (int i=0; i<imageViewsSize; i++) {
                if (list.size() > array[i] - 1) {
                    chatList.add(list.get(array[i] - 1));
                }
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Image loading and animators run on the UI thread; a finishing activity stops
                    // the work here, before any view is touched.
                    if (mActivity.isFinishing()) {
                        return;
                    }
                    for (int i=0;i<chatList.size();i++) {
                        Picasso.with(mActivity).load(chatList.get(i).FileUrl).into(imageViews[i]);
                        // Starts are staggered by 1001 ms per fish, so three fish begin at 0, 1001
                        // and 2002 ms.
                        setAnimtion(imageViews[i], width, i*1001);
                    }
                    show();
                }
            });
        }
    }

    //set the fish's animation.
    public void setAnimtion(final RoundedImageView imageView, final int width, long time) {
        imageView.setVisibility(View.VISIBLE);
        // Each cycle stores a new set here, so the field holds only the most recently created set;
        // the other fish stop because isStart is false when their sets end.
        animSet = new AnimatorSet();

        // For a width of 1080, the fish moves to -880 px over 3 s and back over another 3 s.
        ObjectAnimator swimLeft = ObjectAnimator.ofFloat(imageView, "translationX", 0, -(width-200));
        swimLeft.setDuration(3000);
        ObjectAnimator swimBack = ObjectAnimator.ofFloat(imageView, "translationX", -(width-200), 0);
        swimBack.setDuration(3000);
        ObjectAnimator rotationY = ObjectAnimator.ofFloat(imageView, "rotationY", 360.0f, 180.0f);
        rotationY.setInterpolator(new LinearInterpolator());
        rotationY.setDuration(200);

        animSet.setStartDelay(time);
        // The order is swimLeft, then a 200 ms turn from 360 to 180 degrees that mirrors the fish
        // to face back, then swimBack; one cycle lasts 6.2 s plus the start delay.
        animSet.play(rotationY).after(swimLeft).before(swimBack);
        animSet.start();
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // While looping, the fish is turned back from 180 to 360 degrees and a new cycle
                // starts at once; a cancel also reaches onAnimationEnd, so the loop ends only if
                // isStart is already false.
                if (isStart) {
                    ObjectAnimator objAnimator = ObjectAnimator.ofFloat(imageView,"rotationY",180f,360f);
                    objAnimator.setInterpolator(new LinearInterpolator());
                    objAnimator.setDuration(200);
                    objAnimator.start();
                    setAnimtion(imageView, width,0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * show the FishAnimationPopup.
     */
    public FishAnimationPopup show(){
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Stopping the loop and clearing the window here means the next config builds a
                // fresh popup.
                isStart = false;
                popupWindow = null;
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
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

    @Override
    public void onClick(View v) {
        // A click on the background leaves fish null, so no comment is sent, but the loops still
        // stop, the false update is posted and the window closes.
        fish = null;
        if (v.getId() == R.id.fish_pop_image1) {
            if (chatList.get(0) != null) {
                fish = chatList.get(0);
            }
        } else if (v.getId() == R.id.fish_pop_image2) {
            if (chatList.get(1) != null) {
                fish = chatList.get(1);
            }
        } else if (v.getId() == R.id.fish_pop_image3) {
            if (chatList.get(2) != null) {
                fish = chatList.get(2);
            }
        } else if (v.getId() == R.id.fish_pop_image4) {
            if (chatList.get(3) != null) {
                fish = chatList.get(3);
            }
        } else if (v.getId() == R.id.fish_pop_image5) {
            if (chatList.get(4) != null) {
                fish = chatList.get(4);
            }
        }

        // This flag is cleared before cancel because cancelling fires onAnimationEnd, which would
        // otherwise start a new cycle.
        isStart = false;
        if (animSet != null) {
            animSet.cancel();
        }

        if (fish != null) {
            List<NameValue> values = NameValue.list();
            // The comment carries the fish's ID as referenceid and is addressed by its
            // FollowingID; on success the true update is posted from the UI thread.
            values.add(new NameValue("referenceid", fish.ID));
            CommentProxy.getInstance().sendComment(fish.FollowingID, fish.ID,
                    6, 23, values, new CommentCallback() {
                        @Override
                        public void callback(Comment comment) {
                            CLog.e("TAG","=======领取成功=======");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new UpDateActionBarPoints(true));
                                }
                            });
                        }
                    });
        }
        // This update is posted at once on every click, before the comment reply arrives.
        EventBus.getBus().post(new UpDateActionBarPoints(false));

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Returns start..start+size-1 in an order set by HashSet hashing; each value gets a random
     * fraction below 1, which keeps the floats distinct, and intValue truncates each back. For
     * start 1, end 3, size 3, floats such as 1.42, 2.07 and 3.90 give some ordering of 1, 2 and 3.
     * size must not exceed end - start + 1.
     */
    public int[] randSort(int start, int end, int size){
        int[] a=new int[end-start+1];
        for (int i=0;i<size;i++){
            a[i]=start+i;
        }
        Random r=new Random();
        Set<Float> set=new HashSet<>();
        for (int x:a){
            set.add(x+r.nextFloat());
        }
        Iterator<Float> iterator=set.iterator();
        int i=0;
        while (iterator.hasNext()){
            a[i++]=iterator.next().intValue();
        }
        return a;
    }

    /**
     * Allows outside code to resume or stop the swim loops; the change takes effect when a running
     * set ends.
     */
    public void setIsStart(boolean isStart) {
        this.isStart = isStart;
    }

    /**
     * Restarts the delay that MonitorThread measures.
     */
    public void setCurrentTime() {
        clickTime = System.currentTimeMillis();
    }

    @Subscribe
    public void whenClickBottomBtn(ClickBottomBtnEvent event) {
        if (event != null) {
            sequence = event.sequence;
            clickTime = System.currentTimeMillis();
            if (event.sequence == 0) {
                config(ircInterval,ircMax);
                isStart = true;
            }
        }
    }

    /**
     * Dismisses on a rightward or downward fling faster than 20, since leftward and upward
     * velocities are negative.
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

    /**
     * Polls in a busy loop while isTrue; threadStart must come before Thread.start, because run
     * returns as soon as it sees isTrue false.
     */
    class MonitorThread extends Thread {
        public String name;
        private boolean isTrue = false;

        public MonitorThread(){}

        public void threadStart() {
            isTrue = true;
        }

        public void threadStop() {
            isTrue = false;
        }

        @Override
        public void run() {
            super.run();
            while(isTrue) {
                long systemTime = System.currentTimeMillis();
                // The popup is rebuilt when the time elapsed since clickTime equals exactly
                // ircInterval * 2000 ms and the last sequence was 0; with ircInterval 5 that is
                // 10000 ms, and clickTime then moves forward.
                if (systemTime - clickTime == ircInterval * 2 * 1000 && sequence == 0) {
                    config(ircInterval,ircMax);
                    clickTime = systemTime;
                    isStart = true;
                }
            }
        }
    }
}
