/*
 * Shows one section as a scrolling list of chain-backed Chat rows, with optional header rows above
 * it: a cover pager or map, two category menus, an autoplay strip, a search bar, ads and inserted
 * side lists. Loading starts in onViewCreated with registerEos, which fetches the section event
 * and may first register the current account on the section's contract. refreshView then picks the
 * chain account name, loadData makes sure any tab event is loaded, and initContent configures the
 * layout and headers before configContent requests the first page of ten rows. Scroll listeners
 * call loadMore with the next offset, reusing the name list and contract that configContent chose,
 * while isLoadMore keeps a second page request from starting. Network callbacks switch to the UI
 * thread through runOnUiThread before touching views, and bus events set needRefresh so the next
 * onResume reloads the list.
 */
package com.garmeren.module.eos.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.fragments.ADSViewController;
import com.garmeren.android.fragments.ChatIdsFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.view.timeline.MapTopView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * Implements three host-facing contracts: getCurrentEvent exposes the loaded section event,
 * getChatDataIds exposes the ids of the rows in the adapter, and setAdsVisible decides whether
 * configAds fills the ad containers.
 */
public class ChainSectionFragment extends Fragment implements EventFragment, ChatIdsFragment, ADSViewController {

    private static final String TAG = "ChainSectionFragment";

    private FragmentActivity mActivity;

    /**
     * Read from the arguments in onCreate; Bundle.getLong yields 0 for a missing key, so a
     * fragment built without a tab gets tabId 0, and loadData then skips the tab fetch because it
     * needs a positive id.
     */
    public java.lang.Long sectionId;
    public java.lang.Long tabId;
    public String topInfo;
    private RecyclerView listView;
    private MainListAdapter listAdapter;
    /**
     * sectionEvent stays null until the first event fetch returns. tabEvent may be set directly by
     * getInstance; after the system recreates the fragment only the tab id survives in the
     * arguments, and loadData refetches the event through loadTab.
     */
    public Event sectionEvent, tabEvent;
    private TopViewPager topViewPager;
    private KMenuView kMenuView;
    private KMenuView kMenuView2;
    private LinearLayout topAdsContainer, bottomAdsContainer;
    private AutoplayView autoplay;
    private View errorLayout, errorBtn;
    private StickyRecyclerHeadersDecoration headersDecor;
    private IndexSliderBar indexBar;
    /**
     * Ids of the events that feed the two category menus. categoryId starts from the
     * CATEGORY_EVENT_ID argument (0 when absent), and initContent replaces both ids from the
     * section or tab transfer info.
     */
    public java.lang.Long categoryId, categoryId2 = 0L;
    /**
     * Span count for the list is column + orientWeight. column comes from the section's "Column"
     * info, and orientWeight adds offsetWeight extra spans in landscape unless the list is
     * single-line. Example: column 2 in landscape gives 2 + 1 = 3 spans.
     */
    int column = 1;
    int orientWeight = 0;
    int style = -1;
    int offsetWeight = 1;
    int kMenuColumn = 1;
    int flag = 0;
    private View optionMenuBtn;

    private AdsProxy adsProxy;
    /**
     * Set true while loadMore waits for a page, and reset on every callback path, so the scroll
     * listeners, which fire many times per fling, start at most one page request at a time.
     */
    private boolean isLoadMore = false;
    private Bundle savedInstanceState;
    public String geocode;
    public String command;
    /**
     * JSON array text of account names. configContent builds it, and loadMore and loadTag reuse it
     * so later pages and tag searches query the same accounts as the first page; it is "[]" when
     * the section names no accounts.
     */
    private String nameList;
    /**
     * Set by whenEntryChanged, read by onResume and cleared in loadData, so a change seen while
     * the fragment is in the background turns into one reload when it comes back.
     */
    private boolean needRefresh = false;
    private boolean mSingleLine = false;

    /**
     * Comes from the application meta-data "customize_package" and is used as the package prefix
     * when configKMenu builds a customized menu view by class name.
     */
    private String customizeStylePackage;
    private boolean isADSVisible = true;
    private FontTextView refall;
    private FontTextView points;
    private TimelineBottomBarHelper bottomBarHelper;
    private TimelineSearchOptionBarHelper searchOptionBarHelper;
    private EventActionBarHelper actionBarHelper;
    private FootView footView;
    private String mContractName;
    private View contentView;

    private int fishFlag = 1;

    /**
     * Once true, registerEos no longer fetches the section event or checks registration on the
     * chain and goes straight to refreshView. It is set by the contracts that need no
     * registration, by a successful register call, or when freeClaimType is 100.
     */
    private boolean isRegister = false;
    /**
     * Passed as text to the API fallback search in loadKeySearch; at its initial value the bound
     * sent is "-1".
     */
    private int mBound = -1;
    /**
     * Chain account whose data the list reads. refreshView sets it before every loadData call, to
     * the configured account or to the LastName of a profile named in the command.
     */
    private String mAccountName;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Only the ids and strings go into the arguments bundle; tabEvent is kept on the field, so it
     * is lost when the system rebuilds the fragment from its arguments. sectionId is unboxed by
     * putLong and must not be null. Keys this factory never sets, such as TOP_INFO, GEOCODE or
     * SINGLE_LINE, are read back in onCreate as null, 0 or false.
     */
    public static ChainSectionFragment getInstance(Long sectionId, String command, String contractName, Event tabEvent) {
        ChainSectionFragment fragment = new ChainSectionFragment();
        fragment.tabEvent = tabEvent;

        Bundle bundle = new Bundle();
        bundle.putLong("SECTION_EVENT_ID", sectionId);
        bundle.putString("ContractName", contractName);
        if (command != null) {
            bundle.putString("COMMAND", command);
        }
        if (tabEvent != null) {
            bundle.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Event getCurrentEvent() {
        return sectionEvent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customizeStylePackage = SystemUtil.getApplicationMetaData(getContext(), "customize_package");
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        topInfo = getArguments().getString("TOP_INFO");
        categoryId = getArguments().getLong("CATEGORY_EVENT_ID");
        geocode = getArguments().getString("GEOCODE");
        command = getArguments().getString("COMMAND");
        mContractName = getArguments().getString("ContractName");
        mSingleLine = getArguments().getBoolean("SINGLE_LINE");
        int flag = getResources().getConfiguration().orientation;
        mActivity = getActivity();
        // In landscape a multi-column list gets offsetWeight extra spans; a single-line section
        // keeps orientWeight at 0, so its span count equals column.
        if (flag == Configuration.ORIENTATION_LANDSCAPE && (sectionId != 1037556L ||
                sectionId != 1037556L)) {
            //landscape
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            orientWeight = 0;
        }
        this.savedInstanceState = savedInstanceState;
        EventBus.getBus().register(this);

        adsProxy = new AdsProxy();
    }


    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (mapTopView != null)
            mapTopView.onDestroy();
        if (adsProxy != null) {
            adsProxy.destroy();
            adsProxy = null;
        }
        if ("livezorro".endsWith(AppConfiguration.get().APP) && flag == 1) {
            listAdapter.getHolder().unregister();
        }

        if (bottomBarHelper != null)
            bottomBarHelper.onDestroy();
        if (actionBarHelper != null)
            actionBarHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapTopView != null)
            mapTopView.onResume();
        if (autoplay != null)
            autoplay.onResume();
        if (needRefresh)
            registerEos(true);

        if (bottomBarHelper != null)
            bottomBarHelper.onResume();
        if (actionBarHelper != null)
            actionBarHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapTopView != null)
            mapTopView.onPause();

