package com.garmeren.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.Backend;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * For the module tests, as a @Rule: the backend replacement (testutil.Backend) for each test,
 * signed-up users, and the channels and posts a test starts from, made through the app's own
 * proxies; await runs the main looper until the app's answers have arrived.
 */
public final class ModuleBackend extends ExternalResource {
    public Backend backend;

    @Override
    protected void before() {
        backend = Backend.start();
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Signs up and makes the new account the current user (ACCOUNT_ID, PROFILE_ID). */
    public User signUp(String email, String first) throws Exception {
        return Backend.signUp(ModuleBackend::await, email, first, "Test");
    }

    /** Signs in to an account made earlier, as the sign-in screen does with email and password. */
    public User signIn(String email) throws Exception {
        return Backend.signIn(ModuleBackend::await, callback -> UserProxy.getInstance().login(email, "secret1", null, null, "0", null, null, callback));
    }

    public Event profile(Long accountId) throws Exception {
        return Backend.profile(ModuleBackend::await, accountId);
    }

    /**
     * Binds the signed-in user's Stripe account the app's way: the settings row "bind Stripe"
     * (Container 14, BindStripeAccountFragment), type the account, done. A tap before the profile
     * has loaded only says "please wait", so it is tapped until the save is under way.
     */
    public void bindStripe(Activity from, String account) throws Exception {
        ContainerActivity.go(from, ContainerActivity.FRAGMENT_BIND_STRIPE_ACCOUNT);
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        EditText box = (EditText) screen.findViewById(R.id.amount_box);
        await(() -> {
            box.setText(account);
            ShadowToast.reset();
            menu(screen, R.id.action_done);
            return ShadowToast.getLatestToast() == null;
        });
        await(screen::isFinishing);
    }

    /** Posts to a channel as its post button does: the form screen that opens, which must be formClass. */
    public <T extends Activity> T postForm(Activity home, Event channel, Class<T> formClass) {
        ActivityHelper.goPost(home, channel);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(formClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(formClass, intent).setup().get();
    }

    /** Makes an event (channel) from name/value pairs, e.g. "title", "Shop", "startup", "63". */
    public Event event(String... nameValues) throws Exception {
        return eventApi(null, nameValues);
    }

    public Event getEvent(Long id) throws Exception {
        return Backend.event(ModuleBackend::await, id);
    }

    public Event eventApi(Long id, String... nameValues) throws Exception {
        return Backend.eventApi(ModuleBackend::await, id, Backend.params((Object[]) nameValues));
    }

    /** Posts to a channel from name/value pairs, e.g. "title", "Bike", "type", "30". */
    public Chat post(Long channelId, String... nameValues) throws Exception {
        return Backend.post(ModuleBackend::await, channelId, (Object[]) nameValues);
    }

    public Chat getChat(Long id) throws Exception {
        final AtomicReference<Chat> found = new AtomicReference<>();
        ChatProxy.getInstance().getChat(id, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                found.set(chat);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /** A channel's posts as its page lists them (fresh from the backend, and kept for the item screen). */
    public List<Chat> posts(Long channelId) throws Exception {
        final AtomicReference<List<Chat>> found = new AtomicReference<>();
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                found.set(chats);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /**
     * Opens a post the way its tile does (ItemActivity.goActivity with the channel), after the
     * channel's list has been read. The screen is shown once its pages are loaded.
     */
    public ItemActivity openItem(Activity from, Long channelId, Long chatId) throws Exception {
        posts(channelId);
        ItemActivity.goActivity(from, channelId, chatId);
        ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class,
                shadowOf(from).getNextStartedActivity()).create();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.container);
        await(() -> pager.getAdapter().getCount() > 0);
        return controller.start().resume().visible().get();
    }

    /** The comments on an item of a channel (type 1 for an event, 6 for a post). */
    public List<Comment> comments(Long id, Long tid, int type) throws Exception {
        final AtomicReference<List<Comment>> found = new AtomicReference<>();
        CommentProxy.getInstance().getList(id, tid, type, null, true, 50, 1, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                found.set(comments);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /** Puts an event into a channel, as forwarding does (a category into a category list). */
    public void forward(Long channelId, Long eventId) throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>();
        EventProxy.getInstance().forwardItem(channelId, eventId, 0, new BaseCallback() {
            @Override
            public void callback() {
                done.set(ret == 1);
            }
        });
        await(() -> done.get() != null);
        assertTrue(done.get());
    }

    /** Taps the option at index in the option list the screen shows (OptionListDialog). */
    public static void pickOption(FragmentActivity activity, int index) throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("optionlist") != null);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("optionlist");
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a menu action (R.id.action_next, R.id.action_done) the way the action bar does. */
    public static void menu(FragmentActivity activity, int id) {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map's marker for a post: markers carry the points they stand for as their tag. */
    @SuppressWarnings("unchecked")
    public static View marker(View view, long id) {
        if (view.getTag() instanceof List && !((List<?>) view.getTag()).isEmpty()
                && ((List<?>) view.getTag()).get(0) instanceof MapPoint) {
            for (MapPoint point : (List<MapPoint>) view.getTag()) {
                if (point.id == id) {
                    return view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = marker(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
