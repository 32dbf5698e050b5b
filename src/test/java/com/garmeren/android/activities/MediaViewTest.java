package com.garmeren.android.activities;

import static com.garmeren.android.TimelineBackend.await;
import static org.junit.Assert.assertArrayEquals;
import static com.garmeren.android.testutil.MediaSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.LargeImageFragment;
import com.garmeren.android.fragments.VideoFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Looking at what a post holds, from its item page: a photo comment opens large, a video comment
 * plays, a file post opens in the browser; and the play-all row of a channel that has one
 * (#iPlay) plays its posts in the autoplay screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {
    private MediaSupport media;
    private Event channel;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("ann@example.com", "Ann", "Lee");
        channel = media.channel("Trips", "");
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    /** Puts a file on the backend's S3, as an upload does, and gives its address. */
    private String upload(String key, byte[] data) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(media.backend.url("/s3/media/" + key)).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        OutputStream out = put.getOutputStream();
        out.write(data);
        out.close();
        assertEquals(200, put.getResponseCode());
        return media.backend.url("/s3/media/" + key);
    }

    private static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A comment with a file (its pageurl), as the item page's photo and video comments send it. */
    private void comment(Chat post, String message, String pageUrl) throws Exception {
        final AtomicReference<Comment> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", message));
        params.add(new NameValue("pageurl", pageUrl));
        CommentProxy.getInstance().sendComment(post.FollowingID, post.ID, 6, 1, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                made.set(comment);
            }
        });
        await(() -> made.get() != null);
    }

    private ItemActivity openItem(Chat post) throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, post.FollowingID, post.ID);
        return Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The view of the given id in the item page's row that has one. */
    private View rowView(ItemActivity item, int id) throws Exception {
        final View[] found = new View[1];
        await(() -> {
            RecyclerView list = item.findViewById(R.id.list_view);
            if (list == null) {
                return false;
            }
            list.measure(0, 0);
            list.layout(0, 0, 480, 3000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View view = list.getChildAt(i).findViewById(id);
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    found[0] = view;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void aPhotoCommentOpensLarge() throws Exception {
        Chat post = media.post(channel.ID, "title", "Harbour", "message", "at dawn", "type", 1);
        String photo = upload("comment/harbour.jpg", picture());
        comment(post, "the boats", photo);
        ItemActivity item = openItem(post);

        rowView(item, R.id.image_view).performClick();
        ContainerActivity large = next(item, ContainerActivity.class);
        Fragment shown = large.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof LargeImageFragment);
        final ImageView image = shown.getView().findViewById(R.id.networkDemo_photoView);
        await(() -> image.getDrawable() != null);
        image.performClick();
        assertTrue(large.isFinishing());
    }

    @Test
    public void aVideoCommentPlays() throws Exception {
        Chat post = media.post(channel.ID, "title", "Surf", "message", "big waves", "type", 1);
        String video = upload("comment/surf.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        comment(post, "the ride", video);
        ItemActivity item = openItem(post);

        rowView(item, R.id.image_view).performClick();
        ContainerActivity player = next(item, ContainerActivity.class);
        Fragment shown = player.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof VideoFragment);
        assertTrue(((VideoFragment) shown).url.contains("surf.mp4"));
        assertNotNull(shown.getView().findViewById(R.id.video_view));
    }

    @Test
    public void aVideoThatCantBeDownloadedClosesThePlayer() throws Exception {
        Chat post = media.post(channel.ID, "title", "Dive", "message", "deep", "type", 1);
        comment(post, "the reef", media.backend.url("/s3/media/comment/gone.mp4"));
        ItemActivity item = openItem(post);

        rowView(item, R.id.image_view).performClick();
        final ContainerActivity player = next(item, ContainerActivity.class);
        await(() -> player.isFinishing());
    }

    @Test
    public void aFilePostOpensInTheBrowser() throws Exception {
        String file = upload("file/plan.pdf", "%PDF-1.4 plan".getBytes("UTF-8"));
        Chat post = media.post(channel.ID, "title", "Plan.pdf", "type", 4, "pageurl", file);
        ItemActivity item = openItem(post);

        rowView(item, R.id.title_view).performClick();
        BrowserActivity browser = next(item, BrowserActivity.class);
        final WebView web = findView(browser.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("plan.pdf"));
    }

    @Test
    public void theChannelsPlayAllRowPlaysItsPosts() throws Exception {
        Event stories = media.channel("Stories", "#iPlay=Play them all");
        String photo = upload("flash/cliff.jpg", picture());
        Chat first = media.post(stories.ID, "title", "Cliff", "type", 51, "fileurl", photo);
        Chat second = media.post(stories.ID, "title", "Cove", "type", 51, "fileurl", photo);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        open.putExtra("eventId", stories.ID);
        final EventTimelineActivity screen = Robolectric.buildActivity(EventTimelineActivity.class, open).setup().get();
        final TextView[] row = new TextView[1];
        await(() -> {
            RecyclerView list = screen.findViewById(R.id.list_view);
            if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() < 3) {
                return false;
            }
            list.measure(0, 0);
            list.layout(0, 0, 480, 3000);
            row[0] = MediaSupport.textView(list, "Play them all");
            return row[0] != null;
        });
        // the row's play button sits beside its text
        ViewGroup bar = (ViewGroup) row[0].getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AutoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new long[]{second.ID, first.ID}, intent.getLongArrayExtra("ids"));
        final AutoPlayActivity autoplay = Robolectric.buildActivity(AutoPlayActivity.class, intent).setup().get();
        await(() -> {
            ViewPager pager = autoplay.findViewById(R.id.pager_view);
            return pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
        });
    }
}
