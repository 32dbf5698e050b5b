/*
 * Chooses the fragment for one pager page from the section Event and the values passed to the
 * constructor. getPagerItemFragmentHelper tests conditions in a fixed order, and the first match
 * wins. A section that matches several conditions gets the earliest branch's fragment. Each call
 * creates a new fragment instance.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garmeren.android.fragments.BrowserFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.PagerFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.adrolling.SplitChannelForAdsFragment;
import com.garmeren.module.cupid.fragment.HomeCollegeFragment;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;
import com.garmeren.module.eos.fragment.ChainSectionFragment;
import com.garmeren.module.ibaa.StationMapChannelFragment;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

public class PageItemFragmentHelper {
    private Activity mActivity;
    private final Event sectionEvent;
    private final int position;
    private final String command;
    private final Event tabEvent;
    private final EventFragment tabFragment;

    public PageItemFragmentHelper(Activity activity, Event sectionEvent, int position, String command, Event tabEvent, EventFragment tabFragment) {
        this.sectionEvent = sectionEvent;
        this.position = position;
        this.command = command;
        this.tabEvent = tabEvent;
        this.tabFragment = tabFragment;
        this.mActivity = activity;
    }

    /**
     * The tests run in this order: Style 70, then Rank/StartUp, then timelineStyle, then
     * split-channel markers, then onChain, then a valid Address URL. A plain SectionFragment is
     * the fallback.
     */
    public Fragment getPagerItemFragmentHelper() {
        Fragment fragment;
        String styleString = sectionEvent.getTransferInfo("Style");
        // A missing or non-integer Style is replaced by "-1" before parsing, so it falls through
        // the 70 check.
        if(TextUtils.isEmpty(styleString) || !Util.isInteger(styleString)){
            styleString = "-1";
        }
        int SystemPageID = Integer.parseInt(styleString);
        if (SystemPageID == 70) {
            // StartUp 23 selects the college fragment. Any other StartUp, 70 included, selects the
            // cupid fragment.
            if (sectionEvent.StartUp == 23) {
                fragment = HomeCollegeFragment.newInstance(sectionEvent.getId());
            } else if (sectionEvent.StartUp == 70) {
                fragment = HomeCupidFragment.newInstance(sectionEvent.getId());
            } else {
                fragment = HomeCupidFragment.newInstance(sectionEvent.getId());
            }
        } else if (sectionEvent.Rank == 55 && sectionEvent.StartUp == 9) {
            fragment = StationMapChannelFragment.newInstance(sectionEvent.ID, "", true);
        } else if ("1".equals(sectionEvent.getTransferInfo("timelineStyle")) || "2".equals(sectionEvent.getTransferInfo("timelineStyle"))){
            // Sections with StartUp 50 or a qb_source entry get a quiz when "show" is present and
            // a card view otherwise. All other timeline sections get a PagerFragment.
            if ((sectionEvent.StartUp == 50 || sectionEvent.hasTransferInfo("qb_source"))){
                if (sectionEvent.hasTransferInfo("show")){
                    fragment = QuizContainerFragment.newInstance(mActivity, sectionEvent, 0, null);
                }else {
                    fragment = CardFragment.newInstance(mActivity, sectionEvent.ID, sectionEvent.getFollowingId(), 0);
                }
            }else {
                fragment = PagerFragment.getInstance(sectionEvent.ID);
            }
        }else if ("6".equals(sectionEvent.getTransferInfo("Style")) || "4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) || sectionEvent.hasTransferInfo("iRadius")) {
            // A non-empty iCMD overrides the command passed to the constructor.
            String cmd = sectionEvent.getTransferInfo("iCMD");
            // The ads variant needs StartUp 55, an onChain entry and a Radius of exactly 101, 102
            // or 103. A Radius of 101.5, for example, falls back to SplitChannelFragment.
            if (sectionEvent.StartUp == 55 && sectionEvent.hasTransferInfo("onChain") && (sectionEvent.Radius == 101.0 || sectionEvent.Radius == 102.0 || sectionEvent.Radius == 103.0)) {
                fragment = SplitChannelForAdsFragment.newInstance(sectionEvent.ID, TextUtils.isEmpty(cmd)? command : cmd, tabFragment);
            } else {
                fragment = SplitChannelFragment.newInstance(sectionEvent.ID, TextUtils.isEmpty(cmd)? command : cmd, tabFragment);
            }
        } else if (sectionEvent.hasTransferInfo("onChain")) {
            // The onChain value is passed to both fragments. ChainSectionFragment also gets the
            // command and tabEvent.
            if (sectionEvent.hasTransferInfo("videogramStyle"))
                fragment = AutoPlayForLivegramFragment.getInstance(sectionEvent.ID,sectionEvent.getTransferInfo("onChain"));
            else
                fragment = ChainSectionFragment.getInstance(sectionEvent.ID, command, sectionEvent.getTransferInfo("onChain"),tabEvent);
        } else if (Util.validateUrl(sectionEvent.Address)) {
            // Only an Address accepted by Util.validateUrl opens the browser. Any other Address
            // falls through to SectionFragment.
            fragment = BrowserFragment.newInstance(sectionEvent.Address);
        } else {
            // Position 0 passes the tabEvent object. Later positions pass tabEvent.getId(), so
            // tabEvent must be non-null for them.
            if (position == 0) {
                fragment = SectionFragment.getInstance(sectionEvent.ID, command,tabEvent);
            } else {
                fragment = SectionFragment.getInstance(sectionEvent.ID, null, command,tabEvent.getId());
            }
        }
        return fragment;
    }
}
