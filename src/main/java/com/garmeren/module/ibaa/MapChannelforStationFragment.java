/*
 * Shows one event's entries as points on a map around a centre, and keeps a companion list in step
 * with the markers through EventBus posts. onCreate reads the arguments, and onCreateView builds
 * the map controller and its callbacks; loadEvent and loadKmenu then fetch the event's settings
 * asynchronously. On each camera move, loadData either asks the server for entries once, caching
 * them in mpoints and mEntryMap, or re-filters that cache. screenPoints then trims the points to
 * the current radius in pointss and entryMap, which the map, the list posts and the popup use.
 * Taps look an entry up in entryMap by its "type_id" key and open the matching activity.
 */
package com.garmeren.module.ibaa;

import android.app.AlertDialog;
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
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.fragments.ADSViewController;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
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
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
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
 * Hosts the map inside a support Fragment and implements ADSViewController, so a container can
 * turn ads off through setAdsVisible before the event's settings arrive.
 */
public class MapChannelforStationFragment extends Fragment implements ADSViewController{
    private static final String TAG = "MapChannelforStationFragment";
    /**
     * Created by MapProxy.generateController in onCreateView and may be null; uses outside the map
     * callbacks check for null first.
     */
    private MapController mMapController;
    private ViewGroup mapContainer;

    /**
     * Id of the event whose settings and entries drive this map; it is passed to every EventProxy
     * request and every SetListDataEvent.
     */
    private Long eventId;
    /**
     * Map centre, taken first from the arguments, replaced by the configured app location when
     * invalid, and later reset by refreshPoint.
     */
    private Double lat;
    private Double lng;
    /**
     * Radius given to lookAt and loadData; a missing or zero value becomes 1000.
     */
    private Double radius;
    /**
     * A style of 6 changes the location button, keeps the floating list hidden on multi-point taps
     * and posts the discovered event to the list.
     */
    private int style;
    /**
     * Command from the arguments; loadEvent replaces an empty or null value with the event's iCMD
     * info, or with ":".
     */
    private String command;
    private String search;
    private int tileWidth;
    /**
     * Filled asynchronously by loadEvent and null until its first successful response.
     */
    private Event event;

    /**
     * Entries for the points inside the current radius, keyed "type_id", so a chat with id 57 is
     * stored under "2_57"; map callbacks and the popup use it to turn a MapPoint back into its
     * entry.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    private PopupViewHolder mHolder;
    /**
     * Chats kept by getforsellEntryLists, which clears and refills this list before posting it.
     */
    final List<Entry> entryLists = new ArrayList<>();

    /**
     * Gate that stops camera moves from starting loadData while a load runs; loadData clears it
     * and sets it again once the cache path finishes or the server callback returns.
     */
    private boolean isLoadData = true;
    private AdsProxy adsProxy;
    private LinearLayout topAdsContainer, bottomAdsContainer;
    private LinearLayout searchContainer;
    private FootView footView;
    private TimelineBottomBarHelper bottomBarHelper;
    private ToggleButton toggle3dBtn;

    private SlideDrawerLayout mlayoutView;
    private CategoryView kMenuView;
    private SearchView searchView;
    private boolean isSearchTextShow = false;

    /**
     * Entries from the last successful localERA_MATH response; the list button and the search view
     * filter this list.
     */
    private List<Entry> allList = new ArrayList<>();
    /**
     * kMenu category id; once nonzero, later loadKmenu responses return early, so only one
     * CategoryView is built.
     */
    long categoryId = 0;
    /**
     * Column count from the event's "Column" info, defaulting to 1.
     */
    private int column = 1;
    /**
     * 1 when created in landscape, 0 otherwise.
     */
    private int orientWeight = 0;
    private ImageView speechBtn;
    private ImageView locationBtn;

    private CardView cardTopButtons;
    private TextView tvList;
    private TextView tvMap;
    /**
     * Last value given to setUserVisibleHint; onInitComplete resumes the map only when it is true.
     */
    private boolean isUserVisible = false;

