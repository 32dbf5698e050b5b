/*
 * Shows one timeline entry as a scrolling list. Row 0 is a head view chosen from the entry's type,
 * an optional action-bar row follows it, and comments sit below both. The shared comments list is
 * filled by onViewCreated, by loadMore's server fetch, by each successful send or like, and by
 * returned activity results. CommentAdapter reads that list to pick a view type and holder for
 * each row. Sends go through CommentProxy with a callback that moves to the UI thread before
 * touching the adapter and, on success, caches the new comment. The fragment registers on the app
 * EventBus in onCreate, unregisters in onDestroy, and passes lifecycle calls on to a map head
 * holder when there is one.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CobeGiveGiftsHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemActionBarViewHolder;
import com.garmeren.android.view.item.ItemAudioCommentViewHolder;
import com.garmeren.android.view.item.ItemBroadcastHeadViewHolder;
import com.garmeren.android.view.item.ItemFileHeadViewHolder;
import com.garmeren.android.view.item.ItemFilePdfViewHolder;
import com.garmeren.android.view.item.ItemFullHeadViewHolder;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.view.item.ItemVideoCommentViewHolder;
import com.garmeren.android.view.item.ItemYoutubeViewHolder;
import com.garmeren.android.view.item.ItemZodiacHeadViewHolder;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.cobefriends.ItemCobeFriendsHeadViewHolder;
import com.garmeren.module.linglongcat.events.SerachCallBackEvent;
import com.garmeren.module.linglongcat.holder.ItemLinglongcatHeadViewHolder;
import com.garmeren.module.xingzuo.ItemHoroscopeHeadViewHolder;
import com.garmeren.module.zodiac.ItemEtherdogHeadViewHolder;
import com.garmeren.module.zorro.holder.ItemPhotoViewHolder;
import com.garmeren.module.zorro.holder.ItemTextViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Head holders created by the adapter are stored in headViewholder and actionViewholder, so the
 * lifecycle methods below can reach the live head view.
 */
public class ChatItemFragment extends BaseItemFragment {
    private final static String TAG = "ChatItemFragment";
    private boolean isLoadMore = false;

    private CommentAdapter listAdapter;
    private InputMethodManager imm;
    private EditText commentEditBox;
    private LinearLayout cobeBottomAction;
    private AutoplayView autoplay;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept from onCreate so the map head holder, which is built later in onCreateViewHolder,
     * receives the same saved state.
     */
    private Bundle savedInstanceState;
    private RecyclerView listView;
    private Event mEvent;
    private EventActionBarHelper actionBarHelper;
    private TimelineSearchOptionBarHelper searchOptionBarHelper;
    private LinearLayout topAdsContainer;
    private AdsProxy adsProxy;
    /**
     * Self reference set by both factories and handed to the CobeFriends head holder when it is
     * created.
     */
    private ChatItemFragment mFragment;
    /**
     * Screen width measured in onCreate and passed to the broadcast head holder.
     */
    private int tileWidth;
    private View cameraBtn;
    private LinearLayout cobeCommentsBtn;
    private LinearLayout cobeGiftBtn;
    private LinearLayout cobeTransferBtn;
    private ImageView likeImage;
    private FontTextView likeTxt;
    private View rootView;
    /**
     * Backing list of CommentAdapter, ordered as head entry, then the optional ActionBarItem, then
     * Comment rows. appendData inserts before the first Comment, so new items land directly below
     * the non-comment rows.
     */
    List<Entry> comments = new ArrayList<>();
    public boolean liked = false;

    /**
     * The item is set straight on a field and the arguments Bundle stays empty, so the item exists
     * only on instances built through these factories.
     */
    public static ChatItemFragment newInstance(Entry item) {
        ChatItemFragment fragment = new ChatItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;
        fragment.mFragment = fragment;
        return fragment;
    }

