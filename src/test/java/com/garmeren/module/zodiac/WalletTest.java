package com.garmeren.module.zodiac;

import static com.garmeren.android.testutil.MediaSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;

import io.infura.EthereumNode;

/**
 * The wallet as the app opens it (the settings' wallet channel, virtual of Rank 100): a wallet is
 * made for the user, the balances of ether and of the tokens the channel names are read from the
 * (stand-in) node, and a transfer is sent from it.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private TimelineBackend backend;
    private EthereumNode node;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        backend.signUp("wallet@example.com", "Wal", "Let");
        node = new EthereumNode();
        EthUtil.INFURA_URL = node.start();
    }

    @After
    public void tearDown() {
        node.stop();
        backend.stop();
    }

    @Test
    public void theWalletChannelMakesAWalletShowsItsEtherAndTokensAndSendsEther() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // the settings' wallet channel, opened as the settings screen's wallet button does
        ActivityHelper.goEvent(home, Backend.event(TimelineBackend::await, AppConfiguration.get().walletId));
        final Intent[] started = new Intent[1];
        TimelineBackend.await(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(WalletActivity.class.getName(), started[0].getComponent().getClassName());

        // the wallet went into the profile, and its key onto this device
        String address = Backend.profile(TimelineBackend::await, AppConfiguration.get().ACCOUNT_ID).getTransferInfo("czAddress");
        node.credit(address, BigInteger.TEN.pow(18));
        node.mint("0x00000000000000000000000000000000000000f7", address, BigInteger.valueOf(2));

        WalletActivity activity = Robolectric.buildActivity(WalletActivity.class, started[0]).setup().get();
        final RecyclerView[] list = new RecyclerView[1];
        TimelineBackend.await(() -> {
            list[0] = findView(activity.findViewById(R.id.fragment_container), RecyclerView.class);
            return list[0] != null && list[0].getAdapter().getItemCount() == 3 && text(list[0]).contains("1.0");
        });
        // ether, then the tokens that the wallet channel names
        assertTrue(text(list[0]), text(list[0]).matches("ETH 1\\.0\nGEM 0\\.0\nZodiac 2(\n[\\s\\S]*)?"));

        list[0].getChildAt(0).performClick();
        TimelineBackend.await(() -> activity.findViewById(R.id.to_box) != null);
        String friend = "0x00000000000000000000000000000000000000bb";
        ((EditText) activity.findViewById(R.id.to_box)).setText(friend);
        ((EditText) activity.findViewById(R.id.amount_box)).setText("0.25");
        activity.findViewById(R.id.send_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimelineBackend.await(() -> node.etherOf(friend).equals(BigInteger.TEN.pow(18).divide(BigInteger.valueOf(4))));
        TimelineBackend.await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void theWalletsKeyStaysOnThePhoneAndOnlyItsAddressGoesIntoTheProfile() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.goEvent(home, Backend.event(TimelineBackend::await, AppConfiguration.get().walletId));
        TimelineBackend.await(() -> shadowOf(home).getNextStartedActivity() != null);
        Event profile = Backend.profile(TimelineBackend::await, AppConfiguration.get().ACCOUNT_ID);
        assertFalse(profile.TransferInfo, profile.hasTransferInfo("czKey"));
        assertTrue(EthUtil.verifyWallet(profile.getTransferInfo("czAddress")));
    }

    private static String text(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            sb.append(((TextView) row.getChildAt(0)).getText()).append(' ').append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        return sb.toString();
    }
}
