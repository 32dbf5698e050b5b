package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.android.fragments.MainConfigFragment;
import com.garmeren.android.fragments.MainDefaultFragment;
import com.garmeren.module.cupid.fragment.MainCupidFragment;
import com.garmeren.module.linglongcat.fragments.MainLingLongCatFragment;
import com.garmeren.module.linglongcat.interfaces.FragmentBackListenner;
import com.garmeren.module.livegram.MainLivegramFragment;
import com.squareup.otto.Subscribe;

/**
 * The main screen of a signed-in user: the home fragment that the settings choose (homeFragment:
 * "config", "default", "cupid", "linglongcat" or "livegram"), with the teams drawer on the left
 * when the settings give a left menu (ltMenu). It closes when the account signs out.
 */
public class MainActivity extends DefaultActivity {
    private static final String TAG_HOME = "home";
    private static final String TAG_DRAWER = "drawer";

    private DrawerLayout drawerLayout;
    private FragmentBackListenner backListener;
    private boolean interception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container_layout, createHomeFragment(), TAG_HOME)
                    .add(R.id.main_drawer_container, DrawerMenuFragment.newInstance(), TAG_DRAWER)
                    .commit();
        }
        if (AppConfiguration.get().ltMenu == null || AppConfiguration.get().ltMenu == 0) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        EventBus.getBus().register(this);
    }

    private Fragment createHomeFragment() {
        String home = AppConfiguration.get().homeFragment;
        if ("default".equals(home)) {
            return MainDefaultFragment.newInstance();
        } else if ("cupid".equals(home)) {
            return MainCupidFragment.newInstance();
        } else if ("linglongcat".equals(home)) {
            return MainLingLongCatFragment.newInstance();
        } else if ("livegram".equals(home)) {
            return MainLivegramFragment.newInstance();
        }
        return MainConfigFragment.newInstance();
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * A left menu command opens the drawer (side 0); there is no right drawer.
     */
    @Subscribe
    public void whenOpenDraw(OpenDrawEvent event) {
        if (event.side == 0 && drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent event) {
        drawerLayout.closeDrawers();
    }

    @Subscribe
    public void whenLogout(LogoutEvent event) {
        finish();
    }

    public void setBackListener(FragmentBackListenner listener) {
        backListener = listener;
    }

    public void setInterception(boolean interception) {
        this.interception = interception;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (interception && backListener != null) {
            backListener.onbackForward();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment home = getSupportFragmentManager().findFragmentByTag(TAG_HOME);
        if (home != null) {
            home.onActivityResult(requestCode, resultCode, data);
        }
    }
}
