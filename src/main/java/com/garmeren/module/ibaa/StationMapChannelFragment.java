/*
 * Shows one channel as a split screen of child fragments whose arrangement is set by values
 * carried on the channel's Event. The channel id, command and broadcasting flag come in through a
 * factory method and are also copied into the arguments, so onCreate can restore them after the
 * fragment is recreated. Once the view exists, onViewCreated fetches the Event through EventProxy,
 * and configLayout then runs on the UI thread: it places ads, reads the style values and adds
 * either a pager above a section list for menu style 4 or, when broadcasting, a float entry list
 * and a map. The fragment stays registered on the shared event bus from onCreate to onDestroy, and
 * rotation re-splits the containers and rebuilds the ads.
 */
package com.garmeren.module.ibaa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.EntryListFragment;
import com.garmeren.android.fragments.EntryPagerFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class StationMapChannelFragment extends Fragment {
    /**
     * The loaded channel Event. It stays null until the fetch in onViewCreated succeeds, and
     * configAds and configLayout both read it, so neither may run before then.
     */
    private Event mChannel;
    /**
     * Set directly by the factories, or restored from the "channelId" argument in onCreate when
     * the fragment has been recreated.
     */
    private Long mChannelId;
    private Activity mActivity;
    /**
     * Parent that supplies the current event when not broadcasting. It is passed in by one
     * factory, or taken from getParentFragment in onCreate when that parent is an EventFragment.
     */
    private EventFragment mUpperFragment;
    private String command;
    private String name;
    private Event mEvent;
    private Fragment sectionFragment;

    private LinearLayout upDownLayout;
    private ViewGroup upContainer;
    private ViewGroup downContainer;

    private ViewGroup floatContainer;

    private Fragment currentFragment1;
    private Fragment currentFragment2;
    /**
     * Parsed from the channel's "kMenuChannelMenuStyle" value. It stays -1 when that value is
     * missing or not an integer, and only 4 selects the pager-and-list layout.
     */
    private int kmenuChannelStyle = -1;
    private int flag = 100;
    int rank = 0;
    /**
     * Parsed from the channel's "Style" value, -1 when absent or not an integer, and passed
     * unchanged to the map fragment.
     */
    int style = -1;

    private AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment;
    private Long roomId;

    private AdsProxy adsProxy;
    private LinearLayout topAd;
    private LinearLayout centerAd;
    private LinearLayout bottomAd;
    /**
     * When true, the pager is always marked on screen, and the non-style-4 path builds the list
     * and map layout; when false, that path adds nothing.
     */
    private boolean isBroadcasting;
    /**
     * Created only in the style 4 branch of configLayout, so checkIsShown does nothing until then.
     */
    private EntryPagerFragment entryPagerFragment;
    private MapChannelforStationFragment mapChannelFragment;

    public StationMapChannelFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps a direct reference to the parent EventFragment; the arguments record isBroadcasting as
     * false for this entry point.
     */
    public static StationMapChannelFragment newInstance(Long channelId, String command, EventFragment parent) {
        StationMapChannelFragment fragment = new StationMapChannelFragment();
        fragment.mChannelId = channelId;
        fragment.command = command;
        fragment.mUpperFragment = parent;
        fragment.setArguments(buildArgs(channelId, command, false));
        return fragment;
    }

    /**
     * A null channelId leaves out the "channelId" key, so onCreate's restore check will then skip
     * the command and broadcasting flag as well.
     */
    private static Bundle buildArgs(Long channelId, String command, boolean isBroadcasting) {
        Bundle args = new Bundle();
        if (channelId != null) {
            args.putLong("channelId", channelId);
        }
        args.putString("command", command);
        args.putBoolean("isBroadcasting", isBroadcasting);
        return args;
    }

    public static StationMapChannelFragment newInstance(Long channelId, String command, boolean isBroadcasting) {
        StationMapChannelFragment fragment = new StationMapChannelFragment();
        fragment.mChannelId = channelId;
        fragment.command = command;
        fragment.isBroadcasting = isBroadcasting;
        fragment.setArguments(buildArgs(channelId, command, isBroadcasting));
        return fragment;
    }

    /**
     * Marks the pager as on screen only when the given event's ID equals this channel's id,
     * comparing primitive long values rather than Long objects.
     */
    public void checkIsShown(Event event) {
        if (entryPagerFragment != null) {
            entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId.longValue());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A non-null mChannelId means the factory already set the fields; after the system
        // recreates the fragment, those fields are lost and only the arguments survive.
        if (mChannelId == null && args != null && args.containsKey("channelId")) {
            mChannelId = args.getLong("channelId");
            command = args.getString("command");
            isBroadcasting = args.getBoolean("isBroadcasting");
        }
        if (mUpperFragment == null && getParentFragment() instanceof EventFragment) {
            mUpperFragment = (EventFragment) getParentFragment();
        }
        // Registration lets whenCloseFloatList receive SetFloatListVisibleEvent posts; it is
        // paired with unregister in onDestroy.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_split_channel, container, false);
        upDownLayout = (LinearLayout) view.findViewById(R.id.up_down_layout);
        upContainer = (ViewGroup) view.findViewById(R.id.up_fragment_container);
        downContainer = (ViewGroup) view.findViewById(R.id.down_fragment_container);
        floatContainer = (ViewGroup) view.findViewById(R.id.float_fragment_container);
        topAd = (LinearLayout) view.findViewById(R.id.ad_top_container);
        centerAd = (LinearLayout) view.findViewById(R.id.ad_center_container);
        bottomAd = (LinearLayout) view.findViewById(R.id.ad_bottom_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The callback may arrive after the fragment has left its activity, so it bails out when
        // getActivity is null, and it moves the layout work onto the UI thread because views must
        // be changed there.
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Proceeds only when the callback's ret equals 1 and an event came back; otherwise
                // mChannel stays null and no child fragments or ads are set up.
                if (ret == 1 && event != null) {
                    if (getActivity() == null) {
                        return;
                    }
                    mChannel = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            configLayout();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the host activity handles rotation itself, so the views are
        // re-split here instead of being rebuilt. In style 4 landscape the weights 0.3 and 0.5
        // give the upper pane 0.3/0.8 = 37.5% of the width and the lower pane 62.5%.
        if (kmenuChannelStyle == 4) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            // Other styles keep the containers' existing weights and only switch between side by
            // side and stacked.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }
        // Ads are rebuilt on every rotation because mid ads move between containers. configAds
        // reads mChannel, so it runs only once the channel has loaded.
        if (mChannel != null) {
            configAds(newConfig.orientation);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus before teardown so the bus no longer delivers events to this
        // destroyed fragment.
        EventBus.getBus().unregister(this);
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Posted to the UI thread because configLayout can reach here from a network callback path and
     * ads insert views.
     */
    private void configAds(final int orient) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing and hiding all three containers first means repeated calls, such as one
                // per rotation, never leave ads from the previous orientation behind.
                topAd.removeAllViews();
                centerAd.removeAllViews();
                bottomAd.removeAllViews();
                topAd.setVisibility(View.GONE);
                centerAd.setVisibility(View.GONE);
                bottomAd.setVisibility(View.GONE);
                if (mChannel.isTopAdsVisible()) {
                    topAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), topAd, 2);
                }
                if (mChannel.isBottomAdsVisible()) {
                    bottomAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), bottomAd, 2);
                }
                // Mid ads go into the top container in landscape and the center container in
                // portrait. In landscape with both top and mid ads enabled, topAd receives two
                // insertAds calls.
                if (mChannel.isMidAdsVisible()) {
                    if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                        topAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), topAd, 2);
                    } else {
                        centerAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), centerAd, 2);
                    }
                }
            }
        });
    }

    private void configLayout() {
        // Ads are placed first, using the orientation at the moment the channel finished loading.
        int orient = getResources().getConfiguration().orientation;
        configAds(orient);

        // A value that is not an integer is ignored, so style keeps its previous value rather than
        // throwing from parseInt.
        if (mChannel.hasTransferInfo("Style")) {
            String str_style = mChannel.getTransferInfo("Style");
            if (Util.isInteger(str_style)) {
                style = Integer.parseInt(str_style);
            }
        }
        if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
            String str_style = mChannel.getTransferInfo("kMenuChannelMenuStyle");
            if (Util.isInteger(str_style)) {
                kmenuChannelStyle = Integer.parseInt(str_style);
            }
        }
        if (kmenuChannelStyle == 4) {
            // pager and list
            entryPagerFragment = EntryPagerFragment.newInstance(mChannelId);
            // Uses the same weights as onConfigurationChanged so the first layout matches what a
            // later rotation produces.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
            if (isBroadcasting) {
                entryPagerFragment.setShowOnScreen(true);
            } else {
                // Not broadcasting: the pager counts as on screen only when the parent's current
                // event is this channel; checkIsShown updates this later.
                Event currentEvent = mUpperFragment.getCurrentEvent();
                entryPagerFragment.setShowOnScreen(currentEvent.ID.longValue() == mChannelId.longValue());
            }

            SectionFragment sectionFragment = SectionFragment.getInstance(mChannelId, null);
            sectionFragment.setShouldNotifyContentList(true);
            sectionFragment.setAdsVisible(false);
            sectionFragment.setOffsetWeight(-1);
            // commitAllowingStateLoss lets the transaction go through even if the state was
            // already saved while the channel was loading, instead of throwing
            // IllegalStateException.
            getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, entryPagerFragment, "up")
                    .add(R.id.down_fragment_container, sectionFragment, "down")
                    .show(entryPagerFragment)
                    .show(sectionFragment).commitAllowingStateLoss();
            // The float container is hidden in this layout; since nothing is added to it,
            // whenCloseFloatList will not reveal it either.
            floatContainer.setVisibility(View.GONE);
            loadKMenuChannel();
        } else {
            if (isBroadcasting) {
                // The broadcasting layout hides the upper pane and starts the float list hidden; a
                // SetFloatListVisibleEvent can show it later.
                upContainer.setVisibility(View.GONE);
                floatContainer.setVisibility(View.GONE);
                EntryListFragment entryListFragment = EntryListFragment.newInstance(mChannel);
                String distanceStr = "100";
                // The radius passed to the map is 100.0, parsed from its string form.
                Double distance = Double.parseDouble(distanceStr);
                String queryText = "";
                // queryText is empty, so the first ternary picks command and the second picks the
                // empty string instead of the search label.
                mapChannelFragment = MapChannelforStationFragment.newInstance(mChannel.ID, mChannel.Lat, mChannel.Log, distance, style,
                        TextUtils.isEmpty(queryText) ? command : queryText,
                        !TextUtils.isEmpty(queryText) ? getResources().getString(R.string.search) : "");
                mapChannelFragment.setAdsVisible(false);
                getChildFragmentManager().beginTransaction().add(R.id.float_fragment_container, entryListFragment, "float")
                        .add(R.id.down_fragment_container, mapChannelFragment, "down")
                        .show(entryListFragment)
                        .show(mapChannelFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Makes sure the list under the pager gets exactly one SetListDataEvent while the activity is
     * present: the loaded entries on success, an empty list on failure or when "kMenuChannel" is
     * not a long.
     */
    private void loadKMenuChannel() {
        final String str_id = mChannel.getTransferInfo("kMenuChannel");
        if (Util.isLong(str_id)) {
            Long menuChannelId = Long.parseLong(str_id);
            // Sends the ":" command to the menu channel; the result comes back through the
            // CommandCallback below.
            EventProxy.getInstance().command(menuChannelId, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // Skips posting once the fragment is detached, because the callback can arrive
                    // after the user leaves.
                    if (getActivity() != null) {
                        if (ret == 1) {
                            // postDelayed on a view runs the post on the main thread, one second
                            // (1000 ms) after the callback. On success the list receives the
                            // callback's getAll() entries, keyed by this channel's id.
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new SetListDataEvent(mChannelId, getAll()));
                                }
                            }, 1000);
                        } else {
                            downContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Entry>()));
                                }
                            }, 1000);
                        }
                    }
                }
            });
        } else {
            // Without a valid menu channel id, an empty list is still posted after the same delay,
            // so the list gets data in every case.
            downContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Entry>()));
                }
            }, 1000);
        }
    }


    /**
     * Delivered by the event bus while the fragment is registered. The visibility is changed only
     * when the float container already holds a child, so an empty container is never shown.
     */
    @Subscribe
    public void whenCloseFloatList(SetFloatListVisibleEvent event) {
        if (floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(event.isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to each child fragment this class holds a reference to, skipping any
        // that are null, because those children do not receive it on their own here.
        super.onActivityResult(requestCode, resultCode, data);
        if (automaticSpeechRecognitionFragment != null) {
            automaticSpeechRecognitionFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (currentFragment2 != null) {
            currentFragment2.onActivityResult(requestCode, resultCode, data);
        }
        if (mapChannelFragment!=null){
            mapChannelFragment.onActivityResult(requestCode,resultCode,data);
        }
    }
}
