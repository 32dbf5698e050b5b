/*
 * Shows one channel's entries as markers on a map and keeps a side list in step with what the map
 * shows. onCreate reads the arguments and onCreateView builds the views and wires the map
 * callbacks, then loadKmenu and loadEvent fetch the channel event asynchronously. loadData runs
 * the channel command around a location, turns Chat, Event and Photo entries into MapPoints and
 * swaps entryMap (keyed "itemType_id") before the markers are set. Marker taps, cluster taps,
 * visible-area changes and the popup holder all resolve points back to entries through that map,
 * and post list contents on the EventBus. Most network results arrive off the UI thread and are
 * handed to runOnUiThread before views are touched.
 */
package com.garmeren.android.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.events.LocationInitialEvent;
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
import com.garmeren.module.adrolling.VerifyForTwilioActivity;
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

public class MapChannelFragment extends Fragment implements ADSViewController {
    private static final String TAG = "MapChannelFragment";

    /**
     * Can be null when MapProxy yields no controller; the map callbacks and the map view are then
     * never set up.
     */
    private MapController mMapController;
    private Double lat;
    private Double lng;
    /**
     * Set together with monsterDownlat from the last location update while the event's StartUp is
     * 81; getforsellEntryLists writes this pair onto every entry it fetches.
     */
    private Double lnmonsterDownlng;
    private Double monsterDownlat;
    /**
     * Never zero after onCreate: a missing radius becomes 1000 in newInstance and a zero one
     * becomes 1000.0 in onCreate. It is the third argument of lookAt and, truncated to int, the
     * third field of loadData's location string.
     */
    private Double radius;
    /**
     * Style 6 loads data as soon as the view is built, reloads on the location button and zooms to
     * range 19 after a full load.
     */
    private int style;
    private ViewGroup mapContainer;
    private Long eventId;
    /**
     * Maps "itemType_id" to an entry, for example "2_57" for a Chat with id 57, so a MapPoint's
     * type and id find its entry. loadData replaces it as a whole; getDisCoverList adds one event
     * to it.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    /**
     * Holds the type-81 Chats with positive Points that are posted as the drop list; cleared
     * before each fill.
     */
    final List<Entry> entryLists = new ArrayList<>();
    private TimelineBottomBarHelper bottomBarHelper;
    private ImageView locationBtn;
    private ToggleButton toggle3dBtn;
    private ImageView speechBtn;
    private String search;
    /**
     * Cleared at the start and at the end of loadData; onLocationChanged reads it to decide on a
     * second load.
     */
    private boolean isLoadData = true;
    private boolean isSearchTextShow = false;
    /**
     * The entries from the last successful loadData, including types that get no marker. The tab
     * and search buttons build their search list from it.
     */
    private List<Entry> allList = new ArrayList<>();
    private PopupViewHolder mHolder;
    private CategoryView kMenuView;
    private List<Entry> data;
    /**
     * Stays 0 until the event's "kMenu" info parses as a long, so the category menu is built at
     * most once per fragment.
     */
    long categoryId = 0;
    /**
     * Parsed from the event's "Column" info when that info is an integer; otherwise it stays 1.
     */
    private int column = 1;
    /**
     * 1 in landscape and 0 in portrait, set once in onCreate.
     */
    private int orientWeight = 0;
    private boolean isUserVisible = false;
    /**
     * Passed to CategoryView.setCount for the category menu.
     */
    private int count = 2;
    /**
     * Holds the single discover event that is shown as the list in style 6.
     */
    List<Entry> list = new ArrayList<>();
    /**
     * One-shot flag: the first empty visible area triggers getDisCoverList and clears it. The
     * style-6 location button sets it again.
     */
    private boolean noPlace = true;

    private SlideDrawerLayout mlayoutView;
    /**
     * True only when the event's "listToggle" info is "1".
     */
    private boolean isTabButtonsShow = true;
    /**
     * Set through setAdsVisible; configAds inserts nothing while it is false.
     */
    private boolean isADSVisible = true;

