package com.garmeren.module.eos.fragment;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.testutil.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signing in with a chain key from the welcome screen: with a key the user has, and with a new
 * account made for a new key. Both sign the account name and sign in as "<public key>@cybchain".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainSignInTest {
    private static final String PVK = "5KaliceKey0123456789abcdefabcdef0123456789abcdefab";
    private Backend backend;
    private ServiceController<IMService> chat;
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;

    @Before
    public void setUp() {
        backend = Backend.start();
        ChainPage.reset();
        DaoCore.clearCache();
        AppConfiguration.get().EOS_ACCOUNT_NAME = null;
        // the chat service runs on a phone by now; sign-in reconnects it
        chat = Robolectric.buildService(IMService.class).create();
        screen = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("login_flag", -1)).setup();
        login = screen.get();
    }

    @After
    public void tearDown() throws Exception {
        screen.pause().stop().destroy();
        chat.destroy();
        backend.stop();
    }

    /** Signed in: the key is kept for the new user, who is asked for a profile next. */
    private void signedInAs(String account) throws Exception {
        ChainPage.await(() -> AppConfiguration.get().ACCOUNT_ID != null
                && !PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "").isEmpty());
        assertEquals(account, AppConfiguration.get().EOS_ACCOUNT_NAME);
        ChainPage.await(() -> {
            for (Fragment shown : login.getSupportFragmentManager().getFragments()) {
                if (shown instanceof CreateProfileFragment) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aKeyTheUserHasSignsInToItsAccount() throws Exception {
        EventBus.getBus().post(new LoginSwitchEvent(13));
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.private_key_input)).setText(PVK);
        login.findViewById(R.id.import_private_key).performClick();

        ChainPage.answer("EosSdk.pvk_to_puk('" + PVK + "')", "{\"puk\":\"EOS6alice\"}");
        ChainPage.answer("get_key_accounts('EOS6alice')", "{\"result\":{\"account_names\":[\"alice1234512\"]}}");
        ChainPage.answer("EosSdk.sign('alice1234512','" + PVK + "')", "{\"signature\":\"SIG_K1_alice\"}");

        signedInAs("alice1234512");
        ChainPage.await(() -> PVK.equals(PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "")));
    }

    @Test
    public void aNameKeptOnThePhoneSignsInWithItsKeyWhenThreeAreKept() throws Exception {
        PersistStorage keys = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        String[] kept = {CodeUtil.encrypt("5KcarolKey0123456789abcdefabcdef0123456789abcdefab"), CodeUtil.encrypt(PVK),
                CodeUtil.encrypt("5KdaveKey0123456789abcdefabcdef0123456789abcdefabc")};
        keys.putString(kept[0], "carol1234512").putString(kept[1], "alice1234512").putString(kept[2], "dave12345123")
                .putString("keys", kept[0] + "," + kept[1] + "," + kept[2]).commit();
        EventBus.getBus().post(new LoginSwitchEvent(12));
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.edit_account_name)).setText("alice1234512");
        login.findViewById(R.id.build_button).performClick();

        ChainPage.answer("EosSdk.pvk_to_puk('" + PVK + "')", "{\"puk\":\"EOS6alice\"}");
        ChainPage.answer("get_key_accounts('EOS6alice')", "{\"result\":{\"account_names\":[\"alice1234512\"]}}");
        ChainPage.answer("EosSdk.sign('alice1234512','" + PVK + "')", "{\"signature\":\"SIG_K1_alice\"}");
        signedInAs("alice1234512");
    }

    @Test
    public void aNewNameGetsANewKeyWhichIsKeptAndSignsIn() throws Exception {
        EventBus.getBus().post(new LoginSwitchEvent(12));
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.edit_account_name)).setText("bob123451234");
        login.findViewById(R.id.build_button).performClick();

        ChainPage.answer("get_account('bob123451234')", "error: unknown account bob123451234");
        ChainPage.press(DialogInterface.BUTTON_POSITIVE);
        ChainPage.answer("EosSdk.random_key()", "{\"privateKey\":\"" + PVK + "\",\"publicKey\":\"EOS6bob\"}");
        android.app.Dialog tip = ShadowDialog.getLatestDialog();
        ((CheckBox) tip.findViewById(R.id.check_save)).setChecked(true);
        tip.findViewById(R.id.tv_next_step).performClick();
        ChainPage.answer("EosSdk.sign('bob123451234','" + PVK + "')", "{\"signature\":\"SIG_K1_bob\"}");

        signedInAs("bob123451234");
        PersistStorage keys = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        assertEquals("bob123451234", keys.getString(keys.getString("keys", ""), ""));
    }
}
