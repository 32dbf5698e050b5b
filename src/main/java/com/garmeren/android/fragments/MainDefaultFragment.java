/*
 * Drives the default main screen: a channel tab strip plus one action button that either posts or
 * autoplays, with the button state tied to radio playback. The fragment registers on the EventBus
 * in onCreate, sets up tabs in onCreateView and starts the inherited loadConfig. configAddBtn may
 * run an asynchronous post check that decides which icon and tap handler the button gets. Compared
 * with the config variant, drawer selections switch team for any non-null event, posting to the
 * home event also requires the event to lack "onChain", and switchTeam fills a five-slot id array.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.RecordingActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.events.broadcast.RadioStationEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.garmeren.android.widget.maintab.OnTabSelectListener;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

public class MainDefaultFragment extends BaseMainFragment {
    /**
     * 1 while whenRadioPlaying reports a playing station; the broadcast tap handler reads it and
     * clears it.
     */
    private int playTag = 0;
    /**
     * Holds the icon configAddBtn set so it can be restored after playback ends; 0 until then.
     */
    private int imageID = 0;


    public static MainDefaultFragment newInstance() {
        MainDefaultFragment fragment = new MainDefaultFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration makes the three @Subscribe methods below reachable from bus posts.
        com.garmeren.android.EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_config, container, false);
        mTabLayout = (MainTabLayout) view.findViewById(R.id.main_tab_layout);
        setTabStyle();
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position ,Object obj) {
                Event event = (Event) obj;
                // indexOf finds the tapped Event in channels and returns -1 if it is absent; a
                // reselect sends true as the second argument.
                setSelect(channels.indexOf(event), false);
            }

            @Override
            public void onTabReselect(int position ,Object obj) {
                Event event = (Event) obj;
                setSelect(channels.indexOf(event), true);
            }
        });
        // Loading starts once the tab layout and listener are in place.
        loadConfig();
        return view;
    }

    @Override
    protected void configAddBtn() {
        // The asynchronous post check is skipped for a fresh host or below API 18, which get
        // autoplay at once.
        if (!UserProxy.getInstance().isHostFresh() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The result comes back through a callback; UI work moves to runOnUiThread, and a null
            // activity drops the result.
            ActivityHelper.checkEventCanPost(getActivity(), homeCallback.postEvent, (result, event) -> {
                final Activity activity = getActivity();
                if (null != activity) {
                    activity.runOnUiThread(() -> {
                        if (result) {
                            mTabLayout.setActionIcon(R.mipmap.home_broadcast);
                            imageID = R.mipmap.home_broadcast;
                            mTabLayout.setOnTapListener(() -> {
                                // A tap during radio playback only resets playTag and posts a
                                // ZorroEvent.
                                if (playTag == 1) {
                                    playTag = 0;
                                    com.garmeren.android.EventBus.getBus().post(new ZorroEvent(0L, false, "", -1, 0L));
                                } else {
                                    Event eventTopic = null;
                                    if (currentFragment != null && currentFragment instanceof EventFragment) {
                                        EventFragment fragment = (EventFragment) currentFragment;
                                        eventTopic = fragment.getCurrentEvent();
                                    }
                                    // Order matters: actionId 2 opens the dialog first. homeEvent
                                    // is used only when the visible topic's absolute AccountID
                                    // equals ACCOUNT_ID and the checked event has no "onChain"
                                    // transfer info; an "onChain" event therefore always posts to
                                    // itself.
                                    if (AppConfiguration.get().actionId == 2) {
                                        showDialogWindow(event);
                                    } else if (eventTopic != null && ((Math.abs(eventTopic.AccountID) == AppConfiguration.get().ACCOUNT_ID) && !event.hasTransferInfo("onChain"))) {
                                        ActivityHelper.goPost(getActivity(), homeCallback.homeEvent);
                                    } else {
                                        ActivityHelper.goPost(getActivity(), event);
                                    }
                                }
                            });
                        } else {
                            mTabLayout.setActionIcon(R.mipmap.home_autoplay);
                            imageID = R.mipmap.home_autoplay;
                            // goAutoPlay is bound as a method reference, so it runs against the
                            // visible child at tap time.
                            mTabLayout.setOnTapListener(this::goAutoPlay);
                        }
                    });
                }
            });
        } else {
            mTabLayout.setActionIcon(R.mipmap.home_autoplay);
            imageID = R.mipmap.home_autoplay;
            mTabLayout.setOnTapListener(this::goAutoPlay);
        }
    }

    /**
     * Autoplay starts only when the current child matches a ChatIdsFragment; the ids come from
     * that matching child.
     */
    public void goAutoPlay() {
        if (currentFragment != null && currentFragment instanceof EventFragment) {
            Event event = ((EventFragment) currentFragment).getCurrentEvent();
            if (event != null) {
                // Every child is scanned, and the ID match is done by long value, so equal IDs
                // held in different Long objects still match.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof EventFragment) {
                        EventFragment eventFragment = (EventFragment) fragment;
                        if (null != eventFragment.getCurrentEvent() && event.ID.longValue() == eventFragment.getCurrentEvent().ID.longValue()) {
                            if (fragment instanceof ChatIdsFragment) {
                                ChatIdsFragment childFragment = (ChatIdsFragment)fragment;
                                long[] dataIds = childFragment.getChatDataIds();
                                AutoPlayActivity.goPlay(getActivity(), dataIds);
                            }
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public void whenLmenuClick(PoolliveEvent event) {
        // flag indexes both the tab strip and the selected content.
        mTabLayout.setCurrentTab(event.flag);
        setSelect(event.flag, false);
    }

    @Subscribe
    public void whenRadioPlaying(RadioStationEvent event) {
        if (event.isPlaying) {
            // The red icon replaces the action icon while playing and is swapped back to imageID
            // afterwards.
            mTabLayout.setActionIcon(R.mipmap.background_red);
            playTag = 1;
        } else {
            mTabLayout.setActionIcon(imageID);
            playTag = 0;
        }
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent event) {
        // Before channels have loaded there is no child list to clear.
        if (null == fragments) {
            return;
        }

        // The child fragment manager is only usable while attached.
        if (!isAdded()) {
            return;
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) != null) {
                ft.remove(fragments.get(i));
            }
        }
        // Removal is committed allowing state loss, so it does not throw after the state has been
        // saved.
        ft.commitAllowingStateLoss();

        // Any non-null event switches team here, including the home team; a null event reloads the
        // default config.
        if (event.event != null) {
            if (DrawerMenuItemSelectedEvent.From.LTMENU == event.from) {
                // An LTMENU selection stores the chosen team ID through CacheMap, and 0L when none
                // is chosen.
                CacheMap.setPreTeamId(getContext(), event.event.ID);
            }
            switchTeam(event.event);
        } else {
            if (DrawerMenuItemSelectedEvent.From.LTMENU == event.from) {
                CacheMap.setPreTeamId(getContext(), 0L);
            }
            loadConfig();
        }
    }

    private void switchTeam(Event event) {
        // Five slots default to 0: slot 0 is the team ID, slot 2 TeamBotId and slot 4 TeamMoreId.
        // Example: ID 42 with TeamMoreId "3" and no bot id gives [42,0,0,0,3].
        final Long[] configIds = new Long[5];
        Arrays.fill(configIds, 0L);
        configIds[0] = event.ID;
        if (event.hasTransferInfo("TeamBotId")) {
            // A non-numeric transfer value makes Long.parseLong throw NumberFormatException.
            configIds[2] = Long.parseLong(event.getTransferInfo("TeamBotId"));
        }
        if (event.hasTransferInfo("TeamMoreId")) {
            configIds[4] = Long.parseLong(event.getTransferInfo("TeamMoreId"));
        }
        loadChannels(configIds);
        // The ":!" command is sent for the team ID after its channels start loading.
        EventProxy.getInstance().command(event.ID, ":!", null, null, new CommandCallback());
    }

    @Override
    protected void afterChannelsLoaded(HomeCallback homeCallback) {
    }

    private void showDialogWindow(final Event event) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ActionSheetDialogStyle);
        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_audio_post, null);
        LinearLayout programLayout = (LinearLayout) view.findViewById(R.id.le_program);
        LinearLayout interviewLayout = (LinearLayout) view.findViewById(R.id.le_interview);
        LinearLayout liveLayout = (LinearLayout) view.findViewById(R.id.le_live);
        ImageView iv_close = (ImageView) view.findViewById(R.id.image_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Program and live each open their recorder with PROFILE_ID and then close the sheet;
        // close only dismisses it.
        programLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingActivity.goRecording(getActivity(), AppConfiguration.get().PROFILE_ID);
                dialog.dismiss();
            }
        });
        interviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        liveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HLSRecorderActivity.goActivity(getActivity(), AppConfiguration.get().PROFILE_ID, null, 1);
                dialog.dismiss();
            }
        });
        //将布局设置给Dialog
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        //设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        //获得窗体的属性
        Display d = getActivity().getWindowManager().getDefaultDisplay();//获取屏幕宽、高用
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full display width and wrap-content height, together with bottom gravity, shape the
        // dialog as a bottom sheet.
        lp.width = d.getWidth(); //宽度为屏幕宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
    }

}
