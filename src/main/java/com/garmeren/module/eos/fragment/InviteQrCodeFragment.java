/*
 * Shows a QR code for the content string beside the title, an icon and a region label, and lets
 * the user save, share or scan codes. The payload is a QRcodeDataBean serialized with Gson: in
 * confirm mode it is built once, while in instant mode a Timer sends message 0 to mHandler every
 * 30 seconds, which calls ChainUtil.allowInstant and, on success, rebuilds the code with
 * instant_apply set. Encoding runs on a background thread that stores qrCodeBitmap and then
 * signals imageHandler, which puts the bitmap into imageView. Long-press and the share option save
 * the bitmap to qrcode.jpg and share it once the profile fetch returns. Scanner results come back
 * through onActivityResult with request code 15 and are routed by their prefix.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.QRcodeDataBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.google.gson.Gson;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InviteQrCodeFragment extends Fragment {
    /**
     * Shown as the user name and as the action bar title; set only through newInstance.
     */
    public String title;
    /**
     * Used as the id in every QR payload, and compared with downloadUrl to choose the share
     * wording.
     */
    public String content;
    public Bitmap iconBitmap;
    /**
     * Written by the encoding thread and read on the UI thread by imageHandler, save and share;
     * null until the first encode finishes.
     */
    public Bitmap qrCodeBitmap;
    private View contentView;
    private ImageView ivUserIcon;
    private TextView tvUserName;
    private TextView tvUserAddress;
    private RadioGroup rgGroupQr;
    private RadioButton rbtInstant;

    private String onChain;
    /**
     * Loaded lazily from PersistStorage in loadQrcode and passed to allowInstant on each instant
     * tick.
     */
    private String pvk;
    /**
     * Captured in onCreateView and used by onActivityResult for navigation.
     */
    private FragmentActivity activity;

    /**
     * icon must be non-null because icon.length is read; bytes that BitmapFactory cannot decode
     * give a null iconBitmap, which initData and the encoder both tolerate.
     */
    public static InviteQrCodeFragment newInstance(String title, String content, String onChain, byte[] icon) {
        InviteQrCodeFragment fragment = new InviteQrCodeFragment();
        fragment.title = title;
        fragment.onChain = onChain;
        fragment.content = content;
        fragment.iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_invite_qr_code, container, false);
        activity = getActivity();
        // Views are bound and listeners attached here, before onViewCreated calls loadQrcode,
        // which needs rbtInstant and imageView.
        init();
        return contentView;
    }

    private void init() {
        // initView must run first, because initData and initListener dereference the views it
        // looks up.
        initView();
        initData();
        initListener();
    }

    private void initData() {
        tvUserName.setText(title);
        if (iconBitmap != null) {
            ivUserIcon.setImageBitmap(iconBitmap);
        }
        // The region label depends only on SystemUtil.isChinese for the activity, not on any
        // profile data.
        tvUserAddress.setText(SystemUtil.isChinese(getActivity()) ? "中国" : "United State");
    }

    private void initView() {
        contentView.setBackgroundResource(R.mipmap.bg_qrcode);
        // imageView is the field declared further down, next to imageHandler, which fills it.
        imageView = contentView.findViewById(R.id.image_view);
        ivUserIcon = contentView.findViewById(R.id.iv_user_icon);
        rgGroupQr = contentView.findViewById(R.id.rgp_check_qr);
        rbtInstant = contentView.findViewById(R.id.rbt_instant);
        RadioButton rbtConfirm = contentView.findViewById(R.id.rbt_confirm);
        tvUserName = contentView.findViewById(R.id.tv_user_name);
        tvUserAddress = contentView.findViewById(R.id.tv_user_address);
    }

    private void initListener(){
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Nothing happens until an encode has produced a live bitmap.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File dir = FileUtil.getDirectory("picture");
                    dir.mkdirs();
                    // The file name is fixed, so each save overwrites the previous qrcode.jpg.
                    final File file = new File(dir, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    // The file is written first so its path can go into the share entry built when
                    // the profile arrives.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            final FragmentActivity act = getActivity();
                            // The profile callback can arrive after the fragment has left its
                            // activity; returning here avoids using a null activity.
                            if (act == null) {
                                return;
                            }
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && getActivity() != null) {
                                        // For example, with content equal to downloadUrl and
                                        // account name "amy", the title reads "amy share
                                        // <app_name> with you"; otherwise it reads "amy is live on
                                        // <app_name>".
                                        String title = content.equals(AppConfiguration.get().downloadUrl) ? event.getAccountName() + " share " + getActivity().getResources().getString(R.string.app_name) + " with you" : event.getAccountName() + " is live on " + getActivity().getResources().getString(R.string.app_name);
                                        String desc = event.getContent();
                                        // A link is attached only when sharing the download URL;
                                        // otherwise it stays empty.
                                        String link = content.equals(AppConfiguration.get().downloadUrl) ? "http://app.example/conf/" + AppConfiguration.get().APP + ".html" : "";
                                        String video = "";
                                        String cover = content.equals(AppConfiguration.get().downloadUrl) ? AppConfiguration.get().APP : event.getAccountName();
                                        String image = file.getAbsolutePath();
                                        ShareEntry entry = new ShareEntry(5, title, desc, link, video, cover, image, null);
                                        ShareHelper.sendShare(getActivity(), entry);
                                    }
                                }
                            });
                        }
                    });
                    // Both branches return false, so the long click is never reported as consumed.
                    return false;
                }
                return false;
            }
        });
        rgGroupQr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any change in the group reloads; loadQrcode decides the mode by reading
                // rbtInstant.isChecked.
                loadQrcode();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first code is built here, in whichever mode the layout checks by default.
        loadQrcode();
    }

    private void loadQrcode() {
        if (imageView != null) {
            // Clears the old image so a stale code is not shown while the new one is encoded.
            imageView.setImageBitmap(null);
        }
        if (rbtInstant != null && rbtInstant.isChecked()) {
            if (TextUtils.isEmpty(pvk)) {
                // The key joins APP and ACCOUNT_ID; an empty stored value leaves pvk empty, so it
                // is read again on the next instant load.
                pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                        .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            }
            // The previous timer is cancelled before a new one is assigned, so re-entering
            // instant mode leaves only one running timer.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            // Delay 0 and period 30000 give a tick at once and then every 30 seconds; TimerTask
            // runs on the timer's own thread, so it only posts to mHandler.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null && mHandler != null) {
                        Message msg = new Message();
                        // what = 0 is the only value mHandler acts on.
                        msg.what = 0;

                        mHandler.sendMessage(msg);
                    }
                }
            }, 0, 30000);
        } else {
            // Leaving instant mode stops the timer and drops queued ticks, so no later tick
            // replaces the confirm-mode code.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            mHandler.removeMessages(0);

            // The confirm payload carries the content as id, instant_apply false and the current
            // time in milliseconds.
            QRcodeDataBean dataBean = new QRcodeDataBean();
            dataBean.setId(content);
            dataBean.setInstant_apply(false);
            dataBean.setCreate_time(System.currentTimeMillis());

            String json = new Gson().toJson(dataBean);
            generateQRCodeImage(json);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_option, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.action_option) {
            List<NameValue> list = NameValue.list();
            // The values 0, 1 and 2 given here are the whichOne values handled below.
            list.add(new NameValue(this.getString(R.string.save_qr_code), 0));
            list.add(new NameValue(this.getString(R.string.share_qr_code), 1));
            list.add(new NameValue(this.getString(R.string.scan_qr_code), 2));

            OptionListDialog.show(this.getActivity(), list, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int whichOne) {
                    if (whichOne == 0) {
                        // Saving needs a live bitmap; otherwise the option does nothing.
                        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                            return;
                        }

                        File dir = FileUtil.getDirectory("picture");
                        dir.mkdirs();
                        File file = new File(dir, "qrcode.jpg");
                        FileUtil.saveBitmap(qrCodeBitmap, file);
                        // The toast shows the full path where the image was written.
                        Toast.makeText(getContext(), getString(R.string.save_to) + " " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else if (whichOne == 1) {
                        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                            return;
                        }
                        File dir = FileUtil.getDirectory("picture");
                        dir.mkdirs();
                        final File file = new File(dir, "qrcode.jpg");
                        FileUtil.saveBitmap(qrCodeBitmap, file);
                        // Same share flow as the long-press handler: save first, then fetch the
                        // profile and share on the UI thread.
                        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                final FragmentActivity act = getActivity();
                                if (act == null) {
                                    return;
                                }
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && getActivity() != null) {
                                            String title = content.equals(AppConfiguration.get().downloadUrl) ? event.getAccountName() + " share " + getActivity().getResources().getString(R.string.app_name) + " with you" : event.getAccountName() + " is live on " + getActivity().getResources().getString(R.string.app_name);
                                            String desc = event.getContent();
                                            String link = content.equals(AppConfiguration.get().downloadUrl) ? "http://app.example/conf/" + AppConfiguration.get().APP + ".html" : "";
                                            String video = "";
                                            String cover = content.equals(AppConfiguration.get().downloadUrl) ? AppConfiguration.get().APP : event.getAccountName();
                                            String image = file.getAbsolutePath();
                                            ShareEntry entry = new ShareEntry(5, title, desc, link, video, cover, image, null);
                                            ShareHelper.sendShare(getActivity(), entry);
                                        }
                                    }
                                });
                            }
                        });
                    } else if (whichOne == 2) {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        // Started from the activity with request code 15, which must match the
                        // check in onActivityResult.
                        getActivity().startActivityForResult(intent, 15);
                    }
                }
            });
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private ImageView imageView;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there and not on the encoding thread.
     */
    private Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Skips the update once the fragment has left its activity.
            if (imageView != null && getActivity() != null) {
                imageView.setImageBitmap(qrCodeBitmap);
            }
        }

    };

    /**
     * Each call starts its own thread; if calls overlap, whichever finishes last sets
     * qrCodeBitmap.
     */
    private void generateQRCodeImage(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Empty data or a detached fragment produce no bitmap, and the image stays
                // cleared.
                if (!TextUtils.isEmpty(data) && getContext() != null) {
                    // The code is a 200 dp square, converted to pixels for this device, with
                    // iconBitmap passed to the encoder.
                    qrCodeBitmap = EncodingUtils.createQRCode(data, Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), iconBitmap);
                    if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                        imageHandler.sendEmptyMessage(0);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic ticks so none fire after the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Drops any tick already queued but not yet handled.
        mHandler.removeMessages(0);
    }

    private Timer timer;
    /**
     * Handles the instant-mode ticks on the thread that created the fragment, since the Timer
     * thread only posts message 0 here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (getActivity() == null) {
                    return;
                }
                // The call receives onChain, the configured EOS_ACCOUNT_NAME, 30 and pvk; its
                // result arrives in the StateCallback below.
                ChainUtil.allowInstant(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME,
                        30, pvk, new StateCallback() {

                            @Override
                            public void callback(boolean success) {
                                // Only a successful callback rebuilds the code, now with
                                // instant_apply true and a fresh create_time; a failure shows an
                                // "error" toast and leaves the current image.
                                if (success) {
                                    QRcodeDataBean dataBean = new QRcodeDataBean();
                                    dataBean.setId(content);
                                    dataBean.setInstant_apply(true);
                                    dataBean.setCreate_time(System.currentTimeMillis());

                                    String json = new Gson().toJson(dataBean);
                                    generateQRCodeImage(json);
                                } else {
                                    Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request 15, the scan started from the options menu, are
        // handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 15) {
            String result = null;
            // data is dereferenced directly, so a RESULT_OK reply must carry an Intent.
            Bundle bundle = data.getExtras();
            //上一步拿到bundle存储的内容
            if (bundle != null) {
                result = bundle.getString("result");
            }
            if (result != null) {
                // Any "http" prefix, which includes "https", opens the browser with the raw
                // result.
                if (result.startsWith("http")) {
                    BrowserActivity.goActivity(activity, null, result);
                } else {
                    String cmd = null;
                    if (result.startsWith("caccount://")) {
                        cmd = ":?@" + result.substring(result.lastIndexOf("/") + 1);
                    } else if (result.startsWith("croom://")) {
                        // For a room link, the account id follows the room id as "+@<id>|".
                        cmd = ":+" + result.substring(result.lastIndexOf("/") + 1) + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                    } else if (result.startsWith(AppConfiguration.get().APP + "://")) {
                        String url = "http" + result.substring(result.indexOf(":"));
                        ContainerActivity.go(activity, ContainerActivity.FRAGMENT_QRCODE_SIGNIN, url);
                    }
                    // cmd is set only for the caccount and croom prefixes; other results fall
                    // through with nothing sent.
                    if (!TextUtils.isEmpty(cmd)) {
                        EventProxy.getInstance().command(Long.valueOf(1037556L), cmd, null, null, new CommandCallback() {

                            @Override
                            public void callback() {
                                // On success with at least one like, the first like's ID opens the
                                // room, on the UI thread, after a NewRoomEvent with the same fixed
                                // id is posted.
                                if (ret == 1 && likes.size() > 0) {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Like like = likes.get(0);
                                            EventBus.getBus().post(new NewRoomEvent(1037556L));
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
}
