/*
 * Shows one section's list and rebuilds it from the section event's transfer info each time it
 * loads. onViewCreated calls refreshView, which loads the section (and first the tab, when only
 * its id is known), then sets columns, layout manager, tile width and optional header views on
 * MainListAdapter before fetching content through configContent or configComment. Scrolling near
 * the end calls loadMore, which appends the next page while isLoadMore blocks overlapping
 * requests. The fragment is on the Otto bus from onCreate to onDestroy, and bus events mark it
 * stale, reload it or play streams through a static MediaPlayer or the layout's IjkVideoView.
 * Proxy callbacks hand their view work to the UI thread with runOnUiThread or listView.post,
 * mostly after checking getActivity().
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.broadcastreceiver.FishAlarm;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChangedRecommendEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.events.SearchChanged;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.events.broadcast.RadioStationEvent;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.fragments.split.SelectCateroyEvent;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.ChannelDescriptionView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.Form60View;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.view.timeline.MapTopView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.garmeren.module.linglongcat.catahanimotions.DiamondAnimationPopup;
import com.garmeren.module.linglongcat.catahanimotions.FishAnimationPopup;
import com.garmeren.module.linglongcat.events.PopFishEvent;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Implements EventFragment through getCurrentEvent, ChatIdsFragment through getChatDataIds and
 * ADSViewController through setAdsVisible. The public event fields let host code read the section,
 * tab, geocode and command the fragment is using.
 */
public class SectionFragment extends Fragment implements EventFragment, ChatIdsFragment, ADSViewController {
    private static final String TAG = "SectionFragment";

    /**
     * Read from the SECTION_EVENT_ID argument in onCreate; section loads, content commands, tag
     * commands and load-more requests are all issued against this id.
     */
    public Long sectionId;
    public Long tabId;
    public Long tabEventId;
    /**
     * Null until the first successful refreshView callback. Several bus handlers return early
     * while it is null, and most config methods read it without a null check, so they must only
     * run after a load.
     */
    public Event sectionEvent;
    /**
     * Either passed in by a tab factory or loaded by loadTab. It supplies fallback kMenu, kMenu2,
     * title and Address values when the section lacks them.
     */
    public Event tabEvent;
    /**
     * Sent with content, tag and load-more commands. When the section's iCMD starts with ':&' and
     * no geocode was given, it is filled with the configured lat and lng joined by a comma.
     */
    public String geocode;
    /**
     * Current list command. loadTag stores it with a leading ':', configContent replaces it when
     * it is empty, ':' or a keyword is active, and loadMore reuses it for further pages.
     */
    public String command;
    /**
     * Channel id of the first k-menu. It starts as the CATEGORY_EVENT_ID argument (0 when absent)
     * and each load can replace it with a numeric kMenuChannel or kMenu value.
     */
    public Long categoryId;
    /**
     * Channel id of the second k-menu, filled like categoryId from the '2'-suffixed keys. It
     * starts at 0, so no second menu is built until a load supplies an id.
     */
    public Long categoryId2 = 0L;
    /**
     * Tab id that SearchChanged events are matched against, besides the tab event's own id.
     */
    private Long searchTabId;
    public String topInfo;

    private FontTextView refillBtn;
    private CardView refillCard;
    private IndexSliderBar indexBar;
    private JfyToggleBar jfyToggleBar;
    private TopViewPager topViewPager;
    private AutoplayView autoplay;
    private Form60View form60View;
    private SearchView searchView;
    private MapTopView mapTopView;
    private ChannelDescriptionView channelDescriptionView;
    private KMenuView kMenuView;
    private KMenuView kMenuView2;
    private FootView footView;
    private Event jMenuEvent;
    private MainListAdapter listAdapter;
    private View contentView;
    private View errorLayout;
    private View errorBtn;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private TimelineBottomBarHelper bottomBarHelper;
    private EventActionBarHelper actionBarHelper;
    private TimelineSearchOptionBarHelper searchOptionBarHelper;

    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;

    private Bundle savedInstanceState;

    private SharedPreferences sharedPreferences;
    private FontTextView pointsText;
    private ImageView pointsImage;

    private TabFragment.OnTabEventLoaded onTabEventLoadedListener;
    /**
     * Base span count, from the Column transfer info or 1; orientWeight is added on top in
     * landscape.
     */
    int column = 1;
    /**
     * Extra spans added in landscape; 0 in portrait, in single-line mode and for timeline
     * sections.
     */
    int orientWeight = 0;
    /**
     * Numeric Style transfer value last passed to the adapter; stays -1 until a numeric Style
     * arrives.
     */
    int style = -1;
    /**
     * Multiplier for the landscape extra span. onCreate reads it, so it must be set before
     * onCreate runs to affect the first layout.
     */
    int offsetWeight = 1;
    /**
     * Width in pixels given to the adapter for each tile, recomputed on every load and rotation.
     */
    int tileWidth;
    /**
     * Column count for the first k-menu; the second menu keeps its count in a local.
     */
    int kMenuColumn = 1;
    /**
     * Flag of the last ZorroEvent that reached the playing branch; onDestroy reads it to decide on
     * the adapter holder cleanup.
     */
    int flag = 0;
    /**
     * Set by loadMore and cleared on every completion path of loadMore, loadTag and loadKeySearch,
     * so scroll listeners do not start a second page request while one is pending.
     */
    private boolean isLoadMore = false;
    /**
     * Set by whenEntryChanged so that onResume reloads once; refreshView clears it.
     */
    private boolean needRefresh = false;
    /**
     * From the SINGLE_LINE argument or a timeline section; when true the landscape extra span is
     * dropped.
     */
    private boolean mSingleLine = false;
    /**
     * Changed through setAdsVisible; configAds and whenSetListData do nothing while it is false.
     */
    private boolean isADSVisible = true;
    /**
     * When true, each loaded non-empty list is also posted as a SetCategoryEntriesEvent for this
     * section.
     */
    private boolean shouldNotifyContentList = false;

    private String searchKeyword;

    /**
     * Static, so one audio player is shared by every instance of this fragment. playzorrolive
     * starts and stops it, and the localERA content route stops it after each load.
     */
    private static MediaPlayer player;
    private IjkVideoView mVideoView;
    private View optionMenuBtn;

    private StickyRecyclerHeadersDecoration headersDecor;
    private String customizeStylePackage;
    private AdsProxy adsProxy;

    /**
     * irc, ircInterval and ircMax are parsed in refreshView for StartUp 81 sections and handed to
     * the animation popups; they stay null or 0 when that parse does not run.
     */
    private Long irc;
    private Long ircInterval;
    private int ircMax;

    /**
     * Used both for the receiver's IntentFilter and for the repeating alarm's broadcast, so the
     * receiver hears the alarm only while the two match.
     */
    public static String ACTION_ALARM = "com.garmeren.livebox.action_alarm";
    /**
     * Set only by the shop factory. It is passed to the adapter, and when true the repeating alarm
     * is not scheduled.
     */
    private boolean isShop = false;
    /**
     * Item id passed with isShop to the adapter; 0 unless the shop factory set it.
     */
    private Long fishId = 0L;
    private IntentFilter mIntentFilter = null;
    /**
     * Registered once per instance in refreshView and unregistered in onDestroy only when it was
     * created.
     */
    private FishAlarm fishAlarm = null;
    /**
     * Copy of the 'fishFlag' preference; it is written as false after the alarm is scheduled, so
     * later loads skip scheduling.
     */
    private boolean fishFlag = true;
    private FishAnimationPopup popup;
    /**
     * Sent as a string to ChainUtil.searchApi; no code in this class assigns it after
     * initialisation.
     */
    private int mBound = -1;
    /**
     * Counter that limits receiver registration to once per instance: it is 1 before the first
     * registration and 2 after.
     */
    private int fishFlag1 = 1;

    public SectionFragment() {
    }

