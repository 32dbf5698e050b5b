package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.fragments.RegisterFragment;
import com.garmeren.android.fragments.WelcomeFragment;
import com.garmeren.android.testutil.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;


/**
 * The start of the app, played as the phone and its user would: starts what the app talks to
 * here (the IRC server, unless it runs; the backend replacement on a free port, with the app's
 * settings pointed at it), opens the manifest's LAUNCHER activity, runs the main looper as time
 * goes by (handing started services their intents), follows each activity the app starts, and
 * saves a picture of each screen under target/screens/ (printing its class). Where the app waits
 * for its user, it does what a user does (USER: taps the buttons the screen shows, types an
 * e-mail and password into the sign-up form, turns to a tab, opens the drawer), and saves the
 * screen after each.
 * It does none of the app's work.
 *
 * Run: mvn -q -B test -Dtest=Launch -DbuildDir=/tmp/mvn-launch
 * (not named like a test, so a plain "mvn test" leaves it alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    /** How long the app may stay on a screen with nothing for its user to do (ms of its clock). */
    private static final long QUIET_MS = 15000;
    /** How long a screen is given to load and settle before its picture (ms of the app's clock). */
    private static final long SETTLE_MS = 4000;
    /**
     * A cap on the activities followed, so an app that keeps starting screens still ends the run.
     */
    private static final int MAX_SCREENS = 16;
    /**
     * Typed into the sign-up form's e-mail, password and confirmation fields.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts startCommand calls across all services; each call gets a new id, starting at 1.
     */
    private int startId;
    /**
     * Prefixes file names with the order the pictures were taken.
     */
    private int shots;

    /** What the user does, in order: each step waits for its screen, acts, and names the result. */
    private abstract static class Step {
        /**
         * Names the picture saved after act, and is printed when the step is taken.
         */
        final String after;

        Step(String after) {
            this.after = after;
        }

        /**
         * True once the screen is ready for this step; asked again and again while time passes.
         */
        abstract boolean on(Activity activity);

        abstract void act(Activity activity);
    }

    private static final Step[] USER = {
            // the welcome screen: "More", for the ways to sign in
            new Step("ways-to-sign-in") {
                boolean on(Activity activity) {
                    // Waits until no dialog is open, so the tap reaches the welcome screen and not
                    // something over it.
                    return shown(activity) instanceof WelcomeFragment && dialog() == null
                            && withText(activity.getWindow().getDecorView(), activity.getString(R.string.more)) != null;
                }

                void act(Activity activity) {
                    tap(withText(activity.getWindow().getDecorView(), activity.getString(R.string.more)));
                }
            },
            // "Log in with ID"
            new Step("sign-in") {
                boolean on(Activity activity) {
                    // The dialog that "More" opens lists the ways to sign in; this waits until it
                    // has the line.
                    return option(activity.getString(R.string.login_with, "ID")) >= 0;
                }

                void act(Activity activity) {
                    ListView list = listOf(dialog().getWindow().getDecorView());
                    int item = option(activity.getString(R.string.login_with, "ID"));
                    // getChildAt counts only the rows laid out, so the list position is shifted by
                    // the first visible one; position and id are passed as the list itself would
                    // pass them.
                    list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, list.getItemIdAtPosition(item));
                }
            },
            // no account yet: "Sign up"
            tapping("sign-up", LoginFragment.class, R.id.signupBtn),
            new Step("sign-up-filled") {
                boolean on(Activity activity) {
                    return shown(activity) instanceof RegisterFragment;
                }

                void act(Activity activity) {
                    // Fills the fields but sends nothing; the next step taps the button.
                    View form = shown(activity).getView();
                    ((EditText) form.findViewById(R.id.email)).setText(EMAIL);
                    ((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
                    ((EditText) form.findViewById(R.id.confirm_password_edit_box)).setText(PASSWORD);
                    ((EditText) form.findViewById(R.id.firstname_edit_box)).setText("Ann");
                    ((EditText) form.findViewById(R.id.lastname_edit_box)).setText("Lee");
                }
            },
            // the form's own sign-up button
            tapping("profile", RegisterFragment.class, R.id.email_sign_in_button),
            // the new account's profile, as filled in: go on
            tapping("done", CreateProfileFragment.class, R.id.email_sign_in_button),
            // the main screen's second tab: the channels to look into
            tappingMain("discover", window -> withText(window, "Discover")),
            // the top bar's menu button: the drawer with the teams
            tappingMain("drawer", window -> shownWithId(window, R.id.top_left_btn)),
    };

    /** The step that, while this fragment is shown, taps its button. */
    private static Step tapping(String after, Class<? extends Fragment> fragment, int button) {
        return new Step(after) {
            boolean on(Activity activity) {
                // isInstance is false for null, so with no fragment shown the step waits.
                return fragment.isInstance(shown(activity));
            }

            void act(Activity activity) {
                shown(activity).getView().findViewById(button).performClick();
            }
        };
    }

    /** The step that, on the main screen, taps the view that find picks from its window. */
    private static Step tappingMain(String after, Function<View, View> find) {
        return new Step(after) {
            boolean on(Activity activity) {
                return activity instanceof MainActivity && find.apply(activity.getWindow().getDecorView()) != null;
            }

            void act(Activity activity) {
                tap(find.apply(activity.getWindow().getDecorView()));
            }
        };
    }

    @Test
    public void start() throws Exception {
        startIrcServer();
        Backend backend = Backend.start();
        try {
            System.out.println("backend on localhost:" + backend.port());
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            File screens = new File("target/screens");
            screens.mkdirs();
            // Pictures of an earlier run are removed so the numbering starts at 1; listFiles gives
            // null if the folder could not be made.
            File[] old = screens.listFiles((dir, name) -> name.endsWith(".png"));
            for (File file : old == null ? new File[0] : old) {
                file.delete();
            }
            int next = 0;
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() creates, starts and resumes the activity and lays it out; the previous
                // activity is left as it was and no longer watched.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("screen " + n + ": " + type.getName());
                intent = run(activity, SETTLE_MS);
                // The first picture of a screen has no step name.
                save(activity, screens, null);
                while (intent == null) {
                    // next carries across screens, so the user's steps go on where the last screen
                    // left off.
                    Step step = next < USER.length ? USER[next] : null;
                    // Waits in 100 ms ticks until the step's screen is ready, an activity starts,
                    // or QUIET_MS passes; with no step left it waits the full time for the app to
                    // move on.
                    for (long t = 0; intent == null && t < QUIET_MS && (step == null || !step.on(activity)); t += 100) {
                        intent = tick(activity);
                    }
                    // A new activity goes to the outer loop; a step that never became ready ends
                    // this screen, and with intent still null the outer loop stops too.
                    if (intent != null || step == null || !step.on(activity)) {
                        break;
                    }
                    System.out.println("  the user: " + step.after);
                    step.act(activity);
                    next++;
                    intent = run(activity, SETTLE_MS);
                    // If act started an activity, its picture is taken as the next screen instead.
                    if (intent == null) {
                        save(activity, screens, step.after);
                    }
                }
            }
        } finally {
            // Services are destroyed before the backend stops, even when the run fails.
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            backend.stop();
        }
    }

    /** Lets the app run for this long (ms of its clock); the activity it starts meanwhile, if any. */
    private Intent run(Activity activity, long ms) throws Exception {
        Intent intent = null;
        // Stops at the first started activity, so the rest of ms is not spent on the old screen.
        for (long t = 0; t < ms && intent == null; t += 100) {
            intent = tick(activity);
        }
        return intent;
    }

    /**
     * 100 ms of the app's clock: the main looper, the started services, a frame drawn (animations
     * such as the drawer's move on as frames are drawn), a moment for the app's requests, which are
     * answered on other threads.
     */
    private Intent tick(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        runStartedServices();
        View screen = activity.getWindow().getDecorView();
        // Before the first layout the window has no size, and a bitmap of size zero would throw.
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // Real time for the backend's and the app's other threads; idleFor moves only the looper's
        // clock.
        Thread.sleep(30);
        return nextScreen(activity);
    }

    /** The fragment a screen of the app shows in its container (the sign-in screens), if any. */
    private static Fragment shown(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        // Null when nothing sits in R.id.container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The dialog shown over the screen, if any. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Which line of the shown dialog's list reads this, or -1. */
    private static int option(String text) {
        ListView list = dialog() == null ? null : listOf(dialog().getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // Compared with the item's string form, so a list of plain strings matches by its
            // text.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static ListView listOf(View view) {
        // Depth-first: the first ListView found in the tree.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listOf(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** A tap on a view: it goes to the view, or to the nearest one around it that takes taps. */
    private static void tap(View view) {
        // Climbs at most to the window's root; if nothing on the way takes taps, the root gets the
        // click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown view of this id, or null. */
    private static View shownWithId(View view, int id) {
        return shownWhere(view, v -> v.getId() == id);
    }

    /** The shown view whose text is this, or null. */
    private static View withText(View view, String text) {
        // contentEquals compares styled text by its characters alone.
        return shownWhere(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first shown view (this one or one inside it) that matches, or null. */
    private static View shownWhere(View view, Predicate<View> match) {
        // isShown is also false inside a hidden parent, so a hidden subtree is not searched.
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownWhere(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The IRC server the chat talks to (build/ngircd.conf: irc.chat-service.example, which
     * build/hosts points here, port 6667), unless one runs already.
     */
    private static void startIrcServer() throws Exception {
        try (Socket probe = new Socket()) {
            // Anything listening on 6667 within 300 ms counts as the server already running.
            probe.connect(new InetSocketAddress("127.0.0.1", 6667), 300);
            return;
        } catch (Exception notRunning) {
            // start it below
        }
        File ngircd = new File("/usr/sbin/ngircd");
        if (ngircd.canExecute()) {
            new ProcessBuilder(ngircd.getPath(), "-f", "build/ngircd.conf").inheritIO().start().waitFor();
            System.out.println("IRC server started (build/ngircd.conf)");
        } else {
            // The run goes on without it.
            System.out.println("no ngircd here: the chat has no server");
        }
    }

    /** Hands the intents of startService to their services, as the system does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // One instance per service class, created on its first intent and kept for the
                // whole run, as the system keeps a running service.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // The start id goes up across all services, never reused.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The next activity the app started; what the app asks of the system (its permission dialog)
     * is no screen of the app and is passed over.
     */
    private static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The screen as the phone shows it (with a dialog over it, dimmed behind), as a PNG. */
    private void save(Activity activity, File dir, String what) throws Exception {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow().getDecorView().getWidth() > 0) {
            View over = dialog.getWindow().getDecorView();
            // Dims the whole screen behind the dialog with black at about 60 % alpha.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: a 300 px wide dialog on the 720 px screen (360dp at xhdpi) is
            // drawn from x = 210.
            canvas.translate((view.getWidth() - over.getWidth()) / 2f, (view.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
            canvas.restore();
        }
        // For example 3-MainActivity-discover.png; the first picture of a screen has no step part.
        File file = new File(dir, ++shots + "-" + activity.getClass().getSimpleName() + (what == null ? "" : "-" + what) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}
