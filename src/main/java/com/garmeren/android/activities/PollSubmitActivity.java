package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.module.zorro.event.PhotoPreviewFragmentEvent;
import com.garmeren.module.zorro.event.TextPreviewFragmentEvent;
import com.garmeren.module.zorro.event.ZorroChangeFragmentEvent;
import com.garmeren.module.zorro.fragment.PhotoPollFragment;
import com.garmeren.module.zorro.fragment.PhotoPollPerviewFragment;
import com.garmeren.module.zorro.fragment.PollSelectFragment;
import com.garmeren.module.zorro.fragment.TextPollFragment;
import com.garmeren.module.zorro.fragment.TextPollPreviewFragment;
import com.squareup.otto.Subscribe;

/**
 * Creates a poll or a quiz in a channel: the select step (text or photo), the form, then its
 * preview, which publishes it. The steps go on the back stack, so back returns to the form.
 */
public class PollSubmitActivity extends DefaultActivity {
    private static final int FLAG_POLL = ContainerActivity.FRAGMENT_ZORRO_PULL;

    private long eventId;
    private boolean isQuiz;
    private int selection;

    /**
     * flag 17 makes a poll, 18 a quiz. radius 0 opens the text form and 1 the photo form, as the
     * post's geocode radius tells them apart; any other value lets the user choose first.
     * selection is the number of options (1 to 4; any other number shows four). photoid (the
     * answer's position, 0 for a poll) is set on the form itself.
     */
    public static void doMarchForm(Activity activity, int flag, long eventId, int radius, int selection, int photoid) {
        Intent intent = new Intent(activity, PollSubmitActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("eventId", eventId);
        intent.putExtra("radius", radius);
        intent.putExtra("selection", selection);
        intent.putExtra("photoid", photoid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        eventId = getIntent().getLongExtra("eventId", 0);
        isQuiz = getIntent().getIntExtra("flag", FLAG_POLL) != FLAG_POLL;
        selection = getIntent().getIntExtra("selection", 4);
        setActionBarTitle(getString(R.string.create));
        EventBus.getBus().register(this);
        if (savedInstanceState == null) {
            int radius = getIntent().getIntExtra("radius", -1);
            Fragment first;
            if (radius == 0 || radius == 1) {
                first = form(radius + (isQuiz ? 2 : 0));
            } else {
                first = PollSelectFragment.newInstance(isQuiz ? PollSelectFragment.FRAGMENT_QUZI : PollSelectFragment.FRAGMENT_POLL);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, first).commit();
        }
    }

    /** variant is one of PollSelectFragment's FRAGMENT_TEXT_PULL/PHOTO_PULL/TEXT_QUZI/PHOTO_QUZI. */
    private Fragment form(int variant) {
        if (variant == PollSelectFragment.FRAGMENT_PHOTO_PULL || variant == PollSelectFragment.FRAGMENT_PHOTO_QUZI) {
            return PhotoPollFragment.newInstance(variant, selection);
        }
        return TextPollFragment.newInstance(variant, selection);
    }

    private void next(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Subscribe
    public void whenVariantChosen(ZorroChangeFragmentEvent event) {
        next(form(event.flag));
    }

    @Subscribe
    public void whenTextFilled(TextPreviewFragmentEvent e) {
        next(TextPollPreviewFragment.newInstance(e.fragmentFlag, e.question, e.description, e.option1, e.option2,
                e.option3, e.option4, eventId, e.answer));
    }

    @Subscribe
    public void whenPhotoFilled(PhotoPreviewFragmentEvent e) {
        next(PhotoPollPerviewFragment.newInstance(this, e.imagePathList, e.question, e.description, e.fragmentFlag,
                e.answerLocation, eventId));
    }

    /**
     * The photo form starts the picker from this activity, so its result is handed to the step on
     * show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
