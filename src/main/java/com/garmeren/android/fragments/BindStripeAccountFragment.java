package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;
import java.util.Map;

/**
 * Binds the user's Stripe account ("acct_..."), into which donations and orders to the user are
 * paid: it is kept in the profile as "stripeAccountId".
 */
public class BindStripeAccountFragment extends Fragment {

    private EditText accountBox;
    /**
     * The profile as loaded; null until the load ends, and saving waits for it.
     */
    private Event profile;

    public static BindStripeAccountFragment newInstance() {
        return new BindStripeAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.bind_stripe_account));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_admire, container, false);
        accountBox = (EditText) view.findViewById(R.id.amount_box);
        accountBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        accountBox.setHint("acct_");
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Fills the box only on a good load while the screen is still attached.
                if (ret == 1 && event != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profile = event;
                            accountBox.setText(event.getTransferInfo("stripeAccountId"));
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String account = accountBox.getText().toString().trim();
            // Until the profile is loaded there is nothing to merge into, so the user is asked to
            // wait.
            if (profile == null) {
                Toast.makeText(getActivity(), R.string.please_wait, Toast.LENGTH_SHORT).show();
            } else if (!account.startsWith("acct_")) {
                accountBox.setError("acct_");
            } else {
                save(account);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save(String account) {
        // Changes one key in the existing transfer info, so the other keys are kept.
        Map<String, String> map = profile.parseTransferInfo();
        map.put("stripeAccountId", account);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("transferinfo", profile.joinTransferInfo(map)));
        EventProxy.getInstance().eventApi(profile.ID, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (getActivity() == null) {
                    return;
                }
                final boolean success = ret == 1;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), success ? R.string.tip_operation_success : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                        if (success) {
                            // Drops the cached profile so the next read fetches the new account
                            // id.
                            UserProxy.getInstance().removeProfileCache(AppConfiguration.get().ACCOUNT_ID);
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }
}
