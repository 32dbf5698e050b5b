/*
 * Opens with an event passed in as JSON and sets the labels, host and startup value that its
 * superclass uses. Payment is confirmed through an Otto ConfirmStripeEvent. That handler reloads
 * the event, then loads its owner's profile. It calls submitDonate only when that profile has a
 * "stripeAccountId" transfer entry; any other result just hides the progress indicator.
 * recordPayInformation posts the charge as a comment and returns it to the caller of createDonate.
 */
package com.garmeren.module.shop;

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

public class CreateOrderActivity extends StripePayActivity {
    public static final String TAG = "CreateDonateActivity";

    public Long fundId;

    /**
     * Event decoded from the "eventJson" extra. Its ID becomes fundId, and it is the first host
     * until whenDonationConfirmed replaces host with the fetched profile.
     */
    Event mEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These labels, fundId, host and EVENT_STARTUP are all assigned before super.onCreate is
        // called, so they already hold their values while the superclass's onCreate runs.
        amountTagText = "Check  price";
        confirmTagText = "Confirm your order";

        if(getIntent()!=null){
            String eventJson = getIntent().getStringExtra("eventJson");
            // Gson maps the JSON string written by createDonate back onto an Event.
            mEvent = new Gson().fromJson(eventJson,Event.class);

        }
        fundId=mEvent.ID;
        host =mEvent;

        EVENT_STARTUP = host.StartUp;

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void recordPayInformation(int cent, String chargeid) {
        // The charge id goes under "message" and the amount in cents under "photoid". fundId is
        // passed as both of the first two sendComment arguments, with 1 and 63 as the remaining
        // fixed values.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", chargeid));
        params.add(new NameValue("photoid", cent));
        CommentProxy.getInstance().sendComment(fundId, fundId, 1, 63, params, new CommentCallback(){
            @Override
            public void callback(final Comment comment) {

               // The progress indicator is dismissed on every reply, success or not, before the
               // result is checked.
               CreateOrderActivity.this.dismissProgress();

                if (ret == 1 && comment != null) {

                    // The result Intent and finish are posted to the UI thread. The screen closes
                    // only when ret is 1 and a comment came back; otherwise it stays open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent();
                            // The caller reads the new comment back from the "COMMENT_JSON" extra
                            // as Gson JSON.
                            intent.putExtra("COMMENT_JSON", new Gson().toJson(comment));
                            setResult(Activity.RESULT_OK, intent);
                            CreateOrderActivity.this.finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Otto calls this for each posted ConfirmStripeEvent. The lookups are chained: first the event
     * by fundId, then the profile for its AccountID, each started only from inside the previous
     * callback.
     */
    @Subscribe
    public void whenDonationConfirmed(ConfirmStripeEvent event) {
        showProgress();
        EventProxy.getInstance().getEvent(fundId, new EventCallback() {
            @Override
            public void callback(Event fund) {
                if (ret == 1 && fund != null) {
                    UserProxy.getInstance().getProfile(fund.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event hostInfo) {
                            if (ret == 1 && hostInfo != null){
                                // host is swapped for the freshly fetched profile, so submitDonate
                                // works from that data rather than the event from the Intent.
                                host =hostInfo;
                                if (host.hasTransferInfo("stripeAccountId")) {
                                    submitDonate();
                                } else {
                                    CreateOrderActivity.this.dismissProgress();
                                }
                            } else {
                                CreateOrderActivity.this.dismissProgress();
                            }
                        }
                    });
                } else {
                    CreateOrderActivity.this.dismissProgress();
                }
            }
        });

    }

    /**
     * Starts the screen with request code 37. After a recorded payment, the caller's
     * onActivityResult receives RESULT_OK with the COMMENT_JSON extra.
     */
    public static void createDonate(Activity activity,  String eventJson) {
        Intent intent = new Intent(activity, CreateOrderActivity.class);

        intent.putExtra("eventJson", eventJson);
        activity.startActivityForResult(intent, 37);
    }
}