    int kMenuStyle = 0;
    int kMenuMenuStyle = 0;
    private String command;
    private SpeechRecognizeHelper mSpeechRecognizeHelper;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private AdsBanner adsBanner;
    private Event event;
    private FootView footView;
    private SearchView searchView;
    private LinearLayout searchContainer;
    private CardView cardTopButtons;
    private TextView tvList;
    private TextView tvMap;
    private AdsProxy adsProxy;
    private RoundedImageView roundedImageMonsterAdd;
    private LoginProxy loginProxy;
    /**
     * The entries behind the points currently in view, rebuilt on every visible-area change.
     */
    private List<Entry> entries1;

    /**
     * eventId, lat and lng are unboxed by putLong and putDouble, so they must not be null. A null
     * radius is stored as 1000. COMMAND and SEARCH are stored even when null.
     */
    public static MapChannelFragment newInstance(Long eventId, Double lat, Double lng, Double radius, int style, String command, String search) {
        MapChannelFragment fragment = new MapChannelFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("EVENT_ID", eventId);
        bundle.putDouble("LAT", lat);
        bundle.putDouble("LNG", lng);
        bundle.putDouble("RADIUS", radius != null ? radius : 1000);
        bundle.putInt("STYLE", style);
        bundle.putString("COMMAND", command);
        bundle.putString("SEARCH", search);
        fragment.setArguments(bundle);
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
        // An invalid argument location falls back to the app's stored location. It may still be
        // invalid there; onCreateView checks again.
        if (!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        // newInstance always puts the COMMAND key, so the ":" branch only applies to arguments
        // built elsewhere. A null command keeps the key with a null value, and loadEvent later
        // fills it from the event's "iCMD" info.
        if (getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        }
        else {
            command = ":";
        }
        if (radius == 0) {
            radius = 1000.0;
        }

        // search must be non-null here. The flag is set only when it equals the localized search
        // string, and configSearch reads it to decide whether to show the search box.
        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        } else {
            orientWeight = 0;
        }
        // Registration lets whenLocationCurrectly receive LocationInitialEvent; onDestroy
        // unregisters.
        EventBus.getBus().register(this);

        adsProxy = new AdsProxy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_channel, container, false);
        topAdsContainer = (LinearLayout) view.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) view.findViewById(R.id.bottom_ads_container);
        locationBtn = (ImageView) view.findViewById(R.id.location_btn);
        speechBtn = (ImageView) view.findViewById(R.id.speech_btn);
        toggle3dBtn = (ToggleButton) view.findViewById(R.id.toggle_3d_btn);
        mlayoutView = (SlideDrawerLayout) view.findViewById(R.id.slide_layout);
        searchContainer = (LinearLayout) view.findViewById(R.id.search_container);
        cardTopButtons = (CardView) view.findViewById(R.id.card_top_buttons);
        tvList = (TextView) view.findViewById(R.id.tv_list);
        tvMap = (TextView) view.findViewById(R.id.tv_map);
        adsBanner = view.findViewById(R.id.ads_banner);
        roundedImageMonsterAdd = view.findViewById(R.id.image_monster_add);
        // The add button acts on the event loaded so far. The location callback shows it only
        // while that event's StartUp is 81.
        roundedImageMonsterAdd.setOnClickListener(v -> {
            getforsellEntryLists(event);
        });
        // The foot view is created and its content view built here, but it is not attached to this
        // layout.
        footView = new FootView(getContext());
        footView.getContentView();
        mapContainer = (ViewGroup) view.findViewById(R.id.map_container);
        mMapController = MapProxy.generateController(getActivity());
        // Starts the category-menu fetch, which adds the menu to the slide layout when its command
        // returns.
        loadKmenu();
        adsBanner.loadAds();
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {

                @Override
                public void onLocationChanged(double lat, double lng, double alt, float heading) {
                    CLog.i(TAG, "location changed : " + lat + " , " + lng + " , " + alt);
                    roundedImageMonsterAdd.setVisibility(View.GONE);
                    if (event != null && event.StartUp == 81){
                        roundedImageMonsterAdd.setVisibility(View.VISIBLE);
                        monsterDownlat = lat;
                        lnmonsterDownlng = lng;
                    }
                    loadData(lat, lng, alt, 0);
                    // Hides the floating list whenever the user's location moves.
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                    if (isLoadData) {
                        loadData(lat, lng, alt, 0);
                    }
                }

                @Override
                public void callback(MapPoint point) {
                    if (point.type == 2) {
                        Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                        // For a story event a Chat is played through AutoPlayActivity by its id.
                        // Otherwise every Chat type, including 28 and 81, opens ItemActivity with
                        // the same arguments.
                        if(event.isStory()){
                            AutoPlayActivity.goPlay(getContext(), new long[]{chat.ID});
                        }else {
                            if (chat.Type == 28) {
                                ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                            } else if (chat.Type == 81) {
                                ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                            } else {
                                ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                            }
                        }
                    } else if (point.type == 0) {
                        Event event = (Event) entryMap.get(point.type + "_" + point.id);
                        // A user-profile event opens the profile of the absolute AccountID, so -42
                        // and 42 both open account 42. Any other event opens its event page.
                        if (event.isUserProfile()) {
                            ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                        } else {
                            ActivityHelper.goEvent(getActivity(), event);
                        }
                    } else if (point.type == 1) {
                        final Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                        // A negative FromID is read as an event id: -42 fetches event 42 and opens
                        // it on the UI thread when ret is 1. A Photo with a non-negative FromID
                        // does nothing on tap.
                        if (photo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                                public void callback(final Event event) {
                                    if (ret == 1) {
                                        getActivity().runOnUiThread(() -> ActivityHelper.goEvent(getActivity(), event));
                                    }
                                }
                            });
                        }
                    } else if (point.type == 3) {
                        final Geo geo = (Geo) entryMap.get(point.type + "_" + point.id);
                        // Same rule as for Photo: only a negative FromID leads anywhere, through
                        // the event with its absolute value.
                        if (geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {
                                public void callback(final Event event) {
                                    if (ret == 1) {
                                        getActivity().runOnUiThread(() -> ActivityHelper.goEvent(getActivity(), event));
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void callback(List<MapPoint> markList) {
                    if (markList != null && markList.size() > 0){
                        if(event.isStory()){
                            long[] urlsList = new long[markList.size()];
                            for (int i = 0; i < markList.size();i++){
                                urlsList[i] = markList.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), urlsList);
                        }else {
                            // Style 6 does not show the floating list on a cluster tap, but its
                            // list data is still posted.
                            if (MapChannelFragment.this.style != 6) {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                            }
                            List<Entry> entries = new ArrayList<>();
                            for (MapPoint point:markList) {
                                if (point.type == 2) {
                                    entries.add((Chat) entryMap.get(point.type + "_" + point.id));
                                } else if (point.type == 0) {
                                    entries.add((Event) entryMap.get(point.type + "_" + point.id));
                                } else if (point.type == 1) {
                                    entries.add((Photo) entryMap.get(point.type + "_" + point.id));
                                }
                            }

                            EventBus.getBus().post(new SetListDataEvent(eventId, entries));
                        }
                    }
                }

                @Override
                public void onLocationChanged(List<MapPoint> pointList) {
                    entries1 = new ArrayList<>();
                    for (MapPoint point:pointList){
                        if (point.type == 2) {
                            Chat chat = (Chat) entryMap.get(point.type + "_" + point.id);
                            entries1.add(chat);
                        } else if (point.type == 0) {
                            Event event = (Event) entryMap.get(point.type + "_" + point.id);
                            entries1.add(event);
                        } else if (point.type == 1) {
                            Photo photo = (Photo) entryMap.get(point.type + "_" + point.id);
                            entries1.add(photo);
                        }
                    }

                    EventBus.getBus().post(new SetListDataEvent(eventId, entries1));
                    // An empty view asks for one discover event, but only once until noPlace is
                    // set again.
                    if (entries1 != null && entries1.size() == 0) {
                        if (noPlace) {
                            getDisCoverList();
                            noPlace = false;
                        }
                    }
                }

                @Override
                public void onInitComplete() {
                    if (isUserVisible) {
                        mMapController.onResume();
                    }
                    // 坐标点监听popupWindow
                    View view = getActivity().getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    // The popup holder is created once and reused if the map initializes again,
                    // but it is re-set on the controller each time.
                    if (mHolder == null)
                        mHolder = new PopupViewHolder(view);
                    mMapController.setMarkPopupHolder(mHolder);

                    // The first camera position is the fragment's lat and lng, which may already
                    // have been replaced by the app's stored location in onCreateView.
                    mMapController.lookAt(MapChannelFragment.this.lat, MapChannelFragment.this.lng, radius);
                }
            });

            // The map view fills the container and is built with the saved state so the controller
            // can restore it.
            FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), frameLayout);
        }
        // Style 6 loads at once with delete 1, which zooms to range 19 after loading, and its
        // tinted location button reloads the same area and re-arms the discover fallback. In other
        // styles the button only moves the camera back, and only once the map is ready.
        if (style == 6) {
            loadData(lat, lng, radius, 1);
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(v -> {
                loadData(lat, lng, radius, 1);
                noPlace = true;
            });
        } else {
            locationBtn.setOnClickListener(v -> {
                if (mMapController != null && mMapController.isMapReady())
                    mMapController.lookAt(lat, lng, radius);
            });
        }

        View bottomLayout = view.findViewById(R.id.timeline_bottom_layout);

        // The bottom bar gets no callbacks here. loadEvent hands it the event later, and the
        // lifecycle methods forward pause, resume and destroy to it.
        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), bottomLayout, null,
                null, new TimelineBottomBarHelper.OnBottomClickListener() {
        });

        // A valid app location replaces the argument location and the event load is followed by a
        // data load. Without it only the event is loaded, and markers wait for a location callback
        // or a LocationInitialEvent.
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadEvent(true);
        } else {
            loadEvent(false);
        }

        speechBtn.setOnClickListener(v -> {
            // The prompt comes from the event's "MST" info, so the event must be loaded before
            // this button is pressed.
            String speechText = event.hasTransferInfo("MST") ? event.getTransferInfo("MST") : getResources().getString(R.string.start_speech_recognition);
            mSpeechRecognizeHelper = new SpeechRecognizeHelper(getActivity(), speechText, 1, address -> {
                if (!TextUtils.isEmpty(address)) {
                    // One trailing ASCII or full-width comma is dropped before geocoding, so
                    // "Paris," becomes "Paris"; only the first geocoder result is used to move the
                    // camera.
                    if (address.endsWith(",") || address.endsWith("，")) {
                        address = address.substring(0, address.length() - 1);
                    }
                    new GeocoderProxy(getActivity()).searchGeoByAddress(address, (success, results) -> {
                        if (success && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (mMapController != null && mMapController.isMapReady()) {
                                    if (results.size() > 0)
                                        mMapController.lookAt(results.get(0).lat, results.get(0).lng, radius);
                                }
                            });
                        }
                    });
                }
            });
            // The recognizer result comes back through onActivityResult, which forwards it to this
            // helper.
            mSpeechRecognizeHelper.recognize();
        });

        return view;
    }

    /**
     * Rebuilds the list from the points the controller currently holds, using the same type
     * mapping as the cluster callback (types 0, 1 and 2 only). It needs a non-null controller and
     * is called right after setPoints so the two agree.
     */
    public void initList() {
        List<MapPoint> markList = mMapController.getList();
        List<Entry> entries = new ArrayList<>();
        for (MapPoint point : markList) {
            if (point.type == 2) {
                entries.add((Chat) entryMap.get(point.type + "_" + point.id));
            } else if (point.type == 0) {
                entries.add((Event) entryMap.get(point.type + "_" + point.id));
            } else if (point.type == 1) {
                entries.add((Photo) entryMap.get(point.type + "_" + point.id));
            }
        }

        EventBus.getBus().post(new SetListDataEvent(eventId, entries));
    }

    /**
     * Reads the event's "kMenu" info as the id of the category event. The categoryId check makes a
     * second callback do nothing once a category is set.
     */
    private void loadKmenu() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && categoryId == 0) {
                    String column = event.getTransferInfo("kMenu");
                    if (column != null && Util.isLong(column)) {
                        categoryId = Long.parseLong(column);
                        configMapKmenu(event, categoryId, true);
                    }
                }
            }
        });
    }

    /**
     * Picks the camera target in order: the event's location if valid, then the app's stored
     * location, else the current lat and lng. The camera moves only if the map is ready, but the
     * new coordinates are kept for later loads.
     */
    public void refreshPoint() {
        if (event != null && Util.validateLocation(event.Lat, event.Log)) {
            lat = event.Lat;
            lng = event.Log;
        }
        else if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        if (mMapController.isMapReady())
            mMapController.lookAt(lat, lng, radius);
    }

    /**
     * Fetches the channel event and, once it arrives, stores it and configures everything that
     * depends on it. With updateMap it also starts a full data load (delete 1) around the current
     * lat and lng.
     */
    private void loadEvent(final boolean updateMap) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event reEvent) {
                if (ret == 1 && reEvent != null && getActivity() != null) {
                    String info = reEvent.getTransferInfo("Column");
                    if (!TextUtils.isEmpty(info) && Util.isInteger(info)) {
                        column = Integer.parseInt(info);
                    }

                    event = reEvent;
                    // A command given by the caller wins; only an empty one is filled from "iCMD",
                    // falling back to ":".
                    if (TextUtils.isEmpty(command)) {
                        if (event.hasTransferInfo("iCMD")) {
                            command = event.getTransferInfo("iCMD");
                        }
                        else {
                            command = ":";
                        }
                    }

                    // Called after event is assigned because configAds reads its top and bottom ad
                    // flags.
                    configAds();

                    final AtomicBoolean refreshPoint = new AtomicBoolean(false);
                    if (event == null) {
                        refreshPoint.set(true);
                    }

                    // View changes happen on the UI thread. The 3D toggle appears and drives
                    // show3D only when "scrollStyle" is "1".
                    getActivity().runOnUiThread(() -> {
                        isTabButtonsShow = "1".equals(event.getTransferInfo("listToggle"));
                        configTabSearchButtons();

                        bottomBarHelper.setEvent(event);

                        if (refreshPoint.get() && getActivity() != null && getActivity() instanceof MainActivity) {
                            refreshPoint();
                        }
                        if ("1".equals(event.getTransferInfo("scrollStyle"))) {
                            toggle3dBtn.setVisibility(View.VISIBLE);
                            toggle3dBtn.setOnCheckedChangeListener((buttonView, isChecked) -> mMapController.show3D(isChecked));
                        }
                    });

                    if (updateMap) {
                        loadData(lat, lng, radius, 1);
                    }
                }
            }
        });
    }

    /**
     * Runs the channel command for a circle around lat and lng. Coordinates get up to six decimals
     * with trailing zeros dropped, and radius is truncated: lat 31.2304, lng 121.4737, radius
     * 1000.9 give "31.2304,121.4737,1000". delete 1 marks a full load, which zooms to range 19 in
     * style 6.
     */
    private void loadData(double lat, double lng, double radius, final int delete) {
        isLoadData = false;
        DecimalFormat format = new DecimalFormat("#.######");
        String location = format.format(lat) + "," + format.format(lng) + "," + (new Double(radius)).intValue();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", "1"));

        // An empty command is sent as ":"; the event's QB count is sent only once the event is
        // loaded.
        EventProxy.getInstance().command(eventId, TextUtils.isEmpty(command) ? ":" : command, location, null, null, event != null ? event.getQBCount() : null, true, params, new CommandCallback() {
            @Override
            public void callback() {
                // The lookup map is replaced on the UI thread together with the markers, so marker
                // taps and list building always find the entries of the markers shown.
                if (ret == 1 && getActivity() != null) {
                    // For a pet event the existing list object is cleared and refilled; otherwise
                    // the field is replaced by getAll's list.
                    if (MapChannelFragment.this.event != null && MapChannelFragment.this.event.isMyPet()) {
                        allList.clear();
                        allList.addAll(getAll());
                    } else {
                        allList = getAll();
                    }
                    // An empty or null result leaves the previous markers and entryMap in place.
                    if (allList != null && allList.size() > 0) {
                        List<MapPoint> points = new ArrayList<>();
                        final Map<String, Entry> newEntryMap = new HashMap<>();
                        for (Entry entry : allList) {
                            boolean isChat = entry instanceof Chat;
                            // Only Chat, Event and Photo become markers; other entry types stay in
                            // allList for the search list. Chats also carry memo, radius, types
                            // and file URL, and Events carry type and host photo.
                            if (isChat || entry instanceof Event || entry instanceof Photo) {
                                MapPoint point = new MapPoint();
                                point.id = entry.getId();
                                point.title = entry.getTitle();
                                point.descripteion = entry.getContent();
                                point.lat = entry.getLat();
                                point.lng = entry.getLng();
                                point.type = entry.getItemType();
                                if (isChat) {
                                    Chat chat = (Chat) entry;
                                    point.memo = chat.ExtraInfo;
                                    point.radius = chat.Radius;
                                    point.ectryType = chat.Type;
                                    point.ectrySubType = chat.SubType;
                                    point.fileUrl = chat.FileUrl;
                                } else if (entry instanceof Event) {
                                    Event event = (Event) entry;
                                    point.ectryType = event.Type;
                                    point.fileUrl = event.HostPhotoUrl;
                                }
                                point.style = style;
                                points.add(point);
                                // The key matches the "type_id" lookups used by the map callbacks
                                // and the popup holder.
                                newEntryMap.put(entry.getItemType() + "_" + entry.getId(), entry);
                            }
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (style == 6 && delete == 1) {
                                    mMapController.setInitialRange(19);
                                }
                                // The banner is shown only when the event's StartUp is 55, and
                                // hidden otherwise, on every successful load.
                                if(MapChannelFragment.this.event != null && MapChannelFragment.this.event.StartUp ==55 ){
                                    adsBanner.setVisibility(View.VISIBLE);
                                }else {
                                    adsBanner.setVisibility(View.GONE);
                                }
                                // The map is swapped before setPoints and initList, so initList,
                                // which reads the controller's new points, resolves them against
                                // the new entries.
                                entryMap = newEntryMap;
                                mMapController.setPoints(1, points);
                                initList();
                            });
                        }
                    }
                }
                isLoadData = false;
            }
        });
    }

    /**
     * Needs a loaded event. Each ad container is shown and filled only when the event's matching
     * flag is set. Nothing happens while isADSVisible is false, so a later setAdsVisible(true)
     * takes effect only on the next call.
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

    private void configTabSearchButtons() {
        if (isTabButtonsShow) {
            cardTopButtons.setVisibility(View.VISIBLE);

            // The List tab opens search over allList, keeping only Events, Chats, Photos,
            // Comments, Likes and Quizzes; the event's "itext" info is passed along.
            tvList.setOnClickListener(v -> {
                List<Entry> entries = new ArrayList<>();
                for (Entry entry : allList) {
                    if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo||
                            entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                        entries.add(entry);
                    }
                }
                SearchActivity.search(getActivity(),
                        getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, entries);
            });
        } else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    private void getDisCoverList() {
        String location = AppConfiguration.get().lat + "," + AppConfiguration.get().lng + "@map";
        EventProxy.getInstance().getList(location, 8, true, new EventCallback() {
            @Override
            public void callback(List<Event> data) {
                if (ret == 1 && data.size() > 0) {
                    final Event event = data.get(0);
                    List<MapPoint> points = new ArrayList<>();
                    MapPoint point = new MapPoint();
                    point.id = event.getId();
                    point.title = event.getTitle();
                    point.descripteion = event.getContent();
                    point.lat = event.getLat();
                    point.lng = event.getLng();
                    point.type = event.getItemType();
                    point.style = style;
                    points.add(point);
                    entryMap.put(event.getItemType() + "_" + event.getId(), event);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // In style 6 the list is set to just this event, because cluster taps
                            // there do not open the floating list.
                            if (style == 6) {
                                list.clear();
                                list.add(event);
                                EventBus.getBus().post(new SetListDataEvent(eventId, list));
                            }
                            mMapController.setPoint(point);
                            mMapController.setInitialRange(19);
                        });
                    }
                }
            }
        });
    }


    /**
     * Parses the menu styles from the event's info; both values must be integers or parseInt
     * throws. When "kMenuStyle" is absent both fields keep their previous values, initially 0. It
     * then runs the category event's command and builds the CategoryView from its entries on the
     * UI thread.
     */
    private void configMapKmenu(Event event, long id, boolean delete) {
        if (event.hasTransferInfo("kMenuStyle")) {
            if (event.hasTransferInfo("kMenuMenuStyle")) {
                kMenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
            } else {
                kMenuMenuStyle = 0;
            }
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        }
        EventProxy.getInstance().command(id, ":", null, null, delete, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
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
                            // The menu view is added to the slide layout on each successful
                            // callback.
                            mlayoutView.addView(kMenuView.getContentView());
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the search box at most once, and only when the search argument matched the localized
     * search string. The microphone click opens speech search and the plain click opens text
     * search, both over the same filtered allList.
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
                    public void textCallback(String text) {

                    }

                    @Override
                    public void clickCallback(boolean mic) {
                        List<Entry> entries = new ArrayList<>();
                        for (Entry entry : allList) {
                            if (entry instanceof Event || entry instanceof Chat || entry instanceof Photo||
                                    entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                                entries.add(entry);
                            }
                        }
                        if (mic) {
                            SearchActivity.speech(getActivity(),
                                    getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, entries);
                        } else {
                            SearchActivity.search(getActivity(),
                                    getResources().getString(R.string.search), event.getTransferInfo("itext"), eventId, entries);
                        }
                    }

                    @Override
                    public void changedCallback(String text) {

                    }
                });
                searchContainer.addView(contentView);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Forwards the low-memory signal to the map controller when one exists.
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map controller stores its own state in the same bundle so getMapView can restore it.
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The visibility is stored so onInitComplete can decide whether to resume a map that
        // finishes loading later.
        super.setUserVisibleHint(isVisibleToUser);
        this.isUserVisible = isVisibleToUser;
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
        // The map, banner and bottom bar are released before unregistering from the bus, which
        // mirrors the register call in onCreate.
        if (mMapController != null)
            mMapController.onDestroy();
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
    public void setAdsVisible(boolean isADSVisible) {
        this.isADSVisible = isADSVisible;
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
     * Fills the marker popup for one point. The entry is taken from the outer entryMap and kept in
     * event or chat, so the detail link opens what was bound last.
     */
    public class PopupViewHolder extends MapPopupViewHolder {
        private final View mInflate;
        private Event event;
        private Chat chat;

        public PopupViewHolder(View inflate) {
            super(inflate);
            mInflate = inflate;
        }

        public void bindData(final MapPoint point) {
            TextView titleView = (TextView) mInflate.findViewById(R.id.tv_title);
            ImageView iconView = (ImageView) mInflate.findViewById(R.id.icon_view);
            TextView detailView = (TextView) mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar ratingBar = (MaterialRatingBar)mInflate.findViewById(R.id.rating_user_score);
            titleView.setVisibility(View.VISIBLE);
            detailView.setText(R.string.detail);
            // The listener reads event or chat only when clicked, after this method has assigned
            // them below. Points of other types get no action.
            detailView.setOnClickListener(v->{
                        if (point.type == 0) {
                            if (event.isUserProfile()) {
                                ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                            } else {
                                ActivityHelper.goEvent(getActivity(), event);
                            }
                        } else if (point.type == 2) {
                            ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                        }
                    }
            );
            if (point.type == 0) {
                iconView.setVisibility(View.VISIBLE);
                event = (Event) entryMap.get(point.type + "_" + point.id);
                ratingBar.setVisibility(View.VISIBLE);
                // An empty "rating" info shows 0 stars; a non-numeric value would make parseFloat
                // throw.
                String str = event.getTransferInfo("rating");
                if (TextUtils.isEmpty(str)){
                    ratingBar.setRating(0);
                }else {
                    ratingBar.setRating(Float.parseFloat(str));
                }

                // A profile event or an event without a cover shows initials from the first and
                // last names, on a color from AccountID. Otherwise the cover is loaded square at
                // the icon's width.
                if (event.isUserProfile()) {
                    FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID),
                            Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                } else if (!TextUtils.isEmpty(event.CoverUrl)) {
                    Picasso.with(getActivity()).load(event.CoverUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
                } else {
                    FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID),
                            Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                }
                // Non-profile events are titled by DeviceName, profile events by the account name.
                if (!event.isUserProfile()){
                    titleView.setText(event.DeviceName);
                }else {
                    titleView.setText(event.getAccountName());
                }

            } else if (point.type == 2) {
                chat = (Chat) entryMap.get(point.type + "_" + point.id);
                ratingBar.setVisibility(View.GONE);
                titleView.setText(chat.getTitle());
                // The icon is hidden for chats except type 78, which shows it and hides the title
                // instead. A zero Points leaves the detail text at its default.
                iconView.setVisibility(View.GONE);
                // Stock entries: the sign of Points tells buy from sell
                if (chat.Type == 78){
                    iconView.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    if (chat.Points > 0){
                        detailView.setText("BUY");
                    }else if(chat.Points < 0) {
                        detailView.setText("SELL");
                    }
                }
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    // The chat image is loaded square at the icon's width and set when the bitmap
                    // arrives; a failed load leaves the icon unchanged.
                    Picasso.with(getActivity()).load(chat.FileUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                             iconView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                } else {
                    FaceLoader.load(iconView.getContext(), Math.abs(chat.AccountID),
                            Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), iconView.getLayoutParams().width, iconView);
                }
            }

        }
    }

    /**
     * The event's "collectId" info must hold a number, since Long.valueOf reads it as the id of
     * the collection event. That event's "ICMD" command (default ":") is run with a count of 20.
     */
    private void getforsellEntryLists(Event event){
        EventProxy.getInstance().getEvent(Long.valueOf(event.getTransferInfo("collectId")), new EventCallback() {
            @Override
            public void callback(Event forsellEvent) {
                if (ret == 1) {
                    if (forsellEvent != null) {

                        String cmd = forsellEvent.hasTransferInfo("ICMD") ? forsellEvent.getTransferInfo("ICMD") : ":";
                        EventProxy.getInstance().command(forsellEvent.ID, cmd, null, null, null, 20, true, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1 && getActivity() != null) {
                                    getActivity().runOnUiThread(()-> {
                                        entryLists.clear();
                                        List<Entry> entries = getAll();
                                        for (int i = 0; i < entries.size(); i++) {
                                            // Each returned entry is cast to Chat, tagged "DROP"
                                            // and moved to the last position recorded by the
                                            // location callback, before it is filtered.
                                            Chat chat = (Chat) entries.get(i);
                                            chat.setTag_Action("DROP");
                                            chat.Lat = monsterDownlat;
                                            chat.Log = lnmonsterDownlng;
                                            // Only type-81 chats with positive Points are offered,
                                            // for example Points 3 but not 0 or -1.
                                            if (chat.Points > 0 && chat.Type == 81){
                                                entryLists.add(chat);
                                            }
                                        }

                                        // No candidates shows the event's "dropMsg" in a dialog,
                                        // or an empty message. Otherwise the floating list opens
                                        // with the candidates.
                                        if (entryLists.size() == 0){
                                        new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                                .setMessage(forsellEvent.hasTransferInfo("dropMsg")? forsellEvent.getTransferInfo("dropMsg") : "")
                                                .setPositiveButton(getString(R.string.sure), null)
                                                .show();
                                        }else {
                                            EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                                            EventBus.getBus().post(new SetListDataEvent(eventId, entryLists));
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

    /**
     * Loads the user's own profile. A stored phone only shows a toast. Without one, the China
     * setting chooses the verification activity; otherwise an SMS login is started, whose result
     * comes back through onActivityResult.
     */
    private void addADS() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event forADSEvent) {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(forADSEvent.PhoneStr)) {
                                Toast.makeText(getActivity(), "ADD_ADS", Toast.LENGTH_SHORT).show();
                            } else {
                                if (TransferConfig.get().isInChina) {
                                    VerifyForTwilioActivity.goActivity(getActivity());
                                } else {
                                    loginProxy = new LoginProxy();
                                    loginProxy.login(PluginManager.PLUGIN_SMS, getActivity(), new LoginCallback() {
                                        @Override
                                        public void onSuccess(int accountType, String accountId, String accountName, String logo, String token) {
                                            // accountId must contain "@": the part before the last
                                            // one is the phone, so "12345@sms" gives "12345", and
                                            // without "@" substring throws.
                                            String phoneNumber = accountId.substring(0, accountId.lastIndexOf("@"));
                                            updateProfile(StringUtil.trimTelNum(phoneNumber));
                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the phone as the single "phonestr" profile field; the callback only calls the base
     * implementation.
     */
    private void updateProfile(String phoneNumber) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("phonestr", phoneNumber));
        UserProxy.getInstance().updateProfile(list, new BaseCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }
}
