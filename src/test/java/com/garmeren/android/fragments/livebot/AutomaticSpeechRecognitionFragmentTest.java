package com.garmeren.android.fragments.livebot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Speech input in a speech channel (Style 6, StartUp 1): the mic asks the phone's recognizer,
 * the phrase heard shows in the upper pane and is posted to the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticSpeechRecognitionFragmentTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("zoe@example.com", "Zoe", "Speaker");
        // the phone's speech recognizer
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Listen");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next one starts fresh.
        media.stop();
    }

    @Test
    public void aSpokenPhraseShowsAndIsPosted() throws Exception {
        // Style 6 with startup 1 is the speech channel that shows the mic button.
        Event channel = media.channel("Talk", "#Style=6", "startup", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        final EventTimelineActivity screen = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        media.await(() -> screen.findViewById(R.id.speech_btn) != null);

        screen.findViewById(R.id.speech_btn).performClick();
        // Robolectric records the request instead of running it, and the test answers it itself
        // below.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("meet at the pier at noon");
        // EXTRA_RESULTS carries a list of candidate phrases; here there is just one.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

        // getText returns a CharSequence, hence contentEquals rather than equals.
        media.await(() -> "meet at the pier at noon".contentEquals(((TextView) screen.findViewById(R.id.content_view)).getText()));
        final List<Chat>[] posted = new List[1];
        // Exactly one post: the phrase is posted once.
        media.await(() -> (posted[0] = media.chatsIn(channel.ID)).size() == 1);
        assertEquals("meet at the pier at noon", posted[0].get(0).Message);
    }
}
