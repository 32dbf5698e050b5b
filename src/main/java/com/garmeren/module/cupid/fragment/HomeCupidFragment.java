/*
 * Shows one event's entries as a swipeable card stack, loading the event by id, building the card
 * adapter from it and then filling the adapter through paged EventProxy.command calls. A swipe or
 * a press of the pass or like button removes the top card and hands it to operationDirect, which
 * sends a like or dislike chat message for an Event card or saves a right-swiped Chat card as a
 * favourite. Filter events arriving on the bus rewrite preCmd and preParas, which refreshView and
 * loadMore then send. The geocode, command, preCmd and preParas fields are shared by every loading
 * path. The order is: views wired in onCreateView, the event fetched in onViewCreated, then
 * initInfo and refreshView, and loadMore each time the stack runs empty.
 */
package com.garmeren.module.cupid.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DynActUrlFilterEvent;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.BaseProfileAdapter;
import com.garmeren.module.cupid.holder.BaseInfoViewHolder;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * Fragment whose card list exists only after the event arrives; mEvent and listAdapter stay null
 * until then.
 */
public class HomeCupidFragment extends Fragment {
    private final static String TAG = "HomeCupidFragment";

    /**
     * Request code passed to FilterHomeDataActivity when the event carries no "dynActurl" transfer
     * info.
     */
    private static final int CUPID_FILTER = 1;
    /**
     * Read from the "eventID" argument in onCreateView; loadMore sends this id, while loadTag and
     * refreshView send mEvent.getId().
     */
    private long eventId;
    /**
     * Set on the UI thread by the getEvent callback; loadTag, refreshView, loadMore and
     * whenDataNeedFilter dereference it without a null check, so they expect it to be loaded.
     */
    private Event mEvent;
    private BaseProfileAdapter listAdapter;
    private SwipeRefreshLayout refreshPullDownView;
    private int width;
    private LinearLayout errorLayout;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private LinearLayout bottomView;
    private ImageView ivQrCode;
    private Bitmap qrCodeBitmap;
    private RecyclerView listView;
    private CardItemTouchHelperCallback cardCallback;
    private int tileWidth;
    private Bundle savedInstanceState;
    /**
     * Command of the tag chosen on the toggle bar, always starting with ":"; null while no tag is
     * active. loadMore checks it to choose between the tag command and preCmd.
     */
    private String command;
    /**
     * Filled at most once, from the configured latitude and longitude, and then reused by every
     * later command call.
     */
    private String geocode;
    private JfyToggleBar jfyToggleBar;

    private AdsProxy adsProxy;

    /**
     * Base command for refreshView and for loadMore when no tag is active; ":" until a filter
     * event replaces it.
     */
    private String preCmd = ":";
    /**
     * Extra request parameters from the last DynActUrlFilterEvent; null until one arrives.
     */
    private List<NameValue> preParas;

    /**
     * The id is unboxed by putLong, so a null eventId throws a NullPointerException here rather
     * than later.
     */
    public static HomeCupidFragment newInstance(Long eventId) {
        HomeCupidFragment fragment = new HomeCupidFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventID", eventId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // The bus registration is paired with the unregister call in onDestroy; it is what
        // delivers FilterRefresh and DynActUrlFilterEvent to the @Subscribe methods.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_cupid, container, false);
        topAdsContainer = (LinearLayout) root.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) root.findViewById(R.id.bottom_ads_container);
        // Read here rather than in onCreate because onViewCreated, which runs after this method
        // returns, needs it for getEvent.
        eventId = getArguments().getLong("eventID");

        jfyToggleBar = (JfyToggleBar) root.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // Choosing a tag reloads the cards from the first page with that tag's command.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });

