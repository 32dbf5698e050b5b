/*
 * Shows one event's items as a swipeable stack of cards, with pull-to-refresh, optional ads, a tag
 * toggle bar, like and share buttons, and a shareable QR code. refreshView first fetches the event
 * into mEvent and then asks for its item list through a command string, either ":" or a filter
 * query. loadTag and loadMore later reuse mEvent. Every result is copied into mData and pageData,
 * the same list objects given to the adapter and the swipe callback, and then the adapter is
 * notified. Filter values arrive as bus events, stay in fields, and are reapplied by each refresh
 * and page.
 */
package com.garmeren.module.cupid.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the id set by newInstance. It is registered on the app bus from onCreate to onDestroy.
 * Network callbacks check getActivity() and post their view work back to the UI thread.
 */
public class HomeCollegeFragment extends Fragment {
    private final static String TAG = "HomeCollegeFragment";
    /**
     * The request code handed to the filter screen when the filter button opens it.
     */
    private static final int COLLEGE_FILTER = 2;
    private long eventId;
    /**
     * Holds "lat,lng" from the app configuration. It is filled at most once, the first time
     * mEvent's "iCMD" transfer info starts with ":&" while geocode is still empty. After that
     * every command reuses the first position.
     */
    private String geocode;
    private Bundle savedInstanceState;

    /**
     * Holds the tag command set by loadTag, and is reset to null by each successful refreshView.
     * When it is not null, loadMore uses it in place of the filter or ":" command.
     */
    private String command;
    private RecyclerView listView;
    private CardItemTouchHelperCallback cardCallback;
    /**
     * The current cards. The same object is passed to the adapter and to
     * CardItemTouchHelperCallback, so it is refilled in place and never replaced.
     */
    final List<Event> mData = new ArrayList<>();
    /**
     * A scratch list used only by screenChanged to hold the adapter's items while both lists are
     * emptied and refilled.
     */
    final List<Event> data = new ArrayList<>();
    /**
     * Passed to the adapter along with mData. refreshView and loadTag replace its contents.
     * loadMore only appends, so after a 10-item load and a 5-item page it holds 15 items while
     * mData holds 5.
     */
    List<Event> pageData = new ArrayList<>();
    private SwipeRefreshLayout refreshPullDownView;
    private LinearLayout errorLayout;
    private LinearLayout bottomView;
    private ImageView ivQrCode;
    private CollegeEventAdapter listAdapter;

    private int tileWidth;

