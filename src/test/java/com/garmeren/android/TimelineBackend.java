package com.garmeren.android;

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
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.Backend;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * For the timeline tests: the backend replacement on a free port with the app pointed at it, a
 * signed-up user, and waiting for the app's requests (their answers come on other threads and
 * reach the screen through the main looper). As a @Rule (signedUp) it starts the backend and signs
 * the account up before each test, and stops it after, as @Before and @After would.
 */
public final class TimelineBackend implements TestRule {

    public User user;
    private Backend backend;
    private final String[] account;

    private TimelineBackend(String... account) {
        this.account = account;
    }

    /** Starts the backend and points the app's API, web and S3 addresses at it (see Backend). */
    public static TimelineBackend start() throws Exception {
        TimelineBackend started = new TimelineBackend();
        started.backend = Backend.start();
        return started;
    }

    /** The @Rule: for each test the backend, with an account (email, first, last name) signed up. */
    public static TimelineBackend signedUp(String email, String first, String last) {
        return new TimelineBackend(email, first, last);
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                backend = Backend.start();
                try {
                    signUp(account[0], account[1], account[2]);
                    test.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    public void stop() {
        backend.stop();
    }

    /** Runs the main looper, its clock moving, until the condition holds (at most 15 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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
        return user = Backend.signUp(TimelineBackend::await, email, first, last);
    }

    /** Makes a channel of the user's with the given transfer info. */
    public Event channel(String title, String transferInfo) throws Exception {
        return channel(title, transferInfo, 0);
    }

    /** Makes a channel of the user's of a kind (StartUp) with the given transfer info. */
    public Event channel(String title, String transferInfo, int startUp) throws Exception {
        return Backend.eventApi(TimelineBackend::await, null, Backend.params("title", title, "transferinfo", transferInfo, "startup", startUp));
    }

    /** Posts a text chat to a channel, as the post forms do. */
    public Chat post(long channelId, String title, String message) throws Exception {
        return postFields(channelId, "title", title, "message", message, "type", 1);
    }

    /** Posts to a channel with the given fields (name, value pairs). */
    public static Chat postFields(long channelId, Object... fields) throws Exception {
        return Backend.post(TimelineBackend::await, channelId, fields);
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

    /** An ordinary comment under a chat, sent as the item page's comment box sends it. */
    public static void comment(Chat chat, String message) throws Exception {
        final AtomicBoolean sent = new AtomicBoolean();
        List<NameValue> para = NameValue.list();
        para.add(new NameValue("message", message));
        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 1, para, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                sent.set(ret == 1);
            }
        });
        await(sent::get);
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
