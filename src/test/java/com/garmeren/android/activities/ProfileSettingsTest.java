package com.garmeren.android.activities;

import static com.garmeren.android.testutil.MediaSupport.shows;
import static com.garmeren.android.TimelineBackend.await;
import static com.garmeren.android.testutil.MediaSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.fragments.MoreFragment;
import com.garmeren.android.fragments.PrivacyFragment;
import com.garmeren.android.fragments.ProfileUpdateFragment;
import com.garmeren.android.fragments.RequestVerifyFragment;
import com.garmeren.android.fragments.SettingFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.widget.maintab.MainTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A user's profile (ActivityHelper.goProfile: UserInfoActivity, UserInfoFragment and its head):
 * following and reporting someone else; on one's own profile the verify row (the verification
 * centre and its request form) and the settings button (MoreFragment): edit the profile, change
 * the password, the settings screen with its terms page, and logging out; and the avatar changed
 * on one's profile opened by me:// from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    private MediaSupport media;
    private User bob;
    private User ann;

    @Before
    public void setUp() throws Exception {
        // Two accounts are signed up before each test. The tests treat Ann as the user (her
        // profile is their own), so she signs up after Bob.
        media = MediaSupport.start();
        bob = media.signUp("bob@example.com", "Bob", "Stone");
        ann = media.signUp("ann@example.com", "Ann", "Lee");
    }

    @After
    public void tearDown() throws Exception {
        // Signs out as well as stopping, so the next test starts with no host user.
        media.signOutAndStop();
    }

    /**
     * Opens the profile from a bare activity through ActivityHelper.goProfile, as the app's own
     * screens do.
     */
    private UserInfoActivity profileOf(long accountId) throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goProfile(home, accountId);
        return shownProfile(home);
    }

    /** The profile screen that the activity opened, once its head shows the name. */
    private UserInfoActivity shownProfile(Activity from) throws Exception {
        // The head binds only after the profile loads. Until then the name view can exist but be
        // hidden or empty.
        final UserInfoActivity profile = next(from, UserInfoActivity.class);
        await(() -> profile.findViewById(R.id.user_name_view) != null && profile.findViewById(R.id.user_name_view).isShown()
                && !((TextView) profile.findViewById(R.id.user_name_view)).getText().toString().isEmpty());
        return profile;
    }

    /**
     * Fails here if the started screen is not cls, rather than later at a cast.
     * getNextStartedActivity consumes the intent, so each started screen can be taken only once.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Fragment shown(Activity activity) {
        // Only for support-library activities: the cast fails on any other kind.
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The last row of a list that shows the text (laid out first): the item under a group of the same name. */
    private View row(final RecyclerView list, final String text) throws Exception {
        // The match is kept in an array because the lambda cannot assign a local.
        final View[] found = new View[1];
        await(() -> {
            // Without a size the list binds no children under Robolectric. The layout runs on
            // every pass because rows arrive as the data loads. The 5000-pixel height binds every
            // row at once.
            list.measure(0, 0);
            list.layout(0, 0, 480, 5000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    // A later match overwrites an earlier one, so a group header that shows the
                    // same text is passed over for the item under it.
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void followAndReportSomeoneElse() throws Exception {
        final UserInfoActivity profile = profileOf(bob.ID);
        assertEquals("Bob Stone", ((TextView) profile.findViewById(R.id.user_name_view)).getText().toString());

        final TextView follow = profile.findViewById(R.id.follow_button);
        follow.performClick();
        // The follow takes effect only once confirmed. The selected state of the button is what
        // marks it followed.
        TimelineBackend.confirm();
        await(follow::isSelected);

        profile.findViewById(R.id.option_menu_btn).performClick();
        android.support.v7.app.AlertDialog choices = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first choice of the option menu reports the user.
        choices.getListView().performItemClick(null, 0, 0);
        await(() -> {
            // The report is seen only as a chat in the reportEventId channel with a ReferenceID
            // and Type 11.
            for (Chat chat : media.chatsIn(AppConfiguration.get().reportEventId)) {
                if (chat.ReferenceID != null && chat.Type == 11) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Ann follows Bob from his profile, leaves and visits again: he shows followed, and a tap unfollows him. */
    @Test
    public void aFollowedUserShowsFollowedOnTheNextVisitAndATapUnfollows() throws Exception {
        UserInfoActivity first = profileOf(bob.ID);
        first.findViewById(R.id.follow_button).performClick();
        TimelineBackend.confirm();
        await(first.findViewById(R.id.follow_button)::isSelected);
        first.finish();
        DaoCore.clearCache(); // a later visit: the profile's ten-minute cache has run out

        final TextView follow = profileOf(bob.ID).findViewById(R.id.follow_button);
        // The followed state comes back from the backend on the new visit, not from the earlier
        // activity.
        assertTrue(follow.isSelected());
        follow.performClick();
        TimelineBackend.confirm();
        await(() -> !follow.isSelected());
        // Read from the backend, so this checks that the unfollow reached it and not just the
        // button.
        assertEquals(0, com.garmeren.android.testutil.Backend.profile(TimelineBackend::await, bob.ID).TotalFollower.intValue());
    }

    /** Ann shares her profile from its head, then opens it again by me://: its rows bind. */
    @Test
    public void theOwnProfileOpensAgainAfterSharingIt() throws Exception {
        UserInfoActivity profile = profileOf(ann.ID);
        profile.findViewById(R.id.share_btn).performClick();
        await(() -> shadowOf(profile).getNextStartedActivity() != null); // the share sheet, once the share is posted
        ActivityHelper.executeActionCommand(profile, null, "me://");
        UserInfoActivity again = shownProfile(profile);
        // row times out if the verify row never binds.
        row(again.findViewById(R.id.list_view), again.getString(R.string.verify));
    }

    @Test
    public void applyForVerification() throws Exception {
        long verify = AppConfiguration.get().verifyId;
        UserInfoActivity profile = profileOf(ann.ID);
        RecyclerView list = profile.findViewById(R.id.list_view);
        row(list, profile.getString(R.string.verify)).performClick();

        VerifyCenterActivity center = next(profile, VerifyCenterActivity.class);
        center.findViewById(R.id.actionbar_recommond_btn).performClick();
        final VerifyCenterActivity apply = next(center, VerifyCenterActivity.class);
        RequestVerifyFragment form = (RequestVerifyFragment) shown(apply);

        // a name is required
        shadowOf(apply).clickMenuItem(R.id.action_done);
        assertEquals(apply.getString(R.string.tip_name_not_null), ShadowToast.getTextOfLatestToast());
        // A refused form posts nothing to the verify channel.
        assertTrue(media.chatsIn(verify).isEmpty());

        ((EditText) form.getView().findViewById(R.id.name_edit_box)).setText("Ann Lee");
        ((EditText) form.getView().findViewById(R.id.identity_edit_box)).setText("ID 4411");
        ((EditText) form.getView().findViewById(R.id.phone_edit_box)).setText("555 0101");
        shadowOf(apply).clickMenuItem(R.id.action_done);
        // The screen finishes only after the request is posted.
        await(apply::isFinishing);
        List<Chat> requests = media.chatsIn(verify);
        // Exactly one request, of Type 20, titled from the name that was typed.
        assertEquals(1, requests.size());
        assertEquals(20, requests.get(0).Type.intValue());
        assertTrue(requests.get(0).Title.startsWith("Ann Lee"));
    }

    /** One's own profile shows the module rows (profileMenuId) and one's own (profileMeId); a row opens its channel. */
    @Test
    public void ownProfileMenuRowsOpenTheirChannels() throws Exception {
        UserInfoActivity profile = profileOf(ann.ID);
        RecyclerView list = profile.findViewById(R.id.list_view);
        // Checked only for presence. Favorites is the row that is opened.
        row(list, "Diamonds");
        row(list, "Favorites").performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), open.getComponent().getClassName());
        // The channel id that the Favorites row is expected to carry.
        assertEquals(138529L, open.getLongExtra("eventId", 0));
    }

    @Test
    public void theAvatarChangedOnTheProfileOpenedByMeBeforeTheMeTabShows() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainTabLayout tabs = main.get().findViewById(R.id.main_tab_layout);
        await(() -> tabs.getTabCount() == 4); // the Me tab's profile is added, hidden
        ActivityHelper.executeActionCommand(main.get(), null, "me://");
        UserInfoActivity profile = shownProfile(main.get());
        profile.findViewById(R.id.head_icon_view).performClick();
        TimelineBackend.confirm();
        final CropImageActivity crop = next(profile, CropImageActivity.class);
        // The crop screen asks for a picture first. It is answered with a 64×48 picture made for
        // the test.
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        String photo = TimelineBackend.picture("me.jpg", 64, 48).getAbsolutePath();
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo}));
        shadowOf(crop).clickMenuItem(R.id.action_done);
        // The screen finishes only once done has gone through.
        await(crop::isFinishing);
        // Destroying main keeps its tabs and services from running into the next test.
        main.destroy();
    }

    @Test
    public void settingsEditProfileChangePasswordAndLogOut() throws Exception {
        // The terms page points at the test backend, so the loaded URL can be checked by name.
        AppConfiguration.get().terms = media.backend.url("/s3/media/terms.html");
        UserInfoActivity profile = profileOf(ann.ID);
        profile.findViewById(R.id.setting_btn).performClick();
        ContainerActivity more = next(profile, ContainerActivity.class);
        assertTrue(shown(more) instanceof MoreFragment);
        RecyclerView menu = more.findViewById(R.id.menu_view);

        // edit the profile
        row(menu, more.getString(R.string.change_userinfo)).performClick();
        final ContainerActivity edit = next(more, ContainerActivity.class);
        assertTrue(shown(edit) instanceof ProfileUpdateFragment);
        final EditText first = edit.findViewById(R.id.firstname_edit_box);
        // The form loads Ann's current name later. Waiting for it keeps the loaded value from
        // replacing the edit.
        await(() -> "Ann".equals(first.getText().toString()));
        first.setText("Annie");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        await(edit::isFinishing);
        // Checked against the backend by signing in again, still with the old password.
        assertEquals("Annie", signIn("ann@example.com", "secret1").FirstName);

        // change the password: a short one is refused, then it is changed
        row(menu, more.getString(R.string.change_password)).performClick();
        final ContainerActivity password = next(more, ContainerActivity.class);
        ((EditText) password.findViewById(R.id.old_password_edit_box)).setText("secret1");
        ((EditText) password.findViewById(R.id.new_password_edit_box)).setText("short");
        ((EditText) password.findViewById(R.id.confirm_password_edit_box)).setText("short");
        shadowOf(password).clickMenuItem(R.id.action_done);
        // A five-letter password is refused with a toast, before anything is sent.
        assertEquals(password.getString(R.string.error_new_password_more_than_7), ShadowToast.getTextOfLatestToast());
        ((EditText) password.findViewById(R.id.new_password_edit_box)).setText("lighthouse9");
        ((EditText) password.findViewById(R.id.confirm_password_edit_box)).setText("lighthouse9");
        shadowOf(password).clickMenuItem(R.id.action_done);
        await(() -> {
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            return done != null && done.isShowing() && shadowOf(done).getMessage() != null
                    && password.getString(R.string.update_new_password_success).equals(shadowOf(done).getMessage().toString());
        });
        // The dialog's positive button closes the screen. The looper is idled so the dismissal
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(password.isFinishing());
        // The new password signs in to the same account.
        assertEquals(ann.ID, signIn("ann@example.com", "lighthouse9").ID);

        // the settings screen and its terms page
        row(menu, more.getString(R.string.action_settings)).performClick();
        ContainerActivity settings = next(more, ContainerActivity.class);
        assertTrue(shown(settings) instanceof SettingFragment);
        settings.findViewById(R.id.terms_service_btn).performClick();
        // Idling commits the fragment transaction that the terms button started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(settings) instanceof PrivacyFragment);
        WebView page = findView(shown(settings).getView(), WebView.class);
        assertNotNull(page);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("terms.html"));

        // log out: back to the sign-in screen, signed out
        row(menu, more.getString(R.string.log_out)).performClick();
        TimelineBackend.confirm();
        Intent login = shadowOf(more).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Signed out means no host user and no GID.
        assertNull(UserProxy.getInstance().getHostUser());
        assertNull(AppConfiguration.get().GID);
    }

    /** Ann follows Bob: Bob's followers count opens the list of them, Ann's following count the list of whom she follows. */
    @Test
    public void followersAndFollowingListThePeople() throws Exception {
        final AtomicReference<Boolean> followed = new AtomicReference<>();
        // confirmFollow takes the profile's ID, not the account ID.
        long bobsProfile = com.garmeren.android.testutil.Backend.profile(TimelineBackend::await, bob.ID).ID;
        UserProxy.getInstance().confirmFollow(bobsProfile, true, new com.garmeren.android.httpproxy.callback.BaseCallback() {
            @Override
            public void callback() {
                followed.set(ret == 1);
            }
        });
        // The follow is set up through the proxy, so both lists have someone to show.
        await(() -> Boolean.TRUE.equals(followed.get()));

        UserInfoActivity profile = profileOf(bob.ID);
        profile.findViewById(R.id.follower_count_view).performClick();
        awaitListShows(next(profile, EventTimelineActivity.class), "Ann Lee");
        UserInfoActivity own = profileOf(ann.ID);
        // Checks the head before the following count is tapped.
        assertHeadOnFirstScreen(own);
        own.findViewById(R.id.following_count_view).performClick();
        awaitListShows(next(own, EventTimelineActivity.class), "Bob Stone");
    }

    /** The head's avatar, name, ID, counts with their labels and shown buttons (each with its image) lie wholly on the first screen. */
    private static void assertHeadOnFirstScreen(Activity profile) {
        // The head is the first child of the profile's list.
        View head = ((RecyclerView) profile.findViewById(R.id.list_view)).getChildAt(0);
        assertEquals(profile.getString(R.string.follower), ((TextView) head.findViewById(R.id.follower_tag_view)).getText().toString());
        assertEquals(profile.getString(R.string.following), ((TextView) head.findViewById(R.id.following_tag_view)).getText().toString());
        int screen = profile.getResources().getDisplayMetrics().heightPixels;
        Rect seen = new Rect();
        for (int id : new int[]{R.id.head_icon_view, R.id.user_name_view, R.id.user_id_view, R.id.follower_count_view, R.id.follower_tag_view,
                R.id.following_count_view, R.id.following_tag_view, R.id.back_btn, R.id.share_btn, R.id.setting_btn, R.id.story_btn, R.id.recommond_btn, R.id.qr_btn, R.id.option_menu_btn}) {
            View view = head.findViewById(id);
            // The back, share and settings buttons must be shown. The other views are checked only
            // when shown.
            if (id == R.id.back_btn || id == R.id.share_btn || id == R.id.setting_btn || view.isShown()) {
                // Wholly on screen: the visible part is as tall as the view, and it ends above the
                // screen height.
                assertTrue(view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight() && seen.bottom <= screen);
            }
            // Every image view but the avatar must have its image set.
            if (id != R.id.head_icon_view && view instanceof ImageView) {
                assertNotNull(((ImageView) view).getDrawable());
            }
        }
        assertNotNull(head.findViewById(R.id.back_btn).getBackground());
    }

    /** Waits for the screen's list to show the text (laid out as it loads). */
    private static void awaitListShows(final Activity screen, final String text) throws Exception {
        await(() -> {
            // The list is looked up on each pass because it may only appear once the screen loads.
            RecyclerView list = findView(screen.getWindow().getDecorView(), RecyclerView.class);
            if (list != null) {
                list.measure(0, 0);
                list.layout(0, 0, 480, 1600);
            }
            return list != null && shows(list, text);
        });
    }

    /** Signs in as the sign-in screen does; the account as the backend returns it. */
    private User signIn(String email, String password) throws Exception {
        final AtomicReference<User> got = new AtomicReference<>();
        // Only a reply with ret 1 and a host sets got. A failed sign-in leaves it null and the
        // wait times out.
        UserProxy.getInstance().login(email, password, null, null, "1", null, null, new LoginCallback() {
            @Override
            public void callback(User host, String fname, String lname, String iconurl) {
                if (ret == 1 && host != null) {
                    // Saved as the sign-in screen saves it.
                    host.save();
                    got.set(host);
                }
            }
        });
        await(() -> got.get() != null);
        return got.get();
    }
}
