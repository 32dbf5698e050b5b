/*
 * Shows a full-screen dialog that pages through chat entries on an HVViewPager and reads them
 * aloud with TextToSpeech, moving to the next page on its own. The static show method checks the
 * record permission, executeShow fills the instance fields and showView commits the dialog.
 * onCreate builds the speech engine, and only once it has initialised is the event loaded, either
 * keeping the supplied list or refilling it through a command. runnable2 moves one page forward;
 * it is posted 500 ms after an utterance finishes, or 10 s later when speech stops or is turned
 * off. Public static fields hold playback state and are reset each time the view is created.
 */
package com.garmeren.module.ibaa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.HVViewPager;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IbaaPhotoMessageFragment extends DialogFragment {

    private static final String TAG = "IbaaPhotoMessageFragment";
    View contentView;
    private FragmentActivity mActivity;
    private Long mEventId;
    private Chat mChat;
    private HVViewPager mPageView;
    private List<Chat> entryList = new ArrayList<>();
    private IbaaPhotoMessageAdapter adapter;
    /**
     * Created in onCreate and shut down in onDestroy; initView uses it, which works because
     * onCreate runs before onCreateView.
     */
    public static TextToSpeech tts;
    /**
     * When false, onPageSelected schedules the 10 s page advance itself instead of waiting for an
     * utterance to finish.
     */
    public static boolean isSpeak;
    /**
     * Cleared once the pager reports scroll state 2.
     */
    public static boolean isFirstADD = true;
    /**
     * ID of the chat on the selected page, taken from entryList in onPageSelected.
     */
    public static long mPositionID;

    /**
     * Last result of setLanguage in the speech init callback.
     */
    public static int mResult;
    public static long mId;

    /**
     * Position of mChat in entryList, or -1 if indexOf does not find it.
     */
    public static int index;

    public static final int AUTOPLAY_CHANNELID = 1;
    public static final int AUTOPLAY_CHATLIST = 2;
    /**
     * Read in the speech init callback: AUTOPLAY_CHATLIST shows the list passed to show, and any
     * other value fetches entries with getEvent(mEventId).
     */
    private int source_type = AUTOPLAY_CHATLIST;
    /**
     * Set in onStop and cleared in onStart, so the timer restarts only after a real stop and an
     * interrupted utterance does not post the 10 s advance while stopped.
     */
    private boolean isFragmentStop;
    private boolean isRegistered;
    public static boolean isLinking = false;
    /**
     * The event's "ICMD" transfer info, or ":" when it is absent; getEvent(Long) sends it as the
     * command.
     */
    String icmd;

    Handler handler2 = new Handler();
    /**
     * Smooth-scrolls one page forward; the handler posts it after an utterance ends or after a 10
     * s wait.
     */
    Runnable runnable2 = new Runnable(){
        @Override
        public void run() {
            mPageView.setCurrentItem(mPageView.getCurrentItem( ) + 1, true);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_photomessage_ibaa,container,false);
        // The statics outlive any single instance, so each new view starts from a known state.
        isSpeak = true;
        isFirstADD = true;
        isLinking = false;
        index = 0;
        mPositionID = 0;
        initView(contentView);
        // Lets whenFinsh receive FinshEvent; isRegistered makes sure onDestroyView unregisters
        // only once, since Otto rejects a second unregister.
        EventBus.getBus().register(this);
        isRegistered = true;
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isRegistered) {
            EventBus.getBus().unregister(this);
            isRegistered = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while pages are read and turned.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    // The result of this call is discarded; result starts from Chinese and is
                    // replaced when the system language contains "zh" or "en", so "en-US" ends up
                    // as ENGLISH.
                    tts.setLanguage(Locale.getDefault());
                    int result = tts.setLanguage(Locale.CHINESE);
                    if(SystemUtil.getLanguage(getActivity()).contains("zh")){
                        result = tts.setLanguage(Locale.CHINESE);
                    }else if(SystemUtil.getLanguage(getActivity()).contains("en")) {
                        result = tts.setLanguage(Locale.ENGLISH);
                    }

                    if (result == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.lost_language_data),
                                Toast.LENGTH_LONG).show();
                    } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_language_package_for_this),
                                Toast.LENGTH_LONG).show();
                    }
                    mResult = result;
                }
                // Sits outside the SUCCESS branch, so entries are loaded even when the engine
                // failed to initialise.
                if(source_type == AUTOPLAY_CHATLIST){
                    getEvent();
                }else{
                    getEvent(mEventId);
                }
            }
        });
    }

    private void initView(View view){
        mPageView = (HVViewPager) view.findViewById(R.id.pager_view);
        mPageView.setSwipeOrient(1);
        // Swapping in this scroller makes every page change take 1000 ms, whatever duration the
        // pager asks for.
        ViewPagerScroller scroller = new ViewPagerScroller(getActivity());
        scroller.initViewPagerScroll(mPageView);
        // Relies on executeShow having set mEventId before the view is created.
        adapter = new IbaaPhotoMessageAdapter(mPageView,getActivity(),mEventId);
        mPageView.setAdapter(adapter);

        tts.setOnUtteranceProgressListener( new UtteranceProgressListener() {
            @Override
            public void onStart( final String utteranceId) {
                handler2.removeMessages(0);
            }

            @Override
            public void onDone( final String utteranceId ) {
                handler2.postDelayed(runnable2, 500);
            }
            @Override
            public void onStop( final String utteranceId, boolean interrupted ) {
                // Fires when speech is interrupted, for example by tts.stop in onPageSelected, and
                // then waits 10 s before advancing unless the fragment is stopped.
                if(!isFragmentStop){
                    handler2.postDelayed(runnable2, 10000);
                }
            }
            @Override
            public void onError( final String utteranceId ) {
            }
        });
        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                handler2.removeMessages(0);
                tts.stop();
                // Assumes entryList lines up with the adapter's pages; the adapter is then
                // notified so it rebinds its pages.
                mPositionID = entryList.get(position).ID;
                adapter.notifyDataSetChanged();
                if(!isSpeak){
                    handler2.postDelayed(runnable2, 10000);
                }
            }

            @SuppressLint("LongLogTag")
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == 0) {
                    Log.e(TAG, "onPageScrollStateChanged------>0");
                } else if (state == 1) {
                    Log.e(TAG, "onPageScrollStateChanged------>1");
                } else if (state == 2) {
                    isFirstADD = false;
                    Log.e(TAG, "onPageScrollStateChanged------>2");
                }
            }
        });
    }

    /**
     * Chat-list mode: hands the fetched event to the adapter, then on the UI thread appends the
     * existing entryList and jumps to mChat's page.
     */
    private void getEvent(){
        EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
            @Override
            public void callback(com.garmeren.android.model.Event event) {
                if (ret == 1 && event != null) {
                    if (event.hasTransferInfo("ICMD")) {
                        icmd = event.getTransferInfo("ICMD");
                    } else {
                        icmd = ":";
                    }
                    adapter.setEvent(event);
                    final FragmentActivity activity = getActivity();
                    // getActivity is null once the fragment is detached, so a late response is
                    // dropped.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            if(mChat != null){
                                mId = mChat.ID;
                            }
                            adapter.appendData(entryList);
                            if(mChat != null){
                                int idx = entryList.indexOf(mChat);
                                index = idx;
                                mPageView.setCurrentItem(idx);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetch mode: after the event arrives it sends the ICMD command, and on success rebuilds
     * entryList from getAll and passes it to the adapter. It uses mActivity, set in executeShow,
     * rather than getActivity.
     */
    private void getEvent(Long mEventId){
        EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    if (event.hasTransferInfo("ICMD")) {
                        icmd = event.getTransferInfo("ICMD");
                    } else {
                        icmd = ":";
                    }
                    adapter.setEvent(event);
                    EventProxy.getInstance().command(event.ID, icmd, null, null, null, 20, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    public void run() {
                                        // entryList is refilled in place, so onPageSelected reads
                                        // the same list whose entries were given to the adapter.
                                        entryList.clear();
                                        List<Chat> all = getAll();
                                        for (int i = 0; i < all.size(); i++) {
                                            entryList.add(all.get(i));
                                        }
                                        // An empty result leaves mId at its previous value.
                                        if(entryList.size() > 0){
                                            mId = entryList.get(0).ID;
                                        }
                                        adapter.appendData(entryList);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 自定义翻页滑动时长
     */
    public class ViewPagerScroller extends Scroller {
        /**
         * Milliseconds used for every page scroll.
         */
        private int mScrollDuration = 1000; // 滑动时长

        /**
         * 设置滑动时长
         *
         * @param duration
         */
        public void setScrollDuration(int duration) {
            this.mScrollDuration = duration;
        }

        public ViewPagerScroller(Context context) {
            super(context);
        }

        public ViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public ViewPagerScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration passed in is ignored in favour of mScrollDuration.
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        // 通过反射替换HVViewPager的mScroller
        public void initViewPagerScroll(final HVViewPager viewPager) {
            try {
                Field mScroller = HVViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                mScroller.set(viewPager, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * On Android M and later the dialog is shown only if requestRecordPermission returns true;
     * otherwise the call does nothing.
     */
    public static void show(FragmentActivity activity, Long mEventId, Chat mChat,List<Chat> entryList, int type){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(SystemUtil.requestRecordPermission(activity)){
                executeShow(activity, mEventId, mChat,entryList,type);
            }
        }else{
            executeShow(activity, mEventId, mChat,entryList,type);
        }

    }

    /**
     * The fields are set before showView, so onCreate and initView see them; a null entryList
     * keeps the empty list.
     */
    private static void executeShow(FragmentActivity activity, Long mEventId, Chat mChat,List<Chat> entryList, int type){
        IbaaPhotoMessageFragment fragment = new IbaaPhotoMessageFragment();
        fragment.mEventId = mEventId;
        fragment.mActivity  = activity;
        fragment.mChat = mChat;
        fragment.source_type = type;
        if(entryList != null){
            fragment.entryList = entryList;
        }
        fragment.showView();
    }

    private void showView(){
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        show(ft, "popibaamessage");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the speech engine; tts is static, so a new instance replaces it in the next
        // onCreate.
        tts.shutdown();
    }

    private void Timer2() {
        handler2.postDelayed(runnable2, 10000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is set before tts.stop, so the utterance onStop callback sees it and does not
        // post the 10 s advance.
        isFragmentStop = true;
        tts.stop();
        handler2.removeMessages(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the 10 s advance only when returning from onStop, not on the first start.
        if(isFragmentStop){
            Timer2();
            isFragmentStop = false;
        }
    }

    @Subscribe
    public void whenFinsh(FinshEvent linkEvent) {
        EventBus.getBus().unregister(this);
        isRegistered = false;
        dismiss();
    }
}
