/*
 * Builds the main screen's tab strip of channel Events and the action button beside it, and reacts
 * to bus events that change tab, playback state or team. onCreate registers the fragment on the
 * EventBus, and onCreateView inflates the tab layout, routes tab taps to the inherited setSelect,
 * then starts loadConfig. configAddBtn chooses between a broadcast action and an autoplay action,
 * possibly after an asynchronous post check. whenRadioPlaying swaps the icon through the shared
 * playTag and imageID fields. A drawer selection removes every child fragment and then either
 * loads one team's channels through switchTeam or reloads the default config.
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

import com.garmeren.android.ActivationFragment;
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

public class MainConfigFragment extends BaseMainFragment implements ActivationFragment {
    /**
     * Set to 1 by whenRadioPlaying while a station plays and 0 otherwise; the broadcast tap
     * handler reads it to choose between posting a ZorroEvent and opening a post screen, and
     * resets it to 0 itself.
     */
    private int playTag = 0;
    /**
     * Remembers the last icon chosen by configAddBtn so whenRadioPlaying can put it back after
     * playback stops; it holds 0 until configAddBtn has picked one.
     */
    private int imageID = 0;


    public static MainConfigFragment newInstance() {
        MainConfigFragment fragment = new MainConfigFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate lets the @Subscribe handlers below receive PoolliveEvent,
        // RadioStationEvent and DrawerMenuItemSelectedEvent posts.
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
                // The tab's payload is an Event, and its index in channels is passed on rather
                // than the tab position, so an event missing from channels yields -1; reselecting
                // the same tab passes true instead of false.
                setSelect(channels.indexOf(event), false);
            }

            @Override
            public void onTabReselect(int position ,Object obj) {
                Event event = (Event) obj;
                setSelect(channels.indexOf(event), true);
            }
        });
        // Called only after mTabLayout and its listener exist, since the inherited loading code
        // works on the tab layout.
        loadConfig();
        return view;
    }

    @Override
    protected void configAddBtn() {
        // Only a host that is not fresh, on API 18 (JELLY_BEAN_MR2) or later, gets the post check;
        // everyone else goes straight to the autoplay icon.
        if (!UserProxy.getInstance().isHostFresh() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The check answers through a callback with a result flag and an event; views are
            // touched only inside runOnUiThread, and a null getActivity() means the fragment is no
            // longer attached, so the answer is dropped.
            ActivityHelper.checkEventCanPost(getActivity(), homeCallback.postEvent, (result, event) -> {
                final Activity activity = getActivity();
                if (null != activity) {
                    activity.runOnUiThread(() -> {
                        if (result) {
                            mTabLayout.setActionIcon(R.mipmap.home_broadcast);
                            imageID = R.mipmap.home_broadcast;
                            mTabLayout.setOnTapListener(() -> {
                                // While a station is playing, a tap clears playTag and posts a
                                // ZorroEvent instead of opening any post screen.
                                if (playTag == 1) {
                                    playTag = 0;
                                    com.garmeren.android.EventBus.getBus().post(new ZorroEvent(0L, false, "", -1, 0L));
                                } else {
                                    Event eventTopic = null;
                                    if (currentFragment != null && currentFragment instanceof EventFragment) {
                                        EventFragment fragment = (EventFragment) currentFragment;
                                        eventTopic = fragment.getCurrentEvent();
                                    }
                                    // actionId 2 takes priority and opens the bottom dialog;
                                    // otherwise the account test uses the absolute value, so
                                    // AccountID -5 matches ACCOUNT_ID 5 and posts to
                                    // homeCallback.homeEvent, and any other case posts to the
                                    // event returned by the check.
                                    if (AppConfiguration.get().actionId == 2) {
                                        showDialogWindow(event);
                                    } else if (eventTopic != null && (Math.abs(eventTopic.AccountID) == AppConfiguration.get().ACCOUNT_ID)) {
                                        ActivityHelper.goPost(getActivity(), homeCallback.homeEvent);
                                    } else {
                                        ActivityHelper.goPost(getActivity(), event);
                                    }
                                }
                            });
                        } else {
                            // A negative check ends in the same autoplay setup as the outer else
                            // branch.
                            mTabLayout.setActionIcon(R.mipmap.home_autoplay);
                            imageID = R.mipmap.home_autoplay;
                            mTabLayout.setOnTapListener(() -> goAutoPlay());
                        }
                    });
                }
            });
        } else {
            mTabLayout.setActionIcon(R.mipmap.home_autoplay);
            imageID = R.mipmap.home_autoplay;
            mTabLayout.setOnTapListener(() -> goAutoPlay());
        }
    }

    public void goAutoPlay() {
        // Nothing happens unless the visible child is an EventFragment that already has a current
        // event.
        if (currentFragment != null && currentFragment instanceof EventFragment) {
            Event event = ((EventFragment) currentFragment).getCurrentEvent();
            if (event != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof EventFragment) {
                        EventFragment eventFragment = (EventFragment) fragment;
                        // An EventFragment that has no current event yet is skipped.
                        if (eventFragment.getCurrentEvent() != null && event.ID.longValue() == eventFragment.getCurrentEvent().ID.longValue()) {
                            // Among the children whose current event ID equals the visible one's,
                            // only a ChatIdsFragment starts AutoPlayActivity, with its chat data
                            // ids.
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
        // event.flag serves as the index for both the tab strip and the content selection, so the
        // two stay in step.
        mTabLayout.setCurrentTab(event.flag);
        setSelect(event.flag, false);
    }

    @Subscribe
    public void whenRadioPlaying(RadioStationEvent event) {
        if (event.isPlaying) {
            // The red icon stands in while playing; imageID restores whatever configAddBtn last
            // chose.
            mTabLayout.setActionIcon(R.mipmap.background_red);
            playTag = 1;
        } else {
            mTabLayout.setActionIcon(imageID);
            playTag = 0;
        }
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent event) {
        // fragments is null before any channels have loaded, so there is nothing to remove.
        if (null == fragments) {
            return;
        }

        // getChildFragmentManager needs the fragment to be attached, so an event arriving while
        // detached is ignored.
        if (!isAdded()) {
            return;
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) != null) {
                ft.remove(fragments.get(i));
            }
        }
        // commitAllowingStateLoss lets the removal run even after the host state has been saved,
        // though the removal is then not kept in that saved state.
        ft.commitAllowingStateLoss();

        // A team whose ID equals homeId is treated like no team: for example, with homeId 1, event
        // ID 1 reloads the default config, while ID 42 calls switchTeam.
        if (event.event != null && event.event.ID.longValue() != AppConfiguration.get().homeId.longValue()) {
            if (DrawerMenuItemSelectedEvent.From.LTMENU == event.from) {
                // Only selections from the LTMENU source are stored through CacheMap; returning
                // home from there stores 0L.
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
        // Six slots default to 0: slot 0 is the team ID, slot 2 TeamBotId, slot 4 TeamStreamId or
        // PROFILE_ID, and slot 5 postId when it is positive. Example: ID 42, TeamBotId "7", no
        // stream id, PROFILE_ID 9, postId null gives [42,0,7,0,9,0].
        final Long[] configIds = new Long[6];
        Arrays.fill(configIds, 0L);
        configIds[0] = event.ID;
        if (event.hasTransferInfo("TeamBotId")) {
            // Long.parseLong throws NumberFormatException if the transfer value is not a decimal
            // long.
            configIds[2] = Long.parseLong(event.getTransferInfo("TeamBotId"));
        }
        if (event.hasTransferInfo("TeamStreamId")) {
            configIds[4] = Long.parseLong(event.getTransferInfo("TeamStreamId"));
        } else {
            configIds[4] = AppConfiguration.get().PROFILE_ID;
        }
        if (AppConfiguration.get().postId != null && AppConfiguration.get().postId > 0) {
            configIds[5] = AppConfiguration.get().postId;
        }
        loadChannels(configIds);
        // After the channel load starts, the ":!" command is sent for the team's ID through
        // EventProxy.
        EventProxy.getInstance().command(event.ID, ":!", null, null, new CommandCallback());
    }

    @Override
    protected void afterChannelsLoaded(HomeCallback homeCallback) {
    }

    private void showDialogWindow(final Event event) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ActionSheetDialogStyle);
        // Android requires requestWindowFeature before setContentView, so the no-title flag must
        // come first.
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
        // Each option launches its screen with PROFILE_ID and then dismisses the sheet.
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
        // Together with bottom gravity, the full display width and wrap-content height make the
        // dialog act as a bottom action sheet.
        lp.width = d.getWidth(); //宽度为屏幕宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
    }

}
