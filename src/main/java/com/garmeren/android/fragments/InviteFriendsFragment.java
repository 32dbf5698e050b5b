/*
 * Lets the user invite a friend to the group named by onChain, either by typing an account name
 * and tapping the menu action or by scanning a QR code. It can also open a screen showing the
 * user's own QR code. Scans come back with request code 15: links open in a browser, account and
 * room schemes become text commands sent to ROOM_ID, and app-scheme codes open a sign-in screen.
 * goInviteFriend checks that the account exists and is registered, refuses the user's own name,
 * then applies with the stored private key; dealInviteFriend starts the same process from a JSON
 * payload. Each branch dismisses the progress dialog it opened.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.QRcodeDataBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

/**
 * invite friends fragment
 */
public class InviteFriendsFragment extends Fragment {

    // room that scanned account / room commands are sent to
    private static final long ROOM_ID = 1037556L;

    /**
     * Holds the account name used by the invite menu action.
     */
    private EditText editUserName;

    private LinearLayout llScanQr;
    private LinearLayout llMyQr;

    /**
     * Captured in onCreateView; callbacks use it for dialogs, toasts and navigation.
     */
    private Activity activity;

    private View contentView;

    /**
     * Group identifier passed to ChainUtil and to the own-QR screen; when it is empty,
     * goInviteFriend fails with a toast.
     */
    private String onChain;

