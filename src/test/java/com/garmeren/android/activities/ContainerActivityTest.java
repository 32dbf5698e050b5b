package com.garmeren.android.activities;

import static com.garmeren.android.activities.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.module.xingzuo.CalculatePageerFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric, so activities, fragments and the main looper are simulated in the JVM and
 * nothing waits for a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {
    /**
     * Starts the backend and chat service for each test; afterwards it destroys every screen
     * opened through LoginActivityTest.start.
     */
    @Rule
    public final TestRule backendAndChat = LoginActivityTest.backendAndChat();

    /**
     * The fragment now in R.id.fragment_container, or null while none has been added.
     */
    private static Fragment shown(ContainerActivity container) {
        return container.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void pagesMadeFromAnAnswerAreShownOnceItComes() throws Exception {
        // An account is signed up first, so both screens below open with someone signed in.
        LoginActivityTest.signUp("dee@example.com", "secret4");
        // the quiz reminder's notification: the channel is fetched, then its quiz is shown
        Intent reminder = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_NOTIFICATION_TYPE)
                .putExtra("channelId", 1001L);
        // Started through the shared helper so the rule destroys it after the test.
        final ContainerActivity quiz = LoginActivityTest.start(ContainerActivity.class, reminder);
        assertTrue(waitFor(() -> shown(quiz) instanceof QuizContainerFragment));
        // Counts every fragment the manager holds, so a second quiz added for the same answer
        // fails here.
        assertEquals(1, quiz.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof QuizContainerFragment).count());

        // the horoscope's calculation: three days of the fortune the app holds, in one pager
        Intent calculate = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_CALCULATE)
                .putExtra("eventId", 1001L)
                .putExtra("monthOfYear", 3)
                .putExtra("dayOfMonth", 15)
                .putExtra("symbol", 1);
        // A second ContainerActivity; the first one stays open until the rule closes both.
        final ContainerActivity pager = LoginActivityTest.start(ContainerActivity.class, calculate);
        assertTrue(waitFor(() -> shown(pager) instanceof CalculatePageerFragment));
    }
}
