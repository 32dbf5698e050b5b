package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;


/**
 * The start of the app, played as the phone would: starts the backend replacement on a free port
 * of this machine and points the app's settings at it, opens the manifest's LAUNCHER activity, runs
 * the main looper as time goes by, follows each activity the app starts, and saves a picture of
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

    @Test
    public void start() throws Exception {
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
                    // the app's requests are answered on other threads
                    Thread.sleep(10);
                    if (!saved && t >= 1000) {
                        save(activity, new File(screens, n + "-" + type.getSimpleName() + ".png"));
                        saved = true;
                    }
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                if (!saved) {
                    save(activity, new File(screens, n + "-" + type.getSimpleName() + ".png"));
                }
            }
        } finally {
            backend.stop();
        }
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
