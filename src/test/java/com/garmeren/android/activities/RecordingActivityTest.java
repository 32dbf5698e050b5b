package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.android.R;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Recording an audio programme: the microphone records, publishing puts the file on S3 and the
 * programme (an audio media entry pointing at it) in the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("ray@example.com", "Ray", "Radio");
        // Without this permission the record button cannot start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        media.stop();
    }

    @Test
    public void recordAndPublishAProgramme() throws Exception {
        Event channel = media.channel("Radio", "");
        Activity host = Robolectric.setupActivity(Activity.class);
        RecordingActivity.goRecording(host, channel.ID);
        RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Button record = (Button) screen.findViewById(R.id.record_button);
        Button publish = (Button) screen.findViewById(R.id.publish_btn);
        // Publishing stays off until something has been recorded.
        assertFalse(publish.isEnabled());

        ((EditText) screen.findViewById(R.id.title_view)).setText("Morning show");
        record.performClick();
        // the microphone's encoder fills the recorder's file while it records
        File recorded = ReflectionHelpers.getField(screen, "audioFile");
        FileOutputStream out = new FileOutputStream(recorded);
        out.write(new byte[2048]);
        out.close();
        // The second tap stops the recording, and publishing turns on.
        record.performClick();
        assertTrue(publish.isEnabled());

        publish.performClick();
        media.await(screen::isFinishing);
        List<Chat> chats = media.chatsIn(channel.ID);
        assertEquals(1, chats.size());
        Chat programme = chats.get(0);
        assertEquals("Morning show", programme.Title);
        // The programme is checked as Type 14 with audio extra info.
        assertEquals(14, programme.Type.intValue());
        assertTrue(programme.hasExtraInfo("audio"));
        // The file on S3 is served back with the 2048 bytes that were written.
        HttpURLConnection conn = (HttpURLConnection) new URL(programme.PageUrl).openConnection();
        assertEquals(200, conn.getResponseCode());
        assertEquals(2048, conn.getContentLength());
    }
}
