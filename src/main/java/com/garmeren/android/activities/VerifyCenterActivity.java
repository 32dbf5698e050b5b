package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.VerifyCenterEvent;
import com.garmeren.android.fragments.RequestVerifyFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.model.Event;
import com.squareup.otto.Subscribe;

/**
 * The verification centre: the verify channel's requests (verifyId) in a SectionFragment, with
 * the action bar's right button opening the request form (RequestVerifyFragment) on a screen of
 * its own, which closes once the request is sent.
 */
public class VerifyCenterActivity extends DefaultActivity {

    private Fragment fragment;

    public static void goCenter(Context context) {
        context.startActivity(new Intent(context, VerifyCenterActivity.class));
    }

    private static void goApply(Context context) {
        Intent intent = new Intent(context, VerifyCenterActivity.class);
        intent.putExtra("apply", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (getIntent().getBooleanExtra("apply", false)) {
            fragment = RequestVerifyFragment.newInstance();
        } else {
            setActionBarTitle(getString(R.string.apply_verify));
            fragment = SectionFragment.getInstance(AppConfiguration.get().verifyId, null, ":", false, 0L);
            if (actionRightBtn != null) {
                actionRightBtn.setVisibility(View.VISIBLE);
                actionRightBtn.setImageResource(R.mipmap.add_cross_white);
                actionRightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goApply(VerifyCenterActivity.this);
                    }
                });
            }
            EventBus.getBus().register(this);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        if (!getIntent().getBooleanExtra("apply", false)) {
            EventBus.getBus().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Called by the section once the verify channel is loaded (possibly off the UI thread).
     */
    public void eventLoaded(final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event != null && !TextUtils.isEmpty(event.getTitle())) {
                    setActionBarTitle(event.getTitle());
                }
            }
        });
    }

    @Subscribe
    public void whenVerifyChanged(VerifyCenterEvent event) {
        if (fragment instanceof SectionFragment) {
            ((SectionFragment) fragment).refreshView(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A request sent from the form shows on return.
        if (fragment instanceof SectionFragment) {
            ((SectionFragment) fragment).refreshView(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null && (data == null || !data.getBooleanExtra("handled", false))) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
