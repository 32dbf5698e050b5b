/*
 * Shows a map of items fetched from a chain service around a location, with ads, a category menu,
 * speech-driven recentring and list and search views fed over the app's EventBus. newInstance
 * writes the arguments, onCreate reads them and registers on the bus, and onCreateView builds the
 * views, creates the map controller and starts loadKmenu and loadEvent. loadEvent stores the event
 * that every later step depends on, and loadData does nothing until then. loadData turns each
 * result into a MapPoint and fills entryMap, and each map callback and the popup find their
 * entries there by the same "<itemType>_<id>" key, so the two must stay in step.
 */
package com.garmeren.module.adrolling;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchGeoCallback;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.fragments.ADSViewController;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Implements ADSViewController so a host can call setAdsVisible; the flag it sets is read only
 * when configAds runs inside the loadEvent callback.
 */
public class MapChannelForAdsFragment extends Fragment implements ADSViewController {
    private static final String TAG = "MapChannelFragment";
    /**
     * Id of the event whose transfer info sets column, command, ads, tabs and the category menu;
     * fetched separately by loadKmenu and loadEvent.
     */
    private Long eventId;
    /**
     * Null until the loadEvent callback stores the fetched event; loadData returns at once while
     * it is null.
     */
    private Event event;
    private Double lat;
    private Double lng;
    /**
     * Defaults to 1000 when the argument is null (newInstance) or reads as zero (onCreate).
     */
    private Double radius;
    private MapController mMapController;
    private ImageView locationBtn;
    private ViewGroup mapContainer;

    /**
     * Entries from the last loadData, keyed "<itemType>_<id>" except chats, which use their
     * EOS_ADROLLING_CHAIN_ITEM_ID in place of the id; an event with item type 0 and id 42 is
     * stored under "0_42". Map callbacks rebuild the same key from a MapPoint's type, so point
     * type and item type must match.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    /**
     * Map centre saved by onLocationChanged when an add button is shown; addADS passes it, with
     * lnmonsterDownlng, to AddAdsForJsActivity.
     */
    private Double monsterDownlat;
    private Double lnmonsterDownlng;
    private RoundedImageView roundedImageMonsterAdd;
    private RoundedImageView roundedImageADSAdd;
    final List<Entry> entryLists = new ArrayList<>();
    private ImageView speechBtn;
    private ToggleButton toggle3dBtn;
    /**
     * Created once in onInitComplete and reused for every popup; bindData rebinds it for each
     * point.
     */
    private PopupViewHolder mHolder;
    /**
     * Starts true and is set to false whenever loadData gets past its null-event check.
     */
    private boolean isLoadData = true;
    /**
     * Falls back to ":" when no command is available from arguments or the event's "iCMD" transfer
     * info.
     */
    private String command;
    private String search;
    private int style;
    /**
     * True only when the search argument equals the R.string.search text; configSearch shows its
     * search box only then.
     */
    private boolean isSearchTextShow = false;
    private List<Entry> data, visibleEntries;
    private SlideDrawerLayout mlayoutView;
    private CategoryView kMenuView;
    private LinearLayout searchContainer;
    private CardView cardTopButtons;
    private int tileWidth;
    /**
     * Holds the full result of the last successful loadData, including entries that get no map
     * point; the tab and search buttons filter it at click time.
     */
    private List<Entry> allList = new ArrayList<>();
    private SpeechRecognizeHelper mSpeechRecognizeHelper;
    /**
     * Stays 0 until loadKmenu parses the event's "kMenu" value; a nonzero value stops the menu
     * from being configured a second time.
     */
    long categoryId = 0;
    private SearchView searchView;
    /**
     * Taken from the event's "Column" transfer info when it is an integer; otherwise stays 1.
     */
    private int column = 1;
    /**
     * 1 in landscape and 0 otherwise, fixed in onCreate.
     */
    private int orientWeight = 0;
    /**
     * Mirrors setUserVisibleHint so onInitComplete can resume the map only when the page is
     * visible.
     */
    private boolean isUserVisible = false;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private AdsProxy adsProxy;
    private FootView footView;
    /**
     * Passed to the category menu through setCount.
     */
    private int count = 2;
    /**
     * Reused by getDisCoverList under style 6 to post a one-event list.
     */
    List<Entry> list = new ArrayList<>();
    private AdsBanner adsBanner;
    /**
     * Lets getDisCoverList run only on the first empty visible area; the style 6 location button
     * sets it back to true.
     */
    private boolean noPlace = true;
    private TimelineBottomBarHelper bottomBarHelper;
    private TextView tvList, tvMap;
    /**
     * Driven by the event's "listToggle" transfer info in loadEvent.
     */
    private boolean isTabButtonsShow = true;
    private LoginProxy loginProxy;
    /**
     * Cleared by setAdsVisible(false) to stop configAds from showing or filling ad containers.
     */
    private boolean isADSVisible = true;
    int kMenuStyle = 0;
    int kMenuMenuStyle = 0;

