package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.service.IMService;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.widget.maintab.MainTabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final TestRule backendAndChat = backendAndChat();

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Opens an activity the way the system does; closeAll destroys it after the test. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /**
     * For each test: the backend and the chat service that the app starts (the system creates it);
     * after the test, the screens opened are closed, the service and the backend stopped.
     */
    static TestRule backendAndChat() {
        return new ExternalResource() {
            private Backend backend;
            private ServiceController<IMService> chat;

            @Override
            protected void before() {
                backend = Backend.start();
                chat = Robolectric.buildService(IMService.class).create();
            }

            @Override
            protected void after() {
                closeAll();
                chat.destroy();
                backend.stop();
            }
        };
    }

    /**
     * Destroys the activities opened so far, as the system does with finished ones, so that none
     * is left listening on the app's bus.
     */
    static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // an activity that finished itself is gone already
            }
        }
        OPENED.clear();
    }

    /** Runs the main looper (and lets the request threads answer) until the condition holds, 20 s at most. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.call();
    }

    /**
     * The next screen the app started (Robolectric keeps one queue for the app); system requests
     * such as permissions are left out.
     */
    static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static LoginActivity open(int loginFlag) {
        return start(LoginActivity.class, new Intent().putExtra("login_flag", loginFlag));
    }

    static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The app's sign-up form through to the main screen; returns the main screen's intent. */
    static Intent signUp(String email, String password) throws Exception {
        final LoginActivity login = open(0);
        View form = shown(login).getView();
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        type(form, R.id.confirm_password_edit_box, password);
        type(form, R.id.firstname_edit_box, "Ann");
        type(form, R.id.lastname_edit_box, "Lee");
        form.findViewById(R.id.email_sign_in_button).performClick();
        // a new account fills in its profile first
        assertTrue(waitFor(() -> shown(login) instanceof CreateProfileFragment));
        shown(login).getView().findViewById(R.id.email_sign_in_button).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = nextScreen(login)) != null));
        assertTrue(login.isFinishing());
        closeAll(); // the system destroys the finished sign-up screen, so it leaves the bus
        return next[0];
    }

    @Test
    public void signUpSignOutAndSignInAgain() throws Exception {
        Intent main = signUp("ann@example.com", "secret1");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Long account = AppConfiguration.get().ACCOUNT_ID;
        assertNotNull(account);
        assertEquals("ann@example.com", UserProxy.getInstance().getHostUser().UserID);

        // sign out from the main screen (once it shows its channels): back to the welcome
        // screen, nobody signed in
        MainActivity home = start(MainActivity.class, main);
        final MainTabLayout tabs = (MainTabLayout) home.findViewById(R.id.main_tab_layout);
        assertTrue(waitFor(() -> tabs.getTabCount() > 0));
        ActivityHelper.logoutLocal(home);
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcome = nextScreen(home);
        assertEquals(LoginActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(-1, welcome.getIntExtra("login_flag", 0));
        assertTrue(home.isFinishing());
        assertNull(UserProxy.getInstance().getHostUser());

        // sign in with e-mail and password
        final LoginActivity login = open(1);
        assertTrue(shown(login) instanceof LoginFragment);
        type(shown(login).getView(), R.id.email, "ann@example.com");
        type(shown(login).getView(), R.id.password, "secret1");
        shown(login).getView().findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(waitFor(() -> UserProxy.getInstance().getHostUser() != null && shown(login) instanceof CreateProfileFragment));
        assertEquals(account, AppConfiguration.get().ACCOUNT_ID);
    }

    @Test
    public void wrongOrEmptyFieldsAreRefused() throws Exception {
        // an account that is not signed in
        signUp("bob@example.com", "secret2");
        LoginActivity welcome = open(-1);
        ActivityHelper.logoutLocal(welcome);
        assertEquals(LoginActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());
        final LoginActivity login = open(1);
        View form = shown(login).getView();
        EditText email = (EditText) form.findViewById(R.id.email);
        EditText password = (EditText) form.findViewById(R.id.password);
        View signIn = form.findViewById(R.id.email_sign_in_button);

        type(form, R.id.email, "bob");
        type(form, R.id.password, "secret2");
        signIn.performClick();
        assertNotNull(email.getError());

        type(form, R.id.email, "bob@example.com");
        type(form, R.id.password, "abc");
        signIn.performClick();
        assertNotNull(password.getError());

        // an empty id reads it from an NFC card instead
        type(form, R.id.email, "");
        type(form, R.id.password, "");
        signIn.performClick();
        assertEquals(NFCReadActivity.class.getName(), nextScreen(login).getComponent().getClassName());

        // the server refuses a wrong password: nobody is signed in and the screen stays
        type(form, R.id.email, "bob@example.com");
        type(form, R.id.password, "wrong-one");
        signIn.performClick();
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(UserProxy.getInstance().getHostUser());
        assertNull(nextScreen(login));
        assertTrue(shown(login) instanceof LoginFragment);
    }
}
