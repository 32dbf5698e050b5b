/*
 * Hosts one full-screen story composer, picking a plain composer or a share composer from the
 * launch intent. The static show and share helpers write the extras, onCreate reads eventId,
 * onChain and type back, and showUI swaps the chosen fragment into the container. The fragment is
 * kept in currFragment so activity results can be passed to it and so back can close the whole
 * screen.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;
import com.garmeren.module.eos.fragment.MainStoryUiFragment;
import com.garmeren.module.eos.fragment.ShareStoryUiFragment;

public class AddEosStoryActivity extends DefaultActivity {
    private static final String TAG = "AddEosStoryActivity";

    /**
     * Only UI type showUI builds; the RECEIVE_TYPE_* values then pick which fragment fills it.
     */
    private static final int MAIN_STORY_UI = 1;
    public static final int RECEIVE_TYPE_NORMAL = 0;
    public static final int RECEIVE_TYPE_SHARE = 1;

    private long eventId;
    private String onChain;
    private Fragment currFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes when the soft keyboard opens, so the composer inputs stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (null != getSupportActionBar())getSupportActionBar().hide();
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        onChain = intent.getStringExtra("onChain");
        // eventId is 0 when the extra is absent, as with the share helper given no event.
        eventId = intent.getLongExtra("eventId", 0);
        int type = intent.getIntExtra("type", RECEIVE_TYPE_NORMAL);
        showUI(MAIN_STORY_UI, type);
    }

    private void showUI(int type, int receiveType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (type == MAIN_STORY_UI) {
            // Any receiveType other than RECEIVE_TYPE_SHARE, including an unknown value, falls to
            // the main story fragment.
            if (receiveType == RECEIVE_TYPE_NORMAL) {
                currFragment = MainStoryUiFragment.newInstance(onChain, eventId);
            } else if (receiveType == RECEIVE_TYPE_SHARE) {
                // Share extras are read only in this branch; any that were not put come back as
                // null.
                Intent intent = getIntent();
                String message = intent.getStringExtra("message");
                String url = intent.getStringExtra("linkUrl");
                String videoUrl = intent.getStringExtra("videoUrl");
                String imageUrl = intent.getStringExtra("imageUrl");
                String title = intent.getStringExtra("title");
                currFragment = ShareStoryUiFragment.newInstance(onChain, eventId, url, title, message, imageUrl, videoUrl);
            } else {
                currFragment = MainStoryUiFragment.newInstance(onChain, eventId);
            }
        }
        transaction.replace(R.id.fragment_container, currFragment);
        transaction.addToBackStack(null);
        // Committed even if the activity state was already saved, so the transaction is not
        // refused after a save.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started through this activity on the fragment's behalf get their results here.
        currFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Both story fragments close the activity at once; popping the single back stack entry
        // would leave an empty container.
        if (currFragment instanceof MainStoryUiFragment || currFragment instanceof ShareStoryUiFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public static void show(Activity activity, Event event) {
        Intent intent = new Intent(activity, AddEosStoryActivity.class);
        intent.putExtra("eventId", event.getId());
        intent.putExtra("onChain", event.getTransferInfo("onChain"));
        intent.putExtra("type", RECEIVE_TYPE_NORMAL);
        activity.startActivity(intent);
    }

    /**
     * The extra keys written here must match those read in showUI; shateMessage goes under
     * "message".
     */
    public static void share(Activity activity, long eventId, String onChain, String shareLink, String shareTitle,
                             String shateMessage, String shareImg, String shareVideo) {
        Intent intent = new Intent(activity, AddEosStoryActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("type", RECEIVE_TYPE_SHARE);
        intent.putExtra("onChain", onChain);
        intent.putExtra("linkUrl", shareLink);
        intent.putExtra("videoUrl", shareVideo);
        intent.putExtra("imageUrl", shareImg);
        intent.putExtra("message", shateMessage);
        intent.putExtra("title", shareTitle);
        activity.startActivity(intent);
    }
}
