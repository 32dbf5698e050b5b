package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.garmeren.android.R;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.model.Event;

/**
 * A user's profile on its own screen: a UserInfoFragment, whose head has its own back button.
 * Opened by goProfile and by push notifications ("account_id").
 */
public class UserInfoActivity extends DefaultActivity {

    /**
     * Told when the profile fragment has loaded the profile.
     */
    public interface LoadUserCallback {
        void callback(Event profile);
    }

    private UserInfoFragment fragment;

    public static void goActivity(Context context, Long accountId, boolean haveBottomMenu) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("have_bottom_menu", haveBottomMenu);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        long accountId = getIntent().getLongExtra("account_id", 0);
        if (accountId == 0) {
            finish();
            return;
        }
        fragment = UserInfoFragment.newInstance(accountId, new LoadUserCallback() {
            @Override
            public void callback(final Event profile) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(profile.getAccountName());
                    }
                });
            }
        });
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null && (data == null || !data.getBooleanExtra("handled", false))) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
