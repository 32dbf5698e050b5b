/*
 * Collects a donation for a fund through the inherited Stripe payment flow, then records it as a
 * comment on the fund and hands that comment back to the caller. When a ConfirmStripeEvent arrives
 * it loads the fund, then the fund owner's profile, and calls submitDonate only if that profile
 * holds a stripeAccountId transfer entry. recordPayInformation posts the amount and message and,
 * on success, finishes with the comment as JSON in the result.
 */
package com.garmeren.module.fund.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.activities.abstractactivity.StripePayActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.event.ConfirmStripeEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CreateDonateActivity extends StripePayActivity {
    public static final String TAG = "CreateDonateActivity";
    public Long fundId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both labels are assigned before super.onCreate runs, so they are already set during the
        // base class's setup.
        amountTagText = "Enter your donation";
        confirmTagText = "Confirm your donation";
        super.onCreate(savedInstanceState);
        // Without an EVENT_ID extra the screen closes at once and fundId stays null.
        if(!getIntent().hasExtra("EVENT_ID")) {
            finish();
            return;
        }
        fundId = getIntent().getLongExtra("EVENT_ID", 0);
    }

    @Override
    protected void recordPayInformation(int amount, String message) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", message));
        // The amount travels under the "photoid" key, next to the message.
        params.add(new NameValue("photoid", amount));
        CommentProxy.getInstance().sendComment(fundId, fundId, 1, 33,
                params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                // Progress is dismissed on every reply, but the screen finishes only on success;
                // otherwise it stays open.
                dismissProgress();
                if(ret == 1 && comment != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // Gson serializes the comment so the caller can rebuild it from the
                            // COMMENT_JSON extra.
                            intent.putExtra("COMMENT_JSON", new Gson().toJson(comment));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void whenDonationConfirmed(final ConfirmStripeEvent event) {
        showProgress();
        EventProxy.getInstance().getEvent(fundId, new EventCallback() {
            @Override
            public void callback(Event fund) {
                if (ret == 1 && fund != null) {
                    UserProxy.getInstance().getProfile(fund.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event account) {
                            if (ret == 1 && account != null) {
                                host = account;
                                // Only this branch keeps the progress dialog up; every other
                                // outcome dismisses it.
                                if(host.hasTransferInfo("stripeAccountId")){
                                    submitDonate();
                                    return;
                                }
                            }
                            dismissProgress();
                        }
                    });
                    return;
                }
                dismissProgress();
            }
        });
    }

    /**
     * Request code 37 lets the calling activity pick this result out in its onActivityResult.
     */
    public static void createDonate(Activity activity, Long eventId){
        Intent intent = new Intent(activity, CreateDonateActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        activity.startActivityForResult(intent, 37);
    }
}
