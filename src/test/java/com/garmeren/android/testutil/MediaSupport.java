package com.garmeren.android.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;
import com.squareup.otto.Subscribe;

import io.kickflip.sdk.event.FinishBroadcastEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * For the media tests: the backend replacement with a signed-up user, waiting on the main looper,
 * and the system's part for services (started services get their intents, bound ones connect).
 */
public final class MediaSupport {
    public final Backend backend;
    public User user;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    /** The screens opened since start (the app's activities keep bus registrations and threads until destroyed). */
    private final List<Activity> activities = new ArrayList<>();

    private MediaSupport(Backend backend) {
        this.backend = backend;
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    public static MediaSupport start() {
        return new MediaSupport(Backend.start());
    }

    /**
     * start for the live screens: on an ARM phone (the live player's decoder runs on it), with the
     * account signed up and the music player bindable (the live screen's music bar binds it).
     */
    public static MediaSupport startLive(String email, String first, String last) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        MediaSupport media = start();
        media.signUp(email, first, last);
        media.bindable(LocalMusicPlayService.class);
        return media;
    }

    /**
     * Closes the screens still open and ends the services (the chat leaves the IRC server as
     * IMService goes), then the backend; waits for the app's IRC connections to close, so that
     * no screen, bus registration, sync thread or connection is left for the next test.
     */
    public void stop() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isDestroyed()) {
                try {
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        activities.clear();
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        backend.stop();
        long end = System.currentTimeMillis() + 5000;
        while (ircReaders() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals("IRC connections left open", 0, ircReaders());
    }

    /** Signing up connected the chat: it leaves the IRC server as signing out does, then all stops. */
    public void signOutAndStop() throws Exception {
        IMService.disconnect(RuntimeEnvironment.getApplication());
        runStartedServices();
        stop();
    }

    private static int ircReaders() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("irc-reader".equals(thread.getName()) && thread.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** Runs the main looper (and the started services) until the condition holds, at most 15 s. */
    public void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** The recorder's start button does nothing until the channel has loaded: tapped until it starts, once. */
    public static void tapStart(Backend.Waiter waiter, final HLSRecorderActivity screen) throws Exception {
        final AtomicBoolean started = new AtomicBoolean();
        Object startSeen = new Object() {
            @Subscribe
            public void on(StartBroadcastEvent event) {
                started.set(true);
            }
        };
        EventBus.getBus().register(startSeen);
        waiter.await(() -> {
            if (!started.get()) {
                screen.findViewById(R.id.start_broadcast_btn).performClick();
            }
            return started.get();
        });
        EventBus.getBus().unregister(startSeen);
    }

    /**
     * Back stops the HLS recording; waits until its upload has ended: it completes twice (when the
     * broadcaster ends and when the -vod.m3u8 playlist's chat update returns), each on the main
     * looper, so the screen may be closed after this and not before.
     */
    public static void stopUploaded(Backend.Waiter waiter, HLSRecorderActivity screen) throws Exception {
        final AtomicInteger completed = new AtomicInteger();
        Object finishSeen = new Object() {
            @Subscribe
            public void on(FinishBroadcastEvent event) {
                completed.incrementAndGet();
            }
        };
        EventBus.getBus().register(finishSeen);
        screen.onBackPressed();
        waiter.await(() -> completed.get() == 2);
        EventBus.getBus().unregister(finishSeen);
    }

    /** Hands the intents of startService to their services, as the system does. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Waits for the app's chat (IMService) to be on the IRC server, connecting it if it isn't. */
    public void connectChat() throws Exception {
        if (!IMService.isConnected()) {
            IMService.connect(RuntimeEnvironment.getApplication());
        }
        await(IMService::isConnected);
    }

    /** The running service of this class, created if it isn't. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService reach this service (its onBind binder), as the system does. */
    public <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    /** Signs up a new account the way the sign-in screen does and makes it the current user. */
    public User signUp(String email, String first, String last) throws Exception {
        user = Backend.signUp(this::await, email, first, last);
        // as signing in does: the chat comes back under the new account
        service(IMService.class);
        IMService.reconnect(RuntimeEnvironment.getApplication());
        runStartedServices();
        return user;
    }

    /** A channel of the user's with the given transfer info (and other fields: name, value pairs). */
    public Event channel(String title, String transferInfo, Object... fields) throws Exception {
        List<NameValue> params = Backend.params("title", title, "transferinfo", transferInfo);
        params.addAll(Backend.params(fields));
        return Backend.eventApi(this::await, null, params);
    }

    /** Posts an entry to a channel with the given fields (name, value pairs). */
    public Chat post(long channelId, Object... fields) throws Exception {
        return Backend.post(this::await, channelId, fields);
    }

    /** The entries of a channel as the backend lists them now, newest first. */
    public List<Chat> chatsIn(long channelId) throws Exception {
        final AtomicReference<List<Chat>> got = new AtomicReference<>();
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    got.set(chats);
                }
            }
        });
        await(() -> got.get() != null);
        return got.get();
    }

    /** The room of the current user and another account in a channel (made on first use). */
    public Like room(long channelId, long otherAccount) throws Exception {
        final AtomicReference<Like> got = new AtomicReference<>();
        EventProxy.getInstance().command(channelId, ":?@" + otherAccount, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && likes.size() > 0) {
                    got.set(likes.get(0));
                }
            }
        });
        await(() -> got.get() != null);
        return got.get();
    }

    /** The body of a URL (an S3 file, say), as text; fails unless it answers 200. */
    public String read(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A hold of a record button while the clips' folder can't be made (a file holds its name), so
     * the muxer can't open its file.
     */
    public static void holdWithNoClipsFolder(View button) throws Exception {
        File folder = new File(FileUtil.getRoot(), "video");
        FileUtil.deleteDirectory(folder);
        assertTrue(folder.createNewFile());
        button.performLongClick();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The phone's H.264 encoder, whose colour formats a camera's video track reads. */
    public static void addVideoEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
    }

    /** Whether a recording's encoders still run (each on a thread named after its class). */
    public static boolean encoding() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.isAlive() && (name.equals("MediaVideoEncoder") || name.equals("MediaAudioEncoder"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the view or one inside it is a TextView whose text holds this. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown view whose text is this, or null. */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type in the view (the view itself or one inside it), or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /** The text view (shown or not) whose text is this, or null. */
    public static TextView textView(View view, String text) {
        return (TextView) find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first view of the tree (the view itself first) that matches, or null. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entry as the backend has it now. */
    public Chat chat(long id) throws Exception {
        final AtomicReference<Chat> got = new AtomicReference<>();
        ChatProxy.getInstance().getChat(id, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    got.set(chat);
                }
            }
        });
        await(() -> got.get() != null);
        return got.get();
    }
}
