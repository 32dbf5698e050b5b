package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BrowserFragment;

/**
 * Shows a web page (a link, a document viewer, a channel's URL) in a BrowserFragment under a
 * title bar whose right button shares the page. open() is used for a channel (type 1) or a chat
 * item (type 6); fullScreen leaves the title bar out.
 */
public class BrowserActivity extends DefaultActivity {

    private BrowserFragment fragment;

    public static void goActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // Starting from a non-activity context needs a new task; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void open(Activity activity, String title, String url, Long id, int type, String coverUrl, boolean fullScreen) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("coverUrl", coverUrl);
        intent.putExtra("fullScreen", fullScreen);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        final String url = getIntent().getStringExtra("url");
        // Without a URL there is nothing to show. The screen closes before any fragment is added,
        // so back has none to ask.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        final String title = getIntent().getStringExtra("title");
        ActionBar actionBar = getSupportActionBar();
        // Full screen hides the bar, but the title is still set.
        if (getIntent().getBooleanExtra("fullScreen", false) && actionBar != null) {
            actionBar.hide();
        }
        setActionBarTitle(title);
        // The base activity's right button may be absent; there is no share action then.
        if (actionRightBtn != null) {
            actionRightBtn.setVisibility(View.VISIBLE);
            actionRightBtn.setImageResource(R.mipmap.dots_white);
            actionRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, title);
                    // Sends "title url", or just the URL when there is no title.
                    share.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? url : title + " " + url);
                    startActivity(Intent.createChooser(share, getString(R.string.share)));
                }
            });
        }
        fragment = BrowserFragment.newInstance(url);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history; the screen closes only when there is none left.
        if (fragment == null || !fragment.goBack()) {
            super.onBackPressed();
        }
    }
}
