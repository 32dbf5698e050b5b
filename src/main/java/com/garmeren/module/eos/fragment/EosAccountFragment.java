/*
 * Lists the blockchain accounts tied to the user's stored private key. The key is read from
 * persistent storage; if there is none, the host activity is closed. Otherwise ChainUtil turns the
 * key into a public key, then looks up the accounts for that key, and the names go into a vertical
 * list. The first load shows a blocking progress dialog, while pull-to-refresh uses the swipe
 * spinner, and the isRefresh flag tells the callbacks which indicator to clear.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.module.eos.adapter.EosAccountAdapter;

import java.util.ArrayList;
import java.util.List;

public class EosAccountFragment extends Fragment {
    private View contentView;

    private FragmentActivity activity;
    private ProgressDialog progress;

    private EosAccountAdapter adapter;

    private SwipeRefreshLayout refreshPullDownView;
    private RecyclerView listView;

    /**
     * The arguments bundle is attached but empty, so the fragment keeps no creation parameters.
     */
    public static EosAccountFragment newInstance() {
        EosAccountFragment f = new EosAccountFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_eos_account, container, false);
        // The activity is captured before init because initData uses it to finish, show dialogs
        // and make toasts.
        activity = getActivity();
        init();
        return contentView;
    }

    /**
     * initView must run first, since the listener and initData use refreshPullDownView and the
     * adapter that it creates.
     */
    private void init() {
        initView();
        initListener();
        initData(false);
    }

    private void initListener() {
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true skips the progress dialog, because the swipe spinner is already
                // showing and the callback stops it.
                initData(true);
            }
        });
    }

    private void initData(final boolean isRefresh) {
        // The key sits in the store named "eos_keys_" plus the app id, under "_user_pvk" plus the
        // account id, and defaults to an empty string.
        String value = PersistStorage.getStorage("eos_keys" + "_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (TextUtils.isEmpty(value)) {
            activity.finish();
            return;
        }
        // Only the first load shows the dialog, and the isShowing check stops a second dialog from
        // stacking on one that is still open.
        if (!isRefresh)
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(activity, null, getString(R.string.wait_load), false, false);
            }
        // The lookup takes two async steps: the private key gives the public key, and the public
        // key gives the account list.
        ChainUtil.getPublicKey(value, new PublicKeyCallback() {
            @Override
            public void callback(boolean state, String pbk) {
                if (state) {
                    ChainUtil.getKeyAccounts(pbk, new KeyAccountCallback() {
                        @Override
                        public void callback(boolean state, List<String> accounts) {
                            // The indicator that initData started is the one cleared, before the
                            // outcome is checked, so it stops on success and on failure.
                            if (!isRefresh) {
                                progress.dismiss();
                            } else {
                                refreshPullDownView.setRefreshing(false);
                            }
                            if (state) {
                                // setData replaces the list with the returned account names.
                                adapter.setData(accounts);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(activity, "error,please try again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // A failed public key lookup shows no toast and only clears the loading
                    // indicator.
                    if (isRefresh) {
                        if (progress == null || !progress.isShowing()) {
                            refreshPullDownView.setRefreshing(false);
                        } else {
                            progress.dismiss();
                        }
                    } else {
                        progress.dismiss();
                    }
                }
            }
        });
    }

    private void initView() {
        refreshPullDownView = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        LinearLayoutManager manage = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manage);
        // The adapter outlives view recreation, and it is reset to an empty list so nothing shows
        // until accounts arrive.
        if (null == adapter)
            adapter = new EosAccountAdapter(activity);
        adapter.setData(new ArrayList<String>());
        listView.setAdapter(adapter);
    }
}
