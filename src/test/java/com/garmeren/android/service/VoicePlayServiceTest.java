package com.garmeren.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.VoiceStopEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playing the voice of a message (VoicePlayService, as a voice row starts it): what it tells the
 * rows when a voice stops, which voice it says is playing, and its progress ticks.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayServiceTest {
    private VoicePlayService service;
    private final List<String> stopped = new ArrayList<>();
    private final Object rows = new Object() {
        @Subscribe
        public void whenVoiceStop(VoiceStopEvent event) {
            stopped.add(event.filename);
        }
    };

    @Before
    public void setUp() {
        service = Robolectric.buildService(VoicePlayService.class).create().get();
        EventBus.getBus().register(rows);
    }

    @After
    public void tearDown() {
        EventBus.getBus().unregister(rows);
    }

    /** A voice file on the phone that the player can play (length ms), or that it can't (0). */
    private String voice(String name, int length) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        file.createNewFile();
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        if (length > 0) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(length, 0));
        } else {
            ShadowMediaPlayer.addException(source, new IOException("not a voice"));
        }
        return file.getAbsolutePath();
    }

    private void play(String url) {
        service.onStartCommand(new Intent().putExtra("url", url).putExtra("action", VoicePlayService.ACTION_PLAY), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Progress threads of the players (the service's anonymous thread in VoicePlayer.start). */
    private static List<Thread> tickers() {
        List<Thread> tickers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(VoicePlayService.class.getName() + "$VoicePlayer$")) {
                tickers.add(thread);
            }
        }
        return tickers;
    }

    @Test
    public void anotherVoiceStopsTheFirstUnderItsOwnNameAndTheTicksEnd() throws Exception {
        play(voice("a.amr", 60000));
        assertEquals("a.amr", service.getCurrent());
        play(voice("b.amr", 60000));
        assertEquals("[a.amr]", stopped.toString());
        assertEquals("b.amr", service.getCurrent());

        // the same voice again stops it; no progress thread outlives its player
        play(voice("b.amr", 60000));
        assertEquals("[a.amr, b.amr]", stopped.toString());
        Thread.sleep(300);
        assertEquals(0, tickers().size());
    }

    @Test
    public void aVoiceThatCannotBePlayedStopsAtOnce() throws Exception {
        play(voice("broken.amr", 0));
        assertEquals("[broken.amr]", stopped.toString());
        assertNull(service.getCurrent());
        play(voice("c.amr", 60000));
        assertEquals("c.amr", service.getCurrent());
        play(voice("c.amr", 60000));
        assertEquals("[broken.amr, c.amr]", stopped.toString());
    }

    @Test
    public void aStreamThatIsSlowToPrepareLeavesTheMainThreadFreeAndCanBeStoppedWhilePreparing() {
        // players that, as on a phone, allow no call in a state that doesn't take it
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
                players.add(shadow);
            }
        });
        String stream = "http://media.localhost/live/voice.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 5000));

        long before = SystemClock.uptimeMillis();
        play(stream);
        assertTrue("main thread held while the stream prepared", SystemClock.uptimeMillis() - before < 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        play(stream);
        assertEquals("[voice.m3u8]", stopped.toString());

        // tapped again while it is still preparing
        play(stream);
        play(stream);
        assertEquals("[voice.m3u8, voice.m3u8]", stopped.toString());
        assertNull(service.getCurrent());
    }
}
