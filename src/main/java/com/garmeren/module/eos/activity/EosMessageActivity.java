/*
 * Hosts either a message composer or a message detail view, chosen by an integer type carried in
 * the launch intent. The four static go overloads each write a matching set of extras; initData
 * reads them back into fields according to type, and initView builds the fragment from those
 * fields, so initData must run first. The modes are plain edit, detail (which also sets an inbox
 * or outbox title) and share edit, which fills the composer from a chat. Results are passed to the
 * hosted fragment, and back closes the activity.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.eos.fragment.DetailMessageFragment;
import com.garmeren.module.eos.fragment.EditMessageFragment;

public class EosMessageActivity extends DefaultActivity {
    private static final String TAG = "EosMessageActivity";

    /**
     * Mode values carried as the "type" extra; an unknown value is handled like plain edit but
     * without a title.
     */
    private static final int TYPE_EDIT_MESSAGE = 0;
    private static final int TYPE_DETAIL_MESSAGE= 1;
    private static final int TYPE_EDIT_MESSAGE_SHARE = 2;

    private Fragment mFragment;
    private int type;
    private String onChain;
    private long eventId;
    private String to;
    private String title;
    private String mid;
    private String name;
    private double radius;
    private String message;

    //抽取分享部分
    private String shareTitle;
    /**
     * The share fields are set only in TYPE_EDIT_MESSAGE_SHARE mode and stay null or 0 otherwise.
     */
    private String shateMessage;
    private String shareImg;
    private String shareVideo;
    private int fileType;
    private String shareLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Default title; initData replaces it with inbox or outbox in detail mode.
        setActionBarTitle(getString(R.string.send_message));
        init();
    }

    private void init() {
        // initData fills the fields that initView then passes to the fragment factories.
        initData();
        initView();
    }

    private void initView() {
        if (type == TYPE_EDIT_MESSAGE) {
            // to and title are null when launched through go(Context, Event), which puts neither.
            mFragment = EditMessageFragment.newInstance(onChain, eventId, to, title);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragment_container, mFragment)
                    .show(mFragment)
                    .commit();
        }else if (type == TYPE_DETAIL_MESSAGE){
            mFragment = DetailMessageFragment.newInstance(onChain, mid, name, radius, message);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragment_container, mFragment)
                    .show(mFragment)
                    .commit();
        } else if (type == TYPE_EDIT_MESSAGE_SHARE) {
            // Share mode passes the chat's type as fileType, plus a true flag, to the composer.
            mFragment = EditMessageFragment.newInstance(onChain, eventId, shareTitle, shateMessage, shareLink, shareImg, shareVideo, fileType, true);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragment_container, mFragment)
                    .show(mFragment)
                    .commit();
        }else {
            // The fallback branch in initData reads no title, so title is null here.
            mFragment = EditMessageFragment.newInstance(onChain, eventId, to, title);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragment_container, mFragment)
                    .show(mFragment)
                    .commit();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing type extra means plain edit mode.
        type = intent.getIntExtra("type", TYPE_EDIT_MESSAGE);
        if (type == TYPE_EDIT_MESSAGE) {
            onChain = intent.getStringExtra("onChain");
            eventId = intent.getLongExtra("eventId", 0L);
            to= intent.getStringExtra("to");
            title = intent.getStringExtra("title");
        }else if (type == TYPE_DETAIL_MESSAGE) {
            onChain = intent.getStringExtra("onChain");
            mid = intent.getStringExtra("mid");
            name = intent.getStringExtra("name");
            radius = intent.getDoubleExtra("radius", 0.0);
            message = intent.getStringExtra("message");
            // Only a radius of exactly 5.0 titles the screen inbox; any other value, including the
            // 0.0 default, gives outbox.
            if (radius == 5.0) {
                setActionBarTitle(getString(R.string.inbox));
            } else {
                setActionBarTitle(getString(R.string.outbox));
            }
        } else if (type == TYPE_EDIT_MESSAGE_SHARE) {
            onChain = intent.getStringExtra("onChain");
            shareTitle = intent.getStringExtra("shareTitle");
            shateMessage = intent.getStringExtra("shateMessage");
            shareImg = intent.getStringExtra("shareImg");
            shareVideo = intent.getStringExtra("shareVideo");
            fileType = intent.getIntExtra("fileType", 0);
            shareLink = intent.getStringExtra("shareLink");
            // In share mode eventId is the chat's ID, as put by the share go overload.
            eventId = intent.getLongExtra("eventId", 0L);
        } else {
            onChain = intent.getStringExtra("onChain");
            eventId = intent.getLongExtra("eventId", 0L);
            to= intent.getStringExtra("to");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests started through this activity reach the hosted fragment.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Closes outright instead of popping the single back stack entry to an empty container.
        finish();
    }

    public static void go(Context context, Event event) {
        Intent intent = new Intent(context, EosMessageActivity.class);
        // Only onChain and eventId are put, so the composer opens with no recipient or title.
        intent.putExtra("onChain", event.getTransferInfo("onChain"));
        intent.putExtra("type", TYPE_EDIT_MESSAGE);
        intent.putExtra("eventId", event.getId());
        context.startActivity(intent);
    }

    /**
     * No eventId is put, so initData reads the 0 default.
     */
    public static void go(Activity activity, String chainId, String accountName, String title) {
        Intent intent = new Intent(activity, EosMessageActivity.class);
        intent.putExtra("onChain", chainId);
        intent.putExtra("type", TYPE_EDIT_MESSAGE);
        intent.putExtra("to", accountName);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * Detail mode: the chat's extra info supplies onChain and the message id, and its radius later
     * picks the inbox or outbox title.
     */
    public static void go(Activity activity, Chat message) {
        Intent intent = new Intent(activity, EosMessageActivity.class);
        intent.putExtra("type", TYPE_DETAIL_MESSAGE);
        intent.putExtra("onChain", message.getExtraInfo("onChain"));
        intent.putExtra("mid", message.getExtraInfo("id"));
        intent.putExtra("name", message.m_LastName);
        intent.putExtra("radius", message.Radius);
        intent.putExtra("message", message.Message);
        activity.startActivity(intent);
    }

    /**
     * With share false this is the same as the detail overload.
     */
    public static void go(Activity activity, Chat message, boolean share) {
        if (share) {
            Intent intent = new Intent(activity, EosMessageActivity.class);
            intent.putExtra("onChain", message.getExtraInfo("onChain"));
            intent.putExtra("type", TYPE_EDIT_MESSAGE_SHARE);
            intent.putExtra("shareTitle", message.Title);
            intent.putExtra("shateMessage", message.Message);
            intent.putExtra("shareImg", message.FileUrl);
            // PageUrl is sent as shareVideo and Address as shareLink; initData reads them back
            // under those keys.
            intent.putExtra("shareVideo", message.PageUrl);
            intent.putExtra("shareLink", message.Address);
            intent.putExtra("eventId", message.ID);
            intent.putExtra("fileType", message.Type);
            activity.startActivity(intent);
        } else {
            EosMessageActivity.go(activity, message);
        }
    }
}
