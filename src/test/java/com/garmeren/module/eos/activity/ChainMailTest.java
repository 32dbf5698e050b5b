package com.garmeren.module.eos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Chain mail: writing to an account (as "send a message" on a profile opens it) goes to the
 * messaging contract with the user's key, the body as the JSON the inbox reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainMailTest {
    private static final String PVK = "5KmailKey0123456789abcdefabcdef0123456789abcdefabc";

    @Before
    public void setUp() {
        ChainPage.resetAsAlice(PVK);
        AppConfiguration.get().postMessageId = null;
    }

    @Test
    public void aMessageToAnAccountIsSentOnChain() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EosMessageActivity.go(home, "cybmessage11", "bob123451234", "Re: ");
        Intent intent = shadowOf(home).getNextStartedActivity();
        EosMessageActivity mail = Robolectric.buildActivity(EosMessageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // the recipient is looked up on the chain; with no profile there its name is shown
        ChainPage.answer("get_info('bob123451234')", "{\"result\":null}");
        assertEquals("bob123451234", ((TextView) mail.findViewById(R.id.tv_to)).getText().toString());
        assertEquals("Re: bob123451234", ((EditText) mail.findViewById(R.id.edt_title)).getText().toString());

        ((EditText) mail.findViewById(R.id.tv_message)).setText("Lunch at noon? https://example.com/menu");
        shadowOf(mail).clickMenuItem(R.id.action_send);
        ChainPage.answer("EosSdk.pvk_to_puk('" + PVK + "')", "{\"puk\":\"EOS6alice\"}");
        String script = ChainPage.answer(".messaging('cybmessage11').send_message('alice1234512',[\"bob123451234\"],", "{\"result\":true}");

        String body = script.substring(script.indexOf("],'") + 3, script.length() - 2);
        EosHotNewsBean sent = new Gson().fromJson(body, EosHotNewsBean.class);
        assertEquals("Re: bob123451234", sent.getTitle());
        assertEquals("Lunch at noon? ", sent.getDescription());
        assertEquals("https://example.com/menu", sent.getLink_url());
        assertTrue(script.contains("'" + PVK + "'"));
        assertTrue(mail.isFinishing());
    }

    @Test
    public void aContactTappedBeforeItsLookupIsChosen() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EosMessageActivity.go(home, "cybmessage11", "bob123451234", "Re: ");
        EosMessageActivity mail = Robolectric.buildActivity(EosMessageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ChainPage.answer("get_info('bob123451234')", "{\"result\":null}");

        // the + button opens the chooser; a contact is tapped while its name is still looked up
        mail.findViewById(R.id.add_btn).performClick();
        ContainerActivity choose = Robolectric.buildActivity(ContainerActivity.class, shadowOf(mail).getNextStartedActivity()).setup().get();
        ChainPage.answer(".contact('cybcontact11').get_confirmed('alice1234512')", "{\"result\":{\"confirms\":[\"carol1234512\"]}}");
        ((RecyclerView) choose.findViewById(R.id.list_view)).getChildAt(0).performClick();
        shadowOf(choose).clickMenuItem(R.id.action_done);
        ShadowLooper.idleMainLooper();
        assertEquals("carol1234512", mail.findViewById(R.id.tv_to).getTag());
    }

    @Test
    public void aSentMessageStillShowsWhenTheScreenIsRebuilt() {
        Chat sent = new Chat();
        sent.ExtraInfo = "#onChain=cybmessage11 #id=5";
        sent.m_LastName = "bob123451234";
        sent.Radius = 0.0;
        sent.Message = "{\"title\":\"Lunch\",\"description\":\"at noon?\"}";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EosMessageActivity.go(home, sent);
        ActivityController<EosMessageActivity> detail = Robolectric.buildActivity(EosMessageActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();

        detail.recreate(); // e.g. the phone turned
        ShadowLooper.idleMainLooper();
        assertEquals("at noon?", ((TextView) detail.get().findViewById(R.id.tv_message)).getText().toString());
    }
}
