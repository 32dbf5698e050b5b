/*
 * Lets the user send a token to a recipient and submits the transfer either on the EOS chain or as
 * an Ethereum transaction. The factory writes the token kind, display title, contract address,
 * balance and EOS account name straight into fields, and onViewCreated shapes the form from the
 * token kind. Pressing send checks the recipient in one of three ways: an on-chain account lookup
 * for SYS and EZPT, a numeric user id resolved to a stored address, or a raw Ethereum address.
 * Then confirm shows a dialog whose yes button calls eosSend when an EOS account name was given
 * and send otherwise. Both senders block with a progress dialog, report through a snackbar, and on
 * success go back and post ToRefreshWalletEvent with the title.
 */
package com.garmeren.module.zodiac;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.TransferCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.ethereum.EthToken;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.Util;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransferTokenFragment extends Fragment {
    private static final String TAG = TransferTokenFragment.class.getSimpleName();
    private String title;
    private EditText toBox;
    private View chooseBtn;
    private EditText amountBox;
    private View chooseTag;
    private View amountTag;
    private TextView chooseView;
    private EditText infoBox;
    private View sendBtn;
    private EthToken token;
    private ProgressDialog progress;
    /**
     * Spendable amount, shown in the amount hint; for SYS and EZPT it is also the upper bound the
     * entered amount is checked against.
     */
    private Double balance;
    /**
     * Token contract passed to EthUtil.transferERC20; no other path reads it.
     */
    private String contractAddress;
    /**
     * Sender's EOS account; when empty, the recipient box takes digits and confirmation routes to
     * the Ethereum send instead of eosSend.
     */
    private String eosAccountName;

    /**
     * Values are set on fields only, with no setArguments, so they exist just on this instance and
     * not in a saved argument bundle.
     */
    public static TransferTokenFragment newInstance(EthToken token, String title, String contractAddress, Double balance, String accountName) {
        TransferTokenFragment fragment = new TransferTokenFragment();
        fragment.title = title;
        fragment.balance = balance;
        fragment.token = token;
        fragment.contractAddress = contractAddress;
        fragment.eosAccountName = accountName;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a DefaultActivity; any other activity makes this cast throw
        // ClassCastException.
        DefaultActivity activity = (DefaultActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.transfer));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_token, container, false);
        // Fetches the current user's profile in the background and caches its address, and the
        // transfer key only where an older profile still carries one (kept encrypted as
        // EthUtil.createWallet made it, which EthUtil.getPrivateKey decrypts; a new wallet's key is
        // only on the device), under keys suffixed with the account id. The form does not wait
        // for this, so a send may happen before the cache is written.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                // ret is a field inherited from EventCallback, and the code treats 1 as a
                // successful reply.
                if (ret == 1 && event != null) {
                    // A reply that arrives after the fragment detaches is dropped.
                    FragmentActivity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(() -> {
                        PersistStorage storage = PersistStorage.getStorage("ethereum");
                        // The key entry is written only when the profile has one, so an earlier
                        // cached key is left as it was, while the address entry is rewritten on
                        // every reply.
                        if (event.hasTransferInfo("czKey")) storage.putString("czkey_" + AppConfiguration.get().ACCOUNT_ID, event.getTransferInfo("czKey"));
                        storage.putString("czaddr_" + AppConfiguration.get().ACCOUNT_ID, event.getTransferInfo("czAddress"));
                        storage.commit();
                    });
                }
            }
        });
        toBox = (EditText) view.findViewById(R.id.to_box);
        amountTag = view.findViewById(R.id.amount_tag);
        amountBox = (EditText) view.findViewById(R.id.amount_box);
        chooseBtn = view.findViewById(R.id.choose_btn);
        chooseTag = view.findViewById(R.id.choose_tag);
        chooseView = (TextView) view.findViewById(R.id.choose_box);
        infoBox = (EditText) view.findViewById(R.id.info_box);
        sendBtn = view.findViewById(R.id.send_btn);
        // Without an EOS account the box takes digits, matching the user-id lookup in the send
        // handler; with one, the box is sized to 12 ems, the longest EOS account name.
        if (TextUtils.isEmpty(eosAccountName)) {
            toBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            toBox.setMaxEms(12);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // ERC721 items are picked rather than counted, so the chooser is shown and the amount row
        // is hidden; other tokens show the amount row.
        if (token == EthToken.ERC721) {
            chooseBtn.setVisibility(View.VISIBLE);
            chooseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            chooseTag.setVisibility(View.VISIBLE);
            amountTag.setVisibility(View.GONE);
            amountBox.setVisibility(View.GONE);
        } else {
            chooseBtn.setVisibility(View.GONE);
            chooseTag.setVisibility(View.GONE);
            amountTag.setVisibility(View.VISIBLE);
            amountBox.setVisibility(View.VISIBLE);
            // SYS and EZPT balances get exactly four decimals, e.g. 12.5 shows as 12.5000; other
            // tokens print the Double as Java does, e.g. 12.5 or 1.0E-5.
            if (token == EthToken.EZPT || token == EthToken.SYS) {
                DecimalFormat df = new DecimalFormat("##0.0000");
                amountBox.setHint(getString(R.string.can_send) + " " + title + " " + df.format(balance));
            } else {
                amountBox.setHint(getString(R.string.can_send) + " " + title + " " + balance);
            }
        }
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty recipient is rejected before any network call.
                if (TextUtils.isEmpty(toBox.getText().toString())) {
                    showMessage(getString(R.string.address_or_id_incorrect));
                } else if (token == EthToken.SYS || token == EthToken.EZPT) {
                    // The callback's ok flag tells whether the typed name is an existing chain
                    // account, and only then is the amount checked.
                    ChainUtil.getProfile(toBox.getText().toString(), new ProfileChainCallback() {
                        @Override
                        public void callback(boolean ok, String fullname) {
                            if (ok) {
                                // The amount must be non-empty, parse as a number and not exceed
                                // balance; with balance 10.0, "10" passes and "10.0001" is
                                // rejected.
                                if (!TextUtils.isEmpty(amountBox.getText().toString())
                                        && Util.validateFloat(amountBox.getText().toString())
                                        && !(balance < Double.valueOf(amountBox.getText().toString()))) {
                                    // For chain accounts the typed name is both the label shown
                                    // and the destination.
                                    confirm(toBox.getText().toString(), toBox.getText().toString());
                                } else {
                                    showMessage("amount input error");
                                }
                            } else {
                                showMessage(getString(R.string.address_or_id_incorrect));
                            }
                        }
                    });
                } else {
                    // A numeric entry is a user id; the destination is that profile's czAddress
                    // and the account name is shown in the confirmation. A profile without
                    // czAddress counts as an incorrect recipient.
                    if (Util.isLong(toBox.getText().toString())) {
                        UserProxy.getInstance().getProfile(Long.valueOf(Long.parseLong(toBox.getText().toString())), new EventCallback() {
                            @Override
                            public void callback(Event event) {
                                if (ret == 1 && event != null && event.hasTransferInfo("czAddress")) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                confirm(event.getAccountName(), event.getTransferInfo("czAddress"));
                                            }
                                        });
                                    }
                                } else {
                                    // This callback may run off the main thread, which showMessage
                                    // handles by posting to the UI thread.
                                    showMessage(getString(R.string.address_or_id_incorrect));
                                }
                            }
                        });
                    } else {
                        // Any other text must be a well-formed Ethereum address, and it is
                        // confirmed without an account name.
                        if (Util.validateEthAddress(toBox.getText().toString())) {
                            confirm(null, toBox.getText().toString());
                        } else {
                            showMessage(getString(R.string.address_or_id_incorrect));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a confirmation text of address, optional user name and amount, and opens the send
     * only after the user agrees. The amount is validated here because the Ethereum recipient
     * paths do not check it earlier; for ERC721 only a "Building" message is shown.
     */
    private void confirm(String account, String toAddress) {
        String message = getString(R.string.wallet_address) + ": " + toAddress + "\n";
        if (!TextUtils.isEmpty(account)) {
            message += getString(R.string.username) + ": " + account + "\n";
        }
        if (token == EthToken.ERC721) {
            showMessage("Building");
        } else {
            if (Util.validateFloat(amountBox.getText().toString())) {
                // Example message: "<wallet address>: 0xabc\n<username>: alice\n<amount>: 2\n",
                // with each label taken from string resources.
                message += getString(R.string.amount) + ": " + amountBox.getText().toString() + "\n";
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.confirm)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // An empty eosAccountName selects the Ethereum path, matching the
                                // recipient handling in onCreateView.
                                if (TextUtils.isEmpty(eosAccountName)) {
                                    send(toAddress);
                                } else {
                                    eosSend(toAddress);
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else {
                showMessage(getString(R.string.tip_please_enter_positive_amount));
            }
        }
    }

    /**
     * Only SYS and EZPT are sent here, with the amount reformatted to four decimals followed by a
     * space and the token, e.g. "1.5" becomes 1.5000 and then 1.5000 plus the token. infoBox's
     * text is passed as the memo.
     */
    private void eosSend(String toAddress) {
        showProgress();
        if (token == EthToken.SYS || token == EthToken.EZPT) {
            DecimalFormat df = new DecimalFormat("##0.0000");
            String amt = df.format(Double.valueOf(amountBox.getText().toString()));

            ChainUtil.transferEos(eosAccountName, toAddress, amt + " " + token, infoBox.getText().toString(), new TransferCallback() {
                @Override
                public void callback(boolean ok) {
                    // hideProgress itself moves to the UI thread, so it is safe to call from this
                    // callback.
                    hideProgress();
                    if (ok) {
                        if (getActivity() != null) {
                            showMessage(getString(R.string.tip_operation_success));
                            getActivity().onBackPressed();
                        }
                        // The refresh event is posted even if the fragment has already detached.
                        EventBus.getBus().post(new ToRefreshWalletEvent(title));
                    } else {
                        showMessage(getString(R.string.tip_operation_failed));
                    }
                }
            });
        }
    }

    /**
     * Runs the Ethereum transfer on a plain thread because it blocks. ETHER and ERC20 (through the
     * token's contract) are sent; ERC721 leaves result false, so it reports failure.
     */
    private void send(final String toAddress) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // AtomicBoolean serves as a mutable holder that the final reference lets the UI
                // Runnable below read; it starts false, so any kind not handled reports failure.
                final AtomicBoolean result = new AtomicBoolean(false);
                if (token == EthToken.ETHER) {
                    // Amounts are trimmed and parsed again here on the worker thread; confirm has
                    // already checked them with validateFloat.
                    result.set(EthUtil.transferEther(toAddress.trim(), Double.parseDouble(amountBox.getText().toString().trim())));
                } else if (token == EthToken.ERC20) {
                    result.set(EthUtil.transferERC20(contractAddress, toAddress.trim(), Double.parseDouble(amountBox.getText().toString().trim())));
                } else if (token == EthToken.ERC721) {

                }

                // If the fragment detached while the transfer ran, nothing is shown and no refresh
                // event is posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            if (result.get()) {
                                showMessage(getString(R.string.tip_operation_success));
                                getActivity().onBackPressed();
                                EventBus.getBus().post(new ToRefreshWalletEvent(title));
                            } else {
                                showMessage(getString(R.string.tip_operation_failed));
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Snackbars must be made on the main thread, so a call from another thread is posted there; if
     * the fragment is detached at that point, the message is dropped.
     */
    private void showMessage(final String message) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Snackbar.make(toBox, message, Snackbar.LENGTH_SHORT).show();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(toBox, message, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Each call makes a new non-cancelable dialog and replaces the reference, so calls to
     * showProgress and hideProgress must pair up.
     */
    private void showProgress() {
        progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * The showing check runs on the calling thread, while the dismiss and the clearing of the
     * field run on the UI thread; nothing happens once the fragment is detached.
     */
    private void hideProgress() {
        if (getActivity() != null && progress != null && progress.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    progress = null;
                }
            });
        }
    }
}
