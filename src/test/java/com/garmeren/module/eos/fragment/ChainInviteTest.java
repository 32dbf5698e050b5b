package com.garmeren.module.eos.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.QRcodeDataBean;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.view.timeline.ChatEosChainViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Inviting a friend on the chain: the user's QR code (settings, "my QR code") in its instant form
 * first lets the contact contract take instant applies, then carries instant_apply; the friend who
 * scans it applies at once and lands in a chat room with the inviter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChainInviteTest {
    private static final String PVK = "5KinviteKey0123456789abcdefabcdef0123456789abcdefa";
    private TimelineBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        ChainPage.reset();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static String decode(ImageView view) throws Exception {
        Bitmap code = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void theInstantCodeIsAllowedOnChainAndCarriesInstantApply() throws Exception {
        AppConfiguration.get().ACCOUNT_ID = 42L;
        AppConfiguration.get().EOS_ACCOUNT_NAME = "alice1234512";
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).putString("_user_pvk42", PVK).commit();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(settings, ContainerActivity.FRAGMENT_ADD_FRIEND_QRCODE, "Alice@Smith", "42", AppConfiguration.get().profileInviteContractId, new byte[0]);
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        Activity code = screen.get();
        ImageView image = (ImageView) code.findViewById(R.id.image_view);
        ChainPage.await(() -> shows(image));
        QRcodeDataBean plain = new Gson().fromJson(decode(image), QRcodeDataBean.class);
        assertEquals("42", plain.getId());
        assertTrue(!plain.getInstant_apply());

        ((RadioButton) code.findViewById(R.id.rbt_instant)).setChecked(true);
        assertTrue(!shows(image));
        ChainPage.await(() -> ChainPage.pending() == 1);
        ChainPage.answer(".contact('cybcontact11').allow_instant('alice1234512',30)", "{\"result\":true}");
        ChainPage.await(() -> shows(image));
        QRcodeDataBean instant = new Gson().fromJson(decode(image), QRcodeDataBean.class);
        assertEquals("42", instant.getId());
        assertTrue(instant.getInstant_apply());
        // closing the screen stops the instant code's 30 s renewal, which would otherwise open pages in later tests
        screen.pause().stop().destroy();
    }

    @Test
    public void aFriendIsInvitedByAccountNameFromTheInviteChannel() {
        AppConfiguration.get().ACCOUNT_ID = 42L;
        AppConfiguration.get().EOS_ACCOUNT_NAME = "alice1234512";
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).putString("_user_pvk42", PVK).commit();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Event invites = new Event();
        invites.ID = 8300L;
        invites.StartUp = 83;
        invites.TransferInfo = "#onChain=cybcontact11";
        ActivityHelper.goPost(home, invites);
        Activity invite = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) invite.findViewById(R.id.tv_account_name)).setText("dave12345123");
        shadowOf(invite).clickMenuItem(R.id.action_invite);
        ChainPage.answer("get_account('dave12345123')", "{\"account_name\":\"dave12345123\"}");
        ChainPage.answer(".contact('cybcontact11').get_info('dave12345123')", "{\"result\":{\"ID\":\"77\",\"name\":\"dave12345123\"}}");
        String apply = ChainPage.answer(".contact('cybcontact11').apply('alice1234512','dave12345123')", "{\"result\":true}");
        assertTrue(apply.contains("'" + PVK + "'"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void scanningAnInstantCodeAppliesAndOpensTheChatRoom() throws Exception {
        // the inviter, whose account id the code carries
        backend.signUp("inviter@example.com", "Bob", "bob123451234");
        String inviterId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
        AppConfiguration.get().ACCOUNT_ID = 43L;
        AppConfiguration.get().EOS_ACCOUNT_NAME = "carol1234512";
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).putString("_user_pvk43", PVK).commit();

        DefaultActivity scanner = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        QRcodeDataBean scanned = new QRcodeDataBean();
        scanned.setId(inviterId);
        scanned.setInstant_apply(true);
        scanned.setCreate_time(System.currentTimeMillis());
        Method result = DefaultActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(scanner, 15, Activity.RESULT_OK, new Intent().putExtra("result", new Gson().toJson(scanned)));

        ChainPage.await(() -> ChainPage.pending() > 0);
        ChainPage.answer(".contact('cybcontact11').instant_apply('carol1234512','bob123451234')", "{\"result\":true}");
        String hello = ChainPage.answer(".chat('cybchat11').send('carol1234512','bob123451234','", "{\"result\":true}");
        assertTrue(hello.contains("'" + PVK + "')"));
        Intent room = shadowOf(scanner).getNextStartedActivity();
        assertNotNull(room);
        assertEquals(ChainChatRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("bob123451234", room.getStringExtra("title"));
        ShadowLooper.idleMainLooper();
    }

    /** Accepting a waiting apply on the requests page with no key kept for the account: nothing is sent and the wait closes. */
    @Test
    public void acceptingAnApplyWithoutAKeyClosesTheWait() throws Exception {
        backend.signUp("alice@example.com", "Alice", "alice1234512");
        AppConfiguration.get().EOS_ACCOUNT_NAME = "alice1234512";
        Event requests = Backend.eventApi(TimelineBackend::await, null, Backend.params("title", "Requests",
                "transferinfo", "#onChain=cybcontact11", "radius", 1));
        DefaultActivity tab = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        Fragment fragment = new PageItemFragmentHelper(tab, requests, 0, null, null, null).getPagerItemFragmentHelper();
        tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ChainPage.await(() -> ChainPage.pending() > 0);
        // alice is on the contact contract already, so the page lists her waiting applies
        ChainPage.answer(".contact('cybcontact11').get_info('alice1234512')", "{\"result\":{\"ID\":\"42\",\"name\":\"alice1234512\"}}");
        ChainPage.await(() -> ChainPage.pending() > 0);
        ChainPage.answer(".contact('cybcontact11').get_pending('alice1234512')", "{\"result\":{\"pendings\":[\"bob123451234\"]}}");

        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list_view);
        ChainPage.await(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        ChatEosChainViewHolder tile = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof ChatEosChainViewHolder) {
                tile = (ChatEosChainViewHolder) list.getChildViewHolder(list.getChildAt(i));
            }
        }
        assertNotNull(tile);
        tile.itemView.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