    private Event mEvent;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private AdsProxy adsProxy;
    private int width;
    private JfyToggleBar jfyToggleBar;
    private ImageView rightBtn;
    /**
     * These filter values are kept between loads; they change only when a saved filter event
     * arrives.
     */
    private float distance;
    private int collegeType;
    private int minSat;
    private int maxSat;
    private boolean isFilter = false;
    private Bitmap qrCodeBitmap;
    /**
     * Constructed with no Looper, so it is bound to the looper of the thread that creates the
     * fragment. initInfo posts an empty message so the QR bitmap is set from that queue.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * The id travels in the arguments bundle under "eventID", so onCreateView can read it back
     * after the system recreates the fragment.
     */
    public static HomeCollegeFragment newInstance(Long eventId) {
        HomeCollegeFragment fragment = new HomeCollegeFragment();

        Bundle args = new Bundle();
        args.putLong("eventID", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Registration here is paired with unregister in onDestroy, so filter events reach
        // whenDataNeedFilter even while the view is being rebuilt.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_college, container, false);
        topAdsContainer = rootView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = rootView.findViewById(R.id.bottom_ads_container);
        // getArguments() is expected to be non-null, so the fragment should come from newInstance.
        eventId = getArguments().getLong("eventID");
        jfyToggleBar = rootView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // Each tag picked on the toggle bar reloads the cards through loadTag. The bar only gets
        // its data later, from comfigJfy.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String title) {
                loadTag(title);
            }
        });
        listView = rootView.findViewById(R.id.list_view);
        width = getActivity().getWindowManager().getDefaultDisplay()
                .getWidth();
        errorLayout = rootView.findViewById(R.id.error_layout);
        refreshPullDownView = rootView.findViewById(R.id.refresh_pull_down_view);
        bottomView = rootView.findViewById(R.id.bottom_view);
        ivQrCode = rootView.findViewById(R.id.iv_qr_code);
        // Must come after listView, refreshPullDownView and ivQrCode are looked up, because it
        // wires all three. rightBtn is still null here, but it is only read inside swipe callbacks
        // that run later.
        initInfo(savedInstanceState);
        View filterBtn = rootView.findViewById(R.id.filter_btn);
        View leftBtn = rootView.findViewById(R.id.left_btn);
        rightBtn = rootView.findViewById(R.id.right_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterHomeDataActivity.goActivty(getActivity(), COLLEGE_FILTER);
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // popItem hands the current card's event to the callback, which may receive null.
                // Nothing is shared in that case.
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            // Registers a share item for the card. The share sheet opens only when
                            // the callback reports ret == 1 and a non-null chat.
                            ChatProxy.getInstance().newShareItem(1470426L, event.ID,
                                    event.getAccountName(), event.getContent(), 0,
                                    new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> comments) {
                                            if (getActivity() == null) return;
                                            if (ret != 1 || chat == null) {
                                                return;
                                            }
                                            String title = chat.getAccountName() + " is live on " + getActivity().getResources().getString(R.string.app_name);
                                            String summary = event.getContent();
                                            String url = chat.getShareUrl();
                                            String accountName = chat.getAccountName();
                                            // The head icon URL is signed only when FaceLoader
                                            // returns a non-empty one. Otherwise the entry carries
                                            // null for the image.
                                            final ShareEntry entry = new ShareEntry(5, title, summary, url, "",
                                                    accountName, TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ? null : TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)), null);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ShareHelper.sendShare(getActivity(), entry);
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                });
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            // On success the liked id is stored through CacheMap. This store is
                            // what the swipe and load handlers check to show the pressed icon and
                            // disable the button for the next card.
                            EventProxy.getInstance().forwardItem(138529L, event.getId(), 6, new BaseCallback() {
                                @Override
                                public void callback() {
                                    if (getActivity() == null) return;
                                    if (ret == 1) {
                                        CacheMap.saveFavItemId(getActivity(), event.getId());
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });
        return rootView;
    }

    /**
     * Normalises the tag into a command: "sports" becomes ":sports", ":news" is kept as it is, and
     * null becomes ":". It needs mEvent, which is set only by a successful refreshView.
     */
    public void loadTag(String title) {
        if (title != null) {
            if (title.startsWith(":")) {
                this.command = title;
            } else {
                this.command = ":" + title;
            }
        } else {
            this.command = ":";
        }
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") &&
                TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        // Passes null for the last item time and the page, so the first page for the tag is
        // returned. On success it replaces both lists, so the stack restarts with the tag's cards.
        EventProxy.getInstance().command(mEvent.getId(), this.command, geocode, null, null, mEvent.getQBCount(), false, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (ret == 1) {
                            mData.clear();
                            pageData.clear();
                            mData.addAll(events);
                            pageData.addAll(events);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each container is shown and filled through AdsProxy only when mEvent's matching flag is set;
     * otherwise it is hidden. The work runs on the UI thread because the caller is a network
     * callback.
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

    /**
     * Builds the stack. The card animator removes swiped cards over 500 ms. The adapter is told
     * whether the screen is landscape. ItemTouchHelper drives the swipes, and the QR code is
     * generated once.
     */
    private void initInfo(Bundle savedInstanceState) {
        // use CardItemAnimator
        listView.setItemAnimator(new CardItemAnimator());
        listView.getItemAnimator().setRemoveDuration(500);

        listAdapter = new CollegeEventAdapter(mData, pageData, getActivity(), savedInstanceState);
        final Configuration configuration = getActivity().getResources().getConfiguration();
        listAdapter.setType(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);

        listView.setAdapter(listAdapter);
        // The callback gets mData directly so it can look up the Event behind a swiped card.
        cardCallback = new CardItemTouchHelperCallback(listView.getAdapter(), mData);
        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Event o, int direction) {
                // Looks at the card after the swiped one. If "o" is at index 0 of 3 cards, index 1
                // decides the like button. Swiping the last card leaves the button as it is.
                if (mData.indexOf(o) + 1 < mData.size()) {
                    // The button is disabled only for a stored positive id; ids of 0 or below
                    // always leave it enabled.
                    if (CacheMap.hasFavItemId(getContext(), mData.get(mData.indexOf(o) + 1).getId()) && mData.get(mData.indexOf(o) + 1).getId() > 0) {
                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                        rightBtn.setEnabled(false);
                    } else {
                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                        rightBtn.setEnabled(true);
                    }
                }
            }

            @Override
            public void onSwipedClear() {
                // Once the stack is empty, the next page is asked for with the current filter
                // state.
                loadMore(isFilter);
            }
        });
        final ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        // The layout manager is given the helper before attachToRecyclerView, the order the code
        // keeps.
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(listView);
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press does nothing until a bitmap exists that has not been recycled.
                // Each share overwrites the same qrcode.jpg in the "picture" directory.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File cacheDir = FileUtil.getDirectory("picture");
                    cacheDir.mkdirs();
                    final File file = new File(cacheDir, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    // Looks up the signed-in account's profile so the share title can use its
                    // name. The saved QR file path is sent as the image.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        String title = event.getAccountName() + " share " + getActivity().getResources().getString(R.string.app_name) + " with you";
                                        String summary = event.getContent();
                                        String url = "http://app.example/conf/" + AppConfiguration.get().APP + ".html";
                                        String accountName = event.getAccountName();
                                        String imgPath = file.getAbsolutePath();
                                        final ShareEntry entry = new ShareEntry(5, title, summary, url, "",
                                                accountName, imgPath, null);
                                        ShareHelper.sendShare(getActivity(), entry);
                                    }
                                }
                            });
                        }
                    });
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both lists are cleared first; the reload then fills them afresh.
                mData.clear();
                pageData.clear();
                refreshView(true, isFilter);
            }
        });
        // Round-trips the launcher icon through PNG at quality 100 to get a separate decoded
        // Bitmap. That copy is drawn in the middle of the QR code.
        Bitmap logoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // The code is 200 dp square, converted to pixels for this screen.
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.example/conf/" + AppConfiguration.get().APP + ".html", Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), icon);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            // Posting through the handler sets the image later on the handler's thread, not during
            // view setup.
            imageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The first load of the view. isFilter is true here only if a saved filter event arrived
     * earlier.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(true, isFilter);
    }

    /**
     * First fetches the event with gerData, then asks for its items with gerData passed on and no
     * paging values. Every outcome stops the refresh spinner except an activity that is already
     * gone.
     */
    public void refreshView(final boolean gerData, final boolean isFilter) {

        EventProxy.getInstance().getEvent(eventId, gerData, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    if (getActivity() == null) return;
                    // mEvent is stored before anything else, because configAds, comfigJfy, loadTag
                    // and loadMore all read it.
                    mEvent = event;
                    configAds();
                    comfigJfy();
                    // The toggle bar is back on all, so the pages no longer follow the last tag.
                    HomeCollegeFragment.this.command = null;
                    String command = "";
                    // A filter query is built only when the event has "dynActurl" transfer info.
                    // Otherwise a filtered load sends an empty command.
                    if (isFilter) {
                        if (mEvent.hasTransferInfo("dynActurl")) {
                            final String url = event.ActionUrl;
                            if (collegeType == 0) {//同行
                                if (distance > 0) {
                                    // Worked example: a distance of 309 gives 309 / 30.9 = 10, and
                                    // 10 / 3600 ≈ 0.00278. That same amount is added to and
                                    // subtracted from both lat and lng, giving a square box.
                                    double distanceCla = distance / 30.9;
                                    double dd = distanceCla / 3600.0; //半径是緯度數
                                    final double minLat = AppConfiguration.get().lat - dd;
                                    final double maxLat = AppConfiguration.get().lat + dd;
                                    final double minLng = AppConfiguration.get().lng - dd;
                                    final double maxLng = AppConfiguration.get().lng + dd;
                                    // With collegeType 0 no inviteFlag term is added. With
                                    // collegeType 0, distance 0, minSat 1 and maxSat 5 the result
                                    // is " AND totalLike>=1 AND totalLike<=5".
                                    command = " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLng + " AND log<=" + maxLng + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                                } else {
                                    command = " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                                }
                            } else {
                                if (distance > 0) {
                                    double distanceCla = distance / 30.9;
                                    double dd = distanceCla / 3600.0; //半径是緯度數
                                    final double minLat = AppConfiguration.get().lat - dd;
                                    final double maxLat = AppConfiguration.get().lat + dd;
                                    final double minLng = AppConfiguration.get().lng - dd;
                                    final double maxLng = AppConfiguration.get().lng + dd;
                                    command = " AND inviteFlag=" + collegeType + " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLng + " AND log<=" + maxLng + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                                } else {
                                    command = " AND inviteFlag=" + collegeType + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                                }
                            }
                            // The query is prefixed with ":@@" and the event's action URL, for
                            // example ":@@" + url + " AND totalLike>=1 AND totalLike<=5".
                            command = ":@@" + url + command;
                        }
                    }
                    if (event.hasTransferInfo("iCMD") && event.getTransferInfo("iCMD").startsWith(":&") &&
                            TextUtils.isEmpty(geocode)) {
                        geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                    }
                    EventProxy.getInstance().command(event.getId(), !isFilter ? ":" : command, geocode, null, null, event.getQBCount(), gerData, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Every load replaces the list, filtered or not, so the
                                        // cards kept from a view made again are not added twice.
                                        mData.clear();
                                        pageData.clear();
                                        mData.addAll(events);
                                        pageData.addAll(events);
                                        // A successful load hides the pull-to-refresh view and
                                        // shows the bottom bar. loadMore shows the refresh view
                                        // again when paging runs dry.
                                        refreshPullDownView.setRefreshing(false);
                                        refreshPullDownView.setVisibility(View.GONE);
                                        bottomView.setVisibility(View.VISIBLE);
                                        errorLayout.setVisibility(View.GONE);
                                        listAdapter.notifyDataSetChanged();

                                        if (mData.size() > 0) {
                                            // The like button follows the first card: pressed and
                                            // disabled if its positive id was liked before, normal
                                            // and enabled otherwise.
                                            if (CacheMap.hasFavItemId(getActivity(), mData.get(0).getId()) && mData.get(0).getId() > 0) {
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                                rightBtn.setEnabled(false);
                                            } else {
                                                rightBtn.setImageResource(R.mipmap.college_like_icon);
                                                rightBtn.setEnabled(true);
                                            }
                                        } else {
                                            // This dialog appears whenever a load returns no
                                            // items, filtered or not. Choosing Ok turns the filter
                                            // off and reloads, so the later pull-to-refresh and
                                            // loadMore do not filter either.
                                            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                                    .setTitle("Tip")
                                                    .setMessage("Sorry , No qualified data , Do you need to refresh all the data?")
                                                    .setIcon(R.mipmap.shame)
                                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // Clears the field as well as passing false, because
                                                            // loadMore and pull-to-refresh read the field.
                                                            HomeCollegeFragment.this.isFilter = false;
                                                            refreshView(true, false);
                                                        }
                                                    })
                                                    .create();
                                            // Only the two buttons close the dialog; touching
                                            // outside does not.
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.show();
                                        }
                                    }
                                });
                            } else if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        refreshPullDownView.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    });
                } else if (getActivity() != null) {
                    // Reached when fetching the event fails or returns null. Only the error code
                    // "99" reveals the error layout; other errors only stop the spinner.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPullDownView.setRefreshing(false);
                            if ("99".equals(error)) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }
            }
        });

    }

    /**
     * Runs only while attached, and hands the freshly stored mEvent to the toggle bar on the UI
     * thread.
     */
    private void comfigJfy() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jfyToggleBar.setData(mEvent);
                }
            });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Ads are released before the bus registration from onCreate is dropped.
     */
    @Override
    public void onDestroy() {
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Asks for the next page after the adapter's last item time and page. A stored tag command
     * comes first, then the filter query, then ":". The filter query is built the same way as in
     * refreshView.
     */
    public void loadMore(boolean isFilter) {
        String command = "";
        if (isFilter) {
            if (mEvent.hasTransferInfo("dynActurl")) {
                final String url = mEvent.ActionUrl;
                if (collegeType == 0) {//同行
                    if (distance > 0) {
                        double distanceCla = distance / 30.9;
                        double dd = distanceCla / 3600.0; //半径是緯度數
                        final double minLat = AppConfiguration.get().lat - dd;
                        final double maxLat = AppConfiguration.get().lat + dd;
                        final double minLng = AppConfiguration.get().lng - dd;
                        final double maxLng = AppConfiguration.get().lng + dd;
                        command = " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLng + " AND log<=" + maxLng + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                    } else {
                        command = " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                    }
                } else {
                    if (distance > 0) {
                        double distanceCla = distance / 30.9;
                        double dd = distanceCla / 3600.0; //半径是緯度數
                        final double minLat = AppConfiguration.get().lat - dd;
                        final double maxLat = AppConfiguration.get().lat + dd;
                        final double minLng = AppConfiguration.get().lng - dd;
                        final double maxLng = AppConfiguration.get().lng + dd;
                        command = " AND inviteFlag=" + collegeType + " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLng + " AND log<=" + maxLng + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                    } else {
                        command = " AND inviteFlag=" + collegeType + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;

                    }
                }
                command = ":@@" + url + command;
            }
        }
        // The same one-time geocode fill as in refreshView and loadTag.
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") &&
                TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        // Paging relies on the adapter's last item time and next page, and keeps to the tag's
        // command while a tag's cards are shown. The true flag asks for fresh data, unlike
        // loadTag, which passes false.
        EventProxy.getInstance().command(eventId, this.command != null ? this.command : !isFilter ? ":" : command, geocode, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), mEvent.getQBCount(), true, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                // listView.post brings the result onto the UI thread. The inner runOnUiThread then
                // runs straight away, because it is already on that thread.
                listView.post(new Runnable() {
                    public void run() {
                        if (ret == 1 && events.size() > 0 && getActivity() != null) {
                            // mData is replaced by the new page only, while pageData keeps
                            // growing. The card stack shows just the new cards.
                            mData.clear();
                            mData.addAll(events);
                            pageData.addAll(events);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.notifyDataSetChanged();
                                    refreshPullDownView.setRefreshing(false);
                                    refreshPullDownView.setVisibility(View.GONE);
                                    bottomView.setVisibility(View.VISIBLE);
                                    if (CacheMap.hasFavItemId(getActivity(), mData.get(0).getId()) && mData.get(0).getId() > 0) {
                                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                        rightBtn.setEnabled(false);
                                    } else {
                                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                                        rightBtn.setEnabled(true);
                                    }
                                }
                            });
                        } else {
                            // An empty or failed page shows the pull-to-refresh view and hides the
                            // bottom bar, so the user can reload.
                            refreshPullDownView.setVisibility(View.VISIBLE);
                            bottomView.setVisibility(View.GONE);
                        }
                    }
                });
            }

        });
    }

    /**
     * Called only when the host handles the change itself instead of being recreated. data is
     * emptied first so screenChanged starts from an empty buffer.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        data.clear();
        screenChanged(newConfig);
    }

    /**
     * Copies the adapter's items aside, empties both lists and reports the removal, then refills
     * them from the copy and switches the adapter's layout to match the new orientation.
     */
    private void screenChanged(Configuration newConfig) {
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        mData.addAll(data);
        pageData.addAll(data);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        listAdapter.setType(isLandscape);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Receives filter events from the app bus. Events whose isSave is false are ignored.
     */
    @Subscribe
    public void whenDataNeedFilter(FilterCollegeRefresh filterRefresh) {
        if (filterRefresh.isSave) {
            distance = filterRefresh.distance;
            collegeType = filterRefresh.collegeType;
            minSat = filterRefresh.minSat;
            maxSat = filterRefresh.maxSat;
            // Once set, isFilter stays true for later refreshes and pages, until the Ok of the
            // no-data dialog reloads all.
            isFilter = true;
            refreshView(true, isFilter);
        }
    }
}
