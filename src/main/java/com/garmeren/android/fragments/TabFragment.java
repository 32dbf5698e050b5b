/*
 * Shows one event as a swipeable set of pages. The event is either given directly or fetched by
 * id. refreshView resolves the event and then calls configView. configView inflates the tab strip
 * and action bar, then asks for the event's jMenu list, falling back to a single page of the event
 * itself. SectionsPagerAdapter.setData installs the resulting page events and links the strip to
 * the pager. The adapter's sectionEvents and fragments map are read by page-change handling,
 * activation, chat-id lookup, scroll refresh and activity-result forwarding. EventBus registration
 * runs from onCreateView until onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RecordingActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.SearchChanged;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.fragments.helper.PulldownListener;
import com.garmeren.android.fragments.helper.SearchListener;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.TabPager;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the EventFragment, ChatIdsFragment and ActivationFragment contracts from the pager: the
 * current page's event, the current page's chat ids, or selecting the page whose event matches an
 * id.
 */
public class TabFragment extends Fragment implements EventFragment, ChatIdsFragment, ActivationFragment {

    private static final String TAG = "TabFragment";

    /**
     * Created once in onCreateView; later page lists go through setData, which replaces its
     * contents rather than making a new adapter.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Stays null until configView runs, which is why onResume, onDestroy and the bus handler check
     * it first.
     */
    private EventActionBarHelper actionBarHelper;

    private View contentView;

    /**
     * Used only while tabEvent is null, as the id to fetch; it is also restored from saved state
     * in onViewCreated.
     */
    private Long tabEventId;

    /**
     * Passed unchanged to PageItemFragmentHelper for every page built by the adapter.
     */
    private String command;

    /**
     * Once non-null, refreshView skips the network fetch and configures the view straight away.
     */
    private Event tabEvent;

    private Event jMenuEvent;

    /**
     * Holds either a TabLayout or a SegmentTabLayout, picked by jMenuStyle; setupTabLayout
     * branches on its runtime type.
     */
    private View tabLayout;

    private LinearLayout tabContainer;

    private View topPanel;

    /**
     * Made visible only when the event fetch reports error "99"; the app bar and pager are hidden
     * at the same moment.
     */
    private View errorLayout;

    private View errorBtn;
    /**
     * A TabPager, whose setCanScroll is toggled per page so that swiping can be switched on and
     * off.
     */
    private TabPager mViewPager;
    /**
     * May be null; every call to it is guarded.
     */
    private OnTabEventLoaded onTabEventLoadedListener;
    /**
     * Row holding the program, interview and live buttons, shown only to the event's owner or a
     * listed iHost on audioOnly events with StartUp 14.
     */
    private LinearLayout le_radioAction_options;
    private LinearLayout audioProgram ;
    private LinearLayout audioInterview ;
    private LinearLayout audioLive ;

    /**
     * Fields are set directly on the new instance; only the id is later written to saved state,
     * through onSaveInstanceState.
     */
    public static TabFragment getInstance(Long msgId) {
        TabFragment fragment = new TabFragment();
        fragment.tabEventId = msgId;
        return fragment;
    }

    public static TabFragment getInstance(Long msgId, String command, OnTabEventLoaded onTabEventLoaded) {
        TabFragment fragment = new TabFragment();
        fragment.tabEventId = msgId;
        fragment.command = command;
        fragment.onTabEventLoadedListener = onTabEventLoaded;
        return fragment;
    }

    public static TabFragment getInstance(Long msgId, OnTabEventLoaded onTabEventLoaded) {
        TabFragment fragment = new TabFragment();
        fragment.tabEventId = msgId;
        fragment.onTabEventLoadedListener = onTabEventLoaded;
        return fragment;
    }

    /**
     * With an event supplied, refreshView uses it as-is and never fetches by id.
     */
    public static TabFragment getInstance(Event event) {
        TabFragment fragment = new TabFragment();
        fragment.tabEvent = event;
        return fragment;
    }

