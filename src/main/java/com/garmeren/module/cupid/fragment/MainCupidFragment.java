/*
 * Hosts a set of channel pages for the current team event, shown in a pager that is driven by a
 * segmented tab bar. When the view is created, it loads the cached team id (or the configured home
 * id). switchTeam then builds one or three channel ids from the team's transfer info, falling back
 * to configuration values. loadChannels fetches every channel event asynchronously, and switchUI
 * installs the titles and a fresh adapter once all of them have arrived for the newest request.
 * The tab bar and the pager keep each other's selection in sync, drawer-menu bus events switch
 * team, and OK activity results are forwarded to the visible page.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.TabPager;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also serves other components through getCurrentEvent, which returns the event of the visible
 * page, and activate, which selects the tab holding a given id.
 */
public class MainCupidFragment extends Fragment implements EventFragment, ActivationFragment {
    private static final String TAG = "MainTeamFragment";

    private SegmentTabLayout tabLayout;
    private TabPager noScrollPager;
    private View contentView;
    private EventActionBarHelper actionBarHelper;
    private String[] mTabTitles;
    private HomeViewPagerAdapter homeViewPagerAdapter;
    private Event mTeam;
    private Fragment profileFragment;
    Fragment fragment;
    /**
     * Indexed the same way as mTabTitles, the adapter's ids and the pager positions; it is
     * replaced as a whole only when a complete load succeeds.
     */
    private Event events[];
    /**
     * Identifies the most recent loadChannels request; callbacks compare it by reference to drop
     * results from an older request.
     */
    private Long[] pendingIds;

    public MainCupidFragment() {
    }

    public static MainCupidFragment newInstance() {
        MainCupidFragment fragment = new MainCupidFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here so drawer events reach whenDrawerMenuItemSelected; onDestroy
        // undoes it.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_style_301, container, false);

        tabLayout = (SegmentTabLayout) contentView.findViewById(R.id.tabs);

        noScrollPager = (TabPager) contentView.findViewById(R.id.fragment_timeline_container);
        noScrollPager.setCanScroll(false);
        // At most three channel pages exist, so a limit of 3 keeps every page alive instead of
        // letting the state adapter destroy and rebuild it.
        noScrollPager.setOffscreenPageLimit(3);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                noScrollPager.setCurrentItem(position);
                // Tabs exist only after switchUI has called setTabData, and by then setData has
                // already created actionBarHelper and filled events.
                actionBarHelper.setSecondTop(events[position]);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        noScrollPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with the pager when the page changes by means
                // other than a tab tap.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return contentView;
    }