        if (bottomBarHelper != null)
            bottomBarHelper.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapTopView != null)
            mapTopView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapTopView != null)
            mapTopView.onSaveInstanceState(outState);
    }

    @Subscribe
    public void whenEntryChanged(EntryChangedEvent event) {
        if (sectionEvent == null) return;
        if (event.eventId.longValue() == sectionEvent.ID.longValue()) {
            needRefresh = true;
        } else if (sectionEvent.getId().longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            needRefresh = true;
        }
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 2) {
            registerEos(true);
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //landscape
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            //portrait
            orientWeight = 0;
        }
        if (topViewPager != null) {
            topViewPager.redraw();
        }

        if (kMenuView != null)
            kMenuView.redraw();
        if (kMenuView2 != null)
            kMenuView2.redraw();
        setLayoutColumn();

        int height = SystemUtil.getScreenHeight(mActivity);
        int width = SystemUtil.getScreenWidth(mActivity);
        int min = width < height ? width : height;

        tileWidth = min / (column + orientWeight);
        listAdapter.setTileWidth(tileWidth);
        listAdapter.notifyDataSetChanged();

    }

    int tileWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_section, container, false);

        jfyToggleBar = contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // Picking a title on the toggle bar runs a tag search through loadTag(title).
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String title) {
                loadTag(title);
            }
        });


        refall = contentView.findViewById(R.id.action_re);
        points = contentView.findViewById(R.id.point_refale);
        topAdsContainer = contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = contentView.findViewById(R.id.bottom_ads_container);
        optionMenuBtn = contentView.findViewById(R.id.option_menu_btn);
        optionMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMenuPopup popup = new EventMenuPopup(mActivity, sectionEvent);
                popup.popupMenu();

            }
        });
        // Lets the user drag the floating menu button. Each MOVE shifts the view by the raw
        // pointer delta and re-bases the start point, so moves add up step by step. On UP a press
        // longer than 200 ms returns true, which keeps the click listener from firing; a shorter
        // tap returns false and the click opens the popup. Example: a 350 ms drag moves the button
        // without a popup, and a 120 ms tap opens it.
        optionMenuBtn.setOnTouchListener(new View.OnTouchListener() {

            float mStartX;
            float mStartY;
            long mStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mStartTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - mStartX);
                        int dy = (int) (event.getRawY() - mStartY);
                        // The shift goes through layout() alone, so it holds only until the parent
                        // lays the button out again.
                        v.layout(v.getLeft() + dx, v.getTop() + dy, v.getRight() + dx, v.getBottom() + dy);
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        long timeDiff = System.currentTimeMillis() - mStartTime;
                        if (timeDiff > 200) {
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        // The error layout appears when the section fetch in loadData returns error "99". Its
        // button logs the user out locally and closes the host activity unless that activity is
        // MainActivity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(mActivity);
                if (!(mActivity instanceof MainActivity)) {
                    mActivity.finish();
                }
            }
        });

        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshLayout = contentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh clears isLoadMore first, so a page request that is still marked as
        // pending cannot block paging after the reload, and then reloads with isRefresh true.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadMore = false;
                registerEos(true);
            }
        });
        listAdapter = new MainListAdapter(mActivity);
        listAdapter.setCustomizeStylePackage(customizeStylePackage);
        footView = new FootView(getContext());
        footView.getContentView();
        // The foot view is the adapter's footer row. loadMore and loadTag change its loading
        // state, and section 1464317 hides it entirely.
        listAdapter.footObject.contentView = footView.getContentView();
        if (sectionId == 1464317L) {
            footView.getContentView().setVisibility(View.GONE);
        }
        bottomBarHelper = new TimelineBottomBarHelper(mActivity, contentView.findViewById(R.id.timeline_bottom_layout), listView, (AdvancedWebView) contentView.findViewById(R.id.web_container),
                new TimelineBottomBarHelper.OnBottomClickListener() {

                });
        // A search from the option bar runs loadTag with the typed key and the bar's parameter
        // list.
        searchOptionBarHelper = new TimelineSearchOptionBarHelper(mActivity, contentView.findViewById(R.id.search_option_bar),
                new TimelineSearchOptionBarHelper.OnSearchClickListener() {
                    @Override
                    public void doSearch(String key, List<NameValue> params) {
                        loadTag(key, params);
                    }
                });
        return contentView;
    }

    private JfyToggleBar jfyToggleBar;

    /**
     * On the first call, fetches the section event and stores it in sectionEvent, so loadData
     * later reuses it instead of fetching again. Because of the isRegister shortcut, a later
     * refresh does not refetch the section event. When the event has "onChain" info, the work
     * moves to the UI thread to read the current account's stored key and decide whether the
     * account must first be registered on that contract.
     */
    private void registerEos(boolean isRefresh) {
        if (isRegister) {
            refreshView(isRefresh);
        } else {
            EventProxy.getInstance().getEvent(sectionId, isRefresh, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    sectionEvent = event;
                    // Three outcomes: an on-chain section goes through the registration check, any
                    // other successful fetch goes straight to refreshView, and a failed fetch
                    // shows a toast and leaves the list empty.
                    if (ret == 1 && event != null && event.hasTransferInfo("onChain")) {

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PersistStorage infos = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                                String pvk = infos.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                String contractName = sectionEvent.getTransferInfo("onChain");
                                // An empty contract name ends the chain path here with no view
                                // refresh. Contracts whose names contain one of the five listed
                                // fragments are treated as needing no registration.
                                if (!TextUtils.isEmpty(contractName)) {
                                    if (contractName.contains("story") || contractName.contains("cybmessage")
                                            || contractName.contains("cybfavorite") || contractName.contains("cybadstest")
                                            || contractName.contains("cybchat")) {
                                        isRegister = true;
                                        refreshView(isRefresh);
                                    } else if (AppConfiguration.get().freeClaimType != 100) {
                                        //register
                                        ChainUtil.getAccountID(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, new IDCallback() {
                                            @Override
                                            public void callback(boolean isSucess, String idTrust, String id) {
                                                if (isSucess) {
                                                    if (TextUtils.isEmpty(idTrust) && TextUtils.isEmpty(id)) {
                                                        ChainUtil.register(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, 1, null, String.valueOf(AppConfiguration.get().ACCOUNT_ID), pvk, new StateCallback() {
                                                            @Override
                                                            public void callback(boolean isSuccess) {
                                                                isRegister = isSuccess;
                                                                if (isRegister) {
                                                                    refreshView(isRefresh);
                                                                } else {
                                                                    refreshLayout.setRefreshing(false);
                                                                    Toast.makeText(mActivity, "error", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });

                                                        return;
                                                    } else {
                                                        refreshView(isRefresh);
                                                        return;
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        isRegister = true;
                                        refreshView(isRefresh);
                                    }
                                }

                            }
                        });

                    } else if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView(isRefresh);
                            }
                        });
                    } else {
                        Toast.makeText(mActivity, "error", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Set by configGridLayoutManager or configFlowLayoutManager. The scroll listeners read its
     * item count, and setLayoutColumn changes its span count after configuration changes.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Runs on the UI thread because initContent can be reached from network callbacks. It hands
     * the section to the two helpers, shows the refill bar and point count when the section has
     * "iapAct" info, and shows the option button to the section's owner alone. It then installs a
     * grid manager for indexed sections or a staggered one otherwise, using the span count current
     * at this moment.
     */
    public void configLayoutManager() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomBarHelper.setEvent(sectionEvent);
                if (sectionEvent.hasTransferInfo("iapAct")) {
                    contentView.findViewById(R.id.refall_layout).setVisibility(View.VISIBLE);
                    // The point count is fetched from the current user's profile with the refresh
                    // flag set, and written to the label on the UI thread once it returns.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            super.callback(event);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    points.setText(event.Points + " " + getString(R.string.linglongpoints));
                                }
                            });
                        }
                    });
                    refall.setText(sectionEvent.getTransferInfo("iapText"));
                    refall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar.make(mActivity.getWindow().getDecorView(), R.string.refill_info, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
                searchOptionBarHelper.setEvent(sectionEvent);
                // Compares the primitive values; comparing the two Long objects with == would test
                // identity, not equal ids.
                if (sectionEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    optionMenuBtn.setVisibility(View.VISIBLE);
                }
                if (sectionEvent.hasTransferInfo("hasIndex")) {
                    configGridLayoutManager();
                } else {
                    configFlowLayoutManager();
                }

                listView.setLayoutManager(mLayoutManager);
                listView.setAdapter(listAdapter);

            }
        });

    }

    /**
     * Grid layout for sections with "hasIndex" info. Pages load when the last visible position
     * reaches the item count minus one while scrolling down. Example: 12 items give total 11; once
     * position 11 is visible and dy > 0, item 10 is read, and a null item sets the foot to state 2
     * with no request, while any other item calls loadMore("11").
     */
    public void configGridLayoutManager() {
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),
                column + orientWeight);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // dy > 0 limits paging to downward scrolls, so settling at the bottom or scrolling
                // back up does not start a request.
                int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                int total = mLayoutManager.getItemCount() - 1;
                if (lastVisibleItem >= total && dy > 0) {
                    if (!isLoadMore) {
                        Entry entry = listAdapter.getItem(total - 1);
                        if (entry != null && entry instanceof Chat) {
                            loadMore(String.valueOf(total));
                        } else if (entry == null) {
                            isLoadMore = false;
                            footView.setLoading(2);
                        } else {
                            loadMore(String.valueOf(total));

                        }
                    }
                }
            }
        });
        setIndexSlideBar();
        mLayoutManager = gridLayoutManager;
    }

    /**
     * Staggered layout for sections without "hasIndex". Its trigger is one row earlier than the
     * grid's: total is the item count minus two, and the offset sent is total + 1. Example: 12
     * items give total 10; once the furthest visible position is 10 or more while scrolling down,
     * item 10 is checked and loadMore("11") runs if it is not null.
     */
    public void configFlowLayoutManager() {
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(column + orientWeight, StaggeredGridLayoutManager.VERTICAL);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Each span reports its own last visible position, so the furthest one across all
                // spans decides whether the end of the list is near.
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
                int lastVisibleItem = findMax(lastVisibleItems);
                int total = mLayoutManager.getItemCount() - 2;
                if (lastVisibleItem >= total && dy > 0) {
                    if (!isLoadMore) {
                        Entry entry = listAdapter.getItem(total);
                        if (entry != null && entry instanceof Chat) {
                            loadMore(String.valueOf(total + 1));
                        } else if (entry == null) {
                            isLoadMore = false;
                            footView.setLoading(2);
                        } else {
                            loadMore(String.valueOf(total + 1));

                        }
                    }

                }
            }

            // The array length equals the span count, which is at least one, so reading element 0
            // before the loop is in range.
            private int findMax(int[] lastPositions) {
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }
        });
        mLayoutManager = layoutManager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        registerEos(false);
    }

    /**
     * Sections whose StartUp is 83 ignore the landscape weight and keep the base column count.
     * Example: column 2 with orientWeight 1 gives 3 spans normally and 2 spans for StartUp 83.
     * Nothing happens before a layout manager is installed.
     */
    private void setLayoutColumn() {
        int col = sectionEvent != null && sectionEvent.StartUp == 83 ? column
                : column + orientWeight;
        if (mLayoutManager != null) {
            if (mLayoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) mLayoutManager).setSpanCount(col);
            } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(col);
            }
        }
    }

    /**
     * Adds the sticky-header decoration once, and has it drop its cached headers whenever the
     * adapter reports a full data change. Unless the section style is "53", it also rebuilds the
     * letter index bar on each call, removing the previous bar first so only one stays on screen.
     * The refresh layout's parent must be a RelativeLayout, since the bar is placed at its right
     * edge, centred vertically and 50 pixels wide.
     */
    private void setIndexSlideBar() {
        if (mActivity != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (headersDecor == null) {
                        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter.getStickyHeaderAdapter());
                        listView.addItemDecoration(headersDecor);
                        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                            @Override
                            public void onChanged() {
                                headersDecor.invalidateHeaders();
                            }
                        });
                    }
                    if (!"53".equals(sectionEvent.getTransferInfo("Style"))) {
                        RelativeLayout parent = (RelativeLayout) refreshLayout.getParent();
                        if (indexBar != null) {
                            parent.removeView(indexBar);
                        }
                        indexBar = new IndexSliderBar(mActivity);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        parent.addView(indexBar, layoutParams);

                        // While a letter is touched, scans the adapter from the top and scrolls to
                        // the first Chat whose t_Spell, upper-cased, starts with that letter.
                        // Releasing the touch does nothing, and no match leaves the scroll
                        // position unchanged. The scan matches the list order because indexed
                        // lists are sorted by t_Spell in configContent and loadMore.
                        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
                            @Override
                            public void onTouchLetterChange(boolean isTouch, String s) {
                                if (!isTouch) {
                                    return;
                                }
                                for (int i = 0; i < listAdapter.getItemCount(); i++) {
                                    if (listAdapter.getItem(i) instanceof Chat &&
                                            sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") &&
                                            ((Chat) listAdapter.getItem(i)).t_Spell.toUpperCase().startsWith(s)) {
                                        listView.scrollToPosition(i);
                                        return;
                                    }
                                }
                            }
                        });
                    }

                }
            });
    }

    /**
     * On success the fetched tab replaces tabEvent and tabId. On failure tabId becomes 0, which is
     * what stops loadData from calling loadTab again, because its check needs a positive id with a
     * missing tab event.
     */
    private void loadTab(final boolean isRefresh) {
        EventProxy.getInstance().getEvent(tabId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    tabEvent = event;
                    tabId = event.ID;
                } else {
                    tabId = 0L;
                }
                registerEos(isRefresh);
            }
        });
    }

    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints event) {
        if (!event.isUpdatePoints) {
            fishFlag++;
        }
    }

    public void refreshView(final boolean isRefresh) {
        //load itemList data
        if (TextUtils.isEmpty(command)) {
            mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
            loadData(isRefresh);
        } else if (command.startsWith(":@")) {
            String accountStoryId = command.replace(":@", "");
            if (TextUtils.isEmpty(accountStoryId)) {
                mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                loadData(isRefresh);
            } else if (Util.isLong(accountStoryId)) {
                // A failed profile fetch falls back to the configured account, so loadData runs in
                // every case.
                UserProxy.getInstance().getProfile(Long.valueOf(accountStoryId), new EventCallback() {
                    @Override
                    public void callback(Event pvkEvent) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && pvkEvent != null) {
                                    mAccountName = pvkEvent.LastName;
                                    loadData(isRefresh);
                                } else {
                                    mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                                    loadData(isRefresh);
                                }
                            }
                        });
                    }
                });

            } else {
                mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                loadData(isRefresh);
            }
        } else {
            mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
            loadData(isRefresh);
        }

    }

    private void loadData(final boolean isRefresh) {
        // When a tab id was given but its event is not loaded yet, the tab is fetched first.
        // loadTab then re-enters through registerEos, so this method runs again with tabEvent set,
        // or with tabId cleared when the tab fetch failed.
        if (tabId != null && tabId > 0 && tabEvent == null) {
            loadTab(isRefresh);
            return;
        }
        // Normally sectionEvent is already set by registerEos. This fetch covers the case where it
        // is still null, and the error code "99" is what shows the logout error layout.
        if (sectionEvent == null) {
            EventProxy.getInstance().getEvent(sectionId, isRefresh, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null && mActivity != null) {
                                initContent(event, isRefresh);

                            } else if ("99".equals(error)) {
                                errorLayout.setVisibility(View.VISIBLE);
                                refreshLayout.setRefreshing(false);
                            } else {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            });
        } else {
            initContent(sectionEvent, isRefresh);
        }
        // Cleared right away, before any asynchronous fetch above returns, so a change reported in
        // the meantime sets the flag again for the next resume.
        needRefresh = false;
    }

    /**
     * Applies the section event to the whole screen: column count, layout manager, style, tile
     * width, host notification, header rows (ads, autoplay, map or cover pager, menus, side lists,
     * team channels, search bar), and finally the first content page. It runs again on every
     * refresh, rebuilding the header objects from the current event.
     */
    private void initContent(Event event, final boolean isRefresh) {
        sectionEvent = event;
        listAdapter.setMainEvent(sectionEvent);

        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else {
            // A numeric "Column" value sets the base column count, and screens of 6.8 inches or
            // more get one extra column. Example: "Column" 2 on an 8-inch tablet gives 3.
            String col = sectionEvent.getTransferInfo("Column");
            if (!TextUtils.isEmpty(col) && Util.isInteger(col))
                column = Integer.parseInt(col);
            if (mActivity != null && SystemUtil.getScreenInch(mActivity) >= 6.8) {
                column += 1;
            }
        }

        // The layout manager must exist before setLayoutColumn and the instanceof check below,
        // which both read mLayoutManager.
        configLayoutManager();

        String styleStr = sectionEvent.getTransferInfo("Style");
        if (!TextUtils.isEmpty(styleStr) && Util.isInteger(styleStr)) {
            style = Integer.parseInt(styleStr);
            listAdapter.setStyle(style);
        }
        setLayoutColumn();


        // Grid tiles take the full screen width. Staggered tiles split the shorter screen side
        // across the spans. Example: 1080x1920 in portrait with column 2 gives 1080 / 2 = 540.
        if (mLayoutManager instanceof GridLayoutManager) {
            tileWidth = SystemUtil.getScreenWidth(mActivity);
            listAdapter.setTileWidth(tileWidth);
        } else {
            int height = SystemUtil.getScreenHeight(mActivity);
            int width = SystemUtil.getScreenWidth(mActivity);
            int min = width < height ? width : height;

            tileWidth = min / (column + orientWeight);
            listAdapter.setTileWidth(tileWidth);
        }

        // Lets the two host activities that track the loaded event update themselves from it.
        if (mActivity != null) {
            if (mActivity instanceof ContentListActivity) {
                ((ContentListActivity) mActivity).eventLoaded(sectionEvent);
            } else if (mActivity instanceof VerifyCenterActivity) {
                ((VerifyCenterActivity) mActivity).eventLoaded(sectionEvent);
            }
        }

        jfyToggleBar.setData(sectionEvent);
        configAds();
        // An autoplay strip is built when the section has "iPlay" or "nagList" info.
        if (sectionEvent.hasTransferInfo("iPlay") || sectionEvent.hasTransferInfo("nagList")) {
            configAutoplay(sectionEvent);
        }
        // A valid location with a positive radius puts a map at the top. Otherwise topInfo is
        // replaced by the section's address, or by the tab's address when the section has none,
        // overriding the TOP_INFO argument, and the cover pager is built for every section except
        // 1464317.
        if (Util.validateLocation(sectionEvent.getLat(), sectionEvent.getLng())
                && sectionEvent.Radius != null && sectionEvent.Radius > 0) {
            configMap(sectionEvent);
        } else {
            topInfo = sectionEvent.Address;
            if (TextUtils.isEmpty(topInfo) && tabEvent != null)
                topInfo = tabEvent.Address;
            if (sectionEvent.ID != 1464317L) {
                configTopPanel(sectionEvent, isRefresh);
            }
        }

        String kMenuStr = null, kMenu2Str = null;
        // Menu ids come from the channel keys when present, else from the plain keys. Values that
        // are not longs leave the current id as it was.
        if (sectionEvent.hasTransferInfo("kMenuChannel")) {
            kMenuStr = sectionEvent.getTransferInfo("kMenuChannel");
        } else {
            kMenuStr = sectionEvent.getTransferInfo("kMenu");
        }
        if (sectionEvent.hasTransferInfo("kMenuChannel2")) {
            kMenu2Str = sectionEvent.getTransferInfo("kMenuChannel2");
        } else {
            kMenu2Str = sectionEvent.getTransferInfo("kMenu2");
        }
        if (kMenuStr != null && Util.isLong(kMenuStr)) {
            categoryId = Long.parseLong(kMenuStr);
        }
        if (kMenu2Str != null && Util.isLong(kMenu2Str)) {
            categoryId2 = Long.parseLong(kMenu2Str);
        }

        // Falls back to the tab's menu keys only when the section gave no positive id. The id is
        // reset to null first, so an unparsable tab value leaves no menu. Example: a section
        // without menu keys and a tab with kMenu "123" gives categoryId 123.
        if ((categoryId == null || categoryId == 0) && tabEvent != null) {
            kMenuStr = tabEvent.getTransferInfo("kMenu");
            categoryId = null;
            if (kMenuStr != null && Util.isLong(kMenuStr)) {
                categoryId = Long.parseLong(kMenuStr);
            }
        }

        if ((categoryId2 == null || categoryId2 == 0) && tabEvent != null) {
            kMenu2Str = tabEvent.getTransferInfo("kMenu2");
            categoryId2 = null;
            if (kMenu2Str != null && Util.isLong(kMenu2Str)) {
                categoryId2 = Long.parseLong(kMenu2Str);
            }
        }

        // A numeric "lMenu" value adds a side list to the adapter, except inside
        // ContentListActivity.
        String lMenu = sectionEvent.getTransferInfo("lMenu");
        if (!TextUtils.isEmpty(lMenu) && Util.isLong(lMenu)) {
            if (!(mActivity instanceof ContentListActivity)) {
                configLMenu(lMenu, isRefresh);
            }
        }

        // Each of the three team ids is parsed on its own, and a missing or non-numeric one is
        // skipped by its catch. The array passed on can hold zero to three ids, in the order chat,
        // bot, stream.
        if (sectionEvent.StartUp == 35 && mActivity instanceof EventTimelineActivity) {
            List<Long> tempLongList = new ArrayList<>();
            try {
                tempLongList.add(Long.parseLong(sectionEvent.getTransferInfo("TeamChatId")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                tempLongList.add(Long.parseLong(sectionEvent.getTransferInfo("TeamBotId")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                tempLongList.add(Long.parseLong(sectionEvent.getTransferInfo("TeamStreamId")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            configTeamChannel(tempLongList.toArray(new Long[tempLongList.size()]));
        }

        // Titles come from the channel title keys when the channel id key exists, else from the
        // plain title keys, and fall back to the tab's plain title when empty.
        String kMenuTitle = sectionEvent.hasTransferInfo("kMenuChannel") ? sectionEvent.getTransferInfo("kMenuChannelTitle") : sectionEvent.getTransferInfo("kMenuTitle");
        if (TextUtils.isEmpty(kMenuTitle) && tabEvent != null) {
            kMenuTitle = tabEvent.getTransferInfo("kMenuTitle");
        }
        String kMenu2Title = sectionEvent.hasTransferInfo("kMenuChannel2") ? sectionEvent.getTransferInfo("kMenuChannelTitle2") : sectionEvent.getTransferInfo("kMenuTitle2");
        if (TextUtils.isEmpty(kMenu2Title) && tabEvent != null) {
            kMenu2Title = tabEvent.getTransferInfo("kMenuTitle2");
        }
        // A category menu is built only for a positive id, a menu style other than "4", and a host
        // other than ContentListActivity.
        if (categoryId != null && categoryId > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) &&
                !(mActivity instanceof ContentListActivity))
            configKMenu(sectionEvent, kMenuTitle, isRefresh);
        if (categoryId2 != null && categoryId2 > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle2")) &&
                !(mActivity instanceof ContentListActivity))
            configKMenu2(sectionEvent, kMenu2Title, isRefresh);

        // Sections with "localconstellation" info get a search row in the list.
        if (sectionEvent.hasTransferInfo("localconstellation")) {
            configSearch(sectionEvent);
        }

        //load content

        configContent(sectionEvent, isRefresh);
    }

    private void configAds() {
        // isADSVisible is read only here, so setAdsVisible takes effect on the next initContent
        // pass. Each container is shown and filled when the section enables it, and hidden
        // otherwise.
        if (isADSVisible && sectionEvent != null && adsProxy != null) {
            if (sectionEvent.isTopAdsVisible()) {
                topAdsContainer.setVisibility(View.VISIBLE);
                adsProxy.insertAds(mActivity, topAdsContainer, 2);
            } else {
                topAdsContainer.setVisibility(View.GONE);
            }
            if (sectionEvent.isBottomAdsVisible()) {
                bottomAdsContainer.setVisibility(View.VISIBLE);
                adsProxy.insertAds(mActivity, bottomAdsContainer, 2);
            } else {
                bottomAdsContainer.setVisibility(View.GONE);
            }
        }
    }

    private void configAutoplay(final Event event) {
        // The strip becomes the adapter's autoplay row. For style "53" its button opens the
        // photo-message view on this section; otherwise it starts autoplay over the ids of the
        // rows loaded at the time of the click.
        autoplay = new AutoplayView(mActivity);
        autoplay.getContentView();
        autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("53".equals(event.getTransferInfo("Style"))) {
                    IbaaPhotoMessageFragment.show(mActivity, event.ID, null, null, IbaaPhotoMessageFragment.AUTOPLAY_CHANNELID);
                } else {
                    AutoPlayActivity.goPlay(mActivity, getChatDataIds());
                }
            }
        });
        //init
        listAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
        listAdapter.autoplayobject.contentView = autoplay.getContentView();
        autoplay.setData(event);

    }

    private MapTopView mapTopView;

    private void configTopPanel(final Event event, final boolean isRefresh) {

        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) ||
                !TextUtils.isEmpty(topInfo)) {
            topViewPager = new TopViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenWidth(mActivity)));
            topViewPager.getContentView();
            listAdapter.topObject = new MainListAdapter.TopObject();
            listAdapter.topObject.contentView = topViewPager.getContentView();
        }
        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) ||
                !TextUtils.isEmpty(topInfo)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topViewPager.setData(new ArrayList<Entry>());
                }
            });
        }

        if (!TextUtils.isEmpty(topInfo)) {
            if (topInfo.startsWith("event://")) {
                String eventIdStr = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(eventIdStr)) {
                    // When the linked event has "latest" or "autoPlay" info, its entries are
                    // fetched with the ":" command and shown in the pager; otherwise the linked
                    // event alone is shown. If the fetch fails, only the section's own cover is
                    // shown, and only when it is visible.
                    EventProxy.getInstance().getEvent(Long.valueOf(eventIdStr), isRefresh, new EventCallback() {
                        @Override
                        public void callback(final Event coverEvent) {
                            if (ret == 1 && coverEvent != null) {
                                if (coverEvent.hasTransferInfo("latest") ||
                                        coverEvent.hasTransferInfo("autoPlay")) {
                                    EventProxy.getInstance().command(Long.valueOf(eventIdStr), ":", null, null, isRefresh, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        List<Entry> topEventList = new ArrayList<>();
                                                        topEventList.addAll(getAll());
                                                        // When the command returns no entries, the linked
                                                        // event itself is shown. It takes the section's
                                                        // cover when the section's FromID is 0.
                                                        if (topEventList.size() == 0) {
                                                            if (event.FromID == 0L) {
                                                                coverEvent.CoverUrl = event.CoverUrl;
                                                            }
                                                            topEventList.add(coverEvent);
                                                        }
                                                        topViewPager.setData(topEventList);
                                                        listAdapter.notifyDataSetChanged();
                                                    }
                                                });

                                            }
                                        }
                                    });

                                } else {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<Entry> topEventList = new ArrayList<>();
                                                topEventList.add(coverEvent);
                                                topViewPager.setData(topEventList);
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        });

                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                                    final Event fEvent = new Event();
                                    fEvent.CoverUrl = event.CoverUrl;
                                    final List<Entry> topEventList = new ArrayList<>();
                                    topEventList.add(fEvent);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(topEventList);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });

                                }
                            }
                        }
                    });
                }
            } else if (topInfo.startsWith("chat://")) {
                // Shows the single chat named in topInfo. A failed fetch leaves the pager empty.
                String chatIdStr = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(chatIdStr)) {
                    ChatProxy.getInstance().getChat(Long.valueOf(chatIdStr), new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && chat != null) {
                                        List<Entry> topEventList = new ArrayList<>();
                                        topEventList.add(chat);
                                        topViewPager.setData(topEventList);
                                        listAdapter.notifyDataSetChanged();

                                    }
                                }
                            });
                        }
                    });
                }
            } else if (topInfo.startsWith("room://")) {
                String roomIdStr = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(roomIdStr)) {
                    final Long roomId = Long.parseLong(roomIdStr);
                    // Runs the ":" command on event 1037556 and looks for the like whose FromID
                    // equals the room id. A match lacking an AudioUrl gets the section's cover URL
                    // in that field. With no match the section event itself is shown, and on a
                    // failed command the pager stays empty.
                    EventProxy.getInstance().command(1037556L, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                Like ll = null;
                                for (Like l : likes) {
                                    if (l.FromID.equals(roomId)) {
                                        ll = l;
                                        break;
                                    }
                                }
                                final List<Entry> roomEntryList = new ArrayList<>();
                                if (ll != null) {
                                    if (TextUtils.isEmpty(ll.AudioUrl)) {
                                        ll.AudioUrl = event.CoverUrl;
                                    }
                                    roomEntryList.add(ll);
                                } else {
                                    roomEntryList.add(event);
                                }

                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(roomEntryList);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } else if (topInfo.startsWith("#autoplay")) {
                //show autoplay
                final List<Entry> autoplayEventList = new ArrayList<>();
                // The list was just created, so the section event is always the single pager page
                // here.
                if (autoplayEventList.size() == 0) {
                    autoplayEventList.add(event);
                }
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            topViewPager.setData(autoplayEventList);
                            listAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }

        } else {
            // With no topInfo, a visible cover becomes a one-page pager made from a bare Event
            // that carries only the cover URL.
            if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                final Event fEvent = new Event();
                fEvent.CoverUrl = event.CoverUrl;
                final List<Entry> topEventList = new ArrayList<>();
                topEventList.add(fEvent);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topViewPager.setData(topEventList);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }


    }

    private void configMap(final Event event) {
        // The map view is created once and reused on later refreshes. It is handed the state from
        // onCreate and gets its lifecycle calls from onResume, onPause, onLowMemory,
        // onSaveInstanceState and onDestroy. Its height is a third of the screen height, e.g. 1920
        // / 3 = 640.
        if (mapTopView == null)
            mapTopView = new MapTopView(mActivity, (SystemUtil.getScreenHeight(mActivity) / 3), savedInstanceState);
        mapTopView.setHeight(SystemUtil.getScreenHeight(mActivity) / 3);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapTopView.setData(event);
                mapTopView.getContentView();
                listAdapter.mapObject = new MainListAdapter.MapObject();
                listAdapter.mapObject.contentView = mapTopView.getContentView();
            }
        });
    }

    private void configKMenu(final Event event, String title, final boolean isRefresh) {
        // These transfer values must be integers; Integer.parseInt is not guarded here. A style
        // above 100 builds the view class named by the customize package plus
        // ".kmenu.CustomizeKMenu" and the style, e.g. style 105 ends in "CustomizeKMenu105"; lower
        // styles use CategoryView.
        int style = event.hasTransferInfo("kMenuStyle") ? Integer.parseInt(event.getTransferInfo("kMenuStyle"))
                : event.hasTransferInfo("kMenuChannelStyle") ? Integer.parseInt(event.getTransferInfo("kMenuChannelStyle")) : 0;
        if (style > 100) {
            kMenuView = CustomizeFactory.createKMenu(mActivity, customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView = new CategoryView(mActivity);
        }
        // kMenuColumn is stored on the field, while the second menu keeps its column count in a
        // local.
        this.kMenuColumn = event.hasTransferInfo("kMenuColumn") ? Integer.parseInt(event.getTransferInfo("kMenuColumn"))
                : event.hasTransferInfo("kMenuChannelColumn") ? Integer.parseInt(event.getTransferInfo("kMenuChannelColumn")) : 1;
        int kMenuMenuStyle = event.hasTransferInfo("kMenuMenuStyle") ? Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"))
                : 0;
        kMenuView.setStyle(style);
        kMenuView.setKmenuMenuStyle(kMenuMenuStyle);
        kMenuView.getContentView();//init
        kMenuView.setCount(kMenuColumn);
        kMenuView.getContentView();
        kMenuView.setTitle(title);
        listAdapter.kMenuObject = new MainListAdapter.KMenuObject();
        listAdapter.kMenuObject.contentView = kMenuView.getContentView();

        //get category data
        EventProxy.getInstance().getEvent(categoryId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The category event decides the source. With "onChain" info, up to 999
                        // rows are read from its contract for the current account; otherwise its
                        // entries come from the ":" command and are also saved to the local cache
                        // under the key built from the "getLocalKmenu" parameter.
                        if (ret == 1 && event != null
                                && event.hasTransferInfo("onChain")) {
                            PersistStorage infos = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                            String pvk = infos.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            ChainUtil.getList(mAccountName, null, pvk,
                                    event.getTransferInfo("onChain"), event.StartUp, event.Radius, event.Rank,
                                    event.hasTransferInfo("onChainStyle") ? event.getTransferInfo("onChainStyle") : "",
                                    isRefresh, "60", "0", 999, new ChainListCallback() {
                                        @Override
                                        public void callback(boolean isSucess, List<Chat> chatList) {
                                            if (isSucess) {
                                                List<Entry> list = new ArrayList<>();
                                                list.addAll(chatList);
                                                kMenuView.setData(list);
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                        } else {
                            EventProxy.getInstance().command(categoryId, ":", null, null, isRefresh, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<NameValue> params = NameValue.list();
                                                params.add(new NameValue("getLocalKmenu", "localKmenu"));
                                                String key = ChainUtil.getCacheKey(params);
                                                // Reads the existing cache row for that key, which
                                                // can be null, and passes it with the new relations
                                                // to DaoCore.saveCacheItem.
                                                Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
                                                List<Entry> list = getAll();

                                                List<Relation> relationList = new ArrayList<>();
                                                Gson gson = new Gson();
                                                // Each entry is stored as its Gson JSON form wrapped
                                                // in a Relation.
                                                for (Entry entry : list) {
                                                    relationList.add(DaoCore.parseRelation(2, gson.toJson(entry), 60000l));
                                                }

                                                DaoCore.saveCacheItem(key, cache, relationList, 60000l);
                                                kMenuView.setData(list);
                                                listAdapter.notifyDataSetChanged();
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
    }

    private void configKMenu2(Event event, String title, boolean isRefresh) {
        // Built like configKMenu's menu but from the keys ending in 2. Its data always comes from
        // the ":" command on categoryId2, with no chain read and no caching.
        int style = event.hasTransferInfo("kMenuStyle2") ? Integer.parseInt(event.getTransferInfo("kMenuStyle2"))
                : event.hasTransferInfo("kMenuChannelStyle2") ? Integer.parseInt(event.getTransferInfo("kMenuChannelStyle2")) : 0;
        if (style > 100) {
            kMenuView2 = CustomizeFactory.createKMenu(mActivity, customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView2 = new CategoryView(mActivity);
        }
        int kMenuColumn2 = event.hasTransferInfo("kMenuColumn2") ? Integer.parseInt(event.getTransferInfo("kMenuColumn2"))
                : event.hasTransferInfo("kMenuChannelColumn2") ? Integer.parseInt(event.getTransferInfo("kMenuChannelColumn2")) : 1;
        int kMenuMenuStyle2 = event.hasTransferInfo("kMenuMenuStyle2") ? Integer.parseInt(event.getTransferInfo("kMenuMenuStyle2"))
                : 0;
        kMenuView2.setStyle(style);
        kMenuView2.setKmenuMenuStyle(kMenuMenuStyle2);
        kMenuView2.getContentView();//init
        kMenuView2.setCount(kMenuColumn2);
        kMenuView2.getContentView();
        kMenuView2.setTitle(title);

        listAdapter.kMenuObject2 = new MainListAdapter.KMenuObject2();
        listAdapter.kMenuObject2.contentView = kMenuView2.getContentView();

        //get category data
        EventProxy.getInstance().command(categoryId2, ":", null, null, isRefresh, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            kMenuView2.setData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private void configTeamChannel(final Long[] teamIds) {
        // Fires one event fetch per id and keeps each result in its own slot, so the channels keep
        // id order whatever order the replies come in. An empty array starts no fetches and
        // inserts nothing.
        final Event[] teamChannelsEvent = new Event[teamIds.length];
        final AtomicInteger finishedNum = new AtomicInteger(0);
        for (int i = 0; i < teamIds.length; i++) {
            EventProxy.getInstance().getEvent(teamIds[i], new EventCallback() {
                @Override
                public void callback(Event event) {
                    finishedNum.set(finishedNum.get() + 1);
                    if (ret == 1 && event != null) {
                        teamChannelsEvent[index] = event;
                    }
                    // Only the callback that brings the count to the number of ids inserts the
                    // channels; failed fetches leave null slots, which are skipped.
                    if (finishedNum.get() == teamIds.length && mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Entry> list = new ArrayList<>();
                                for (Event teamChannel : teamChannelsEvent) {
                                    if (teamChannel == null) continue;
                                    // The "t_lmenu" tag marks these events as inserted side rows,
                                    // and configSearch leaves tagged events out of the search
                                    // list.
                                    teamChannel.TransferInfo = teamChannel.TransferInfo + teamChannel.TransferInfo + " #t_lmenu";
                                    list.add(teamChannel);
                                }
                                listAdapter.insertData(list);
                            }
                        });

                    }
                }
            });
        }

    }

    private void loadKeySearch(final String text, String searchKey, String profileId) {
        // Three search kinds. "localUser" with a profile id searches users; "localConstellation"
        // keeps the entries whose id equals text parsed as a long, so text must be numeric; any
        // other key searches local stories first.
        PersistStorage infos =
                PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        final String pvk = infos.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (searchKey.equals("localUser")
                && !TextUtils.isEmpty(profileId)) {
            ChainUtil.searchUser(profileId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk,
                    text, searchKey, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                listAdapter.setSearchData(getAll(), text);
                                footView.setLoading(2);
                                isLoadMore = false;
                            }
                        }
                    });
        } else if (searchKey.equals("localConstellation")) {
            ChainUtil.searchlocalConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, new CommandCallback() {

                @Override
                public void callback() {
                    super.callback();
                    List<Entry> entries = new ArrayList<>();
                    if (ret == 1) {
                        for (int i = 0; i < getAll().size(); i++) {
                            if (getAll().get(i).getId() == Long.parseLong(text))
                                entries.add(getAll().get(i));
                        }

                        listAdapter.setSearchData(entries, text);
                        footView.setLoading(2);
                        isLoadMore = false;
                    }
                }
            });
        } else {
            ChainUtil.searchLocalStory(AppConfiguration.get().EOS_ACCOUNT_NAME, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (getAll().size() > 0) {
                            // setSearchData reports whether the local results gave any rows; when
                            // they did, the search ends here, otherwise the API search below runs.
                            boolean hasNoEmpty = listAdapter.setSearchData(getAll(), text);
                            if (hasNoEmpty) {
                                footView.setLoading(2);
                                isLoadMore = false;
                                return;
                            }
                        }
                        // The fallback sends mBound as text and a limit of 10000 to the profile
                        // contract, and shows whatever it returns with the same text filter.
                        ChainUtil.searchApi(AppConfiguration.get().profileContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk,
                                mBound + "", 10000, searchKey, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            listAdapter.setSearchData(getAll(), text);
                                            footView.setLoading(2);
                                            isLoadMore = false;
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    private void configLMenu(String lMenuId, final boolean isRefresh) {
        // Only briefcase events fill a side list. Their "iCMD" command is run, or ":" when none is
        // set, and the resulting entries are inserted into the adapter.
        EventProxy.getInstance().getEvent(Long.parseLong(lMenuId), isRefresh, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    if (event.isBriefcase()) {
                        String cmd = event.getTransferInfo("iCMD");
                        if (TextUtils.isEmpty(cmd)) cmd = ":";// ":" is the default command
                        EventProxy.getInstance().command(event.ID, cmd, null, null, isRefresh, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final List<Entry> list = getAll();
                                            // Style "2" packs the entries into groups of four,
                                            // e.g. 10 entries give groups of 4, 4 and 2. Every
                                            // entry is cast to Event here, so this style expects
                                            // the command to return events.
                                            if (sectionEvent.hasTransferInfo("lmenustyle") && "2".equals(sectionEvent.getTransferInfo("lmenustyle"))) {
                                                List<Entry> groupList = new ArrayList<>();
                                                MainListAdapter.EventGroup currentGroup = null;
                                                for (Entry e : list) {
                                                    if (currentGroup == null || currentGroup.events.size() >= 4) {
                                                        currentGroup = new MainListAdapter.EventGroup();
                                                        currentGroup.events = new ArrayList<>();
                                                        groupList.add(currentGroup);
                                                    }
                                                    currentGroup.events.add((Event) e);
                                                }
                                                listAdapter.insertData(groupList);
                                            } else {
                                                // In the plain style each Event is tagged "#t_lmenu"
                                                // so configSearch skips it; other entries are
                                                // inserted untagged.
                                                for (Entry e : list) {
                                                    if (e instanceof Event) {
                                                        ((Event) e).TransferInfo = ((Event) e).TransferInfo + "#t_lmenu";
                                                    }
                                                }
                                                listAdapter.insertData(list);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void configContent(final Event event, final boolean isRefresh) {
        // idList starts empty, so nameList is "[]" unless one of the branches below adds account
        // names.
        JSONArray idList = new JSONArray();
        nameList = idList.toString();
        PersistStorage infos =
                PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        final String pvk = infos.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Kind one: a positive category id, Radius 10 and "onChainAccount" equal to "kMenu". The
        // section's account list is then the set of accounts behind the category menu, and the
        // first page is read only after that list has been built.
        if (categoryId != null && categoryId > 0 && event.Radius == 10 && event.hasTransferInfo("onChainAccount")
                && event.getTransferInfo("onChainAccount").equals("kMenu")
        ) {
            EventProxy.getInstance().getEvent(categoryId, new EventCallback() {
                @Override
                public void callback(final Event categoryEvent) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && categoryEvent != null
                                    && categoryEvent.hasTransferInfo("onChain")) {
                                ChainUtil.getList(mAccountName, null, pvk,
                                        categoryEvent.getTransferInfo("onChain"), categoryEvent.StartUp, categoryEvent.Radius, categoryEvent.Rank,
                                        categoryEvent.hasTransferInfo("onChainStyle") ? categoryEvent.getTransferInfo("onChainStyle") : "",
                                        isRefresh, "60", "0", 999, new ChainListCallback() {
                                            @Override
                                            public void callback(boolean isSucess, List<Chat> chatList) {
                                                if (isSucess) {
                                                    // Each category row's m_LastName becomes one account
                                                    // name. A failed category read leaves the list
                                                    // empty, and the page is still requested.
                                                    for (int i = 0; i < chatList.size(); i++) {
                                                        idList.put(chatList.get(i).m_LastName);
                                                    }
                                                }
                                                nameList = idList.toString();
                                                // Section 2091354 reads the profile contract; others
                                                // read the contract name from the arguments. The
                                                // first page starts at offset "0" and holds at most
                                                // ten rows.
                                                ChainUtil.getList(mAccountName, nameList, pvk,
                                                        (event.getId() == 2091354l) ? AppConfiguration.get().profileContractId : mContractName, event.StartUp,
                                                        event.Radius, event.Rank,
                                                        categoryEvent.hasTransferInfo("onChainStyle") ? categoryEvent.getTransferInfo("onChainStyle") : "",
                                                        isRefresh, event.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60",
                                                        "0", 10, new ChainListCallback() {
                                                            @Override
                                                            public void callback(boolean isSucess, List<Chat> chatList) {
                                                                refreshLayout.setRefreshing(false);

                                                                if (isSucess) {
                                                                    // Indexed sections are sorted by t_Spell, ignoring
                                                                    // case, so the index bar's first-match scroll lands
                                                                    // on the right letter.
                                                                    if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex")
                                                                            && chatList.size() > 0) {
                                                                        Collections.sort(chatList, new Comparator<Chat>() {
                                                                            @Override
                                                                            public int compare(Chat chat1, Chat chat2) {
                                                                                return chat1.t_Spell.compareToIgnoreCase(chat2.t_Spell);
                                                                            }
                                                                        });
                                                                    }
                                                                    listAdapter.setChatData(chatList);
                                                                } else {
                                                                    Toast.makeText(mActivity, "error", Toast.LENGTH_SHORT).show();
                                                                }

                                                            }
                                                        });
                                            }
                                        });

                            } else {
                                // A category without "onChain" info loads the section with the
                                // empty name list "[]".
                                nameList = idList.toString();
                                ChainUtil.getList(mAccountName, nameList, pvk,
                                        (event.getId() == 2091354l) ? AppConfiguration.get().profileContractId : mContractName, event.StartUp,
                                        event.Radius, event.Rank,
                                        categoryEvent != null && categoryEvent.hasTransferInfo("onChainStyle") ? categoryEvent.getTransferInfo("onChainStyle") : "",
                                        isRefresh, event.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60",
                                        "0", 10, new ChainListCallback() {
                                            @Override
                                            public void callback(boolean isSucess, List<Chat> chatList) {
                                                refreshLayout.setRefreshing(false);

                                                if (isSucess) {
                                                    if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && chatList.size() > 0) {
                                                        Collections.sort(chatList, new Comparator<Chat>() {
                                                            @Override
                                                            public int compare(Chat chat1, Chat chat2) {
                                                                return chat1.t_Spell.compareToIgnoreCase(chat2.t_Spell);
                                                            }
                                                        });
                                                    }
                                                    listAdapter.setChatData(chatList);
                                                } else {
                                                    Toast.makeText(mActivity, "error", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });
                            }
                        }
                    });


                }
            });
        } else {
            // Kind two: names come from "onChainAccount" itself, split on commas. Example:
            // "acct1,acct2" gives ["acct1","acct2"], a value without commas gives a one-name list,
            // and no value gives "[]".
            if (event.hasTransferInfo("onChainAccount") && !event.getTransferInfo("onChainAccount").equals("kMenu")) {
                String id = event.getTransferInfo("onChainAccount");
                if (id.contains(",")) {
                    String nameArray[] = id.split(",");
                    for (String name : nameArray) {
                        idList.put(name);
                    }
                } else {
                    idList.put(id);
                }
            }

            nameList = idList.toString();
            // Every callback of the three first-page reads stops the refresh spinner and replaces
            // the adapter's rows; a failure shows a toast and keeps the old rows.
            ChainUtil.getList(mAccountName, nameList, pvk,
                    (event.getId() == 2091354l) ? AppConfiguration.get().profileContractId : mContractName, event.StartUp,
                    event.Radius, event.Rank,
                    event.hasTransferInfo("onChainStyle") ? event.getTransferInfo("onChainStyle") : "",
                    isRefresh, event.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60",
                    "0", 10, new ChainListCallback() {
                        @Override
                        public void callback(boolean isSucess, List<Chat> chatList) {
                            refreshLayout.setRefreshing(false);

                            if (isSucess) {
                                if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && chatList.size() > 0) {
                                    Collections.sort(chatList, new Comparator<Chat>() {
                                        @Override
                                        public int compare(Chat chat1, Chat chat2) {
                                            return chat1.t_Spell.compareToIgnoreCase(chat2.t_Spell);
                                        }

                                    });
                                }
                                listAdapter.setChatData(chatList);
                            } else {
                                Toast.makeText(mActivity, "error", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }
    }

    public void loadTag(String tag) {
        // Runs a tag search with no option-bar parameters.
        loadTag(tag,null);
    }

    /**
     * A tag search always reads the first page from offset "0", without the refresh flag, and
     * replaces the current list. It reads the section's own accounts and contract; the chain's list
     * takes no tag or query, and a typed search filters the rows through the adapter's text filter.
     */
    public void loadTag(String tag, List<NameValue> values) {
        PersistStorage infos = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);

        String pvk = infos.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // sectionEvent must already be loaded, since its id is read before any null check.
        ChainUtil.getList(mAccountName, nameList, pvk, (sectionEvent.getId() == 2091354l) ? AppConfiguration.get().profileContractId : mContractName, sectionEvent.StartUp,
                sectionEvent.Radius, sectionEvent.Rank, sectionEvent.hasTransferInfo("onChainStyle") ? sectionEvent.getTransferInfo("onChainStyle") : "",
                false, "60", "0", 10, new ChainListCallback() {
                    @Override
                    public void callback(boolean isSucess, List<Chat> chatList) {
                        if (isSucess) {
                            if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && chatList.size() > 0) {
                                Collections.sort(chatList, new Comparator<Chat>() {
                                    @Override
                                    public int compare(Chat chat1, Chat chat2) {
                                        return chat1.t_Spell.compareToIgnoreCase(chat2.t_Spell);
                                    }

                                });
                            }
                            listAdapter.setChatData(chatList);

                            // Sets the foot to state 3 after rows arrive, to state 2 for an empty
                            // result and to state 1 on failure, the same states loadMore uses, and
                            // clears isLoadMore in each case. The refresh spinner is left alone.
                            if (chatList.size() > 0) {
                                footView.setLoading(3);
                                isLoadMore = false;
                            } else {
                                footView.setLoading(2);
                                isLoadMore = false;
                            }
                        } else {
                            footView.setLoading(1);
                            isLoadMore = false;
                        }
                    }
                });
    }

    private void configSearch(final Event event) {
        // Puts the search bar at adapter position 1. Submitting text runs loadTag, and typing
        // filters the loaded rows through the adapter.
        searchView = new SearchView(mActivity);
        searchView.getContentView();
        listAdapter.searchObject = new MainListAdapter.SearchObject();
        listAdapter.searchObject.position = 1;
        listAdapter.searchObject.contentView = searchView.getContentView();

        searchView.config(event, new SearchView.Callback() {
            @Override
            public void clickCallback(boolean isSpeech) {

                List<Entry> events = new ArrayList<Entry>();
                // Collects the content rows of the seven listed types, leaving out events tagged
                // "t_lmenu" by configLMenu or configTeamChannel, and hands them to the search
                // screen as its starting data.
                for (Entry entry : listAdapter.list) {
                    if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo
                            || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz || entry instanceof Geo) {
                        if ((entry instanceof Event) && ((Event) entry).hasTransferInfo("t_lmenu")) continue;
                        events.add(entry);
                    }
                }

                // Section 1464317 searches under event 1037556; any other section searches under
                // its own id.
                Long searchEventId = sectionId == 1464317l ? 1037556l : sectionId;
                if (isSpeech) {
                    SearchActivity.speech(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), searchEventId, events);
                } else {
                    SearchActivity.search(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), searchEventId, events);
                }

            }

            @Override
            public void textCallback(String text) {
                loadTag(text);
            }

            @Override
            public void changedCallback(String text) {
                listAdapter.setTextFilter(text);
            }
        });
    }

    private SearchView searchView;

    public void loadMore(String lastId) {
        // Without a section event, or when freeClaimType is 100, paging stops at once with foot
        // state 2.
        if (sectionEvent == null || AppConfiguration.get().freeClaimType == 100) {
            isLoadMore = false;
            footView.setLoading(2);
            return;
        }
        // isLoadMore is set before the request, so scroll events during the wait do not start a
        // second page. The foot shows state 0 until the reply comes.
        isLoadMore = true;
        footView.setLoading(0);
        PersistStorage infos =
                PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        String pvk = infos.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Uses the same account names, contract and style as the first page, starting at the
        // offset from the scroll listener, with the refresh flag off and ten rows per page.
        ChainUtil.getList(mAccountName, nameList, pvk,
                (sectionEvent.getId() == 2091354l) ? AppConfiguration.get().profileContractId : mContractName, sectionEvent.StartUp,
                sectionEvent.Radius, sectionEvent.Rank,
                sectionEvent.hasTransferInfo("onChainStyle") ? sectionEvent.getTransferInfo("onChainStyle") : "",
                false, sectionEvent.hasTransferInfo("autoPlay") ? sectionEvent.getTransferInfo("autoPlay") : "60",
                lastId, 10, new ChainListCallback() {
                    @Override
                    public void callback(boolean isSucess, List<Chat> chatList) {
                        refreshLayout.setRefreshing(false);

                        if (isSucess) {
                            if (chatList.size() > 0) {
                                // Sorting covers the new page alone. The appended rows are added
                                // after the existing rows and not merged into their order.
                                if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex")
                                        && chatList.size() > 0) {
                                    Collections.sort(chatList, new Comparator<Chat>() {
                                        @Override
                                        public int compare(Chat chat1, Chat chat2) {
                                            return chat1.t_Spell.compareToIgnoreCase(chat2.t_Spell);
                                        }

                                    });
                                }
                                // A non-empty page is appended and the foot set to state 3; an
                                // empty page sets state 2, a failure sets state 1, and every path
                                // clears isLoadMore.
                                listAdapter.appendChatData(chatList);

                                footView.setLoading(3);
                                isLoadMore = false;
                            } else {

                                footView.setLoading(2);
                                isLoadMore = false;
                            }
                        } else {
                            footView.setLoading(1);
                            isLoadMore = false;
                        }
                    }
                });
    }

    @Override
    public long[] getChatDataIds() {
        // Returns null before onCreateView has created the adapter.
        if (listAdapter != null)
            return listAdapter.getDataIds();
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the bottom bar helper, whose actions can start activities that
        // report back here.
        if (bottomBarHelper != null) {
            bottomBarHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setAdsVisible(boolean isADSVisible) {
        // Only stored here; configAds reads it during the next initContent pass, and ads already
        // inserted stay in place.
        this.isADSVisible = isADSVisible;
    }

}
