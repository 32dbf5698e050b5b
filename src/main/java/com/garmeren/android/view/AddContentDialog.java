package com.garmeren.android.view;

import android.support.v4.app.FragmentActivity;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * What to post to a broadcast channel that names no kind of post itself: a story, a live video,
 * a live audio, a picture, a video or a link. The choice is the post action that goPost follows
 * (0 story, 1 live video, 2 live audio, 3 picture, 4 video, 5 link).
 */
public class AddContentDialog {

    /**
     * The answer of a check whether the user may post to a channel.
     */
    public interface AddCallback {
        void callback(boolean value, Event event);
    }

    /**
     * event is read only when an option is picked, so a null event fails at the tap rather than
     * here.
     */
    public static void show(final FragmentActivity activity, final Event event) {
        List<NameValue> options = NameValue.list();
        options.add(new NameValue(activity.getString(R.string.story), 0));
        options.add(new NameValue(activity.getString(R.string.live_video), 1));
        options.add(new NameValue(activity.getString(R.string.live_audio), 2));
        options.add(new NameValue(activity.getString(R.string.picture), 3));
        options.add(new NameValue(activity.getString(R.string.video), 4));
        options.add(new NameValue(activity.getString(R.string.link), 5));
        OptionListDialog.show(activity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int action) {
                // action is the number given with the option above, and goPost receives it as
                // text. Reordering the list keeps each kind, but changing a number changes which
                // kind is posted.
                ActivityHelper.goPost(activity, event.ID, String.valueOf(action));
            }
        });
    }
}
