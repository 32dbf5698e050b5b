/*
 * Shows one event's chat cards in a swipeable pager and runs a quiz and scoring flow over them.
 * onCreateView binds views and wires the listeners. onViewCreated fetches the event, and lodeData
 * then fills the shared list by one of three paths, chosen by the from mode. Answers arrive as bus
 * events in whenMoveToNext, which advances pages, runs the five-second countdown in show mode,
 * speaks feedback and posts QuizContinueEvent. setUserInfo keeps the answered and correct id lists
 * that drive the percentage label, the avatar blur and the ending screen. Most callbacks read
 * mEvent, so they rely on the event fetch having finished first.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVRefreshLayout;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.cupid.event.ShowPairEvent;
import com.garmeren.module.gram.GramPageAdapter;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.zorro.event.GiveupEvent;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.kiip.sdk.Kiip;

public class CardFragment extends Fragment {

    private static final String TAG = "CardFragment";

    private HVRefreshLayout cardRefresh;
    private Event mEvent;
    /**
     * Author avatar loaded by FaceLoader in the from == 2 path; setUserInfo re-blurs it by score,
     * and it stays null until that load finishes.
     */
    private Bitmap userIcom;
    private RoundedImageView userImageView;
    private JfyToggleBar jfyToggleBar;
    /**
     * "lat,lng,radius" built from the event in onViewCreated and passed to every command request;
     * it is null until the event arrives.
     */
    private String geocode;
    private GramPageAdapter mPageAdapter;
    private HVViewPager mPageView;
    private LinearLayout giveupLayout;
    private Activity mActivity;
    private CustomizeProgressbar progress;
    private FontTextView giveupTv, reviveTv, coins;
    private FontTextView descriptionView;
    private Handler handler;
    private RelativeLayout endingPageLayout;
    private LinearLayout autoplayContainer;
    private LinearLayout topAdLayout, bottomAdLayout;

    private RelativeLayout actionLayout;
    private LinearLayout indicatorLayout;
    /**
     * One indicator dot per chat id, built only when chatIds is present, so it stays null for
     * instances made by the first factory.
     */
    private ImageView icons[];
    private FontTextView percentageTv;
    private RelativeLayout cardLayout;

    /**
     * Cards currently in the pager, with list index equal to pager position; most lookups index it
     * with mPageView.getCurrentItem().
     */
    private List<Chat> list;

    private Long eventId, followingId;
    /**
     * Replaced by the argument value in onCreateView, where Bundle.getLongArray yields null if the
     * first factory was used.
     */
    private long[] chatIds = new long[]{};
    /**
     * Fraction of cards answered correctly, ids.size() divided by list.size().
     */
    private double percentage = 0;
    /**
     * Ids of cards whose chosen answer matched the card's PhotoID, kept free of duplicates by
     * linear scans before each add.
     */
    private List<Long> ids = new ArrayList<>();
    /**
     * Ids of cards the user has answered at all; once its size equals list.size() the ending flow
     * in setUserInfo runs.
     */
    private List<Long> answeredIds = new ArrayList<>();
    /**
     * Mode from the arguments: 0 enables the tag toggle bar, 1 loads liked chats, 2 loads the
     * given chat ids and shows the score panel.
     */
    private int from;
    /**
     * Gets the current card id appended on every MoveToNextEvent, repeats included; its size
     * modulo the "Landing" value triggers the reward dialog.
     */
    private List<Long> continuousAnswerList = new ArrayList<>();
    /**
     * Set by the revive button and consumed when the countdown reaches zero.
     */
    private boolean isReVive = false;
    /**
     * Sum of Points of cards answered correctly in show mode, shown in the coins label and sent
     * with each QuizContinueEvent.
     */
    private int obtainedCoins = 0;
    /**
     * Number of quiz questions from the "qb_count" transfer value; a position where
     * getCurrentItem() + 1 equals it is treated as the last question.
     */
    private int qbcCount = 0;
    private AdsProxy adsProxy;
    private TextToSpeech tts = null;
    /**
     * Set when revive is tapped on the last question, which stops the delayed give-up post of a
     * wrong final answer.
     */
    private boolean lastIsReview = false;
    /**
     * Revive taps so far; the revive button is only shown again while this is below 1.
     */
    private int reviveTimes = 0;
    private String mTag, command;
    /**
     * Reward chat chosen at random inside showDialog and claimed by its receive button.
     */
    private Chat diamond;
    /**
     * Guards the vote-receive screen so it opens once per arrival on the last card; see
     * setUserInfo.
     */
    private int endingTimes = 0;
    /**
     * Written on every scroll frame with the leftmost visible page.
     */
    private int scrollPageNum;

    /**
     * Builds an instance for a following, with no chatIds argument. mActivity is set directly and
     * not saved in the Bundle, and a null eventId fails when it is unboxed by putLong.
     */
    public static CardFragment newInstance(Activity activity, Long eventId, long followingId, int flag) {
        CardFragment fragment = new CardFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putLong("followingId", followingId);
        bundle.putInt("from", flag);
        fragment.setArguments(bundle);
        fragment.mActivity = activity;
        return fragment;
    }

    /**
     * Builds an instance for an explicit set of chat ids. No followingId is stored, so
     * onCreateView reads 0 for it.
     */
    public static CardFragment newInstance(Activity activity, int from, Long eventId, long[] chatIds) {
        CardFragment fragment = new CardFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putLongArray("chatIds", chatIds);
        bundle.putInt("from", from);
        fragment.mActivity = activity;
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the arguments, binds every view and wires the pager, refresh, give-up, revive and
     * countdown listeners. Data loading starts later, in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        EventBus.getBus().register(this);

        // Both factories set arguments, so getArguments() is non-null for fragments built through
        // them.
        eventId = getArguments().getLong("eventId");
        chatIds = getArguments().getLongArray("chatIds");
        followingId = getArguments().getLong("followingId");
        from = getArguments().getInt("from", 0);
        // The Kiip reward SDK starts only when a key is configured; mActivity comes from the
        // factory, or from the host activity after the fragment is recreated by the system.
        if (mActivity == null) mActivity = getActivity();
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey))
            Kiip.init(mActivity.getApplication(), AppConfiguration.get().androidKiipKey, AppConfiguration.get().androidKiipSecret);

        giveupLayout = (LinearLayout) view.findViewById(R.id.giveup_layout);
        progress = (CustomizeProgressbar) view.findViewById(R.id.trim_progress);
        coins = (FontTextView) view.findViewById(R.id.coins_num);
        giveupTv = (FontTextView) view.findViewById(R.id.giveup_tv);
        reviveTv = (FontTextView) view.findViewById(R.id.revive_tv);
        handler = new Handler();
        endingPageLayout = (RelativeLayout) view.findViewById(R.id.ending_page_layout);
        autoplayContainer = (LinearLayout) view.findViewById(R.id.autoplay_container);
        descriptionView = (FontTextView) view.findViewById(R.id.channel_description);
        actionLayout = (RelativeLayout) view.findViewById(R.id.card_action);
        userImageView = (RoundedImageView) view.findViewById(R.id.card_userImageView);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.indicator_layout);
        percentageTv = (FontTextView) view.findViewById(R.id.card_percentage_tv);
        cardLayout = (RelativeLayout) view.findViewById(R.id.card_layout);
        // Only mode 2 shows the score panel and the page dots; setConfigChange lays them out for
        // that mode.
        if (from == 2) {
            actionLayout.setVisibility(View.VISIBLE);
            indicatorLayout.setVisibility(View.VISIBLE);
        }
        topAdLayout = (LinearLayout) view.findViewById(R.id.ad_container_top);
        bottomAdLayout = (LinearLayout) view.findViewById(R.id.ad_container_bottom);
        list = new ArrayList<>();
        cardRefresh = (HVRefreshLayout) view.findViewById(R.id.card_refresh);
        mPageView = (HVViewPager) view.findViewById(R.id.pager_view);
        // The adapter is given the event id now but only receives the Event object in
        // onViewCreated, through setEvent.
        mPageAdapter = new GramPageAdapter(mPageView, mActivity, eventId);
        mPageView.setAdapter(mPageAdapter);
        // Keeps up to three pages on each side of the current page alive instead of rebuilding
        // them on swipe.
        mPageView.setOffscreenPageLimit(3);

        jfyToggleBar = (JfyToggleBar) view.findViewById(R.id.jfy_toggle_bar);
        // The tag bar is used only in mode 0; choosing a tag stores it in mTag and reloads the
        // cards through loadTag.
        if (from == 0) {
            jfyToggleBar.initView();
            jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
                @Override
                public void callback(String command) {
                    mTag = command;
                    loadTag(command);
                }
            });
        }

        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollPageNum = position;
                Log.e(TAG, "onPageScrolled: ======" + position);

            }

            // Starts playback on the newly selected page and moves the highlighted dot to it. The
            // dot update relies on the page count not exceeding icons.length, which holds in mode
            // 2, where each chat id yields one card.
            @Override
            public void onPageSelected(int position) {
                mPageAdapter.start(position);
                if (icons != null && icons.length > 0) {
                    for (int i = 0; i < icons.length; i++) {
                        icons[i].setImageResource(R.mipmap.icon01);
                    }
                    icons[position].setImageResource(R.mipmap.icon02);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // States 0 and 1 fall through to the same handling; state 2, settling, skips it
                // and goes straight to the trailing check.
                switch (state) {
                    // idle and dragging
                    case 0:
                    case 1:
                        // Type 0 makes setUserInfo rebuild the score for the visible card from the
                        // server's comments.
                        if (list.size() > 0) {
                            setUserInfo(list.get(mPageView.getCurrentItem()), 0, 0);
                        }

                        // Quiz (show) mode only, and it reads mEvent, so the event must have
                        // loaded before the user scrolls.
                        if (mEvent.hasTransferInfo("show")) {

                            // The give-up button stays hidden on the first question.
                            if (mPageView.getCurrentItem() != 0) {
                                giveupTv.setVisibility(View.VISIBLE);
                            }
                            if (list.size() > 0) {
                                // Speaks the question number and title; at item 2 the number
                                // spoken is 3. Each call creates a fresh TextToSpeech engine in
                                // ttsQuestion.
                                ttsQuestion(mActivity.getString(R.string.question) + (mPageView.getCurrentItem() + 1) + ","
                                        + list.get(mPageView.getCurrentItem()).Title.toString());
                            }
                            Log.e(TAG, "=======++++++++" + mPageView.getCurrentItem());
                        }
                }
                if (mPageView.getCurrentItem() == 0) {
                    Log.e(TAG, "=======++++++++" + mPageView.getCurrentItem());
                }
            }
        });

        // Pull-to-refresh reloads the cards through refreshView(true), which does nothing until
        // mEvent is known.
        cardRefresh.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView(true);
            }
        });
        initIndicator();
        // Applies the layout for the current orientation straight away, since
        // onConfigurationChanged only runs on a later change.
        if (mActivity != null)
            setConfigChange(mActivity.getResources().getConfiguration());

        // Stops speech and posts QuizContinueEvent code 2 with the current card and coins, the
        // same code a wrong final answer posts after its delay.
        giveupTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tts != null) tts.stop();
                EventBus.getBus().post(new QuizContinueEvent(2, list.get(mPageView.getCurrentItem()), obtainedCoins));
            }
        });

        reviveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tts != null) tts.stop();

                // On the last question a revive ends the round at once with code 3, the same code
                // as a correct final answer. lastIsReview suppresses the pending code-2 post from
                // whenMoveToNext.
                if (qbcCount == mPageView.getCurrentItem() + 1) {
                    isReVive = true;
                    lastIsReview = true;
                    EventBus.getBus().post(new QuizContinueEvent(3, list.get(mPageView.getCurrentItem()), obtainedCoins));
                } else {
                    // On earlier questions the revive only hides the button and lets the countdown
                    // listener below advance the page.
                    isReVive = true;
                    reviveTv.setVisibility(View.GONE);
                }
                // Counted on both paths, so the revive button is offered at most once more after a
                // wrong answer.
                reviveTimes++;
            }
        });

        // Handles countdown progress. Only the zero tick with a pending revive acts.
        progress.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                if (progress == 0 && isReVive) {
                    // With qbcCount 5, a revive at item 2 moves to item 3; at item 4, the last
                    // question, the page stays put.
                    if (mPageView.getCurrentItem() + 1 < qbcCount) {
                        mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                    }
                    // Restarts the adapter countdown for whichever card is current after the move,
                    // then clears the revive flag so the next zero tick is ignored.
                    mPageAdapter.setCountdown(true, list.get(mPageView.getCurrentItem()).ID, obtainedCoins);
                    isReVive = false;
                }
            }
        });

        return view;
    }

    /**
     * Shows the event description, then fetches the user's profile to decide on banner ads. Ads
     * appear only when the profile's CreateTime is not today.
     */
    private void configAds(final Event event) {
        if (!TextUtils.isEmpty(event.Description)) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText("" + event.Description);
        }
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback's event is the fetched profile and shadows the method's
                        // parameter; the ad keys are read from mEvent.
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            String topAds = mEvent.getTransferInfo("topAds");
                            // A transfer value of "0" turns the top ad off and "1" turns it on;
                            // any other value falls back to the app flag. With the key absent and
                            // config topAds 1, the ad shows; with "0" it stays hidden.
                            if (!"0".equals(topAds) && (1 == AppConfiguration.get().topAds || "1".equals(topAds))) {
                                topAdLayout.setVisibility(View.VISIBLE);
                                adsProxy = new AdsProxy();
                                adsProxy.insertAds(mActivity, topAdLayout, 2);
                            }

                            // Same rule for the bottom slot. adsProxy then holds only the last
                            // proxy created.
                            String bottomAds = mEvent.getTransferInfo("bottomAds");
                            if (!"0".equals(bottomAds) && (1 == AppConfiguration.get().bottomAds || "1".equals(bottomAds))) {
                                bottomAdLayout.setVisibility(View.VISIBLE);
                                adsProxy = new AdsProxy();
                                adsProxy.insertAds(mActivity, bottomAdLayout, 2);
                            }
                        }

                        // Quiz mode hides both slots after the checks above, even if ads were just
                        // inserted into them.
                        if (mEvent.hasTransferInfo("show")) {
                            topAdLayout.setVisibility(View.GONE);
                            bottomAdLayout.setVisibility(View.GONE);
                        }

                    }
                });

            }
        });

    }

    /**
     * Adds 20×20 px dots with a 50 px right margin, each tagged with its index, and highlights the
     * first. It expects chatIds to hold at least one id.
     */
    private void initIndicator() {

        if (chatIds != null) {
            icons = new ImageView[chatIds.length];

            for (int i = 0; i < icons.length; i++) {
                icons[i] = new ImageView(mActivity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
                layoutParams.setMargins(0, 0, 50, 0);
                icons[i].setLayoutParams(layoutParams);
                indicatorLayout.addView(icons[i]);
                icons[i].setImageResource(R.mipmap.icon01);
                icons[i].setTag(i);
            }
            icons[0].setImageResource(R.mipmap.icon02);
        }


    }

    /**
     * With false, or before the event has loaded, nothing is reloaded.
     */
    private void refreshView(boolean showDialog) {
        if (showDialog) {
            if (mEvent != null) {
                lodeData(followingId, mEvent);
            }
        }
    }

    /**
     * Fetches the event, then on the UI thread configures swiping, adapter, ads, autoplay and quiz
     * state, and starts the first data load. Results are used only when ret is 1, the event is
     * non-null and the activity is attached.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && mActivity != null) {
                    mEvent = event;
                    // For lat 1.5, lng 2.5 and radius 10 this gives "1.5,2.5,10".
                    geocode = mEvent.getLat() + "," + mEvent.getLng() + "," + mEvent.Radius;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In quiz mode manual swiping is off, so pages change only through
                            // setCurrentItem calls in this class.
                            if (mEvent.hasTransferInfo("show")) {
                                mPageView.noScroll(true);
                            }
                            String timelineStyle = mEvent.getTransferInfo("timelineStyle");
                            // timelineStyle "2" gives vertical paging; any other value, null
                            // included, gives horizontal.
                            if ("2".equals(timelineStyle)) {
                                cardRefresh.setOrient(HVRefreshLayout.Orient.VERTICAL);
                                mPageView.setSwipeOrient(2);
                            } else {
                                cardRefresh.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
                                mPageView.setSwipeOrient(1);
                            }
                            // The adapter needs the event before lodeData appends cards to it.
                            mPageAdapter.setEvent(mEvent);
                            lodeData(followingId, mEvent);

                            jfyToggleBar.setData(mEvent);
                            configAds(mEvent);
                            configAutoPlayView(mEvent);
                            if (mEvent.hasTransferInfo("qb_count")) {
                                // Integer.parseInt throws NumberFormatException if "qb_count" is
                                // not a plain integer. Without the key, qbcCount stays 0 and no
                                // position counts as last.
                                qbcCount = Integer.parseInt(mEvent.getTransferInfo("qb_count"));
                            }

                            if (mEvent.hasTransferInfo("show")) {
                                giveupLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds an autoplay panel when the event has "iPlay" or "nagList". Its button opens
     * AutoPlayActivity with only the current card's id, and does nothing while the list is empty.
     */
    private void configAutoPlayView(Event tag) {

        if (tag.hasTransferInfo("iPlay") || tag.hasTransferInfo("nagList")) {
            autoplayContainer.setVisibility(View.VISIBLE);
            AutoplayView autoplayManager = new AutoplayView(getActivity());
            autoplayManager.getContentView();
            autoplayManager.setData(tag);
            autoplayContainer.addView(autoplayManager.getContentView());
            autoplayManager.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (list.size() > 0) {
                        long[] anims = new long[]{list.get(mPageView.getCurrentItem()).getId()};
                        AutoPlayActivity.goPlay(getActivity(), anims);
                    }
                }
            });
        }
    }

    /**
     * Fills list by mode: liked chats for 1, the explicit ids for 2, otherwise a ":" command
     * against the event. Each path then hands list to the adapter and stops the refresh spinner.
     */
    private void lodeData(long followingId, Event event) {

        if (from == 1) {
            LikeProxy.getInstance().getChatsFromServer(followingId, event.ID, null, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    // An empty or failed result leaves the previous list and the spinning refresh
                    // indicator as they were.
                    if (ret == 1 && chats.size() > 0 && null != mActivity) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.clear();
                                for (int i = 0; i < chats.size(); i++) {
                                    // Only chats with Type 14 become cards.
                                    if (chats.get(i).Type.intValue() == 14) {
                                        list.add(chats.get(i));
                                    }
                                }

                                mPageAdapter.appendData(list);
                                // Starts page 0 after one second; see startFirst.
                                startFirst();
                                cardRefresh.setRefreshing(false);
                            }
                        });
                    }
                }
            });
        } else if (from == 2) {
            // Clears list first, then issues one request per id. Results are appended in arrival
            // order, which need not match chatIds order.
            list.clear();
            for (int i = 0; i < chatIds.length; i++) {
                ChatProxy.getInstance().getChat(chatIds[i], true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        // A failed request adds nothing, so list.size() then never reaches
                        // chatIds.length and the completion block below does not run.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    list.add(chat);
                                    // Completion is detected by count: the last arriving chat
                                    // triggers loading its author's avatar and the adapter update.
                                    if (list.size() == chatIds.length) {
                                        UserProxy.getInstance().getProfile(chat.AccountID, true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {

                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event
                                                                        .FirstName, event.LastName),
                                                                Util.getBackgroundColor(event.AccountID), userImageView.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                                    @Override
                                                                    public void handleBitmap(Bitmap bitmap) {
                                                                        userIcom = bitmap;

                                                                        // Blurs the avatar at radius 100 before any score
                                                                        // exists; setUserInfo later redraws it with a radius
                                                                        // that falls as the score rises.
                                                                        Bitmap mBlurBgBitmap = ImageUtil.blurImage(userIcom, 100, false);
                                                                        if (mActivity != null) {
                                                                            userImageView.setImageBitmap(mBlurBgBitmap);

                                                                        }
                                                                    }
                                                                }
                                                        );

                                                    }
                                                });
                                            }
                                        });
                                        mPageAdapter.appendData(list);
                                        cardRefresh.setRefreshing(false);
                                        // Rebuilds the score for the visible card from the server,
                                        // then clears ids and percentage for the new data set.
                                        setUserInfo(list.get(mPageView.getCurrentItem()), 0, 0);
                                        ids.clear();
                                        percentage = 0.0;
                                    }

                                }

                            });
                        }
                    }
                });

            }

        } else {

            // Refetches the event, then runs the empty ":" command with the stored geocode and the
            // event's QB count. The returned chats replace list wholesale.
            EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventProxy.getInstance().command(eventId, ":", geocode, null, null, mEvent.getQBCount
                                    (), false, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (mActivity == null) {
                                        return;
                                    }
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        list.clear();
                                                        list.addAll(chats);

                                                        mPageAdapter.appendData(list);
                                                        cardRefresh.setRefreshing(false);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });

                        }
                    });

                }
            });

        }
    }


    /**
     * Turns a tag into a command string with a leading colon, so "news" becomes ":news", ":news"
     * stays as it is, and null becomes ":". The command's chats then replace the cards; mEvent
     * must be non-null.
     */
    public void loadTag(String tag) {
        if (tag != null) {
            if (tag.startsWith(":")) {
                command = tag;
            } else {
                command = ":" + tag;
            }
        } else {
            command = ":";
        }

        EventProxy.getInstance().command(eventId, command, geocode, null, null, mEvent.getQBCount(), false,
                new CommandCallback() {
                    @Override
                    public void callback() {
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            list.clear();
                                            list.addAll(chats);
                                            mPageAdapter.appendData(list);
                                            cardRefresh.setRefreshing(false);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
    }


    /**
     * A Handler made here posts to the calling thread's looper, the UI thread when called from
     * lodeData. The adapter starts page 0 one second later.
     */
    private void startFirst() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    /**
     * Resumes playback on the page that was visible when paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPageAdapter != null)
            mPageAdapter.start(mPageView.getCurrentItem());

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null)
            mPageAdapter.pause();
    }

    /**
     * Releases the bus registration made in onCreateView and shuts down the most recent speech
     * engine.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (null != tts)
            tts.shutdown();
    }

    /**
     * Handles an answer from the current card. It records the answer, may open the reward dialog,
     * then either scores and advances (normal mode) or runs the quiz countdown and feedback (show
     * mode).
     */
    @Subscribe
    public void whenMoveToNext(MoveToNextEvent event) {
        if (event != null && list != null && list.size() > 0) {
            // Appended on every event, so repeated answers on one card also count toward the
            // Landing interval.
            continuousAnswerList.add(list.get(mPageView.getCurrentItem()).getId());
            if (mEvent.hasTransferInfo("Landing") && Integer.parseInt(mEvent.getTransferInfo("Landing")) != 0) {
                // With Landing 3, the dialog opens when the count reaches 3, 6, 9 and so on,
                // unless the current card is the last one.
                if (continuousAnswerList.size() % Integer.parseInt(mEvent.getTransferInfo("Landing")) == 0 && (list.size() - 1 != mPageView.getCurrentItem())) {
                    showDialog();
                }
            }

            // Outside quiz mode the selected answer is scored locally with type 1, and the page
            // advances after 1.5 s in the else branch below.
            if (!mEvent.hasTransferInfo("show"))
                setUserInfo(list.get(mPageView.getCurrentItem()), 1, event.selectLocation);

            if (mEvent.hasTransferInfo("show")) {
                // Events for a card other than the visible one get no quiz handling.
                if (event.chatId == list.get(mPageView.getCurrentItem()).ID) {
                    // Zero colours and one-pixel lines on the countdown ring, restarted for every
                    // handled answer.
                    progress.setVisibility(View.VISIBLE);
                    progress.setOutLineColor(0);
                    progress.setInCircleColor(0);
                    progress.setProgressColor(0);
                    progress.setProgressLineWidth(1);
                    progress.setOutLineWidth(1);
                    progress.setTimeMillis(5 * 1000);           //设置倒计时时间
                    progress.reStart();
                    if (event.correctAnswer) {  /*回答正确*/

                        if (tts != null) tts.stop();
                        ttsQuestion(mEvent.getTransferInfo("answerRight"));

                        // Adds the card's Points, e.g. 10 then 20 gives 30 coins shown.
                        obtainedCoins += list.get(mPageView.getCurrentItem()).Points;
                        coins.setText(obtainedCoins + "");
                        // Last question: QuizContinueEvent code 3 is posted after 5 s, long enough
                        // for the spoken feedback and the countdown.
                        if (qbcCount == mPageView.getCurrentItem() + 1) {
                            // Assigning a new Handler does not cancel runnables already posted
                            // through the previous one.
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new QuizContinueEvent(3, list.get(mPageView.getCurrentItem()), obtainedCoins));
                                }
                            }, 5000);

                        } else {

                            // Intermediate question: buttons hide and the bar flashes green for 5
                            // s, then restores and moves to the next card.
                            giveupTv.setVisibility(View.GONE);
                            reviveTv.setVisibility(View.GONE);
                            giveupLayout.setBackgroundColor(Color.GREEN);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    giveupLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.back));
                                    giveupTv.setVisibility(View.VISIBLE);
                                    mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                                    // Sets the countdown for the card just selected.
                                    mPageAdapter.setCountdown(false, list.get(mPageView.getCurrentItem()).ID, obtainedCoins);

                                }
                            }, 5000);
                        }

                    } else {

                        // Wrong answer: stops any current speech and speaks the event's
                        // "answerWrong" text.
                        if (tts != null) tts.stop();
                        ttsQuestion(mEvent.getTransferInfo("answerWrong"));

                        if (qbcCount == mPageView.getCurrentItem() + 1) {
                            // Revive is offered only while it has not been used.
                            if (reviveTimes < 1) {
                                reviveTv.setVisibility(View.VISIBLE);
                            }
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped if revive was tapped within the 5 s, since that path
                                    // already posted code 3.
                                    if (!lastIsReview) {
                                        EventBus.getBus().post(new QuizContinueEvent(2, list.get(mPageView.getCurrentItem
                                                ()), obtainedCoins));
                                    }
                                }
                            }, 5000);
                        } else {
                            if (reviveTimes < 1) {
                                reviveTv.setVisibility(View.VISIBLE);
                            }
                        }
                        // Give-up hides after any wrong answer and returns only via the
                        // correct-answer path or page scroll in quiz mode.
                        giveupTv.setVisibility(View.GONE);
                    }
                }

            } else {

                // Normal mode gives 1.5 s before advancing; at the last page setCurrentItem past
                // the end leaves the pager where it is.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                    }
                }, 1500);

            }
        }

    }

    /**
     * Hides the give-up button whenever a GiveupEvent is posted.
     */
    @Subscribe
    public void setGiveUpBar(GiveupEvent event) {
        if (event != null)
            giveupTv.setVisibility(View.GONE);
    }

    /**
     * Shows a reward dialog anchored at the bottom of the screen. If the event has an "irc"
     * channel, it loads that channel's chats and offers one at random, claimed with the receive
     * button.
     */
    private void showDialog() {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.receive_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        // Placing y at the full display height pushes the window to the bottom edge.
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        RoundedImageView closeBtn = (RoundedImageView) view.findViewById(R.id.close_btn);
        RoundedImageView pointImage = (RoundedImageView) view.findViewById(R.id.point_image);
        final FontTextView number = (FontTextView) view.findViewById(R.id.number_receive_dialog);
        Button receiveBtn = (Button) view.findViewById(R.id.receive_btn);

        final Random random = new Random();
        if (mEvent.hasTransferInfo("irc")){
            // Long.parseLong throws if the "irc" value is not a plain number.
            Long IRCOIN_CHANNEL = Long.parseLong(mEvent.getTransferInfo("irc"));
            EventProxy.getInstance().command(IRCOIN_CHANNEL, ":", null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (ret == 1 && mActivity != null) {
                        mActivity.runOnUiThread(() -> {
                            if (chats != null && chats.size() > 0) {
                                // Picks uniformly; with 4 chats the index is 0 to 3, and the
                                // chosen chat's Points fill the label.
                                int pos = random.nextInt(chats.size());
                                diamond = chats.get(pos);
                                number.setText("" + diamond.Points);
                            }
                        });
                    }
                }
            });
        }
        // Free-claim type 24 swaps in the diamond artwork.
        if (AppConfiguration.get().freeClaimType == 24) {
            pointImage.setImageResource(R.mipmap.cobe_diamond);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to claim until a reward has been loaded
                if (diamond != null) {
                    // Claims the reward by sending a comment to the reward chat's following,
                    // tagged with the chat id as referenceid. The action bar then gets a points
                    // refresh through the bus.
                    List<NameValue> context = NameValue.list();
                    context.add(new NameValue("referenceid", diamond.ID));
                    CommentProxy.getInstance().sendComment(diamond.FollowingID, diamond.ID, 6, 23, context, new CommentCallback() {
                        @Override
                        public void callback(Comment t) {
                            CLog.e("TAG", "=======领取成功=======");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new UpDateActionBarPoints(true));
                                }
                            });
                        }
                    });
                }
                // Dismisses on every tap, whether or not a reward was claimed.
                dialog.dismiss();
            }
        });
    }

    /**
     * Updates the score for one card. Type 0 rebuilds it from the card's comments on the server;
     * any other type scores a fresh answer, correct when selectLocation equals chat.PhotoID. Both
     * paths then refresh the percentage and blur, and may start the ending flow.
     */
    private void setUserInfo(final Chat chat, int type, final int selectLocation) {
        if (chat != null) {
            if (type == 0) {
                // The boolean tells the comment query whether the card belongs to the current
                // account.
                CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID.intValue() ==
                        AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (comments.size() > 0) {
                                        for (int i = 0; i < comments.size(); i++) {
                                            // Comparing Math.abs of AccountID treats a negated id
                                            // as the current account.
                                            if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                                boolean isSame = false;
                                                for (int j = 0; j < answeredIds.size(); j++) {
                                                    if (chat.getId() == answeredIds.get(j)) isSame = true;
                                                }
                                                if (!isSame) answeredIds.add(chat.getId());

                                                for (int c = 0; c < comments.size(); c++) {
                                                    // Integer.parseInt on Message runs only for type-50
                                                    // comments by this account, thanks to short-circuit
                                                    // evaluation, and throws if that Message is not
                                                    // numeric.
                                                    if (comments.get(c).CommentType == 50 && Math.abs(comments.get(c).AccountID) == AppConfiguration.get().ACCOUNT_ID.longValue()
                                                            && chat.PhotoID == Integer.parseInt(comments.get(c).Message)) {
                                                        if (ids.size() > 0) {
                                                            boolean isSame1 = false;
                                                            for (int j = 0; j < ids.size(); j++) {
                                                                if (chat.getId() == ids.get(j)) isSame1 = true;
                                                            }
                                                            if (!isSame1) ids.add(chat.getId());
                                                        } else {
                                                            ids.add(chat.getId());
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                    // Three correct out of four cards gives 0.75; an empty list
                                    // divides by zero in double arithmetic, giving NaN rather than
                                    // an exception.
                                    percentage = (double) ids.size() / list.size();
                                    // The "#.0" pattern turns 75 into "75.0"; a zero score is
                                    // written as plain "0%".
                                    DecimalFormat df = new DecimalFormat("#.0");
                                    percentageTv.setText(percentage == 0 ? "0" + "%\nCorrect" : df.format(percentage * 100) +
                                            "%\nCorrect");
                                    // The blur radius runs from 51 at no correct answers to 1 at
                                    // all correct; 0.75 gives (100 - 75) / 2 + 1 = 13.
                                    int radius = (100 - (int) (percentage * 100)) / 2 + 1;
                                    userImageView.setImageBitmap(ImageUtil.blurImage(userIcom, radius, false));

                                    // The ending runs once every card in list has an answer
                                    // recorded.
                                    if (list.size() == answeredIds.size()) {

                                        // The livecupid app hands totals and the card owner to the
                                        // pairing screen instead of the vote screen.
                                        if ("livecupid".equals(AppConfiguration.get().APP)) {
                                            EventBus.getBus().post(new ShowPairEvent(list.size(), ids.size(), Math.abs
                                                    (AppConfiguration.get().ACCOUNT_ID),
                                                    chat.AccountID,
                                                    chat.ReferenceID));
                                        } else {
                                            // Being on an earlier card resets the counter; each
                                            // call while on the last card raises it.
                                            if (mPageView.getCurrentItem() < list.size() - 1) {
                                                endingTimes = 0;
                                            } else {
                                                endingTimes++;
                                            }
                                            // Opens the vote-receive screen on the first call that
                                            // finds the last card active, then bumps the counter
                                            // to 2. Later calls on that card reach 3, 4 and so on
                                            // without reopening it, until a move back resets it.
                                            if (mPageView.getCurrentItem() + 1 == list.size() && endingTimes == 1) {
                                                ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_VOTE_RECEIVE_TYPE, mEvent.Points.intValue(), eventId, list.get(mPageView.getCurrentItem()).getId(), 1);
                                                endingTimes++;
                                            }
                                        }


                                    }


                                }
                            });

                        }
                    }
                });

            } else {
                // A fresh answer counts as correct only when the chosen location equals the card's
                // PhotoID.
                if (selectLocation == chat.PhotoID) {
                    if (ids.size() > 0) {
                        boolean isSame = false;
                        for (int j = 0; j < ids.size(); j++) {
                            if (chat.getId() == ids.get(j)) isSame = true;
                        }
                        if (!isSame) ids.add(chat.getId());
                    } else {
                        ids.add(chat.getId());
                    }
                }

                // Same score, label and blur arithmetic as the server path above.
                percentage = (double) ids.size() / list.size();
                DecimalFormat df = new DecimalFormat("#.0");
                percentageTv.setText(percentage == 0 ? "0" + "%\nCorrect" : df.format(percentage * 100) + "%\nCorrect");
                int radius = (100 - (int) (percentage * 100)) / 2 + 1;
                userImageView.setImageBitmap(ImageUtil.blurImage(userIcom, radius, false));

                // The card is recorded as answered after scoring, so the final answer is included
                // in the completion check below.
                if (answeredIds.size() > 0) {
                    boolean isSame = false;
                    for (int j = 0; j < answeredIds.size(); j++) {
                        if (chat.getId() == answeredIds.get(j)) isSame = true;
                    }
                    if (!isSame) answeredIds.add(chat.getId());
                } else {
                    answeredIds.add(chat.getId());
                }

                if (list.size() == answeredIds.size()) {
                    if ("livecupid".equals(AppConfiguration.get().APP)) {
                        EventBus.getBus().post(new ShowPairEvent(list.size(), ids.size(), Math.abs(AppConfiguration.get().ACCOUNT_ID),
                                chat.AccountID,
                                chat.ReferenceID));
                    } else {
                        if (mPageView.getCurrentItem() < list.size() - 1) {
                            endingTimes = 0;
                        } else {
                            endingTimes++;
                        }
                        if (mPageView.getCurrentItem() + 1 == list.size() && endingTimes == 1) {
                            ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_VOTE_RECEIVE_TYPE, mEvent.Points.intValue(), eventId, list.get(mPageView.getCurrentItem()).getId(), 1);
                            endingTimes++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called only while the host activity handles configuration changes itself instead of being
     * recreated. It relayouts, then reloads the cards if the event is known.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfigChange(newConfig);
        if (mEvent != null) {
            lodeData(followingId, mEvent);
        }
    }

    /**
     * Relayouts the score panel for orientation, in mode 2 only. Landscape puts the card and the
     * panel side by side, each half the screen width; portrait stacks the panel above the card.
     */
    public void setConfigChange(Configuration newConfig) {

        int i = newConfig.orientation;
        if (from == 2) {
            if (i == Configuration.ORIENTATION_LANDSCAPE) {//横屏
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ABOVE, bottomAdLayout.getId());
                cardLayout.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams1.addRule(RelativeLayout.RIGHT_OF, cardLayout.getId());
                actionLayout.setLayoutParams(layoutParams1);

                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams2.addRule(RelativeLayout.BELOW, userImageView.getId());
                percentageTv.setLayoutParams(layoutParams2);
                percentageTv.setGravity(Gravity.CENTER_HORIZONTAL);

                // These are the same params objects assigned just above, so the sizes apply at the
                // next layout pass; on a 1920 px wide screen each half is 960 px.
                RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
                cardParams.width = SystemUtil.getScreenWidth(mActivity) / 2;
                cardParams.height = SystemUtil.getScreenHeight(mActivity);

                RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
                actionParams.width = SystemUtil.getScreenWidth(mActivity) / 2;
                actionParams.height = SystemUtil.getScreenHeight(mActivity);


            } else {
                // Portrait: the panel spans the width with 10 dp above and below, the percentage
                // label sits right of the avatar, and the card fills the space between the panel
                // and the bottom ad.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = Util.dip2px(mActivity, 10);
                layoutParams.bottomMargin = Util.dip2px(mActivity, 10);
                actionLayout.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.RIGHT_OF, userImageView.getId());
                params.topMargin = Util.dip2px(mActivity, 40);
                params.leftMargin = Util.dip2px(mActivity, 5);
                percentageTv.setLayoutParams(params);

                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams3.addRule(RelativeLayout.ABOVE, bottomAdLayout.getId());
                layoutParams3.addRule(RelativeLayout.BELOW, actionLayout.getId());
                cardLayout.setLayoutParams(layoutParams3);

            }
        }
    }

    /**
     * Speaks one string with a new TextToSpeech engine stored in tts. Once init succeeds it sets
     * the device locale and either speaks or shows a toast if language data is missing or
     * unsupported.
     */
    private void ttsQuestion(final String quest) {
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    } else {
                        // QUEUE_ADD places the text after anything already queued on this engine.
                        tts.speak(quest, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }

    /**
     * Stops speech on the current engine before the fragment leaves the screen; the engine itself
     * is only released in onDestroy.
     */
    @Override
    public void onStop() {
        if (tts != null) tts.stop();
        super.onStop();
    }
}
