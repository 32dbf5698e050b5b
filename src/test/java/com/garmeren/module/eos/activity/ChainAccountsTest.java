package com.garmeren.module.eos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.module.ModuleBackend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The chain accounts of the user's key (EosActivity, from the wallet button when the app runs on
 * the chain): each with its balance; one of them sends SYS to another account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainAccountsTest {
    private static final String PVK = "5KacctKey0123456789abcdefabcdef0123456789abcdefabc";
    @Rule
    public final ModuleBackend backend = new ModuleBackend();

    @Before
    public void setUp() {
        // Restarts the page's recorded scripts as the same key before each test.
        ChainPage.resetAsAlice(PVK);
    }

    @Test
    public void theKeysAccountsShowTheirBalanceAndOneSendsSys() {
        EosActivity accounts = Robolectric.buildActivity(EosActivity.class).setup().get();
        // Lets the activity issue its first script, the key-to-public-key call, before it is
        // answered.
        ShadowLooper.idleMainLooper();
        // Each answer releases the next script, so they must be given in the order the page asks.
        ChainPage.answer("EosSdk.pvk_to_puk('" + PVK + "')", "{\"puk\":\"EOS6alice\"}");
        ChainPage.answer("get_key_accounts('EOS6alice')", "{\"result\":{\"account_names\":[\"alice1234512\",\"alicesaving1\"]}}");
        RecyclerView list = (RecyclerView) accounts.findViewById(R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        ChainPage.answer("get_balance('alice1234512','eosio.token')", "{\"result\":[\"100.0000 SYS\"]}");
        // An empty result is an account with no balance.
        ChainPage.answer("get_balance('alicesaving1','eosio.token')", "{\"result\":[]}");
        assertEquals("100.0000 SYS", ((TextView) list.getChildAt(0).findViewById(R.id.wallet_num)).getText().toString());

        // The first row, the first account, becomes the sender.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) accounts.findViewById(R.id.to_box)).setText("bob123451234");
        ((EditText) accounts.findViewById(R.id.amount_box)).setText("12.5");
        ((EditText) accounts.findViewById(R.id.info_box)).setText("rent");
        accounts.findViewById(R.id.send_btn).performClick();
        // The recipient is looked up before the confirm dialog appears.
        ChainPage.answer("get_account('bob123451234')", "{\"account_name\":\"bob123451234\"}");
        ChainPage.press(DialogInterface.BUTTON_POSITIVE);
        // The amount 12.5 is sent as "12.5000 SYS", with four decimals, and the private key is
        // passed into the transfer script.
        String script = ChainPage.answer(".transfer('alice1234512','bob123451234','12.5000 SYS','rent','" + PVK + "')", "{\"transaction_id\":\"ab12\"}");
        assertTrue(script.startsWith("javascript:EosSdk.use("));
        // The screen closes once the transfer returns its transaction id.
        assertTrue(accounts.isFinishing());
    }
}