    public MapChannelForAdsFragment() {
    }

    /**
     * eventId, lat and lng must be non-null, since putLong and putDouble unbox them; a null radius
     * becomes 1000, and command and search are stored as given, null included.
     */
    public static MapChannelForAdsFragment newInstance(Long eventId, Double lat, Double lng, Double radius, int mapStyle, String command, String search) {
        MapChannelForAdsFragment fragment = new MapChannelForAdsFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("EVENT_ID", eventId);
        arguments.putDouble("LAT", lat);
        arguments.putDouble("LNG", lng);
        arguments.putDouble("RADIUS", radius == null ? 1000 : radius);
        arguments.putInt("STYLE", mapStyle);
        arguments.putString("COMMAND", command);
        arguments.putString("SEARCH", search);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the bundle written by newInstance; Bundle.getDouble yields 0.0 for a missing key,
        // which the checks below turn into defaults.
        eventId = getArguments().getLong("EVENT_ID");
        lat = getArguments().getDouble("LAT");
        lng = getArguments().getDouble("LNG");
        radius = getArguments().getDouble("RADIUS");
        style = getArguments().getInt("STYLE");
        search = getArguments().getString("SEARCH");
        // An invalid argument location is replaced by the app's configured location.
        if (!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        // containsKey is true even when newInstance stored a null command, so command may be null
        // here; loadEvent later replaces an empty or null command.
        if (getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        } else {
            command = ":";
        }
        // A stored radius of exactly 0 is widened to 1000 so lookAt and loadData never get a zero
        // range.
        if (radius == 0) {
            radius = 1000d;
        }

        // search must be non-null here, as equals is called on it.
        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }
        // Registers for LocationInitialEvent handled by whenLocationCurrectly; onDestroy
        // unregisters.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_channel, container, false);
        topAdsContainer = (LinearLayout) view.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) view.findViewById(R.id.bottom_ads_container);
        locationBtn = (ImageView) view.findViewById(R.id.location_btn);
        speechBtn = (ImageView) view.findViewById(R.id.speech_btn);
        toggle3dBtn = (ToggleButton) view.findViewById(R.id.toggle_3d_btn);
        mlayoutView = (SlideDrawerLayout) view
                .findViewById(R.id.slide_layout);
        searchContainer = (LinearLayout) view.findViewById(R.id.search_container);
        cardTopButtons = (CardView) view.findViewById(R.id.card_top_buttons);
        tvList = (TextView) view.findViewById(R.id.tv_list);
        tvMap = (TextView) view.findViewById(R.id.tv_map);
        adsBanner = (AdsBanner) view.findViewById(R.id.ads_banner);
        roundedImageMonsterAdd = (RoundedImageView) view.findViewById(R.id.image_monster_add);
        roundedImageADSAdd = (RoundedImageView) view.findViewById(R.id.image_ads_add);
        // Tapping the add image starts addADS, which needs the centre saved by onLocationChanged.
        roundedImageADSAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addADS();
            }
        });

        footView = new FootView(getContext());
        footView.getContentView();
        mapContainer = (ViewGroup) view.findViewById(R.id.map_container);
        // The controller may be null; the whole map wiring block below is then skipped.
        mMapController = MapProxy.generateController(getActivity());
        // Starts the category menu fetch in parallel with loadEvent; both fetch the same event id
        // on their own.
        loadKmenu();
        adsBanner.loadAds();
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(List<MapPoint> list) {
                    visibleEntries = new ArrayList<>();
                    for (MapPoint mapPoint : list) {
                        if (mapPoint.type == 2) {
                            Chat model = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.EOS_ADROLLING_CHAIN_ITEM_ID);
                            visibleEntries.add(model);
                        } else if (mapPoint.type == 0) {
                            Event event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                            visibleEntries.add(event);
                        } else if (mapPoint.type == 1) {
                            Photo photo = (Photo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                            visibleEntries.add(photo);
                        }
                    }
                    EventBus.getBus().post(new SetListDataEvent(eventId, visibleEntries));
                    // When no point is visible, getDisCoverList fetches one nearby event to place
                    // on the map, only once until noPlace is reset.
                    if (visibleEntries != null && visibleEntries.size() == 0 && noPlace) {
                        getDisCoverList();
                        noPlace = false;
                    }

                }

                @Override
                public void onLocationChanged(double lat, double lng, double radius, float orient) {
                    CLog.i(TAG, "location changed : " + lat + " , " + lng + " , " + radius);
                    roundedImageMonsterAdd.setVisibility(View.GONE);
                    roundedImageADSAdd.setVisibility(View.GONE);
                    if (event != null && event.StartUp.intValue() == 81) {
                        roundedImageMonsterAdd.setVisibility(View.VISIBLE);
                        monsterDownlat = lat;
                        lnmonsterDownlng = lng;
                    }
                    if (event != null && event.StartUp.intValue() == 55) {
                        roundedImageADSAdd.setVisibility(View.VISIBLE);
                        monsterDownlat = lat;
                        lnmonsterDownlng = lng;
                    }
                    // Reloads items for the new centre and radius with initType 0, which never
                    // changes the map's initial range.
                    loadData(lat, lng, radius, 0);
                    // Closes the floating list that the multi-point callback may have opened.
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                    if (isLoadData) {
                        loadData(lat, lng, radius, 0);
                    }
                }

                @Override
                public void callback(MapPoint mapPoint) {
                    if (mapPoint.type == 2) {
                        Chat model = (Chat) entryMap.get(mapPoint.type + "_" + mapPoint.EOS_ADROLLING_CHAIN_ITEM_ID);
                        // Story events play the chat in AutoPlayActivity; otherwise chat types 28
                        // and 81 open ItemActivity, a StartUp 55 event sends the chat as Gson JSON
                        // to AdsForJsItemActivity, and the rest open ItemActivity.
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(getContext(), new long[]{model.ID});
                        } else {
                            if (model.Type == 28) {
                                ItemActivity.goActivity(getActivity(), model.getFollowingId(), model.getId());
                            } else if (model.Type == 81) {
                                ItemActivity.goActivity(getActivity(), model.getFollowingId(), model.getId());
                            } else if (event.StartUp.intValue() == 55) {
                                String json = new Gson().toJson(model);
                                AdsForJsItemActivity.go(getActivity(), json);
                            } else {
                                ItemActivity.goActivity(getActivity(), model.getFollowingId(), model.getId());
                            }
                        }
                    } else if (mapPoint.type == 0) {
                        Event event = (Event) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        // User-profile events open the profile of the absolute AccountID; other
                        // events open the event page.
                        if (event.isUserProfile()) {
                            ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                        } else {
                            ActivityHelper.goEvent(getActivity(), event);
                        }
                    } else if (mapPoint.type == 1) {
                        Photo photo = (Photo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        // Only a negative FromID is followed, by fetching the event with its
                        // absolute value; ret equal to 1 is the success check used by these
                        // callbacks, and navigation is posted to the UI thread.
                        if (photo.FromID < 0)
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                                @Override
                                public void callback(final Event resultEvent) {
                                    if (ret == 1) {
                                        getActivity().runOnUiThread(() -> ActivityHelper.goEvent(getActivity(), resultEvent));
                                    }
                                }
                            });
                    } else if (mapPoint.type == 3) {
                        Geo model2 = (Geo) entryMap.get(mapPoint.type + "_" + mapPoint.id);
                        if (model2.FromID < 0)
                            EventProxy.getInstance().getEvent(Math.abs(model2.FromID), new EventCallback() {
                                @Override
                                public void callback(final Event resultEvent) {
                                    if (ret == 1) {
                                        getActivity().runOnUiThread(() -> ActivityHelper.goEvent(getActivity(), resultEvent));
                                    }
                                }
                            });
                    }
                }

                @Override
                public void callback(List<MapPoint> list) {
                    if (list != null && list.size() > 0) {
                        if (event.isStory()) {
                            // For story events the point ids, not chain item ids, are collected in
                            // list order and played together.
                            long[] pointList = new long[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                pointList[i] = list.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), pointList);
                        } else {
                            // Style 6 keeps the floating list hidden; other styles show it before
                            // posting the tapped entries.
                            if (style != 6) {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                            }
                            List<Entry> data = new ArrayList<>();
                            for (MapPoint MapPoint : list) {
                                if (MapPoint.type == 2) {
                                    data.add((Chat) entryMap.get(MapPoint.type + "_" + MapPoint.EOS_ADROLLING_CHAIN_ITEM_ID));
                                } else if (MapPoint.type == 0) {
                                    data.add((Event) entryMap.get(MapPoint.type + "_" + MapPoint.id));
                                } else if (MapPoint.type == 1) {
                                    data.add((Photo) entryMap.get(MapPoint.type + "_" + MapPoint.id));
                                }

                            }
                            EventBus.getBus().post(new SetListDataEvent(eventId, data));
                        }

                    }
                }

                @Override
                public void onInitComplete() {
                    if (isUserVisible) {
                        mMapController.onResume();
                    }
                    View popupView = getActivity().getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    if (mHolder == null) {
                        mHolder = new PopupViewHolder(popupView);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    mMapController.lookAt(lat, lng, radius);
                    mMapController.show3D(true);
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The map view fills the container; savedInstanceState is handed on so the controller
            // can restore its own state.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), params);
        }
        // Style 6 loads points as soon as the event is in (loadEvent) with initType 1, which zooms
        // to range 19 once they arrive. Its location button reloads instead of recentring.
        if (style == 6) {
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(view1 -> {
                loadData(lat, lng, radius, 1);
                noPlace = true;
            });
        } else {
            // Other styles only recentre on the stored location, and only once the map reports
            // ready.
            locationBtn.setOnClickListener(view1 -> {
                if (mMapController != null && mMapController.isMapReady()) {
                    mMapController.lookAt(lat, lng, radius);
                }
            });
        }
        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), view.findViewById(R.id.timeline_bottom_layout), null, null, new TimelineBottomBarHelper.OnBottomClickListener() {
        });
        // A valid app location overrides the argument location, and points are loaded as soon as
        // the event arrives; without one, only style 6 loads at once. For example, style 3 with no
        // valid app location calls loadEvent(false) and its points arrive later through
        // onLocationChanged.
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadEvent(true);
        } else {
            loadEvent(style == 6);
        }
        // Needs event to be loaded, as its "MST" transfer info, when present, replaces the default
        // speech prompt.
        speechBtn.setOnClickListener(view1 -> {
            String speak = getResources().getString(R.string.start_speech_recognition);
            if (event.hasTransferInfo("MST")) {
                speak = event.getTransferInfo("MST");
            }
            mSpeechRecognizeHelper = new SpeechRecognizeHelper(getActivity(), speak, 1, new SpeechRecognizeHelper.SpeechCallback() {
                @Override
                public void onResult(String rec) {
                    if (!TextUtils.isEmpty(rec)) {
                        // One trailing ASCII or full-width comma is dropped, so "Main Street," is
                        // geocoded as "Main Street".
                        if (rec.endsWith(",") || rec.endsWith("，")) {
                            rec = rec.substring(0, rec.length() - 1);
                        }
                        GeocoderProxy proxy = new GeocoderProxy(getActivity());
                        proxy.searchGeoByAddress(rec, new SearchGeoCallback() {
                            @Override
                            public void callback(boolean success, List<GpsLocation> list) {
                                // The geocoder answers off the UI thread; the map moves to the
                                // first match, keeping the current radius, only while the fragment
                                // is attached.
                                if (success && getActivity() != null)
                                    getActivity().runOnUiThread(() -> {
                                        if (mMapController != null && mMapController.isMapReady() && list.size() > 0) {
                                            mMapController.lookAt(list.get(0).lat, list.get(0).lng, radius);
                                        }
                                    });
                            }
                        });
                    }
                }
            });
            mSpeechRecognizeHelper.recognize();
        });
        return view;
    }


    /**
     * Reads back the controller's current points and posts their entries, so the list mirrors what
     * setPoints just placed.
     */
    public void initList() {
        List<MapPoint> list = mMapController.getList();
        List<Entry> data = new ArrayList<>();
        for (MapPoint MapPoint : list) {
            if (MapPoint.type == 2) {
                data.add((Chat) entryMap.get(MapPoint.type + "_" + MapPoint.EOS_ADROLLING_CHAIN_ITEM_ID));
            } else if (MapPoint.type == 0) {
                data.add((Event) entryMap.get(MapPoint.type + "_" + MapPoint.id));
            } else if (MapPoint.type == 1) {
                data.add((Photo) entryMap.get(MapPoint.type + "_" + MapPoint.id));
            }

        }
        EventBus.getBus().post(new SetListDataEvent(eventId, data));
    }

    /**
     * Fetches the event on its own to read "kMenu"; the menu is built only when that value parses
     * as a long and categoryId is still 0.
     */
    private void loadKmenu() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event0) {
                if (ret == 1 && event0 != null) {
                    if (categoryId == 0) {
                        String cate = event0.getTransferInfo("kMenu");
                        if (cate != null && Util.isLong(cate)) {
                            categoryId = Long.parseLong(cate);
                            configMapKmenu(event0, categoryId, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the event's location when valid, else the app's configured location, else keeps the
     * current one, and recentres only if the map is ready.
     */
    public void refreshPoint() {
        if (event != null && Util.validateLocation(event.Lat, event.Log)) {
            lat = event.Lat;
            lng = event.Log;
        } else if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        if (mMapController.isMapReady()) {
            mMapController.lookAt(lat, lng, radius);
        }
    }

    /**
     * Fetches the event, stores it in event, and applies its transfer-info settings; all UI
     * changes are posted to the UI thread.
     */
    private void loadEvent(boolean loadData) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event resultEvent) {
                if (ret == 1 && resultEvent != null && getActivity() != null) {
                    String columnStr = resultEvent.getTransferInfo("Column");
                    if (!TextUtils.isEmpty(columnStr) && Util.isInteger(columnStr)) {
                        column = Integer.parseInt(columnStr);
                    }
                    event = resultEvent;
                    // An empty or null command is replaced by the event's "iCMD" value, or ":"
                    // when that is absent.
                    if (TextUtils.isEmpty(command)) {
                        if (event.hasTransferInfo("iCMD")) {
                            command = event.getTransferInfo("iCMD");
                        } else {
                            command = ":";
                        }
                    }
                    // configAds posts its own UI work, so it can be called from this callback
                    // thread.
                    configAds();
                    AtomicBoolean isRefresh = new AtomicBoolean(false);
                    if (event == null) {
                        isRefresh.set(true);
                    }
                    getActivity().runOnUiThread(() -> {
                        // The tab buttons appear only when "listToggle" is exactly "1".
                        isTabButtonsShow = "1".equals(event.getTransferInfo("listToggle"));
                        configTabSearchButtons();
                        bottomBarHelper.setEvent(event);
                        if (isRefresh.get() && getActivity() != null && getActivity() instanceof MainActivity) {
                            refreshPoint();
                        }
                        // A "scrollStyle" of "1" shows the 3D toggle checked and routes its
                        // changes to show3D.
                        if ("1".equals(event.getTransferInfo("scrollStyle"))) {
                            toggle3dBtn.setVisibility(View.VISIBLE);
                            toggle3dBtn.setChecked(true);
                            toggle3dBtn.setOnCheckedChangeListener((buttonView, isChecked) -> mMapController.show3D(isChecked));
                        }
                    });
                    // initType 1 lets style 6 set the initial range to 19 when the points arrive.
                    if (loadData) {
                        loadData(lat, lng, radius, 1);
                    }
                }
            }
        });
    }

    /**
     * Does nothing until loadEvent has stored event. Numbers go to six
     * decimals, for example 31.2304167 becomes "31.230417". Radius is truncated to an int.
     */
    private void loadData(double lat, double lng, double radius, int initType) {
        if (event == null) {
            return;
        }
        // Set before the request starts, so it is false even if the request later fails.
        isLoadData = false;
        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        String location = decimalFormat.format(lat) + "," + decimalFormat.format(lng)
                + "," + new Double(radius).intValue();
        NameValue.list().add(new NameValue("type", "1"));
        // Reads a per-account stored string from storage named after the app, defaulting to an
        // empty string, and passes it to the chain call.
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Queries the chain target named by the event's "onChain" transfer info around lat, lng
        // and radius; results come back on a callback.
        ChainUtil.getAdsbyLocation(event.getTransferInfo("onChain"), "getAdsbyLocation"
                , pvk, true, "60", lat, lng, radius, new ChainListCallback() {
                    @Override
                    public void callback(boolean success, List<Chat> childs) {
                        if (success && getActivity() != null) {
                            // A successful reply replaces allList and clears entryMap; with an
                            // empty reply the map keeps its old points, since setPoints is only
                            // reached for a non-empty list.
                            allList.clear();
                            allList.addAll(childs);
                            entryMap.clear();
                            if (allList != null && allList.size() > 0) {
                                List<MapPoint> list = new ArrayList<>();
                                for (Entry entry : allList) {
                                    // Only chats, events and photos become points; other entries
                                    // remain in allList for search.
                                    if (entry instanceof Chat
                                            || entry instanceof Event
                                            || entry instanceof Photo) {
                                        MapPoint MapPoint = new MapPoint();
                                        MapPoint.id = entry.getId();
                                        if (entry instanceof Chat) {
                                            MapPoint.EOS_ADROLLING_CHAIN_ITEM_ID = ((Chat) entry).EOS_ADROLLING_CHAIN_ITEM_ID;
                                        }
                                        MapPoint.title = entry.getTitle();
                                        MapPoint.descripteion = entry.getContent();
                                        MapPoint.lat = entry.getLat();
                                        MapPoint.lng = entry.getLng();
                                        // The point type is the entry's item type, which keeps
                                        // callback lookups consistent with the keys written below.
                                        MapPoint.type = entry.getItemType();
                                        // Chats also carry radius, type, subtype, file URL and
                                        // extra info for the map's marker rendering; events carry
                                        // type and host photo URL.
                                        if (entry instanceof Chat) {
                                            Chat model = (Chat) entry;
                                            MapPoint.memo = model.ExtraInfo;
                                            MapPoint.radius = model.Radius;
                                            MapPoint.ectryType = model.Type;
                                            MapPoint.ectrySubType = model.SubType;
                                            MapPoint.fileUrl = model.FileUrl;
                                        } else if (entry instanceof Event) {
                                            Event event = (Event) entry;
                                            MapPoint.ectryType = event.Type;
                                            MapPoint.fileUrl = event.HostPhotoUrl;
                                        }
                                        MapPoint.style = style;
                                        list.add(MapPoint);
                                        // Chats are keyed by their chain item id, other entries by their id
                                        if (entry instanceof Chat) {
                                            entryMap.put(entry.getItemType() + "_" + ((Chat) entry).EOS_ADROLLING_CHAIN_ITEM_ID, entry);
                                        } else {
                                            entryMap.put(entry.getItemType() + "_" + entry.getId(), entry);
                                        }
                                    }
                                }
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(() -> {
                                        // The initial range must be set before setPoints so it
                                        // applies to this placement.
                                        if (style == 6 && initType == 1) {
                                            mMapController.setInitialRange(19);
                                        }
                                        // The ad banner is shown only for events whose StartUp is
                                        // 55.
                                        if (event.StartUp.intValue() == 55) {
                                            adsBanner.setVisibility(View.VISIBLE);
                                        } else {
                                            adsBanner.setVisibility(View.GONE);
                                        }
                                        // initList runs right after, reading the controller's
                                        // points to post the matching list.
                                        mMapController.setPoints(1, list);
                                        initList();
                                    });
                            }
                        }
                        isLoadData = false;
                    }
                });
    }

    /**
     * Does nothing once setAdsVisible(false) has been called; otherwise each container is shown
     * and filled, or hidden, as the event's top and bottom flags say.
     */
    private void configAds() {
        if (isADSVisible) {
            getActivity().runOnUiThread(() -> {
                if (event.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }
                if (event.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * When shown, the List tab filters allList at click time, so it sees the latest loadData
     * result, and opens SearchActivity with the event's "itext" text.
     */
    private void configTabSearchButtons() {
        if (isTabButtonsShow) {
            cardTopButtons.setVisibility(View.VISIBLE);
            tvList.setOnClickListener(view1 -> {
                List<Entry> entries = new ArrayList<>();
                for (Entry entry : allList) {
                    if (entry instanceof Event
                            || entry instanceof Chat
                            || entry instanceof Photo
                            || entry instanceof Comment
                            || entry instanceof Like
                            || entry instanceof Quiz) {
                        entries.add(entry);
                    }
                }
                SearchActivity.search(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, entries);
            });
        } else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    private void getDisCoverList() {
        String location = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(location, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> list) {
                if (ret != 1 || list.size() <= 0) {
                    return;
                }
                Event event = list.get(0);
                List<MapPoint> mlist = new ArrayList<>();
                MapPoint MapPoint = new MapPoint();
                MapPoint.id = event.getId();
                MapPoint.title = event.getTitle();
                MapPoint.descripteion = event.getContent();
                MapPoint.lat = event.getLat();
                MapPoint.lng = event.getLng();
                MapPoint.type = event.getItemType();
                MapPoint.style = style;
                mlist.add(MapPoint);
                // Added without clearing entryMap, so taps on this point resolve alongside
                // existing entries.
                entryMap.put(event.getItemType() + "_" + event.getId(), event);
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        // Under style 6 the list is replaced with this single event and posted.
                        if (style == 6) {
                            MapChannelForAdsFragment.this.list.clear();
                            MapChannelForAdsFragment.this.list.add(event);
                            EventBus.getBus().post(new SetListDataEvent(eventId, MapChannelForAdsFragment.this.list));
                        }
                        mMapController.setPoint(MapPoint);
                        mMapController.setInitialRange(19);
                    });
            }
        });
    }

    /**
     * kMenuMenuStyle is read only when kMenuStyle exists; both values must be integer strings, as
     * parseInt throws otherwise, and stay unchanged when kMenuStyle is absent.
     */
    private void configMapKmenu(final Event event, long kMenu, final boolean isNetwork) {
        if (event.hasTransferInfo("kMenuStyle")) {
            if (event.hasTransferInfo("kMenuMenuStyle")) {
                kMenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
            } else {
                kMenuMenuStyle = 0;
            }
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        }
        // When the command completes, the category view is built on the UI thread from the list
        // returned by getAll and appended to the slide layout.
        EventProxy.getInstance().command(kMenu, ":", null, null, isNetwork, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            data = getAll();
                            kMenuView = new CategoryView(getActivity());
                            kMenuView.setStyle(kMenuStyle);
                            kMenuView.getContentView();
                            kMenuView.setData(data);
                            kMenuView.setKmenuMenuStyle(kMenuMenuStyle);
                            kMenuView.setCount(count);
                            kMenuView.setHOrientation(true);
                            kMenuView.getContentView();
                            mlayoutView.addView(kMenuView.getContentView());

                        }
                    });
            }
        });
    }

    /**
     * Builds the search box at most once, as searchView is checked first, and only when
     * isSearchTextShow is set; otherwise the container is hidden.
     */
    private void configSearch() {
        if (searchView == null) {
            if (isSearchTextShow) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(getActivity());
                View view = searchView.getContentView();
                view.setBackgroundResource(android.R.color.transparent);
                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void textCallback(String text) {

                    }

                    @Override
                    public void clickCallback(boolean isSpeech) {
                        // Uses the same six entry classes as the List tab, choosing
                        // SearchActivity's speech or text mode from isSpeech.
                        List<Entry> entries = new ArrayList<>();
                        for (Entry entry : allList) {
                            if (entry instanceof Event
                                    || entry instanceof Chat
                                    || entry instanceof Photo
                                    || entry instanceof Comment
                                    || entry instanceof Like
                                    || entry instanceof Quiz) {
                                entries.add(entry);
                            }
                        }
                        if (isSpeech) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, entries);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, entries);
                        }
                    }

                    @Override
                    public void changedCallback(String text) {
                    }
                });
                searchContainer.addView(view);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shared popup view for map points; pevent and chat are overwritten on each bindData, so the
     * detail click always acts on the last bound point.
     */
    public class PopupViewHolder extends MapPopupViewHolder {
        private final View mInflate;
        private Event pevent;
        private Chat chat;

        public PopupViewHolder(View inflate) {
            super(inflate);
            mInflate = inflate;
        }

        @Override
        public void bindData(MapPoint MapPoint) {
            TextView tvTitle = (TextView) mInflate.findViewById(R.id.tv_title);
            final ImageView mIconView = (ImageView) mInflate.findViewById(R.id.icon_view);
            TextView tvDetail = (TextView) mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar rating = (MaterialRatingBar) mInflate.findViewById(R.id.rating_user_score);
            // A new click listener is set on every bind, capturing this point's type.
            tvDetail.setOnClickListener(view -> {
                if (MapPoint.type == 0) {
                    if (pevent.isUserProfile()) {
                        ActivityHelper.goProfile(getActivity(), Math.abs(pevent.AccountID));
                    } else {
                        ActivityHelper.goEvent(getActivity(), pevent);
                    }
                } else if (MapPoint.type == 2) {
                    // For chats, a StartUp 55 event sends the chat as JSON to
                    // AdsForJsItemActivity; otherwise ItemActivity opens.
                    if (event.StartUp.intValue() == 55) {
                        String json = new Gson().toJson(chat);
                        AdsForJsItemActivity.go(getActivity(), json);
                    } else {
                        ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                    }
                }
            });
            if (MapPoint.type == 0) {
                mIconView.setVisibility(View.VISIBLE);
                pevent = (Event) entryMap.get(MapPoint.type + "_" + MapPoint.id);
                rating.setVisibility(View.VISIBLE);
                // An empty "rating" value shows zero stars; "4.5" shows four and a half.
                String ratings = pevent.getTransferInfo("rating");
                if (TextUtils.isEmpty(ratings)) {
                    rating.setRating(0);
                } else {
                    rating.setRating(Float.parseFloat(ratings));
                }
                // Profiles and events without a cover use the face loader; events with a cover
                // load it as a square centre crop sized to the icon's width.
                if (pevent.isUserProfile()) {
                    FaceLoader.load(mIconView.getContext(), Math.abs(pevent.AccountID), Util.getShortName(pevent.FirstName, pevent.LastName), Util.getBackgroundColor(pevent.AccountID), mIconView.getLayoutParams().width, mIconView);
                } else if (!TextUtils.isEmpty(pevent.CoverUrl)) {
                    Picasso.with(getActivity()).load(pevent.CoverUrl).resize(mIconView.getLayoutParams().width, mIconView.getLayoutParams().width).centerCrop().into(mIconView);
                } else {
                    FaceLoader.load(mIconView.getContext(), Math.abs(pevent.AccountID), Util.getShortName(pevent.FirstName, pevent.LastName), Util.getBackgroundColor(pevent.AccountID), mIconView.getLayoutParams().width, mIconView);
                }
                if (!pevent.isUserProfile()) {
                    tvTitle.setText(pevent.DeviceName);
                } else {
                    tvTitle.setText(pevent.getAccountName());
                }
            } else if (MapPoint.type == 2) {
                // Chats hide the rating and icon by default.
                chat = (Chat) entryMap.get(MapPoint.type + "_" + MapPoint.EOS_ADROLLING_CHAIN_ITEM_ID);
                rating.setVisibility(View.GONE);
                tvTitle.setText(chat.getTitle());
                mIconView.setVisibility(View.GONE);
                // For chat type 78 the icon is shown, the title hidden, and the detail reads "BUY"
                // for positive Points, "SELL" for negative, unchanged for zero.
                if (chat.Type == 78) {
                    mIconView.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                    if (chat.Points > 0) {
                        tvDetail.setText("BUY");
                    } else if (chat.Points < 0) {
                        tvDetail.setText("SELL");
                    }
                }
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    // The chat's file image is resized to a square of the icon width; failures
                    // leave the icon unchanged.
                    Picasso.with(getActivity()).load(chat.FileUrl).resize(mIconView.getLayoutParams().width, mIconView.getLayoutParams().width).centerCrop().into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            mIconView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                } else {
                    // Without a file URL the chat owner's face is drawn from absolute AccountID,
                    // short name and background colour.
                    FaceLoader.load(mIconView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), mIconView.getLayoutParams().width, mIconView);
                }

            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    /**
     * Can run before onCreateView, when the controller is null; the flag is still kept so
     * onInitComplete knows whether to resume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        if (mMapController != null) {
            if (isVisibleToUser) {
                mMapController.onResume();
            } else {
                mMapController.onPause();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Map, banner and bottom bar are released, and the bus unregistered, before the superclass
        // call.
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        adsBanner.destroy();
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenLocationCurrectly(LocationInitialEvent event) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
            refreshPoint();
            loadData(lat, lng, radius, 0);
        }
    }

    @Override
    public void setAdsVisible(boolean isVisible) {
        isADSVisible = isVisible;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginProxy != null) {
            loginProxy.onActivityResult(requestCode, resultCode, data);
        }
        if (mSpeechRecognizeHelper != null) {
            mSpeechRecognizeHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the user's own profile; with a phone number the ad editor opens at the saved centre,
     * otherwise phone verification or login type 6 runs first.
     */
    private void addADS() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event pevent) {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(pevent.PhoneStr)) {
                                AddAdsForJsActivity.goAddAdsForJsActivity(getActivity(), eventId, event.DeviceName, event.getTransferInfo("onChain"), monsterDownlat, lnmonsterDownlng);
                            } else if (TransferConfig.get().isInChina) {
                                VerifyForTwilioActivity.goActivity(getActivity());
                            } else {
                                loginProxy = new LoginProxy();
                                loginProxy.login(6, getActivity(), new LoginCallback() {
                                    @Override
                                    public void onSuccess(int type, String account, String first, String last, String gender) {
                                        // The phone part is the text before the last "@", and the
                                        // code is the text from the second character up to where
                                        // the trimmed phone first appears. With account
                                        // "+441234567@s" and trimmed phone "1234567", the code is
                                        // "44".
                                        String phoneNumStr = account.substring(0, account.lastIndexOf("@"));
                                        String phone = StringUtil.trimTelNum(phoneNumStr);
                                        String cod = account.substring(1, account.indexOf(phone));
                                        updateProfile(phone, cod);
                                    }

                                    @Override
                                    public void onError(String error) {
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
     * Sends the phone and its code as "phonestr" and "phonecode"; the callback does nothing beyond
     * the base behaviour.
     */
    private void updateProfile(String phoneStr, String code) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("phonestr", phoneStr));
        nvs.add(new NameValue("phonecode", code));
        UserProxy.getInstance().updateProfile(nvs, new BaseCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }
}
