package com.garmeren.module.team;

import static com.garmeren.android.testutil.MediaSupport.withText;
import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Teams: the drawer's create button makes a team (CreateTeamTask: its chat, stream and bot
 * channels, the team with the host in it) and the drawer switches to it; the team's addMember://
 * action finds a profile and adds it, removeMember:// leaves the team. Choosing a team in the main
 * screen's drawer makes it the current team and puts its channels on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void createATeamFromTheDrawerThenAddAndRemoveMembers() throws Exception {
        mb.signUp("bea@example.com", "Bea");
        // Bea's profile is read while she is signed in, because Tom's sign-up then becomes the
        // current account.
        Event bea = mb.profile(AppConfiguration.get().ACCOUNT_ID);
        mb.signUp("tom@example.com", "Tom");
        Long tom = AppConfiguration.get().PROFILE_ID;
        AppConfiguration.get().ltMenu = 6L;

        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DrawerMenuFragment drawer = new DrawerMenuFragment();
        // commitNow makes the drawer's view exist at once for the click below.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, drawer).commitNow();
        final List<Event> selected = new ArrayList<>();
        // An Otto subscriber collects each team the drawer selects.
        Object selection = new Object() {
            @Subscribe
            public void whenSelected(com.garmeren.android.events.DrawerMenuItemSelectedEvent event) {
                selected.add(event.event);
            }
        };
        EventBus.getBus().register(selection);
        // The click is retried until it starts an activity. performClick returns false while no
        // listener is attached yet.
        await(() -> drawer.getView().findViewById(R.id.add_team_btn).performClick()
                && shadowOf(main).peekNextStartedActivity() != null);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateTeamActivity.class.getName(), create.getComponent().getClassName());

        CreateTeamActivity form = Robolectric.buildActivity(CreateTeamActivity.class, create).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Rowing club");
        menu(form, R.id.action_done);
        await(form::isFinishing);
        // Once the team is created, the drawer selects it and posts the selection on the bus.
        await(() -> !selected.isEmpty());
        Event team = selected.get(0);
        assertEquals("Rowing club", team.DeviceName);
        assertEquals(Integer.valueOf(35), team.StartUp);
        // The team's action is the add-member command.
        assertTrue(team.getTransferInfo("rtAct").startsWith("addMember://"));
        for (String channel : new String[]{"TeamChatId", "TeamStreamId", "TeamBotId"}) {
            // Each channel ID is kept as text in the team's transfer info. Long.valueOf throws if
            // the entry is missing.
            final Long id = Long.valueOf(team.getTransferInfo(channel));
            await(() -> team.ID.equals(mb.getEvent(id).OriginalID)); // pointed back at the team in the background
        }
        // Tom, the creator, is a member of the new team.
        assertTrue(members(team).contains(tom));

        // The team is the current one; its add action finds Bea and adds her.
        CacheMap.setPreTeamId(main, team.ID);
        ActivityHelper.executeActionCommand(main, team, "addMember://");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        SelectProfileActivity search = Robolectric.buildActivity(SelectProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText box = firstEditText(search);
        box.setText("Bea");
        // The search runs on the editor's search action, not on typing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.list_view);
        // Waits until results exist and a row is laid out, so getChildAt(0) is not null.
        await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // The first result is taken to be Bea.
        list.getChildAt(0).performClick();
        await(search::isFinishing);
        assertTrue(members(team).contains(bea.ID));

        // Tom leaves the team.
        ActivityHelper.executeActionCommand(main, team, "removeMember://");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !members(team).contains(tom));
        // Reached only when every step above passed.
        EventBus.getBus().unregister(selection);
    }

    @Test
    public void choosingATeamInTheDrawerPutsItOnTheMainScreen() throws Exception {
        mb.signUp("ray@example.com", "Ray");
        Event team = mb.event("title", "Rowing club");
        final AtomicReference<Integer> joined = new AtomicReference<>();
        // ":+" followed by a profile ID adds that profile to the team. The callback's return value
        // only signals completion.
        EventProxy.getInstance().command(team.ID, ":+" + AppConfiguration.get().PROFILE_ID, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                joined.set(ret);
            }
        });
        await(() -> joined.get() != null);
        // A post gives the team's content a line of text to look for once it is shown.
        mb.post(team.ID, "title", "Practice at six", "message", "On the river");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View content = main.findViewById(R.id.main_container_layout);
        RecyclerView teams = (RecyclerView) main.findViewById(R.id.main_drawer_container).findViewById(R.id.list_view);
        // Waits for the home screen, the team's drawer row, and the first load of every channel
        // list shown.
        await(() -> withText(content, "Home") != null && withText(teams, "Rowing club") != null && loaded(content));
        View row = withText(teams, "Rowing club");
        // Climbs from the matched text to the row that is a direct child of the list, which is
        // where the click is handled.
        while (row.getParent() != teams) {
            row = (View) row.getParent();
        }
        row.performClick();
        await(() -> withText(content, "Practice at six") != null);
        assertTrue(withText(content, "Rowing club") != null);
        // The chosen team is stored as the current team.
        assertEquals(team.ID, CacheMap.getPreTeamId(main));
        controller.destroy();
    }

    /** Whether each shown channel list under the view has had its first load (the list's background is set then). */
    private static boolean loaded(View view) {
        if (view instanceof RecyclerView && view.getId() == R.id.list_view) {
            // A hidden list counts as loaded, so only visible lists hold the wait.
            return !view.isShown() || view.getBackground() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!loaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the IDs of the events listed under the team, which are its members.
     */
    private List<Long> members(Event team) throws Exception {
        final AtomicReference<List<Long>> found = new AtomicReference<>();
        EventProxy.getInstance().command(team.ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                List<Long> ids = new ArrayList<>();
                for (Event event : events) {
                    ids.add(event.ID);
                }
                found.set(ids);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /**
     * Assumes the search box is the first child of the activity layout's root, and throws if the
     * layout differs.
     */
    private static EditText firstEditText(SelectProfileActivity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        android.view.ViewGroup root = (android.view.ViewGroup) content.getChildAt(0);
        return (EditText) root.getChildAt(0);
    }
}
