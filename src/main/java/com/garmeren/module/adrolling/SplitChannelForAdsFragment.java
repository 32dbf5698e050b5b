/*
 * Splits the screen into an upper, a lower and a floating container, plus top, center and bottom
 * ad slots, and fills them with child fragments chosen from the channel's data. Once the view
 * exists, the channel event is fetched asynchronously and configLayout then places ads and picks a
 * layout. A flag of FROM_MAP or FROM_CHAT loads the upper and lower fragments through two more
 * event fetches; any other flag lets the channel's "Style" and "kMenuChannelMenuStyle" transfer
 * info decide. The fragment listens on the shared event bus between onCreate and onDestroy, and it
 * forwards activity results to the child fragments it keeps in fields.
 */
package com.garmeren.module.adrolling;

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

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.EntryListFragment;
import com.garmeren.android.fragments.EntryPagerFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.GramPostFragment;
import com.garmeren.android.fragments.MapFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.SendCommentsFragment;
import com.garmeren.android.fragments.livebot.AutomaticSpeechRecognitionFragment;
import com.garmeren.android.fragments.livebot.TranslateFragment;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.gram.Gram1Event;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SplitChannelForAdsFragment extends Fragment {

    /**
     * Flag values that send configLayout down the map/chat path; configUnderContainner also uses
     * them to choose which post fragment to build.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    private Activity mActivity;

    private LinearLayout upDownLayout;
    private ViewGroup upContainer, downContainer, floatContainer;

    private LinearLayout topAd,centerAd,bottomAd;

    private Event mChannel;
    private Long mChannelId;

    /**
     * 100 matches neither FROM_MAP nor FROM_CHAT, so a fragment built without a flag takes the
     * style-driven path in configLayout.
     */
    private int flag = 100;

    /**
     * Set only by the first factory; configLayout reads it without a null check when
     * kmenuChannelStyle is 4, so that layout needs a fragment built through that factory.
     */
    private EventFragment mUpperFragment;

    private String command;
    /**
     * -1 means not set or not an integer. 4 selects the pager-and-section layout and the weighted
     * container sizes in onConfigurationChanged.
     */
    private int kmenuChannelStyle = -1;

    private EntryPagerFragment entryPagerFragment;

    private Fragment sectionFragment;
    private AutomaticSpeechRecognitionFragment automaticSpeechRecognitionFragment;
    private String name;

    /**
     * rank comes from the "rank" transfer info and is passed to the translate and speech
     * fragments. style comes from "Style", where 6 selects the list-and-map or translate/speech
     * layouts.
     */
    int rank = 0;
    int style = -1;
    /**
     * On the map/chat path, currentFragment1 fills the upper container and currentFragment2 the
     * lower one. whenClickVoice swaps currentFragment2, and it receives forwarded activity
     * results.
     */
    private Fragment currentFragment1, currentFragment2;
    private Long followingId;
    private Event mEvent;
    private Long roomId;

    private MapChannelForAdsFragment mapChannelFragment;

    private AdsProxy adsProxy;

    /**
     * Sets only plain fields and no arguments Bundle, so onCreate's restore block is skipped and
     * nothing survives a system recreation. flag stays 100, so the style-driven layout is used,
     * and that is the path that reads upperFragment and command.
     */
    public static SplitChannelForAdsFragment newInstance(Long channelId, String command, EventFragment upperFragment) {
        SplitChannelForAdsFragment fragment = new SplitChannelForAdsFragment();
        fragment.mChannelId = channelId;
        fragment.command = command;
        fragment.mUpperFragment = upperFragment;
        return fragment;
    }

    /**
     * The channel id, flag and following id also go into the Bundle, so onCreate can restore them
     * when the system recreates the fragment. The name lives only in a plain field.
     */
    public static SplitChannelForAdsFragment newInstance(Activity activity, Long channelId, String name, int flag, long mFlowingId) {
        Bundle args = new Bundle();
        args.putSerializable("channelId", channelId);
        args.putInt("flag", flag);
        args.putLong("followingId", mFlowingId);

        SplitChannelForAdsFragment fragment = new SplitChannelForAdsFragment();
        fragment.setArguments(args);

        // Kept because getActivity() is null until the fragment is attached; onCreate falls back
        // to getActivity() only when this is still null.
        fragment.mActivity = activity;
        fragment.mChannelId = channelId;
        fragment.name = name;

        fragment.flag = flag;
        fragment.followingId = mFlowingId;

        return fragment;
    }

    /**
     * Tells the pager whether it is on screen by comparing the given event's ID with this
     * channel's id by value. Does nothing unless the kMenu style 4 layout has created the pager.
     */
    public void checkIsShown(Event event) {
        if (entryPagerFragment != null) {
            entryPagerFragment.setShowOnScreen(event.ID.longValue() == mChannelId);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        // The "flag" key exists only when the second factory was used, so these lines restore its
        // values after the system recreates the fragment.
        if (args != null && args.containsKey("flag")) {
            mChannelId = (Long) args.getSerializable("channelId");
            flag = args.getInt("flag");
            followingId = args.getLong("followingId");
            if (mActivity == null) {
                mActivity = getActivity();
            }
        }
        // Needed for the @Subscribe methods below to receive events; it is paired with the
        // unregister in onDestroy.
        EventBus.getBus().register(this);
        // configAds uses this proxy, and onDestroy destroys it.
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_channel, container, false);
        upDownLayout = (LinearLayout) view.findViewById(R.id.up_down_layout);
        upContainer = (ViewGroup) view.findViewById(R.id.up_fragment_container);
        downContainer = (ViewGroup) view.findViewById(R.id.down_fragment_container);
        floatContainer = (ViewGroup) view.findViewById(R.id.float_fragment_container);

        topAd = view.findViewById(R.id.ad_top_container);
        centerAd = view.findViewById(R.id.ad_center_container);
        bottomAd = view.findViewById(R.id.ad_bottom_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The layout is built only when the callback's ret is 1, an event came back and the
        // fragment is still attached. mChannel is set before configLayout is posted to the UI
        // thread because configLayout and configAds read it.
        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(Event event) {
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
        // Style 4 sizes the containers by weight. In landscape the upper container gets 0.3 and
        // the lower 0.5 side by side, so the upper takes 0.3/0.8 = 37.5% of the width; in portrait
        // each gets 0.5 and they are stacked in halves.
        if (kmenuChannelStyle == 4) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            // Other layouts keep their weights and only flip between side-by-side and stacked.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                upDownLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        // Ad placement depends on the channel's ad flags, so ads are redone only once the channel
        // has loaded; mid ads move between slots with orientation.
        if (mChannel != null) {
            configAds(newConfig.orientation);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops bus events from reaching a fragment that is being destroyed.
        EventBus.getBus().unregister(this);

        if(adsProxy!=null){
            adsProxy.destroy();
        }

        super.onDestroy();
    }

    /**
     * First empties and hides all three slots, so repeated calls such as one per rotation start
     * from nothing. Then it shows each slot whose channel flag is set. Mid ads use the top slot in
     * landscape and the center slot in portrait, so in landscape with both top and mid flags on,
     * the top slot gets two insertAds calls.
     */
    private void configAds(final int orient) {
        // Uses getActivity(), so the fragment must be attached when this is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topAd.removeAllViews();
                centerAd.removeAllViews();
                bottomAd.removeAllViews();

                topAd.setVisibility(View.GONE);
                centerAd.setVisibility(View.GONE);
                bottomAd.setVisibility(View.GONE);

                if(mChannel.isTopAdsVisible()){
                    topAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(),topAd,2);
                }

                if(mChannel.isBottomAdsVisible()){
                    bottomAd.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(),bottomAd,2);
                }

                if(mChannel.isMidAdsVisible()){
                    if(orient == Configuration.ORIENTATION_LANDSCAPE) {
                        topAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(),topAd,2);
                    }else {
                        centerAd.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(),centerAd,2);
                    }
                }
            }
        });
    }

    /**
     * Ads are placed first for the current orientation. On the map/chat path the float container
     * is hidden, and the upper and lower containers fill in later from their own async fetches.
     */
    private void configLayout() {
        configAds(getResources().getConfiguration().orientation);
        if (flag == FROM_MAP || flag == FROM_CHAT) {
            configUpContainner();
            configUnderContainner();
            floatContainer.setVisibility(View.GONE);
        } else {
            // Each style is parsed only if Util.isInteger accepts the text; otherwise it keeps its
            // -1 default and falls to the last branch below.
            if (mChannel.hasTransferInfo("Style")) {
                String styleStr = mChannel.getTransferInfo("Style");
                if (Util.isInteger(styleStr)) {
                    style = Integer.parseInt(styleStr);
                }
            }
            if (mChannel.hasTransferInfo("kMenuChannelMenuStyle")) {
                String kmenuChannelStyleStr = mChannel.getTransferInfo("kMenuChannelMenuStyle");
                if (Util.isInteger(kmenuChannelStyleStr)) {
                    kmenuChannelStyle = Integer.parseInt(kmenuChannelStyleStr);
                }
            }

            // kMenu style 4 puts an entry pager in the upper container and a SectionFragment in
            // the lower one, using the same weights as onConfigurationChanged. loadKMenuChannel
            // then feeds the list data.
            if (kmenuChannelStyle == 4) {
                entryPagerFragment = EntryPagerFragment.newInstance(mChannelId);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
                    downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                    upDownLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    upContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                    downContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                    upDownLayout.setOrientation(LinearLayout.VERTICAL);
                }
                // Compares by value with the channel id, so the pager starts visible only when the
                // upper fragment's current event is this channel.
                Event currentEvent = mUpperFragment.getCurrentEvent();
                entryPagerFragment.setShowOnScreen(currentEvent.ID == mChannelId.longValue());
                SectionFragment fragment = SectionFragment.getInstance(mChannelId, null);
                fragment.setShouldNotifyContentList(true);
                fragment.setAdsVisible(false);
                fragment.setOffsetWeight(-1);
                // commitAllowingStateLoss lets this commit go through even when it runs from an
                // async callback after the activity's state was saved.
                getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, entryPagerFragment, "up")
                        .add(R.id.down_fragment_container, fragment, "down")
                        .show(entryPagerFragment).show(fragment)
                        .commitAllowingStateLoss();
                floatContainer.setVisibility(View.GONE);

                loadKMenuChannel();
            } else if (style == 6) {
                if (mChannel.hasTransferInfo("iRadius")) {
                    EntryListFragment listFragment = EntryListFragment.newInstance(mChannel);
                    Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                    String iCMD = mChannel.getTransferInfo("iCMD");
                    String iText = mChannel.getTransferInfo("iText");
                    // An empty iCMD falls back to the command given to the first factory. When
                    // iText is non-empty, the map receives the search string resource and not
                    // iText itself.
                    mapChannelFragment = MapChannelForAdsFragment.newInstance(mChannel.ID,
                            mChannel.Lat, mChannel.Log, radius, style,
                            TextUtils.isEmpty(iCMD) ? command : iCMD,
                            TextUtils.isEmpty(iText) ? "" : getResources().getString(R.string.search));
                    mapChannelFragment.setAdsVisible(false);

                    getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, listFragment, "up")
                            .add(R.id.down_fragment_container, mapChannelFragment, "down")
                            .show(listFragment).show(mapChannelFragment)
                            .commitAllowingStateLoss();
                    floatContainer.setVisibility(View.GONE);
                } else {
                    // With StartUp 1 the layout shows a translate fragment above a speech
                    // recognition fragment, with rank taken from "rank" (0 if absent). A
                    // non-integer rank makes parseInt throw.
                    if (mChannel.StartUp == 1) {
                        if (mChannel.hasTransferInfo("rank")) {
                            String rankstr = mChannel.getTransferInfo("rank");
                            rank = Integer.parseInt(rankstr);
                        }
                        TranslateFragment translateFragment = TranslateFragment.newInstance(rank);
                        // Kept in a field so onActivityResult can forward results to it.
                        automaticSpeechRecognitionFragment = AutomaticSpeechRecognitionFragment.newInstance(mChannel.ID, rank);
                        getChildFragmentManager().beginTransaction().add(R.id.up_fragment_container, translateFragment, "up")
                                .add(R.id.down_fragment_container, automaticSpeechRecognitionFragment, "down")
                                .show(translateFragment).show(automaticSpeechRecognitionFragment)
                                .commitAllowingStateLoss();
                        floatContainer.setVisibility(View.GONE);
                    } else {
                        // Otherwise the upper container is hidden and a single SectionFragment
                        // fills the lower one.
                        upContainer.setVisibility(View.GONE);
                        floatContainer.setVisibility(View.GONE);
                        SectionFragment fragment = SectionFragment.getInstance(mChannelId, null);
                        fragment.setAdsVisible(false);
                        getChildFragmentManager().beginTransaction().add(R.id.down_fragment_container, fragment, "down")
                                .show(fragment)
                                .commitAllowingStateLoss();
                    }
                }
            } else {
                // Any other style with "iRadius" puts the list in the float container over a full
                // map. The float container starts hidden and whenCloseFloatList shows it later.
                // Without iRadius, no child fragment is added.
                if (mChannel.hasTransferInfo("iRadius")) {
                    upContainer.setVisibility(View.GONE);
                    floatContainer.setVisibility(View.GONE);
                    EntryListFragment listFragment = EntryListFragment.newInstance(mChannel);
                    Double radius = Double.parseDouble(mChannel.getTransferInfo("iRadius"));
                    String iCMD = mChannel.getTransferInfo("iCMD");
                    String iText = mChannel.getTransferInfo("iText");
                    mapChannelFragment = MapChannelForAdsFragment.newInstance(mChannel.ID,
                            mChannel.Lat, mChannel.Log, radius, style,
                            TextUtils.isEmpty(iCMD) ? command : iCMD,
                            TextUtils.isEmpty(iText) ? "" : getResources().getString(R.string.search));

                    mapChannelFragment.setAdsVisible(false);
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.float_fragment_container, listFragment, "float")
                            .add(R.id.down_fragment_container, mapChannelFragment, "down")
                            .show(listFragment).show(mapChannelFragment)
                            .commitAllowingStateLoss();
                }
            }
        }

    }

    /**
     * Reads the data channel id from "kMenuChannel". If it parses as a long, the ":" command runs
     * on that channel. Success posts the callback's getAll() list; failure, or an id that is not a
     * long, posts an empty list. Each post goes out after 1000 ms through downContainer, which
     * runs it on the UI thread.
     */
    private void loadKMenuChannel() {
        String dataChannelIdStr = mChannel.getTransferInfo("kMenuChannel");
        if (Util.isLong(dataChannelIdStr)) {
            Long dataChannelId = Long.parseLong(dataChannelIdStr);
            EventProxy.getInstance().command(dataChannelId, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // The callback can arrive after the fragment has detached; in that case no
                    // event is posted at all.
                    if (getActivity() == null) {
                        return;
                    }
                    if (ret == 1) {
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
                                EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<>()));
                            }
                        }, 1000);
                    }
                }
            });
        } else {
            downContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new SetListDataEvent(mChannelId, new ArrayList<>()));
                }
            }, 1000);
        }
    }

    /**
     * Acts only when the float container holds a child, which happens only in the iRadius list
     * layout; in other layouts the event is ignored.
     */
    @Subscribe
    public void whenCloseFloatList(SetFloatListVisibleEvent event) {
        if (floatContainer.getChildCount() > 0) {
            floatContainer.setVisibility(event.isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forwards the result to each tracked child that exists: the speech fragment, the current
     * lower fragment and the map fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
     * Fetches the event again and builds the bound string "lat,lng,radius", so lat 1.5, lng 2.5
     * and Radius 100 give "1.5,2.5,100". It then runs the command with the event's QB count and
     * fills the upper container on success. mActivity must already be set by the second factory or
     * by onCreate.
     */
    private void configUpContainner() {

        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (event == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String qBound = event.getLat() + "," + event.getLng() + "," + event.Radius;

                        EventProxy.getInstance().command(mChannelId, ":", qBound, null, null,
                                event.getQBCount(), true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1 && mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // FROM_MAP shows cards when the command returned
                                                    // chats and a map when it returned none. FROM_CHAT
                                                    // always shows cards starting from followingId.
                                                    if (flag == 0) {
                                                        if (chats.size() > 0) {
                                                            currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, 0L, 0);
                                                        } else {
                                                            currentFragment1 = MapFragment.newInstance(mChannelId);
                                                        }
                                                    } else if (flag == 1) {
                                                        currentFragment1 = CardFragment.newInstance(mActivity, mChannelId, followingId, 1);
                                                    }
                                                    getChildFragmentManager().beginTransaction()
                                                            .add(R.id.up_fragment_container, currentFragment1)
                                                            .show(currentFragment1).commitAllowingStateLoss();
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
     * Chooses the lower fragment from the flag. A null event stops only the FROM_MAP case;
     * FROM_CHAT goes on with mEvent null.
     */
    private void configUnderContainner() {

        EventProxy.getInstance().getEvent(mChannelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (event == null && flag == FROM_MAP) {
                    return;
                }
                // Stored so whenClickVoice can read the following id later.
                mEvent = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (flag == FROM_MAP) {
                            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, event.getLat(), event.getLng());
                            // Example: postStyle "1" with a distance of 0.15 gives
                            // GramPostFragment. A distance of 0.5 with Rank 10, or an empty
                            // postStyle (never parsed), gives SendCommentsFragment. A postStyle
                            // that is not an integer makes parseInt throw.
                            if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1
                                    && (distance <= 0.2 || mEvent.Rank == 205)) {
                                currentFragment2 = GramPostFragment.newInstance(mChannelId, 0, followingId);
                            } else {
                                currentFragment2 = SendCommentsFragment.newInstance(mChannelId, 0);
                            }
                        } else if (flag == FROM_CHAT) {
                            currentFragment2 = GramPostFragment.newInstance(mChannelId, 1, followingId);
                        }

                        getChildFragmentManager().beginTransaction()
                                .add(R.id.down_fragment_container, currentFragment2)
                                .show(currentFragment2).commitAllowingStateLoss();
                    }
                });
            }
        });

    }

    /**
     * Replaces the lower fragment with a GramPostFragment that uses the event's following id. It
     * needs both mEvent and currentFragment2, so it does nothing until the map/chat path has
     * filled the lower container.
     */
    @Subscribe
    public void whenClickVoice(Gram1Event event) {
        if (mEvent == null || currentFragment2 == null) {
            return;
        }
        GramPostFragment fragment = GramPostFragment.newInstance(mChannelId, 0, mEvent.getFollowingId());
        getChildFragmentManager().beginTransaction().remove(currentFragment2).add(R.id.down_fragment_container, fragment).show(fragment).commitAllowingStateLoss();
        // Updated so a later voice click removes this fragment and activity results reach it.
        currentFragment2 = fragment;
    }

}
