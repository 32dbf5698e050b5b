/*
 * Shows one story item in a detail fragment. go flattens a Chat into extras, deriving a cid and a
 * media url; onCreate reads them back with defaults, and loadFragment adds the detail fragment.
 * Back closes the activity, and results are passed to the fragment.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.fragment.EosStoryItemDetailFragment;

import java.math.BigInteger;

public class EosStoryItemActivity extends DefaultActivity {
    private static final String TAG = "EosActivity";
    private String message;
    private Fragment mFragment;
    private String accountName;
    private String url;
    private String cid;
    private long accountId;
    private double radius;
    private String onchain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        // 0 when go left the extra out because the chat's account id was not positive.
        accountId = intent.getLongExtra("accountId", 0L);
        accountName = intent.getStringExtra("accountName");
        url = intent.getStringExtra("url");
        cid = intent.getStringExtra("cid");
        // Radius defaults to 10.0 when the extra is missing.
        radius = intent.getDoubleExtra("radius", 10.0);
        message = intent.getStringExtra("message");
        // The lowercase "onchain" key must match the one go writes.
        onchain = intent.getStringExtra("onchain");
        loadFragment();
    }

    private void loadFragment() {
        mFragment = EosStoryItemDetailFragment.newInstance(onchain, accountId, accountName, cid, radius, url, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, mFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static void go(Activity activity, Chat chat) {
        Intent intent = new Intent(activity, EosStoryItemActivity.class);
        // A zero or negative account id is not put, so onCreate falls back to 0.
        if (chat.getAccountId() > 0) {
            intent.putExtra("accountId", chat.getAccountId());
        }
        intent.putExtra("accountName", chat.m_FirstName);
        intent.putExtra("message", chat.Message);
        intent.putExtra("radius", chat.Radius);
        intent.putExtra("onchain", chat.getExtraInfo("onchain"));
        // With an empty title, cid is 2^64 plus the chat id as decimal text: id 5 gives
        // 18446744073709551621, and id -1 gives 18446744073709551615. BigInteger is needed because
        // the sum exceeds the long range.
        String cid = TextUtils.isEmpty(chat.getTitle()) ? (new BigInteger("2").pow(64).add(BigInteger.valueOf(chat.getId()))).toString() : chat.getTitle();
        intent.putExtra("cid", cid);
        // The url comes from tag_Action when it is set, otherwise from FileUrl, and from PageUrl
        // only when FileUrl is empty too.
        if (TextUtils.isEmpty(chat.tag_Action)) {
            String url = TextUtils.isEmpty(chat.FileUrl) ? chat.PageUrl : chat.FileUrl;
            intent.putExtra("url", url);
        } else {
            String url = chat.tag_Action;
            intent.putExtra("url", url);
        }

        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests started through this activity reach the detail fragment.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }
}
