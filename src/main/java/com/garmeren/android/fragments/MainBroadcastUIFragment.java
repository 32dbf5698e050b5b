/*
 * Runs the on-screen layer of a live broadcast: a comment list, a separate call-request list, a
 * comment input bar, and overlays for emoji, gifts and media comments. onCreateView inflates the
 * layout through initActionInfoView, registers with the event bus and wires the lists, action bar
 * and keyboard listener. Incoming batches arrive through refreshData, which pulls overlay comments
 * out of the batch and shows them, then binds the helpers and appends what is left to the lists on
 * the UI thread. Comments the user sends come back through afterSendComment for local display.
 * onDestroy unregisters from the bus and releases the recorder, popups, player and audio.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.StopBackgroundMusic;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.fragments.helper.BroadcastButtonBarHelper;
import com.garmeren.android.fragments.helper.BroadcastCommentListAdapter;
import com.garmeren.android.fragments.helper.BroadcastInfoCardHelper;
import com.garmeren.android.fragments.helper.RtcCallRoomHelper;
import com.garmeren.android.fragments.rtc.RtcCallListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.CommentActionBar;
import com.garmeren.android.view.GiftPopupWindow;
import com.garmeren.android.view.GiftShowView;
import com.garmeren.android.view.InnerCameraRecorder;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.view.PictureWaitingPopupWindow;
import com.garmeren.android.view.timeline.InnerPlayer;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.EmojiLayout;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.kickflip.sdk.av.GlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment for the main broadcast screen; created through newInstance and filled by the base
 * class's refreshData and afterSendComment calls.
 */
public class MainBroadcastUIFragment extends AbstractBroadcastUIFragment {
    private static final String TAG = "MainBroadcastUIFragment";

    public static MainBroadcastUIFragment newInstance() {
        return new MainBroadcastUIFragment();
    }