    private SpeechRecognizeHelper mSpeechRecognizeHelper;
    /**
     * Passed to CategoryView.setCount.
     */
    private int count = 2;
    /**
     * List reused by getDisCoverList to post the single discovered event in style 6.
     */
    List<Entry> list = new ArrayList<>();
    /**
     * Lets the discovery request run once when a location update yields no entries; the style 6
     * location button sets it again.
     */
    private boolean noPlace = true;
    private boolean isTabButtonsShow = true;
    /**
     * Cleared by setAdsVisible; while false, configAds leaves both ad containers untouched.
     */
    private boolean isADSVisible = true;
    private RoundedImageView roundedImageMonsterAdd;
    /**
     * The map centre recorded on camera moves while the event's StartUp is 81;
     * getforsellEntryLists copies it onto each chat.
     */
    private Double monsterDownlat;
    private Double lnmonsterDownlng;
    private List<Entry> entries1;
    /**
     * Cache of all points built from the first successful localERA_MATH response; once it is
     * non-empty, loadData filters it locally and makes no request.
     */
    final List<MapPoint> mpoints = new ArrayList<>();
    /**
     * All entries from that response, keyed "type_id" like the points; screenPoints copies the
     * in-range ones into entryMap.
     */
    private Map<String, Entry> mEntryMap = new HashMap<>();
    /**
     * Points of mpoints inside the current radius, handed to setPoints.
     */
    List<MapPoint> pointss = new ArrayList<>();
    /**
     * Style values read by configMapKmenu from the event's kMenuStyle and kMenuMenuStyle info,
     * defaulting to 0.
     */
    int kMenuStyle = 0;
    int kMenuMenuStyle = 0;
    private List<Entry> data;

    /**
     * Packs the arguments read by onCreate. eventId, lat and lng are unboxed by putLong and
     * putDouble, so they must be non-null, while a null radius is stored as 1000.
     */
    public static MapChannelforStationFragment newInstance(Long eventId, Double lat, Double lng, Double radius, int style,
                                                           String command, String search) {
        MapChannelforStationFragment fragment = new MapChannelforStationFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", eventId);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        args.putDouble("RADIUS", radius==null?Double.valueOf(1000):radius);
        args.putInt("STYLE", style);
        args.putString("COMMAND", command);
        args.putString("SEARCH", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventId = getArguments().getLong("EVENT_ID");
        lat = getArguments().getDouble("LAT");
        lng = getArguments().getDouble("LNG");
        radius = getArguments().getDouble("RADIUS");
        style = getArguments().getInt("STYLE");
        search = getArguments().getString("SEARCH");

        // When the argument pair fails Util.validateLocation, the configured app location becomes
        // the starting centre.
        if (!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }

        // newInstance always stores COMMAND, so ":" is only the default for arguments without that
        // key; a null value stored under the key stays null until loadEvent resolves it.
        if (getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        } else {
            command = ":";
        }

        // Catches a stored radius of 0; newInstance has already turned a null radius into 1000.
        if (radius == 0)
            radius = 1000.0;

        // search must be non-null here. The search view is enabled only when search equals the
        // localized search string, and configSearch reads the resulting flag.
        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }

        // Records whether the fragment was created in landscape (1) or not (0).
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }

        // Registers the Otto @Subscribe method whenLocationCurrectly; onDestroy unregisters before
        // super.onDestroy.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_channel, container, false);
        topAdsContainer = root.findViewById(R.id.top_ads_container);
        bottomAdsContainer = root.findViewById(R.id.bottom_ads_container);

        // top
        locationBtn = root.findViewById(R.id.location_btn);
        speechBtn = root.findViewById(R.id.speech_btn);

        toggle3dBtn = root.findViewById(R.id.toggle_3d_btn);
        mlayoutView= root.findViewById(R.id.slide_layout);
        searchContainer = root.findViewById(R.id.search_container);
        cardTopButtons = root.findViewById(R.id.card_top_buttons);
        tvList = root.findViewById(R.id.tv_list);
        tvMap = root.findViewById(R.id.tv_map);
        roundedImageMonsterAdd = root.findViewById(R.id.image_monster_add);
        footView=new FootView(getContext());
        footView.getContentView();

        mapContainer = root.findViewById(R.id.map_container);
        // When this returns null, no callbacks are set and no map view is added; the button
        // listeners still check the controller before using it.
        mMapController = MapProxy.generateController(getActivity());
        // Starts the asynchronous k-menu fetch, which adds its CategoryView to the slide layout
        // whenever the response arrives.
        loadKmenu();
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {

                @Override
                public void onLocationChanged(double centerLat, double centerLng, double newRadius, float cameraZoom) {
                    CLog.i(TAG, "location changed : " + centerLat + " , " + centerLng +
                            " , " + newRadius);

                    roundedImageMonsterAdd.setVisibility(View.GONE);
                    if (event!= null && event.StartUp == 81){
                        roundedImageMonsterAdd.setVisibility(View.VISIBLE);
                        monsterDownlat = centerLat;
                        lnmonsterDownlng = centerLng;
                    }

                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));

