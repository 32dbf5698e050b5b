/*
 * Hosts a five-tab screen whose tab contents are child fragments built from channel events fetched
 * by id. onCreateView wires the tab icons and calls loadChannels, which gathers four channel
 * events and, once all four have arrived, hands off to loadConfig to build the tab fragments, add
 * them to the child fragment manager and show home. Tab taps, the search-bar event and the bus
 * skip and back events all work on fragmentList, used as a stack whose first five entries are the
 * tab roots and whose later entries are detail pages pushed on top. previousSize, fragment and
 * currentTabIndex carry that stack's state between calls, while cover images are downloaded on
 * worker threads, cached per tab and applied when a tab is selected.
 */
package com.garmeren.module.linglongcat.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.linglongcat.events.ItemBackEvent;
import com.garmeren.module.linglongcat.events.ItemSkipEvent;
import com.garmeren.module.linglongcat.events.RtMenuSelectEvent;
import com.garmeren.module.linglongcat.events.SerachCallBackEvent;
import com.garmeren.module.linglongcat.events.SetStatusBarEvent;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.linglongcat.interfaces.FragmentBackListenner;
import com.garmeren.module.zodiac.WalletFragment;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener for the five tab icons, and FragmentBackListenner through
 * onbackForward, which pops a pushed detail page or falls through to the double-press exit.
 */
public class MainLingLongCatFragment extends Fragment implements View.OnClickListener,ActivationFragment, FragmentBackListenner {


    /**
     * Tab chosen by the last tap or search-bar event; whenItemSkip reads it to pick the channel
     * event for a new detail page, and backItem uses it as the tab root to return to.
     */
    private int index;
    private Fragment chatFragment;
    private Fragment actionFragment;
    private Fragment activityFragment;
    private Fragment profileFragment;
    private Fragment homeFragment;
    /**
     * Tab currently shown; starts at 0 because loadConfig shows the home fragment first. setSelect
     * compares against it to tell a tab switch from a re-tap, and updates it last.
     */
    private int currentTabIndex;
    /**
     * The five tab root fragments in tab order (home, chat, action, search, profile), set only by
     * loadConfig; onClick and the search-bar handler need it to exist, since they rebuild
     * fragmentList from it.
     */
    private Fragment[] fragments;
    private ImageView[] mImageTabs;
    /**
     * Cover bitmaps cached per tab index; lodeBackground writes them from worker threads, and
     * setBackground applies one only when it is non-null.
     */
    private Bitmap[] mBackground = new Bitmap[5];
    private View rootView;


    /**
     * Holder for channel events fetched one at a time through loadChannel, and for the profile
     * tab's event when moreId is set.
     */
    private HomeCallback homeCallback = new HomeCallback();
    /**
     * Last broadcast event reported by the visible tab's onSelected callback.
     */
    private Event currentChannel;
    /**
     * Top pushed detail page: set by whenItemSkip and backItem, and hidden by setSelect when
     * previousSize shows that a detail page was on top.
     */
    private Fragment fragment;

    /**
     * fragmentList size just before it was reset to the five tab roots; a value above 5 means a
     * detail page was showing, so setSelect hides fragment rather than the current tab root.
     */
    private int previousSize = 0;
    /**
     * Channel event per tab index, passed to detail pages opened from that tab.
     */
    private Event[] events = new Event[5];
    private static String TAG = "MAINLINGLONGCATFRAGMENT";
    /**
     * Stack of shown fragments: entries 0 to 4 are the tab roots, later entries are detail pages
     * in push order, and the last entry is the one on screen.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Events from loadChannels kept at the position of their id, so loadConfig can match them to
     * tabs whatever order the responses arrive in.
     */
    private Event[] nEvents = new Event[4];
    /**
     * Arrival count for loadChannels; once its size equals the number of requested ids, loadConfig
     * runs.
     */
    private List<Event> mEvents = new ArrayList<>();