        listView = (RecyclerView) root.findViewById(R.id.list_view);
        width = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        errorLayout = (LinearLayout) root.findViewById(R.id.error_layout);
        refreshPullDownView = (SwipeRefreshLayout) root.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout) root.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView) root.findViewById(R.id.iv_qr_code);

        View filterBtn = root.findViewById(R.id.filter_btn);
        View leftBtn = root.findViewById(R.id.left_btn);
        View rightBtn = root.findViewById(R.id.right_btn);

        // Pressing filter before the event has loaded does nothing.
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEvent != null) {

                    // With "dynActurl" the filter screen receives the event's action URL and
                    // transfer info, and its result comes back later as a bus event; otherwise it
                    // is opened with CUPID_FILTER only.
                    if (mEvent.hasTransferInfo("dynActurl")) {
                        FilterHomeDataActivity.goActivty(getActivity(), mEvent.isBriefcase(), mEvent.ActionUrl, mEvent.TransferInfo);
                    } else {
                        FilterHomeDataActivity.goActivty(getActivity(), CUPID_FILTER);
                    }
                }
            }
        });
        // The pass button does nothing before initInfo has created the adapter.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listAdapter == null) {
                    return;
                }
                // popItem reports the removed entry and whether the stack is now empty; the next
                // page is requested before the removed card is sent as a left swipe.
                listAdapter.popItem(CardItemTouchHelperCallback.SWIPED_LEFT, new BaseProfileAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(Entry item, boolean isEmpty) {
                        if (isEmpty) {
                            loadMore();
                        }
                        operationDirect(item, CardItemTouchHelperCallback.SWIPED_LEFT);
                    }
                });
            }
        });
        // Same flow as the pass button, but the removed card is reported with SWIPED_RIGHT, so a
        // Chat card is saved as a favourite and an Event card gets a ":+" message.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listAdapter == null) {
                    return;
                }
                listAdapter.popItem(0, new BaseProfileAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(Entry item, boolean isEmpty) {
                        if (isEmpty) {
                            loadMore();
                        }
                        operationDirect(item, CardItemTouchHelperCallback.SWIPED_RIGHT);
                    }
                });
            }
        });

        return root;
    }

    /**
     * Normalises the tag into a command and loads that tag's first page. Example: "abc" becomes
     * ":abc", ":abc" stays as it is, and null becomes ":".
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

        // The geocode is filled only when the event's "iCMD" starts with ":&" and none is set yet;
        // otherwise the earlier value, or null, is sent.
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }

        // This request carries no last-item time, no page number and no preParas, and passes false
        // where refreshView passes needRefresh.
        EventProxy.getInstance().command(mEvent.getId(), command, geocode, null, null, mEvent.getQBCount(), false, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only ret 1 replaces the cards; on any other result the current stack
                        // stays on screen unchanged.
                        if (ret == 1) {
                            listAdapter.clearMData();
                            listAdapter.clearPageData();
                            listAdapter.appendMData(getAll());
                            listAdapter.appendPageData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the card stack for the loaded mEvent; it must run once, on the UI thread, before
     * anything touches listAdapter.
     */
    private void initInfo() {

        // The remove duration of 500 ms sets how long a swiped card takes to leave the stack.
        listView.setItemAnimator(new CardItemAnimator());
        listView.getItemAnimator().setRemoveDuration(500);
        // The adapter is chosen from the event, and setType is told whether the screen is
        // currently landscape; onConfigurationChanged updates it later.
        listAdapter = BaseProfileAdapter.createAdapter(mEvent, getActivity());
        listAdapter.setType(this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        listView.setAdapter(listAdapter);

        // The swipe callback receives the adapter and its mData list, which is the list swipes
        // remove entries from.
        cardCallback = new CardItemTouchHelperCallback<Entry>(listView.getAdapter(), listAdapter.getMData());

        // While a card is dragged the matching overlay fades in by the absolute swipe ratio; for
        // example, a ratio of -0.4 to the left sets the dislike overlay's alpha to 0.4.
        cardCallback.setOnSwipedListener(new OnSwipeListener<Entry>() {
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
                BaseInfoViewHolder infoViewHolder = (BaseInfoViewHolder) viewHolder;
                if (direction == ItemTouchHelper.LEFT) {
                    infoViewHolder.ivDislikeRight.setAlpha(Math.abs(ratio));
                } else if (direction == ItemTouchHelper.RIGHT) {
                    infoViewHolder.ivLikeLeft.setAlpha(Math.abs(ratio));
                } else {
                    infoViewHolder.ivLikeLeft.setAlpha(0);
                    infoViewHolder.ivDislikeRight.setAlpha(0);
                }
            }

            // Both overlays are reset before the card is handled, because the view holder can be
            // bound again for another card.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Entry item, int direction) {
                BaseInfoViewHolder infoViewHolder = (BaseInfoViewHolder) viewHolder;
                infoViewHolder.ivLikeLeft.setAlpha(0);
                infoViewHolder.ivDislikeRight.setAlpha(0);
                operationDirect(item, direction);
            }

            // Called when swiping has emptied the stack, so the next page is requested.
            @Override
            public void onSwipedClear() {
                loadMore();
            }
        });
        // The ItemTouchHelper is given to CardLayoutManager before it becomes the layout manager,
        // and is attached to the list only after that.
        ItemTouchHelper helper = new ItemTouchHelper(cardCallback);
        CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, helper);
        listView.setLayoutManager(cardLayoutManager);
        helper.attachToRecyclerView(listView);

        // A long press saves the QR image as "qrcode.jpg" in the "picture" directory and then
        // shares it with the current user's profile data.
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Nothing happens when the QR bitmap was never built or has been recycled.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File dir = FileUtil.getDirectory("picture");
                    dir.mkdirs();
                    final File fPhoto = new File(dir, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, fPhoto);

                    // The share is sent only if the profile request returns ret 1 and the fragment
                    // is still attached.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        String accountName = event.getAccountName();
                                        // Example: an account named "Ann" gives "Ann share <app
                                        // name> with you", with the app name taken from the string
                                        // resources.
                                        String title = accountName + " share " + getActivity().getResources().getString(com.garmeren.android.R.string.app_name) + " with you";
                                        TextUtils.isEmpty(event.getAccountName());
                                        String content = event.getContent();
                                        String noticeURL = "http://app.example/conf/" + AppConfiguration.get().APP + ".html";
                                        String sender = event.getAccountName();
                                        String fileURL = fPhoto.getAbsolutePath();
                                        // The share entry is built with type 5, an empty fifth
                                        // field and the saved file path as its attachment.
                                        ShareEntry entry = new ShareEntry(5, title, content, noticeURL, "", sender, fileURL, null);
                                        ShareHelper.sendShare(getActivity(), entry);
                                    }
                                }
                            });
                        }
                    });
                    // Both branches return false, so the long press is never reported as consumed.
                    return false;
                }
                return false;
            }
        });

        // Pull-to-refresh drops all cards and reloads from the first page with preCmd and
        // preParas.
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listAdapter.clearMData();
                listAdapter.clearPageData();
                refreshView(true);
            }
        });

        // The launcher icon is compressed to PNG at quality 100 and decoded again, giving a
        // separate bitmap that becomes the logo in the QR code.
        Bitmap blank = BitmapFactory.decodeResource(getActivity().getResources(), com.garmeren.android.R.mipmap.ic_launcher);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] datas = os.toByteArray();
        Bitmap faceIcon = BitmapFactory.decodeByteArray(datas, 0, datas.length);
        // The QR code is 200 dp square, converted to pixels for this display.
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.example/conf/" + AppConfiguration.get().APP + ".html", Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), faceIcon);
        // The image is set through imageHandler rather than directly on the image view.
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            imageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Handler that shows qrCodeBitmap in ivQrCode for any message it receives.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * type is 1 from the left button and 4 from the right button; a swipe passes the same codes
     * (CardItemTouchHelperCallback.SWIPED_LEFT 1, SWIPED_RIGHT 4). Only 1 yields the ":-"
     * message with subtype 2; every other value yields ":+" with subtype 0.
     */
    private void operationDirect(Entry direction, int type) {
        // Event cards become a like or dislike message; other cards are handled only on a right
        // swipe.
        if (direction instanceof Event) {

            List<NameValue> paras = NameValue.list();
            // Example: a left swipe on an Event with account id -42 sends message ":-42", "to" 42
            // and subtype 2; any other type sends ":+42" and subtype 0. Type 71 goes with both.
            String message = (type == CardItemTouchHelperCallback.SWIPED_LEFT ? ":-" : ":+") + Math.abs(direction.getAccountId());
            paras.add(new NameValue("message", message));
            paras.add(new NameValue("type", 71));
            paras.add(new NameValue("to", Math.abs(direction.getAccountId())));
            paras.add(new NameValue("subtype", type == CardItemTouchHelperCallback.SWIPED_LEFT ? 2 : 0));

            // The message is sent to the configured likeId; the reply is not used.
            ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, paras, new ChatCallback() {
                @Override
                public void callback(Chat chat1, List<Comment> comments) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
        } else {
            // Only type 4 (a right swipe or the like button) saves a non-Event card; a left swipe
            // on it sends nothing.
            if (type == 4) {
                // Any entry that is not an Event must be a Chat here, or this cast throws a
                // ClassCastException.
                final Chat chat = (Chat) direction;
                List<NameValue> paras = NameValue.list();
                String addressKey = "address";
                paras.add(new NameValue(addressKey, chat.Address));
                String pointsKey = "points";
                paras.add(new NameValue(pointsKey, chat.Points));
                String audioUrlKey = "audiourl";
                paras.add(new NameValue(audioUrlKey, chat.AudioUrl));
                String fileUrlKey = "fileurl";
                paras.add(new NameValue(fileUrlKey, chat.FileUrl));
                String geocodeKey = "geocode";
                // Example: Lat 1.5, Log 2.5 and Radius 10 give "1.5,2.5,10".
                paras.add(new NameValue(geocodeKey, chat.Lat + "," + chat.Log + "," + chat.Radius));
                String messageKey = "message";
                paras.add(new NameValue(messageKey, chat.Message));
                String pageUrlKey = "pageurl";
                paras.add(new NameValue(pageUrlKey, chat.PageUrl));
                String photoIdKey = "photoid";
                paras.add(new NameValue(photoIdKey, chat.PhotoID));
                String referenceIdKey = "referenceid";
                paras.add(new NameValue(referenceIdKey, chat.ID));
                String subTypeKey = "subtype";
                paras.add(new NameValue(subTypeKey, chat.SubType));
                String titleKey = "title";
                paras.add(new NameValue(titleKey, chat.Title));
                String extraInfoKey = "extrainfo";
                paras.add(new NameValue(extraInfoKey, chat.ExtraInfo));
                String typeKey = "type";
                // A Chat of type 14 keeps type 14; every other type is sent as 11.
                paras.add(new NameValue(typeKey, chat.Type == 14 ? 14 : 11));

                // The configured favoriteId is used when set; otherwise the fixed id 138529 is
                // sent.
                long favoriteCmd = AppConfiguration.get().favoriteId != null ? AppConfiguration.get().favoriteId : 138529;
                ChatProxy.getInstance().chatApi(favoriteCmd, null, paras, new ChatCallback() {
                    @Override
                    public void callback(Chat r) {
                        if (ret == 1 && r != null && getContext() != null) {
                            // The item id is cached locally only after ret is 1 and a non-null
                            // chat came back, while the screen is still attached.
                            CacheMap.saveFavItemId(getContext(), chat.ID);
                        }
                    }
                });
            }

        }


    }

    /**
     * Shows or hides each ad container according to the event, on the UI thread. It runs on every
     * refreshView, so insertAds is called again on each refresh for each visible container.
     */
    private void configAds() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEvent.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }

                if (mEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            }
        });


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The fragment is set up only after the event arrives, because initInfo builds the adapter
        // from mEvent. Until then listAdapter is null: the pass and like buttons do nothing, and the
        // other handlers that use it cannot run.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // If the result is not ret 1, or the event is null, nothing is set up and no error
                // is shown.
                if (ret == 1 && event != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HomeCupidFragment.this.mEvent = event;
                                initInfo();
                                refreshView(true);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reloads the first page with preCmd and preParas, also updating the ads, the toggle bar and
     * the current command.
     */
    public void refreshView(boolean needRefresh) {
        configAds();
        comfigJfy();
        // The toggle bar is back on all, so the pages follow preCmd again, not the last tag.
        command = null;
        // Same one-time geocode rule as loadTag and loadMore.
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }

        // needRefresh is passed on to EventProxy; every caller in this class passes true.
        EventProxy.getInstance().command(mEvent.getId(), preCmd, geocode, null, null, mEvent.getQBCount(), needRefresh, preParas, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both the card data and the page data are replaced by the
                                // callback's getAll() list before the adapter is notified.
                                listAdapter.clearMData();
                                listAdapter.clearPageData();
                                listAdapter.appendMData(getAll());
                                listAdapter.appendPageData(getAll());

                                // With cards loaded, the refresh layout is hidden and the bottom
                                // buttons are shown; loadMore shows the refresh layout again when
                                // a page fails.
                                refreshPullDownView.setRefreshing(false);
                                refreshPullDownView.setVisibility(View.GONE);
                                bottomView.setVisibility(View.VISIBLE);
                                errorLayout.setVisibility(View.GONE);
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (getActivity() != null) {
                    // On failure only the spinner stops and the error layout appears; the refresh
                    // layout and the bottom view keep their current visibility.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPullDownView.setRefreshing(false);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes mEvent to the toggle bar on the UI thread; skipped when the fragment is detached.
     */
    private void comfigJfy() {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jfyToggleBar.setData(mEvent);
                }
            });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The ads are released and the bus registration made in onCreate is removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        EventBus.getBus().unregister(this);
    }

    /**
     * Requests the next page after the last shown card, using the tag command or preCmd as chosen
     * below.
     */
    public void loadMore() {
        // Same one-time geocode rule as loadTag and refreshView.
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }

        // Paging continues from the last item time and the next page of the adapter, with the
        // tag's command (and no preParas, as loadTag sends) while a tag's cards are shown.
        EventProxy.getInstance().command(eventId, command != null ? command : preCmd, geocode, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), mEvent.getQBCount(), true, command != null ? null : preParas, new CommandCallback() {
            // The callback returns early if the fragment is detached, then finishes its work
            // through listView.post.
            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // ret and attachment are checked again inside the posted runnable, because
                        // the fragment can detach between the callback and the post.
                        if (ret == 1 && getActivity() != null) {
                            // Only mData is cleared; pageData keeps the earlier pages and the new
                            // page is appended to both.
                            listAdapter.clearMData();
                            listAdapter.appendMData(getAll());
                            listAdapter.appendPageData(getAll());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.notifyDataSetChanged();
                                    refreshPullDownView.setRefreshing(false);
                                    refreshPullDownView.setVisibility(View.GONE);
                                    bottomView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // A failed page shows the pull-to-refresh layout and hides the pass
                            // and like buttons, so the user can reload from the start.
                            refreshPullDownView.setVisibility(View.VISIBLE);
                            bottomView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requires initInfo to have run, because listAdapter is used without a null check.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter's data list is cleared so that screenChanged can fill it with the current
        // cards.
        listAdapter.clearData();
        screenChanged(newConfig);
    }

    /**
     * Rebuilds the adapter data for the new screen orientation.
     *
     * @param newConfig
     */
    private void screenChanged(Configuration newConfig) {
        // The current cards are copied into data, then both card lists are cleared and the removal
        // is signalled to the list.
        listAdapter.appendData(listAdapter.getMData());
        listAdapter.clearMData();
        listAdapter.clearPageData();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());

        // The same cards are put back into mData and pageData from data, so the order of the stack
        // is kept.
        listAdapter.appendMData(listAdapter.getData());
        listAdapter.appendPageData(listAdapter.getData());

        // The adapter's type follows the new orientation: true for landscape, false otherwise.
        listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a query filter from the filter screen's gender, distance and age range, then reloads
     * from the first page.
     */
    @Subscribe
    public void whenDataNeedFilter(FilterRefresh filterRefresh) {
        // Without "dynActurl" transfer info preCmd is left as it is, but the cards are still
        // reloaded.
        if (mEvent.hasTransferInfo("dynActurl")) {
            // The action URL is split at its last "&r": for "Q&r=5" the filter is "Q" and the
            // suffix is "&r=5". ActionUrl must contain "&r", or lastIndexOf returns -1 and
            // substring throws.
            String filter = mEvent.ActionUrl.substring(0, mEvent.ActionUrl.lastIndexOf("&r"));
            String substring = mEvent.ActionUrl.substring(mEvent.ActionUrl.lastIndexOf("&r"), mEvent.ActionUrl.length());
            // Gender 0 adds no originalid clause; any other value adds "AND originalid=<gender>"
            // before the other clauses.
            if (filterRefresh.gender == 0) {
                if (filterRefresh.distance > 0) {
                    // Example: a distance of 1112.4 gives 1112.4 / 30.9 / 3600 = 0.01, so a
                    // latitude of 40.0 is bounded from 39.99 to 40.01, and the longitude by the
                    // same amount.
                    double radius = filterRefresh.distance / 30.9 / 3600;
                    double maxLat = AppConfiguration.get().lat + radius;
                    double minLat = AppConfiguration.get().lat - radius;
                    double maxLog = AppConfiguration.get().lng + radius;
                    double minLog = AppConfiguration.get().lng - radius;
                    filter += " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLog + " AND log<=" + maxLog + " AND rank>=" + filterRefresh.minAge + " AND rank<=" + filterRefresh.maxAge;
                } else {
                    filter += " AND rank>=" + filterRefresh.minAge + " AND rank<=" + filterRefresh.maxAge;
                }
            } else {
                if (filterRefresh.distance > 0) {
                    double radius = filterRefresh.distance / 30.9 / 3600;
                    double maxLat = AppConfiguration.get().lat + radius;
                    double minLat = AppConfiguration.get().lat - radius;
                    double maxLog = AppConfiguration.get().lng + radius;
                    double minLog = AppConfiguration.get().lng - radius;
                    filter += " AND originalid=" + filterRefresh.gender + " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLog + " AND log<=" + maxLog + " AND rank>=" + filterRefresh.minAge + " AND rank<=" + filterRefresh.maxAge;
                } else {
                    filter += " AND originalid=" + filterRefresh.gender + " AND rank>=" + filterRefresh.minAge + " AND rank<=" + filterRefresh.maxAge;
                }
            }

            // The filter is stored in preCmd, so later refreshView and loadMore calls keep using
            // it until another filter event replaces it (loadMore takes a tag's command instead
            // while a tag's cards are shown).
            preCmd = ":@@" + filter + substring;
        }


        // preParas is not reset here, so parameters from an earlier DynActUrlFilterEvent are still
        // sent with the new preCmd.
        refreshView(true);
    }

    /**
     * Takes the command and parameters from the filter screen as they are and reloads from the
     * first page.
     */
    @Subscribe
    public void whenDynActUrlFilter(DynActUrlFilterEvent dynActUrlFilterEvent) {
        // The event is ignored if it arrives before the event has loaded.
        if (mEvent != null) {
            // The paras and cmd stay in effect for later loadMore calls, except while a tag's cards
            // are shown.
            preParas = dynActUrlFilterEvent.paras;
            // This replaces any command built by whenDataNeedFilter.
            preCmd = dynActUrlFilterEvent.cmd;
            refreshView(true);
        }
    }
}
