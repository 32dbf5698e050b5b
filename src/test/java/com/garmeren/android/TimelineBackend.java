package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.Backend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * For the timeline tests: the backend replacement on a free port with the app pointed at it, a
 * signed-up user, and waiting for the app's requests (their answers come on other threads and
 * reach the screen through the main looper).
 */
public final class TimelineBackend {

    public final BackendServer server;
    public User user;
    private final Backend backend;

    private TimelineBackend(Backend backend) {
        this.backend = backend;
        this.server = backend.server;
    }

    /** Starts the backend and points the app's API, web and S3 addresses at it (see Backend). */
    public static TimelineBackend start() throws Exception {
        return new TimelineBackend(Backend.start());
    }

    public void stop() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The app's own delays (a debounced search, timers) pass as the looper's clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Signs up a new account the way the sign-in screen does and makes it the current user. */
    public User signUp(String email, String first, String last) throws Exception {
        final AtomicReference<User> signed = new AtomicReference<>();
        UserProxy.getInstance().regitster(email, "secret1", first, last, first, null, null, null, null, "1", new LoginCallback() {
            @Override
            public void callback(User host, String fname, String lname, String iconurl) {
                if (ret == 1 && host != null) {
                    host.save();
                    signed.set(host);
                }
            }
        });
        await(() -> signed.get() != null);
        user = signed.get();
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        final AtomicReference<Event> profile = new AtomicReference<>();
        UserProxy.getInstance().getProfile(user.ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(event);
            }
        });
        await(() -> profile.get() != null);
        AppConfiguration.get().PROFILE_ID = profile.get().ID;
        return user;
    }

    /** Makes a channel of the user's with the given transfer info. */
    public Event channel(String title, String transferInfo) throws Exception {
        return channel(title, transferInfo, 0);
    }

    /** Makes a channel of the user's of a kind (StartUp) with the given transfer info. */
    public Event channel(String title, String transferInfo, int startUp) throws Exception {
        final AtomicReference<Event> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("transferinfo", transferInfo));
        params.add(new NameValue("startup", startUp));
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                made.set(event);
            }
        });
        await(() -> made.get() != null);
        return made.get();
    }

    /** Posts a text chat to a channel, as the post forms do. */
    public Chat post(long channelId, String title, String message) throws Exception {
        final AtomicReference<Chat> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", message));
        params.add(new NameValue("type", 1));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                assertEquals(1, ret);
                made.set(chat);
            }
        });
        await(() -> made.get() != null);
        return made.get();
    }
    /** The chats a channel lists now (asked afresh). */
    public static List<Chat> chatsOf(long channelId) throws Exception {
        final AtomicReference<List<Chat>> found = new AtomicReference<>();
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                found.set(ret == 1 ? new ArrayList<>(chats) : new ArrayList<Chat>());
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /** A chat as the backend has it now (null when gone). */
    public static Chat chat(long chatId) throws Exception {
        final AtomicReference<Chat[]> found = new AtomicReference<>();
        ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                found.set(new Chat[]{ret == 1 ? chat : null});
            }
        });
        await(() -> found.get() != null);
        return found.get()[0];
    }

    /** The comments of a chat (likes and replies among them). */
    public static List<Comment> commentsOf(Chat chat) throws Exception {
        final AtomicReference<List<Comment>> found = new AtomicReference<>();
        CommentProxy.getInstance().getList(chat.FollowingID, chat.ID, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                found.set(comments == null ? new ArrayList<Comment>() : comments);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /** Picks the option at index in the option list the screen shows. */
    public static void chooseOption(FragmentActivity activity, int index) throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("optionlist") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("optionlist");
        Dialog dialog = fragment.getDialog();
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the option of the given name in the option list the screen shows. */
    public static void chooseOption(FragmentActivity activity, String name) throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("optionlist") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("optionlist");
        Dialog dialog = fragment.getDialog();
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture file of the given size, as a picker would hand over. */
    public static File picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