    /**
     * Factory for a section with an optional top panel reference and starting category. Null
     * optional values are left out of the bundle, so onCreate reads them as null or 0.
     * sectionEventId must not be null because putLong unboxes it.
     */
    public static SectionFragment getInstance(Long sectionEventId, String topInfo, Integer categoryEventId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventId);
        if (topInfo != null) {
            args.putString("TOP_INFO", topInfo);
        }
        if (categoryEventId != null) {
            args.putLong("CATEGORY_EVENT_ID", categoryEventId);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab factory. The tab event is kept on the instance and only its id goes into the bundle,
     * stored as both the tab id and the search tab id. When the fragment is recreated from its
     * arguments, tabEvent is null but the tab id is not, so refreshView reloads the tab through
     * loadTab.
     */
    public static SectionFragment getInstance(Long sectionEventId, Event tabEvent) {
        SectionFragment fragment = new SectionFragment();
        fragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventId);
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
            args.putLong("SEARCH_TAB_ID", tabEvent.ID);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the tab factory, plus an initial list command that configContent uses instead of the
     * section's iCMD while it is neither empty nor ':'.
     */
    public static SectionFragment getInstance(Long sectionEventId, String command, Event tabEvent) {
        SectionFragment fragment = new SectionFragment();
        fragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventId);
        if (command != null) {
            args.putString("COMMAND", command);
        }
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
            args.putLong("SEARCH_TAB_ID", tabEvent.ID);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Search factory: searchTabId is always written, so it must not be null, while geocode and
     * command are optional.
     */
    public static SectionFragment getInstance(Long sectionEventId, String geocode, String command, Long searchTabId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventId);
        args.putLong("SEARCH_TAB_ID", searchTabId);
        if (geocode != null) {
            args.putString("GEOCODE", geocode);
        }
        if (command != null) {
            args.putString("COMMAND", command);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shop factory: isShop and fishId are set on the instance rather than in the bundle, so they
     * do not survive recreation from arguments.
     */
    public static SectionFragment getInstance(Long sectionEventId, String geocode, String command,boolean isShop,Long fishId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventId);
        if (geocode != null) {
            args.putString("GEOCODE", geocode);
        }
        if (command != null) {
            args.putString("COMMAND", command);
        }
        fragment.isShop = isShop;
        fragment.fishId = fishId;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null until the section event has loaded.
     */
    @Override
    public Event getCurrentEvent() {
        return sectionEvent;
    }

    public void setOffsetWeight(int offsetWeight) {
        this.offsetWeight = offsetWeight;
    }

    /**
     * When set, every successful non-empty content load posts its entries on the bus for this
     * section id.
     */
    public void setShouldNotifyContentList(boolean shouldNotifyContentList) {
        this.shouldNotifyContentList = shouldNotifyContentList;
    }

    /**
     * Reads the arguments, sets the initial landscape extra span and registers on the bus. Missing
     * long arguments come back from the Bundle as 0, so tabId 0 means no tab and categoryId 0
     * means no category.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Package name used by configKMenu and configKMenu2 to build customised menu classes when
        // a style is above 100.
        customizeStylePackage = SystemUtil.getApplicationMetaData(getContext(), "customize_package");

        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        topInfo = getArguments().getString("TOP_INFO");
        categoryId = getArguments().getLong("CATEGORY_EVENT_ID");
        geocode = getArguments().getString("GEOCODE");
        command = getArguments().getString("COMMAND");
        searchTabId = getArguments().getLong("SEARCH_TAB_ID");
        mSingleLine = getArguments().getBoolean("SINGLE_LINE");
        // Landscape adds offsetWeight extra spans unless single-line mode is on; for example
        // column 2 and offsetWeight 1 give 3 spans, while portrait keeps 2.
        Configuration configuration = getResources().getConfiguration();
        int ot = configuration.orientation;
        if (ot == Configuration.ORIENTATION_LANDSCAPE) {
            if (sectionId != 1037556 || sectionId != 1037556) {
                orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
            } else {
                orientWeight = 0;
            }
        } else {
            orientWeight = 0;
        }

        // Kept for configMap, which creates the MapTopView later inside a load callback and needs
        // the saved map state then.
        this.savedInstanceState = savedInstanceState;

        // Bus events can arrive before onCreateView or the first load, so several handlers check
        // sectionEvent or listAdapter before acting.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps bus handlers from touching views while the rest of the
        // teardown runs.
        EventBus.getBus().unregister(this);
        if (mapTopView != null) {
            mapTopView.onDestroy();
        }

        if (adsProxy != null) {
            adsProxy.destroy();
            adsProxy = null;
        }

        // The holder cleanup runs only when the configured APP name is a suffix of 'livezorro' and
        // the last playing ZorroEvent had flag 1.
        if ("livezorro".endsWith(AppConfiguration.get().APP) && flag == 1) {
            listAdapter.getHolder().unregister();
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }

        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        // fishAlarm is only non-null after refreshView registered it with this activity, so this
        // matches that registration.
        if(fishAlarm != null){
            getActivity().unregisterReceiver(fishAlarm);
            fishAlarm.unRegister();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapTopView != null) {
            mapTopView.onResume();
        }
        if (autoplay != null) {
            autoplay.onResume();
        }

        // Applies a reload that whenEntryChanged requested while the fragment was not visible.
        if (needRefresh) {
            refreshView(true);
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }

        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view needs the fragment lifecycle forwarded to it: resume, pause, low memory,
        // saved state and destroy each reach MapTopView when it exists.
        if (mapTopView != null) {
            mapTopView.onPause();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapTopView != null) {
            mapTopView.onLowMemory();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapTopView != null) {
            mapTopView.onSaveInstanceState(outState);
        }
    }

    @Subscribe
    public void whenEntryChanged(EntryChangedEvent event) {
        // An entry event that arrives before the first load is ignored.
        if (sectionEvent == null) {
            return;
        }
        // The reload waits for onResume: it is requested when the changed entry is this section,
        // or when this section is the configured profile section, which reloads on any entry
        // change.
        if (event.eventId.longValue() == sectionEvent.ID) {
            needRefresh = true;
        } else if (sectionEvent.getId().longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            needRefresh = true;
        }
    }

    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent event) {
        if (sectionEvent != null && sectionEvent.ID == 1037556) {
            refreshView(true);
        }
    }

    /**
     * Room deletion reloads the same fixed room channel section as an update does.
     */
    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent event) {
        if (sectionEvent != null && sectionEvent.ID == 1037556) {
            refreshView(true);
        }
    }

    /**
     * A new room reloads only the fragment whose section id equals the room's channel id.
     */
    @Subscribe
    public void whenNewRoom(NewRoomEvent event) {
        if (event.channelId == sectionId) {
            refreshView(true);
        }
    }

    /**
     * A recommendation change reloads only the configured profile section.
     */
    @Subscribe
    public void whenRecommendChanged(ChangedRecommendEvent event) {
        if (sectionEvent != null && sectionEvent.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            refreshView(true);
        }
    }

    /**
     * Forwards a category choice to the adapter only for the channel named in the event; before
     * the section or adapter exist the event is dropped.
     */
    @Subscribe
    public void whenSelectCategory(SelectCateroyEvent event) {
        if (sectionEvent == null) {
            return;
        }

        if (listAdapter != null) {
            if (event.relativeChannelId.longValue() == sectionEvent.ID.longValue()) {
                listAdapter.selectCategory(event.category);
            }
        }
    }

    @Subscribe
    public void whenSearchChanged(SearchChanged changed) {
        if (sectionEvent == null) {
            return;
        }

        // Matches either the stored search tab id or the tab event's id. The keyword is kept, so
        // configContent builds the command ':' + keyword, e.g. 'cats' gives ':cats', unless
        // dynActurl takes precedence.
        if ((searchTabId != null && changed.tabId.equals(searchTabId)) || (tabEvent != null && changed.tabId.equals(tabEvent.getId()))) {
            searchKeyword = changed.text;
            refreshView(true);
        }
    }

    /**
     * Subscribes the user to a topic when the data event names this section and ads are visible.
     * Every check below returns without a request, so only a Like category of the four listed
     * types whose AccountID is the negated OriginalID gets through.
     */
    @Subscribe
    public void whenSetListData(SetListDataEvent event) {
        if (event.relativeChannelId.longValue() == sectionId.longValue() && isADSVisible) {
            if (event.category == null || !(event.category instanceof Like)) {
                return;
            }

            Like category = (Like) event.category;
            if (category.Type != 65 && category.Type != 64 && category.Type != 68 && category.Type != 69) {
                return;
            }

            // Example: OriginalID 42 passes only with AccountID -42.
            if (category.AccountID != -category.OriginalID) {
                return;
            }

            // Sends ':+' for the category with refresh true; the callback's result code picks
            // which snackbar is shown.
            LikeProxy.getInstance().getLike(sectionId, category.ID, ":+", true, new LikeCallback() {

                @Override
                public void callback(Like like) {
                    if (getActivity() == null) {
                        return;
                    }

                    // ret is the callback's result code; 1 shows the subscribed message and any
                    // other value the failure text.
                    if (ret == 1) {
                        Snackbar.make(listView, "You have subscribed this topic.", Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(listView, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Plays or stops a stream for a ZorroEvent. Flag -1 uses the shared static MediaPlayer for
     * audio; any other flag uses the layout's IjkVideoView and broadcasts the url. listAdapter and
     * mVideoView are used without checks, so events must arrive after onCreateView.
     */
    @Subscribe
    public void playzorrolive(final ZorroEvent ev) {
        // && binds tighter than ||, so this reads as (another follow id and flag -1) or follow id
        // 0. Either case clears every row's state, stops the audio and posts a stopped
        // RadioStationEvent.
        if (ev.followID != sectionId && ev.flag == -1 || ev.followID == 0) {
            for (int i = 0; i < listAdapter.list.size(); i++) {
                listAdapter.list.get(i).state = 0;
            }
            if (ev.followID == 0) {
                // Follow id 0 also clears the playing id held in AppConfiguration.
                AppConfiguration.get().isPlayingID = 0L;
            }
            listAdapter.notifyDataSetChanged();

            if (player != null && player.isPlaying()) {
                player.stop();
                player.reset();
            }
            EventBus.getBus().post(new RadioStationEvent(false, ev.followID));
            return;
        }

        // Stored so onDestroy can check the last playing flag.
        flag = ev.flag;
        if (ev.flag == -1) {
            if (player == null) {
                player = new MediaPlayer();
            }
            // A running stream is stopped and reset first, since MediaPlayer accepts setDataSource
            // only in its idle state, which reset returns it to.
            if (player.isPlaying()) {
                player.stop();
                player.reset();
            }
            if (ev.isPlay) {
                try {
                    // prepareAsync returns at once; playback starts in the prepared listener, and
                    // only then is the playing RadioStationEvent posted with the follow id.
                    player.setDataSource(ev.url);
                    player.prepareAsync();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            player.start();
                            EventBus.getBus().post(new RadioStationEvent(true, ev.followID));
                        }
                    });
                } catch (IOException e) {
                    // A data source that cannot be opened is only logged; no stopped event is
                    // posted for it.
                    e.printStackTrace();
                }
            } else {
                player.stop();
                player.reset();
                EventBus.getBus().post(new RadioStationEvent(false, ev.followID));
            }
            // The completion listener handles a stream ending by itself: it clears the playing id,
            // redraws the rows, resets the player and posts a stopped event.
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppConfiguration.get().isPlayingID = 0L;
                        listAdapter.notifyDataSetChanged();
                        player.stop();
                        player.reset();
                        EventBus.getBus().post(new RadioStationEvent(false, ev.followID));
                    }
                });
            }
        } else {
            // A playing video view is stopped and released before the new path is set.
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
                mVideoView.release(true);
            }
            // Loads the native player libraries before the view is used; loadLibrariesOnce makes
            // repeated calls do nothing after the first.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            mVideoView.setVideoPath(ev.url);
            // Returning true reports every playback error to the view as handled.
            mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });
            // The 'sendBroad' broadcast carries the playing url under 'name', or the literal
            // 'name' when playback stops. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach apps in the
            // stopped state.
            Intent intent = new Intent();
            intent.setAction("sendBroad");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if (ev.isPlay) {
                // Urls containing '.mp3' use the Android player backend; all others use the ijk
                // backend.
                if (ev.url.contains(".mp3")) {
                    mVideoView.setAndroidPlayer();
                } else {
                    mVideoView.setIjkPlayer();
                }
                mVideoView.start();
                intent.putExtra("name", ev.url);
            } else {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                intent.putExtra("name", "name");
            }
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Any chat list refresh request reloads the whole section.
     */
    @Subscribe
    public void RefreshChatItem(RefreshChatItemListEvent event) {
        refreshView(true);
    }

    /**
     * Type 1 removes the matching chat from the adapter without a network call; types 0 and 2
     * reload the section; other types do nothing. Type 1 reads listAdapter.list, so it needs the
     * adapter to exist.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 1) {
            if (listAdapter.list != null && listAdapter.list.size() > 0) {
                Chat chat = null;
                // Stops at the first chat with the same ID, so only one copy is removed.
                for (Entry item : listAdapter.list) {
                    if (item instanceof Chat) {
                        chat = (Chat) item;
                        if (chat.ID.longValue() == event.chat.ID.longValue()) {
                            listAdapter.deleteItem(chat);
                            break;
                        }

                    }
                }
            }
        } else if (event.type == 2) {
            refreshView(true);
        } else if (event.type == 0) {
            refreshView(true);
        }
    }

    /**
     * Recomputes spans and tile width after a rotation. Timeline sections stay at one column in
     * both orientations; others get the landscape extra span unless single-line mode is on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
            } else {
                orientWeight = 0;
            }
        }

        if (topViewPager != null) {
            topViewPager.redraw();
        }

        if (kMenuView != null) {
            kMenuView.redraw();
        }

        if (kMenuView2 != null) {
            kMenuView2.redraw();
        }

        // Applies the new span count to whichever layout manager is installed.
        setLayoutColumn();

        // localStory tiles divide the shorter screen side by the spans, so their size does not
        // change with orientation; e.g. 1080 x 1920 with column 2 and orientWeight 1 gives 1080 /
        // 3 = 360 px.
        if (sectionEvent != null && sectionEvent.hasTransferInfo("localStory")) {
            int screenHeight = SystemUtil.getScreenHeight(getActivity());
            int screenWidth = SystemUtil.getScreenWidth(getActivity());
            tileWidth = (screenWidth < screenHeight ? screenWidth : screenHeight) / (column + orientWeight);
        } else {
            tileWidth = SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight);
        }
        listAdapter.setTileWidth(tileWidth);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the layout, wires the fixed controls and creates the adapter and helpers; data
     * loading starts in onViewCreated, after these views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_section, container, false);

        // The toggle bar's chosen tag becomes a new list command through loadTag.
        jfyToggleBar = contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });

        refillBtn = contentView.findViewById(R.id.action_re);
        refillCard = contentView.findViewById(R.id.refill_card);

        pointsText = contentView.findViewById(R.id.point_refale);
        pointsImage = contentView.findViewById(R.id.point_image);

        topAdsContainer = contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = contentView.findViewById(R.id.bottom_ads_container);
        mVideoView = contentView.findViewById(R.id.zorro_videoView);

        // The option menu button is made visible later, in configLayoutManager, only for the
        // section's owner.
        optionMenuBtn = contentView.findViewById(R.id.option_menu_btn);
        optionMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMenuPopup eventMenuPopup = new EventMenuPopup(getActivity(), sectionEvent);
                eventMenuPopup.popupMenu();
            }
        });
        // Makes the button draggable. ACTION_MOVE shifts its bounds by the finger movement and
        // resets the start point; an ACTION_UP more than 200 ms after ACTION_DOWN is consumed so a
        // drag does not also click. Returning false in other cases lets the click listener run.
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
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - mStartTime > 200) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: moving the finger 30 px right adds 30 to left and right alike,
                        // so the width stays the same.
                        v.layout(v.getLeft() + (int) (event.getRawX() - mStartX),
                                v.getTop() + (int) (event.getRawY() - mStartY),
                                v.getRight() + (int) (event.getRawX() - mStartX),
                                v.getBottom() + (int) (event.getRawY() - mStartY));
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;
                }
                return false;
            }
        });

        // Shown when a section load reports error '99'.
        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        // Logs out locally and closes the host activity unless it is MainActivity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(getActivity());

                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });

        listView = contentView.findViewById(R.id.list_view);
        refreshLayout = contentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh reloads with refresh true; each load callback stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView(true);
            }
        });

        // The adapter holds the list data and the optional header objects (top, search, map,
        // k-menus, description, autoplay, form and foot) that the config methods attach later.
        listAdapter = new MainListAdapter(getActivity());
        listAdapter.setCustomizeStylePackage(customizeStylePackage);

        footView = new FootView(getContext());
        footView.getContentView();
        // The foot view's content goes to the adapter once here; loadMore, loadTag and
        // loadKeySearch then set its loading code.
        listAdapter.footObject.contentView = footView.getContentView();
        // The foot view is hidden for one fixed section id; the same id also gets a grid layout,
        // no cover panel and a search header.
        if (sectionId == 1464317) {
            footView.getContentView().setVisibility(View.GONE);
        }

        // Init bottom bar helper.
        bottomBarHelper = new TimelineBottomBarHelper(getActivity(),
                contentView.findViewById(R.id.timeline_bottom_layout),
                listView,
                (AdvancedWebView) contentView.findViewById(R.id.web_container),
                new TimelineBottomBarHelper.OnBottomClickListener() {

                });

        // The search option bar passes a tag plus extra name/value parameters to loadTag.
        searchOptionBarHelper = new TimelineSearchOptionBarHelper(getActivity(),
                contentView.findViewById(R.id.search_option_bar),
                new TimelineSearchOptionBarHelper.OnSearchClickListener() {

                    @Override
                    public void doSearch(String tag, List<NameValue> params) {
                        loadTag(tag, params);
                    }
                });

        //Customize style
        if (AppConfiguration.get().homeStyle == 302 && getActivity() instanceof MainActivity) {
            // Home style 302 inside MainActivity gives the ad container and card rounded corners
            // and margins of 10 dp converted to pixels for the screen density.
            int left = Util.dip2px(getActivity(), 10);
            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.setMargins(0, 0, 0, left);
            topAdsContainer.setLayoutParams(adLayoutParams);

            CardView cardView = contentView.findViewById(R.id.card_layout);
            cardView.setRadius(Util.dip2px(getActivity(), 16));
            cardView.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70_1);
            RelativeLayout.LayoutParams cardLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cardLayoutParams.setMargins(left, 0, left, left);
            cardLayoutParams.addRule(RelativeLayout.BELOW, R.id.timeline_top_layout);
            cardView.setLayoutParams(cardLayoutParams);

            View layoutSection = contentView.findViewById(R.id.layout_section);
            // This padding is in raw pixels, unlike the dp-converted margins above.
            layoutSection.setPadding(0, 16, 0, 16);
            layoutSection.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_90);
        }

        return contentView;
    }

    /**
     * Fetches the section event and uses its cover as the pull-to-refresh background. Picasso's
     * get() blocks, so it runs on a new thread and the drawable is set on the UI thread.
     */
    private void lodeBackground(final View rootView) {
        EventProxy.getInstance().getEvent(sectionId, true, new EventCallback() {
            @Override
            public void callback(Event result) {
                super.callback(result);

                if (getActivity() == null) {
                    return;
                }

                if (ret == 1 && result != null) {
                    // Load the cover off the main thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap;
                            try {
                                // get() throws IOException when the image cannot be loaded; that
                                // is only logged and the background stays as it was.
                                bitmap = Picasso.with(getActivity()).load(result.CoverUrl).get();
                                if (bitmap == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rootView.findViewById(R.id.refresh_pull_down_view).setBackground(new BitmapDrawable(bitmap));
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Runs on the UI thread after each section load. It shows the points row and refill button
     * when the transfer info asks, hands the event to the bar helpers, picks a grid or staggered
     * layout manager and installs it with the adapter.
     */
    public void configLayoutManager() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The points row appears at once, while the balance text is filled when the user's
                // profile arrives.
                if (sectionEvent.hasTransferInfo("showPoints")) {
                    pointsImage.setVisibility(View.VISIBLE);
                    pointsText.setVisibility(View.VISIBLE);
                    if (sectionEvent != null && sectionEvent.hasTransferInfo("priceIcon")) {
                        String priceIcon = sectionEvent.getTransferInfo("priceIcon");
                        // An empty priceIcon falls back to the bundled 'icon_points' image; when
                        // the asset cannot be loaded the current image stays.
                        if (TextUtils.isEmpty(priceIcon))
                            priceIcon = "icon_points";
                        Bitmap bitmap = ImageUtil.loadAssetsImage(getActivity(), priceIcon + ".png");
                        if (bitmap != null) {
                            pointsImage.setImageBitmap(bitmap);
                        }
                    }
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            super.callback(event);
                            if (ret != 1 || event == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pointsText.setText((event.Points + " ") + getString(R.string.linglongpoints));
                                }
                            });
                        }
                    });
                }
                if (sectionEvent.hasTransferInfo("iapAct")) {
                    // Two free-claim types give the refill card rounded corners and margins.
                    if (AppConfiguration.get().freeClaimType == 24 || AppConfiguration.get().freeClaimType == 23) {
                        refillCard.setRadius(Util.dip2px(getActivity(), 15));
                        int left = Util.dip2px(getActivity(), 10);
                        LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(refillCard.getLayoutParams());
                        adLayoutParams.setMargins(left, 16, left, 16);
                        refillCard.setLayoutParams(adLayoutParams);
                    }

                    refillBtn.setVisibility(View.VISIBLE);
                    // The button label comes from iapText, and a tap only shows the refill
                    // information snackbar.
                    refillBtn.setText(sectionEvent.getTransferInfo("iapText"));
                    refillBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar.make(getActivity().getWindow().getDecorView(), R.string.refill_info, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
                bottomBarHelper.setEvent(sectionEvent);
                searchOptionBarHelper.setEvent(sectionEvent);

                // Only the section's owner sees the option menu button.
                if (sectionEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    optionMenuBtn.setVisibility(View.VISIBLE);
                }

                // A grid is used for the fixed section id, team sections, style 34 or 53, StartUp
                // 83 and sections with hasIndex; every other section gets a staggered flow layout.
                if (!(sectionId == 1464317 || sectionEvent.isTeam() || (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style"))) || (sectionEvent.StartUp == 83) || "53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.hasTransferInfo("hasIndex"))) {
                    configFlowLayoutManager();
                } else {
                    configGridLayoutManager();
                }
                // Each load builds a new layout manager and adds a new scroll listener;
                // mLayoutManager is the one setLayoutColumn later adjusts.
                listView.setLayoutManager(mLayoutManager);
                listView.setAdapter(listAdapter);
            }
        });
    }

    /**
     * Builds a grid with column + orientWeight spans, adds a load-more scroll listener and sets up
     * sticky headers and the index bar.
     */
    public void configGridLayoutManager() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), column + orientWeight);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The fixed section, team sections, StartUp 83 and hasIndex sections do not page,
                // so their scrolls return before the position check.
                if (sectionEvent.ID == 1464317 || sectionEvent.isTeam() || sectionEvent.StartUp == 83 || sectionEvent.hasTransferInfo("hasIndex")) {
                    return;
                }
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int count = mLayoutManager.getItemCount() - 1;
                // Style 53 starts loading one item earlier: with 20 items the threshold drops from
                // position 19 to 18.
                if ("53".equals(sectionEvent.getTransferInfo("Style"))) {
                    count -= 1;
                    // dy > 0 restricts loading to downward scrolls, and isLoadMore blocks a second
                    // request while one is pending.
                    if (lastVisibleItemPosition >= count && dy > 0 && !isLoadMore) {
                        loadMore();
                    }
                } else {
                    if (lastVisibleItemPosition >= count && dy > 0 && !isLoadMore) {
                        loadMore();
                    }
                }
            }
        });
        setIndexSlideBar();
        mLayoutManager = layoutManager;
    }

    /**
     * Staggered variant: each span reports its own last visible position and the largest decides.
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
                if (sectionEvent == null) {
                    return;
                }
                // findLastVisibleItemPositions fills one slot per span, so the array is sized by
                // the span count.
                int[] lastItemPositions = layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
                int lastVisibleItemPosition = findMax(lastItemPositions);
                // Loading starts at the second-to-last item; with 20 items, position 18.
                int count = mLayoutManager.getItemCount() - 2;
                if (lastVisibleItemPosition >= count && dy > 0 && !isLoadMore) {
                    loadMore();
                }
            }

            // Returns the largest span position; it expects at least one span.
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

    /**
     * The first load runs with refresh true here, once the views that its callbacks write into
     * exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(true);
    }

    /**
     * Applies the span count to the installed layout manager. The fixed section, team sections and
     * StartUp 83 skip the landscape extra span; e.g. column 2 and orientWeight 1 give 2 spans
     * there and 3 elsewhere.
     */
    private void setLayoutColumn() {
        int spanCount = ((sectionEvent != null && (sectionEvent.ID == 1464317 || sectionEvent.isTeam() || sectionEvent.StartUp == 83))) ? column : column + orientWeight;
        // Before an activity or layout manager exists there is nothing to update, so the call does
        // nothing.
        if (getActivity() == null || mLayoutManager == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLayoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) mLayoutManager).setSpanCount(spanCount);
                } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(spanCount);
                }
            }
        });
    }

    /**
     * Adds sticky headers once per instance and, unless style is 53, rebuilds the letter index bar
     * on the right of the list's parent.
     */
    private void setIndexSlideBar() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The decoration is created only once; its data observer invalidates the headers
                // on every onChanged so they follow reloaded data.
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
                    // The refresh layout's parent is cast to RelativeLayout. The old bar is
                    // removed first, so repeated loads leave one bar.
                    RelativeLayout switchViewParent = (RelativeLayout) refreshLayout.getParent();
                    if (indexBar != null) {
                        switchViewParent.removeView(indexBar);
                    }
                    indexBar = new IndexSliderBar(getActivity());
                    // 50 px wide, wrapping its content, aligned right and centred vertically.
                    RelativeLayout.LayoutParams indexLayoutParams = new RelativeLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indexLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    indexLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    switchViewParent.addView(indexBar, indexLayoutParams);

                    indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
                        @Override
                        public void onTouchLetterChange(boolean isTouch, String s) {
                            if (isTouch) {
                                // Scrolls to the first item whose upper-cased t_Spell starts with
                                // the touched letter: Like items in any section, Chat items only
                                // in StartUp 83 sections. Touching 'M' jumps to the first such
                                // item spelled 'Mango'.
                                for (int i = 0; i < listAdapter.getItemCount(); i++) {
                                    Object o = listAdapter.getItem(i);
                                    if (o instanceof Like && ((Like) o).t_Spell.toUpperCase().startsWith(s)) {
                                        listView.scrollToPosition(i);
                                        break;
                                    } else if (o instanceof Chat && sectionEvent != null && sectionEvent.StartUp == 83 && ((Chat) o).t_Spell.toUpperCase().startsWith(s)) {
                                        listView.scrollToPosition(i);
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the tab event, stores it and calls refreshView again with the same refresh flag;
     * tabEvent is then set, so the section load proceeds. On failure only the spinner stops and
     * the section is not loaded.
     */
    private void loadTab(final boolean refresh) {
        EventProxy.getInstance().getEvent(tabId, new EventCallback() {

            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    tabEvent = event;
                    // tabId is replaced by the loaded event's ID.
                    tabId = tabEvent.ID;
                    refreshView(refresh);
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the spinner, scrolls to the top and reloads; the load callback that finishes stops the
     * spinner.
     */
    public void scrollTopRefresh() {
        refreshLayout.setRefreshing(true);
        listView.smoothScrollToPosition(0);
        refreshView(true);
    }

    /**
     * Loads the section event and rebuilds the screen from its transfer info: alarm setup,
     * columns, layout manager, style, tile width, host notification, header views, k-menus and
     * team channels, then the list content. Error '99' swaps the list for the error layout; other
     * failures only stop the spinner.
     */
    public void refreshView(final boolean refresh) {
        // When a tab id is known but its event is not, the tab is loaded first and then calls back
        // into refreshView once it has loaded.
        if (tabId != null && tabId > 0 && tabEvent == null) {
            loadTab(refresh);
            return;
        }

        // The callback can arrive after the fragment left its activity, so nothing is touched
        // unless getActivity() is set.
        EventProxy.getInstance().getEvent(sectionId, refresh, new EventCallback() {

            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    // The section event is replaced on every successful load, and the adapter gets
                    // it before any header is configured.
                    sectionEvent = event;
                    listAdapter.setMainEvent(sectionEvent);
                    // Alarm and animation setup applies only to StartUp 81 sections that carry
                    // irc.
                    if (sectionEvent.hasTransferInfo("irc") && sectionEvent.StartUp == 81) {
                        final String irc = sectionEvent.getTransferInfo("irc");
                        final String ircMAX = sectionEvent.getTransferInfo("ircMAx");
                        final String ircInterval = sectionEvent.getTransferInfo("ircInterval");

                        // The 'zjl' preferences remember whether the alarm has been scheduled.
                        sharedPreferences = getActivity().getSharedPreferences("zjl",Context.MODE_PRIVATE);
                        fishFlag = sharedPreferences.getBoolean("fishFlag",true);
                        // fishFlag1 is 1 only before the first registration, so later loads of the
                        // same instance do not register a second receiver.
                        if(fishFlag1 == 1) {
                            //注册广播
                            mIntentFilter = new IntentFilter(ACTION_ALARM);
                            fishAlarm = new FishAlarm();
                            getActivity().registerReceiver(fishAlarm, mIntentFilter);
                            fishFlag1 += 1;
                        }
                        // irc, ircInterval and ircMAx are all checked before they are parsed.
                        if (Util.isLong(irc) && ircInterval != null && Util.isLong(ircInterval) && ircMAX != null && Util.isInteger(ircMAX)) {

                            // The parsed values are stored on the UI thread, where
                            // whenUpdateActionBarPoints also reads them.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SectionFragment.this.irc = Long.parseLong(irc);
                                    SectionFragment.this.ircInterval = Long.parseLong(ircInterval);
                                    SectionFragment.this.ircMax = Integer.parseInt(ircMAX);
                                    if (listAdapter != null) {
                                        // The adapter learns whether the list came from the shop
                                        // and which fish id to use.
                                        listAdapter.setIsShop(isShop, fishId);
                                    }

                                    //假如不是从商店界面传过来的数据，就开始闹钟
                                    if (isShop == false && fishFlag == true) {

                                        // Request code 0 with FLAG_UPDATE_CURRENT makes a later
                                        // PendingIntent for the same action match this one, so
                                        // setRepeating replaces the earlier alarm. With
                                        // ircInterval 60 the period is 60 x 1001 = 60060 ms.
                                        Intent mBroadcastIntent = new Intent();
                                        //设置Intent的action值
                                        mBroadcastIntent.setAction(ACTION_ALARM);
                                        //类似activity的启动方式，PendingIntent是Intent的封装类。
                                        PendingIntent mPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, mBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        //获得AlarmManager对象
                                        AlarmManager mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        //设置周期性闹铃，2秒后首次触发，周期为 ircInterval * 1001 毫秒
                                        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 1000, SectionFragment.this.ircInterval * 1001, mPendingIntent);

                                        // Storing false makes later loads, in this or a new
                                        // instance, read fishFlag as false and skip scheduling.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("fishFlag", false);
                                        editor.commit();
                                    }
                                }
                            });
                        }
                    }
                    // Timeline sections force one column with no landscape extra span.
                    if (sectionEvent.hasTransferInfo("timeline")) {
                        column = 1;
                        orientWeight = 0;
                        mSingleLine = true;
                    } else {
                        // The field is reset to 1 before parsing, so a missing or non-numeric
                        // Column value gives one column.
                        SectionFragment.this.column = 1;
                        // This local String shadows the column field, so the field is written
                        // through SectionFragment.this.
                        String column = sectionEvent.getTransferInfo("Column");
                        if (!TextUtils.isEmpty(column) && Util.isInteger(column)) {
                            SectionFragment.this.column = Integer.parseInt(column);
                        }

                        // Large screens (6.8 inches or more) get one more column than the server
                        // asked for. column is reset above, so this adds only once per refresh.
                        if (SystemUtil.getScreenInch(getActivity()) >= 6.8) {
                            SectionFragment.this.column += 1;
                        }
                    }
                    // runOnUiThread runs its work at once on the UI thread and queues it
                    // otherwise; if queued, the checks below still see the previous layout
                    // manager.
                    configLayoutManager();

                    // Only a numeric Style changes the adapter style; otherwise the last value
                    // stays.
                    String style = sectionEvent.getTransferInfo("Style");
                    if (!TextUtils.isEmpty(style) && Util.isInteger(style)) {
                        SectionFragment.this.style = Integer.parseInt(style);
                        listAdapter.setStyle(SectionFragment.this.style);
                    }

                    setLayoutColumn();
                    // Grid layouts get tiles the full screen width; flow layouts divide by the
                    // spans, e.g. 1080 px over 3 spans gives 360 px tiles.
                    if (mLayoutManager instanceof GridLayoutManager) {
                        tileWidth = SystemUtil.getScreenWidth(getActivity());
                        listAdapter.setTileWidth(tileWidth);
                    } else {
                        if (sectionEvent.hasTransferInfo("localStory")) {
                            int screenHeight = SystemUtil.getScreenHeight(getActivity());
                            int screenWidth = SystemUtil.getScreenWidth(getActivity());
                            tileWidth = (screenWidth < screenHeight ? screenWidth : screenHeight) / (column + orientWeight);
                        } else {
                            tileWidth = SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight);
                        }
                        listAdapter.setTileWidth(tileWidth);
                    }

                    if (getActivity() != null) {
                        // Only ContentListActivity and VerifyCenterActivity hosts are told about
                        // the loaded event.
                        if (getActivity() instanceof ContentListActivity) {
                            ((ContentListActivity) getActivity()).eventLoaded(event);
                        } else if (getActivity() instanceof VerifyCenterActivity) {
                            ((VerifyCenterActivity) getActivity()).eventLoaded(event);
                        }
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jfyToggleBar.setData(sectionEvent);
                            }
                        });
                    }

                    // A search header appears for itext, itext2, pickTag or pickCity sections and
                    // for the fixed section id.
                    if (event.hasTransferInfo("itext") || event.hasTransferInfo("itext2") || event.hasTransferInfo("pickTag") || event.hasTransferInfo("pickCity") || event.ID == 1464317) {
                        configSearch(event);
                    }

                    // StartUp 60 sections get the form header.
                    if (event.StartUp == 60) {
                        configForm60(event);
                    }

                    // Ad containers are refreshed on every load.
                    configAds();
                    if (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList")) {
                        configAutoplay(event);
                    }

                    // A valid location with a positive Radius shows the map header in place of the
                    // cover panel. Otherwise topInfo is replaced by the section Address or the
                    // tab's, so the TOP_INFO argument counts only on loads where both are empty.
                    if (Util.validateLocation(event.getLat(), event.getLng()) && event.Radius != null && event.Radius > 0) {
                        configMap(event);
                    } else {
                        topInfo = sectionEvent.Address;
                        if (TextUtils.isEmpty(topInfo) && tabEvent != null) {
                            topInfo = tabEvent.Address;
                        }
                        if (event.ID != 1464317 && !event.hasTransferInfo("hideCover")) {
                            configTopPanel(event, refresh);
                        }
                    }
                    // The description bar is skipped for empty text, text starting with 'system
                    // message' in any case, and home style 302.
                    if (!TextUtils.isEmpty(event.Description) && !event.Description.toLowerCase().startsWith("system message") && AppConfiguration.get().homeStyle != 302) {
                        configDescriptionBar(event);
                    }

                    // kMenuChannel takes precedence over kMenu, and kMenuChannel2 over kMenu2
                    // below.
                    String kMenu;
                    if (event.hasTransferInfo("kMenuChannel")) {
                        kMenu = sectionEvent.getTransferInfo("kMenuChannel");
                    } else {
                        kMenu = sectionEvent.getTransferInfo("kMenu");
                    }


                    String kMenu2;
                    if (event.hasTransferInfo("kMenuChannel2")) {
                        kMenu2 = sectionEvent.getTransferInfo("kMenuChannel2");
                    } else {
                        kMenu2 = sectionEvent.getTransferInfo("kMenu2");
                    }


                    // Only numeric values replace the ids, so a section without one keeps the id
                    // from the previous load or from CATEGORY_EVENT_ID.
                    if (kMenu != null && Util.isLong(kMenu)) {
                        categoryId = Long.parseLong(kMenu);
                    }

                    if (kMenu2 != null && Util.isLong(kMenu2)) {
                        categoryId2 = Long.parseLong(kMenu2);
                    }


                    // Falls back to the tab's kMenu only when the section gave no id; categoryId
                    // is nulled first, so a non-numeric tab value leaves no menu.
                    if ((categoryId == null || categoryId == 0) && tabEvent != null) {
                        kMenu = tabEvent.getTransferInfo("kMenu");
                        categoryId = null;
                        if (kMenu != null && Util.isLong(kMenu)) {
                            categoryId = Long.parseLong(kMenu);
                        }
                    }

                    if ((categoryId2 == null || categoryId2 == 0) && tabEvent != null) {
                        kMenu2 = tabEvent.getTransferInfo("kMenu2");
                        categoryId2 = null;
                        if (kMenu2 != null && Util.isLong(kMenu2)) {
                            categoryId2 = Long.parseLong(kMenu2);
                        }
                    }

                    // A numeric lMenu inserts left-menu entries, except inside
                    // ContentListActivity.
                    String lMenu = sectionEvent.getTransferInfo("lMenu");
                    if (!TextUtils.isEmpty(lMenu) && Util.isLong(lMenu)) {
                        if (!(getActivity() instanceof ContentListActivity)) {
                            configLMenu(lMenu, refresh);
                        }
                    }

                    // For StartUp 35 sections inside EventTimelineActivity, TeamChatId, TeamBotId
                    // and TeamStreamId are parsed one by one, so a missing or bad value is logged
                    // and skipped while the others load.
                    if (sectionEvent.StartUp == 35 && getActivity() instanceof EventTimelineActivity) {
                        List<Long> teamIds = new ArrayList();
                        try {
                            teamIds.add(Long.parseLong(sectionEvent.getTransferInfo("TeamChatId")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            teamIds.add(Long.parseLong(sectionEvent.getTransferInfo("TeamBotId")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            teamIds.add(Long.parseLong(sectionEvent.getTransferInfo("TeamStreamId")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        configTeamChannel(teamIds.toArray(new Long[teamIds.size()]));
                    }

                    // Titles follow the same precedence as the ids, with tab titles used when the
                    // section's are empty.
                    String kMenuTitle;
                    if (event.hasTransferInfo("kMenuChannel")) {
                        kMenuTitle = sectionEvent.getTransferInfo("kMenuChannelTitle");
                    } else {
                        kMenuTitle = sectionEvent.getTransferInfo("kMenuTitle");
                    }

                    if (TextUtils.isEmpty(kMenuTitle)) {
                        if (tabEvent != null) {
                            kMenuTitle = tabEvent.getTransferInfo("kMenuTitle");
                        }
                    }

                    String kMenuTitle2;
                    if (event.hasTransferInfo("kMenuChannel2")) {
                        kMenuTitle2 = sectionEvent.getTransferInfo("kMenuChannelTitle2");
                    } else {
                        kMenuTitle2 = sectionEvent.getTransferInfo("kMenuTitle2");
                    }

                    if (TextUtils.isEmpty(kMenuTitle2)) {
                        if (tabEvent != null) {
                            kMenuTitle2 = tabEvent.getTransferInfo("kMenuTitle2");
                        }
                    }

                    // A k-menu is built only for a positive id, a menu style other than '4' and a
                    // host other than ContentListActivity.
                    if (categoryId != null && categoryId > 0) {
                        if (!"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                            if (!(getActivity() instanceof ContentListActivity)) {
                                configKMenu(event, kMenuTitle, refresh);
                            }
                        }
                    }

                    if (categoryId2 != null && categoryId2 > 0) {
                        if (!"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle2"))) {
                            if (!(getActivity() instanceof ContentListActivity)) {
                                configKMenu2(event, kMenuTitle2, refresh);
                            }
                        }
                    }
                    // commentSource sections list comments instead of content; their load
                    // refreshes when requested or when the user owns the section.
                    if (event.hasTransferInfo("commentSource")) {
                        configComment(event, event.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue() || refresh);
                    } else {
                        configContent(event, refresh);
                    }
                } else if ("99".equals(error)) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });

        // Cleared once the section request is sent; the loadTab path returns earlier and leaves it
        // set until its own refreshView call.
        needRefresh = false;
    }

    /**
     * Shows ads in the top and bottom containers the section enables and hides the others; nothing
     * changes while ads are switched off.
     */
    private void configAds() {
        if (isADSVisible && sectionEvent != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sectionEvent.isTopAdsVisible()) {
                        topAdsContainer.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                    } else {
                        topAdsContainer.setVisibility(View.GONE);
                    }

                    if (sectionEvent.isBottomAdsVisible()) {
                        bottomAdsContainer.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), bottomAdsContainer, 2);
                    } else {
                        bottomAdsContainer.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Builds a new autoplay view on each call and sets the section on it.
     */
    private void configAutoplay(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoplay = new AutoplayView(getActivity());
                autoplay.getContentView();
                autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("53".equals(event.getTransferInfo("Style"))) {
                            IbaaPhotoMessageFragment.show(getActivity(), event.ID, null, null, IbaaPhotoMessageFragment.AUTOPLAY_CHANNELID);
                        } else {
                            // The chat ids are read at click time, so they match what the adapter
                            // holds then.
                            AutoPlayActivity.goPlay(getActivity(), getChatDataIds());
                        }
                    }
                });

                // Home style 302 puts the view in the nag layout; other styles pass it to the
                // adapter as a list header.
                if (AppConfiguration.get().homeStyle == 302) {
                    RelativeLayout nagLayout = contentView.findViewById(R.id.nag_layout);
                    nagLayout.setVisibility(View.VISIBLE);
                    nagLayout.addView(autoplay.getContentView());
                } else {
                    listAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
                    listAdapter.autoplayobject.contentView = autoplay.getContentView();
                }

                autoplay.setData(event);
            }
        });
    }

    /**
     * The form view is created once and reused; later loads only pass the new event.
     * onActivityResult fills its photo and location.
     */
    private void configForm60(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (form60View == null) {
                    form60View = new Form60View(getActivity());
                    form60View.getContentView();
                    listAdapter.form60Object = new MainListAdapter.Form60Object();
                    listAdapter.form60Object.contentView = form60View.getContentView();
                }
                form60View.setEvent(event);
            }
        });
    }

    /**
     * Creates a new search header on each load and registers it with the adapter.
     */
    private void configSearch(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchView = new SearchView(getActivity());
                searchView.getContentView();
                listAdapter.searchObject = new MainListAdapter.SearchObject();
                // itext2 places the search header at adapter position 1.
                if (event.hasTransferInfo("itext2")) {
                    listAdapter.searchObject.position = 1;
                }
                listAdapter.searchObject.contentView = searchView.getContentView();
                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void clickCallback(boolean isSpeech) {
                        // SearchActivity gets only content entries (events, chats, photos,
                        // comments, likes, quizzes and geo), and events tagged t_lmenu are left
                        // out.
                        List list = new ArrayList();
                        for (Entry iEntry : listAdapter.list) {
                            if (iEntry instanceof Event || iEntry instanceof Chat || iEntry instanceof Photo || iEntry instanceof Comment
                                    || iEntry instanceof Like || iEntry instanceof Quiz || iEntry instanceof Geo) {
                                if (iEntry instanceof Event && ((Event) iEntry).hasTransferInfo("t_lmenu")) {
                                    continue;
                                }
                                list.add(iEntry);
                            }
                        }

                        // Searches from the fixed section id run against the fixed room channel id
                        // instead of its own.
                        Long channelId = sectionId == 1464317 ? 1037556L : sectionId;
                        if (isSpeech) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), channelId, list);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), channelId, list);
                        }
                    }

                    @Override
                    public void textCallback(String text) {
                        // Submitted text becomes the list command through loadTag.
                        loadTag(text);
                    }

                    @Override
                    public void changedCallback(String s) {
                        // When the adapter's text filter returns false and the section shows local
                        // chain data, the text is searched with loadKeySearch. The type is
                        // localPhoto, localVideo or localUser, and an empty string for localStory;
                        // onChainSearch, when present, is passed as the account name.
                        if (!listAdapter.setTextFilter(s)) {
                            if (sectionEvent != null && (sectionEvent.hasTransferInfo("localStory") ||
                                    sectionEvent.hasTransferInfo("localPhoto") || sectionEvent.hasTransferInfo("localVideo") ||
                                    sectionEvent.hasTransferInfo("localUser"))) {
                                String tag = "";
                                if (sectionEvent.hasTransferInfo("localPhoto")) {
                                    tag = "localPhoto";
                                } else if (sectionEvent.hasTransferInfo("localVideo")) {
                                    tag = "localVideo";
                                } else if (sectionEvent.hasTransferInfo("localUser")) {
                                    tag = "localUser";
                                }

                                if (sectionEvent.hasTransferInfo("onChainSearch")) {
                                    loadKeySearch(s, tag, sectionEvent.getTransferInfo("onChainSearch"));
                                } else {
                                    loadKeySearch(s, tag, "");
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates a description header holding the section's Description text.
     */
    private void configDescriptionBar(final Event event) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelDescriptionView = new ChannelDescriptionView(getActivity());
                listAdapter.descriptionObject = new MainListAdapter.DescriptionObject();
                listAdapter.descriptionObject.contentView = channelDescriptionView.getContentView();
                channelDescriptionView.setData(event.Description);

                // Only 'left' and 'Right', spelled exactly so, change the alignment; other values
                // keep the default.
                if (event.hasTransferInfo("align")) {
                    if ("left".equals(event.getTransferInfo("align"))) {
                        channelDescriptionView.setAlign(Gravity.LEFT);
                    } else if ("Right".equals(event.getTransferInfo("align"))) {
                        channelDescriptionView.setAlign(Gravity.RIGHT);
                    }
                }
            }
        });
    }

    private void configTopPanel(final Event event, boolean refresh) {
        // && binds tighter than ||, so the pager is created when the cover is present and not
        // hidden, or when topInfo is present.
        if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover") || !TextUtils.isEmpty(topInfo)) {
            int width = Math.min(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenWidth(getActivity()));
            topViewPager = new TopViewPager(getActivity(), width);
            topViewPager.getContentView();
            listAdapter.topObject = new MainListAdapter.TopObject();
            listAdapter.topObject.contentView = topViewPager.getContentView();
        }

        if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover") || !TextUtils.isEmpty(topInfo)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The pager first gets an empty list so it has data before the lookups below
                    // return.
                    topViewPager.setData(new ArrayList<>());
                }
            });
        }

        if (!TextUtils.isEmpty(topInfo)) {
            if (topInfo.startsWith("event://")) {
                String id = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (!Util.isLong(id)) {
                    return;
                }
                EventProxy.getInstance().getEvent(Long.parseLong(id), refresh, new EventCallback() {
                    @Override
                    public void callback(final Event coverEvent) {
                        if (ret == 1 && coverEvent != null) {
                            if (coverEvent.hasTransferInfo("latest") || coverEvent.hasTransferInfo("autoPlay")) {
                                // latest or autoPlay events show their own list. An empty list
                                // falls back to the cover event, which takes the section cover
                                // when the section's FromID is 0.
                                EventProxy.getInstance().command(Long.parseLong(id), ":", null, null, refresh, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<Entry> entries = new ArrayList<>();
                                                entries.addAll(getAll());

                                                // Pages come from the event's list only when it is
                                                // non-empty.
                                                if(entries.size() == 0) {
                                                    if (event.FromID == 0) {
                                                        coverEvent.CoverUrl = event.CoverUrl;
                                                    }
                                                    entries.add(coverEvent);
                                                }
                                                topViewPager.setData(entries);
                                                listAdapter.notifyDataSetChanged();
                                            }

                                        });
                                    }
                                });
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Entry> entries = new ArrayList<>();
                                            if (event.FromID == 0) {
                                            }
                                            entries.add(coverEvent);
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        } else {
                            // When the event cannot be loaded, the section's own cover is shown if
                            // it is present and not hidden.
                            if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                                Event newEvent = new Event();
                                newEvent.CoverUrl = event.CoverUrl;
                                final List<Entry> entries = new ArrayList<>();
                                entries.add(newEvent);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        topViewPager.setData(entries);
                                        listAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                });
            } else if (topInfo.startsWith("chat://")) {
                String id = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (!Util.isLong(id)) {
                    return;
                }
                // The chat becomes the only page when it loads with a non-null result.
                ChatProxy.getInstance().getChat(Long.parseLong(id), new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comment) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    if (chat != null) {
                                        List<Entry> entries = new ArrayList<>();
                                        entries.add(chat);
                                        topViewPager.setData(entries);
                                        listAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (topInfo.startsWith("room://")) {
                String id = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (!Util.isLong(id)) {
                    return;
                }
                final Long tarId = Long.parseLong(id);
                // Scans the fixed room channel's likes for a FromID equal to the id. A match
                // without AudioUrl gets the section cover as its AudioUrl; with no match, the
                // section event itself is shown.
                EventProxy.getInstance().command(1037556L, ":", null, null, new CommandCallback() {

                    @Override
                    public void callback() {
                        if (ret != 1) {
                            return;
                        }

                        Like roomLike = null;
                        for (Like like : likes) {
                            // equals compares the Long values, so large ids match too.
                            if (like.FromID.equals(tarId)) {
                                roomLike = like;
                                break;
                            }
                        }

                        final List<Entry> entries = new ArrayList<>();
                        if (roomLike != null) {
                            if (TextUtils.isEmpty(roomLike.AudioUrl)) {
                                roomLike.AudioUrl = event.CoverUrl;
                            }
                            entries.add(roomLike);
                        } else {
                            entries.add(event);
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    topViewPager.setData(entries);
                                    listAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            } else if (topInfo.startsWith("#autoplay")) {
                // #autoplay shows the section event as the only page.
                List<Entry> entries = new ArrayList<>();
                if (entries.size() == 0) {
                    entries.add(event);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topViewPager.setData(entries);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
            // A bare Event holding only the cover url is the single page.
            Event newEvent = new Event();
            newEvent.CoverUrl = event.CoverUrl;
            List<Entry> entries = new ArrayList<>();
            entries.add(newEvent);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topViewPager.setData(entries);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The map view is created once, with the saved state and a third of the screen height; e.g. a
     * 1920 px screen gives 640 px. Later loads update height and data and register the view with
     * the adapter again.
     */
    private void configMap(final Event event) {
        if (mapTopView == null) {
            mapTopView = new MapTopView(getActivity(), SystemUtil.getScreenHeight(getActivity()) / 3, savedInstanceState);
        }
        mapTopView.setHeight(SystemUtil.getScreenHeight(getActivity()) / 3);

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mapTopView.setData(event);
                mapTopView.getContentView();

                listAdapter.mapObject = new MainListAdapter.MapObject();
                listAdapter.mapObject.contentView = mapTopView.getContentView();
            }
        });
    }

    /**
     * Builds the first k-menu, registers it with the adapter, then fills it from the category
     * channel's entries. kMenuStyle, kMenuColumn and kMenuMenuStyle take precedence over their
     * kMenuChannel forms and are parsed with Integer.parseInt, so they must be numeric.
     */
    private void configKMenu(Event event, final String kMenuTitle, boolean refresh) {
        int style;
        if (event.hasTransferInfo("kMenuStyle")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        } else if (event.hasTransferInfo("kMenuChannelStyle")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle"));
        } else {
            style = 0;
        }
        // Styles above 100 load a class named from customizeStylePackage, e.g. style 105 gives the
        // package plus '.kmenu.CustomizeKMenu105'; lower styles use CategoryView.
        if (style > 100) {
            kMenuView = CustomizeFactory.createKMenu(getActivity(), customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView = new CategoryView(getActivity());
        }

        if (event.hasTransferInfo("kMenuColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuColumn"));
        } else if (event.hasTransferInfo("kMenuChannelColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn"));
        } else {
            kMenuColumn = 1;
        }
        int kmenuMenuStyle = 0;
        if (event.hasTransferInfo("kMenuMenuStyle")) {
            kmenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
        }
        kMenuView.setStyle(style);
        kMenuView.setKmenuMenuStyle(kmenuMenuStyle);
        kMenuView.getContentView();
        kMenuView.setCount(kMenuColumn);
        kMenuView.getContentView();
        kMenuView.setTitle(kMenuTitle);
        listAdapter.kMenuObject = new MainListAdapter.KMenuObject();
        listAdapter.kMenuObject.contentView = kMenuView.getContentView();

        // The entries arrive through getAll() on the callback, and the adapter is redrawn so the
        // header shows them.
        EventProxy.getInstance().command(categoryId, ":", null, null, refresh, new CommandCallback() {

            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        kMenuView.setData(getAll());
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Mirrors configKMenu with the '2'-suffixed keys, keeps the column count in a local and fills
     * the menu from categoryId2.
     */
    private void configKMenu2(final Event event, final String kMenuTitle2, boolean refresh) {
        int style;
        if (event.hasTransferInfo("kMenuStyle2")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuStyle2"));
        } else if (event.hasTransferInfo("kMenuChannelStyle2")) {
            style = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle2"));
        } else {
            style = 0;
        }
        if (style > 100) {
            kMenuView2 = CustomizeFactory.createKMenu(getActivity(), customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView2 = new CategoryView(getActivity());
        }

        int kMenuColumn2;
        if (event.hasTransferInfo("kMenuColumn2")) {
            kMenuColumn2 = Integer.parseInt(event.getTransferInfo("kMenuColumn2"));
        } else if (event.hasTransferInfo("kMenuChannelColumn2")) {
            kMenuColumn2 = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn2"));
        } else {
            kMenuColumn2 = 1;
        }
        int kmenuMenuStyle = 0;
        if (event.hasTransferInfo("kMenuMenuStyle2")) {
            kmenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle2"));
        }

        kMenuView2.setStyle(style);
        kMenuView2.setKmenuMenuStyle(kmenuMenuStyle);
        kMenuView2.getContentView();
        kMenuView2.setCount(kMenuColumn2);
        kMenuView2.getContentView();
        kMenuView2.setTitle(kMenuTitle2);

        listAdapter.kMenuObject2 = new MainListAdapter.KMenuObject2();
        listAdapter.kMenuObject2.contentView = kMenuView2.getContentView();

        EventProxy.getInstance().command(categoryId2, ":", null, null, refresh, new CommandCallback() {

            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        kMenuView2.setData(getAll());
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Requests every team channel at once and inserts the loaded events in the order of ids once
     * all callbacks, failed ones included, have arrived.
     */
    private void configTeamChannel(final Long[] ids) {
        final Event[] array = new Event[ids.length];
        final AtomicInteger loadedCount = new AtomicInteger(0);
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            EventProxy.getInstance().getEvent(ids[index], new EventCallback() {
                @Override
                public void callback(Event event) {
                    // Each callback is counted whether it succeeded or failed, so with three ids
                    // the insert follows the third callback even if one failed.
                    loadedCount.set(loadedCount.get() + 1);
                    if (ret == 1 && event != null) {
                        array[index] = event;
                    }

                    if (loadedCount.get() == ids.length && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final List<Entry> teams = new ArrayList<>();
                                // Failed loads leave null slots, which are skipped.
                                for (Event team : array) {
                                    // Channels that failed to load stay null
                                    if (team == null) {
                                        continue;
                                    }
                                    // Team events get ' #t_lmenu' in their transfer info, the tag
                                    // that the search click handler uses to leave events out.
                                    team.TransferInfo = team.TransferInfo + team.TransferInfo + " #t_lmenu";
                                    teams.add(team);
                                }

                                listAdapter.insertData(teams);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Loads the lMenu event and, when it is a briefcase, runs its iCMD (':' when empty) and
     * inserts the entries into the list.
     */
    private void configLMenu(final String lMenu, final boolean refresh) {
        EventProxy.getInstance().getEvent(Long.parseLong(lMenu), refresh, new EventCallback() {
            @Override
            public void callback(final Event lMenuEvent) {
                if (ret == 1 && lMenuEvent != null && lMenuEvent.isBriefcase()) {
                    String iCMD = lMenuEvent.getTransferInfo("iCMD");
                    if (TextUtils.isEmpty(iCMD)) {
                        iCMD = ":";
                    }
                    EventProxy.getInstance().command(lMenuEvent.ID, iCMD, null, null, refresh, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Entry> items = getAll();
                                    // lmenustyle 2 puts the entries into EventGroups of up to
                                    // four, e.g. 10 entries give groups of 4, 4 and 2. Each entry
                                    // is cast to Event, so this style expects events only.
                                    if (sectionEvent.hasTransferInfo("lmenustyle") && "2".equals(sectionEvent.getTransferInfo("lmenustyle"))) {
                                        List<Entry> teams = new ArrayList<>();
                                        MainListAdapter.EventGroup lastTeam = null;
                                        for (Entry item : items) {
                                            if (lastTeam == null || lastTeam.events.size() >= 4) {
                                                lastTeam = new MainListAdapter.EventGroup();
                                                lastTeam.events = new ArrayList<>();
                                                teams.add(lastTeam);
                                            }
                                            lastTeam.events.add((Event) item);
                                        }
                                        listAdapter.insertData(teams);
                                    } else {
                                        // Otherwise events are tagged '#t_lmenu' before insertion
                                        // so searches leave them out.
                                        for (Entry item : items) {
                                            if (item instanceof Event) {
                                                ((Event) item).TransferInfo = ((Event) item).TransferInfo + "#t_lmenu";
                                            }
                                        }
                                        listAdapter.insertData(items);
                                        if (AppConfiguration.get().homeStyle != 302)
                                            listView.setBackgroundColor(getResources().getColor(R.color.back));
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads comments named by commentSource into the list in place of content.
     */
    private void configComment(final Event event, boolean refresh) {
        String commentSource = event.getTransferInfo("commentSource");
        List<NameValue> commentParams = NameValue.list();
        // The value must have the form '<id>?name=value&name=value', and each pair needs an '='.
        // '42?Type=1&Sort=new' yields id=42, type=1, tid=42 and sort=new.
        String[] sources = commentSource.split("\\?");
        commentParams.add(new NameValue("id", sources[0]));
        String[] nameValues;
        if (sources[1].contains("&")) {
            nameValues = sources[1].split("&");
        } else {
            nameValues = new String[]{sources[1]};
        }
        for (String nameValue : nameValues) {
            String[] nvs = nameValue.split("=");
            commentParams.add(new NameValue(nvs[0].toLowerCase(), nvs[1]));
            // type=1 also sends the id as 'tid'.
            if ("type".equalsIgnoreCase(nvs[0]) && "1".equals(nvs[1])) {
                commentParams.add(new NameValue("tid", sources[0]));
            }
        }
        CommentProxy.getInstance().getList(commentParams, null, refresh, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed or empty result keeps the current list; the spinner stops
                        // either way.
                        if (ret == 1 && comments.size() > 0) {
                            List<Entry> items = new ArrayList<>();
                            for (Comment comment : comments) {
                                items.add(comment);
                            }
                            listAdapter.setData(items);
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Picks the list command, then fetches content by one of three routes: local chain data
     * through ChainUtil.loadLocal, the localERA command, or the section command with a page size.
     * Each route post-processes the result on the UI thread.
     */
    private void configContent(Event event, boolean refresh) {
        String cmd = command;
        // The command is recomputed when none was given, it is ':' or a keyword is active.
        // dynActurl builds ':@@' plus ActionUrl and takes precedence; a keyword gives ':' +
        // keyword; otherwise iCMD or ':' is used.
        if (TextUtils.isEmpty(cmd) || ":".equals(cmd) || !TextUtils.isEmpty(searchKeyword)) {
            if (event.hasTransferInfo("dynActurl")) {
                cmd = ":@@" + event.ActionUrl;
                // A dynActurl section opened without a tab is treated like a tab without dynActurl.
                if (tabEvent == null || !tabEvent.hasTransferInfo("dynActurl")) {
                    if (event.hasTransferInfo("iCMD") && event.getTransferInfo("iCMD").startsWith(":&")) {
                        if (TextUtils.isEmpty(geocode)) {
                            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                        }
                    }
                } else {
                    // A tab with dynActurl hands loading to the search option bar, and nothing is
                    // fetched here.
                    searchOptionBarHelper.setCurrentSearchOption(0, event);
                    return;
                }
            } else if (!TextUtils.isEmpty(searchKeyword)) {
                cmd = ":" + searchKeyword;
            } else if (event.hasTransferInfo("iCMD")) {
                cmd = event.getTransferInfo("iCMD");
            } else {
                cmd = ":";
            }
            // Stored so loadMore and later loads reuse it.
            command = cmd;
        }

        // Page size is null for rooms, style 34 or 53, StartUp 83 and hasIndex sections; otherwise
        // the section's QB count, or 20 when that is null.
        Integer maxCount = null;
        if (event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || "53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.hasTransferInfo("hasIndex")) {
        } else {
            if (event.getQBCount() != null) {
                maxCount = event.getQBCount();
            } else {
                maxCount = 20;
            }
        }
        // Local chain sections take the first matching type in the order localStory, localPhoto,
        // localVideo, localUser.
        if (sectionEvent.hasTransferInfo("localStory") || sectionEvent.hasTransferInfo("localPhoto") || sectionEvent.hasTransferInfo("localVideo") || sectionEvent.hasTransferInfo("localUser")) {
            String type = "";
            if (sectionEvent.hasTransferInfo("localStory")) {
                type = "localStory";
            } else if (sectionEvent.hasTransferInfo("localPhoto")) {
                type = "localPhoto";
            } else if (sectionEvent.hasTransferInfo("localVideo")) {
                type = "localVideo";
            } else if (sectionEvent.hasTransferInfo("localUser")) {
                type = "localUser";
            }

            String accountNames = null;
            JSONArray array = new JSONArray();
            // localAccount is sent as a JSON array string: 'a,b' becomes ["a","b"] and 'a' becomes
            // ["a"].
            if (sectionEvent.hasTransferInfo("localAccount")) {
                accountNames = sectionEvent.getTransferInfo("localAccount");
                if (accountNames.contains(",")) {
                    String[] accountNameArray = accountNames.split(",");

                    for (String account : accountNameArray) {
                        array.put(account);
                    }
                } else {
                    array.put(accountNames);
                }

                accountNames = array.toString();
            }
            // The EOS account name and whether localFollowAccount is set go along with the type
            // and accounts.
            ChainUtil.loadLocal(AppConfiguration.get().EOS_ACCOUNT_NAME, type, accountNames, sectionEvent.hasTransferInfo("localFollowAccount"), new CommandCallback() {
                @Override
                public void callback() {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(() -> {
                        if (ret == 1 && getActivity() != null) {
                            List items = getAll();
                            // needRedirect sees the result before any sorting, so its empty-list
                            // check uses the raw count.
                            needRedirect(items);

                            if (event.ID == 1464317) {
                                sortByTitle(event);
                                Event event = new Event();
                                event.ID = 0L;
                                event.TransferInfo = "#t_lmenu";
                                events.add(event);
                            }

                            // StartUp 83 sorts by title; team sections with events, or hasIndex
                            // sections, sort by account name; style 34 or 53 sorts by the
                            // section's title rule.
                            if (sectionEvent.StartUp == 83) {
                                sortByTitle(event);
                            } else if ((sectionEvent.isTeam() && events.size() > 0) || sectionEvent.hasTransferInfo("hasIndex")) {
                                sortByAccountName();
                            } else if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")) || "53".equals(sectionEvent.getTransferInfo("Style"))) {
                                sortByTitle(sectionEvent);
                            }
                            groupChat(chats);
                            // localUser shows every entry; other local types show only the chats.
                            if (sectionEvent.hasTransferInfo("localUser")) {
                                listAdapter.setData(getAll());
                            } else {
                                listAdapter.setChatData(chats);
                            }

                            // Only non-empty results are posted.
                            if (shouldNotifyContentList && getAll().size() > 0) {
                                EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                            }
                        }
                        refreshLayout.setRefreshing(false);
                        if (AppConfiguration.get().homeStyle != 302)
                            listView.setBackgroundColor(getResources().getColor(R.color.back));
                    });
                }
            });
        } else if (sectionEvent.hasTransferInfo("localERA")) {
            // The localERA route sends 'localERA' as the command with the geocode and page size.
            EventProxy.getInstance().command(sectionId, "localERA", geocode, null, null, maxCount, refresh, new CommandCallback() {

                @Override
                public void callback() {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(() -> {
                        if (ret == 1 && getActivity() != null) {
                            List items = getAll();
                            needRedirect(items);

                            if (event.ID == 1464317) {
                                sortByTitle(event);
                                Event event = new Event();
                                event.ID = 0L;
                                event.TransferInfo = "#t_lmenu";
                                events.add(event);
                            }

                            if (sectionEvent.StartUp == 83) {
                                sortByTitle(event);
                            } else if (sectionEvent.isTeam() && events.size() > 0) {
                                sortByAccountName();
                            } else if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")) || "53".equals(sectionEvent.getTransferInfo("Style"))) {
                                sortByTitle(sectionEvent);
                            }
                            groupChat(chats);
                            // Chats with SubType 100 go first
                            if (!"53".equals(sectionEvent.getTransferInfo("Style"))) {
                                // Compares only pairs where exactly one chat has SubType 100 and
                                // treats all other pairs as equal. The sort keeps equal items in
                                // place, so SubTypes [5, 100, 7, 100] become [100, 100, 5, 7].
                                Collections.sort(chats, (chat1, chat2) -> {
                                    if (chat1.SubType == 100 && chat2.SubType == 100) {
                                        return 0;
                                    }
                                    if (chat1.SubType != 100 && chat2.SubType != 100) {
                                        return 0;
                                    }
                                    return chat1.SubType > chat2.SubType ? -1 : 1;
                                });
                            }
                            // Style 53, StartUp 83 and the fixed section show the items as loaded.
                            if ("53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || event.ID == 1464317) {
                                listAdapter.setData(items);
                            } else {
                                // Style 41 puts a synthetic Chat of Type -3 carrying the section
                                // cover first.
                                if ("41".equals(sectionEvent.getTransferInfo("Style"))) {
                                    List<Entry> entryList = getAll();
                                    Chat chat = new Chat();
                                    chat.Type = -3;
                                    chat.FileUrl = sectionEvent.CoverUrl;
                                    entryList.add(0, chat);
                                    listAdapter.setData(entryList);
                                } else if ("47".equals(sectionEvent.getTransferInfo("Style"))) {
                                    // Style 47 moves the first three items into the first item's
                                    // relationItems when there are at least three, and the first
                                    // item also ends up inside its own list.
                                    if (items.size() >= 3 && items.get(0) instanceof Event) {
                                        if (((Event) items.get(0)).relationItems == null) {
                                            ((Event) items.get(0)).relationItems = new ArrayList();
                                        }
                                        ((List) ((Event) items.get(0)).relationItems).add(items.get(0));
                                        ((List) ((Event) items.get(0)).relationItems).add(items.get(1));
                                        ((List) ((Event) items.get(0)).relationItems).add(items.get(2));

                                        // Index 2 is removed before index 1 so the first removal
                                        // does not shift the second; [A, B, C, D] becomes [A, D],
                                        // with A holding A, B and C.
                                        items.remove(2);
                                        items.remove(1);
                                        listAdapter.setData(items);
                                    } else if (items.size() < 3) {
                                        // Three or more items whose first is not an Event match
                                        // neither branch, so the adapter keeps its previous data.
                                        listAdapter.setData(items);
                                    }
                                } else {
                                    listAdapter.setData(getAll());
                                }
                            }

                            if (shouldNotifyContentList && getAll().size() > 0) {
                                EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                            }
                        }
                        refreshLayout.setRefreshing(false);
                        // After each load this route stops the shared audio and posts a stopped
                        // event with id 0.
                        if (player != null && player.isPlaying()) {
                            player.stop();
                            player.reset();
                            EventBus.getBus().post(new RadioStationEvent(false, 0L));
                        }
                        if (AppConfiguration.get().homeStyle != 302)
                            listView.setBackgroundColor(getResources().getColor(R.color.back));
                    });
                }
            });
        } else {
            // The main route sends the chosen command with geocode, page size and the refresh
            // flag.
            EventProxy.getInstance().command(sectionId, cmd, geocode, null, null, maxCount,refresh, new CommandCallback() {

                @Override
                public void callback() {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(() -> {
                        if (ret == 1 && getActivity() != null) {
                            List items = getAll();
                            needRedirect(items);

                            if (event.ID == 1464317) {
                                sortByTitle(event);
                                Event event = new Event();
                                event.ID = 0L;
                                event.TransferInfo = "#t_lmenu";
                                events.add(event);
                            }

                            if (sectionEvent.StartUp == 83) {
                                sortByTitle(event);
                            } else if ((sectionEvent.isTeam() && events.size() > 0) || sectionEvent.hasTransferInfo("hasIndex")) {
                                sortByAccountName();
                            } else if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")) || "53".equals(sectionEvent.getTransferInfo("Style"))) {
                                sortByTitle(sectionEvent);
                            }
                            groupChat(chats);
                            // Chats with SubType 100 go first
                            if (!"53".equals(sectionEvent.getTransferInfo("Style"))) {
                                // Same SubType comparator as the localERA route.
                                Collections.sort(chats, (chat1, chat2) -> {
                                    if (chat1.SubType == 100 && chat2.SubType == 100) {
                                        return 0;
                                    }
                                    if (chat1.SubType != 100 && chat2.SubType != 100) {
                                        return 0;
                                    }
                                    return chat1.SubType > chat2.SubType ? -1 : 1;
                                });
                            }
                            if ("53".equals(sectionEvent.getTransferInfo("Style")) || sectionEvent.StartUp == 83 || event.ID == 1464317) {
                                listAdapter.setData(items);
                            } else {
                                if ("41".equals(sectionEvent.getTransferInfo("Style"))) {
                                    List<Entry> entryList = getAll();
                                    Chat chat = new Chat();
                                    chat.Type = -3;
                                    chat.FileUrl = sectionEvent.CoverUrl;
                                    entryList.add(0, chat);
                                    listAdapter.setData(entryList);
                                } else if ("47".equals(sectionEvent.getTransferInfo("Style"))) {
                                    if (items.size() >= 3 && items.get(0) instanceof Event) {
                                        if (((Event) items.get(0)).relationItems == null) {
                                            ((Event) items.get(0)).relationItems = new ArrayList();
                                        }
                                        ((List) ((Event) items.get(0)).relationItems).add(items.get(0));
                                        ((List) ((Event) items.get(0)).relationItems).add(items.get(1));
                                        ((List) ((Event) items.get(0)).relationItems).add(items.get(2));

                                        // Same style 47 folding as the localERA route.
                                        items.remove(2);
                                        items.remove(1);
                                        listAdapter.setData(items);
                                    } else if (items.size() < 3) {
                                        listAdapter.setData(items);
                                    }
                                } else {
                                    listAdapter.setData(getAll());
                                }
                            }

                            if (shouldNotifyContentList && getAll().size() > 0) {
                                EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                            }
                        }
                        refreshLayout.setRefreshing(false);
                        if (AppConfiguration.get().homeStyle != 302)
                            listView.setBackgroundColor(getResources().getColor(R.color.back));
                    });
                }
            });
        }
    }

    /**
     * Acts only on an empty result. With enableClaim it may open the claim screen; otherwise an
     * rtAct redirect runs unless nojump or lMenu is set.
     */
    private void needRedirect(List items) {
        if (sectionEvent.hasTransferInfo("enableClaim")) {
            if (items.size() == 0) {
                String enableClaim = sectionEvent.getTransferInfo("enableClaim");
                // The AtomicInteger holds the threshold in a final variable that the callback can
                // read.
                AtomicInteger max = new AtomicInteger(0);
                if (Util.isInteger(enableClaim)) {
                    max.set(Integer.parseInt(enableClaim));
                } else {
                    max.set(1);
                }

                // 0 or less turns the check off. With enableClaim 3, getting 2 claim comments back
                // opens the claim screen, while 3 do not.
                if(max.get() > 0) {
                    CommentProxy.getInstance().getList(AppConfiguration.get().freeClaimId, null, 100, 81, null, true, 20, null, new CommentListCallback() {
                        @Override
                        public void callback(List<Comment> comments) {
                            if (ret != 1 || getActivity() == null || comments == null || comments.size() >= max.get()) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ContainerActivity.goClaimZodiac(getActivity());
                                }
                            });
                        }
                    });
                }
            }
        } else {
            if (!sectionEvent.hasTransferInfo("nojump") && !sectionEvent.hasTransferInfo("lMenu")) {
                if (items.size() == 0 && sectionEvent.hasTransferInfo("rtAct")) {
                    String action = sectionEvent.getTransferInfo("rtAct");
                    String cmd = action.substring(action.lastIndexOf("/"), action.length());
                    if (!TextUtils.isEmpty(cmd) && cmd.length() > 1) {
                        if (!TextUtils.isEmpty(action) && action.startsWith("redirect://")) {
                            ActivityHelper.executeActionCommand(getActivity(), sectionEvent, action);
                        }
                    }
                }
            }
        }
    }

    /**
     * For card sections, keeps the first chat of each AccountID and removes later ones, recording
     * every chat id of that account in the kept chat's relationItems. Chats 1(A), 2(B), 3(A)
     * become 1(A) [1, 3] and 2(B) [2]. Other sections are left unchanged.
     */
    public void groupChat(List<Chat> chats) {
        if (sectionEvent.hasTransferInfo("card")) {
            Map<Long, Chat> accounts = new HashMap();
            Iterator<Chat> iterator = chats.iterator();
            while (iterator.hasNext()) {
                Chat chat = iterator.next();
                // The first chat of an account is its own group head and records its own id first.
                Chat c = accounts.get(chat.AccountID);
                if (c == null) {
                    accounts.put(chat.AccountID, chat);
                    c = chat;
                } else {
                    iterator.remove();
                }
                if (c.relationItems == null) {
                    c.relationItems = new ArrayList();
                }
                c.relationItems.add(chat.ID);
            }
            accounts.clear();
        }
    }

    /**
     * Runs a tag command with no extra parameters.
     */
    public void loadTag(String command) {
        loadTag(command, null);
    }

    /**
     * Searches chain data behind a progress dialog. localUser with an account name uses
     * ChainUtil.searchUser; everything else runs searchLocalStory first and falls back to
     * searchApi with mBound and 10000.
     */
    private void loadKeySearch(String command, String type, String accountName) {
        // The private key is read from per-app storage under the current account id.
        String eosPVK = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // The dialog cannot be cancelled, and each callback branch below dismisses it.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.please_wait), false, false);
        // The other types go through the searchLocalStory branch.
        if (type.equals("localUser") && !TextUtils.isEmpty(accountName)) {
            ChainUtil.searchUser(accountName, AppConfiguration.get().EOS_ACCOUNT_NAME, eosPVK, command, type, new CommandCallback() {
                @Override
                public void callback() {
                    progress.dismiss();
                    if (ret == 1) {
                        listAdapter.setSearchData(getAll(), command);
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
                            // true means the keyword matched the loaded entries, so no further
                            // query runs.
                            if (listAdapter.setSearchData(getAll(), command)) {
                                progress.dismiss();
                                footView.setLoading(2);
                                isLoadMore = false;
                            } else {
                                ChainUtil.searchApi(AppConfiguration.get().profileContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, eosPVK, mBound + "", 10000, type, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        progress.dismiss();
                                        if (ret == 1) {
                                            listAdapter.setSearchData(getAll(), command);
                                            footView.setLoading(2);
                                            isLoadMore = false;
                                        }
                                    }
                                });
                            }
                        } else {
                            ChainUtil.searchApi(AppConfiguration.get().profileContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, eosPVK, mBound + "", 10000, type, new CommandCallback() {
                                @Override
                                public void callback() {
                                    progress.dismiss();
                                    if (ret == 1) {
                                        listAdapter.setSearchData(getAll(), command);
                                        footView.setLoading(2);
                                        isLoadMore = false;
                                    }
                                }
                            });
                        }
                    } else {
                        progress.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Adds a leading ':' to the command, e.g. 'news' becomes ':news' while null becomes ':',
     * stores it for loadMore and replaces the list with the result. It reads sectionEvent, so it
     * needs a loaded section.
     */
    public void loadTag(String command, List<NameValue> nameValues) {
        if (command != null) {
            if (command.startsWith(":")) {
                this.command = command;
            } else {
                this.command = ":" + command;
            }
        } else {
            this.command = ":";
        }

        // Same geocode fallback as configContent and loadMore for iCMD values starting with ':&'.
        if (sectionEvent.hasTransferInfo("iCMD") && sectionEvent.getTransferInfo("iCMD").startsWith(":&")) {
            if (TextUtils.isEmpty(geocode)) {
                geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
            }
        }

        // refresh is false, and the section's QB count is the page size.
        EventProxy.getInstance().command(sectionId, this.command, geocode, null, null, sectionEvent.getQBCount(),false, nameValues, new CommandCallback() {

            @Override
            public void callback() {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            List<Entry> entries = getAll();
                            listAdapter.setData(entries);
                            // The foot view gets code 3 when entries came back, 2 when the result
                            // was empty and 1 on failure; each case clears isLoadMore.
                            if (entries.size() > 0) {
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
        });
    }

    /**
     * Fetches the next page after the adapter's last item time and next data page and appends it.
     */
    public void loadMore() {
        isLoadMore = true;
        footView.setLoading(0);

        String cmd = command;
        // A missing or bare ':' command falls back to iCMD, as in configContent.
        if (cmd == null || ":".equals(cmd)) {
            if (sectionEvent.hasTransferInfo("iCMD")) {
                cmd = sectionEvent.getTransferInfo("iCMD");
            } else {
                cmd = ":";
            }
        }

        if (sectionEvent.hasTransferInfo("iCMD") && sectionEvent.getTransferInfo("iCMD").startsWith(":&")) {
            if (TextUtils.isEmpty(geocode)) {
                geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
            }
        }

        // Local chain and localERA sections have no paging, so the foot view gets code 2 at once.
        if (sectionEvent.hasTransferInfo("localERA") || sectionEvent.hasTransferInfo("localStory") || sectionEvent.hasTransferInfo("localPhoto") || sectionEvent.hasTransferInfo("localVideo")) {
            footView.setLoading(2);
            isLoadMore = false;
        } else {
            // The adapter's last item time and next data page tell the server where to continue.
            EventProxy.getInstance().command(sectionId, cmd, geocode, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), new CommandCallback() {

                @Override
                public void callback() {
                    if (getActivity() == null) {
                        return;
                    }

                    // listView.post runs the result handling on the UI thread.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                // Card grouping runs on each page by itself, so chats of one
                                // account on different pages stay separate.
                                groupChat(chats);
                                List<Entry> items = getAll();
                                if (items.size() > 0) {
                                    listAdapter.appendData(items);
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
            });
        }

    }

    /**
     * Null before onCreateView creates the adapter.
     */
    @Override
    public long[] getChatDataIds() {
        if (listAdapter != null) {
            return listAdapter.getDataIds();
        }
        return null;
    }

    /**
     * Request 46 passes the first picked photo to the form, 47 a location (lat and lng default to
     * 0), and 50 reloads the section. Every result, cancelled ones included, also goes to the
     * bottom bar helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach the form or trigger a reload.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 46) {
                if (form60View != null) {
                    String[] images = data.getStringArrayExtra("photos");
                    if (images.length > 0) {
                        String photo = images[0];
                        form60View.setPhotoPath(photo);
                    }
                }
            } else if (requestCode == 47) {
                if (form60View != null) {
                    form60View.setLocation(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0), data.getStringExtra("address"));
                }
            } else if (requestCode == 50) {
                refreshView(true);
            }
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Read by the next configAds and whenSetListData; ads already inserted stay.
     */
    @Override
    public void setAdsVisible(boolean visible) {
        isADSVisible = visible;
    }

    /**
     * Shows an animation for sections with both irc and ircFloat. The values parsed in refreshView
     * are passed on, so they are null or 0 when that parse did not run.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(PopFishEvent event) {
        if (event != null) {
            if (sectionEvent != null) {
                if (sectionEvent.hasTransferInfo("irc") && sectionEvent.hasTransferInfo("ircFloat")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int number = 1;
                            if (sectionEvent.getTransferInfo("ircFloat") != null) {
                                number = Integer.parseInt(sectionEvent.getTransferInfo("ircFloat"));
                            }
                            // ircFloat 1 creates one FishAnimationPopup and reconfigures and
                            // restarts it on later events; 2 creates a new DiamondAnimationPopup
                            // each time; other values show nothing.
                            if(number == 1) {
                                if (popup == null) {
                                    popup = new FishAnimationPopup(irc, getActivity());
                                    popup.config(ircInterval, ircMax);
                                } else {
                                    popup.config(ircInterval, ircMax);
                                    popup.setIsStart(true);
                                    popup.setCurrentTime();
                                }
                            }else if(number == 2){
                               DiamondAnimationPopup diamondAnimationPopup = new DiamondAnimationPopup(irc, getActivity());
                               diamondAnimationPopup.config(ircInterval, ircMax, null);
                            }
                        }
                    });
                }
            }
        }
    }


}
