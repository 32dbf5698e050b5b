package com.garmeren.module.zodiac;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.callback.BalanceCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.ethereum.EthToken;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's balances, one row each: ether at the profile's czAddress, every token the wallet
 * channel names in its transferinfo (#ERC20=<symbol>:<contract>,... and #ERC721=<name>:<contract>,...),
 * and the EOS account's balances (SYS, EZPT). A tapped row opens TransferTokenFragment for it.
 * Ethereum balances are read from the node on a worker thread (the token balances with the
 * wallet key that EthUtil.createWallet stored on this device); pull down reloads, and so does a
 * finished transfer (ToRefreshWalletEvent).
 */
public class WalletFragment extends Fragment {
    private static final String TAG = "WalletFragment";

    private Event channel;
    private SwipeRefreshLayout refreshLayout;
    private final List<Row> rows = new ArrayList<>();
    private RecyclerView.Adapter<RowHolder> adapter;

    /**
     * balance stays null until read. A null balance shows "-" and the row cannot be opened.
     */
    static class Row {
        EthToken token;
        String title;
        String contract;
        Double balance;

        Row(EthToken token, String title, String contract) {
            this.token = token;
            this.title = title;
            this.contract = contract;
        }
    }

    public static WalletFragment newInstance(Event channel) {
        WalletFragment fragment = new WalletFragment();
        fragment.channel = channel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, so a transfer finished on the form above
        // triggers a reload.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshLayout = new SwipeRefreshLayout(getContext());
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<RowHolder>() {
            @Override
            public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RowHolder(parent);
            }

            @Override
            public void onBindViewHolder(RowHolder holder, int position) {
                holder.bind(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        list.setAdapter(adapter);
        refreshLayout.addView(list);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        load();
        return refreshLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenTransferred(ToRefreshWalletEvent event) {
        load();
    }

    private void load() {
        refreshLayout.setRefreshing(true);
        final List<Row> found = new ArrayList<>();
        // The token rows come from the channel. Without a channel there are none.
        addTokens(found, EthToken.ERC20, channel == null ? null : channel.getTransferInfo("ERC20"));
        addTokens(found, EthToken.ERC721, channel == null ? null : channel.getTransferInfo("ERC721"));
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                // address is null when the profile read fails or has no czAddress. Then result
                // stays empty and no Ethereum rows appear.
                final String address = ret == 1 && profile != null ? profile.getTransferInfo("czAddress") : null;
                // Node reads block, so they run on a new worker thread, one for each load.
                new Thread() {
                    @Override
                    public void run() {
                        List<Row> result = new ArrayList<>();
                        if (!TextUtils.isEmpty(address)) {
                            Row ether = new Row(EthToken.ETHER, "ETH", null);
                            try {
                                ether.balance = EthUtil.getBalance(address);
                            } catch (Exception e) {
                                CLog.e(TAG, "ether balance: " + e);
                            }
                            result.add(ether);
                            for (Row row : found) {
                                try {
                                    // An ERC721 balance is a count, turned into a double here and
                                    // shown whole in bind.
                                    row.balance = row.token == EthToken.ERC721
                                            ? (double) EthUtil.getERC721Balance(row.contract)
                                            : EthUtil.getERC20Balance(row.contract);
                                } catch (Exception e) {
                                    CLog.e(TAG, row.title + " balance: " + e);
                                }
                                result.add(row);
                            }
                        }
                        // show posts to the UI thread itself.
                        show(result);
                    }
                }.start();
            }
        });
    }

    private void addTokens(List<Row> found, EthToken token, String list) {
        if (TextUtils.isEmpty(list)) {
            return;
        }
        // Entries are "symbol:contract" separated by commas. An entry with no colon or more than
        // one is skipped.
        for (String item : list.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length == 2) {
                found.add(new Row(token, parts[0].trim(), parts[1].trim()));
            }
        }
    }

    /**
     * Shows the Ethereum rows, then adds the EOS account's balances when there is one.
     */
    private void show(final List<Row> result) {
        // If the fragment is detached, the result is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rows are replaced wholesale, so a reload never duplicates them.
                rows.clear();
                rows.addAll(result);
                adapter.notifyDataSetChanged();
                final String eosAccount = AppConfiguration.get().EOS_ACCOUNT_NAME;
                // Without an EOS account or chain domain, the refresh ends with the Ethereum rows
                // only.
                if (TextUtils.isEmpty(eosAccount) || TextUtils.isEmpty(AppConfiguration.get().chainDomain)) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                ChainUtil.getBalance(eosAccount, new BalanceCallback() {
                    @Override
                    public void callback(boolean success, List<String> balances) {
                        // The spinner stops whether the EOS read succeeded or not.
                        refreshLayout.setRefreshing(false);
                        if (success && balances != null) {
                            for (String balance : balances) {
                                // An EOS asset reads "<amount> <symbol>", such as "12.5000 SYS".
                                String[] parts = balance.trim().split(" ");
                                // Only SYS and EZPT are kept. valueOf is reached only for those
                                // two names.
                                if (parts.length == 2 && (EthToken.SYS.name().equals(parts[1]) || EthToken.EZPT.name().equals(parts[1]))) {
                                    Row row = new Row(EthToken.valueOf(parts[1]), parts[1], null);
                                    // The amount before the space. Example: "12.5000" gives 12.5.
                                    row.balance = Double.valueOf(parts[0]);
                                    rows.add(row);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    private void open(Row row) {
        // A row whose balance was never read cannot be transferred.
        if (row.balance == null) {
            return;
        }
        // EOS rows get the account name; Ethereum rows get null.
        boolean eos = row.token == EthToken.SYS || row.token == EthToken.EZPT;
        Fragment transfer = TransferTokenFragment.newInstance(row.token, row.title, row.contract, row.balance,
                eos ? AppConfiguration.get().EOS_ACCOUNT_NAME : null);
        // Inside WalletActivity the form goes on its back stack. Elsewhere it is added to the
        // container holding this view.
        if (getActivity() instanceof WalletActivity) {
            ((WalletActivity) getActivity()).goTransfer(transfer);
        } else if (getActivity() instanceof DefaultActivity) {
            getFragmentManager().beginTransaction()
                    .add(((ViewGroup) getView().getParent()).getId(), transfer)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView balanceView;

        RowHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout line = (LinearLayout) itemView;
            line.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
            line.setPadding(pad, pad, pad, pad);
            titleView = new TextView(parent.getContext());
            balanceView = new TextView(parent.getContext());
            balanceView.setGravity(Gravity.END);
            line.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(balanceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        void bind(final Row row) {
            titleView.setText(row.title);
            // An ERC721 count shows without decimals. Example: 3.0 shows as "3".
            balanceView.setText(row.balance == null ? "-" : row.token == EthToken.ERC721 ? String.valueOf((long) (double) row.balance) : String.valueOf(row.balance));
            // Holders are reused, so the listener is set again for each row bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(row);
                }
            });
        }
    }
}
