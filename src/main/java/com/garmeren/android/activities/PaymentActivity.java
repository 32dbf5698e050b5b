package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Buys diamonds (the profile's CashPoints): shows the balance and the packages the payment channel
 * (id 19) lists, each a post with the diamonds in CashPoints and the price in cents in Points. A
 * paid package is recorded on the channel as a type 24 comment on it (the amount in photoid), and
 * the balance is read again.
 */
public class PaymentActivity extends DefaultActivity {
    private static final long PAYMENT_CHANNEL = 19L;
    private TextView balanceView;
    private final List<Chat> packages = new ArrayList<>();
    private RecyclerView.Adapter<PackageHolder> adapter;
    private PayProxy payProxy;

    public static void goPay(Context context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.payment));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        balanceView = new TextView(this);
        balanceView.setId(R.id.diamond_count_view);
        balanceView.setPadding(padding, padding, padding, padding);
        root.addView(balanceView);
        RecyclerView listView = new RecyclerView(this);
        listView.setId(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<PackageHolder>() {
            @Override
            public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                int rowPadding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                row.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new PackageHolder(row);
            }

            @Override
            public void onBindViewHolder(PackageHolder holder, int position) {
                holder.bind(packages.get(position));
            }

            @Override
            public int getItemCount() {
                return packages.size();
            }
        };
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        loadBalance();
        EventProxy.getInstance().command(PAYMENT_CHANNEL, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                final List<Chat> found = ret == 1 ? new ArrayList<>(chats) : new ArrayList<Chat>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        packages.clear();
                        packages.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void loadBalance() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                if (ret == 1 && profile != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            balanceView.setText(String.valueOf(profile.CashPoints == null ? 0 : profile.CashPoints));
                        }
                    });
                }
            }
        });
    }

    private void buy(final Chat pack) {
        final boolean inChina = TransferConfig.get().isInChina;
        final int cents = pack.Points == null ? 0 : pack.Points.intValue();
        final PayEntry entry = new PayEntry();
        entry.amount = cents / 100f;
        entry.currency = inChina ? "CNY" : "USD";
        entry.description = TextUtils.isEmpty(pack.Title) ? pack.Message : pack.Title;
        entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        entry.productID = String.valueOf(pack.ID);
        payProxy = new PayProxy();
        payProxy.pay(inChina ? PluginManager.PLUGIN_PAY_WECHAT : PluginManager.PLUGIN_PAY_PAYPAL, this, entry, new PayCallback() {
            @Override
            public void payCallback(int ret, final String text, Bundle extra) {
                if (ret == 1) {
                    record(pack, entry.currency + entry.amount, cents);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PaymentActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void record(Chat pack, String message, int cents) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", message));
        params.add(new NameValue("photoid", cents));
        CommentProxy.getInstance().sendComment(PAYMENT_CHANNEL, pack.ID, 6, 24, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1) {
                    loadBalance();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (payProxy != null) {
            payProxy.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (payProxy != null) {
            payProxy.destroy();
        }
        super.onDestroy();
    }

    private class PackageHolder extends RecyclerView.ViewHolder {
        private Chat pack;

        PackageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(pack);
                }
            });
        }

        void bind(Chat pack) {
            this.pack = pack;
            int diamonds = pack.CashPoints == null ? 0 : pack.CashPoints;
            int cents = pack.Points == null ? 0 : pack.Points.intValue();
            ((TextView) itemView).setText(diamonds + "  -  " + (cents / 100f)
                    + (TextUtils.isEmpty(pack.Title) ? "" : "  " + pack.Title));
        }
    }
}
