package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.module.cobefriends.CobeIncubatorFragment;

/**
 * A full-screen (immersive) container for one fragment, picked by "flag": the cobe incubator.
 */
public class ContainerImmerseActivity extends AppCompatActivity {
    public static final int FRAGMENT_COBE_INCUBATOR = 36;

    private Fragment fragment;

    public static void goCobeIncubator(Activity activity, int from) {
        Intent intent = new Intent(activity, ContainerImmerseActivity.class);
        intent.putExtra("flag", FRAGMENT_COBE_INCUBATOR);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        if (savedInstanceState == null) {
            int flag = getIntent().getIntExtra("flag", FRAGMENT_COBE_INCUBATOR);
            if (flag == FRAGMENT_COBE_INCUBATOR) {
                fragment = CobeIncubatorFragment.newInstance(getIntent().getIntExtra("from", 1));
            }
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