    /**
     * Overlay that floats emoji hearts; showEmoji adds to it.
     */
    private EmojiLayout emojiLayout;
    /**
     * Inflated root of the whole screen, set in initActionInfoView; every other view here is
     * looked up inside it.
     */
    protected RelativeLayout contentView;
    private AdvanceRecyclerView commentListView;
    private AdvanceRecyclerView rtcListView;
    private TextView pendingCountView;
    private TextView textView_Video;
    private LinearLayoutManager mListLayoutManager;
    private BroadcastCommentListAdapter commentListAdapter;
    private RtcCallListAdapter rtcCallListAdapter;
    /**
     * Call-request comments moved out of a batch for the host; cleared and refilled on each
     * refreshData pass.
     */
    private List<Comment> rtcData;
    private CommentActionBar commentActionBar;
    private InnerPlayer innerPlayer;
    private RtcCallRoomHelper rtcCallHelper;
    /**
     * Camera recorder popup; non-null only while it is open, cleared in onClose and in onDestroy.
     */
    private InnerCameraRecorder recorder;
    /**
     * Gift picker popup; its onDismiss sets this back to null, so non-null means it is showing.
     */
    private GiftPopupWindow giftPopupWindow;
    /**
     * Updated whenever the comment list's scroll state changes.
     */
    private int firstVisibleIndex, lastVisibleIndex;
    private BroadcastButtonBarHelper buttonHelper;
    private BroadcastInfoCardHelper infoHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player is created in onCreateView, so it is still null if onResume runs before the
        // view exists.
        if (innerPlayer != null) {
            innerPlayer.triggerPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (innerPlayer != null) {
            innerPlayer.stopCurrent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first: it sets contentView, which every lookup below depends on.
        initActionInfoView(inflater, container);
        // Registers for Otto events such as StopBackgroundMusic; onDestroy unregisters.
        EventBus.getBus().register(this);
        pendingCountView = (TextView) contentView.findViewById(R.id.pending_count_view);
        innerPlayer = new InnerPlayer(getActivity(), contentView);

        commentListView = (AdvanceRecyclerView) contentView.findViewById(R.id.comment_list_view);
        rtcListView = (AdvanceRecyclerView) contentView.findViewById(R.id.rtc_list_view);
        // Needs commentListView, so it has to come after the lookup above.
        configCommentListViewLayout(getActivity().getResources().getConfiguration());
        mListLayoutManager = (LinearLayoutManager) commentListView.getLayoutManager();
        // Stacking from the end keeps the newest comments at the bottom of the list.
        mListLayoutManager.setStackFromEnd(true);


        commentListAdapter = new BroadcastCommentListAdapter(getActivity());
        commentListView.setAdapter(commentListAdapter);

        rtcCallListAdapter= new RtcCallListAdapter(getActivity());
        rtcListView.setAdapter(rtcCallListAdapter);

        commentListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Remembers the visible range each time the scroll state changes; once the last
                // item is on screen the pending-count badge is cleared and hidden.
                firstVisibleIndex = mListLayoutManager.findFirstVisibleItemPosition();
                lastVisibleIndex = mListLayoutManager.findLastVisibleItemPosition();
                if (mListLayoutManager.findLastVisibleItemPosition() == commentListAdapter.getItemCount() - 1) {
                    pendingCountView.setText("");
                    pendingCountView.setVisibility(View.GONE);
                }
            }
        });
        emojiLayout = (EmojiLayout) contentView.findViewById(R.id.emojiLayout);
        // The action bar reports user actions as a type code; each branch below turns one code
        // into a picker, a popup or a sent comment.
        commentActionBar = CommentActionBar.factory(getActivity(), mEvent, mChat, new CommentActionBar.ActionCallback() {
            @Override
            public void callback(int type, int value, String text) {
                // Ignores callbacks that arrive after the fragment has been destroyed.
                if (isDestroy) return;

                if (type == 0) {
                    // Video recording needs API 18 or higher; older devices get a snackbar instead
                    // of the recorder.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Snackbar.make(emojiLayout, R.string.tip_android_version_too_low_to_broadcast, Snackbar.LENGTH_LONG).show();
                    } else {
                        showRecorder();
                    }
                } else if (type == 1) {
                    // The host of an audio broadcast may pick up to 9 photos, everyone else only
                    // 1; AccountID is compared by absolute value.
                    if (AppConfiguration.get().ACCOUNT_ID == Math.abs(mChat.AccountID) && mChat.hasExtraInfo("audio")) {
                        PickPhotoActivity.pickPhoto(getActivity(), 9);
                    } else {
                        PickPhotoActivity.pickPhoto(getActivity(), 1);
                    }
                } else if (type == 2) {
                    giftPopupWindow = GiftPopupWindow.show(getActivity(), new GiftPopupWindow.Callback() {
                        @Override
                        public void onSeleted(Chat ad) {
                            // A gift with a positive ID is sent as comment type 17 with its cash
                            // points; any other entry opens the cash screen.
                            if (ad.getId() > 0) {
                                sendComment(17, ad.ID, photoid, ad.ID + "", null, ad.CashPoints);
                            } else {
                                ContainerActivity.goForCash(getActivity(), getString(R.string.for_admire) + " " + mChat.getAccountName());
                            }
                        }

                        @Override
                        public void onDismiss() {
                            giftPopupWindow = null;
                        }
                    });
                } else if (type == 4) {
                    // Type 4 is typed text and goes out as a plain comment of type 1.
                    sendComment(1, null, photoid, text, null, null);
                } else {
                    // Any other code is an emoji: its value is sent as comment type 18 and also as
                    // text.
                    sendComment(18, value + 0l, photoid, value + "", null, null);
                }
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout commentActionBarLayout = (FrameLayout) contentView.findViewById(R.id.bottom_layout_container);
        commentActionBarLayout.addView(commentActionBar.getView(), lp);

        // Adds a 1-pixel, 50%-white divider above the comment bar, inset 8dp on each side and 60dp
        // up from the bottom.
        View commentBarSplitBar = new View(getContext());
        commentBarSplitBar.setBackgroundColor(getResources().getColor(R.color.white_50));
        RelativeLayout.LayoutParams commentBarSplitBarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        commentBarSplitBarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        commentBarSplitBarParam.bottomMargin = Util.dip2px(getContext(),60);
        commentBarSplitBarParam.leftMargin = Util.dip2px(getContext(), 8);
        commentBarSplitBarParam.rightMargin = Util.dip2px(getContext(), 8);
        contentView.addView(commentBarSplitBar, commentBarSplitBarParam);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Last hidden height seen, so the action bar is told only when it changes.
            private int preMainInvisibleHeight = 0;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                // Root height minus the bottom of the visible frame is the height hidden by the
                // soft keyboard; with a root of 1920 and r.bottom 1120 it is 800.
                int mainInvisibleHeight = contentView.getRootView().getHeight() - r.bottom;
                if (preMainInvisibleHeight == mainInvisibleHeight) {
                    return;
                }
                preMainInvisibleHeight = mainInvisibleHeight;
                int screenHeight = contentView.getRootView().getHeight();
                // Passes true while the hidden part is under a quarter of the screen, so 0 of 1920
                // gives true and 800 of 1920 (limit 480) gives false.
                commentActionBar.outLayoutChanged(mainInvisibleHeight < screenHeight / 4);
            }
        });
        configView(contentView);

        commentListView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        textView_Video = (TextView)contentView.findViewById(R.id.text_video_button);
        textView_Video.setVisibility(View.GONE);
        return contentView;
    }

    /**
     * Inflates the layout and builds the info-card and button-bar helpers on it; onCreateView
     * calls it before using contentView.
     */
    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_main_ui, container, false);
        infoHelper = new BroadcastInfoCardHelper(getActivity(), contentView);
        infoHelper.initView();
        buttonHelper = new BroadcastButtonBarHelper(getActivity(), contentView);
        buttonHelper.initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configCommentListViewLayout(newConfig);
    }

    /**
     * Sets the comment list width from orientation and screen width. On a 1080-pixel screen the
     * poollive landscape width is 1080*2/7 = 308 after integer division, portrait fills the
     * parent, and other apps always get 1080*3/4 = 810.
     */
    protected void configCommentListViewLayout(Configuration newConfig) {
        if ("poollive".equals(AppConfiguration.get().APP)) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                commentListView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                commentListView.getLayoutParams().width = SystemUtil.getScreenWidth(getActivity()) * 2 / 7;
            }
        } else {
            commentListView.getLayoutParams().width = SystemUtil.getScreenWidth(getActivity()) * 3 / 4;
        }
    }

    /**
     * Callback target for the poollive chat refresh in refreshData; it has an empty body.
     */
    public void upDateLiveCount(Chat chat) {
    }

    @Override
    public void updateLiveCount(int count) {
        if (infoHelper != null) {
            infoHelper.liveCountChanged(count);
        }
    }

    @Override
    public List<Comment> getShownCommentList() {
        // Returns the adapter's item list itself; callers see later appends.
        return commentListAdapter.getItems();
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        // Cleanup runs before super.onDestroy so helpers are released while the fragment is still
        // attached.
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
        if (giftPopupWindow != null) {
            giftPopupWindow.dismiss();
        }
        PeopleInfoPopup.dismissCard();
        if (innerPlayer != null) {
            innerPlayer.dispose();
        }
        if (buttonHelper != null) {
            buttonHelper.stopAudio(true);
        }
        // Resets the shared GlUtil player with argument 2 only when the static player list has a
        // non-null first entry.
        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0) {
            if (GlUtil.playerList.get(0) != null){
                GlUtil.resetPlayer(2);
            }
        }
        super.onDestroy();
    }

    @Override
    public void setChatId(Context context, Long eventId) {
        super.setChatId(context, eventId);
    }

    @Override
    public void setParams(boolean withLocation, boolean canComment, int filter, int recordMode) {
        if (buttonHelper != null) {
            buttonHelper.setParams(withLocation, canComment, filter, recordMode);
        }
    }

    /**
     * Shows a comment the user just sent, choosing the action by comment type.
     */
    @Override
    public void afterSendComment(Comment comment) {
        // Type 2 marks the like button as liked and type 13 as not liked.
        if (comment.CommentType == 2) {
            if (buttonHelper != null) {
                buttonHelper.updateLikeState(true);
            }
        } else if (comment.CommentType == 13) {
            if (buttonHelper != null) {
                buttonHelper.updateLikeState(false);
            }
        } else if (comment.CommentType == 18) {
            showEmoji(comment);
        } else if (comment.CommentType == 17) {
            // A sent gift is shown and its cost taken off the open popup's balance, e.g. a
            // t_CashPoint of 50 passes -50.
            showGift(comment);
            if (giftPopupWindow != null) {
                giftPopupWindow.updateCashPoint(-comment.t_CashPoint);
            }
        } else if (comment.CommentType == 1 && TextUtils.isEmpty(comment.PageUrl)) {
            commentListAdapter.appendData(comment, mChat);
            scrollToBottom();
        }
        // When the host activity records in mode 1, a sent .jpg comment is also posted to chatApi
        // as "fileurl"; the reply is ignored.
        if (getActivity() != null && getActivity() instanceof  HLSRecorderActivity) {
            if (((HLSRecorderActivity) getActivity()).recordMode == 1 &&
                    !TextUtils.isEmpty(comment.PageUrl) && comment.PageUrl.endsWith(".jpg")) {
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("fileurl", comment.PageUrl));
                ChatProxy.getInstance().chatApi(mChat.FollowingID, mChat.ID, nameValues, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {

                    }
                });
            }
        }
    }

    /**
     * Count for the last gift chat shown, keyed by that chat's ID; showGift keeps at most one
     * entry.
     */
    private Map<Long, Integer> giftCountMap = new HashMap<>();
    /**
     * IDs of emoji and gift comments already shown, so a repeated batch does not replay them.
     */
    private Set<Long> giftAndEmojiCollections = new HashSet<>();

    @Override
    public void clearForSwitch() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    giftAndEmojiCollections.clear();
                    commentListAdapter.clearData();
                }
            });
        }
    }

    /**
     * Read by the runnable in refreshTime when it runs, not when it is posted.
     */
    private int totalDuration = 0;

    @Override
    public void refreshTime(int duration, int photoid) {
        super.setPhotoId(photoid);
        this.totalDuration = duration;
        if (getActivity() != null && getActivity() instanceof HLSRecorderActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (infoHelper != null) {
                        infoHelper.refreshTime(totalDuration);
                    }
                }
            });
        }
    }

    /**
     * Synchronized so two batches cannot interleave their filtering. The list passed in is changed
     * in place: overlay comments are removed from it before the UI pass appends the rest.
     */
    @Override
    public synchronized void refreshData(final Chat oChat, final List<Comment> comments) {
        super.refreshData(oChat, comments);
        if (comments != null && comments.size() > 0) {
            Iterator<Comment> iterator = comments.iterator();
            // Set when any gift is in the batch, so host coins are synced once after the loop
            // rather than per gift.
            AtomicBoolean needRefreshHoseCoin = new AtomicBoolean(false);
            while (iterator.hasNext()) {
                final Comment comment = iterator.next();
                if (comment.CommentType == 17) {
                    needRefreshHoseCoin.set(true);
                }
                // emoji, gift and media comments are shown as overlays and taken out of the list
                if (comment.CommentType == 18
                        || comment.CommentType == 17
                        || !TextUtils.isEmpty(comment.PageUrl)) {
                    // Overlay work is posted per comment; if there is no activity the comment is
                    // still removed but never shown.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (comment.CommentType == 18) {
                                    // Emoji and gifts whose ID is already in the set are skipped,
                                    // so the same batch delivered twice shows each overlay once.
                                    if (!giftAndEmojiCollections.contains(comment.ID)) {
                                        showEmoji(comment);
                                    }
                                } else if (comment.CommentType == 17) {
                                    if (!giftAndEmojiCollections.contains(comment.ID)) {
                                        showGift(comment);
                                    }
                                } else if (!TextUtils.isEmpty(comment.PageUrl)) {
                                    // A .jpg from the broadcast's own account, in an audio
                                    // broadcast or one with no PageUrl, is posted as a
                                    // HostPhotoCommentEvent; other media goes to the inline
                                    // player's queue.
                                    if ((mChat.hasExtraInfo("audio") || TextUtils.isEmpty(mChat.PageUrl))
                                            && comment.PageUrl.endsWith(".jpg")
                                            && Math.abs(mChat.AccountID) == Math.abs(comment.AccountID)) {
                                        EventBus.getBus().post(new HostPhotoCommentEvent(comment.PageUrl));
                                    } else {
                                        if (innerPlayer != null) {
                                            // In poollive, type 58 media comments are not queued.
                                            if (!("poollive".equals(AppConfiguration.get().APP)) || comment.CommentType != 58) {
                                                innerPlayer.addToQueue(comment);
                                            }

                                        }
                                    }
                                }
                            }
                        });
                    }
                    // Removes the comment through the iterator, the only way to shrink the list
                    // during the loop without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
            if (needRefreshHoseCoin.get() && infoHelper != null) {
                infoHelper.syncHostCoins();
            }
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        // For poollive, fetches the chat again and passes it to upDateLiveCount on
                        // the UI thread.
                        ChatProxy.getInstance().getChat(mChat.ID, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> datas) {
                                realActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        upDateLiveCount(chat);
                                    }
                                });
                            }
                        });
                    }
                    if (infoHelper != null) {
                        infoHelper.bindData(mChat);
                    }

                    if (buttonHelper != null) {
                        buttonHelper.bindData(mChat);
                    }
                    // The adapter gets the current activity on every refresh before new rows are
                    // added.
                    commentListAdapter.setActivity(getActivity());
                    if(comments!=null&& comments.size()>0){
                        List<Comment> shownComments = new ArrayList<Comment>();
                        // In the poollive branch types 34 and 58 are left out of a new list;
                        // otherwise shownComments is the same list object as comments, so removals
                        // below also change the caller's list.
                        if("poollive".endsWith(AppConfiguration.get().APP)) {
                            for (int i = 0; i<comments.size(); i++) {
                                if(comments.get(i).CommentType!=  34 && comments.get(i).CommentType !=  58) {
                                    shownComments.add(comments.get(i)); }}}
                        else{ shownComments=comments;}
                        if(rtcData ==null){ rtcData =new ArrayList<>(); }
                        rtcData.clear();
                        // Call comments are handled here. Type 55 reports a cancel with false and
                        // 54 with true to the button bar. Types 54 to 56 move to rtcData when the
                        // current account owns the chat, and type 53 updates call-in permission
                        // and is always removed.
                        for(int i = 0;i<shownComments.size();i++){
                            if(shownComments.get(i).CommentType==  56
                                    ||shownComments.get(i).CommentType== 55
                                    ||shownComments.get(i).CommentType==  54){
                                if(buttonHelper!=null) {
                                    if(shownComments.get(i).CommentType== 55){
                                        buttonHelper.isCallCancel(false,shownComments.get(i).PhotoID); }
                                    else if(shownComments.get(i).CommentType==  54 ){
                                        buttonHelper.isCallCancel(true,shownComments.get(i).PhotoID); }}
                                if(mChat.getAccountId().intValue()==AppConfiguration.get().ACCOUNT_ID) {
                                    rtcData.add(shownComments.get(i));
                                    shownComments.remove(shownComments.get(i));
                                    // Removal shifts later items left, so i is stepped back to
                                    // check the item that moved in; with [A, call, B] at i=1, B
                                    // moves to index 1, i becomes 0, and the next pass checks B.
                                    i--; }}
                            else if(shownComments.get(i).CommentType==  53 && buttonHelper!=null){
                                buttonHelper.isAllowCallIn(shownComments.get(i).PhotoID);
                                shownComments.remove(shownComments.get(i));
                                i--;  }}
                        // The call list gets new rows only when this batch had call comments, and
                        // only the host collects them.
                        if(rtcData.size()>0){
                            rtcCallListAdapter.appendData(rtcData, mChat);
                        }
                        commentListAdapter.appendData(shownComments, mChat);
                        scrollToBottom();
                    }
                }
            });
        }
    }

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper.
     */
    private Handler uiHandler = new Handler();

    /**
     * Waits 100 ms after an append so the list has laid out the new rows before it moves to the
     * last position.
     */
    private void scrollToBottom() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commentListView.smoothMoveToPosition(commentListAdapter.getItemCount() - 1);
            }
        }, 100);
    }

    /**
     * Opens the recorder and hides the button bar, action bar and comment list until onClose shows
     * them again; a finished recording is uploaded unless the fragment is destroyed.
     */
    private void showRecorder() {
        recorder = new InnerCameraRecorder(getActivity(), new InnerCameraRecorder.RecordCallback() {
            @Override
            public void onRecord(String fileurl) {
                if (isDestroy) return;

                uploadComment(fileurl);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onClose() {
                recorder = null;
                setPartVisible(View.VISIBLE);
            }
        });
        recorder.popup();
        setPartVisible(View.GONE);
    }

    private void showEmoji(Comment comment) {
        // The ID is recorded before the heart is shown so a later batch skips it.
        giftAndEmojiCollections.add(comment.ID);
        emojiLayout.addHeart(ResConstant.getEmojiRes(comment.ReferenceID));
    }

    /**
     * Looks up the gift's chat by ReferenceID and shows it only when the callback reports ret 1
     * with a chat. Repeats of the same gift count up, and a different gift starts again: gifts A,
     * A, B show counts 1, 2, 1.
     */
    private void showGift(final Comment comment) {
        ChatProxy.getInstance().getChat(comment.ReferenceID, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (ret == 1 && chat != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int count;
                                if (giftCountMap.containsKey(chat.ID)) {
                                    count = giftCountMap.get(chat.ID);
                                } else {
                                    count = 0;
                                }
                                giftAndEmojiCollections.add(comment.ID);
                                GiftShowView.show(getActivity(), comment.AccountID, Util.getShortName(comment.m_FirstName, comment.m_LastName), comment.getAccountName(), ++count, chat.FileUrl, contentView);
                                // The map is cleared before the new count goes in, so only the
                                // most recent gift's streak is kept.
                                giftCountMap.clear();
                                giftCountMap.put(chat.ID, count);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive after destruction are dropped before data is read.
        if (isDestroy) return;

        if (resultCode == Activity.RESULT_OK) {
            // Request code 2 returns photo paths in "photos": one is uploaded at once, and several
            // go through the waiting popup, which calls back once per URL.
            if (requestCode == 2) {
                String[] photoArray = data.getStringArrayExtra("photos");
                if (photoArray.length == 1) {
                    uploadComment(photoArray[0]);
                } else if (photoArray.length > 1) {
                    PictureWaitingPopupWindow.show(getActivity(), photoArray, new PictureWaitingPopupWindow.Callback() {
                        @Override
                        public void callback(String url) {
                            uploadComment(url);
                        }
                    });
                }
            } else if (requestCode == 37) {
                String json = data.getStringExtra("COMMENT_JSON");
                Comment comment = new Gson().fromJson(json, Comment.class);
                sendComment(1, null, photoid, "have donated $"+comment.PhotoID+".", null, null);
            }
        }
    }

    /**
     * Shows or hides the button bar, action bar and comment list together; showRecorder uses it to
     * clear the screen while recording.
     */
    private void setPartVisible(int visibility) {
        if (buttonHelper != null) {
            buttonHelper.setVisible(visibility);
        }
        if (commentActionBar != null) {
           commentActionBar.setVisible(visibility);
        }
        commentListView.setVisibility(visibility);
    }

    /**
     * Changes only the action bar's view, not the other parts setPartVisible touches.
     */
    public void showCommentActionBar(boolean show) {
        if (show) {
            commentActionBar.getView().setVisibility(View.VISIBLE);
        } else {
            commentActionBar.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void callRtcRoom(String roomID) {
        if(!TextUtils.isEmpty(roomID)) {
            rtcCallHelper = new RtcCallRoomHelper(getActivity(), contentView, mChat);
            rtcCallHelper.initView();
            rtcCallHelper.bindData(roomID);
        }
    }

    @Override
    public void rtcCallCancel(){
        // Hangs up with true only when a room was opened through callRtcRoom.
        if (rtcCallHelper!=null) {
            rtcCallHelper.onCallHangUp(true);
        }
    }

    /**
     * Otto delivers StopBackgroundMusic here while the fragment is registered; audio is stopped
     * with false, while onDestroy passes true.
     */
    @Subscribe
    public void whenFinishAudio(StopBackgroundMusic stopBackgroundMusic) {
        if (buttonHelper != null) {
            buttonHelper.stopAudio(false);
        }
    }

    @Override
    public void changeCallState() {
        super.changeCallState();
        buttonHelper.changeCallState();
    }
}
