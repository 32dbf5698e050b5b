package com.garmeren.module.linglongcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.linglongcat.fragments.MainLingLongCatFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The linglongcat home with its five tabs and a pushed item, and the cobe friends
 * incubator mating two of the user's cobes.
 */
@RunWith(RobolectricTestRunner.class)
public class LingLongCatAndCobeTest {
    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("cat@example.com", "Ling", "Long");

    private Chat cobe(long channelId, String name, String gene) throws Exception {
        return TimelineBackend.postFields(channelId, "title", name, "type", Chat.TYPE_ZODIAC, "subtype", 24, "extrainfo", "#gene=" + gene + " #xgene=" + gene);
    }

    @Test
    public void theHomeShowsItsTabsAndAPushedItemGoesBackToTheTab() throws Exception {
        linglongcatHome();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainLingLongCatFragment home = homeOf(main);
        List<Fragment> tabs = home.getChildFragmentManager().getFragments();
        Fragment shown = null;
        for (Fragment tab : tabs) {
            if (!tab.isHidden()) {
                shown = tab;
            }
        }
        assertEquals("home", shown.getTag());

        home.getView().findViewById(R.id.tab_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getChildFragmentManager().findFragmentByTag("home").isHidden());
        assertFalse(home.getChildFragmentManager().findFragmentByTag("activity").isHidden());

        // with homeStyle 302 the app shows a cobe in the home's own stack
        AppConfiguration.get().homeStyle = 302;
        ActivityHelper.goItem(main, null, cobe(1001L, "Bubbles", "1234567890"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pushed = home.getChildFragmentManager().getFragments().get(5);
        assertTrue(pushed instanceof ChatItemFragment);
        assertTrue(home.getChildFragmentManager().findFragmentByTag("activity").isHidden());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushed.isHidden());
        assertFalse(home.getChildFragmentManager().findFragmentByTag("activity").isHidden());
    }

    @Test
    public void aHomeWithAMoreChannelBuildsItsFiveTabs() throws Exception {
        linglongcatHome();
        Event more = backend.channel("More", "");
        AppConfiguration.get().moreId = more.ID;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainLingLongCatFragment home = homeOf(main);
        home.getView().findViewById(R.id.tab_myself_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final TabFragment profile = (TabFragment) home.getChildFragmentManager().findFragmentByTag("profile");
        assertFalse(profile.isHidden());
        TimelineBackend.await(() -> profile.getTabEvent() != null);
        assertEquals(more.ID, profile.getTabEvent().ID);
    }

    @Test
    public void theIncubatorMatesTheTwoPickedCobes() throws Exception {
        Event claims = backend.channel("Cobes", "");
        AppConfiguration.get().freeClaimId = claims.ID;
        final Chat father = cobe(claims.ID, "Bubbles", "1234567890");
        final Chat mother = cobe(claims.ID, "Sprout", "2345678901");

        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = new Intent(from, ContainerActivity.class);
        intent.putExtra("flag", ContainerActivity.FRAGMENT_COBE_INCUBATOR);
        ContainerActivity incubator = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) incubator.findViewById(R.id.cobe_list);
        TimelineBackend.await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // tiles in the order listed: pick the father first
        for (Chat parent : new Chat[]{father, mother}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView title = (android.widget.TextView) ((android.view.ViewGroup) list.getChildAt(i)).getChildAt(1);
                if (title.getText().toString().startsWith(parent.Title)) {
                    list.getChildAt(i).performClick();
                    list.measure(0, 0);
                    list.layout(0, 0, 1000, 2000);
                    break;
                }
            }
        }
        assertTrue(incubator.findViewById(R.id.incubate_btn).isEnabled());
        assertEquals("Incubate", ((android.widget.TextView) incubator.findViewById(R.id.incubate_btn)).getText().toString());
        incubator.findViewById(R.id.incubate_btn).performClick();

        final AtomicReference<List<Comment>> mating = new AtomicReference<>();
        TimelineBackend.await(() -> {
            CommentProxy.getInstance().getList(claims.ID, mother.ID, 8, null, true, null, null, new CommentListCallback() {
                @Override
                public void callback(List<Comment> comments) {
                    if (comments.size() > 0) {
                        mating.set(comments);
                    }
                }
            });
            Thread.sleep(200);
            return mating.get() != null;
        });
        assertEquals(father.ID, mating.get().get(0).PhotoID);
    }

    /** The settings of a linglongcat home whose action tab is a "Tips" channel. */
    private void linglongcatHome() throws Exception {
        Event action = backend.channel("Tips", "");
        AppConfiguration.get().homeFragment = "linglongcat";
        AppConfiguration.get().homeId = 1001L;
        AppConfiguration.get().discoverId = 1002L;
        AppConfiguration.get().actionId = action.ID;
        AppConfiguration.get().activityId = 1003L;
    }

    /** The main screen's linglongcat home, once its five tabs are built. */
    private static MainLingLongCatFragment homeOf(MainActivity main) throws Exception {
        final MainLingLongCatFragment[] home = new MainLingLongCatFragment[1];
        TimelineBackend.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof MainLingLongCatFragment) {
                    home[0] = (MainLingLongCatFragment) f;
                }
            }
            return home[0] != null && home[0].getChildFragmentManager().getFragments().size() == 5;
        });
        return home[0];
    }
}
