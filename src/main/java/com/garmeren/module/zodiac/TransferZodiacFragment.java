/*
 * Transfers a collectible identified by tid to another user, either as an EOS chain action or as a
 * server comment. The factories store their values both in fields and in the argument bundle, and
 * onCreate reads them back from the bundle. AppConfiguration's freeClaimType picks the mode. At
 * 100, toBox's text is an EOS account sent through ChainUtil.transferHoroscope with a locally
 * stored key; other values take a numeric user id, confirm the recipient's name in a dialog and
 * post a comment that carries the target id. Success finishes the host activity with RESULT_OK.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

import java.util.List;

public class TransferZodiacFragment extends Fragment {
    private String title;
    private Long tid;
    private EditText toBox;
    private EditText infoBox;
    private FontTextView sendBtn;
    private FontTextView toTxt;
    private FontTextView infoTxt;
    private ProgressDialog progress;
    /**
     * Chat fetched for tid when the view is created; it stays null until that reply succeeds and
     * is only read when freeClaimType is 24.
     */
    private Chat cobe;
    /**
     * EOS contract passed to transferHoroscope; only the three-argument factory sets it.
     */
    private String contractName;

    /**
     * Factory without a contract name, so contractName stays null; the chain mode needs the other
     * factory.
     */
    public static TransferZodiacFragment newInstance(String title, Long tid) {
        TransferZodiacFragment fragment = new TransferZodiacFragment();
        fragment.title = title;
        fragment.tid = tid;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("tid", tid);
        fragment.setArguments(args);
        return fragment;
    }

    public static TransferZodiacFragment newInstance(String title, Long tid,String contractName) {
        TransferZodiacFragment fragment = new TransferZodiacFragment();
        fragment.title = title;
        fragment.tid = tid;
        fragment.contractName = contractName;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("tid", tid);
        args.putString("contractName", contractName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Restoring from arguments lets title, tid and contractName survive the fragment being
        // recreated, when the fields would otherwise be lost.
        if (args != null) {
            title = args.getString("title");
            tid = (Long) args.getSerializable("tid");
            contractName = args.getString("contractName");
        }
        setHasOptionsMenu(true);
        // The host must be a DefaultActivity, or this cast throws ClassCastException.
        DefaultActivity activity = (DefaultActivity) getActivity();
        activity.setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_zodiac, container, false);
        toBox = (EditText) view.findViewById(R.id.to_box);
        infoBox = (EditText) view.findViewById(R.id.info_box);
        sendBtn = (FontTextView) view.findViewById(R.id.send_btn);
        toTxt = (FontTextView) view.findViewById(R.id.to_txt);
        infoTxt = (FontTextView) view.findViewById(R.id.info_txt);

        // Mode 100 takes an account name as free text; every other mode restricts input to digits
        // for a user id.
        if (AppConfiguration.get().freeClaimType == 100) {
            toBox.setHint(R.string.horoscope_transfor_hint);
        } else {
            toBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        ChatProxy.getInstance().getChat(tid, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                super.callback(chat);
                if (ret == 1) {
                    TransferZodiacFragment.this.cobe = chat;
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_send, menu);
    }

    /**
     * Home goes back and the send item starts a transfer; both still fall through to the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (itemId == R.id.action_send) {
            clackSendBtn();
        }
        return super.onOptionsItemSelected(item);
    }

    private void clackSendBtn() {
        // Chain mode: no confirmation dialog, and the recipient text goes to the chain as typed.
        if (AppConfiguration.get().freeClaimType == 100) {
            showProgress();
            // The key is read from the storage named "eos_keys_" plus the app id, under
            // "_user_pvk" plus the account id, with an empty string when nothing is stored.
            String key = "eos_keys_" + AppConfiguration.get().APP;
            PersistStorage localStorage = PersistStorage.getStorage(key);
            String ownerKey = localStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            ChainUtil.transferHoroscope(AppConfiguration.get().EOS_ACCOUNT_NAME, contractName, ownerKey,
                    toBox.getText().toString(), tid.toString(), new StateCallback() {
                @Override
                public void callback(boolean ok) {
                    // Progress is hidden before the result is checked, so it closes on both
                    // success and failure.
                    hideProgress();
                    if (ok) {
                        final Activity activity = getActivity();
                        // A detached fragment returns here, so a success that arrives after
                        // leaving the screen shows nothing.
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            Snackbar.make(toBox, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        });
                    } else {
                        Snackbar.make(toBox, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Server mode: the keyboard is hidden before the lookup or error snackbar so the
            // snackbar stays visible.
            SystemUtil.hideSoftKeyboard(toBox);
            if (Util.isLong(toBox.getText().toString())) {
                final Long toId = Long.parseLong(toBox.getText().toString());
                showProgress();
                // The typed id is looked up first so the dialog can name the recipient before
                // anything is sent.
                UserProxy.getInstance().getProfile(toId, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        hideProgress();
                        // A failed reply, a null profile or a detached fragment all end in the "no
                        // user" snackbar.
                        if (ret == 1 && event != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                                        .setTitle(R.string.r_u_sure_to_send)
                                        .setMessage(getString(R.string.r_u_sure_to_send_xx_to_xx, title, event.getAccountName(), toBox.getText().toString()))
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // AlertDialog buttons close the dialog by default,
                                                // so send needs no explicit dismiss.
                                                send(toId);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertBuilder.show();
                            });
                        } else {
                            Snackbar.make(toBox, R.string.find_no_user, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Snackbar.make(toBox, R.string.error_enter_number, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the transfer as a comment on tid with "to" set to the recipient id. At freeClaimType
     * 24 it also adds a text built from the user, the account id, the chat title and the target,
     * e.g. account 7, title Leo and target 42 give user-string 7 cobe-string Leo transfor-string
     * 42.
     */
    private void send(Long toId) {
        showProgress();
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("to", toId));
        if (AppConfiguration.get().freeClaimType == 24) {
            String message = null;
            if (cobe != null) {
                message = getString(R.string.user) + AppConfiguration.get().ACCOUNT_ID + getString(R.string.cobe) + cobe.getTitle() + getString(R.string.transfor) + toId;
            }
            // The message entry is added even when the chat has not loaded and message is still
            // null.
            param.add(new NameValue("message", message));
        }
        CommentProxy.getInstance().sendComment(null, tid, 1, 81, param, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                hideProgress();
                // Success needs both ret == 1 and an attached fragment; a success reply after
                // detaching shows the failure snackbar instead.
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Snackbar.make(toBox, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    });
                } else {
                    Snackbar.make(toBox, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Each call makes a new non-cancelable dialog and replaces the reference, so shows and hides
     * must pair up.
     */
    private void showProgress() {
        progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * The check runs on the calling thread, while the dismiss and the clearing of the field run on
     * the UI thread; nothing happens once detached.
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
