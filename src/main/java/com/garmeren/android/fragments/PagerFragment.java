/*
 * Shows an event's chats as pages in a swipeable pager with pull-to-refresh, optional ads and a
 * tag toggle bar. onCreate restores eventId, onCreateView builds the views and the adapter, and
 * onViewCreated fetches the event. Only once mEvent is set does the fragment pick the swipe
 * direction, configure ads and run the first loadData. loadData fills the adapter either from
 * ChainUtil.getList, when the event has onChain transfer info, or from an EventProxy command, and
 * loadMore appends further command pages when the last page is selected. hasMore and isLoading
 * gate paging, and lifecycle callbacks start and pause the adapter's current page.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.widget.HVRefreshLayout;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.android.widget.ShadowPagerEffect;

import java.util.ArrayList;
import java.util.List;

public class PagerFragment extends Fragment {
    private static final String TAG = "PagerFragment";

    private Long eventId;
    private Event mEvent;
    private EntryPageAdapter mPageAdapter;
    private HVViewPager mPageView;
    /**
     * Command used by the last command-based loadData; loadMore reuses it so later pages follow
     * the same tag.
     */
    private String mCommand;
    private HVRefreshLayout refreshLayout;
    /**
     * Reset to true on every loadData and cleared by loadMore when a page comes back empty, which
     * stops further paging until the next load.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is in flight, so that onPageSelected does not start a second loadMore.
     */
    private boolean isLoading = false;
    private JfyToggleBar jfyToggleBar;
    private View contentView;
    private AdsProxy adsProxy;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private TimelineBottomBarHelper bottomBarHelper;

    /**
     * eventId is held in a field and in arguments, so it survives if the system recreates the
     * fragment.
     */
    public static PagerFragment getInstance(Long eventId) {
        PagerFragment pagerFragment = new PagerFragment();
        pagerFragment.eventId = eventId;
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventId = (Long) getArguments().getSerializable("eventId");
        }
        adsProxy = new AdsProxy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_pager, container, false);

        jfyToggleBar = contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();

        // Selecting a tag reloads the pager from scratch through loadTag.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {

            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });
        topAdsContainer = contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = contentView.findViewById(R.id.bottom_ads_container);
        refreshLayout = contentView.findViewById(R.id.refresh_layout);
        mPageView = contentView.findViewById(R.id.pager_view);
        // The adapter gets eventId and a reference to the pager, and the shadow effect wraps both
        // before the adapter is attached.
        mPageAdapter = new EntryPageAdapter(getActivity(), eventId);
        mPageAdapter.setPagerRef(mPageView);
        ShadowPagerEffect spe = new ShadowPagerEffect(mPageView, mPageAdapter);

        mPageView.setAdapter(mPageAdapter);
        mPageView.setOffscreenPageLimit(3);
        spe.enableScaling(true);
        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selected page is started; reaching the last one, for example position 9 of
                // 10, triggers loadMore unless a load is running or the previous one found nothing
                // more.
                mPageAdapter.start(position);
                if (hasMore && !isLoading) {
                    if (position == mPageAdapter.getCount() - 1) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        refreshLayout.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing a null dest reloads with the event's iCMD or ':', not the tag currently
                // chosen in the toggle bar.
                loadData(true, null);
            }
        });

        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), contentView.findViewById(R.id.timeline_bottom_layout), null, null, new TimelineBottomBarHelper.OnBottomClickListener() {

        });

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Everything else waits on this fetch; a loadData call made before it returns only stops
        // the refresh spinner.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // A failed fetch, or a fragment already detached from its activity, leaves the
                // pager empty.
                if (ret == 1 && event != null && getActivity() != null) {
                    mEvent = event;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The padding is 20 dp converted to pixels; the horizontal layout
                            // doubles it at the sides, giving 40 dp left and right.
                            int padding = Util.dip2px(getActivity(), 20);
                            // timelineStyle "2" swipes vertically, anything else horizontally
                            if ("2".equals(mEvent.getTransferInfo("timelineStyle"))) {
                                // Vertical mode pads the pager at top and bottom and the refresh
                                // layout at the sides.
                                refreshLayout.setOrient(HVRefreshLayout.Orient.VERTICAL);
                                mPageView.setSwipeOrient(2);
                                mPageView.setPadding(0, padding, 0, padding);
                                refreshLayout.setPadding(padding, 0, padding, 0);
                            } else {
                                refreshLayout.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
                                mPageView.setSwipeOrient(1);
                                mPageView.setPadding(padding * 2, padding, padding * 2, padding);
                            }

                            jfyToggleBar.setData(mEvent);
                            bottomBarHelper.setEvent(mEvent);
                        }
                    });

                    // Both calls run on the callback's thread and post their view work through
                    // runOnUiThread.
                    configAds();
                    loadData(false, null);
                }
            }
        });
    }

    /**
     * Normalises the tag to a command that starts with ':', for example 'news' becomes ':news',
     * ':news' stays as it is and null becomes ':', then reloads as a refresh.
     */
    public void loadTag(String tag) {
        if (tag != null) {
            if (!tag.startsWith(":")) {
                tag = ":" + tag;
            }
        } else {
            tag = ":";
        }


        loadData(true, tag);
    }


    public void loadData(boolean isRefresh, String dest) {
        // Without the event there is nothing to query, so the spinner is stopped and nothing
        // loads.
        if (mEvent == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        isLoading = true;
        hasMore = true;
        // Events with onChain transfer info read their chats from the chain; all other events run
        // a server command.
        if (mEvent != null && mEvent.hasTransferInfo("onChain")) {
            // Reads the key stored for the signed-in account in the storage named after the app,
            // and passes it on to ChainUtil.getList.
            String ownerPvKey = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            getActivity().runOnUiThread(() -> {
                // Passes the event's onChain value, StartUp, Radius and Rank, plus onChainStyle,
                // or an empty string when the event has none.
                ChainUtil.getList(AppConfiguration.get().EOS_ACCOUNT_NAME, null, ownerPvKey, mEvent.getTransferInfo("onChain"), mEvent.StartUp, mEvent.Radius, mEvent.Rank, mEvent.hasTransferInfo("onChainStyle") ? mEvent.getTransferInfo("onChainStyle") : "", true, "-1", "0", 100, new ChainListCallback() {
                    @Override
                    public void callback(boolean isOk, List<Chat> chatList) {
                        List<Chat> chats = new ArrayList<>();
                        chats.clear();
                        if (isOk && chatList != null && chatList.size() > 0) {
                            // Rank 0 keeps every chat; any other rank keeps only chats whose
                            // SubType minus 24 equals Rank minus 100, so Rank 103 keeps SubType
                            // 27.
                            if (mEvent.Rank == 0) {
                                chats.addAll(chatList);
                            } else {
                                for (int i = 0; i < chatList.size(); i++) {
                                    if (chatList.get(i).SubType - 24 == mEvent.Rank - 100) {
                                        chats.add(chatList.get(i));
                                    }
                                }
                            }
                        }
                        // When no chat survives, a single placeholder is shown instead, with Type
                        // 81, the SubType matching the rank (27 for Rank 103) and ExtraInfo
                        // '#redeem', so this path never sets an empty list.
                        if (chats.size() == 0) {
                            Chat chat = new Chat();
                            chat.Type = 81;
                            chat.SubType = mEvent.Rank - 100 + 24;
                            chat.ExtraInfo = "#redeem";
                            chats.add(chat);
                        }
                        mPageAdapter.setData(chats);
                        startFirst();
                        refreshLayout.setRefreshing(false);
                    }
                });
            });


        } else {
            // An empty dest falls back to the event's iCMD and then to ':'; the chosen command is
            // kept in mCommand for loadMore.
            if (TextUtils.isEmpty(dest)) {
                dest = mEvent.getTransferInfo("iCMD");
            }
            if (TextUtils.isEmpty(dest)) {
                dest = ":";
            }
            mCommand = dest;
            // isRefresh is passed through to the command request: pull-to-refresh and tag changes
            // pass true, and the first load passes false.
            EventProxy.getInstance().command(eventId, dest, null, null, null, mEvent.getQBCount(), isRefresh, new CommandCallback() {
                @Override
                public void callback() {
                    isLoading = false;
                    List<Chat> chatList = getAll();
                    // A failed or empty response leaves the current pages in place.
                    if (ret == 1 && chatList.size() > 0 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setData replaces the pages, then startFirst starts the first of
                                // them.
                                mPageAdapter.setData(chatList);
                                startFirst();
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
            });
        }

    }

    private void loadMore() {
        isLoading = true;
        // Continues mCommand from the adapter's last item time and its next data page.
        EventProxy.getInstance().command(eventId, mCommand, null, mPageAdapter.getLastItemTime(), mPageAdapter.getNextDataPage(), mEvent.getQBCount(), true, new CommandCallback() {
            @Override
            public void callback() {
                isLoading = false;
                List<Chat> chatList = getAll();
                // A successful but empty page ends paging by clearing hasMore; a non-empty one is
                // appended to the adapter.
                if (ret == 1) {
                    if (chatList.size() > 0) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPageAdapter.appendData(chatList);
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } else {
                        hasMore = false;
                    }
                }
            }
        });
    }

    private void configAds() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each container is shown and filled only when the event enables that position,
                // and hidden otherwise.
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
     * Starts page 0 one second after new data is set, provided the adapter exists.
     */
    private void startFirst() {
        // new Handler() binds to the calling thread's looper; on the command path that is the UI
        // thread, because startFirst runs inside runOnUiThread.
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

    @Override
    public void onResume() {
        super.onResume();

        if (mPageAdapter != null) {
            // Restarts whichever page is current when the fragment returns to the foreground,
            // undoing the pause done in onPause.
            mPageAdapter.start(mPageView.getCurrentItem());
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Ads and the bottom bar are released before the base class tears down the fragment.
        if (adsProxy != null) {
            adsProxy.destroy();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }

        super.onDestroy();
    }
}
