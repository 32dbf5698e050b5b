package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent splashUntilItMovesOn() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertNotNull(((ImageView) splash.findViewById(R.id.splashView)).getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashShowsThenGoesToSignInWithoutAUser() {
        Intent next = splashUntilItMovesOn();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getIntExtra("login_flag", 0));
    }

    @Test
    public void splashGoesToTheMainScreenForTheSignedInUser() {
        User user = new User();
        user.ID = 42L;
        user.UserID = "ann@example.com";
        user.isSelf = 1;
        user.isCurrent = 1;
        user.save();
        AppConfiguration.get().ACCOUNT_ID = 42L;
        AppConfiguration.get().PROFILE_ID = 4200L;

        Intent next = splashUntilItMovesOn();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(shadows = ChainPage.Recorder.class)
    public void splashGoesOnWhenTheChainCannotBeReached() {
        ChainPage.reset();
        AppConfiguration.get().cybchainapiDomain = "chain.localhost";
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // the chain's node is down: the SDK page logs an error for the chain info
        ChainPage.answer("get_chain_info", "{\"error\":\"Failed to fetch\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(splash.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
