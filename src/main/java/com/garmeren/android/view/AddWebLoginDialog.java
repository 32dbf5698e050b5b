package com.garmeren.android.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;

/**
 * The question asked after scanning another device's sign-in code ("login-APP-KEY"): may that
 * device sign in as this account? On yes, this account's chain key goes to the sign-in service,
 * sealed with the whole code (the other device's key, whose MD5 its token was asked with), for
 * the other device to fetch and open.
 */
public class AddWebLoginDialog {

    /**
     * sessionId is the whole scanned code and is sent whole, prefix included, not just the part
     * after it.
     */
    public static void show(final Activity activity, final String sessionId) {
        String prefix = "login-" + AppConfiguration.get().APP + "-";
        // The code needs something after the prefix. With APP "X", the bare "login-X-" is turned
        // down with a failure toast and no dialog.
        if (sessionId == null || !sessionId.startsWith(prefix) || sessionId.length() == prefix.length()) {
            Toast.makeText(activity, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage("Sign in on the other device as " + AppConfiguration.get().EOS_ACCOUNT_NAME + "?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pvk is read at the tap, from this app's store, under the current
                        // account ID. An empty value stops here with a failure toast and nothing
                        // is sent.
                        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        if (pvk.isEmpty()) {
                            Toast.makeText(activity, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new LoginProxy().allowLoginToWeb(pvk, AppConfiguration.get().ACCOUNT_ID, sessionId, new StateCallback() {
                            @Override
                            public void callback(final boolean success) {
                                // A toast must be shown from the UI thread, so the result is
                                // posted there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, success ? R.string.tip_operation_success
                                                : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }
}
