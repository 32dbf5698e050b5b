/*
 * Builds a live-content screen with an avatar button, a right-bar button and a radio group that
 * switches the child fragment shown in R.id.fragment_container. onCreateView inflates the layout
 * and wires the views in initView, then starts initData. initData runs a chain of asynchronous
 * calls: it fetches the home event, which supplies the two button actions and the id of a menu
 * event. It then fetches that menu event and, if it is a briefcase, runs its command and sorts the
 * returned events into video, call and live entries, from which the child fragments are built. The
 * radio group and initData both show child fragments through switchFragment, which hides the
 * current one rather than replacing it.
 */
package com.garmeren.module.livegram;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.BaseMainFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.livegram.fragment.LiveFragment;
import com.makeramen.roundedimageview.RoundedImageView;

public class MainLivegramFragment extends BaseMainFragment implements ActivationFragment {
    private View contentView;
    private RadioGroup radioGroup;
    private RadioButton radioButton_video;
    private RadioButton radioButton_live;
    private RadioButton radioButton_call;
    private RoundedImageView ltMe;
    private ImageView rtBar;
    /**
     * Action strings run by the avatar and right-bar clicks; they stay null until the home event
     * arrives and provides them.
     */
    String ltAct,rtAct;
    /**
     * tabEvent is the home event handed to every action command; the other three are picked out of
     * the menu command's results.
     */
    private Event tabEvent,videoEvent, callEvent, liveEvent;
    /**
     * These stay null unless the command results hold a matching event, and switchFragment ignores
     * null, so a tab with no fragment leaves the current view in place.
     */
    private Fragment autoLiveFragment, autoPlayForLivegramFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_mainlivegram, container, false);
        // Views and listeners are set up before the asynchronous loading starts.
        initView(contentView);
        initData();
        return contentView;
    }

    private void initData() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {

                tabEvent = event;
                // The "rbAct" key fills rtAct, which the right-bar button runs.
                if(event.hasTransferInfo("rbAct")){
                    rtAct = event.getTransferInfo("rbAct");
                }
                if(event.hasTransferInfo("ltAct")){
                    ltAct = event.getTransferInfo("ltAct");
                }
                final String jMenu = event.getTransferInfo("jMenu");
                // isLong is checked first so that the Long.parseLong calls below, here and inside
                // the command callback, get a number.
                if (jMenu != null && Util.isLong(jMenu)) {

                    EventProxy.getInstance().getEvent(Long.parseLong(jMenu), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            // The command runs only when the lookup reports ret 1 and the event is
                            // a briefcase; otherwise nothing further loads and no tab gets a
                            // fragment.
                            if (ret == 1 && event.isBriefcase()) {
                                String cmdStr = event.getTransferInfo("iCMD");
                                // A missing or empty iCMD is replaced by ":" before the command is
                                // sent.
                                if (cmdStr == null || cmdStr.length() == 0) {
                                    cmdStr = ":";
                                }
                                EventProxy.getInstance().command(Long.parseLong(jMenu), cmdStr, null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        // The fragment may have lost its activity by the time the
                                        // command returns, so the null check comes first; the rest
                                        // runs on the UI thread because it starts a fragment
                                        // transaction.
                                        if (ret == 1 && events != null && null != getActivity()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Each event is tested for videogramStyle, then
                                                    // callgramStyle, then iradius, and the first key it
                                                    // has decides its kind; if two events share a kind,
                                                    // the later one overwrites the earlier one and its
                                                    // fragment.
                                                    for (int i = 0; i < events.size(); i++) {
                                                        if (events.get(i).hasTransferInfo("videogramStyle")) {
                                                            videoEvent = events.get(i);
                                                            autoPlayForLivegramFragment = AutoPlayForLivegramFragment.getInstance(videoEvent.ID, videoEvent.getTransferInfo("onChain"));
                                                        } else if (events.get(i).hasTransferInfo("callgramStyle")) {
                                                            callEvent = events.get(i);
                                                        } else if (events.get(i).hasTransferInfo("iradius")) {
                                                            liveEvent = events.get(i);
                                                            autoLiveFragment = LiveFragment.getInstance(liveEvent.ID, "");
                                                        }
                                                    }
                                                    // the video tab is checked from the start
                                                    if (autoPlayForLivegramFragment != null) {
                                                        switchFragment(autoPlayForLivegramFragment);
                                                    }

                                                }
                                            });
                                        }
                                    }

                                });
                            }
                        }

                    });
                }
            }
        });

    }


    private void initView(View contentView) {
        ltMe = (RoundedImageView) contentView.findViewById(R.id.lt_me);
        // Oval avatar with a 3 dp border; the padding is converted from 0 dp, so it comes out as 0
        // px.
        ltMe.setOval(true);
        ltMe.setBorderWidth((float) Util.dip2px(getActivity(), 3));
        int Pd =Util.dip2px(getActivity(), 0);
        ltMe.setPadding(Pd,Pd,Pd,Pd);

        User user = UserProxy.getInstance().getHostUser();
        // The loader gets the absolute value of the user ID, while the background colour is
        // derived from the raw ID; the layout width sets the image size.
        FaceLoader.load(getActivity(), Math.abs(user.ID), Util.getShortName(user.FirstName, user.LastName), Util.getBackgroundColor(user.ID), ltMe.getLayoutParams().width, ltMe);
        ltMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.executeActionCommand(getActivity(), tabEvent, ltAct);
            }
        });

        rtBar = (ImageView) contentView.findViewById(R.id.rt_bar);
        rtBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.executeActionCommand(getActivity(), tabEvent, rtAct);
            }
        });

        radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        radioButton_video = (RadioButton) contentView.findViewById(R.id.radioButton_video);
        // The button is checked before the listener is attached, so this does not call
        // switchFragment; the video fragment is shown later from initData.
        radioButton_video.setChecked(true);
        radioButton_live = (RadioButton) contentView.findViewById(R.id.radioButton_live);
        radioButton_call = (RadioButton) contentView.findViewById(R.id.radioButton_call);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radioButton_video) {
                    switchFragment(autoPlayForLivegramFragment);
                } else if (i == R.id.radioButton_live) {
                    // The call button has no branch body, so choosing it leaves the previous
                    // fragment visible.
                    switchFragment(autoLiveFragment);
                } else if (i == R.id.radioButton_call) {
                }
            }
        });
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static MainLivegramFragment newInstance() {

        Bundle args = new Bundle();

        MainLivegramFragment fragment = new MainLivegramFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void configAddBtn() {

    }

    @Override
    protected void afterChannelsLoaded(HomeCallback homeCallback) {

    }

    /**
     * Hides the current child and either adds the target or shows it, so each child fragment is
     * created once and keeps its state. For example, going video, live, video hides video and adds
     * live, then hides live and shows video. If the target is already current, the transaction is
     * never committed.
     */
    private void switchFragment(Fragment targetFragment) {
        if (targetFragment == null) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (currentFragment != null) {
            if (currentFragment != targetFragment) {
                if (!targetFragment.isAdded()) { // 先判断是否被add过
                    ft.hide(currentFragment).add(R.id.fragment_container,
                            targetFragment).commit(); // 隐藏当前的fragment，add下一个到Activity中

                } else {
                    ft.hide(currentFragment).show(targetFragment).commit(); // 隐藏当前的fragment，显示下一个
                }
            }
        } else {
            // With no current fragment, the target is added without hiding anything; this is the
            // first switch.
            ft.add(R.id.fragment_container, targetFragment).commit();
        }
        currentFragment = targetFragment;

    }

    @Override
    public Result activate(Long homeId) {
        // Returns Result.NO for every homeId.
        return Result.NO;
    }
}
