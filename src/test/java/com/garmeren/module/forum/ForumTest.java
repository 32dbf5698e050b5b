package com.garmeren.module.forum;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The forum: posting to a forum channel takes the topic's text, then its pictures; the first
 * picture becomes the topic's own, the next one a host post under it, and the topic's page shows
 * the topic with both pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void startATopicWithTwoPicturesAndOpenIt() throws Exception {
        mb.signUp("writer@example.com", "Wes");
        // Startup 29 makes the channel a forum. The topic's post carries the same 29 as its Type.
        Event forum = mb.event("title", "Gardening", "startup", "29");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ForumFormActivity form = mb.postForm(home, forum, ForumFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Tomatoes");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("When to plant them?");
        menu(form, R.id.action_next);
        // Each result adds one picture. The first becomes the topic's own picture, and the second
        // goes to a host post under it.
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{picture()}));
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{picture()}));
        menu(form, R.id.action_done);
        await(form::isFinishing);

        List<Chat> posts = mb.posts(forum.ID);
        // The host post sits under the topic, so the forum lists only the topic.
        assertEquals(1, posts.size());
        Chat topic = posts.get(0);
        assertEquals(Integer.valueOf(29), topic.Type);
        assertTrue(topic.FileUrl.endsWith(".jpg"));

        // The topic's tile opens it on the item screen.
        ItemActivity page = mb.openItem(home, forum.ID, topic.ID);
        // Both pictures must be shown. The count is awaited because the page fills in after it
        // opens.
        await(() -> page.findViewById(R.id.photo_container) != null
                && ((ViewGroup) page.findViewById(R.id.photo_container)).getChildCount() == 2);
        assertEquals("Tomatoes", ((TextView) page.findViewById(R.id.title_view)).getText().toString());
        assertEquals("When to plant them?", ((TextView) page.findViewById(R.id.message_view)).getText().toString());
    }

    /**
     * Writes a real 8x8 JPEG, so the picture can be read as an image. The file name ends in
     * ".jpg".
     */
    static String picture() throws Exception {
        File file = File.createTempFile("garden", ".img.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