    public static TabFragment getInstance(Event event, String command, OnTabEventLoaded onTabEventLoaded) {
        TabFragment fragment = new TabFragment();
        fragment.tabEvent = event;
        fragment.command = command;
        fragment.onTabEventLoadedListener = onTabEventLoaded;
        return fragment;
    }

    public static TabFragment getInstance(Event event, OnTabEventLoaded onTabEventLoaded) {
        TabFragment fragment = new TabFragment();
        fragment.tabEvent = event;
        fragment.onTabEventLoadedListener = onTabEventLoaded;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so whenUpdateActionBarPoints receives
        // posts only within that window.
        EventBus.getBus().register(this);
        contentView = inflater.inflate(R.layout.fragment_tab, container, false);
        le_radioAction_options = contentView.findViewById(R.id.le_radioAction_options);
        audioProgram = contentView.findViewById(R.id.le_program);
        audioInterview = contentView.findViewById(R.id.le_interview);
        audioLive = contentView.findViewById(R.id.le_live);
        audioProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens recording for the tab event's ID.
                RecordingActivity.goRecording(getActivity(),tabEvent.ID);
            }
        });
        audioInterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the event with the fixed id 2046552. Only when the callback's ret is 1
                // and an event came back does it open the Twilio room with that event, the tab
                // event's ID as a string, and true.
                EventProxy.getInstance().getEvent(2046552L, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if(ret == 1&& event !=null){
                            // The callback can fire after the fragment has detached, so
                            // getActivity is checked before posting to the UI thread.
                            if(null != getActivity()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TwilioRoomActivity.goActivity(getActivity(),event,String.valueOf(tabEvent.ID),true);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        audioLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the HLS recorder for the tab event's ID with null and 1 as the remaining
                // arguments.
                HLSRecorderActivity.goActivity(getActivity(), tabEvent.ID, null, 1);
            }
        });
        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out locally, then closes the host activity unless it is MainActivity, which
                // stays open.
                ActivityHelper.logoutLocal(getActivity());
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });
        topPanel = contentView.findViewById(R.id.appbar);
        tabContainer = contentView.findViewById(R.id.tabs_container);
        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = contentView.findViewById(R.id.container);
        // Keeps up to five pages on each side of the current one created, so their fragments stay
        // in the adapter's map.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes sectionEvents, which setData fills before it attaches the
                // adapter.
                Event event = mSectionsPagerAdapter.sectionEvents.get(position);
                // A page whose event carries iRadius locks swiping. For example, with pages [A,
                // B(iRadius)], selecting position 1 disables swiping and selecting 0 turns it back
                // on.
                if (event.hasTransferInfo("iRadius")) {
                    mViewPager.setCanScroll(false);
                } else {
                    mViewPager.setCanScroll(true);
                }
                if (onTabEventLoadedListener != null) {
                    onTabEventLoadedListener.onSelected(event);
                }
                // Updates the action bar's second top row for the newly selected event.
                actionBarHelper.setSecondTop(event);
                // 通知分屏频道页当前选中的页面
                for (Fragment f : mSectionsPagerAdapter.fragments.values()) {
                    if (f instanceof SplitChannelFragment) {
                        ((SplitChannelFragment) f).checkIsShown(event);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        topPanel.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Long-press does nothing unless appCastId is configured.
                if (AppConfiguration.get().appCastId != null) {
                    User user = UserProxy.getInstance().getHostUser();
                    // 如果正在录屏或者没有登录 弹框提示
                    if (isServiceExisted(ScreenRecordService.class.getName()) || user == null || user.getAccountName() == null) {
                        // When both conditions hold, the running-service message takes priority
                        // over the login message.
                        String errorMsg = isServiceExisted(ScreenRecordService.class.getName()) ? "媒体设备已被占用,暂无法开启该录屏.." : "请先登录..";
                        new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(errorMsg)
                                .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        TipStartScreenSharing();
                    }
                }
                // Returns false, so the long click is not marked as consumed.
                return false;
            }
        });
        // No page fragment exists yet at this point: getFragment finds nothing in the empty map
        // and the call has no effect.
        scrollTopRefresh();
        return contentView;
    }

    /**
     * Two-step confirmation. After a yes, it starts the broadcast if overlays are allowed or the
     * permission dialog was already shown once. Otherwise it offers to open the overlay settings
     * screen with request code 35 and marks the question as asked, so a later attempt goes
     * straight to the broadcast.
     */
    private void TipStartScreenSharing() {
        new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.start_screen_broadcast)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 判断有没有悬浮框权限
                        if (askedFloatWindow || SystemUtil.canFloatWindow(getActivity())) {
                            ScreenRecordActivity.goBroadcast(getActivity(), AppConfiguration.get().appCastId, true);
                        } else {
                            new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_allow_popup_float_window).setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                            // The result for request 35 arrives in
                                            // onActivityResult, which passes it on to the current
                                            // page fragment.
                                            startActivityForResult(intent, 35);
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            askedFloatWindow = true;
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * android获取serverce是否在运行
     *
     * @param serviceName 服务名
     * @return 服务是否正在运行
     */
    public boolean isServiceExisted(String serviceName) {
        // Returns true only if a running service has this process's uid and exactly the given
        // class name; it stays false when ActivityManager is unavailable.
        boolean isExisted = false;

        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service, so the list is not cut short.
            List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);

            //获得当前应用程序的uid
            int currentProcessUid = Process.myUid();

            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                if (serviceInfo.uid == currentProcessUid) {
                    //找到与当前程序有关联的服务。

                    //如果服务名与传递过来的名字相同，则表示服务正在运行。
                    if (serviceInfo.service.getClassName().equals(serviceName)) {
                        isExisted = true;
                        break;
                    }
                }
            }
        }

        return isExisted;
    }

    /**
     * Lives only as long as this instance; it is not written to saved state.
     */
    private boolean askedFloatWindow;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After recreation tabEvent is null, so refreshView fetches again using this restored id.
        if (savedInstanceState != null && savedInstanceState.containsKey("tabEventId")) {
            this.tabEventId = savedInstanceState.getLong("tabEventId");
        }
        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Save restore data
        if (tabEvent != null) {
            // Prefers the loaded event's ID over the id first given, so a recreated fragment
            // fetches the same event.
            outState.putLong("tabEventId", tabEvent.ID);
        } else if (tabEventId != null) {
            outState.putLong("tabEventId", tabEventId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        EventBus.getBus().unregister(this);
    }

    public Event getTabEvent() {
        return tabEvent;
    }

    /**
     * Pages are driven by sectionEvents. The fragments map records each page fragment under its
     * position as getItem creates it, so lookups by the current item find only pages already
     * built.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        List<Event> sectionEvents = new ArrayList<>();

        Map<Integer, Fragment> fragments = new HashMap<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Both collections are cleared before the copy, so stale positions are not kept. Setting
         * the adapter again makes the pager rebuild its pages, and the tab strip is wired last,
         * once the pager has the new count. Callers invoke this on the UI thread.
         */
        public void setData(List<Event> sectionEvents) {
            this.sectionEvents.clear();
            this.fragments.clear();
            this.sectionEvents.addAll(sectionEvents);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            setupTabLayout();
        }

        @Override
        public Fragment getItem(int position) {
            Event event = sectionEvents.get(position);
            // The helper chooses the fragment type for the page from its event, its position, the
            // command, the tab event and this fragment.
            PageItemFragmentHelper pageItemFragmentHelper = new PageItemFragmentHelper(getActivity(), event, position, command, tabEvent, TabFragment.this);
            Fragment fragment = pageItemFragmentHelper.getPagerItemFragmentHelper();
            fragments.put(position, fragment);
            return fragment;
        }

        private Fragment getFragment(int index) {
            return fragments.get(index);
        }

        @Override
        public int getCount() {
            return sectionEvents.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are each page event's DeviceName.
            return sectionEvents.get(position).DeviceName;
        }

        private void setupTabLayout() {
            // A TabLayout reads titles from getPageTitle through setupWithViewPager.
            if (tabLayout instanceof TabLayout) {
                TabLayout layout = (TabLayout) tabLayout;
                layout.setupWithViewPager(mViewPager);
            } else if (tabLayout instanceof SegmentTabLayout) {
                // A SegmentTabLayout needs its titles as an array and has no built-in pager link.
                // The two listeners below sync both ways: selecting a tab moves the pager, and
                // swiping a page moves the tab.
                SegmentTabLayout layout = (SegmentTabLayout) tabLayout;
                String[] titles = new String[sectionEvents.size()];
                for (int i = 0; i < sectionEvents.size(); i++) {
                    titles[i] = sectionEvents.get(i).DeviceName;
                }
                layout.setTabData(titles);
                layout.setOnTabSelectListener(new OnTabSelectListener() {
                    @Override
                    public void onTabSelect(int position) {
                        mViewPager.setCurrentItem(position);
                    }

                    @Override
                    public void onTabReselect(int position) {

                    }

                });
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        ((SegmentTabLayout) tabLayout).setCurrentTab(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    /**
     * Fetches the event by tabEventId only when none is held. If ret is 1 it stores the event,
     * maybe reveals the audio row, then configures the view. If error is "99" it shows the error
     * layout in place of the app bar and pager.
     */
    public void refreshView() {
        if (tabEvent == null) {
            EventProxy.getInstance().getEvent(tabEventId, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // A detached fragment or a null event ends the callback silently; the pager
                    // stays empty.
                    if (getActivity() == null || event == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (ret == 1) {
                            tabEvent = event;
                            // The audio row shows when the user owns the event, or the iHost text
                            // contains the account id, and the event also has audioOnly and
                            // StartUp 14. For example, account 42 with iHost "7,42,9" matches
                            // through contains.
                            if (((AppConfiguration.get().ACCOUNT_ID.longValue() == tabEvent.AccountID.longValue()) || (tabEvent.hasTransferInfo("iHost") && tabEvent.getTransferInfo("iHost") != null && tabEvent.getTransferInfo("iHost").contains(AppConfiguration.get().ACCOUNT_ID.toString()))) && tabEvent.hasTransferInfo("audioOnly") && tabEvent.StartUp == 14) {
                                le_radioAction_options.setVisibility(View.VISIBLE);
                            }
                            configView();
                        } else if("99".equals(error)){
                            if(getActivity()!=null) {
                                errorLayout.setVisibility(View.VISIBLE);
                                topPanel.setVisibility(View.GONE);
                                mViewPager.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        } else {
            configView();
        }
    }

    private void configView() {
        // Runs only for events with onChain info, a Radius of 102 and freeClaimType 100. It
        // fetches the freeClaimId event and then queries ChainUtil.getMeZodic.
        if (tabEvent.hasTransferInfo("onChain") && tabEvent.Radius.doubleValue() == 102 && AppConfiguration.get().freeClaimType == 100) {
            EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    super.callback(event);
                    if (ret == 1 && event != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Reads the stored string for the current account from the
                            // app-specific storage; it is empty when none was saved.
                            String currentPvt = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            ChainUtil.getMeZodic(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, null, currentPvt, true, null, 100, 102.0, new ChainListCallback() {
                                @Override
                                public void callback(boolean success, List<Chat> chatList) {
                                    // On a non-empty result, it jumps to the page at the last
                                    // chat's SubType minus 25. For example, a SubType of 27
                                    // selects page 2.
                                    if (success && chatList.size() > 0 && getActivity() != null)
                                        getActivity().runOnUiThread(() -> mViewPager.setCurrentItem(chatList.get(chatList.size() - 1).SubType.intValue() - 25));
                                }
                            });
                        });
                    }
                }
            });
        }
        // Defaults to "0". Only "2" selects the segment layout; "1" and any other value inflate
        // the default tab layout.
        String jMenuStyle = "0";
        if (tabEvent.hasTransferInfo("jMenuStyle")) {
            jMenuStyle = tabEvent.getTransferInfo("jMenuStyle");
        }
       if (jMenuStyle.equals("1")) {
            tabLayout = LayoutInflater.from(getContext()).inflate(R.layout.default_tab_layout, null, false);
        } else if (jMenuStyle.equals("2")) {
            tabLayout = LayoutInflater.from(getContext()).inflate(R.layout.segment_tab_layout, null, false);
        } else {
            tabLayout = LayoutInflater.from(getContext()).inflate(R.layout.default_tab_layout, null, false);
        }
        // The strip is added to tabContainer on every configView run.
        tabContainer.addView(tabLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The action bar is built for the tab event and bound to this fragment's content view.
        actionBarHelper = new EventActionBarHelper(getActivity(), tabEvent);
        actionBarHelper.loadView(contentView);
        actionBarHelper.addSearchListener(new SearchListener() {
            @Override
            public void searchTextChanged(String text) {
                if (tabEvent != null) {
                    // Search text is broadcast on the bus with the tab event's id, for pages to
                    // filter on.
                    EventBus.getBus().post(new SearchChanged(tabEvent.getId(), text));
                }
            }
        });
        actionBarHelper.addPulldownListener(new PulldownListener() {
            @Override
            public void showPulldown(boolean pulldown) {
                // Same owner or host, audioOnly and StartUp 14 test as in refreshView; for anyone
                // else the pulldown leaves the audio row unchanged.
                if (((AppConfiguration.get().ACCOUNT_ID.longValue() == tabEvent.AccountID.longValue()) || (tabEvent.hasTransferInfo("iHost") && tabEvent.getTransferInfo("iHost") != null && tabEvent.getTransferInfo("iHost").contains(AppConfiguration.get().ACCOUNT_ID.toString()))) && tabEvent.hasTransferInfo("audioOnly") && tabEvent.StartUp == 14) {
                   if (pulldown) {
                       le_radioAction_options.setVisibility(View.VISIBLE);
                   }else {
                       le_radioAction_options.setVisibility(View.GONE);
                   }
                }
            }
        });
        // Together with the next check, the bar tint is applied unless the host is MainActivity
        // and homeStyle is 302.
        if (getActivity() != null && AppConfiguration.get().homeStyle.intValue() != 302) {
            actionBarHelper.setBackgroundColor(getActivity().getResources().getColor(R.color.barTint));
        }
        if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
            actionBarHelper.setBackgroundColor(getActivity().getResources().getColor(R.color.barTint));
        }

        // A timeline host is told the event has loaded, before any page exists.
        if (getActivity() != null && getActivity() instanceof EventTimelineActivity) {
            EventTimelineActivity timelineActivity = (EventTimelineActivity) getActivity();
            timelineActivity.eventLoaded(tabEvent);
        }

        // onLoaded fires once per configView, ahead of the onSelected calls that follow page
        // setup.
        if (onTabEventLoadedListener != null) {
            onTabEventLoadedListener.onLoaded(tabEvent);
        }

        // jMenu must parse as a long id; if it is missing or not numeric, the event itself becomes
        // the only page.
        String menus = tabEvent.getTransferInfo("jMenu");
        if (menus != null && Util.isLong(menus)) {
            EventProxy.getInstance().getEvent(Long.parseLong(menus), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // Only a briefcase event with ret 1 goes on. It runs that event's iCMD, or ":"
                    // when iCMD is empty, and the events returned become the pages. Any other
                    // outcome leaves the pager empty.
                    if (ret == 1 && event.isBriefcase()) {
                        String tmp = event.getTransferInfo("iCMD");
                        if (tmp == null || tmp.length() == 0) {
                            tmp = ":";
                        }
                        EventProxy.getInstance().command(Long.parseLong(menus), tmp, null, null, new CommandCallback() {

                            @Override
                            public void callback() {
                                if (ret == 1 && events != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The top panel is set up for multiple pages only when
                                            // more than one event came back; a single event
                                            // instead becomes the title.
                                            actionBarHelper.configTopPanelUI(events != null && events.size() > 1);
                                            if (events != null && events.size() == 1) {
                                                actionBarHelper.setTitle(events.get(0).DeviceName);
                                            }
                                            // Swiping starts enabled only with at least two pages
                                            // whose first event lacks iRadius, matching the rule
                                            // in onPageSelected.
                                            mViewPager.setCanScroll(events != null && events.size() > 1 && !events.get(0).hasTransferInfo("iRadius"));
                                            // An empty result falls back to the single-page case
                                            // with the tab event, and returns before setData.
                                            if (events.size() > 0) {
                                                if (onTabEventLoadedListener != null) {
                                                    onTabEventLoadedListener.onSelected(events.get(0));
                                                }
                                                actionBarHelper.setSecondTop(events.get(0));
                                            } else {
                                                noJmenuCase();
                                                return;
                                            }
                                            // Installed last, after the listener and second top
                                            // row have been given the first event.
                                            mSectionsPagerAdapter.setData(events);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        } else {
            noJmenuCase();
        }
    }

    /**
     * Builds a one-page list holding only the tab event, with swiping off and the top panel set up
     * for a single page. It posts to the UI thread because callers include background callbacks.
     */
    private void noJmenuCase() {
        List<Event> jMenuEvent = new ArrayList<>();
        jMenuEvent.add(tabEvent);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionBarHelper.configTopPanelUI(jMenuEvent != null && jMenuEvent.size() > 1);
                    mViewPager.setCanScroll(false);
                    if (onTabEventLoadedListener != null) {
                        onTabEventLoadedListener.onSelected(tabEvent);
                    }
                    mSectionsPagerAdapter.setData(jMenuEvent);
                }
            });
        }
    }

    /**
     * Returns null while there are no pages; otherwise it returns the event of the pager's current
     * item.
     */
    @Override
    public Event getCurrentEvent() {
        if (mSectionsPagerAdapter != null && mSectionsPagerAdapter.sectionEvents != null && mSectionsPagerAdapter.sectionEvents.size() > 0) {
            return mSectionsPagerAdapter.sectionEvents.get(mViewPager.getCurrentItem());
        }

        return null;
    }

    /**
     * Passed on only when the current page's fragment exists and is a SectionFragment.
     */
    public void scrollTopRefresh() {
        Fragment fragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment instanceof SectionFragment) {
            ((SectionFragment) fragment).scrollTopRefresh();
        }
    }

    /**
     * Returns null when the current page has no fragment yet or that fragment does not implement
     * ChatIdsFragment.
     */
    @Override
    public long[] getChatDataIds() {
        Fragment fragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null && (fragment instanceof ChatIdsFragment)) {
            return ((ChatIdsFragment) fragment).getChatDataIds();
        }

        return null;
    }

    /**
     * Results are passed to the current page's fragment as well, so a page that started an
     * activity through this fragment gets its answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Searches the pages in order for one whose event ID equals id, selects the first match and
     * returns YES. It returns NO when none match or no adapter exists. The id is unboxed, so it
     * must not be null.
     */
    @Override
    public Result activate(Long id) {
        if (mSectionsPagerAdapter != null) {
            for (int i = 0; i < mSectionsPagerAdapter.sectionEvents.size(); i++) {
                if (mSectionsPagerAdapter.sectionEvents.get(i).ID.longValue() == id.longValue()) {
                    mViewPager.setCurrentItem(i);
                    return Result.YES;
                }
            }
        }

        return Result.NO;
    }

    private void lodeBackground(final View rootView) {
        EventProxy.getInstance().getEvent(tabEventId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (getActivity() != null && ret == 1 && event != null) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Bitmap bitmap = Picasso.with(getActivity()).load(event.CoverUrl).get();
                                if (bitmap != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            rootView.findViewById(R.id.tab_layout).setBackground(new BitmapDrawable(bitmap));
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }
            }
        });
    }

    /**
     * An Otto subscriber, reached through the registration in onCreateView. It refreshes the shop
     * points for the current account only when the event asks for it and the action bar exists.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints points) {
        if (actionBarHelper != null && points.isUpdatePoints) {
            actionBarHelper.updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
            CLog.e(TAG,"=================update success================");
        }
    }

    /**
     * onLoaded is called once the tab event is configured. onSelected is called for the first page
     * after setup and again on every page change.
     */
    public interface OnTabEventLoaded {

        void onLoaded(Event event);

        void onSelected(Event event);

    }
}
