package com.garmeren.module.wepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.gram.GramPageAdapter;
import com.garmeren.module.wepro.activity.WeproEditActivity;
import com.garmeren.module.wepro.fragment.WeproProfileFragment;
import com.garmeren.module.wepro.fragment.WeproUserInfoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The wepro profile tab with a bio written in its editor, and a channel's posts
 * as gram cards.
 */
@RunWith(RobolectricTestRunner.class)
public class WeproAndGramTest {
    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("pro@example.com", "Wendy", "Pro");

    @Test
    public void aBioSavedInItsEditorShowsOnTheWeproProfile() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WeproEditActivity.go(home, WeproEditActivity.STYLE_BIO, AppConfiguration.get().PROFILE_ID, 0, 0);
        Intent intent = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        WeproEditActivity editor = Robolectric.buildActivity(WeproEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.bio_edit)).setText("Builds bridges");
        editor.findViewById(R.id.next_btn).performClick();
        TimelineBackend.await(editor::isFinishing);

        AppConfiguration.get().APP = "wepro";
        Fragment profile = CustomeProfileFactory.newInstance();
        assertTrue(profile instanceof WeproProfileFragment);
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, profile).commitNow();
        final RecyclerView list = (RecyclerView) profile.getView().findViewById(R.id.list_view);
        TimelineBackend.await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView content = (TextView) list.getChildAt(i).findViewById(R.id.wepro_item_content);
                if (content != null && "Builds bridges".contentEquals(content.getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theOwnUserInfoPageShowsItsList() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment info = WeproUserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        awaitList(info);
    }

    @Test
    public void theUserInfoPageComesBackFromTheBackStackWithItsList() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment info = WeproUserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        home.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment())
                .addToBackStack(null).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(home.getSupportFragmentManager().popBackStackImmediate());
        awaitList(info);
    }

    @Test
    public void aChannelsPostsAreItsGramCards() throws Exception {
        Event gram = backend.channel("Gram", "#timelineStyle=2", Event.STARTUP_QUIZ);
        final AtomicReference<Chat> photo = new AtomicReference<>();
        List<NameValue> post = NameValue.list();
        post.add(new NameValue("title", "Sunset"));
        post.add(new NameValue("type", 1));
        post.add(new NameValue("fileurl", "http://localhost/s3/media/flash/sunset.jpg"));
        ChatProxy.getInstance().chatApi(gram.ID, null, post, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                photo.set(chat);
            }
        });
        TimelineBackend.await(() -> photo.get() != null);

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new PageItemFragmentHelper(home, gram, 0, null, gram, null).getPagerItemFragmentHelper();
        assertTrue(page instanceof CardFragment);
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        final HVViewPager pager = (HVViewPager) page.getView().findViewById(R.id.pager_view);
        TimelineBackend.await(() -> pager.getAdapter().getCount() == 1);
        View card = ((GramPageAdapter) pager.getAdapter()).getCardViewAt(0);
        assertEquals("Sunset", ((TextView) card.findViewById(R.id.textView_gram_card_title)).getText().toString());
        assertEquals(HVViewPager.ORIENT_VERTICAL, pager.getSwipeOrient());
    }

    private static void awaitList(Fragment page) throws Exception {
        final RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list_view);
        TimelineBackend.await(() -> list.getAdapter().getItemCount() > 0);
    }
}