    public static InviteFriendsFragment newInstance(String onChain) {
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        // onChain is kept in arguments as well as in the field, so it is restored if the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        fragment.setArguments(args);
        fragment.onChain = onChain;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores onChain from the arguments when the fragment is recreated.
        if (getArguments() != null) {
            onChain = getArguments().getString("onChain");
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        activity = getActivity();

        // initView must run first, because initListener attaches listeners to the views it finds.
        initView();
        initListener();

        return contentView;
    }

    private void initListener() {
        llMyQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User host = UserProxy.getInstance().getHostUser();
                // The own-QR screen receives the host avatar, rendered at 50 dp and compressed to
                // JPEG at quality 80, together with "First@Last", the account id and onChain.
                FaceLoader.load(getContext(), AppConfiguration.get().ACCOUNT_ID, Util.getShortName(host.FirstName, host.LastName), Util.getRandomColor(), Util.dip2px(getContext(), 50), new FaceLoader.FaceHandler() {
                    @Override
                    public void handleBitmap(Bitmap bitmap) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        byte[] user_logo = baos.toByteArray();
                        ContainerActivity.go(getContext(), ContainerActivity.FRAGMENT_ADD_FRIEND_QRCODE, host.FirstName + "@" + host.LastName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), onChain, user_logo);
                    }
                });
            }
        });

        llScanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // Request code 15 is the one that onActivityResult below matches.
                getActivity().startActivityForResult(intent, 15);
            }
        });
    }

    private void initView() {
        editUserName = (EditText) contentView.findViewById(R.id.tv_account_name);
        llScanQr = (LinearLayout) contentView.findViewById(R.id.ll_scan_qr);
        llMyQr = (LinearLayout) contentView.findViewById(R.id.ll_my_qr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only successful scans with code 15; the decoded text is read from the "result"
        // extra.
        if (resultCode == Activity.RESULT_OK && requestCode == 15) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");

            CLog.i(getClass().getSimpleName(), "Qr Code : " + result);
            if (result != null) {
                if (result.startsWith("http")) {
                    BrowserActivity.goActivity(activity, null, result);
                } else {
                    String text = null;
                    if (result.startsWith("caccount://")) {
                        text = ":?@" + result.substring(result.lastIndexOf("/") + 1);

                    } else if (result.startsWith("croom://")) {
                        text = ":+" + result.substring(result.lastIndexOf("/") + 1) + AppConfiguration.get().ACCOUNT_ID;

                    } else if (result.startsWith(AppConfiguration.get().APP + "://")) {
                        String url = "http" + result.substring(result.indexOf(":"));
                        ContainerActivity.go(activity, ContainerActivity.FRAGMENT_QRCODE_SIGNIN, url);
                    }
                    // A command is sent only when text was set; app-scheme and unknown codes leave
                    // it null.
                    if (!TextUtils.isEmpty(text)) {
                        EventProxy.getInstance().command(ROOM_ID, text, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                // On success with at least one like, it posts NewRoomEvent for
                                // ROOM_ID and opens the room of the first like, on the UI thread.
                                if (ret == 1 && likes.size() > 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Like like = likes.get(0);
                                            EventBus.getBus().post(new NewRoomEvent(ROOM_ID));
                                            RoomActivity.goActivity(activity, like.ID);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void dealInviteFriend(final String qrcodeJson) {
        // If the JSON parses to null, nothing happens. The private key comes from per-app storage
        // keyed by account id and defaults to empty.
        QRcodeDataBean qRcodeDataBean = new Gson().fromJson(qrcodeJson, QRcodeDataBean.class);
        if (qRcodeDataBean != null) {
            final String privateKey = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // An instant code must be at most 30000 ms old. create_time is compared with
            // System.currentTimeMillis directly, so a code created 20000 ms ago passes and one
            // created 31000 ms ago is reported expired.
            if (qRcodeDataBean.getInstant_apply()) {
                final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), false, false);
                long now = System.currentTimeMillis();
                final long timeSpan = 30000;
                if(now - qRcodeDataBean.getCreate_time() <= timeSpan){
                    // The returned event's LastName is used as the chain account name to apply
                    // with.
                    UserProxy.getInstance().getProfile(Long.valueOf(qRcodeDataBean.getId()), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && event != null) {
                                        // On success it posts ChatChangedEvent and goes back; on
                                        // failure it only shows a toast.
                                        ChainUtil.instantApply(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, event.LastName, privateKey, new StateCallback() {
                                            @Override
                                            public void callback(boolean success) {
                                                progress.dismiss();
                                                if (success) {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                    Toast.makeText(activity, "add friend successful", Toast.LENGTH_SHORT).show();
                                                    activity.onBackPressed();
                                                } else {
                                                    Toast.makeText(activity, "add friend failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(activity, "add friend failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    progress.dismiss();
                    Toast.makeText(activity , R.string.tip_qrcode_expired , Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without instant apply, the looked-up LastName goes through goInviteFriend, which
                // runs its own existence, registration and self checks.
                UserProxy.getInstance().getProfile(Long.valueOf(qRcodeDataBean.getId()), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && event != null) {
                                    goInviteFriend(event.LastName);
                                } else {
                                    Toast.makeText(activity, "invite friend failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_invite, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes back. Both branches then fall through to super, whose value is returned.
        if (id == android.R.id.home) {
            activity.onBackPressed();
        } else if (id == R.id.action_invite) {
            // An empty name shows a prompt and starts nothing.
            if (!TextUtils.isEmpty(editUserName.getText().toString())) {
                goInviteFriend(editUserName.getText().toString());
            } else {
                Toast.makeText(getActivity(), "please input account name", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chains three asynchronous checks before applying: getProfile must report that the account
     * exists, getAccountID must report it registered with a non-empty id and name, and the name
     * must differ from the user's own. onChain must also be non-empty. The dialog opens first and
     * is dismissed on every outcome.
     */
    private void goInviteFriend(final String accountName) {

        final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), false, false);
        final String privateKey = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getProfile(accountName, new ProfileChainCallback() {
            @Override
            public void callback(boolean exit, String pubK) {
                if (exit) {
                    ChainUtil.getAccountID(onChain, accountName, new IDCallback() {
                        @Override
                        public void callback(boolean isRegister, String id, String name) {
                            if (isRegister && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                                if (accountName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                                    progress.dismiss();
                                    Toast.makeText(activity, "you can't invite yourself!", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (!TextUtils.isEmpty(InviteFriendsFragment.this.onChain)) {
                                        ChainUtil.apply(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, accountName, privateKey, new StateCallback() {
                                            @Override
                                            public void callback(boolean success) {
                                                progress.dismiss();
                                                if (success) {
                                                    // Success posts ChatChangedEvent and goes back, the
                                                    // same as in the instant-apply path.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                    Toast.makeText(activity, "invite successful", Toast.LENGTH_SHORT).show();
                                                    activity.onBackPressed();
                                                } else {
                                                    Toast.makeText(activity, "invite friend failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(activity, "invite friend failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                progress.dismiss();
                                Toast.makeText(activity, "sorry,User is not register!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                    Toast.makeText(activity, "User is not exit!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
