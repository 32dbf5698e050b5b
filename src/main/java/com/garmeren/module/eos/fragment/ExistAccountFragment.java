/*
 * Lets the user sign in with an existing chain account from a private key that is typed in, picked
 * from a locally stored list, or delivered by an NFC read event. Whichever way it arrives, the key
 * lands in the input field, and an account name can travel with it as the field's tag. The import
 * button derives a value from the key and finds an account when no tag is set. It then signs with
 * that account and posts a login event on the shared bus. Stored keys live in one preference store
 * as a comma-joined list under "keys", and each entry also maps to a display label; the adapter
 * and its row holders read and rewrite that store directly.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.module.zodiac.NFCTextEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExistAccountFragment extends Fragment {

    private static final String TAG = "ExistAccountFragment";

    private RecyclerView listView;
    private CardView cardViewLayout;
    private KeyDataAdapter adapter;
    private TextView importPrivateKey;
    private EditText privateKeyInput;
    private ImageView downLoadMore;
    private View contentView;
    private ProgressDialog progress;
    private Activity activity;
    /**
     * Only initData sets this to true, and only when a stored list was found. It decides whether
     * the arrow button opens the list or shows a toast.
     */
    private boolean hasLocalData = false;

    /**
     * Opened in initData and then used by every row holder to read labels and rewrite the list, so
     * rows can only be bound after initData has run.
     */
    private PersistStorage storage;

    public static ExistAccountFragment newInstance() {
        ExistAccountFragment fragment = new ExistAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_chain_account_exist, container, false);
        // Registration here is paired with the unregister in onDestroyView. It has to happen before an
        // NFC read can be started, so the result event is not missed.
        EventBus.getBus().register(this);
        activity = getActivity();
        init();
        return contentView;
    }

    private void init() {
        // The views must be looked up first, because both initData and initListener use them.
        initView();
        initData();
        initListener();
    }

    private void initData() {
        // The store name includes the configured APP value, so each app configuration keeps its
        // own key list.
        storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        String keys = storage.getString("keys", "");
        // A blank or whitespace-only value counts as no data, so the list stays unattached and
        // hasLocalData stays false.
        if (!TextUtils.isEmpty(keys.trim())) {
            String[] allKeys = keys.split(",");
            if (allKeys.length > 0) {
                List<String> datas = new ArrayList<>(Arrays.asList(allKeys));
                // split drops trailing empty strings but keeps leading and inner ones. For
                // example, ",a,b" gives ["", "a", "b"], and this call removes the first such empty
                // entry before rows are built.
                datas.remove("");
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity,
                        LinearLayoutManager.VERTICAL, false);
                listView.setLayoutManager(linearLayoutManager);
                // The adapter is created once and reused when the view is rebuilt, then given
                // fresh data.
                if (adapter == null) {
                    adapter = new KeyDataAdapter();
                }
                adapter.setData(datas);
                listView.setAdapter(adapter);
                hasLocalData = true;
            }
        }
    }

    private void initView() {
        importPrivateKey = contentView.findViewById(R.id.import_private_key);
        privateKeyInput = contentView.findViewById(R.id.private_key_input);
        downLoadMore = contentView.findViewById(R.id.down_load_more);
        listView = contentView.findViewById(R.id.rcy_list);
        cardViewLayout = contentView.findViewById(R.id.card_view_layout);
    }

    private void initListener() {
        // The tag belongs to the text it was set with, so any edit of the input drops it.
        privateKeyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                privateKeyInput.setTag(null);
            }
        });
        downLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasLocalData) {
                    // Setting the pivot to the centre makes the rotation flip the arrow in place:
                    // 180 degrees while the list is open and 0 while it is closed.
                    downLoadMore.setPivotX(downLoadMore.getWidth() / 2);
                    downLoadMore.setPivotY(downLoadMore.getHeight() / 2);
                    if (cardViewLayout.getVisibility() == View.VISIBLE) {
                        cardViewLayout.setVisibility(View.GONE);
                        downLoadMore.setRotation(0);
                    } else {
                        cardViewLayout.setVisibility(View.VISIBLE);
                        downLoadMore.setRotation(180);
                    }
                } else {
                    Toast.makeText(activity, "no local private keys", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        importPrivateKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field starts an NFC read instead of an import.
                if (!TextUtils.isEmpty(privateKeyInput.getText().toString())) {
                    // Only one dialog is shown at a time, so repeated taps do not stack dialogs.
                    // The callback paths below each dismiss this shared dialog.
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(activity, null, getString(R.string.checking), false, false);
                    }
                    // On success, s is the derived value that is passed to the account lookup and
                    // used in the login name.
                    ChainUtil.getPublicKey(privateKeyInput.getText().toString(), new PublicKeyCallback() {
                        @Override
                        public void callback(boolean aBoolean, String s) {
                            // A tag means the account is already known, from a list row or an NFC
                            // read. In that case the lookup is skipped and signing uses the tag
                            // directly.
                            if (aBoolean && privateKeyInput.getTag() != null) {
                                ChainUtil.sign(privateKeyInput.getTag().toString(), privateKeyInput.getText().toString(), new SignChainCallback() {
                                    @Override
                                    public void callback(boolean aBoolean, Sign sign) {
                                        progress.dismiss();
                                        if (aBoolean && sign != null) {
                                            // The login name is s followed by "@cybchain", and the
                                            // tag supplies two of the arguments. pvk is stored
                                            // before the post, so handlers of the event already
                                            // find it.
                                            LoginEvent loginEvent = new LoginEvent(s + "@cybchain", sign.getSignature(), null, privateKeyInput.getTag().toString(), "12", privateKeyInput.getTag().toString());
                                            AppConfiguration.get().pvk = privateKeyInput.getText().toString();
                                            EventBus.getBus().post(loginEvent);
                                        }
                                    }
                                });
                            } else {
                                if (aBoolean) {
                                    // With no tag set, the accounts for s are looked up and the
                                    // first one is used.
                                    ChainUtil.getKeyAccounts(s, new KeyAccountCallback() {
                                        @Override
                                        public void callback(boolean b, List<String> list) {
                                            if (b && list.size() > 0) {
                                                // The account is saved as the tag so the login event
                                                // below can read it. A later tap with unchanged text
                                                // then takes the tagged branch and skips this
                                                // lookup.
                                                privateKeyInput.setTag(list.get(0));
                                                ChainUtil.sign(list.get(0), privateKeyInput.getText().toString(), new SignChainCallback() {
                                                    @Override
                                                    public void callback(boolean aBoolean, Sign sign) {
                                                        progress.dismiss();
                                                        if (aBoolean && sign != null) {
                                                            LoginEvent loginEvent = new LoginEvent(s + "@cybchain", sign.getSignature(), null, privateKeyInput.getTag().toString(), "12", privateKeyInput.getTag().toString());
                                                            AppConfiguration.get().pvk = privateKeyInput.getText().toString();
                                                            EventBus.getBus().post(loginEvent);
                                                        } else {
                                                            Toast.makeText(activity, "failed.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                // The key is rejected when the lookup fails or
                                                // returns no accounts.
                                                progress.dismiss();
                                                Toast.makeText(activity, "private key is error.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(activity, "private key is error.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } else {
                    // The read result comes back through whenReadNFCFinish, which recognises it by
                    // the same CYBCHANGE flag.
                    NFCReadActivity.goNFCRead(getActivity(), NFCReadActivity.CYBCHANGE);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getBus().unregister(this);
    }

    /**
     * One row per stored entry. key is the list entry, decrypt is its decoded form that gets put
     * into the input, and the visible text is the label stored under key.
     */
    private class KeyItemHolder extends RecyclerView.ViewHolder {
        private TextView tvKey;
        private final ImageView ivDel;
        private String decrypt;
        private String key;

        private KeyItemHolder(View view) {
            super(view);
            tvKey = view.findViewById(R.id.tv_key);
            ivDel = view.findViewById(R.id.iv_del);
            tvKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    privateKeyInput.setText(decrypt);
                    // setText fires the watcher, which clears the tag, so the tag has to be set
                    // after the text. The row's label becomes the account that the import flow
                    // signs with.
                    privateKeyInput.setTag(tvKey.getText().toString());
                    downLoadMore.setPivotX(downLoadMore.getWidth() / 2);
                    downLoadMore.setPivotY(downLoadMore.getHeight() / 2);
                    // Choosing a row also closes the list if it is open.
                    if (cardViewLayout.getVisibility() == View.VISIBLE) {
                        cardViewLayout.setVisibility(View.GONE);
                        downLoadMore.setRotation(0);
                    }
                }
            });
            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is read again from storage rather than taken from the adapter, so
                    // the stored order decides what is removed.
                    String keys = storage.getString("keys", "");
                    String[] datas = keys.split(",");
                    if (datas.length > 0) {
                        // This drops the label stored under this entry. The entry itself is
                        // dropped from the joined list below.
                        storage.remove(key);
                        List<String> allKeys = new ArrayList<>();
                        allKeys.addAll(Arrays.asList(datas));
                        int index = allKeys.indexOf(key);
                        allKeys.remove(index);
                        // The remaining entries are joined with commas. For example, deleting "b"
                        // from "a,b,c" leaves [a, c] and stores "a,c".
                        String ks = "";
                        for (int i = 0; i < allKeys.size(); i++) {
                            if (TextUtils.isEmpty(ks)) {
                                ks = allKeys.get(i);
                            } else {
                                ks = ks + "," + allKeys.get(i);
                            }
                        }
                        storage.putString("keys", ks);
                        storage.commit();
                        // The adapter takes the new list and redraws all rows.
                        adapter.setData(allKeys);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Holders are reused across positions, so each bind overwrites key, decrypt and the shown
         * label.
         */
        public void bindData(String key) {
            this.key = key;
            decrypt = CodeUtil.decrypt(key);
            String value = storage.getString(key, "");
            tvKey.setText(value);
        }
    }

    private class KeyDataAdapter extends RecyclerView.Adapter<KeyItemHolder> {
        private static final int ITEMVIEWTYPE_KEY = 10;
        private List<String> datas;

        @Override
        public KeyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns ITEMVIEWTYPE_KEY for every position, so this switch always
            // takes the first case.
            switch (viewType) {
                case ITEMVIEWTYPE_KEY:
                    return new KeyItemHolder(LayoutInflater.from(activity).inflate(R.layout.private_key_item, parent, false));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(KeyItemHolder holder, int position) {
            holder.bindData(datas.get(position));

        }

        @Override
        public int getItemCount() {
            // initData calls setData before attaching the adapter, so datas is already set when
            // the list first asks for a count.
            return this.datas.size();
        }

        public void setData(List<String> datas) {
            this.datas = datas;
        }

        @Override
        public int getItemViewType(int position) {
            return ITEMVIEWTYPE_KEY;
        }
    }

    @Subscribe
    public void whenReadNFCFinish(NFCTextEvent event) {
        if (event != null) {
            if (event.fromFlag == NFCReadActivity.CYBCHANGE) {
                // The text must be set before the tag, because the text watcher clears the tag on
                // every edit.
                privateKeyInput.setText(event.psw);
                privateKeyInput.setTag(event.id);
            }
        }
    }
}
