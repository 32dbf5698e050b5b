package com.garmeren.module.eos.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.callback.BalanceCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.ethereum.EthToken;
import com.garmeren.module.zodiac.TransferTokenFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain accounts that the user's key controls, one row each with the account's balances
 * (read from eosio.token). Tapping an account with a SYS or EZPT balance opens the transfer form
 * for it in the activity's fragment_container.
 */
public class EosAccountAdapter extends RecyclerView.Adapter<EosAccountAdapter.AccountHolder> {
    private final Activity activity;
    private List<String> accounts = new ArrayList<>();

    public EosAccountAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<String> accounts) {
        // The list is kept, not copied, and no change is announced. The caller must notify the
        // adapter.
        this.accounts = accounts;
    }

    @Override
    public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountHolder(parent);
    }

    @Override
    public void onBindViewHolder(AccountHolder holder, int position) {
        holder.bind(accounts.get(position));
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    class AccountHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView balanceView;
        private String account;
        private String balance;

        AccountHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout line = (LinearLayout) itemView;
            line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The padding is 16 dp. At density 2 that is 32 px.
            int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
            line.setPadding(pad, pad, pad, pad);
            nameView = new TextView(parent.getContext());
            nameView.setId(R.id.tv_account_name);
            balanceView = new TextView(parent.getContext());
            balanceView.setId(R.id.wallet_num);
            balanceView.setGravity(Gravity.END);
            // With equal weights and a zero width, the name and the balances each take half of the
            // row.
            line.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(balanceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transfer();
                }
            });
        }

        void bind(final String name) {
            account = name;
            // This is cleared so that a recycled row shows no stale balance, and a tap before the
            // answer arrives does nothing.
            balance = null;
            nameView.setText(name);
            balanceView.setText("");
            ChainUtil.getBalance(name, new BalanceCallback() {
                @Override
                public void callback(boolean success, List<String> balances) {
                    // An answer for an earlier binding is dropped. If a holder is bound to account
                    // a and then to b, a's late balances are ignored.
                    if (success && balances != null && name.equals(account)) {
                        // Every balance is shown, one per line, but only the first can be sent.
                        balance = balances.isEmpty() ? null : balances.get(0);
                        balanceView.setText(TextUtils.join("\n", balances));
                    }
                }
            });
        }

        /**
         * The first balance is the one sent: "<amount> <symbol>" with symbol SYS or EZPT.
         */
        private void transfer() {
            // The form is added through DefaultActivity's fragment manager, so any other activity
            // does nothing.
            if (TextUtils.isEmpty(balance) || !(activity instanceof DefaultActivity)) {
                return;
            }
            // "12.5000 SYS" gives an amount of 12.5000 and a token of SYS. Any other symbol, or a
            // double space, which gives three parts, sends nothing.
            String[] parts = balance.trim().split(" ");
            if (parts.length != 2 || !(EthToken.SYS.name().equals(parts[1]) || EthToken.EZPT.name().equals(parts[1]))) {
                return;
            }
            ((DefaultActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, TransferTokenFragment.newInstance(EthToken.valueOf(parts[1]), parts[1], null, Double.valueOf(parts[0]), account))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