    /**
     * Same as the one-argument factory, but also keeps the Event that drives the top bar, ads, nag
     * bar and search bar when homeStyle is 302.
     */
    public static ChatItemFragment newInstance(Entry item, Event event) {
        ChatItemFragment fragment = new ChatItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;
        fragment.mEvent = event;
        fragment.mFragment = fragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for onCreateViewHolder, which runs later and hands it to the map head holder.
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Registration lets toLikeChatItem receive bus events; onDestroy removes it again.
        EventBus.getBus().register(this);
    }

    /**
     * Marker for the action-bar row. It extends Chat so it can sit in the Entry list, and
     * onBindViewHolder unwraps it so the holder binds the wrapped item.
     */
    private class ActionBarItem extends Chat {
        Entry item;

        ActionBarItem(Entry item) {
            this.item = item;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item, parent, false);
        cobeBottomAction = rootView.findViewById(R.id.cobe_action);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh only redraws the current list through refreshView; it makes no server
        // request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView();
            }
        });
        cobeCommentsBtn = rootView.findViewById(R.id.action_comments_btn);
        cobeTransferBtn = rootView.findViewById(R.id.action_transfer_btn);
        cobeGiftBtn = rootView.findViewById(R.id.action_reward_btn);
        topAdsContainer = rootView.findViewById(R.id.ids_layout);
        likeImage = rootView.findViewById(R.id.action_like_img);
        likeTxt = rootView.findViewById(R.id.action_like_txt);
        cameraBtn = rootView.findViewById(R.id.pic_camera_btn);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        commentEditBox = rootView.findViewById(R.id.comment_edit_box);
        commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled; returning true consumes it, and every other
                // action returns false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        // The keyboard is hidden before the text is read, so it closes even when
                        // nothing is sent.
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // Empty text sends nothing, but the box is still cleared and the action is
                    // still consumed.
                    if (!TextUtils.isEmpty(v.getText())) {
                        List<NameValue> para = NameValue.list();
                        para.add(new NameValue("message", v.getText().toString()));
                        para.add(new NameValue("photoid", 0));

                        // The result is handled on the UI thread via runOnUiThread and is dropped
                        // if the fragment has no activity by then.
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 1, para, new CommentCallback() {
                            @Override
                            public void callback(final Comment comment) {
                                Activity activity = getActivity();
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A ret of 1 counts as success: the comment goes into the
                                        // list below the head rows and into CommentProxy's cache.
                                        // Any other value shows a send-failed Snackbar.
                                        if (ret == 1) {
                                            listAdapter.appendData(comment);
                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                        } else {
                                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    // The box is cleared right away, before the server answers, so a failed send
                    // loses the typed text.
                    commentEditBox.setText("");
                    return true;
                }
                return false;
            }
        });
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires only when the last row is visible and the scroll moves downward (dy > 0);
                // scrolling up while at the end does not trigger it.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                    } else {
                        mItem.getId().longValue();
                    }

                }
            }
        });

        CardView itemCard = (CardView) rootView.findViewById(R.id.card_item);

        // Under homeStyle 302 the event's top layout is shown, the item becomes a rounded card
        // under it, and the bottom action bar is hidden.
        if (AppConfiguration.get().homeStyle == 302) {
            if (mEvent != null) {
                rootView.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
                configActionBar(mEvent);
                configAds(mEvent);
                configNagBar(mEvent);
                cofigSeacherOptionBar(mEvent);
            }
            // Card radius and margins apply only when the host is MainActivity; other hosts keep
            // the layout's defaults.
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                itemCard.setRadius(Util.dip2px(getActivity(), 16));
                int margin = Util.dip2px(getActivity(), 10);
                // setMargins takes pixels. The side and bottom margins use the 10dp conversion,
                // while the top margin is a raw 16 when top ads show and 0 otherwise.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                if (mEvent != null) {
                    if (mEvent.isTopAdsVisible()) {
                        params.setMargins(margin, 16, margin, margin);
                    } else {
                        params.setMargins(margin, 0, margin, margin);
                    }
                } else {
                    params.setMargins(margin, 0, margin, margin);
                }
                // Anchors the card under top_layout so it sits below the bars and ads instead of
                // over them.
                params.addRule(RelativeLayout.BELOW, R.id.top_layout);
                itemCard.setLayoutParams(params);
            }
            // 关闭底部栏
            rootView.findViewById(R.id.action_bottom_bar).setVisibility(View.GONE);
        }

        // freeClaimType 100 hides the bottom action bar no matter what homeStyle is.
        if (AppConfiguration.get().freeClaimType == 100) {
            rootView.findViewById(R.id.action_bottom_bar).setVisibility(View.GONE);
        }
        return rootView;
    }


    /**
     * Search results are not handled here. The keyword and parameters are posted on the bus as a
     * SerachCallBackEvent, on the UI thread, for bus subscribers.
     */
    private void cofigSeacherOptionBar(Event event) {
        View view = rootView.findViewById(R.id.search_option_bar);
        searchOptionBarHelper = new TimelineSearchOptionBarHelper(getActivity(), view, new TimelineSearchOptionBarHelper.OnSearchClickListener() {
            @Override
            public void doSearch(final String keyword, final List<NameValue> paras) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(new SerachCallBackEvent(keyword, paras));
                    }
                });
            }
        });
        searchOptionBarHelper.setEvent(event);
    }


    /**
     * The autoplay strip is added only when the event carries "iPlay" or "nagList" transfer info.
     * Its button starts AutoPlayActivity with the ids from getChatDataIds.
     */
    private void configNagBar(Event event) {
        if (event != null) {

            if (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList")) {
                rootView.findViewById(R.id.nag_layout).setVisibility(View.VISIBLE);
                autoplay = new AutoplayView(getActivity());
                autoplay.getContentView();
                autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AutoPlayActivity.goPlay(getActivity(), getChatDataIds());
                    }
                });
                LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.nag_layout);
                parent.setVisibility(View.VISIBLE);
                parent.addView(autoplay.getContentView());

                autoplay.setData(event);
            }
        }
    }

    /**
     * Casts mItem to Chat, so it needs a Chat item. Example: relationItems [5, 9] gives {5, 9},
     * while null or empty relationItems gives the single element {mItem.getId()}.
     */
    public long[] getChatDataIds() {
        List<Long> ids = new ArrayList<>();
        Chat item = (Chat) mItem;
        if (item.relationItems != null && item.relationItems.size() > 0) {
            ids.addAll(item.relationItems);
        } else {
            ids.add(mItem.getId());
        }

        // Unboxes into the primitive array that is returned; a null Long inside relationItems
        // would throw here.
        long[] array = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            array[i] = ids.get(i);
        }
        return array;
    }

    /**
     * Ads go into topAdsContainer only when the event asks for top ads; otherwise the container is
     * hidden.
     */
    private void configAds(Event item) {
        if (item != null && item.isTopAdsVisible()) {
            adsProxy = new AdsProxy();
            topAdsContainer.setVisibility(View.VISIBLE);
            adsProxy.insertAds(getActivity(), topAdsContainer, 2);
        } else {
            topAdsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the event action bar on rootView, so onCreateView must already have inflated it. The
     * bar's title is the event's DeviceName.
     */
    private void configActionBar(Event item) {
        actionBarHelper = new EventActionBarHelper(getActivity(), item);
        actionBarHelper.loadView(rootView);
        actionBarHelper.setSecondTop(item);
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(item.DeviceName);
    }

    /**
     * Runs after onCreateView, which created listAdapter and the buttons used here. The head entry
     * is appended first, into the empty list, so it lands at position 0, where getItemViewType
     * expects it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listAdapter.appendData(mItem);
        if (mItem instanceof Chat) {
            final Chat chat = (Chat) mItem;
            // Type 81 entries get no action-bar row, so their first comment sits at position 1.
            if (chat.Type != 81) {
                listAdapter.appendData(new ActionBarItem(mItem));
            }

            // Type 81 with SubType 24 hides the camera and shows its own bottom buttons. The
            // owner, matched by account id, gets comment and transfer; anyone else gets comment
            // and gift.
            if (chat.Type == 81 && chat.SubType == 24) {
                cameraBtn.setVisibility(View.GONE);
                // 自己 评论 老虎机 / 别人 评论 赠送
                if (chat.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    cobeCommentsBtn.setVisibility(View.VISIBLE);
                    cobeTransferBtn.setVisibility(View.VISIBLE);
                    cobeGiftBtn.setVisibility(View.GONE);
                } else {
                    cobeCommentsBtn.setVisibility(View.VISIBLE);
                    cobeTransferBtn.setVisibility(View.GONE);
                    cobeGiftBtn.setVisibility(View.VISIBLE);
                }
                commentEditBox.setBackgroundResource(R.drawable.rounder_button_bg_normal);
                commentEditBox.setHint(R.string.cobe_comments_hint);
                // The comment button only focuses the box and opens the keyboard; the actual send
                // still goes through the box's send action.
                cobeCommentsBtn.setOnClickListener(v -> sendComments());
                cobeTransferBtn.setOnClickListener(v -> {
                    ContainerActivity.goTransferZodiac(getActivity(), chat.getTitle(), chat.getId());
                });
                cobeGiftBtn.setOnClickListener(v -> {
                    showGift(chat.getAccountId());
                });
            }
        } else {
            listAdapter.appendData(new ActionBarItem(mItem));
        }
        // Comments are fetched only for an item with a positive id; the null start time and true
        // flag go straight into loadMore.
        if (mItem != null && mItem.getId() > 0)
            loadMore(null, true);
    }

    /**
     * Redraws from the in-memory list and stops the refresh spinner, without any network call.
     */
    private void refreshView() {
        listAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * The gift flow is handed to CobeGiveGiftsHelper with the chat owner's account id as receiver.
     */
    private void showGift(Long receiver) {
        CobeGiveGiftsHelper helper = new CobeGiveGiftsHelper();
        helper.config(getActivity(), receiver);
    }

    /**
     * color is a color resource id. Below API 21 nothing changes; API 21 and 22 tint only the
     * image; API 23 and later also color the text, since Context.getColor needs API 23.
     */
    public void changeColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                likeTxt.setTextColor(getActivity().getColor(color));
            }
            likeImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), color)));
        }
    }

    /**
     * Focuses the edit box and toggles the soft keyboard so the user can type. The send action set
     * up in onCreateView does the sending.
     */
    public void sendComments() {
        //弹出输入栏进行评论
        commentEditBox.setFocusable(true);
        commentEditBox.requestFocus();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * This and the next three lifecycle callbacks are passed on to the head holder only when it is
     * an ItemMapHeadViewHolder.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
        // actionBarHelper exists only when configActionBar ran, which takes homeStyle 302 and an
        // Event.
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
        // These two head holder types are also unregistered from the bus when the fragment goes
        // away.
        if (headViewholder instanceof ItemEtherdogHeadViewHolder || headViewholder instanceof ItemLinglongcatHeadViewHolder) {
            EventBus.getBus().unregister(headViewholder);
        }
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
    }

    /**
     * The boolean passed to getList is true when ignoreCache is set or the item belongs to the
     * signed-in account (ids compared by intValue). The 90 argument is sent only when the root
     * channel's StartUp is 90; otherwise null is sent.
     */
    private void loadMore(Long startTime, boolean ignoreCache) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, mRootChannel != null && mRootChannel.StartUp == 90 ? 90 : null, startTime, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue() || ignoreCache, null, null, new CommentListCallback() {

            @Override
            public void callback(final List<Comment> comments) {
                // A failure, an empty list or a detached fragment leaves the list as it is.
                if (getActivity() != null && ret == 1 && comments.size() > 0) {
                    // Sorting happens here, before the move to the UI thread.
                    Collections.sort(comments, new Comparator<Comment>() {
                        public int compare(Comment o1, Comment o2) {
                            // Sorts newest first. Equal CreateTime values compare as 0.
                            return Long.compare(o2.CreateTime, o1.CreateTime);
                        }
                    });
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A comment is kept only when its CommentType isn't 50 and homeStyle
                            // isn't 302, so under homeStyle 302 nothing is appended.
                            List<Comment> comments1 = new ArrayList<Comment>();
                            for (int i = 0; i < comments.size(); i++) {
                                if (comments.get(i).CommentType != 50 && AppConfiguration.get().homeStyle != 302) {
                                    comments1.add(comments.get(i));
                                }
                            }
                            // The filtered page is inserted as one block at the first Comment
                            // position, so it sits above any comments already shown and keeps its
                            // newest-first order.
                            listAdapter.appendData(comments1);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Delivered through the bus registration from onCreate. Only an unlike sends anything; a like
     * event does nothing here.
     */
    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event) {
        // 取消喜欢时发送 DisLike 评论
        if (!event.liked) {
            disLikeItem();
        }
    }

    /**
     * Sends the fixed "DisLike it." text with 13 in the slot where a text comment uses 1. On
     * success the item id is recorded through CacheMap.dislikeItemId, and the returned comment is
     * not added to the list.
     */
    private void disLikeItem() {
        List<NameValue> para = NameValue.list();
        para.add(new NameValue("message", "DisLike it."));
        para.add(new NameValue("photoid", 0));

        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 13, para, new CommentCallback() {

            @Override
            public void callback(Comment comment) {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ret == 1) {
                            CacheMap.dislikeItemId(getActivity(), mItem.getId());
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends only photoid 0, with 2 in that same slot. On success the like is saved through
     * CacheMap and the returned comment is shown in the list.
     */
    @Override
    public void likeItem() {
        List<NameValue> para = NameValue.list();
        para.add(new NameValue("photoid", 0));

        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, para, new CommentCallback() {

            @Override
            public void callback(final Comment comment) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(getActivity(), mItem.getId());
                            listAdapter.appendData(comment);
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Only RESULT_OK results are handled: request 2 carries picked photo paths under "photos", and
     * request 9 carries a Comment as JSON under "data".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] pictures = data.getStringArrayExtra("photos");
                if (pictures.length > 0) {
                    // Only the first picked photo is uploaded; any others are ignored.
                    final String picture = pictures[0];
                    TransferMgr mgr = new TransferMgr(getActivity());
                    File file = new File(picture);
                    mgr.upload("file/" + mItem.getFollowingId() + "/" + file.getName(),
                            picture,
                            new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long id, String filePath, String url) {
                                    // The comment links to the uploaded object by bucket host plus
                                    // the url path returned from the upload.
                                    String link = "http://" + TransferConfig.get().getS3Bucket() + "/" + url;

                                    List<NameValue> para = NameValue.list();
                                    para.add(new NameValue("message", "Photo"));
                                    para.add(new NameValue("pageurl", link));

                                    // Sent like a typed comment, with message "Photo" and the link
                                    // as pageurl. getItemViewType later shows it as a photo row
                                    // unless the link ends in a video suffix.
                                    CommentProxy.getInstance().sendComment(mItem.getFollowingId(),
                                            mItem.getId(),
                                            6,
                                            1,
                                            para,
                                            new CommentCallback() {

                                                @Override
                                                public void callback(final Comment comment) {
                                                    Activity activity = getActivity();
                                                    if (activity == null) return;
                                                    activity.runOnUiThread(() -> {
                                                        if (ret == 1) {
                                                            listAdapter.appendData(comment);
                                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(),
                                                                    mItem.getId(),
                                                                    6,
                                                                    0,
                                                                    comment);
                                                        } else {
                                                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            });
                                }

                                @Override
                                public void onFailure(Long channelId) {
                                    // An upload failure shows the same send-failed Snackbar, and
                                    // no comment is sent.
                                    Activity activity = getActivity();
                                    if (activity == null) return;
                                    activity.runOnUiThread(() -> Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show());
                                }
                            });
                }
            } else if (requestCode == 9) {
                String json = data.getStringExtra("data");
                // The extra is parsed with Gson straight into a Comment, which is shown and cached
                // without another server call.
                Comment comment = new Gson().fromJson(json, Comment.class);
                listAdapter.appendData(comment);
                CommentProxy.getInstance().cacheComment(mItem.getFollowingId(),
                        mItem.getId(),
                        6,
                        0,
                        comment);
            }
        }
    }

    /**
     * Set when the Linglongcat head holder is created, so onConfigurationChanged can reach it.
     */
    private ItemLinglongcatHeadViewHolder mHolder = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mHolder != null && mHolder instanceof ItemLinglongcatHeadViewHolder) {
            mHolder.setOrientation();
        }
    }

    /**
     * Adapter over the fragment's comments list. Row 0's view type comes from the head item, and
     * later rows come from either an ActionBarItem or a Comment's PageUrl.
     */
    public class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * The view type ids only need to be distinct; each one returned by getItemViewType has a
         * matching case in onCreateViewHolder.
         */
        private final static int ITEMVIEWTYPE_ACTION_BAR = 0;
        private final static int ITEMVIEWTYPE_HEAD_MAP = 1;
        private final static int ITEMVIEWTYPE_HEAD_FULL = 2;
        private final static int ITEMVIEWTYPE_HEAD_BROADCAST = 3;
        private final static int ITEMVIEWTYPE_COMMENT_TEXT = 4;
        private final static int ITEMVIEWTYPE_COMMENT_AUDIO = 5;
        private final static int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private final static int ITEMVIEWTYPE_COMMENT_VIDEO = 7;
        private final static int ITEMVIEWTYPE_NULL = 8;
        private final static int ITEMVIEWTYPE_HEAD_FILE = 9;
        private final static int ITEMVIEWTYPE_VIDEO_YOUTUBE = 10;
        private final static int ITEMVIEWTYPE_FILE_PDF = 11;

        private final static int ITEMVIEWTYPE_HEAD_ZODIAC = 12;
        private final static int ITEMVIEWTYPE_HEAD_ETHERDOG = 14;
        private final static int ITEMVIEWTYPE_HEAD_LINGLONGCAT = 15;
        private final static int ITEMVIEWTYPE_HEAD_COBEFRIEND = 16;
        private final static int ITEMVIEWTYPE_HEAD_HOROSCOPE = 17;

        private final static int ITEMVIEWTYPE_PHOTO_QUIZ = 50;
        private final static int ITEMVIEWTYPE_TEXT_QUIZ = 51;

        /**
         * Holds the row-0 item as cast in getItemViewType.
         */
        private Chat chat;

        /**
         * Returns the index of the first Comment, or the list size when there is none, which makes
         * the insert an append. Example: [head, bar, c1, c2] gives 2.
         */
        private int findCommentIndexStart() {
            for (Entry entry : comments) {
                if (entry instanceof Comment) {
                    return comments.indexOf(entry);
                }
            }
            return comments.size();
        }

        /**
         * Non-comment rows stay on top, and each new entry goes right before the first existing
         * comment. Example: [head, bar, c1] plus c2 gives [head, bar, c2, c1].
         */
        public void appendData(Entry entry) {
            if (comments.size() > 0) {
                int pos = findCommentIndexStart();
                comments.add(pos, entry);
            } else {
                comments.add(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Adds the whole list as one block at that position, keeping the list's own order.
         */
        public void appendData(List<Comment> entries) {
            int pos = findCommentIndexStart();
            comments.addAll(pos, entries);
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row when it is a Comment; otherwise, including for an
         * empty list, it returns null.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry item = comments.get(comments.size() - 1);
                if (item instanceof Comment) {
                    return item.getTakenTime();
                }
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type returned by getItemViewType has a case below, so viewHolder is set before
            // setActivity is called.
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_HEAD_MAP:
                    viewHolder = new ItemMapHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_map, parent, false), savedInstanceState);
                    // Head holders are stored in headViewholder so the lifecycle callbacks and
                    // comment rows can reach them.
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_HEAD_FULL:
                    viewHolder = new ItemFullHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_full, parent, false));
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_HEAD_BROADCAST:
                    viewHolder = new ItemBroadcastHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_broadcast, parent, false), tileWidth);
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_COMMENT_TEXT:
                    viewHolder = new ItemTextCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_text, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_AUDIO:
                    viewHolder = new ItemAudioCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_audio, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    viewHolder = new ItemPhotoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_photo, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_VIDEO:
                    viewHolder = new ItemVideoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_video, parent, false));
                    break;
                case ITEMVIEWTYPE_NULL:
                    viewHolder = new BaseViewHolder(new TextView(getActivity())) {
                        @Override
                        public void setTileWidth(int width) {

                        }

                        @Override
                        public void bindData(Entry entry) {

                        }
                    };
                    break;
                case ITEMVIEWTYPE_FILE_PDF:
                    viewHolder = new ItemFilePdfViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_pdf_view, parent, false));
                    break;
                case ITEMVIEWTYPE_HEAD_FILE:
                    viewHolder = new ItemFileHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_full, parent, false));
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_VIDEO_YOUTUBE:
                    viewHolder = new ItemYoutubeViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_pdf_view, parent, false));
                    break;

                case ITEMVIEWTYPE_HEAD_ZODIAC:
                    viewHolder = new ItemZodiacHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_zodiac, parent, false));
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_HEAD_ETHERDOG:
                    viewHolder = new ItemEtherdogHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_etherdog, parent, false));
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_HEAD_LINGLONGCAT:
                    viewHolder = new ItemLinglongcatHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_linglongcat, parent, false));
                    headViewholder = viewHolder;
                    // Also kept as mHolder so orientation changes are passed to it.
                    mHolder = (ItemLinglongcatHeadViewHolder) viewHolder;
                    break;

                case ITEMVIEWTYPE_HEAD_COBEFRIEND:
                    // The CobeFriends head receives the adapter and the fragment itself.
                    viewHolder = new ItemCobeFriendsHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_cobefriends, parent, false), listAdapter, mFragment);
                    headViewholder = viewHolder;
                    break;

                case ITEMVIEWTYPE_HEAD_HOROSCOPE:
                    viewHolder = new ItemHoroscopeHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_horoscope, parent, false), getActivity());
                    headViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_ACTION_BAR:
                    viewHolder = new ItemActionBarViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_action_bar, parent, false));
                    ((ItemActionBarViewHolder) viewHolder).activity = getActivity();
                    actionViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_PHOTO_QUIZ:
                    viewHolder = new ItemPhotoViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.poll_photo_item_view, parent, false));
                    break;
                case ITEMVIEWTYPE_TEXT_QUIZ:
                    viewHolder = new ItemTextViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.poll_text_item_view, parent, false));
                    break;
            }
            viewHolder.setActivity(getActivity());
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int i) {
            // ActionBarItem rows bind the wrapped entry, so the action-bar holder sees the real
            // item.
            Entry item = comments.get(i);
            if (item instanceof ActionBarItem) {
                item = ((ActionBarItem) item).item;
            }
            holder.bindData(item);
            // Rows from index 2 on get delete-on-long-press, with 0 and 1 taken as head and action
            // bar. For Type 81 entries, which have no action-bar row, the comment at position 1
            // cannot be deleted this way.
            if (i > 1) {
                final Entry entry = item;
                holder.itemView.setOnLongClickListener(view -> {
                    new AlertDialog.Builder(view.getContext(), R.style.GarmerenDialog)
                            .setTitle(getResources().getString(R.string.delete))
                            .setMessage(R.string.tip_remove_this_comment)
                            .setPositiveButton(getString(R.string.confirm), (dialog, which) -> CommentProxy.getInstance().deleteComment(entry.getFollowingId(), entry.getId(), new BaseCallback() {
                                @Override
                                public void callback() {
                                    // The entry is removed by identity, on the UI thread, once the
                                    // server confirms the delete. The list is not re-sorted, so the
                                    // other rows keep their order.
                                    Activity activity = getActivity();
                                    // A failed delete or a detached fragment leaves the row in
                                    // place.
                                    if (ret != 1 || activity == null) return;
                                    activity.runOnUiThread(() -> {
                                        comments.remove(entry);
                                        notifyDataSetChanged();
                                    });
                                }
                            })).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
                    return true;
                });
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        /**
         * Row 0 is the head, typed from the Chat's Type, SubType and PageUrl, with checks in
         * order. For example, Type 81 with SubType 30 gives HOROSCOPE, and Type 8 with a PageUrl
         * ending in m3u8 gives BROADCAST because the URL check comes first.
         */
        @Override
        public int getItemViewType(int position) {
            Entry item = comments.get(position);
            if (position == 0) {
                if (mItem instanceof Chat) {
                    chat = (Chat) item;
                    if (chat.Type == 81) {
                        if (chat.SubType == 16) {
                            return ITEMVIEWTYPE_HEAD_ETHERDOG;

                        } else if (chat.SubType == 23) {
                            return ITEMVIEWTYPE_HEAD_LINGLONGCAT;

                        } else if (chat.SubType == 24) {
                            return ITEMVIEWTYPE_HEAD_COBEFRIEND;

                        } else if (chat.SubType >= 25 && chat.SubType <= 36) {
                            return ITEMVIEWTYPE_HEAD_HOROSCOPE;
                        } else {
                            return ITEMVIEWTYPE_HEAD_ZODIAC;
                        }
                    } else if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("m3u8")) {
                        return ITEMVIEWTYPE_HEAD_BROADCAST;
                    } else if (chat.Type == 4) {
                        return ITEMVIEWTYPE_HEAD_FILE;
                    } else if (chat.Type == 50) {
                        //活动类型
                        if (chat.Radius == 0) {
                            return ITEMVIEWTYPE_TEXT_QUIZ;
                        } else {
                            return ITEMVIEWTYPE_PHOTO_QUIZ;
                        }
                    } else if (chat.Type == 8) {
                        return ITEMVIEWTYPE_HEAD_MAP;
                    } else {
                        // For the remaining types, an attached "file" wins over a youtu.be link,
                        // and anything else gets the full head.
                        if (chat.hasExtraInfo("file")) {
                            return ITEMVIEWTYPE_FILE_PDF;
                        }

                        if (chat.PageUrl != null && chat.PageUrl.contains("youtu.be")) {
                            return ITEMVIEWTYPE_VIDEO_YOUTUBE;
                        }

                        return ITEMVIEWTYPE_HEAD_FULL;
                    }
                } else if (mItem instanceof Photo) {
                    return ITEMVIEWTYPE_HEAD_FULL;
                } else {
                    return ITEMVIEWTYPE_NULL;
                }
            }
            // Rows after 0 are either the action bar or a Comment, and the cast to Comment is
            // unchecked.
            if (item instanceof ActionBarItem) {
                return ITEMVIEWTYPE_ACTION_BAR;
            } else {
                Comment comment = (Comment) item;
                // Side effect: whenever a comment row's type is requested while the head is
                // CobeFriends, the head's picture is hidden.
                if (comment != null && headViewholder instanceof ItemCobeFriendsHeadViewHolder) {
                    ((ItemCobeFriendsHeadViewHolder) headViewholder).hidePic();
                }

                // A PageUrl ending in .m3u8, .vod or .mp4 shows as video, any other non-empty
                // PageUrl as photo, and an empty one as text. For example, "a/b.mp4" gives VIDEO
                // and "a/b.jpg" gives PHOTO.
                if (comment != null && !TextUtils.isEmpty(comment.PageUrl)) {
                    if (comment.PageUrl.endsWith(".m3u8") || comment.PageUrl.endsWith(".vod") || comment.PageUrl.endsWith(".mp4")) {
                        return ITEMVIEWTYPE_COMMENT_VIDEO;
                    }
                    return ITEMVIEWTYPE_COMMENT_PHOTO;
                } else {
                    return ITEMVIEWTYPE_COMMENT_TEXT;
                }
            }
        }
    }
}
