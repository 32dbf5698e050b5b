package com.garmeren.android.activities.abstractactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.event.ConfirmStripeEvent;

import java.math.BigDecimal;

/**
 * A payment screen through Stripe to the account of a host: the payer types an amount (or, for a
 * shop item, StartUp 63, checks the item's price) and a message, and confirms; the screen posts
 * ConfirmStripeEvent, the subclass loads the host and calls submitDonate, which charges through the
 * Stripe pay plug-in into the host's "stripeAccountId". Only a paid charge reaches
 * recordPayInformation (the amount in cents and the message); an unpaid one is shown and nothing is
 * recorded.
 */
public abstract class StripePayActivity extends DefaultActivity {
    /**
     * Label over the amount box and title of the confirm dialog; subclasses set them before
     * super.onCreate.
     */
    public String amountTagText = "Enter the amount";
    public String confirmTagText = "Confirm";
    /**
     * The account paid; a subclass sets it (before super.onCreate, or once loaded).
     */
    public Event host;
    /**
     * StartUp of the thing paid for; 63 (a shop item) fixes the amount to the host's price.
     */
    public Integer EVENT_STARTUP = 0;

    private EditText amountBox;
    private EditText messageBox;
    private ProgressDialog progressDialog;
    private PayProxy payProxy;
    private int cents;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_pay);
        setActionBarTitle(confirmTagText);
        ((TextView) findViewById(R.id.amount_tag)).setText(amountTagText);
        amountBox = (EditText) findViewById(R.id.amount_box);
        messageBox = (EditText) findViewById(R.id.message_edit_box);
        if (EVENT_STARTUP != null && EVENT_STARTUP == 63 && host != null) {
            int price = host.CashPoints == null ? 0 : host.CashPoints;
            amountBox.setText(String.valueOf(price));
            amountBox.setEnabled(false);
        }
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        EventBus.getBus().register(this);
    }

    private void confirm() {
        final Integer amount = toCents(amountBox.getText().toString().trim());
        if (amount == null || amount <= 0) {
            Snackbar.make(amountBox, amountTagText, Snackbar.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this, R.style.GarmerenDialog)
                .setTitle(confirmTagText)
                .setMessage(getString(R.string.usd) + " " + amountBox.getText().toString().trim())
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    cents = amount;
                    message = messageBox.getText().toString().trim();
                    EventBus.getBus().post(new ConfirmStripeEvent(cents, message));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * "12.5" is 1250 cents; null when the text is no amount.
     */
    static Integer toCents(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new BigDecimal(text).movePointRight(2).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    /**
     * Charges the confirmed amount into the host's Stripe account.
     */
    protected void submitDonate() {
        final PayEntry entry = new PayEntry();
        entry.amount = cents / 100f;
        entry.currency = "USD";
        entry.description = message;
        entry.orderID = host.AccountID + "_" + System.currentTimeMillis();
        entry.extra = new Bundle();
        entry.extra.putString("stripe_account_id", host.getTransferInfo("stripeAccountId"));
        payProxy = new PayProxy();
        final int paidCents = cents;
        final String paidMessage = TextUtils.isEmpty(message) ? entry.description : message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payProxy.pay(PluginManager.PLUGIN_PAY_STRIPE, StripePayActivity.this, entry, new PayCallback() {
                    @Override
                    public void payCallback(int ret, final String text, Bundle extra) {
                        if (ret == 1) {
                            recordPayInformation(paidCents, paidMessage == null ? "" : paidMessage);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    Toast.makeText(StripePayActivity.this, text, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Records a paid charge; the subclass dismisses the progress when done.
     */
    protected abstract void recordPayInformation(int amount, String message);

    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(StripePayActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (payProxy != null) {
            payProxy.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        if (payProxy != null) {
            payProxy.destroy();
        }
        super.onDestroy();
    }
}
