package com.garmeren.android.activities;

import static com.garmeren.android.activities.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.fragments.QrCodeFragment;
import com.garmeren.module.xingzuo.CalculatePageerFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {
    @Rule
    public final TestRule backendAndChat = LoginActivityTest.backendAndChat();

    private static Fragment shown(ContainerActivity container) {
        return container.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void pagesMadeFromAnAnswerAreShownOnceItComes() throws Exception {
        LoginActivityTest.signUp("dee@example.com", "secret4");
        // the quiz reminder's notification: the channel is fetched, then its quiz is shown
        Intent reminder = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_NOTIFICATION_TYPE)
                .putExtra("channelId", 1001L);
        final ContainerActivity quiz = LoginActivityTest.start(ContainerActivity.class, reminder);
        assertTrue(waitFor(() -> shown(quiz) instanceof QuizContainerFragment));
        assertEquals(1, quiz.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof QuizContainerFragment).count());

        // the horoscope's calculation: three days of the fortune the app holds, in one pager
        Intent calculate = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_CALCULATE)
                .putExtra("eventId", 1001L)
                .putExtra("monthOfYear", 3)
                .putExtra("dayOfMonth", 15)
                .putExtra("symbol", 1);
        final ContainerActivity pager = LoginActivityTest.start(ContainerActivity.class, calculate);
        assertTrue(waitFor(() -> shown(pager) instanceof CalculatePageerFragment));
    }

    @Test
    public void aTurnedScreenShowsItsPageOnceWithItsContent() {
        Intent code = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("flag", ContainerActivity.FRAGMENT_QRCODE)
                .putExtra("title", "My code")
                .putExtra("content", "https://example.com/u/42");
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, code).setup();
        try {
            controller.recreate();
            ContainerActivity turned = controller.get();
            assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof QrCodeFragment).count());
            assertEquals("https://example.com/u/42", ReflectionHelpers.getField(shown(turned), "content"));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
