package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garmeren.android.testutil.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;


/**
 * The start of the app, played as the phone would: starts what the app talks to here (the IRC
 * server, unless it runs; the backend replacement on a free port, with the app's settings pointed
 * at it), opens the manifest's LAUNCHER activity, runs the main looper as time goes by (handing
 * started services their intents), follows each activity the app starts, and saves a picture of
 * each screen under target/screens/ (printing its class). It does none of the app's work.
 *
 * Run: mvn -q -B test -Dtest=Launch -DbuildDir=/tmp/mvn-launch
 * (not named like a test, so a plain "mvn test" leaves it alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    /** How long a screen may stay before the start is over (ms of the app's clock). */
    private static final long QUIET_MS = 15000;
    private static final int MAX_SCREENS = 10;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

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
            for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("screen " + n + ": " + type.getName());
                intent = null;
                boolean saved = false;
                for (long t = 0; t < QUIET_MS && intent == null; t += 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    runStartedServices();
                    // the app's requests are answered on other threads
                    Thread.sleep(10);
                    if (!saved && t >= 1000) {
                        save(activity, new File(screens, n + "-" + type.getSimpleName() + ".png"));
                        saved = true;
                    }
                    intent = nextScreen(activity);
                }
                if (!saved) {
                    save(activity, new File(screens, n + "-" + type.getSimpleName() + ".png"));
                }
            }
        } finally {
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            backend.stop();
        }
    }

    /**
     * The IRC server the chat talks to (build/ngircd.conf: irc.chat-service.example, which
     * build/hosts points here, port 6667), unless one runs already.
     */
    private static void startIrcServer() throws Exception {
        try (Socket probe = new Socket()) {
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
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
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

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}
