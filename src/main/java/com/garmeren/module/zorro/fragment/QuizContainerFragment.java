package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.model.Event;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.squareup.otto.Subscribe;

/**
 * Hosts a quiz show channel ("show" in its TransferInfo): the timed cards run in a CardFragment;
 * when a round ends (QuizContinueEvent) the landing page opens with the coins won and a new round
 * is set up. Its menu opens the reminder screen for the show's daily times.
 */
public class QuizContainerFragment extends Fragment {
    private static final int MENU_REMIND = 1;

    private Activity mActivity;
    private Event mEvent;
    private int from;
    private long[] chatIds;

    /**
     * from and chatIds are handed on to the CardFragment: with no chatIds the channel's own cards
     * are listed.
     */
    public static QuizContainerFragment newInstance(Activity activity, Event event, int from, long[] chatIds) {
        QuizContainerFragment fragment = new QuizContainerFragment();
        // An empty Bundle, so getArguments() is not null; the fields below are set on this
        // instance only, not in the Bundle.
        fragment.setArguments(new Bundle());
        fragment.mActivity = activity;
        fragment.mEvent = event;
        fragment.from = from;
        fragment.chatIds = chatIds;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // The child CardFragment is put into this id, so the layout has to carry it before
        // newRound runs.
        layout.setId(R.id.fragment_container);
        // Paired with the unregister in onDestroyView, so events only arrive while the view
        // exists.
        EventBus.getBus().register(this);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newRound();
    }

    private void newRound() {
        // newInstance may have been given no activity; the attached one is used then.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // With no chatIds the channel's own cards are listed by its following id; otherwise only
        // the given chats.
        Fragment cards = chatIds == null
                ? CardFragment.newInstance(mActivity, mEvent.ID, mEvent.getFollowingId(), from)
                : CardFragment.newInstance(mActivity, from, mEvent.ID, chatIds);
        // replace drops the last round's cards; allowing state loss keeps the commit from throwing
        // if the state was already saved.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, cards).commitAllowingStateLoss();
    }

    /**
     * Status 3 (all questions done) lands on the coins to receive, anything else (gave up, a
     * wrong last answer) on the ending page with its next-day reminder.
     */
    @Subscribe
    public void whenQuizContinue(QuizContinueEvent event) {
        // Only a resumed container reacts, and an ending with no card to point to is ignored.
        if (!isResumed() || event.chat == null) {
            return;
        }
        ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_VOTE_RECEIVE_TYPE, event.coins, mEvent.ID,
                event.chat.getId(), event.status == 3 ? 0 : 1);
        newRound();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_REMIND, Menu.NONE, R.string.remind_me);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The show runs every hour at a quarter past; the reminder screen offers those 24 times.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REMIND) {
            String[] times = new String[24];
            for (int i = 0; i < times.length; i++) {
                // Hours padded to two digits: 0 gives "00:15", 13 gives "13:15".
                times[i] = (i < 10 ? "0" + i : "" + i) + ":15";
            }
            ContainerActivity.goSetAlamrFragment(getActivity(), ContainerActivity.FRAGMENT_SET_ALAMR, mEvent.ID, 0L, times);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }
}
