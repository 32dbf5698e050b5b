package com.garmeren.module.zodiac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

/**
 * The wallet screen: WalletFragment lists the user's balances (ether, the tokens the wallet
 * channel names, and the EOS account's balance); a tapped balance opens TransferTokenFragment
 * above it, on this activity's back stack. The wallet channel is AppConfiguration.walletId when
 * set.
 */
public class WalletActivity extends DefaultActivity {

    public static void go(Context context) {
        context.startActivity(new Intent(context, WalletActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle(getString(R.string.wallet));
        // On recreation the fragment manager restores the fragments; adding again would stack a
        // second list.
        if (savedInstanceState != null) {
            return;
        }
        Long walletId = AppConfiguration.get().walletId;
        // walletId is a Long and may be null; null or 0 means no wallet channel.
        if (walletId != null && walletId > 0) {
            EventProxy.getInstance().getEvent(walletId, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The channel arrives asynchronously, and no fragment is added once
                            // the activity is finishing.
                            if (!isFinishing()) {
                                // A failed read still shows the list without a channel: no token
                                // rows, only ether and EOS.
                                show(WalletFragment.newInstance(ret == 1 ? event : null));
                            }
                        }
                    });
                }
            });
        } else {
            show(WalletFragment.newInstance(null));
        }
    }

    /**
     * Allowing state loss lets the add still happen when the channel reply lands after the state
     * was saved.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the transfer form above the list; back (or a finished transfer) returns to the list.
     */
    public void goTransfer(Fragment transfer) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, transfer)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Pops the transfer form and puts the list's title back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setActionBarTitle(getString(R.string.wallet));
        } else {
            super.onBackPressed();
        }
    }
}