    /**
     * Each id comes from the team's transfer info when that key is present, parsed with
     * Long.parseLong, so a non-numeric value throws NumberFormatException. For example, a team
     * with TeamChatId "12" and no scrollStyle, where both fallback ids are positive, yields {12,
     * actionId, discoverId}.
     */
    private void switchTeam(boolean saveToCache, Event team) {
        mTeam = team;
        Long msgChannelID, botBoat, discoverID;
        if (team.hasTransferInfo("TeamChatId")) {
            msgChannelID = Long.parseLong(team.getTransferInfo("TeamChatId"));
        } else {
            msgChannelID = AppConfiguration.get().homeId;
        }
        if (team.hasTransferInfo("TeamBotId")) {
            botBoat = Long.parseLong(team.getTransferInfo("TeamBotId"));
        } else {
            botBoat = AppConfiguration.get().actionId;
        }
        if (team.hasTransferInfo("TeamStreamId")) {
            discoverID = Long.parseLong(team.getTransferInfo("TeamStreamId"));
        } else {
            discoverID = AppConfiguration.get().discoverId;
        }
        Long[] ids;
        // Style "1" forces a single page; otherwise all three pages are used only when both
        // secondary ids are positive, and if either is not, the list falls back to the chat
        // channel alone.
        if (team.hasTransferInfo("scrollStyle") && team.getTransferInfo("scrollStyle").equals("1"))
            ids = new Long[]{msgChannelID};
        else {
            if (botBoat <= 0 || discoverID <= 0)
                ids = new Long[]{msgChannelID};
            else
                ids = new Long[]{msgChannelID, botBoat, discoverID};
        }

        loadChannels(ids);
        // Persisting the id makes the next onViewCreated reopen this team instead of the home
        // team.
        if (saveToCache)
            CacheMap.setPreTeamId(getContext(), team.ID);
        EventProxy.getInstance().command(team.ID, ":!", null, null, new CommandCallback());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long teamId = CacheMap.getPreTeamId(getContext());
        // Zero means no team has been cached yet.
        if (teamId == 0)
            teamId = AppConfiguration.get().homeId;

        EventProxy.getInstance().getEvent(teamId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // ret is set by EventCallback; only a successful (1), non-null reply for an
                // attached fragment switches team, and the switch is posted to the UI thread
                // because it touches views.
                if (this.ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(() -> switchTeam(true, event));
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts one fetch per id; the tabs are rebuilt only after all of them succeed.
     */
    private void loadChannels(Long[] ids) {
        pendingIds = ids;
        final String[] titles = new String[ids.length];
        final Event[] loaded = new Event[ids.length];
        // The counter is only read and written inside runOnUiThread, so the separate get and set
        // calls never interleave.
        AtomicInteger count = new AtomicInteger(0);
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            EventProxy.getInstance().getEvent(ids[i], new EventCallback() {
                @Override
                public synchronized void callback(final Event event) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed fetch never increments count, so a single failure keeps
                            // this request from ever reaching switchUI, and the previous tabs stay
                            // in place.
                            if (ret == 1 && event != null) {
                                titles[index] = event.DeviceName;
                                loaded[index] = event;
                                count.set(count.get() + 1);
                                // With three ids, the third success brings count to 3. If
                                // switchTeam has meanwhile started a newer load, pendingIds points
                                // to a different array and this result is discarded.
                                if (count.get() == ids.length && pendingIds == ids) {
                                    mTabTitles = titles;
                                    events = loaded;
                                    switchUI(ids);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private void switchUI(Long ids[]) {
        tabLayout.setTabData(mTabTitles);

        // A new adapter is created for every switch so that getCount and the fragments map reflect
        // only the new ids.
        homeViewPagerAdapter = new HomeViewPagerAdapter(getChildFragmentManager());

        homeViewPagerAdapter.setData(ids);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request codes 30 and 4 are also forwarded to profileFragment. Every OK result goes
            // to the current page, which is looked up among the fragments the adapter instantiated.
            if ((requestCode == 30 || requestCode == 4) && profileFragment != null)
                profileFragment.onActivityResult(requestCode, resultCode, data);
            if (homeViewPagerAdapter != null) {
                // The map is keyed by pager position and holds whatever fragment was last
                // instantiated there.
                Fragment fragment = homeViewPagerAdapter.fragments.get(noScrollPager.getCurrentItem());
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public Event getCurrentEvent() {
        // Both are null until the first complete channel load.
        if( homeViewPagerAdapter == null || events == null) {
            return null;
        }
        if( events.length > 0) {
            return events[noScrollPager.getCurrentItem()];
        }

        return null;
    }

    @Override
    public Result activate(Long teamId) {
        // Returns YES as soon as teamId matches a loaded channel id, selecting its tab if it is
        // not already current; otherwise returns NO.
        for (int i = 0; i < homeViewPagerAdapter.ids.length; i++) {
            Long id = homeViewPagerAdapter.ids[i];
            if (id != null && teamId.longValue() == id.longValue()) {
                if (tabLayout.getCurrentTab() != i)
                    tabLayout.setCurrentTab(i);
                return Result.YES;
            }
        }
        return Result.NO;
    }

    /**
     * Pages are built by PageItemFragmentHelper from the loaded events. fragments records the last
     * fragment instantiated at each position, for result forwarding.
     */
    private class HomeViewPagerAdapter extends FragmentStatePagerAdapter {
        private Map<Integer, Fragment> fragments = new HashMap<>();
        /**
         * Channel ids in page order; their length is the page count.
         */
        private Long[] ids;

        HomeViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(Long[] ids) {
            this.ids = ids;
            // switchUI assigns homeViewPagerAdapter before calling setData, so this installs this
            // very adapter.
            noScrollPager.setAdapter(homeViewPagerAdapter);

            // A new helper is built for each team; configTopPanelUI receives true only when there
            // is more than one channel.
            actionBarHelper = new EventActionBarHelper(getActivity(), mTeam);
            actionBarHelper.loadView(contentView);
            actionBarHelper.configTopPanelUI(events.length > 1);
            tabLayout.setCurrentTab(0);

            // Starts every switch on the first page and shows that page's event in the action bar.
            actionBarHelper.setSecondTop(events[0]);
        }

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            PageItemFragmentHelper pageItemFragmentHelper = new PageItemFragmentHelper(getActivity(),
                            events[position], position, "", events[position], MainCupidFragment.this);
            fragment = pageItemFragmentHelper.getPagerItemFragmentHelper();
            // The fragment is also kept in the outer field fragment.
            fragments.put(new Integer(position), fragment);

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // instantiateItem also runs for fragments restored from saved state, where getItem is
            // skipped, so recording here keeps the map complete.
            fragments.put(position, (Fragment) item);
            return item;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBarHelper is null until the first setData.
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent event) {
        if (event.event != null) {
            // Only selections coming from LTMENU are cached as the team to reopen.
            switchTeam(event.from == DrawerMenuItemSelectedEvent.From.LTMENU, event.event);
        }
    }
}
