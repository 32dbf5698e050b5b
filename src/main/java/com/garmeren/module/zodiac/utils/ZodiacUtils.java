/*
 * Runs a paid purchase of a Chat item in ETH, plus a static check on a Chat's photo fields. buy()
 * first fetches the current account's profile, then asks an address-info service for that
 * account's ETH balance, then checks that the balance covers price and miner fee. It then shows a
 * confirmation dialog and, on approval, calls EthUtil.transferEscrow on a background thread. The
 * single progress field is created at the start and dismissed on each branch that resolves the
 * flow.
 */
package com.garmeren.module.zodiac.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CodeUtil;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ZodiacUtils {

    /**
     * True when PhotoID is 1, or when PhotoID is 0 and TakenTime is already earlier than the
     * current clock time; any other PhotoID gives false.
     */
    public static boolean isSingle(Chat item){
        return (item.PhotoID ==0 && item.TakenTime < System.currentTimeMillis()) ||(item.PhotoID == 1);
    }

    /**
     * Set by each buy() call and read by the nested callbacks, so a second buy() on the same
     * instance replaces the dialog the earlier callbacks will dismiss.
     */
    private ProgressDialog progress;

    /**
     * Chains asynchronous callbacks: profile lookup, then balance lookup, then a UI-thread check
     * and dialog, then a worker-thread transfer, with each result reported through a Snackbar on
     * view.
     */
    public void buy(Chat item, Activity mActivity, View view){
        // Items with zero or negative Points skip the whole flow, with no dialog and no message.
        if(item.Points > 0) {
            progress = new ProgressDialog(mActivity);
            // Not cancelable, so the spinner stays up until one of the callbacks dismisses it.
            progress.setCancelable(false);
            progress.show();
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    super.callback(event);
                    // Continues only when the inherited ret field equals 1 and an event was
                    // delivered; any other result shows the network-error Snackbar.
                    if (ret == 1 && event != null) {
                        // The wallet address is read from the profile event's czAddress transfer
                        // info and placed in the request path.
                        CommonProxy.getInstance().call("https://api.ethplorer.io/getAddressInfo/" + event.getTransferInfo("czAddress") + "?apiKey=freekey",
                                new CommonProxy.OKCallback() {
                                    @Override
                                    public void callback(int code, String message) {
                                        // Stops silently if no Activity is available, since every
                                        // later step needs it for strings, dialogs and UI-thread
                                        // posting.
                                        if(mActivity == null){
                                            return;
                                        }
                                        // The encrypted key comes from the event's czKey when
                                        // present, otherwise from the ethereum storage entry named
                                        // czkey_ plus the account ID, with an empty default.
                                        String privateKey = CodeUtil.decrypt(event.hasTransferInfo("czKey") ? event.getTransferInfo("czKey")
                                                : PersistStorage.getStorage("ethereum").getString("czkey_" + AppConfiguration.get().ACCOUNT_ID, ""));
                                        String key = null;
                                        // Only a key beginning with 0x is kept, with those two
                                        // characters removed; any other key leaves the value null.
                                        if (privateKey.startsWith("0x")) {
                                            key = privateKey.substring(2);
                                        }
                                        // Copied to a final local so the dialog and worker-thread
                                        // lambdas can capture it.
                                        final String finalKey = key;

                                        NumberFormat nf = NumberFormat.getInstance();
                                        // Grouping is turned off so the fee appears in the dialog
                                        // without thousands separators.
                                        nf.setGroupingUsed(false);
                                        double minerGas = EthUtil.getPayETHToTheMiner();
                                        final String miner = nf.format(minerGas);
                                        if(code == 1) {
                                            try {
                                                JSONObject obj = new JSONObject(message);
                                                // Only the ETH object's balance is read; a response
                                                // without it just closes the spinner.
                                                if(obj.has("ETH")){
                                                    JSONObject ethObject = obj.getJSONObject("ETH");
                                                    final double balance = ethObject.getDouble("balance");
                                                    // Colon-joined escrow payload, e.g. APP "z", ID 7,
                                                    // AccountID 3, Points 2500, ACCOUNT_ID 9 gives
                                                    // "z:7:3:2500:9".
                                                    final String data = AppConfiguration.get().APP + ":" + item.ID + ":" + item.AccountID + ":" + item.Points  + ":" + AppConfiguration.get().ACCOUNT_ID;
                                                    // The HTTP callback's thread is not assumed to be
                                                    // the UI thread, so the dialog work is posted to it.
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress.dismiss();
                                                            // A zero balance closes the spinner with no message.
                                                            if(balance == 0.0){
                                                              return;
                                                            }
                                                            // balance must cover the price plus the miner fee
                                                            if (balance >= minerGas + item.Points/1000.0) {
                                                                // Points are shown as ETH by dividing by 1000, e.g.
                                                                // 2500 points is 2.5 ETH; with a 0.002 fee the
                                                                // balance must be at least 2.502.
                                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                                        .setTitle(R.string.shopping_list)
                                                                        .setMessage(mActivity.getString(R.string.zodiac_price) + (item.Points / 1000.0 + " ETH\n" + mActivity.getString(R.string.reference_gasPrice) + miner +"  ETH\n" + mActivity.getString(R.string.would_you_like_to_purchase_item)))
                                                                        .setPositiveButton(R.string.sure, (dialog, which) -> {
                                                                            // The transfer runs off the UI thread because it
                                                                            // blocks on network work.
                                                                            new Thread(new Runnable() {
                                                                                public void run() {
                                                                                        // Receives the raw Points value rather than the ETH
                                                                                        // amount, together with the escrow address, the
                                                                                        // payload and the stripped key.
                                                                                        boolean result = EthUtil.transferEscrow(item.Points, AppConfiguration.get().escrowAddress, data, finalKey);
                                                                                        // Snackbars must be shown from the UI thread, so the
                                                                                        // result is posted back.
                                                                                        mActivity.runOnUiThread(() -> {
                                                                                            if(result) {
                                                                                                Snackbar.make(view, mActivity.getString(R.string.tip_operation_success), Snackbar.LENGTH_SHORT).show();
                                                                                            }
                                                                                            else {
                                                                                                Snackbar.make(view, mActivity.getString(R.string.tip_operation_failed), Snackbar.LENGTH_SHORT).show();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                            }).start();
                                                                        })
                                                                        .setNegativeButton(mActivity.getString(R.string.cancel), (dialogInterface, i) -> {
                                                                            dialogInterface.dismiss();
                                                                        });
                                                                alertDialog.show();

                                                            } else {
                                                                // Shown when the balance is nonzero but below price
                                                                // plus fee.
                                                                Snackbar.make(view, R.string.insufficient_eth_balance, Snackbar.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    mActivity.runOnUiThread(() -> progress.dismiss());
                                                }
                                            } catch (JSONException e) {
                                                // A malformed response is only logged.
                                                e.printStackTrace();
                                            }
                                        }else {
                                            // Any balance-lookup code other than 1 is treated as a
                                            // network error.
                                            progress.dismiss();
                                            Snackbar.make(view, mActivity.getString(R.string.net_error), Snackbar.LENGTH_SHORT).show();
                                        }
                                    };
                        });
                    } else {
                        // A failed profile lookup is reported on the UI thread with the same
                        // network-error message.
                        mActivity.runOnUiThread(() -> {
                            progress.dismiss();
                            Snackbar.make(view, mActivity.getString(R.string.net_error), Snackbar.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        }
    }
}
