package com.garmeren.module.zodiac;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CodeUtil;

import org.web3j.crypto.Credentials;

import java.util.List;
import java.util.Map;

/**
 * "Import account" (ContainerActivity flag 35, from the settings list): takes the private key of
 * an Ethereum wallet that already holds etherdogs/zodiacs and makes it this user's wallet, as
 * EthUtil.createWallet does for a new one: the address goes into the profile's transferinfo
 * (czAddress, dropping any key an older profile carried as czKey), and the address and the
 * encrypted key into the device's "ethereum" storage that EthUtil reads.
 */
public class ImportEtherdogsFragment extends Fragment {
    private EditText keyBox;

    public static ImportEtherdogsFragment newInstance() {
        return new ImportEtherdogsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        keyBox = new EditText(getContext());
        keyBox.setId(R.id.private_key_input);
        keyBox.setHint(R.string.import_account);
        Button importBtn = new Button(getContext());
        importBtn.setId(R.id.btn_next);
        importBtn.setText(R.string.done);
        layout.addView(keyBox);
        layout.addView(importBtn);
        importBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importKey(keyBox.getText().toString().trim());
            }
        });
        return layout;
    }

    private void importKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        final String privateKey = key.startsWith("0x") ? key : "0x" + key;
        final String address;
        try {
            address = Credentials.create(privateKey.substring(2)).getAddress();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final String encrypted = CodeUtil.encrypt(privateKey);
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event profile) {
                if (ret != 1 || profile == null) {
                    done(false);
                    return;
                }
                Map<String, String> map = profile.parseTransferInfo();
                map.put("czAddress", address);
                map.remove("czKey");
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("transferinfo", profile.joinTransferInfo(map)));
                EventProxy.getInstance().eventApi(profile.ID, params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            PersistStorage storage = PersistStorage.getStorage(PersistStorage.ETHEREUM);
                            storage.putString("czkey_" + AppConfiguration.get().ACCOUNT_ID, encrypted);
                            storage.putString("czaddr_" + AppConfiguration.get().ACCOUNT_ID, address);
                            storage.commit();
                        }
                        done(ret == 1);
                    }
                });
            }
        });
    }

    private void done(final boolean ok) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), ok ? R.string.tip_operation_success : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                if (ok) {
                    getActivity().finish();
                }
            }
        });
    }
}
