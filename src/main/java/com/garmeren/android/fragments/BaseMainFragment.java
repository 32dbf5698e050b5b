/*
 * Loads up to six configured channel events, collects them in a HomeCallback and turns them into
 * bottom tabs, each backed by a child fragment. loadConfig asks EventProxy for the app channels.
 * Depending on the reply, it either fetches every configured ID through loadChannels, or reuses
 * events already in the reply's eventMap and fetches only the missing ones through loadChannel.
 * Once every pending request has answered, configDataView rebuilds channels and fragments in
 * matching order on the UI thread and installs the tabs. setSelect, activate and onActivityResult
 * then address those fragments by tab position.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.httpproxy.callback.KeyCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.maintab.CustomTabEntity;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.garmeren.android.widget.maintab.TabEntity;
import com.garmeren.module.cobefriends.CobeIncubatorFragment;
import com.garmeren.module.cobefriends.ExploreFragment;
import com.garmeren.module.xingzuo.TrendFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseMainFragment extends Fragment implements ActivationFragment {

    /**
     * Events shown as tabs, kept in step with fragments: configDataView adds to both lists
     * together, so index i of each refers to the same channel.
     */
    protected List<Event> channels = new ArrayList<>();
    /**
     * Child fragments in tab order; the first is shown and the rest are added hidden.
     */
    protected List<Fragment> fragments = new ArrayList<>();

    /**
     * The child fragment currently shown, updated whenever configDataView or setSelect shows a
     * fragment.
     */
    protected Fragment currentFragment;
    protected MainTabLayout mTabLayout;

    /**
     * Holds the fetched events for each slot; it stays null until loadConfig or loadChannels runs,
     * and activate answers NO while it is null.
     */
    protected HomeCallback homeCallback;

    /**
     * Creates an empty HomeCallback and requests the app channels; all remaining work happens
     * inside the KeyCallback reply.
     */
    protected void loadConfig() {
        homeCallback = new HomeCallback() {
            @Override
            public void callback() {

            }
        };
        EventProxy.getInstance().getAppChannels(new KeyCallback() {
            // total counts the slots that must be filled and ready counts those already filled or
            // answered; configDataView runs once the two are equal.
            AtomicInteger total = new AtomicInteger(0);
            AtomicInteger ready = new AtomicInteger(0);

            @Override
            public void callback() {
                // When ret is not 1, a six-slot ID array is built: 0 home, 1 discover, 2 action, 3
                // activity, 4 more, 5 post. Slots left at 0 are skipped by loadChannels.
                if (ret != 1) {
                    final Long[] channelIds = new Long[6];
                    Arrays.fill(channelIds, 0L);
                    if (AppConfiguration.get().homeId != null) {
                        channelIds[0] = AppConfiguration.get().homeId;
                    }
                    if (AppConfiguration.get().discoverId != null) {
                        channelIds[1] = AppConfiguration.get().discoverId;
                    }

                    // The action slot is used only for IDs above 30; 30 or less leaves it at 0,
                    // which later produces the placeholder tab.
                    if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId > 30) {
                        channelIds[2] = AppConfiguration.get().actionId;
                    }
                    if (AppConfiguration.get().activityId != null) {
                        channelIds[3] = AppConfiguration.get().activityId;
                    }
                    // A missing or non-positive moreId falls back to PROFILE_ID, so slot 4 is
                    // always given an ID.
                    if (AppConfiguration.get().moreId != null && AppConfiguration.get().moreId > 0) {
                        channelIds[4] = AppConfiguration.get().moreId;
                    } else {
                        channelIds[4] = AppConfiguration.get().PROFILE_ID;
                    }
                    if (AppConfiguration.get().postId != null) {
                        channelIds[5] = AppConfiguration.get().postId;
                    }
                    loadChannels(channelIds);
                } else {
                    // Each configured positive ID adds one to total, then is either taken from
                    // eventMap (ready plus one) or queued in ids for fetching. For example, with
                    // home cached and discover missing, total becomes 2, ready becomes 1, and ids
                    // holds the discover ID.
                    boolean all = true;
                    List<Long> ids = new ArrayList<>();
                    if (AppConfiguration.get().homeId != null && AppConfiguration.get().homeId > 0) {
                        total.set(total.get() + 1);
                        if (!eventMap.containsKey(AppConfiguration.get().homeId)) {
                            all = false;
                            homeCallback.homeEvent = null;
                            ids.add(AppConfiguration.get().homeId);
                        } else {
                            homeCallback.homeEvent = eventMap.get(AppConfiguration.get().homeId);
                            ready.set(ready.get() + 1);
                        }
                    }
                    if (AppConfiguration.get().discoverId != null && AppConfiguration.get().discoverId > 0) {
                        total.set(total.get() + 1);
                        if (eventMap.containsKey(AppConfiguration.get().discoverId)) {
                            homeCallback.discoverEvent = eventMap.get(AppConfiguration.get().discoverId);
                            ready.set(ready.get() + 1);
                        } else {
                            all = false;
                            homeCallback.discoverEvent = null;
                            ids.add(AppConfiguration.get().discoverId);
                        }
                    }
                    if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId > 30) {
                        total.set(total.get() + 1);
                        if (eventMap.containsKey(AppConfiguration.get().actionId)) {
                            homeCallback.actionEvent = eventMap.get(AppConfiguration.get().actionId);
                            ready.set(ready.get() + 1);
                        } else {
                            all = false;
                            homeCallback.actionEvent = null;
                            ids.add(AppConfiguration.get().actionId);
                        }
                    }
                    if (AppConfiguration.get().activityId != null && AppConfiguration.get().activityId > 0) {
                        total.set(total.get() + 1);
                        if (eventMap.containsKey(AppConfiguration.get().activityId)) {
                            homeCallback.activityEvent = eventMap.get(AppConfiguration.get().activityId);
                            ready.set(ready.get() + 1);
                        } else {
                            all = false;
                            homeCallback.activityEvent = null;
                            ids.add(AppConfiguration.get().activityId);
                        }
                    }
                    if (AppConfiguration.get().moreId != null && AppConfiguration.get().moreId > 0) {
                        total.set(total.get() + 1);
                        if (eventMap.containsKey(AppConfiguration.get().moreId)) {
                            homeCallback.moreEvent = eventMap.get(AppConfiguration.get().moreId);
                            ready.set(ready.get() + 1);
                        } else {
                            all = false;
                            homeCallback.moreEvent = null;
                            ids.add(AppConfiguration.get().moreId);
                        }
                    } else {
                        // Without a usable moreId, PROFILE_ID is always fetched rather than looked
                        // up, so total is at least 1 and all is false here.
                        total.set(total.get() + 1);
                        all = false;
                        ids.add(AppConfiguration.get().PROFILE_ID);
                    }
                    if (AppConfiguration.get().postId != null && AppConfiguration.get().postId > 0) {
                        total.set(total.get() + 1);
                        if (eventMap.containsKey(AppConfiguration.get().postId)) {
                            homeCallback.postEvent = eventMap.get(AppConfiguration.get().postId);
                            ready.set(ready.get() + 1);
                        } else {
                            all = false;
                            homeCallback.postEvent = null;
                            ids.add(AppConfiguration.get().postId);
                        }
                    }
                    // The view is built immediately only when every slot was cached; otherwise
                    // each missing ID is fetched and complete decides when to build.
                    if (ready.get() == total.get() && all) {
                        configDataView(homeCallback);
                    } else {
                        for (Long id : ids) {
                            loadChannel(id);
                        }
                    }
                }
            }

            // Fetches one missing channel and works out its slot by comparing the ID against the
            // configured IDs in a fixed order. If two configured IDs are equal, only the first
            // matching slot is filled.
            public void loadChannel(final Long channelId) {
                EventProxy.getInstance().getEvent(channelId, new EventCallback() {
                    @Override
                    public void callback(Event homeEvent) {
                        if (ret == 1 && homeEvent != null) {
                            // A reply whose ret is not 1, or whose event is null, leaves the slot
                            // null but still counts as answered below. This keeps the ready
                            // counter able to reach total.
                            if (AppConfiguration.get().homeId != null && channelId.longValue() == AppConfiguration.get().homeId.longValue()) {
                                homeCallback.homeEvent = homeEvent;
                            } else if (AppConfiguration.get().discoverId != null && channelId.longValue() == AppConfiguration.get().discoverId.longValue()) {
                                homeCallback.discoverEvent = homeEvent;
                            } else if (AppConfiguration.get().actionId != null && channelId.longValue() == AppConfiguration.get().actionId.longValue()) {
                                homeCallback.actionEvent = homeEvent;
                            } else if (AppConfiguration.get().activityId != null && channelId.longValue() == AppConfiguration.get().activityId.longValue()) {
                                homeCallback.activityEvent = homeEvent;
                            } else if (AppConfiguration.get().moreId != null && channelId.longValue() == AppConfiguration.get().moreId.longValue()) {
                                homeCallback.moreEvent = homeEvent;
                            } else if (channelId.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                                homeCallback.moreEvent = homeEvent;
                            }
                        }
                        // Replies may arrive concurrently, so the increment and the completion
                        // check run together under the ready lock. This stops two replies from
                        // both seeing the final count.
                        synchronized (ready) {
                            ready.set(ready.get() + 1);
                            complete();
                        }
                    }
                });
            }

            // Builds the view once ready reaches total; because each reply increments ready once,
            // only the last reply passes the check.
            public synchronized void complete() {
                if (total.get() == ready.get()) {
                    configDataView(homeCallback);
                }
            }
        });
    }

    /**
     * Starts a fresh HomeCallback and fetches every positive slot of ids. The array doubles as the
     * completion tracker: a slot set to 0 counts as finished.
     */
    protected void loadChannels(final Long[] ids) {
        homeCallback = new HomeCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        };
        // Negative IDs are turned into 0 so they count as finished and are never requested.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 0) {
                ids[i] = 0L;
            }
        }
        // If no slot is positive, no request is sent and configDataView is not reached from this
        // method.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0) {
                EventCallback callback = new EventCallback() {
                    @Override
                    public void callback(Event homeEvent) {
                        if (ret == 1 && homeEvent != null) {
                            if (index == 0) {
                                homeCallback.homeEvent = homeEvent;
                            } else if (index == 1) {
                                homeCallback.discoverEvent = homeEvent;
                            } else if (index == 2) {
                                homeCallback.actionEvent = homeEvent;
                            } else if (index == 3) {
                                homeCallback.activityEvent = homeEvent;
                            } else if (index == 4) {
                                homeCallback.moreEvent = homeEvent;
                            } else if (index == 5) {
                                homeCallback.postEvent = homeEvent;
                            }
                        }
                        // Marks this slot finished whether or not the fetch succeeded, so a failed
                        // channel leaves its event null instead of stalling the build.
                        ids[index] = 0L;
                        complete();
                    }

                    // Counts finished slots across the shared array; only when all six are 0 is
                    // configDataView called. Example: ids {5, 7, 0, 0, 9, 0} needs three replies
                    // before the count reaches 6.
                    private synchronized void complete() {
                        int count = 0;
                        for (int j = 0; j < ids.length; j++) {
                            if (ids[j] == 0L) {
                                count += 1;
                            }
                        }
                        if (count == ids.length) {
                            configDataView(homeCallback);
                        }
                    }
                };
                callback.setIndex(i);
                // setIndex just before the call ties this reply to slot i, which the callback
                // reads back as index.
                EventProxy.getInstance().getEvent(ids[i], true, callback);
            }
        }
    }

    /**
     * Applies the fixed look of the tab bar; it uses mTabLayout, so that must be assigned before
     * this is called.
     */
    protected void setTabStyle() {
        mTabLayout.setIconHeight(20);
        mTabLayout.setIconWidth(20);
        mTabLayout.setIndicatorColor(getResources().getColor(R.color.barFore));
        mTabLayout.setTextSelectColor(getResources().getColor(R.color.tabFore));
        mTabLayout.setTextUnselectColor(getResources().getColor(R.color.tabForeLight));

        // An indicator height of 0 hides the selection indicator; the tip settings style the red,
        // white-outlined badges.
        mTabLayout.setIndicatorHeight(0);
        mTabLayout.setTextsize(10);
        mTabLayout.setTipBackgroundColor((Color.RED));
        mTabLayout.setTipIsRadiusHalfHeight(true);
        mTabLayout.setTipStrokeColor(Color.WHITE);
        mTabLayout.setTipStrokeWidth(Util.dip2px(getContext(), 1));
        // A tabText value of 0 hides the tab labels; any other value shows them.
        if (AppConfiguration.get().tabText == 0) {
            mTabLayout.setShowText(false);
        } else {
            mTabLayout.setShowText(true);
        }

    }

    /**
     * Called from configDataView only when a placeholder action tab was added, so subclasses can
     * wire up that button.
     */
    protected abstract void configAddBtn();

    /**
     * Called at the end of configDataView on the UI thread, after the fragment transaction has
     * been committed.
     */
    protected abstract void afterChannelsLoaded(HomeCallback homeCallback);

    /**
     * Rebuilds channels, fragments and the tab data from the filled HomeCallback.
     */
    protected void configDataView(final HomeCallback homeCallback) {
        fragments.clear();
        channels.clear();
        // The lists are cleared before this check, so a detached fragment is left with empty lists
        // and no tabs.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {

            final List<CustomTabEntity> tabEntities = new ArrayList<>();
            TabEntity userEntity = null;
            if (homeCallback.homeEvent != null) {
                channels.add(homeCallback.homeEvent);
                TabEntity group = new TabEntity(false, homeCallback.homeEvent.DeviceName, R.mipmap.home_home, homeCallback.homeEvent);
                tabEntities.add(group);
                fragments.add(combineFragment(homeCallback.homeEvent));
            }
            if (homeCallback.discoverEvent != null) {
                channels.add(homeCallback.discoverEvent);
                tabEntities.add(new TabEntity(false, homeCallback.discoverEvent.DeviceName, R.mipmap.home_chat, homeCallback.discoverEvent));
                fragments.add(combineFragment(homeCallback.discoverEvent));
            }
            // A real action tab needs both the configured actionId and the fetched event ID above
            // 30. Otherwise a placeholder TabEntity is added, flagged true, with an empty title
            // and no channel or fragment.
            if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId > 30) {
                if (homeCallback.actionEvent != null && homeCallback.actionEvent.ID > 30) {
                    channels.add(homeCallback.actionEvent);
                    tabEntities.add(new TabEntity(false, homeCallback.actionEvent.DeviceName, R.mipmap.home_action, homeCallback.actionEvent));
                    fragments.add(combineFragment(homeCallback.actionEvent));
                } else {
                    // userEntity is also passed separately to setTabData, so the placeholder sits
                    // in tabEntities without a matching entry in channels or fragments.
                    userEntity = new TabEntity(true, "", R.mipmap.home_broadcast, homeCallback.actionEvent);
                    tabEntities.add(userEntity);
                }
            } else {
                userEntity = new TabEntity(true, "", R.mipmap.home_broadcast, homeCallback.actionEvent);
                tabEntities.add(userEntity);
            }
            if (homeCallback.activityEvent != null) {
                channels.add(homeCallback.activityEvent);
                tabEntities.add(new TabEntity(false, homeCallback.activityEvent.DeviceName, R.mipmap.home_search, homeCallback.activityEvent));
                fragments.add(combineFragment(homeCallback.activityEvent));
            }
            if (homeCallback.moreEvent != null) {
                channels.add(homeCallback.moreEvent);
                // Profile events use the localized "me" label instead of the event's DeviceName.
                if (homeCallback.moreEvent.isUserProfile()) {
                    tabEntities.add(new TabEntity(false, getString(R.string.me), R.mipmap.home_myself, homeCallback.moreEvent));
                } else {
                    tabEntities.add(new TabEntity(false, homeCallback.moreEvent.DeviceName, R.mipmap.home_myself, homeCallback.moreEvent));
                }
                fragments.add(combineFragment(homeCallback.moreEvent));
            }
            // setTabData is handed the placeholder, or null, together with the full entity list.
            mTabLayout.setTabData(userEntity, tabEntities);
            if (userEntity != null) {
                configAddBtn();
            }
            // Each fragment is added to fragment_container in tab order: only index 0 is shown and
            // becomes currentFragment.
            FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (i == 0) {
                    mTransaction.add(R.id.fragment_container, fragment).show(fragment);
                    currentFragment = fragment;
                } else {
                    mTransaction.add(R.id.fragment_container, fragment).hide(fragment);
                }
            }
            // commitAllowingStateLoss lets the commit go through even if the activity state was
            // already saved, which can happen because this runs after asynchronous fetches.
            mTransaction.commitAllowingStateLoss();
            afterChannelsLoaded(homeCallback);
        });
    }

    /**
     * Chooses the fragment class for a channel. Profile events come first, then the transfer-info
     * keys are checked in order, so an event carrying several keys gets the first match. Any other
     * event falls back to TabFragment.
     */
    private Fragment combineFragment(Event event) {
        if (event.isUserProfile()) {
            return CustomeProfileFactory.newInstance();
        } else {
            // hasTransferInfo is tested in the order exploreStyle, incubateStyle, localFortune.
            if (event.hasTransferInfo("exploreStyle")) {
                return ExploreFragment.newInstance(event);
            } else if (event.hasTransferInfo("incubateStyle")) {
                return CobeIncubatorFragment.newInstance(1);
            } else if (event.hasTransferInfo("localFortune")) {
                return TrendFragment.newInstance(event);
            } else {
                return TabFragment.getInstance(event);
            }
        }
    }


    /**
     * position indexes fragments and must be within its size; nothing happens while fragments is
     * empty. With isRefresh false the selected fragment is shown and all others hidden. With
     * isRefresh true, only a TabFragment or UserInfoFragment at that position is asked to refresh.
     */
    public void setSelect(int position, boolean isRefresh) {
        if (fragments.size() > 0) {
            if (!isRefresh) {
                // A UserInfoFragment is given the current ACCOUNT_ID before it is shown, so it
                // reflects the account active at selection time.
                if (fragments.get(position) instanceof UserInfoFragment) {
                    UserInfoFragment userInfoFragment = (UserInfoFragment) fragments.get(position);
                    userInfoFragment.accountId = AppConfiguration.get().ACCOUNT_ID;
                }
                FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();
                for (Fragment fragment : fragments) {
                    if (fragments.indexOf(fragment) == position) {
                        mTransaction.show(fragment);
                        currentFragment = fragment;
                    } else {
                        mTransaction.hide(fragment);
                    }
                }
                mTransaction.commitAllowingStateLoss();
            } else {
                // Refresh does not change which fragment is visible; other fragment types are
                // ignored.
                if (fragments.get(position) instanceof TabFragment) {
                    TabFragment tabFragment = (TabFragment) fragments.get(position);
                    tabFragment.scrollTopRefresh();
                } else if (fragments.get(position) instanceof UserInfoFragment) {
                    UserInfoFragment userInfoFragment = (UserInfoFragment) fragments.get(position);
                    userInfoFragment.refresh(true);
                }
            }
        }
    }

    /**
     * Looks for the channel with the given ID and switches to its tab, returning YES if found here
     * or inside a child.
     */
    @Override
    public Result activate(Long id) {
        if (homeCallback == null)
            return Result.NO;
        // At each index a direct channel-ID match is tried first, then the child fragment at the
        // same index, if it is an ActivationFragment, is asked to handle the ID.
        for (int i = 0; i < channels.size(); ++i) {
            if (channels.get(i).ID.longValue() == id.longValue()) {
                if (mTabLayout.getCurrentTab() != i) {
                    mTabLayout.setCurrentTab(i);
                    setSelect(i, false);
                }
                return Result.YES;
            }
            // Delegation lets an ID that belongs to a nested child select the tab that holds that
            // child.
            if (fragments.get(i) instanceof ActivationFragment) {
                if (((ActivationFragment) fragments.get(i)).activate(id) == Result.YES) {
                    if (mTabLayout.getCurrentTab() != i) {
                        mTabLayout.setCurrentTab(i);
                        setSelect(i, false);
                    }
                    return Result.YES;
                }
            }
        }
        return Result.NO;
    }

    /**
     * Only RESULT_OK results are forwarded, and only to the fragment at the tab layout's current
     * index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            fragments.get(mTabLayout.getCurrentTab()).onActivityResult(requestCode, resultCode, data);
        }
    }
}
