/*
 * Shows one channel as a split screen of child fragments in an up pane, a down pane and a float
 * pane, picked from the channel's Event once it has been fetched. onViewCreated fetches the
 * channel, and configLayout then places ads and picks the children. The flag from the Activity
 * factory selects a map/chat layout whose two panes are filled by their own fetches. Otherwise
 * transfer-info keys (Style, kMenuChannelMenuStyle, iRadius) and the StartUp field choose the
 * pair. Between onCreate and onDestroy the fragment is on the Otto bus, where it receives
 * float-visibility and voice events and posts list data for the kmenu layout.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.livebot.TranslateFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.gram.Gram1Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SplitChannelFragment extends Fragment {
    /**
     * Created in onCreate and destroyed in onDestroy, so it lives as long as the fragment
     * instance.
     */
    private AdsProxy adsProxy;//广告类
    /**
     * Assigned only in the kMenuChannelMenuStyle 4 layout, so checkIsShown does nothing in any
     * other layout.
     */
    private EntryPagerFragment entryPagerFragment;
    /**
     * Set only by the three-argument factory; the style 4 branch of configLayout reads the current
     * event from it.
     */
    private EventFragment mUpperFragment;//kmenu
    private Fragment sectionFragment;

    /**
     * Null until the fetch in onViewCreated succeeds; configAds and configLayout dereference it,
     * which is why onConfigurationChanged checks it first.
     */
    private Event mChannel;
    /**
     * Written by the fetch in configUnderContainner; whenClickVoice stays inert while it is null.
     */
    private Event mEvent;
    private LinearLayout topAd;//广告
    private LinearLayout bottomAd;//广告
    private LinearLayout centerAd;//广告

    /**
     * Values of flag that select the map/chat layout; any other flag value takes the transfer-info
     * path in configLayout.
     */
    private static final int FROM_MAP = 0, FROM_CHAT = 1;
    private LinearLayout upDownLayout;
    private ViewGroup upContainer;
    private ViewGroup downContainer;
    private ViewGroup floatContainer;
    /**
     * Up and down children of the map/chat layout; currentFragment2 is swapped by whenClickVoice
     * and receives forwarded activity results.
     */
    private Fragment currentFragment1;
    private Fragment currentFragment2;
    private MapChannelFragment mapChannelFragment;
    private Long mChannelId;
    private String command;
    private String name;
    private Long followingId;
    private Long roomId;
    /**
     * Stays -1 unless kMenuChannelMenuStyle parses as an integer; only the value 4 changes the
     * layout and the rotation handling.
     */
    private int kmenuChannelStyle = -1;
    private AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment;
    /**
     * The default 100 matches neither FROM_MAP nor FROM_CHAT, so a fragment from the
     * three-argument factory always uses the transfer-info layouts.
     */
    private int flag = 100;
    private Activity mActivity;
    /**
     * Parsed from transfer info in configLayout; rank defaults to 0 and is passed to the translate
     * and speech fragments, while style 6 picks its own branch.
     */
    int rank = 0;
    int style = -1;

    /**
     * Sets no arguments Bundle, so onCreate restores nothing and flag keeps its default of 100.
     */
    public static SplitChannelFragment newInstance(Long mChannelId, String command, EventFragment fragment) {
        final SplitChannelFragment f = new SplitChannelFragment();
        f.mChannelId = mChannelId;
        f.command = command;
        f.mUpperFragment = fragment;
        return f;
    }

    /**
     * The only factory that sets mActivity, flag and followingId. Passing FROM_MAP or FROM_CHAT as
     * flag selects the map/chat layout. The channel id, flag and following id also go into the
     * Bundle, so onCreate can restore them if the system recreates the fragment.
     */
    public static SplitChannelFragment newInstance(Activity activity, Long mChannelId, String name, int flag, long followingId) {
        final SplitChannelFragment f = new SplitChannelFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("channelId", mChannelId);
        arguments.putInt("flag", flag);
        arguments.putLong("followingId", followingId);
        f.setArguments(arguments);
        f.mActivity = activity;
        f.mChannelId = mChannelId;
        f.name = name;
        f.flag = flag;
        f.followingId = followingId;
        return f;
    }

    /**
     * Compares with longValue() because == on two boxed Long objects would compare identity, not
     * value.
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
        // The "flag" key is present only for fragments from the Activity factory; on recreation
        // mActivity is null and falls back to the attached activity.
        if (args != null && args.containsKey("flag")) {
            mChannelId = (Long) args.getSerializable("channelId");
            flag = args.getInt("flag");
            followingId = args.getLong("followingId");
            if (mActivity == null) {
                mActivity = getActivity();
            }
        }
        // Registration here pairs with the unregister in onDestroy, so @Subscribe methods can fire
        // before the view exists.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_split_channel, container, false);
        upDownLayout = (LinearLayout) rootView.findViewById(R.id.up_down_layout);
        upContainer = (ViewGroup) rootView.findViewById(R.id.up_fragment_container);
        downContainer = (ViewGroup) rootView.findViewById(R.id.down_fragment_container);
        floatContainer = (ViewGroup) rootView.findViewById(R.id.float_fragment_container);
        topAd = (LinearLayout) rootView.findViewById(R.id.ad_top_container);
        centerAd = (LinearLayout) rootView.findViewById(R.id.ad_center_container);
        bottomAd = (LinearLayout) rootView.findViewById(R.id.ad_bottom_container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The fetch result may arrive off the main thread, so configLayout is posted to the UI
        // thread; a ret other than 1, a null event or a detached fragment leaves the layout
        // unbuilt.
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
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

        // In style 4, landscape puts the panes side by side with weights 0.3 and 0.5, giving the
        // up pane 0.3/0.8 = 37.5% of the width; portrait stacks them at equal weight, matching
        // configLayout.
        if (kmenuChannelStyle == 4) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }
        // Ads depend on mChannel's flags, so they are only re-placed once the channel has been
        // fetched.
        if (mChannel != null) {
            configAds(newConfig.orientation);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super stops bus events from reaching a fragment whose views are
        // being torn down.
        EventBus.getBus().unregister(this);
        if (adsProxy != null) adsProxy.destroy();
        super.onDestroy();
    }

    /**
     * Rebuilds the three ad slots from mChannel's visibility flags for the given orientation;
     * every slot is emptied and hidden first, so calling it again on rotation does not pile up ad
     * views.
     */
    private void configAds(final int orient) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                // Mid ads go to the top slot in landscape and the centre slot in portrait; with
                // both top and mid flags set in landscape, topAd receives two insertAds calls.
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

    /**
     * Runs once on the UI thread after the channel fetch: ads first, then exactly one layout
     * branch adds children to the panes.
     */
    private void configLayout() {
        configAds(getResources().getConfiguration().orientation);
        // The map/chat layout ignores transfer info; each pane is filled by its own asynchronous
        // fetch.
        if (flag == FROM_MAP || flag == FROM_CHAT) {
            configUpContainner();
            configUnderContainner();
            floatContainer.setVisibility(View.GONE);
        } else {
            // A missing or non-integer Style leaves style at -1, which leads to the final else
            // branch below.
            if (mChannel.hasTransferInfo("Style")) {
                String styleString = mChannel.getTransferInfo("Style");
                if (Util.isInteger(styleString)) {
                    style = Integer.parseInt(styleString);
                }
            }
            if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
                String styleString = mChannel.getTransferInfo("kMenuChannelMenuStyle");
                if (Util.isInteger(styleString)) {
                    kmenuChannelStyle = Integer.parseInt(styleString);
                }
            }
            // kmenu layout: entry pager up and section list down, with weights set for the current
            // orientation as in onConfigurationChanged.
            if (kmenuChannelStyle == 4) {
                entryPagerFragment = EntryPagerFragment.newInstance(mChannelId);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    upContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                    downContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                    upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    upContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                    downContainer.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                    upDownLayout.setOrientation(LinearLayout.VERTICAL);
                }

                // The pager is marked shown only when the upper fragment's current event is this
                // channel; checkIsShown updates it later.
                Event currentEvent = mUpperFragment.getCurrentEvent();
                entryPagerFragment.setShowOnScreen(currentEvent.ID.longValue() == mChannelId.longValue());

                // The section list is told to notify its content list, has its own ads turned off
                // and gets an offset weight of -1.
                Fragment f = SectionFragment.getInstance(mChannelId, null);
                ((SectionFragment) f).setShouldNotifyContentList(true);
                ((SectionFragment) f).setAdsVisible(false);
                ((SectionFragment) f).setOffsetWeight(-1);
                // commitAllowingStateLoss is used because this runs from an asynchronous callback
                // that may come after the state is saved, when a plain commit would throw
                // IllegalStateException.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                        .add(R.id.up_fragment_container, entryPagerFragment, "up")
                        .add(R.id.down_fragment_container, f, "down")
                        .show(entryPagerFragment)
                        .show(f);
                ft.commitAllowingStateLoss();
                floatContainer.setVisibility(View.GONE);
                // Runs after the commit, so the posted SetListDataEvent finds the section list
                // already added.
                loadKMenuChannel();
            } else {
                // Style 6 has three cases: an iRadius key gives list up and map down, StartUp == 1
                // gives translate and speech recognition, and anything else gives a lone section
                // list.
                if (style == 6) {
                    if (mChannel.hasTransferInfo("iRadius")) {
                        Event followEvent = mChannel;
                        EntryListFragment f = EntryListFragment.newInstance(followEvent);
                        // iRadius must parse as a double; Double.parseDouble throws
                        // NumberFormatException on other text.
                        Double radius = Double.parseDouble(followEvent.getTransferInfo("iRadius"));
                        String iCMD = followEvent.getTransferInfo("iCMD");
                        String text = followEvent.getTransferInfo("iText");
                        // An empty iCMD falls back to the command field, and a non-empty iText
                        // becomes the localized search label; otherwise the label is "".
                        mapChannelFragment = MapChannelFragment.newInstance(followEvent.ID, followEvent.Lat, followEvent.Log, radius, style, TextUtils.isEmpty(iCMD) ? command : iCMD, TextUtils.isEmpty(text) ? "" : getResources().getString(R.string.search));
                        mapChannelFragment.setAdsVisible(false);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                                .add(R.id.up_fragment_container, f, "up")
                                .add(R.id.down_fragment_container, mapChannelFragment, "down")
                                .show(f)
                                .show(mapChannelFragment);
                        ft.commitAllowingStateLoss();
                        floatContainer.setVisibility(View.GONE);
                    } else if (mChannel.StartUp == 1) {
                        // rank stays 0 unless the "rank" value is an integer.
                        if (mChannel.hasTransferInfo("rank")) {
                            String rankString = mChannel.getTransferInfo("rank");
                            if (Util.isInteger(rankString)) {
                                rank = Integer.parseInt(rankString);
                            }
                        }
                        TranslateFragment translateFragment = TranslateFragment.newInstance(rank);
                        automaticSpeechRecognitionFragment = AutomaticSpeechRecognitionFragment.newInstance(mChannel.ID, rank);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                                .add(R.id.up_fragment_container, translateFragment, "up")
                                .add(R.id.down_fragment_container, automaticSpeechRecognitionFragment, "down")
                                .show(translateFragment)
                                .show(automaticSpeechRecognitionFragment);
                        ft.commitAllowingStateLoss();
                        floatContainer.setVisibility(View.GONE);
                    } else {
                        // The up pane is hidden, so the down pane's section list can take the
                        // space.
                        upContainer.setVisibility(View.GONE);
                        floatContainer.setVisibility(View.GONE);
                        Fragment f = SectionFragment.getInstance(mChannelId, null);
                        ((SectionFragment) f).setAdsVisible(false);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                                .add(R.id.down_fragment_container, f, "down")
                                .show(f);
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    // For styles other than 6, an iRadius key puts the entry list in the float
                    // pane, which starts hidden and is shown by SetFloatListVisibleEvent; without
                    // iRadius no child is added.
                    if (mChannel.hasTransferInfo("iRadius")) {
                        upContainer.setVisibility(View.GONE);
                        floatContainer.setVisibility(View.GONE);
                        Event followEvent = mChannel;
                        EntryListFragment f = EntryListFragment.newInstance(followEvent);
                        Double radius = Double.parseDouble(followEvent.getTransferInfo("iRadius"));
                        String iCMD = followEvent.getTransferInfo("iCMD");
                        String text = followEvent.getTransferInfo("iText");
                        mapChannelFragment = MapChannelFragment.newInstance(followEvent.ID, followEvent.Lat, followEvent.Log, radius, style, TextUtils.isEmpty(iCMD) ? command : iCMD, TextUtils.isEmpty(text) ? "" : getResources().getString(R.string.search));
                        mapChannelFragment.setAdsVisible(false);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                                .add(R.id.float_fragment_container, f, "float")
                                .add(R.id.down_fragment_container, mapChannelFragment, "down")
                                .show(f)
                                .show(mapChannelFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * Feeds the kmenu section list: the kMenuChannel transfer value is parsed as a channel id and
     * a ":" command is sent for it. One second later a SetListDataEvent for this channel is
     * posted, carrying the command's entries on success and an empty list when the command fails
     * or the id is not a long.
     */
    private void loadKMenuChannel() {
        //kMenuChannel
        String sChannelId = mChannel.getTransferInfo("kMenuChannel");
        if (Util.isLong(sChannelId)) {
            Long channelId = Long.parseLong(sChannelId);
            EventProxy.getInstance().command(channelId, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // A detached fragment posts nothing, because downContainer belongs to a view
                    // that may already be gone.
                    if (getActivity() == null) {
                        return;
                    }
                    if (ret == 1) {
                        downContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // getAll() supplies the entries the command callback received.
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
            });
        } else {
            downContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<Entry>()));
                }
            }, 1000);
        }
    }

    @Subscribe
    public void whenCloseFloatList(SetFloatListVisibleEvent event) {
        // Only the iRadius layout adds a float child, so the event is ignored in every other
        // layout.
        if (floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(event.isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the speech recognizer, the down child of the map/chat layout and the map,
        // when each one exists.
        if (automaticSpeechRecognitionFragment != null) {
            automaticSpeechRecognitionFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (currentFragment2 != null) {
            currentFragment2.onActivityResult(requestCode, resultCode, data);
        }
        if (mapChannelFragment != null) {
            mapChannelFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills the up pane in the map/chat layout. The channel is fetched again, and a command string
     * "lat,lng,Radius" is sent with its QB count; for example 31.2, 121.5 and 500 give
     * "31.2,121.5,500". It uses mActivity rather than getActivity, so it depends on the Activity
     * factory or on the restore in onCreate.
     */
    private void configUpContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String cmd = event.getLat() + "," + event.getLng() + "," + event.Radius;
                        EventProxy.getInstance().command(mChannelId, ":", cmd, null, null, event.getQBCount(), true, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1 && mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // FROM_MAP shows cards in mode 0 when the command
                                            // returned any chats and a MapFragment when it
                                            // returned none; FROM_CHAT shows cards in mode 1
                                            // anchored at followingId.
                                            if (flag == FROM_MAP) {
                                                if (chats.size() > 0) {
                                                    currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, 0L, 0);

                                                } else {
                                                    currentFragment1 = MapFragment.newInstance(mChannelId);
                                                }
                                            } else if (flag == FROM_CHAT) {
                                                currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, followingId.longValue(), 1);
                                            }
                                            FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                                                    .add(R.id.up_fragment_container, currentFragment1)
                                                    .show(currentFragment1);
                                            ft.commitAllowingStateLoss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fills the down pane with a post composer. FROM_MAP needs a successful fetch, but FROM_CHAT
     * continues even when the fetch fails, leaving mEvent null, which keeps whenClickVoice inert.
     */
    private void configUnderContainner() {
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (flag == FROM_MAP && (ret != 1 || event == null)) {
                    return;
                }
                mEvent = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (flag == FROM_MAP) {
                            // GramPostFragment is chosen only when postStyle parses to 1 and the
                            // distance is at most 0.2 or the rank is 205. For example, postStyle
                            // "1" with distance 0.15 gives GramPost, distance 0.5 with any other
                            // rank gives SendComments, and an empty postStyle always gives
                            // SendComments.
                            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, event.getLat(), event.getLng());
                            if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) &&
                                    Integer.parseInt(AppConfiguration.get().postStyle) == 1 && (distance <= 0.2 || mEvent.Rank == 205)) {
                                currentFragment2 = GramPostFragment.newInstance(mChannelId, FROM_MAP, followingId);
                            } else {
                                currentFragment2 = SendCommentsFragment.newInstance(mChannelId,
                                        FROM_MAP);
                            }

                        } else if (flag == FROM_CHAT) {
                            currentFragment2 = GramPostFragment.newInstance(mChannelId, FROM_CHAT, followingId);
                        }
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                                .add(R.id.down_fragment_container, currentFragment2)
                                .show(currentFragment2);
                        ft.commitAllowingStateLoss();
                    }
                });
            }
        });
    }

    /**
     * Replaces the down pane with a fresh post composer in mode 0 and keeps currentFragment2
     * pointing at it, so results and later swaps reach the new child. Does nothing until mEvent
     * and currentFragment2 are set.
     */
    @Subscribe
    public void whenClickVoice(Gram1Event event) {
        if (mEvent == null || currentFragment2 == null) {
            return;
        }
        // The following id comes from the fetched event, not from the followingId field.
        GramPostFragment newFragment = GramPostFragment.newInstance(mChannelId, 0, mEvent.getFollowingId());
        FragmentTransaction ft = getChildFragmentManager().beginTransaction()
                .remove(currentFragment2)
                .add(R.id.down_fragment_container, newFragment)
                .show(newFragment);
        ft.commitAllowingStateLoss();
        currentFragment2 = newFragment;
    }
}
