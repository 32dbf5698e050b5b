package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Backing up the chain key from the settings (ContainerActivity flag 44): three questions, a
 * password, and a QR code saved to the album. Then recovering it on the sign-in side (flag 46)
 * from that picture: the password and the three answers give the key back, which signs in.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's screen density (xhdpi): the code is drawn at 400 px, which ZXing reads back
@Config(shadows = ChainPage.Recorder.class, qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackUpAccountTest {
    private static final String[] ANSWERS = {"小花", "北京", "第一小学"};
    private static final String PVK = "5KbackupKey0123456789abcdefabcdef0123456789abcdef";

    public static class Watcher {
        LoginEvent login;

        @Subscribe
        public void whenLogin(LoginEvent event) {
            login = event;
        }
    }

    @Before
    public void setUp() {
        ChainPage.resetAsAlice(PVK);
    }

    private static Activity open(int flag) {
        Intent intent = new Intent().putExtra("flag", flag);
        Activity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Backs the key up from the settings and gives the QR code picture saved to the album. */
    private static File backUp() {
        Activity backup = open(ContainerActivity.FRAGMENT_BACK_UP_ACCOUNT);
        // the answers and the password become AES keys (AESHelpUtils): text in hex is read as
        // hex (Chinese answers come as hex, and digits are hex), other text as its UTF-8 bytes
        for (int i = 0; i < 3; i++) {
            type(backup, R.id.edt_answer, ANSWERS[i]);
            type(backup, R.id.edt_confirm_answer, ANSWERS[i]);
            click(backup, R.id.btn_next);
        }
        type(backup, R.id.edt_confirm_answer, "4242");
        shadowOf(backup).clickMenuItem(R.id.action_done);
        ShadowLooper.idleMainLooper();
        assertNotNull(((ImageView) backup.findViewById(R.id.image_qrcode)).getDrawable());
        shadowOf(backup).clickMenuItem(R.id.action_done);
        File[] saved = FileUtil.getDirectory("picture").listFiles((dir, name) -> name.endsWith("-qrcode.jpg"));
        assertEquals(1, saved.length);
        return saved[0];
    }

    /** Picks the backup picture on the recovery screen and gives the password: the answers are next. */
    private static void recoverUpToTheAnswers(Activity recover, File picture) throws Exception {
        Uri picked = Uri.parse("content://com.garmeren.test.pictures/7");
        shadowOf(recover.getContentResolver()).setCursor(picked, new PictureCursor(picture.getPath()));
        ((ContainerActivity) recover).onActivityResult(PassWordOneStepFragemt.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        ChainPage.await(() -> "alice1234512".equals(((TextView) recover.findViewById(R.id.tv_select)).getText().toString()));
        click(recover, R.id.btn_next);

        type(recover, R.id.edt_answer, "4242");
        click(recover, R.id.btn_next);
    }

    @Test
    public void theKeyBackedUpToAQrCodeComesBackFromIt() throws Exception {
        File picture = backUp();
        Watcher watcher = new Watcher();
        EventBus.getBus().register(watcher);
        Activity recover = open(ContainerActivity.FRAGMENT_FORGET_ACCOUNT);
        recoverUpToTheAnswers(recover, picture);
        type(recover, R.id.edt_answerq1, ANSWERS[0]);
        type(recover, R.id.edt_answerq2, ANSWERS[1]);
        type(recover, R.id.edt_answerq3, ANSWERS[2]);
        click(recover, R.id.btn_next);

        ChainPage.answer("EosSdk.pvk_to_puk('" + PVK + "')", "{\"puk\":\"EOS6alice\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_next_step).performClick();
        ChainPage.answer("EosSdk.sign('alice1234512','" + PVK + "')", "{\"signature\":\"SIG_K1_alice\"}");
        assertEquals("EOS6alice@cybchain", watcher.login.email);
        assertEquals("SIG_K1_alice", watcher.login.password);
        assertEquals("12", watcher.login.fbid);
        EventBus.getBus().unregister(watcher);
    }

    @Test
    public void theRecoveryScreenStillOpensAfterARotationAtTheAnswers() throws Exception {
        File picture = backUp();
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class,
                new Intent().putExtra("flag", ContainerActivity.FRAGMENT_FORGET_ACCOUNT)).setup();
        ShadowLooper.idleMainLooper();
        recoverUpToTheAnswers(screen.get(), picture);
        assertNotNull(screen.get().findViewById(R.id.edt_answerq1));

        screen.recreate();
        ShadowLooper.idleMainLooper();
        // ContainerActivity puts a new recovery in place of the restored one: it starts again
        // from the picture
        assertNotNull(screen.get().findViewById(R.id.tv_select));
    }

    /** What the picture picker's content provider answers: the picked file's path. */
    static class PictureCursor extends BaseCursor {
        private final String path;

        PictureCursor(String path) {
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return 0;
        }

        @Override
        public String getString(int columnIndex) {
            return path;
        }

        @Override
        public void close() {
        }
    }
}
