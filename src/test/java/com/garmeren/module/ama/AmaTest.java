package com.garmeren.module.ama;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.Chat;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;
import com.garmeren.module.ModuleBackend;
import com.garmeren.module.sat.SatAmaSetPointActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AMA: a visitor asks a free question on someone's AMA page (the profile's option 16) and it is
 * listed there; once the owner sets a price from their own page, a question must be paid first,
 * and with PayPal's stand-in answering unpaid it is not posted. The owner answers from their page.
 */
@RunWith(RobolectricTestRunner.class)
public class AmaTest {
    /**
     * Serves both as the profile option that opens the AMA page and as the value whose posts
     * questions() reads back.
     */
    private static final long AMA = 16L;
    @Rule
    public final ModuleBackend mb = new ModuleBackend();
    /**
     * The page opened last; open() closes it before opening another, and the second test pauses
     * and restarts it around the recording screen.
     */
    private ActivityController<AmaActivity> shown;

    @Test
    public void askForFreeThenThePricedQuestionStaysUnpaid() throws Exception {
        mb.signUp("olga@example.com", "Olga");
        // Read before the next sign-up, which replaces the signed-in account in the configuration.
        Long olga = AppConfiguration.get().ACCOUNT_ID;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        DaoCore.clearCache(); // the visitor is on another phone
        mb.signUp("vic@example.com", "Vic");
        AmaActivity page = open(home, olga);
        ask(page, "What are you reading?");
        // The ask is asynchronous, so the question is only checked once it is posted.
        await(() -> questions().size() == 1);
        assertEquals("What are you reading?", questions().get(0).Message);
        // The question is filed under the page owner's account, not under the visitor who asked
        // it.
        assertEquals(olga, questions().get(0).OriginalID);

        // Olga asks 3 dollars an answer from her own page.
        DaoCore.clearCache();
        mb.signIn("olga@example.com");
        AmaActivity own = open(home, olga);
        // Only the owner's own page gets the set-point button, and it appears after the page
        // loads.
        await(() -> own.findViewById(R.id.set_point_btn) != null);
        own.findViewById(R.id.set_point_btn).performClick();
        Intent set = shadowOf(own).getNextStartedActivity();
        assertEquals(SatAmaSetPointActivity.class.getName(), set.getComponent().getClassName());
        SatAmaSetPointActivity price = Robolectric.buildActivity(SatAmaSetPointActivity.class, set).setup().get();
        // The price field is found by position, the second child of the content root's first
        // layout; reordering that layout breaks this line.
        LinearLayout boxes = (LinearLayout) ((android.view.ViewGroup) price.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) boxes.getChildAt(1)).setText("3");
        menu(price, R.id.action_done);
        await(price::isFinishing);
        // The 3 entered is stored as 300, so the price is kept in hundredths.
        assertEquals(Integer.valueOf(300), mb.profile(olga).m_CashPointsAMA);

        DaoCore.clearCache();
        mb.signIn("vic@example.com");
        AmaActivity again = open(home, olga);
        ask(again, "And next?");
        // The payment step answers unpaid and the toast is the signal that the attempt is over.
        await(() -> "PayPal payment is not available".equals(ShadowToast.getTextOfLatestToast()));
        // Still one question: an unpaid question is never posted.
        assertEquals(1, questions().size());
    }

    /** The owner's page lists the question put to them, and answering it on video marks it answered. */
    @Test
    public void theOwnerAnswersFromTheirPage() throws Exception {
        mb.signUp("olga@example.com", "Olga");
        Long olga = AppConfiguration.get().ACCOUNT_ID;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DaoCore.clearCache();
        mb.signUp("vic@example.com", "Vic");
        ask(open(home, olga), "Where do you paint?");
        await(() -> questions().size() == 1);

        DaoCore.clearCache();
        mb.signIn("olga@example.com");
        AmaActivity own = open(home, olga);
        RecyclerView list = own.findViewById(R.id.list_view);
        await(() -> {
            // A RecyclerView creates no rows until it is measured and laid out; 3000 high leaves
            // room for every tile.
            list.measure(0, 0);
            list.layout(0, 0, 480, 3000);
            return MediaSupport.shows(list, "Where do you paint?");
        });
        // the answer is recorded on the phone (an ARM one, with room, camera and microphone allowed,
        // and its music player, which the recording screen binds)
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        // The storage root is given free blocks so the recorder's space check passes.
        ShadowStatFs.registerStats(FileUtil.getRoot(), 100000, 60000, 60000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<LocalMusicPlayService> music = Robolectric.buildService(LocalMusicPlayService.class).create();
        // Binds the recorder's music service to a real binder; without it the recording screen's
        // bind finds nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                RuntimeEnvironment.getApplication(), LocalMusicPlayService.class), music.get().onBind(new Intent()));
        list.findViewById(R.id.reply_btn).performClick();
        Intent record = shadowOf(own).getNextStartedActivity();
        // Stopping the page here is what makes the later restart a valid lifecycle step.
        shown.pause().stop(); // the page goes behind the recording screen
        assertEquals(HLSRecorderActivity.class.getName(), record.getComponent().getClassName());
        ActivityController<HLSRecorderActivity> recorder = Robolectric.buildActivity(HLSRecorderActivity.class, record).setup();
        await(() -> recorder.get().findViewById(R.id.start_broadcast_btn) != null);
        MediaSupport.tapStart(ModuleBackend::await, recorder.get());
        // the answer marks the question answered on its tile at once: redo, no reply
        await(() -> answered(list));
        MediaSupport.stopUploaded(ModuleBackend::await, recorder.get()); // back ends the recording and, after its upload, shows its summary
        // The "finish" fragment becomes visible only after the upload ends.
        await(() -> !recorder.get().getSupportFragmentManager().findFragmentByTag("finish").isHidden());
        recorder.pause().stop().destroy();
        music.destroy();

        // the page shown again lists anew (the phone keeps a list 10 minutes) and shows it answered
        final AtomicBoolean listed = new AtomicBoolean();
        // Registered before the page returns, so only a reload done on return sets the flag.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                listed.set(true);
            }
        });
        // Restart requires the earlier stop; resuming makes the page list its questions again.
        shown.restart().start().resume();
        await(() -> listed.get() && answered(list));
    }

    /** The question's tile shows redo, not reply, as an answered one does. */
    private static boolean answered(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        // findViewById takes the first matching tile, which is enough while only one question is
        // listed.
        View redo = list.findViewById(R.id.redo_btn);
        return redo != null && redo.getVisibility() == View.VISIBLE
                && list.findViewById(R.id.reply_btn).getVisibility() == View.GONE;
    }

    /** Opens a profile's AMA page as its option 16 does; the page shown before is left (closed). */
    private AmaActivity open(Activity home, Long account) throws Exception {
        // Only one AMA page lives at a time; the earlier one is taken through pause, stop and
        // destroy first.
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        AmaActivity.goActivity(home, AMA, account);
        // Builds the page from the intent goActivity started, so it gets the same extras the
        // profile option passes.
        shown = Robolectric.buildActivity(AmaActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        AmaActivity page = shown.get();
        // The user name view marks the page as built.
        await(() -> page.findViewById(R.id.user_name_view) != null);
        return page;
    }

    private static void ask(AmaActivity page, String question) throws Exception {
        // The question box can appear after the page is built, so the test waits for it.
        await(() -> page.findViewById(R.id.question_content_box) != null);
        ((EditText) page.findViewById(R.id.question_content_box)).setText(question);
        page.findViewById(R.id.submit_btn).performClick();
    }

    private List<Chat> questions() throws Exception {
        return mb.posts(AMA);
    }
}
