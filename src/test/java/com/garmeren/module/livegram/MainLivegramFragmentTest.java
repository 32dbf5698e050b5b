package com.garmeren.module.livegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.module.eos.activity.ShortVideoAndVoiceActivity;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.livegram.fragment.LiveFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Livegram home: its menu (the home channel's jMenu briefcase) gives the video page (an
 * on-chain videogram channel) shown first, and the live page; each page's button records a clip
 * or goes live in its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLivegramFragmentTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        // an ARM phone: going live needs it
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        media = MediaSupport.start();
        media.signUp("liv@example.com", "Liv", "Gram");
    }

    @After
    public void tearDown() {
        media.stop();
    }

    private void forward(long into, long channel) throws Exception {
        final AtomicInteger done = new AtomicInteger(-1);
        EventProxy.getInstance().forwardItem(into, channel, 0, new BaseCallback() {
            @Override
            public void callback() {
                done.set(ret);
            }
        });
        media.await(() -> done.get() == 1);
    }

    private static Fragment shown(MainActivity activity, Class<?> kind) {
        for (Fragment main : activity.getSupportFragmentManager().getFragments()) {
            if (main.isAdded()) {
                for (Fragment f : main.getChildFragmentManager().getFragments()) {
                    if (kind.isInstance(f) && !f.isHidden() && f.getView() != null) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void videoPageFirstThenLivePageEachWithItsAction() throws Exception {
        Event video = media.channel("Clips near you", "#videogramStyle=1 #onChain=livegramclips");
        Event live = media.channel("Live near you", "#iradius=5000");
        Event home = media.channel("Livegram", "");
        Event menu = media.channel("Livegram menu", "", "fromid", home.ID);
        forward(menu.ID, video.ID);
        forward(menu.ID, live.ID);
        media.channel("Livegram", "#jMenu=" + menu.ID, "id", home.ID);
        AppConfiguration.get().homeId = home.ID;
        AppConfiguration.get().homeFragment = "livegram";

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        media.await(() -> shown(main, AutoPlayForLivegramFragment.class) != null);
        main.findViewById(R.id.bt_addvideo).performClick();
        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(ShortVideoAndVoiceActivity.class.getName(), record.getComponent().getClassName());

        ((RadioButton) main.findViewById(R.id.radioButton_live)).setChecked(true);
        media.await(() -> shown(main, LiveFragment.class) != null);
        assertNotNull(main.findViewById(R.id.bt_addlive));
        main.findViewById(R.id.bt_addlive).performClick();
        Intent goLive = shadowOf(main).getNextStartedActivity();
        assertEquals(HLSRecorderActivity.class.getName(), goLive.getComponent().getClassName());
        assertEquals(live.ID.longValue(), goLive.getLongExtra(HLSRecorderActivity.INTENT_EXTRA_EVENT_ID, 0));
    }

    @Test
    public void theLiveTabOfAMenuWithNoLivePageKeepsTheVideoPage() throws Exception {
        Event video = media.channel("Clips near you", "#videogramStyle=1 #onChain=livegramclips");
        Event home = media.channel("Livegram", "");
        Event menu = media.channel("Livegram menu", "", "fromid", home.ID);
        forward(menu.ID, video.ID);
        media.channel("Livegram", "#jMenu=" + menu.ID, "id", home.ID);
        AppConfiguration.get().homeId = home.ID;
        AppConfiguration.get().homeFragment = "livegram";

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        media.await(() -> shown(main, AutoPlayForLivegramFragment.class) != null);
        ((RadioButton) main.findViewById(R.id.radioButton_live)).setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shown(main, AutoPlayForLivegramFragment.class));
    }
}
