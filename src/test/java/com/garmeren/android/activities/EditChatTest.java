package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing one's own post: the item's option menu offers "edit" in a broadcast channel, and the
 * edit screen saves the new title and text.
 */
@RunWith(RobolectricTestRunner.class)
public class EditChatTest {

    /**
     * Signs Ann up before each test, so the post below is her own.
     */
    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

    @Test
    public void ownPostIsEditedFromItsOptionMenu() throws Exception {
        Event talks = backend.channel("Talks", "", 14);
        Chat post = backend.post(talks.ID, "Old title", "old text");

        // A bare host activity; goActivity starts ItemActivity from it, and the started intent is
        // then taken from the host's queue.
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, talks.ID, post.ID);
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The like button appears only once the item has loaded, so the option menu is not clicked
        // before then.
        TimelineBackend.await(() -> item.findViewById(R.id.action_like_btn) != null);

        shadowOf(item).clickMenuItem(R.id.action_option);
        // The option is chosen by its label, read from R.string.edit, so a changed translation
        // still matches.
        TimelineBackend.chooseOption(item, item.getString(R.string.edit));
        Intent edit = shadowOf(item).getNextStartedActivity();
        assertEquals(EditChatActivity.class.getName(), edit.getComponent().getClassName());

        EditChatActivity editor = Robolectric.buildActivity(EditChatActivity.class, edit).setup().get();
        // the form shows: the boxes typed into below are on screen
        assertTrue(editor.findViewById(R.id.title_edit_box).isShown());
        assertTrue(editor.findViewById(R.id.content_edit_box).isShown());
        // The editor must come filled with the post's current title before anything is typed.
        assertEquals("Old title", ((EditText) editor.findViewById(R.id.title_edit_box)).getText().toString());
        ((EditText) editor.findViewById(R.id.title_edit_box)).setText("New title");
        ((EditText) editor.findViewById(R.id.content_edit_box)).setText("new text");
        // Saving goes to the backend asynchronously, so the stored title is polled rather than
        // read at once.
        shadowOf(editor).clickMenuItem(R.id.action_finish);
        TimelineBackend.await(() -> "New title".equals(TimelineBackend.chat(post.ID).Title));
        // Read only after the await has seen the new title.
        assertEquals("new text", TimelineBackend.chat(post.ID).Message);
    }
}
