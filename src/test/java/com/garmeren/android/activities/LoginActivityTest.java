package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepThreeFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepTwoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final TestRule backendAndChat = backendAndChat();

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Opens an activity the way the system does; closeAll destroys it after the test. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /**
     * For each test: the backend and the chat service that the app starts (the system creates it);
     * after the test, the screens opened are closed, the service and the backend stopped.
     */
    static TestRule backendAndChat() {
        return new ExternalResource() {
            private Backend backend;
            private ServiceController<IMService> chat;

            @Override
            protected void before() {
                backend = Backend.start();
                chat = Robolectric.buildService(IMService.class).create();
            }

            @Override
            protected void after() {
                closeAll();
                chat.destroy();
                backend.stop();
            }
        };
    }

    /**
     * Destroys the activities opened so far, as the system does with finished ones, so that none
     * is left listening on the app's bus.
     */
    static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // an activity that finished itself is gone already
            }
        }
        OPENED.clear();
    }

    /** Runs the main looper (and lets the request threads answer) until the condition holds, 20 s at most. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.call();
    }

    /**
     * The next screen the app started (Robolectric keeps one queue for the app); system requests
     * such as permissions are left out.
     */
    static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static LoginActivity open(int loginFlag) {
        return start(LoginActivity.class, new Intent().putExtra("login_flag", loginFlag));
    }

    static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The app's sign-up form, sent. */
    static LoginActivity register(String email, String password) {
        final LoginActivity login = open(0);
        View form = shown(login).getView();
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        type(form, R.id.confirm_password_edit_box, password);
        type(form, R.id.firstname_edit_box, "Ann");
        type(form, R.id.lastname_edit_box, "Lee");
        form.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    /** The screen the sign-in screen moves on to, once it has finished. */
    static Intent leaving(LoginActivity login) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = nextScreen(login)) != null));
        assertTrue(login.isFinishing());
        closeAll(); // the system destroys the finished sign-up screen, so it leaves the bus
        return next[0];
    }

    /** The app's sign-up form through to the main screen; returns the main screen's intent. */
    static Intent signUp(String email, String password) throws Exception {
        final LoginActivity login = register(email, password);
        // a new account fills in its profile first
        assertTrue(waitFor(() -> shown(login) instanceof CreateProfileFragment));
        shown(login).getView().findViewById(R.id.female_radio).performClick();
        shown(login).getView().findViewById(R.id.email_sign_in_button).performClick();
        return leaving(login);
    }

    @Test
    public void signUpSignOutAndSignInAgain() throws Exception {
        Intent main = signUp("ann@example.com", "secret1");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Long account = AppConfiguration.get().ACCOUNT_ID;
        assertNotNull(account);
        assertEquals("ann@example.com", UserProxy.getInstance().getHostUser().UserID);

        // sign out from the main screen (once it shows its channels): back to the welcome
        // screen, nobody signed in
        MainActivity home = start(MainActivity.class, main);
        final MainTabLayout tabs = (MainTabLayout) home.findViewById(R.id.main_tab_layout);
        assertTrue(waitFor(() -> tabs.getTabCount() > 0));
        ActivityHelper.logoutLocal(home);
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcome = nextScreen(home);
        assertEquals(LoginActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(-1, welcome.getIntExtra("login_flag", 0));
        assertTrue(home.isFinishing());
        assertNull(UserProxy.getInstance().getHostUser());

        // sign in with e-mail and password: the profile filled in, straight to the main screen
        final LoginActivity login = open(1);
        assertTrue(shown(login) instanceof LoginFragment);
        type(shown(login).getView(), R.id.email, "ann@example.com");
        type(shown(login).getView(), R.id.password, "secret1");
        shown(login).getView().findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(MainActivity.class.getName(), leaving(login).getComponent().getClassName());
        assertEquals(account, AppConfiguration.get().ACCOUNT_ID);
    }

    /**
     * The session cookie that sign-up sets goes back to the backend only, not to an outside page
     * that the app fetches (CommonProxy.call, as the zodiac purchase does); a cookie that a later
     * answer sets or renews is sent from then on.
     */
    @Test
    public void cookiesGoOnlyToTheirHostAndALaterOneReplacesTheOld() throws Exception {
        signUp("cy@example.com", "secret3");
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            sent.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            ex.getResponseHeaders().add("Set-Cookie", "n=" + sent.size());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        page.start();
        try {
            for (int i = 1; i <= 3; i++) {
                final int[] ret = {-1};
                CommonProxy.getInstance().call("http://127.0.0.1:" + page.getAddress().getPort() + "/", new CommonProxy.OKCallback() {
                    @Override
                    public void callback(int code, String json) {
                        ret[0] = code;
                    }
                });
                assertTrue(waitFor(() -> ret[0] == 1));
            }
        } finally {
            page.stop(0);
        }
        assertEquals(Arrays.asList("null", "n=1", "n=2"), sent);
    }

    /**
     * An outside page's answer reaches the app as the page sent it, gzipped (as the app's client
     * asks) or plain; one that can't be read is a failure, not an empty answer.
     */
    @Test
    public void anOutsidePageIsReadAsItWasSentOrFails() throws Exception {
        final byte[] json = "{\"ETH\":{\"balance\":1.5}}".getBytes(StandardCharsets.UTF_8);
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] body = json;
            if (!ex.getRequestURI().getPath().equals("/plain")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(json);
                }
                // "/broken" says gzip but sends the plain text
                body = ex.getRequestURI().getPath().equals("/broken") ? json : zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        try {
            for (String path : new String[]{"/plain", "/gzip", "/broken"}) {
                final Object[] answer = new Object[2];
                CommonProxy.getInstance().call("http://127.0.0.1:" + page.getAddress().getPort() + path, new CommonProxy.OKCallback() {
                    @Override
                    public void callback(int code, String json) {
                        answer[1] = json;
                        answer[0] = code;
                    }
                });
                assertTrue(path, waitFor(() -> answer[0] != null));
                assertEquals(path, "/broken".equals(path) ? 0 : 1, answer[0]);
                if (answer[0].equals(1)) {
                    assertEquals(path, new String(json, StandardCharsets.UTF_8), answer[1]);
                }
            }
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void aNewUserOfTheCupidAppTakesItsProfileSteps() throws Exception {
        AppConfiguration.get().APP = "livecupid";
        final LoginActivity login = register("nia@example.com", "secret4");
        assertTrue(waitFor(() -> shown(login) instanceof CreateCupidProfileStepOneFragment));
        ((RadioButton) login.findViewById(R.id.rbn_check_two)).setChecked(true); // her sex
        assertTrue(waitFor(() -> shown(login) instanceof CreateCupidProfileStepTwoFragment));
        ((RadioButton) login.findViewById(R.id.rbn_check_one)).setChecked(true); // whom to meet
        assertTrue(waitFor(() -> shown(login) instanceof CreateCupidProfileStepThreeFragment));
        type(shown(login).getView(), R.id.age_edit, "29");
        login.findViewById(R.id.next_btn).performClick();
        assertEquals(MainActivity.class.getName(), leaving(login).getComponent().getClassName());

        Event profile = Backend.profile(LoginActivityTest::waitFor, AppConfiguration.get().ACCOUNT_ID);
        assertEquals(29, (int) profile.Rank);
        assertEquals(2, (int) profile.m_Sex);
    }

    @Test
    public void aNewUsersWalletKeepsItsKeyOnThePhone() throws Exception {
        AppConfiguration.get().ERCWalletEnabled = 1;
        assertEquals(MainActivity.class.getName(), signUp("eve@example.com", "secret5").getComponent().getClassName());
        Event profile = Backend.profile(LoginActivityTest::waitFor, AppConfiguration.get().ACCOUNT_ID);
        assertFalse(profile.TransferInfo, profile.hasTransferInfo("czKey"));
        assertTrue(EthUtil.verifyWallet(profile.getTransferInfo("czAddress")));
    }

    @Test
    public void wrongOrEmptyFieldsAreRefused() throws Exception {
        // an account that is not signed in
        signUp("bob@example.com", "secret2");
        LoginActivity welcome = open(-1);
        ActivityHelper.logoutLocal(welcome);
        assertEquals(LoginActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());
        final LoginActivity login = open(1);
        View form = shown(login).getView();
        EditText email = (EditText) form.findViewById(R.id.email);
        EditText password = (EditText) form.findViewById(R.id.password);
        View signIn = form.findViewById(R.id.email_sign_in_button);

        type(form, R.id.email, "bob");
        type(form, R.id.password, "secret2");
        signIn.performClick();
        assertNotNull(email.getError());

        type(form, R.id.email, "bob@example.com");
        type(form, R.id.password, "abc");
        signIn.performClick();
        assertNotNull(password.getError());

        // an empty id reads it from an NFC card instead
        type(form, R.id.email, "");
        type(form, R.id.password, "");
        signIn.performClick();
        assertEquals(NFCReadActivity.class.getName(), nextScreen(login).getComponent().getClassName());

        // the server refuses a wrong password: nobody is signed in and the screen stays
        type(form, R.id.email, "bob@example.com");
        type(form, R.id.password, "wrong-one");
        signIn.performClick();
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNull(UserProxy.getInstance().getHostUser());
        assertNull(nextScreen(login));
        assertTrue(shown(login) instanceof LoginFragment);
    }

    /**
     * QR sync sign-in (the chain app's welcome: welcomeStyle 0 with a chain API): the sync button
     * shows a code and waits; the phone signed in on the chain account scans it (the scan of its
     * chats channel, from a picture of the code) and approves; the waiting screen gets that
     * account's key and signs in with it.
     */
    @Test
    @Config(shadows = ChainPage.Recorder.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrSyncSignsInWithTheKeyApprovedOnTheOtherPhone() throws Exception {
        String pvk = "5KannPrivateKey";
        Long ann = Backend.signIn(LoginActivityTest::waitFor, callback -> UserProxy.getInstance().login("EOS6ann@cybchain",
                "SIG_K1_ann", "Ann", "Lee", "12", null, "alice1234512", callback)).ID;
        ChainPage.reset();
        AppConfiguration.get().EOS_ACCOUNT_NAME = "alice1234512";
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).putString("_user_pvk" + ann, pvk).commit();
        Event chats = Backend.eventApi(LoginActivityTest::waitFor, null, Backend.params("title", "Chats", "transferinfo", "#rtAct=chatAdd://#rtIcon=icon_add"));

        AppConfiguration.get().welcomeStyle = 0;
        AppConfiguration.get().cybchainapiDomain = "localhost";
        LoginActivity welcome = open(-1);
        ((View) MediaSupport.withText(welcome.getWindow().getDecorView(), welcome.getString(R.string.synchronous_account)).getParent().getParent()).performClick();
        final Dialog codeDialog = ShadowDialog.getLatestDialog();
        final ImageView code = codeDialog.findViewById(R.id.iv_qr_code);
        assertTrue(waitFor(() -> code.getDrawable() != null));
        Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();

        // the other phone scans the code (its chats channel's scan answers with what it read) and
        // lets it sign in
        Activity home = start(Activity.class, new Intent());
        ActivityHelper.goEvent(home, chats);
        final EventTimelineActivity channel = start(EventTimelineActivity.class, nextScreen(home));
        assertTrue(waitFor(() -> channel.findViewById(R.id.top_right_btn) != null && channel.findViewById(R.id.top_right_btn).isShown()));
        channel.findViewById(R.id.top_right_btn).performClick();
        TimelineBackend.chooseOption(channel, 2);
        Intent scan = nextScreen(channel);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(channel).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", read));
        ChainPage.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> channel.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast())));

        // the waiting phone, with nobody signed in, is handed the key and signs in with it
        AppConfiguration.get().ACCOUNT_ID = null;
        UserProxy.getInstance().clearCookie();
        DaoCore.clearCache();
        // its next poll gets the key: it closes the code and looks the key up (a page left by an
        // earlier test, such as an instant invite code's 30 s allow_instant, may be open as well)
        assertTrue(waitFor(() -> !codeDialog.isShowing()));
        ChainPage.answer("EosSdk.pvk_to_puk('" + pvk + "')", "{\"puk\":\"EOS6ann\"}");
        ChainPage.answer("get_key_accounts('EOS6ann')", "{\"result\":{\"account_names\":[\"alice1234512\"]}}");
        ChainPage.answer("EosSdk.sign('alice1234512','" + pvk + "')", "{\"signature\":\"SIG_K1_ann\"}");
        assertTrue(waitFor(() -> ann.equals(AppConfiguration.get().ACCOUNT_ID)));
    }
}