    private FontTextView shopPoints;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static MainLingLongCatFragment newInstance() {
        Bundle bundle = new Bundle();
        MainLingLongCatFragment fragment = new MainLingLongCatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_linglongcat, container, false);
        // Registered here and unregistered in onDestroy, so the Subscribe methods receive bus
        // events for as long as the fragment exists.
        EventBus.getBus().register(this);
        mImageTabs = new ImageView[5];
        mImageTabs[0] = (ImageView) rootView.findViewById(R.id.tab_home_button);
        mImageTabs[1] = (ImageView) rootView.findViewById(R.id.tab_chat_button);
        mImageTabs[2] = (ImageView) rootView.findViewById(R.id.tab_action_button);
        mImageTabs[3] = (ImageView) rootView.findViewById(R.id.tab_search_button);
        mImageTabs[4] = (ImageView) rootView.findViewById(R.id.tab_myself_button);

        shopPoints = (FontTextView) rootView.findViewById(R.id.shop_points);

        // Every tab icon routes to onClick, which maps the view id to a tab index.
        for (ImageView imageTab : mImageTabs) {
            imageTab.setOnClickListener(this);
        }
        // The order of ids fixes the slot in nEvents: home 0, discover 1, action 2, activity 3,
        // which loadConfig relies on.
        loadChannels(new Long[]{AppConfiguration.get().homeId,AppConfiguration.get().discoverId, AppConfiguration.get().actionId,AppConfiguration.get().activityId});
        return rootView;
    }

    /**
     * Requests each id's event and stores the results on the UI thread, so nEvents, mEvents and
     * the completion check are written from that one thread.
     */
    private void loadChannels(final Long[] ids) {
        // Resets the arrival count so a repeated call waits for a fresh full set.
        mEvents.clear();
        for (int i = 0; i < ids.length; i++){
            // Copy of the loop index captured by the callback so each response writes its own
            // slot.
            final int finalI = i;
            EventProxy.getInstance().getEvent(ids[i], true, new EventCallback(){
                @Override
                public void callback(final Event event) {
                    super.callback(event);
                    // A response is kept only when ret is 1 and the fragment is still attached;
                    // any other response is not counted, so loadConfig runs only when every id
                    // came back with ret 1.
                    if (ret == 1 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nEvents[finalI] = event;
                                mEvents.add(event);
                                // With four ids, the fourth arrival, in whatever order, triggers
                                // loadConfig.
                                if (mEvents.size() == ids.length){
                                    loadConfig();
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Fetches the account's profile and shows its Points in the counter on the UI thread; nothing
     * changes when ret is not 1, the fragment is detached or the counter view does not exist yet.
     */
    public void updatePointOfShop(Long accountId){
        UserProxy.getInstance().getProfile(accountId,true, new EventCallback(){
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if(getActivity() != null){
                    if (ret == 1 && shopPoints != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Concatenating with an empty string turns the numeric Points into
                                // text.
                                shopPoints.setText(""+event.Points);
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Bus handler: refreshes the counter for the logged-in account only when the event asks for
     * it.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints points){
        if (points.isUpdatePoints){
            updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
            CLog.e(TAG, "=================update success================");
        }
    }



    /**
     * Fetches one channel and routes it by comparing channelId with each configured id in turn;
     * the first match wins. Home, discover, action and activity matches build their tab fragment,
     * while moreId and PROFILE_ID matches only store moreEvent.
     */
    public void loadChannel(final Long channelId) {
        EventProxy.getInstance().getEvent(channelId, new EventCallback() {
            @Override
            public void callback(Event homeEvent) {
                if (ret == 1 && homeEvent != null) {
                    // The configured ids other than PROFILE_ID are null-checked before unboxing,
                    // so an unset one never matches.
                    if (AppConfiguration.get().homeId != null && channelId.longValue() == AppConfiguration.get().homeId.longValue()) {
                        homeCallback.homeEvent = homeEvent;
                        configHomeFragment(homeCallback.homeEvent);
                    } else if (AppConfiguration.get().discoverId != null && channelId.longValue() == AppConfiguration.get().discoverId.longValue()) {
                        homeCallback.discoverEvent = homeEvent;
                        configChatFragment(homeCallback.discoverEvent);
                    } else if (AppConfiguration.get().actionId != null && channelId.longValue() == AppConfiguration.get().actionId.longValue()) {
                        homeCallback.actionEvent = homeEvent;
                        configActionFragment(homeCallback.actionEvent);
                    } else if (AppConfiguration.get().activityId != null && channelId.longValue() == AppConfiguration.get().activityId.longValue()) {
                        homeCallback.activityEvent = homeEvent;
                        configActivityFragment(homeCallback.activityEvent);
                    } else if (AppConfiguration.get().moreId != null && channelId.longValue() == AppConfiguration.get().moreId.longValue()) {
                        homeCallback.moreEvent = homeEvent;
                    } else if (channelId.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                        homeCallback.moreEvent = homeEvent;
                    }
                }
            }
        });
    }

    /**
     * Downloads the given channel's cover and caches it in mBackground at the tab index; it does
     * not repaint, so the image appears the next time setBackground runs for that tab.
     */
    private void lodeBackground(Long channelId,final int index){
        EventProxy.getInstance().getEvent(channelId, true, new EventCallback(){
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret == 1 && event != null){
                    // Picasso's synchronous get blocks until the image is loaded and may not be
                    // called on the main thread, hence the separate thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An empty or missing cover URL leaves the cached slot as it was.
                                if (!TextUtils.isEmpty(event.CoverUrl)){
                                    Bitmap bitmap = Picasso.with(getActivity()).load(event.CoverUrl).get();
                                    if (bitmap != null){
                                        mBackground[index] = bitmap;
                                    }
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tab_home_button) {
            index = 0;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat1);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        } else if (view.getId() == R.id.tab_chat_button) {
            index = 1;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat1);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        } else if (view.getId() == R.id.tab_action_button) {
            index = 2;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat1);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        } else if (view.getId() == R.id.tab_search_button) {
            index = 3;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat1);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        } else if (view.getId() == R.id.tab_myself_button) {
            index = 4;
            mImageTabs[0].setImageResource(R.mipmap.home_home_cat);
            mImageTabs[1].setImageResource(R.mipmap.home_like_cat);
            mImageTabs[2].setImageResource(R.mipmap.home_tips_cat);
            mImageTabs[3].setImageResource(R.mipmap.home_shop_cat);
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat1);
        } else {
            index = 0;
        }

        // Saved before the reset so setSelect can tell that a detail page was on top, for example
        // size 6 after one push.
        previousSize = fragmentList.size();
        fragmentList.clear();
        // Rebuilds the list from the five tab roots; pushed detail fragments leave the list but
        // stay added to the child fragment manager, hidden.
        for(int i = 0; i < fragments.length; i++){
            fragmentList.add(fragments[i]);
        }
        setSelect(index);
    }

    /**
     * Shows the tab at index and updates icon selection and background, doing nothing until
     * loadConfig has filled fragmentList. Trace after one push: onClick sets previousSize to 6, so
     * re-tapping the same tab hides the pushed page and shows the tab root; a further tap finds
     * previousSize 5 and refreshes the tab instead.
     */
    public void setSelect(int index) {
        if (fragmentList.size()>0) {
            if (currentTabIndex != index) {
                //关于个人资料Fragment 的一些初始化工作
                if (fragmentList.get(index) instanceof UserInfoFragment) {
                    ((UserInfoFragment) fragments[index]).accountId = AppConfiguration.get().ACCOUNT_ID;
                }

                FragmentTransaction trx = getChildFragmentManager().beginTransaction();
                // When a detail page was on top it is the visible fragment, so it is hidden
                // instead of the old tab root.
                trx.hide(previousSize > 5 ? fragment : fragmentList.get(currentTabIndex));
                // Adds the target to the container the first time it is needed.
                if (!fragmentList.get(index).isAdded()) {
                    trx.add(R.id.container_mian_linglongcat, fragmentList.get(index));
                }
                trx.show(fragmentList.get(index)).commit();
            } else {
               //这里只是显示隐藏
                //如果之前的fragment集合大于5，则hide当前的fragment
                if (previousSize > 5){
                    FragmentTransaction trx = getChildFragmentManager().beginTransaction();
                    trx.hide(previousSize > 5 ? fragment : fragmentList.get(currentTabIndex));
                    trx.show(fragmentList.get(index)).commit();
                }else {
                    //点击当前Fragment 时刷新
                    if (fragmentList.get(index) instanceof TabFragment){
                        ((TabFragment)fragmentList.get(index)).scrollTopRefresh();
                    }else if (fragmentList.get(index) instanceof UserInfoFragment){
                        ((UserInfoFragment)fragmentList.get(index)).refresh(true);
                    }
                }
            }
            // Indexes of 5 or more have no tab icon; leaving such a selection posts
            // RtMenuSelectEvent(false) instead of clearing an icon.
            if (currentTabIndex < 5) {
                mImageTabs[currentTabIndex].setSelected(false);
            } else {
                EventBus.getBus().post(new RtMenuSelectEvent(false));
            }
            if (index < 5) {
                mImageTabs[index].setSelected(true);
            }
            // Applies the cached cover for the new tab, if one has been downloaded.
            setBackground(index);
            // Updated last because the steps above still need the previous tab.
            currentTabIndex = index;
        }

    }

    /**
     * Builds the tab fragments once the preloaded events are in; a slot whose event is missing is
     * fetched again through loadChannel, which builds that fragment when its response arrives,
     * while the fragments array below takes the fields as they are at this point. Then, in one
     * transaction, the non-null tabs and profile are added hidden and home is added shown.
     */
    private void loadConfig() {
        if (nEvents[0] != null) {
            configHomeFragment(nEvents[0]);
        } else {
            loadChannel(AppConfiguration.get().homeId);
        }

        if (nEvents[1] != null) {
            configChatFragment(nEvents[1]);
        } else {
            loadChannel(AppConfiguration.get().discoverId);
        }

        // The preloaded action event is reused only when its ID is above 10; otherwise it is
        // fetched again.
        if (nEvents[2] != null && nEvents[2].ID > 10) {
            configActionFragment(nEvents[2]);
        } else {
            loadChannel(AppConfiguration.get().actionId);
        }

        if (nEvents[3] != null) {
            configActivityFragment(nEvents[3]);
        } else {
            loadChannel(AppConfiguration.get().activityId);
        }

        // moreId above 0 turns the profile tab into a channel TabFragment, which loads that
        // channel by its id; otherwise the custom profile fragment and the default icon are used.
        if (AppConfiguration.get().moreId > 0) {
            // Takes whatever moreEvent loadChannel has stored so far, which may be null; onLoaded
            // replaces it.
            events[4] = homeCallback.moreEvent;
            // Built from the id rather than an event; once it loads, its host photo becomes the
            // profile tab icon and its cover is cached for tab 4.
            profileFragment = TabFragment.getInstance(AppConfiguration.get().moreId, new TabFragment.OnTabEventLoaded() {
                @Override
                public void onLoaded(Event event) {
                    homeCallback.moreEvent = event;
                    events[4] = event;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(getActivity()).load(homeCallback.moreEvent.HostPhotoUrl).into(mImageTabs[4]);
                                lodeBackground(homeCallback.moreEvent.ID,4);
                            }
                        });

                    }
                }

                @Override
                public void onSelected(Event event) {
                    if (currentTabIndex == 4 && event.isBroadcast()) {
                        currentChannel = event;
                    }

                }
            });
        } else {
            profileFragment = CustomeProfileFactory.newInstance();
            mImageTabs[4].setImageResource(R.mipmap.home_me_cat);
        }
        mImageTabs[4].setVisibility(View.VISIBLE);

        // Order must match the tab icons, because setSelect uses the same index for both.
        fragments = new Fragment[]{
                homeFragment,
                chatFragment,
                actionFragment,
                activityFragment,
                profileFragment
        };
        fragmentList.clear();
        for(int i = 0; i < fragments.length; i++){
            fragmentList.add(fragments[i]);
        }

        // All tab fragments go in one transaction so that only home is visible when it commits.
        FragmentTransaction trx = getChildFragmentManager().beginTransaction();

        if (chatFragment != null) {
            trx.add(R.id.container_mian_linglongcat, chatFragment, "chat").hide(chatFragment);
        }
        if (actionFragment != null) {
            trx.add(R.id.container_mian_linglongcat, actionFragment, "action").hide(actionFragment);
        }
        if (activityFragment != null) {
            trx.add(R.id.container_mian_linglongcat, activityFragment, "activity").hide(activityFragment);
        }

        // Profile is added without a null check because one of the two branches above has just
        // assigned it.
        trx.add(R.id.container_mian_linglongcat, profileFragment, "profile").hide(profileFragment);
        if (homeFragment != null) {
            trx.add(R.id.container_mian_linglongcat, homeFragment, "home").show(homeFragment);
        }

        // Starts the home cover download; its result is applied later and independently of this
        // commit.
        configBackground();
        // commitAllowingStateLoss lets the commit proceed even if the activity state has already
        // been saved, as can happen when this runs from a network callback.
        trx.commitAllowingStateLoss();
    }

    /**
     * Records the activity channel in slot 3 and builds its TabFragment; once the channel loads,
     * its host photo replaces the tab icon and its cover is cached for tab 3.
     */
    private void configActivityFragment(final Event activityEvent) {
        events[3] = activityEvent;
        activityFragment = TabFragment.getInstance(activityEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(getActivity()).load(activityEvent.HostPhotoUrl).into(mImageTabs[3]);
                            lodeBackground(activityEvent.ID,3);
                        }
                    });
                }
            }

            @Override
            public void onSelected(Event event) {
                // Only the visible tab may set currentChannel, and only for broadcast events.
                if (currentTabIndex == 3 && event.isBroadcast()) {
                    currentChannel = event;
                }
            }
        });
        mImageTabs[3].setVisibility(View.VISIBLE);

    }


    /**
     * Same pattern as configActivityFragment, for slot 2 and the action tab icon.
     */
    private void configActionFragment(final Event actionEvent) {
        events[2] = actionEvent;
        actionFragment = TabFragment.getInstance(actionEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(getActivity()).load(actionEvent.HostPhotoUrl).into(mImageTabs[2]);
                            lodeBackground(actionEvent.ID,2);
                        }
                    });
                }
            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex == 2 && event.isBroadcast()) {
                    currentChannel = event;
                }
            }
        });
        mImageTabs[2].setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern for slot 1, the discover channel shown in the chat tab.
     */
    private void configChatFragment(final Event discoverEvent) {
        events[1] = discoverEvent;
        chatFragment = TabFragment.getInstance(discoverEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(getActivity()).load(discoverEvent.HostPhotoUrl).into(mImageTabs[1]);
                            lodeBackground(discoverEvent.ID,1);
                        }
                    });
                }
            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex == 1 && event.isBroadcast()) {
                    currentChannel = event;
                }
            }
        });
        mImageTabs[1].setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern for slot 0, except that the home icon is set to its selected image instead of a
     * host photo.
     */
    private void configHomeFragment(final Event homeEvent) {
        events[0] = homeEvent;
        homeFragment = TabFragment.getInstance(homeEvent, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImageTabs[0].setImageResource(R.mipmap.home_home_cat1);
                            lodeBackground(homeEvent.ID,0);
                        }
                    });
                }
            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex == 0 && event.isBroadcast()) {
                    currentChannel = event;
                }
            }
        });
        mImageTabs[0].setVisibility(View.VISIBLE);
    }


    /**
     * Marks the home icon as selected and fetches the home channel's cover; unlike lodeBackground,
     * it repaints the root background at once and posts SetStatusBarEvent with the bitmap.
     */
    private void configBackground() {
        mImageTabs[0].setImageResource(R.mipmap.home_home_cat1);
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret == 1 && event != null && !TextUtils.isEmpty(event.CoverUrl)) {
                    // The download runs off the main thread; the view and the bus are touched only
                    // back on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Bitmap bitmap = Picasso.with(getActivity()).load(event.CoverUrl).get();
                                if (bitmap != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getBus().post(new SetStatusBarEvent(bitmap));

                                                rootView.findViewById(R.id.main_linglong_cat).setBackground(new BitmapDrawable(bitmap));
                                            }
                                        });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreateView.
        EventBus.getBus().unregister(this);
    }

    /**
     * Repaints the root background with the cached cover for index and posts SetStatusBarEvent
     * with it; a tab with no cached cover keeps the current background. index must be below 5, the
     * cache size.
     */
    public void setBackground(int index){
        if (mBackground[index] != null){
                rootView.findViewById(R.id.main_linglong_cat).setBackground(new BitmapDrawable(mBackground[index]));
                EventBus.getBus().post(new SetStatusBarEvent(mBackground[index]));
        }

    }

    /**
     * Pushes a detail page over the visible fragment: flag 1 opens a ChatItemFragment for the
     * event's entry (skipped when entry is null), flag 2 opens a WalletFragment, and other flags
     * do nothing. Both pages get the current tab's channel event, and the new page is appended to
     * fragmentList and kept in fragment, making it the top of the stack.
     */
    @Subscribe
    public void whenItemSkip(ItemSkipEvent event) {
        if (event != null) {
            FragmentTransaction fulTransaction = getChildFragmentManager().beginTransaction();
            if(event.flag == 1){
                if(event.entry != null){
                    fragment = ChatItemFragment.newInstance(event.entry,events[index]);
                    // Hides the top of the stack: the last pushed page when one exists (size above
                    // 5), otherwise the current tab root. For example, with two pages pushed the
                    // size is 7 and entry 6 is hidden.
                    fulTransaction.addToBackStack(null)
                            .add(R.id.container_mian_linglongcat,fragment)
                            .hide(fragmentList.size()>5? fragmentList.get(fragmentList.size()-1):fragmentList.get(index))
                            .show(fragment)
                            .commitAllowingStateLoss();
                    // Appending only after the transaction is built keeps the hide above pointed
                    // at the old top rather than at the new page.
                    fragmentList.add(fragment);
                }
            }else if(event.flag == 2){
                fragment = WalletFragment.newInstance(events[index]);
                fulTransaction.addToBackStack(null)
                        .add(R.id.container_mian_linglongcat,fragment)
                        .hide(fragmentList.size()>5? fragmentList.get(fragmentList.size()-1):fragmentList.get(index))
                        .show(fragment)
                        .commitAllowingStateLoss();
                fragmentList.add(fragment);
            }

        }
    }

    @Override
    public ActivationFragment.Result activate(Long id) {
        // No activation result is produced here.
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        // Registers as the MainActivity's back listener and turns its interception on; onDetach
        // undoes both.
        super.onAttach(activity);
        if (activity instanceof MainActivity){
            ((MainActivity) activity).setBackListener(this);
            ((MainActivity) activity).setInterception(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof  MainActivity){
            ((MainActivity)getActivity()).setBackListener(null);
            ((MainActivity)getActivity()).setInterception(false);
        }
    }

    @Override
    public void onbackForward() {
        if (fragmentList.size()>5){
            backItem();
        }else {
            exitApp();
        }

    }

    /**
     * Hides the top and shows the one below it: with size 7, entry 6 is hidden and entry 5 shown,
     * the list shrinks to 6 and fragment becomes entry 5; with size 6, entry 5 is hidden, the root
     * of tab index is shown and the list returns to the five tab roots.
     */
    private void backItem(){
        if(fragmentList.size() == 6){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }
        FragmentTransaction trx = getChildFragmentManager().beginTransaction();
        trx.hide(fragmentList.size()>5? fragmentList.get(fragmentList.size()-1):fragmentList.get(index))
                .show(fragmentList.size()>6? fragmentList.get(fragmentList.size()-2):fragmentList.get(index)).commit();
        fragmentList.remove(fragmentList.size()-1);
        // fragment follows the new last entry; at size 5 that is the profile root, and setSelect
        // reads fragment only when previousSize exceeds 5.
        fragment = fragmentList.get(fragmentList.size()-1);
    }


    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;
    /**
     * Exits on a second back press within 1000 ms: a press at 5000 shows the hint and records
     * 5000, a press at 5600 (600 ms later) finishes the activity, while one at 6200 (1200 ms
     * later) shows the hint again.
     */
    public void exitApp(){
        if((System.currentTimeMillis() - exitTime) > 1000){
            Toast.makeText(getActivity(), R.string.tip_click_once_more_to_exit,Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Bus handler that selects tab 3 as a tap on it would, resetting the stack to the tab roots
     * first; unlike onClick, it does not swap the tab icons.
     */
    @Subscribe
    public void whenClickSearchOptionBar(SerachCallBackEvent event){
        if (event != null){
            previousSize = fragmentList.size();
            fragmentList.clear();
            for(int i = 0; i < fragments.length; i++){
                fragmentList.add(fragments[i]);
            }
            index = 3;
            setSelect(3);
        }

    }

    /**
     * Bus handler that pops the top detail page through backItem.
     */
    @Subscribe
    public void whenClickItemBackBtn(ItemBackEvent event){
        if(event != null){
            backItem();
        }
    }
}
