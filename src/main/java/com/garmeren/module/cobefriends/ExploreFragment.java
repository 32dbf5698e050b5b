package com.garmeren.module.cobefriends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.model.Event;

/**
 * The explore tab of the cobe friends home ("exploreStyle"): the channel's own list, where the
 * cobe rank lists (style 47) and shop (style 48) tiles show.
 */
public class ExploreFragment extends Fragment {
    private Event mEvent;

    public static ExploreFragment newInstance(Event event) {
        ExploreFragment fragment = new ExploreFragment();
        fragment.setArguments(new Bundle());
        fragment.mEvent = event;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare frame whose id is the slot the section list is added into.
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setId(R.id.fragment_container);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added only on a fresh start, because after recreation the child fragment manager
        // restores the section itself and a second add would stack two lists. With no event
        // nothing is added.
        if (mEvent != null && savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SectionFragment.getInstance(mEvent.ID, mEvent)).commitAllowingStateLoss();
        }
    }
}
