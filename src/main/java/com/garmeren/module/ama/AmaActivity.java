package com.garmeren.module.ama;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.sat.SatAmaSetPointActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Ask-me-anything page of a profile: the profile, then (for the owner) the price they answer for
 * or (for a visitor) the box to ask in, then the questions put to them (type 16 posts in the AMA
 * channel whose OriginalID is the profile's account). A question to a priced profile is posted only
 * after the asker has paid the price (in USD through PayPal, or in CNY through WeChat in China);
 * the owner answers from the question's tile.
 */
public class AmaActivity extends DefaultActivity {
    private Long channelId;
    private Long accountId;
    private Event profile;
    private AmaListAdapter adapter;
    /**
     * Kept so that onActivityResult and onDestroy reach the payment in progress. Each paid
     * question replaces it.
     */
    private PayProxy payProxy;

    public static void goActivity(Context context, Long channelId, Long accountId) {
        Intent intent = new Intent(context, AmaActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("accountId", accountId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a channel extra, channel 16 is used.
        channelId = getIntent().getLongExtra("channelId", 16L);
        // The id is stored without its sign, so a negative id reaches the same account. Without an
        // extra, the current user's page opens.
        accountId = Math.abs(getIntent().getLongExtra("accountId", AppConfiguration.get().ACCOUNT_ID));
        setActionBarTitle("AMA");
        RecyclerView listView = new RecyclerView(this);
        listView.setId(R.id.list_view);
        listView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        adapter = new AmaListAdapter(this);
        adapter.setTileWidth(SystemUtil.getScreenWidth(this));
        listView.setAdapter(adapter);
        setContentView(listView);
        EventBus.getBus().register(this);
        load();
    }

    /**
     * Fetches the profile, then its questions. If the profile fails, nothing is shown and profile
     * stays null.
     */
    private void load() {
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                // shown again (the profile known), the list is fetched anew, not the phone's copy
                EventProxy.getInstance().command(channelId, ":@@chat://?q=OriginalID=" + accountId, null, null, profile != null, new CommandCallback() {
                    @Override
                    public void callback() {
                        final List<Entry> data = new ArrayList<>();
                        // The profile goes in twice: once for the head and once for the owner's
                        // price or the visitor's ask box, in the page order above.
                        data.add(event);
                        data.add(event);
                        // If the question list fails, the page still shows the two profile
                        // entries.
                        if (ret == 1) {
                            for (Chat chat : chats) {
                                // Only type 16 posts are questions. A post with a null Type is
                                // skipped.
                                if (chat.Type != null && chat.Type == 16) {
                                    data.add(chat);
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set on the UI thread only after the list is shown. Until then,
                                // whenAsk ignores questions and onResume does not reload.
                                profile = event;
                                adapter.setDataList(data);
                            }
                        });
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenAsk(final SubmitQuestionEvent event) {
        if (profile == null) {
            return;
        }
        final boolean inChina = com.garmeren.android.transfer.TransferConfig.get().isInChina;
        // The price is in cents: m_PointsAMA in China and m_CashPointsAMA elsewhere. Zero or less
        // posts the question at once, unpaid.
        final int cents = inChina ? profile.m_PointsAMA : profile.m_CashPointsAMA;
        if (cents <= 0) {
            ask(event.question, 0, inChina);
            return;
        }
        PayEntry entry = new PayEntry();
        // For example, 250 cents gives an amount of 2.5.
        entry.amount = cents / 100f;
        entry.currency = inChina ? "CNY" : "USD";
        entry.description = "AMA " + profile.getAccountName();
        // Account id plus the current milliseconds, so each payment from this account gets its own
        // order id.
        entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        entry.productID = "ama";
        payProxy = new PayProxy();
        payProxy.pay(inChina ? PluginManager.PLUGIN_PAY_WECHAT : PluginManager.PLUGIN_PAY_PAYPAL, this, entry, new PayCallback() {
            @Override
            public void payCallback(int ret, final String text, Bundle extra) {
                // Only ret 1 posts the question, and the paid cents go with it.
                if (ret == 1) {
                    ask(event.question, cents, inChina);
                } else {
                    // On failure, the pay plugin's own text is shown and nothing is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AmaActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the question as a type 16 chat addressed to this profile. A paid one carries its price
     * and currency in extrainfo, for example "#askuscents=250".
     */
    private void ask(String question, int paidCents, boolean inChina) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", question));
        params.add(new NameValue("type", 16));
        params.add(new NameValue("originalid", accountId));
        if (paidCents > 0) {
            params.add(new NameValue("extrainfo", (inChina ? "#askcncents=" : "#askuscents=") + paidCents));
        }
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new question is appended at the end without a reload.
                        if (ret == 1 && chat != null) {
                            List<Entry> added = new ArrayList<>();
                            added.add(chat);
                            adapter.appendDataList(added);
                        } else {
                            Toast.makeText(AmaActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * From the owner's tile (0) this opens the price setting; from a visitor's help tip (1) it
     * explains what the price is for.
     */
    @Subscribe
    public void whenSetPoint(GoSetPointEvent event) {
        // Any value other than 0 shows the help dialog.
        if (event.from == 0) {
            SatAmaSetPointActivity.setCash(this, channelId, 1);
        } else {
            new AlertDialog.Builder(this, R.style.GarmerenDialog)
                    .setMessage(R.string.answer_question_charge_money)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No reload on the first resume, because onCreate has already started one and profile is
        // still null.
        if (profile != null) {
            load();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pay plugins answer through activity results, so they are handed on to the payment in
        // progress.
        if (payProxy != null) {
            payProxy.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered here because onCreate registered it. The payment is released afterwards.
        EventBus.getBus().unregister(this);
        if (payProxy != null) {
            payProxy.destroy();
        }
        super.onDestroy();
    }
}