                    // Always passes flag 0, so the setInitialRange(19) step in loadData does not
                    // run for camera moves.
                    if (isLoadData)
                        loadData(centerLat, centerLng, newRadius, 0);
                }

                @Override
                public void callback(List<MapPoint> points) {
                    if (points == null || points.size() == 0)
                        return;

                    if (event.isStory()){
                        long[] ids = new long[points.size()];
                        for (int i = 0; i < points.size(); i++) {
                            ids[i] = points.get(i).id;
                        }
                        AutoPlayActivity.goPlay(getContext(), ids);
                    } else {
                        // In style 6 the floating list is not shown, but its data is still posted.
                        if (style != 6) {
                            EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                        }

                        List<Entry> list = new ArrayList<>();
                        for (MapPoint point : points) {
                            if (point.type == 2) {
                                Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                                list.add(chat);
                            }else if (point.type == 0){
                                Event event = (Event) entryMap.get(point.type + "_" + point.id);
                                list.add(event);
                            }else if (point.type == 1){
                                Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                                list.add(photo);
                            }
                        }
                        EventBus.getBus().post(new SetListDataEvent(eventId, list));
                    }
                }

                @Override
                public void callback(MapPoint point) {
                    if (point.type == 2) {
                        Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);

                        // Story events play the chat directly; every other chat, whatever its
                        // Type, opens ItemActivity with its following id and its own id.
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(getContext(), new long[]{chat.ID});
                        }else if (chat.Type==28) {
                            ItemActivity.goActivity(getActivity(),
                                    chat.getFollowingId(), chat.getId());
                        } else if (chat.Type==81) {

                            ItemActivity.goActivity(getActivity(),
                                    chat.getFollowingId(), chat.getId());
                        }else {
                            ItemActivity.goActivity(getActivity(),
                                    chat.getFollowingId(), chat.getId());
                        }
                    } else if (point.type == 0){
                        Event event = (Event) entryMap.get(point.type + "_" + point.id);
                        // Profile events open the profile for the absolute AccountID, so -42 opens
                        // profile 42.
                        if (event.isUserProfile()){
                            ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                            return;
                        }

                        ActivityHelper.goEvent(getActivity(), event);
                    } else if (point.type == 1){
                        final Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                        // Only a negative FromID leads anywhere: the event with that absolute id
                        // is fetched and opened, and a photo with a positive FromID does nothing
                        // on tap.
                        if (photo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback(){
                                @Override
                                public void callback(final Event event) {
                                    // The code treats ret == 1 as a successful response, and the
                                    // navigation is posted to the UI thread.
                                    if (ret == 1 && getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            ActivityHelper.goEvent(getActivity(), event);
                                        });
                                    }
                                }
                            });
                        }
                    } else if (point.type == 3) {
                        // Geo points follow the same negative-FromID rule as photos.
                        final Geo geo = (Geo)entryMap.get(point.type + "_" + point.id);
                        if (geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback(){
                                @Override
                                public void callback(final Event event) {
                                    if (ret == 1 && getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            ActivityHelper.goEvent(getActivity(), event);
                                        });
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onInitComplete() {
                    if (isUserVisible)
                        mMapController.onResume();

                    View infoContent= getActivity().getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    if(mHolder==null) {
                        mHolder = new PopupViewHolder(infoContent);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    mMapController.lookAt(lat, lng, radius);
                }

                @Override
                public void onLocationChanged(List<MapPoint> locations) {
                    entries1 = new ArrayList<>();
                    for (MapPoint point : locations) {
                        if (point.type == 2) {
                            Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                            entries1.add(chat);
                        }
                        else if (point.type == 0){
                            Event event = (Event) entryMap.get(point.type + "_" + point.id);
                            entries1.add(event);
                        }
                        else if (point.type == 1){
                            Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                            entries1.add(photo);
                        }
                    }
                    EventBus.getBus().post(new SetListDataEvent(eventId, entries1));

                    // The list is empty when no locations arrive or when none has type 0, 1 or 2;
                    // noPlace then blocks further discovery requests until the style 6 location
                    // button sets it again.
                    if (entries1 != null  && entries1.size() == 0 && noPlace){
                        getDisCoverList();
                        noPlace = false;
                    }
                }

            });
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // savedInstanceState is passed on so the controller can restore the map's own state.
            View map = mMapController.getMapView(mapContainer.getContext(), savedInstanceState);
            mapContainer.addView(map, rlp);
        }

        // In style 6 the location button is tinted blue and only re-arms discovery; it does not
        // move the camera.
        if(style == 6) {
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(v -> {
                noPlace = true;
            });
        } else {
            locationBtn.setOnClickListener(v -> {
                // Re-centres on the current centre and radius, which refreshPoint may have
                // updated.
                if (mMapController != null && mMapController.isMapReady()) {
                    mMapController.lookAt(lat, lng, radius);
                }
            });
        }

        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), root.findViewById(R.id.timeline_bottom_layout),
                null, null, new TimelineBottomBarHelper.OnBottomClickListener() {});

        // Both branches load the event; the only difference is that a valid configured location
        // becomes the centre first.
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadEvent(true);
        } else {
            loadEvent(true);
        }

        // Voice search. The hint comes from the event's MST info, and the recognized text is
        // geocoded so the camera can move to the first match at the current radius.
        speechBtn.setOnClickListener(v -> {
            String defaultHint = getResources().getString(R.string.start_speech_recognition);
            String hint =  defaultHint;
            if (event.hasTransferInfo("MST")) {
                hint = event.getTransferInfo("MST");
            }

            mSpeechRecognizeHelper = new SpeechRecognizeHelper(getActivity(), hint, 1, recognizedText -> {
                if (!TextUtils.isEmpty(recognizedText)) {
                    String searchText = recognizedText;
                    // Strips one trailing ASCII or full-width comma, so "Main Street," is geocoded
                    // as "Main Street".
                    if (recognizedText.endsWith(",") || recognizedText.endsWith("\uff0c")) {
                        searchText = recognizedText.substring(0, recognizedText.length() - 1);
                    }

                    GeocoderProxy proxy = new GeocoderProxy(getActivity());
                    proxy.searchGeoByAddress(searchText, (ret, list) -> {
                        // Here ret is a boolean success flag, and an empty match list leaves the
                        // camera where it is.
                        if (ret && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (mMapController != null && mMapController.isMapReady() && list.size() > 0) {
                                    mMapController.lookAt(list.get(0).lat,
                                            list.get(0).lng, radius);
                                }
                            });
                        }
                    });
                }
            });

            // The result comes back through onActivityResult, which forwards it to this helper.
            mSpeechRecognizeHelper.recognize();

        });

        return root;
    }


	/**
	 * Rebuilds the list from the controller's current points and posts it, so the list matches the
	 * markers just set; points of other types than 0, 1 and 2 are left out.
	 */
	public void initList(){
        List<MapPoint> mpoints1 = mMapController.getList();
        final List<Entry> entries = new ArrayList<>();

        for (MapPoint point : mpoints1) {
            if (point.type == 2) {
                Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                entries.add(chat);
            }
            else if (point.type == 0){
                Event event = (Event) entryMap.get(point.type + "_" + point.id);
                entries.add(event);
            }
            else if (point.type == 1){
                Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                entries.add(photo);
            }
        }
        EventBus.getBus().post(new SetListDataEvent(eventId, entries));
    }

    /**
     * Fetches the event, reads its kMenu info as a numeric category id and passes it to
     * configMapKmenu.
     */
    private void loadKmenu() {//加载k菜单
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event value) {
                if (ret != 1 || value == null)
                    return;

                // A response that arrives after the category is already set returns here, so a
                // second menu view is never added.
                if (categoryId != 0) {
                    return;
                }

                String categoryTag = value.getTransferInfo("kMenu");
                // A missing or non-numeric kMenu value leaves categoryId at 0, and no menu is
                // built.
                if (null != categoryTag && Util.isLong(categoryTag)) {
                    categoryId = Long.parseLong(categoryTag);
                } else {
                    return;
                }

                configMapKmenu(value, categoryId, true);
            }
        });
    }

    /**
     * Chooses the centre in order: the event's own coordinates when valid, otherwise the
     * configured app location when valid, otherwise the current lat and lng; it then moves the
     * camera if the map is ready.
     */
    public void refreshPoint() {
        if (event == null || !Util.validateLocation(event.Lat, event.Log)) {
            if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
                lat = AppConfiguration.get().lat;
                lng = AppConfiguration.get().lng;
            }
        } else {
            lat = event.Lat;
            lng = event.Log;
        }

        if (mMapController != null && mMapController.isMapReady()) {
            mMapController.lookAt(lat, lng, radius);
        }
    }

    /**
     * Fetches the event and applies its settings. Column, command and ads are set on the callback
     * thread, and the tab buttons, bottom bar and 3D toggle are set on the UI thread.
     */
    private void loadEvent(boolean isUpdate) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event1) {
                if (ret != 1 || event1 == null || getActivity() == null)
                    return;

                // A non-integer Column value is ignored and the previous value is kept.
                String columnStr = event1.getTransferInfo("Column");
                if (!TextUtils.isEmpty(columnStr) && Util.isInteger(columnStr)) {
                    column = Integer.parseInt(columnStr);
                }

                event = event1;

                // A command from the arguments wins; only an empty or null one is replaced by
                // iCMD, or by ":" when the event has none.
                if (TextUtils.isEmpty(command)) {
                    if (event.hasTransferInfo("iCMD")) {
                        command = event.getTransferInfo("iCMD");
                    }else {
                        command = ":";
                    }
                }

                // config ADS
                configAds();

                final AtomicBoolean getFirstEvent = new AtomicBoolean(false);

                if (event == null)
                    getFirstEvent.set(true);

                getActivity().runOnUiThread(() -> {
                    // The list button card is shown only when listToggle is exactly "1".
                    isTabButtonsShow = "1".equals(event.getTransferInfo("listToggle"));
                    configTabSearchButtons();
                    // config bottom bar button
                    bottomBarHelper.setEvent(event);
                    // 定位到用户当前位置
                    if (getFirstEvent.get()) {
                        if (getActivity() != null && getActivity() instanceof MainActivity) {
                            refreshPoint();
                        }
                    }


                    // The 3D toggle is shown only when scrollStyle is "1", and each change is
                    // forwarded to show3D.
                    String show3dBtn = event.getTransferInfo("scrollStyle");
                    if("1".equals(show3dBtn)) {
                        toggle3dBtn.setVisibility(View.VISIBLE);
                        toggle3dBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            mMapController.show3D(isChecked);
                        });
                    }
                });
            }
        });
    }

    /**
     * Keeps the points whose Util.distance from the centre is at most radius, rebuilding pointss
     * and entryMap from scratch. With a radius of 1000, a point at distance 800 is kept and one at
     * 1200 is dropped. Clearing entryMap also removes any event that getDisCoverList added.
     */
    private void screenPoints(List<MapPoint> mpoints1, double lat, double lng, double radius) {
        pointss.clear();
        entryMap.clear();
        for(int i=0;i<mpoints1.size();i++){
            if(Util.distance(lat,lng,mpoints1.get(i).lat,mpoints1.get(i).lng)<=radius) {
                pointss.add(mpoints1.get(i));
                entryMap.put(mpoints1.get(i).type + "_" + mpoints1.get(i).id, mEntryMap.get(mpoints1.get(i).type + "_" + mpoints1.get(i).id));
            }
        }
    }


    /**
     * Two paths. When the cache has points, it filters them and updates the map and list at once.
     * Otherwise it sends "lat,lng,radius" to localERA_MATH and builds the cache from the reply.
     */
    private void loadData(double lat, double lng, final double radius, int flag) {
        isLoadData = false;
        if(mpoints.size()>0){
            screenPoints(mpoints, lat, lng, radius);
            mMapController.setPoints(1, pointss);
            isLoadData = true;
            initList();
        }else {
            DecimalFormat df = new DecimalFormat("#.######");
            // Up to six decimals with a truncated radius: 35.6812345678, 139.7671 and 1500.9
            // become "35.681235,139.7671,1500".
            String value = df.format(lat) + "," + df.format(lng) + "," + new Double(radius).intValue();
            List<NameValue> parameters = NameValue.list();
            parameters.add(new NameValue("type", "1"));
            EventProxy.getInstance().command(eventId, "localERA_MATH", value, null, null,
                    event!=null?event.getQBCount():null,true, parameters,new CommandCallback() {
                        @Override
                        public void callback() {
                            // mEntryMap is cleared on every reply, including failed ones.
                            mEntryMap.clear();
                            if (ret == 1 && getActivity() != null) {
                                // For isMyPet events the existing allList object is refilled; for
                                // other events the reference is replaced by getAll's list.
                                if (event != null && event.isMyPet()) {
                                    allList.clear();
                                    allList.addAll(getAll());
                                }else{
                                    allList = getAll();
                                }
                                if (allList != null && allList.size() > 0) {
                                    final List<MapPoint> points = new ArrayList<>();
                                    for (Entry entry : allList) {
                                        // Only chats, events and photos become points; other entry
                                        // types stay in allList for search but get no marker.
                                        if (entry instanceof Chat || entry instanceof Event || entry instanceof Photo){
                                            MapPoint point = new MapPoint();
                                            point.id = entry.getId();
                                            point.title = entry.getTitle();
                                            point.descripteion = entry.getContent();
                                            point.lat = entry.getLat();
                                            point.lng = entry.getLng();
                                            point.type = entry.getItemType();
                                            if(entry instanceof Chat){
                                                point.memo = ((Chat)entry).ExtraInfo;
                                                point.radius = ((Chat)entry).Radius;
                                                point.ectryType = ((Chat)entry).Type;
                                                point.ectrySubType = ((Chat)entry).SubType;
                                                point.fileUrl = ((Chat)entry).FileUrl;
                                            }
                                            if(entry instanceof Event){
                                                point.ectryType = ((Event)entry).Type;
                                                point.fileUrl = ((Event)entry).HostPhotoUrl;
                                            }

                                            point.style = style;
                                            points.add(point);
                                            // The key matches the point's own "type_id", because
                                            // point.type and point.id come from the same
                                            // getItemType and getId.
                                            mEntryMap.put(entry.getItemType() + "_" + entry.getId(), entry);
                                        }
                                    }

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {

                                            // Only a call with flag 1 in style 6 sets the initial
                                            // range to 19.
                                            if (style == 6 && flag == 1) {
                                                mMapController.setInitialRange(19);
                                            }

                                            // Once these points are appended, later loadData calls
                                            // take the cache path. The filter uses the centre and
                                            // radius of this request, not of any later camera
                                            // move.
                                            mpoints.addAll(points);
                                            screenPoints(mpoints, lat, lng, radius);
                                            mMapController.setPoints(1, pointss);
                                            initList();

                                        });
                                    }
                                }
                            }
                            // Set again whatever the reply, so a failed or empty response lets the
                            // next camera move retry.
                            isLoadData = true;
                        }
                    });
        }
    }

    /**
     * Runs only while ads are allowed. Each container is shown and filled, or hidden, according to
     * the event's top and bottom ad flags.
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
     * When the tab buttons are enabled, the list button opens SearchActivity with the chats,
     * events, photos, comments, likes and quizzes in allList, using the event's itext info.
     */
    private void configTabSearchButtons() {
        if (isTabButtonsShow) {
            // list
            cardTopButtons.setVisibility(View.VISIBLE);
            tvList.setOnClickListener(v -> {
                List<Entry> filterList = new ArrayList<>();
                for (Entry entry : allList) {
                    if (entry instanceof Chat || entry instanceof Event || entry instanceof Photo
                            || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz){
                        filterList.add(entry);
                    }
                }
                SearchActivity.search(getActivity(), getResources().getString(R.string.search),
                        event.getTransferInfo("itext"), eventId, filterList);
            });
        } else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Discovery fallback. It asks for a list near the configured app location, puts only the first
     * event on the map as a single point, and sets the initial range to 19.
     */
    private void getDisCoverList() {
        String coords = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(coords, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                // A failed or empty response leaves the map unchanged.
                if (ret != 1 || events.size() == 0)
                    return;

                Event value = events.get(0);
                final List<MapPoint> points = new ArrayList<>();
                final MapPoint point = new MapPoint();
                point.id = value.getId();
                point.title = value.getTitle();
                point.descripteion = value.getContent();
                point.lat = value.getLat();
                point.lng = value.getLng();
                point.type = value.getItemType();
                point.style = style;
                points.add(point);

                // Stored under the usual "type_id" key so a tap on this point resolves; the next
                // screenPoints call clears it.
                entryMap.put(value.getItemType() + "_" + value.getId(), value);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {

                        if (style == 6) {
                            list.clear();
                            list.add(value);
                            EventBus.getBus().post(new SetListDataEvent(eventId, list));
                        }

                        mMapController.setPoint(point);
                        mMapController.setInitialRange(19);
                    });
                }
            }
        });
    }

    /**
     * kMenuMenuStyle is read only when kMenuStyle is present, and both must be integer strings.
     * The category's ":" command is then run, and its entries become a CategoryView added to the
     * slide layout on the UI thread.
     */
    private void configMapKmenu(final Event event, long categoryId, boolean isUpdate) {
        if (event.hasTransferInfo("kMenuStyle")) {
            if(event.hasTransferInfo("kMenuMenuStyle")) {
                kMenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
            }else{
                kMenuMenuStyle = 0;
            }
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        }
        EventProxy.getInstance().command(categoryId,
                ":",
                null,null,
                isUpdate,
                new CommandCallback() {
                    @Override
                    public void callback() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // getAll returns the entries of this category command's
                                    // response.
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

                    }
                });
    }

    /**
     * Builds the search view only once, guarded by the null check. The container is shown only
     * when isSearchTextShow is set, and otherwise it is hidden.
     */
    private void configSearch() {
        if (searchView == null) {
            if (isSearchTextShow) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(getActivity());
                View contentView = searchView.getContentView();
                contentView.setBackgroundResource(android.R.color.transparent);

                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void clickCallback(final boolean isVoice) {
                        // Uses the same six-type filter as the list button; voice taps open the
                        // speech search and other taps open the text search.
                        List<Entry> filterList = new ArrayList<>();
                        for (Entry entry : allList) {
                            if (entry instanceof Chat || entry instanceof Event || entry instanceof Photo
                                    || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz){
                                filterList.add(entry);
                            }
                        }

                        if (isVoice) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search),
                                    event.getTransferInfo("itext"), eventId, filterList);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search),
                                    event.getTransferInfo("itext"), eventId, filterList);
                        }
                    }

                    @Override
                    public void textCallback(String text) {

                    }

                    @Override
                    public void changedCallback(String key) {

                    }
                });
                searchContainer.addView(contentView);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards low-memory notices to the map controller.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    /**
     * Lets the controller save map state, which getMapView receives on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    /**
     * Pager visibility drives map resume and pause. The flag is also stored so onInitComplete can
     * resume a map that becomes ready while the page is visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        if (mMapController != null) {
            if (isVisibleToUser)
                mMapController.onResume();
            else
                mMapController.onPause();
        }
    }

    /**
     * Only the bottom bar is paused here; the map's pause follows setUserVisibleHint.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    /**
     * Tears down the map and bottom bar and unregisters from the bus before the superclass runs.
     */
    @Override
    public void onDestroy() {

        if (mMapController != null)
            mMapController.onDestroy();

        if (bottomBarHelper != null)
            bottomBarHelper.onDestroy();

        EventBus.getBus().unregister(this);

        super.onDestroy();
    }

    @Subscribe
    public void whenLocationCurrectly(LocationInitialEvent event) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
            refreshPoint();
        }
    }

    /**
     * Affects only later configAds runs; containers that are already shown stay as they are.
     */
    @Override
    public void setAdsVisible(boolean isOpen) {
        this.isADSVisible = isOpen;
    }

    /**
     * One popup reused for every marker. It keeps the last bound chat and event so the detail
     * click can route, and it saves the layout's detail text.
     */
    public class PopupViewHolder extends MapPopupViewHolder{
        private final View mInflate;
        private final CharSequence mDetailText;
        private Chat chat;
        private Event event;

        public PopupViewHolder(View root){
            super(root);
            this.mInflate = root;
            this.mDetailText = ((TextView) root.findViewById(R.id.tv_detail)).getText();
        }

        @Override
        public void bindData(MapPoint point){
            TextView orderTitle= mInflate.findViewById(R.id.tv_title);
            ImageView ordericon= mInflate.findViewById(R.id.icon_view);
            TextView detail= mInflate.findViewById(R.id.tv_detail);

            MaterialRatingBar userScore = mInflate.findViewById(R.id.rating_user_score);
            orderTitle.setVisibility(View.VISIBLE);
            // Restores the saved detail text, since a previous chat may have left "BUY" or "SELL"
            // on this reused view.
            detail.setText(mDetailText);

            // The click reads the holder's event or chat when clicked, so it acts on the entry
            // bound last; types other than 0 and 2 do nothing.
            detail.setOnClickListener(v -> {
                if (point.type == 0) {
                    if (event.isUserProfile()){
                        ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                    } else {
                        ActivityHelper.goEvent(getActivity(), event);
                    }
                } else if (point.type == 2) {
                    ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                }
            });

            if(point.type==0){
                ordericon.setVisibility(View.VISIBLE);

                event = (Event) entryMap.get(point.type + "_" + point.id);
                userScore.setVisibility(View.VISIBLE);
                // An empty rating shows 0; any other value must parse as a float.
                String rating = event.getTransferInfo("rating");
                if(TextUtils.isEmpty(rating)){
                    userScore.setRating(0);
                }else {
                    userScore.setRating(Float.parseFloat(rating));
                }
                // Profiles get an initials avatar for the absolute AccountID, events with a cover
                // URL get a centre-cropped square image at the icon's width, and the rest fall
                // back to the avatar.
                if (event.isUserProfile()){
                    FaceLoader.load(ordericon.getContext(), Math.abs(event.AccountID),
                            Util.getShortName(event.FirstName,event.LastName), Util.getBackgroundColor(event.AccountID),
                            ordericon.getLayoutParams().width, ordericon);
                }
                else if (!TextUtils.isEmpty(event.CoverUrl)) {
                    Picasso.with(getActivity()).load(event.CoverUrl).resize(ordericon.getLayoutParams().width,
                            ordericon.getLayoutParams().width).centerCrop().into(ordericon);
                } else {
                    FaceLoader.load(ordericon.getContext(), Math.abs(event.AccountID),
                            Util.getShortName(event.FirstName,event.LastName), Util.getBackgroundColor(event.AccountID),
                            ordericon.getLayoutParams().width, ordericon);
                }

                // Events show DeviceName as the title, and profiles show the account name.
                if(!event.isUserProfile()){
                    orderTitle.setText(event.DeviceName);
                } else {
                    orderTitle.setText(event.getAccountName());
                }

            }else if(point.type==2){

                chat = (Chat) entryMap.get(point.type + "_" + point.id);

                userScore.setVisibility(View.GONE);
                orderTitle.setText(chat.getTitle());
                ordericon.setVisibility(View.GONE);

                // Type 78 chats show only the icon and a trade label: positive Points show BUY,
                // negative show SELL, and 0 keeps the layout's detail text.
                if(chat.Type==78){
                    ordericon.setVisibility(View.VISIBLE);
                    orderTitle.setVisibility(View.GONE);
                    if (chat.Points> 0){
                        detail.setText("BUY");
                    }else if (chat.Points <0){
                        detail.setText("SELL");
                    }
                }

                // A chat image is loaded into a Target that sets the bitmap, and a failed load
                // leaves the icon as it was; chats without FileUrl get an initials avatar.
                if(!TextUtils.isEmpty(chat.FileUrl)){
                    Picasso.with(getActivity()).load(chat.FileUrl).resize(ordericon.getLayoutParams().width,
                            ordericon.getLayoutParams().width).centerCrop().into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            ordericon.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });

                }else {
                    FaceLoader.load(ordericon.getContext(), Math.abs(chat.AccountID),
                            Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID),
                            ordericon.getLayoutParams().width, ordericon);
                }
            }
        }
    }

    /**
     * Resumes the bottom bar helper; the map's resume follows setUserVisibleHint.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    /**
     * Forwards activity results so a recognition started by the speech button reaches its helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mSpeechRecognizeHelper != null) {
            mSpeechRecognizeHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the event named by the collect event's collectId info, which must be numeric. It
     * runs that event's ICMD command, or ":", for 20 items, and then shows either a dialog or the
     * list of droppable chats.
     */
    private void getforsellEntryLists(Event collectEvent) {
        EventProxy.getInstance().getEvent(Long.valueOf(collectEvent.getTransferInfo("collectId")), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null)
                    return;

                String ICMD = ":";
                if (event.hasTransferInfo("ICMD")) {
                    ICMD = event.getTransferInfo("ICMD");
                }

                EventProxy.getInstance().command(event.ID, ICMD, null, null, null, 20, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret != 1 || getActivity() == null)
                            return;

                        getActivity().runOnUiThread(() -> {
                            entryLists.clear();
                            // Each returned entry is cast to Chat, so the command must return only
                            // chats; every one is marked DROP and moved to the recorded centre,
                            // even if it is then filtered out.
                            List<Entry> orderList = getAll();
                            for (int i = 0; i < orderList.size(); i++) {
                                final Chat chat = (Chat) orderList.get(i);
                                chat.setTag_Action("DROP");
                                chat.Lat = monsterDownlat;
                                chat.Log = lnmonsterDownlng;

                                // Keeps chats with positive Points and Type 81, so Points 3 is
                                // kept and Points 0 is dropped.
                                if (chat.Points > 0 && chat.Type == 81)
                                    entryLists.add(chat);
                            }

                            // With nothing kept, a dialog shows the event's dropMsg, or an empty
                            // message; otherwise the floating list is shown with these chats.
                            if (entryLists.size() == 0) {
                                new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                        .setMessage(event.hasTransferInfo("dropMsg")?event.getTransferInfo("dropMsg"):"")
                                        .setPositiveButton(getString(R.string.sure),null).show();
                            } else {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                                EventBus.getBus().post(new SetListDataEvent(eventId, entryLists));
                            }
                        });
                    }
                });
            }
        });
    }
}
