package com.garmeren.android.activities;

import static com.garmeren.android.activities.LoginActivityTest.waitFor;
import static com.garmeren.android.testutil.MediaSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.maintab.MainTabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;

import java.util.List;


/**
 * Signs a user up, puts a post and a team membership on the backend, then opens the main screen
 * and checks its tabs, the home list and the teams drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestRule backendAndChat = LoginActivityTest.backendAndChat();

    @Test
    public void mainScreenShowsTabsChannelListsAndTheTeamsDrawer() throws Exception {
        // The returned intent is the one the main screen is started with below.
        Intent main = LoginActivityTest.signUp("cat@example.com", "secret3");
        // what the backend holds: a post in the home channel, and the user in the team "Activity"
        List<NameValue> post = NameValue.list();
        post.add(new NameValue("title", "Hello from Ann"));
        post.add(new NameValue("message", "First post"));
        // One slot per backend call. Each callback fills its own slot, so the wait below passes
        // only when both calls have answered.
        final boolean[] done = new boolean[2];
        ChatProxy.getInstance().chatApi(AppConfiguration.get().homeId, null, post, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                // The wait below passes only when ret is 1.
                done[0] = ret == 1;
            }
        });
        EventProxy.getInstance().command(AppConfiguration.get().activityId, ":+" + AppConfiguration.get().PROFILE_ID, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                done[1] = ret == 1;
            }
        });
        // Both writes must land before the main screen starts, or its first load may lack the post
        // or the team.
        assertTrue(waitFor(() -> done[0] && done[1]));

        final MainActivity home = LoginActivityTest.start(MainActivity.class, main);
        final MainTabLayout tabs = (MainTabLayout) home.findViewById(R.id.main_tab_layout);
        // Home, Discover, Activity and the user's own tab, around the post button
        assertTrue(waitFor(() -> tabs.getTabCount() == 4));
        final View content = home.findViewById(R.id.main_container_layout);
        assertTrue(waitFor(() -> withText(content, "Hello from Ann") != null));

        // the top bar's menu button opens the drawer with the teams
        assertTrue(waitFor(() -> content.findViewById(R.id.top_left_btn).getVisibility() == View.VISIBLE));
        content.findViewById(R.id.top_left_btn).performClick();
        final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.main_drawer_layout);
        final View teams = home.findViewById(R.id.main_drawer_container);
        // the drawer slides in as the screen is drawn frame after frame
        final View screen = home.getWindow().getDecorView();
        // The bitmap is sized to the window and made once, then reused on every poll.
        final Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing inside the poll means each check of the drawer follows a fresh frame.
        assertTrue(waitFor(() -> {
            screen.draw(new Canvas(frame));
            return drawer.isDrawerOpen(GravityCompat.START);
        }));
        assertTrue(waitFor(() -> withText(teams, "Home") != null && withText(teams, "Activity") != null));
        // The host user's UserID is the address used at sign-up.
        assertEquals("cat@example.com", com.garmeren.android.httpproxy.UserProxy.getInstance().getHostUser().UserID);
    }
}
