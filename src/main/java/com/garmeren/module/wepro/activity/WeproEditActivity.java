package com.garmeren.module.wepro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ItemChangedRefresh;
import com.garmeren.module.wepro.fragment.ItemAboutLinkFragment;
import com.garmeren.module.wepro.fragment.ItemAboutLookingFragment;
import com.garmeren.module.wepro.fragment.ItemAboutMeetFragment;
import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;

/**
 * Edits one section of the user's wepro profile, opened from the section's edit button. The
 * looking-for and meet editors save on the Done action (ItemChangedRefresh); the link, bio and
 * interest editors have their own.
 */
public class WeproEditActivity extends DefaultActivity {
    public static final int STYLE_LOOKING = 1;
    public static final int STYLE_MEET = 2;
    public static final int STYLE_LINK = 3;
    public static final int STYLE_INTEREST = 4;
    public static final int STYLE_BIO = 5;

    private int style;

    /**
     * style is one of the STYLE_ constants. fid and cid are the section's FollowingID and ID.
     * photoId picks the link row and is read only for STYLE_LINK.
     */
    public static void go(Activity activity, int style, long fid, long cid, int photoId) {
        Intent intent = new Intent(activity, WeproEditActivity.class);
        intent.putExtra("style", style);
        intent.putExtra("fid", fid);
        intent.putExtra("cid", cid);
        intent.putExtra("photoId", photoId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        // A missing or unknown style falls through to the looking-for editor.
        style = getIntent().getIntExtra("style", STYLE_LOOKING);
        long fid = getIntent().getLongExtra("fid", 0);
        long cid = getIntent().getLongExtra("cid", 0);
        // Only on first creation. After a recreation the fragment manager restores the fragment,
        // and adding it again would stack a second editor.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (style == STYLE_MEET) {
                fragment = ItemAboutMeetFragment.newInstance(fid, cid);
            } else if (style == STYLE_LINK) {
                // Without a photoId the editor opens on 10, the LinkedIn row.
                fragment = ItemAboutLinkFragment.newInstance(fid, cid, getIntent().getIntExtra("photoId", 10));
            } else if (style == STYLE_INTEREST) {
                fragment = WeproStepFragment.newInstance();
            } else if (style == STYLE_BIO) {
                // No LinkedIn data here, so the bio starts empty.
                fragment = WeproBioStepFragment.newInstance(null);
            } else {
                fragment = ItemAboutLookingFragment.newInstance(fid, cid);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only these two editors get Done; the others save with their own button.
        if (style == STYLE_LOOKING || style == STYLE_MEET) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done && (style == STYLE_LOOKING || style == STYLE_MEET)) {
            // Done only posts the event for the editor fragment to save. This method does not
            // finish the activity.
            EventBus.getBus().post(new ItemChangedRefresh());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
