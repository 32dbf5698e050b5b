/*
 * Base activity that other screens extend to share setup and result handling. onCreate loads a
 * custom action bar layout, which gives the back button, right button and title views that
 * setActionBarTitle and onPrepareOptionsMenu later use. It also creates or restores the Kiip
 * fragment that onStart and onStop feed through onPoptart, and adds a long-press on the toolbar
 * that starts screen broadcasting through dialogs. onActivityResult dispatches results by request
 * code: a text command that triggers onRefresh, a scanned QR code routed to a browser, a room, a
 * sign-in page, a web login or a friend invite, a new group room, and the return from the
 * overlay-permission screen. The invite paths chain asynchronous profile and ChainUtil calls and
 * must dismiss their progress dialog on every branch.
 */
package com.garmeren.android.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.QRcodeDataBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.plugin.linkedin.LISessionManager;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.AddWebLoginDialog;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class DefaultActivity extends AppCompatActivity {

    /**
     * Declared but never assigned or read in this class.
     */
    private SystemBarTintManager mTintManager;
    /**
     * Both buttons are public and stay null when the activity has no support action bar; they are
     * looked up in the custom action bar layout.
     */
    public ImageView actionBackBtn;//返回按钮
    public ImageView actionRightBtn;//右侧按钮
    /**
     * Set only when an action bar exists, so setActionBarTitle checks for null.
     */
    private TextView actionTitle;//标题栏
    private ActionBar actionBar;
    /**
     * Shared by showProgressMsg and dismissProgressMsg; null means no dialog is currently owned.
     */
    private ProgressDialog mProgressDialog;
    protected NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    /**
     * Becomes true after the overlay-permission prompt has been shown once, so the same activity
     * instance never shows that prompt a second time.
     */
    private boolean askedFloatWindow;

    /**
     * Tag used to find the retained Kiip fragment again after the activity is recreated.
     */
    private static final String KIIP_TAG = "kiip_fragment_tag";
    /**
     * Stays null when no Kiip key is configured; onPoptart relies on the key check in onStart and
     * onStop so it is only reached when a fragment was set up.
     */
    private KiipFragmentCompat mKiipFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Applies the language before any view is inflated, so resources loaded below already use
        // it.
        SystemUtil.setLanguage(this);
        
        // Kiip setup is skipped entirely when no key is configured, and onStart and onStop repeat
        // the same check.
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            // Retrieve or create a KiipFragment instance
            if (savedInstanceState != null) {
                // On recreation the fragment manager has already restored the fragment, so it is
                // looked up by tag instead of being added again, which would create a second copy.
                mKiipFragment = (KiipFragmentCompat) getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
            } else {
                mKiipFragment = new KiipFragmentCompat();
                getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commit();
            }
        }

        // Debuggable builds keep the screen on while this activity is visible.
        if (SystemUtil.isDebuggable(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // homeStyle 2 selects an alternate action bar layout; any other value uses the default
            // one.
            if(AppConfiguration.get().homeStyle == 2){
                actionBar.setCustomView(R.layout.myactionbar1_layout);
            }else {
                actionBar.setCustomView(R.layout.myactionbar_layout);
            }
            actionBar.setDisplayShowCustomEnabled(true);
            // Shows only the custom view, so the toolbar's own title and home button do not appear
            // next to it.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // The custom view sits inside the Toolbar, and its default start/end content insets
            // are zeroed so the custom layout spans the full width.
            Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
            parent.setContentInsetsRelative(0,0);

            // These ids must exist in both action bar layouts; the listener on the next lines
            // would throw if the back button were missing.
            actionBackBtn = (ImageView) findViewById(R.id.actionbar_back_btn);
            actionRightBtn = (ImageView)findViewById(R.id.actionbar_recommond_btn);
            actionBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            actionTitle = (TextView) findViewById(R.id.actionbar_title);

        }

        // Only for the "poollive" app value on API 21+: clears the translucent status bar, paints
        // a solid status bar color and resets system UI flags.
        if ("poollive".equals(AppConfiguration.get().APP) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#cccccc"));
            window.getDecorView().setSystemUiVisibility(0);
            // Turns off fits-system-windows on the first content child and asks for insets again,
            // so its layout is measured against the new opaque status bar.
            ViewGroup mContentView = (ViewGroup) window.findViewById(android.R.id.content);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, false);
                ViewCompat.requestApplyInsets(mChildView);
            }
        }

        if(actionBar!=null){
            // The broadcast long-press is installed only when a cast id is configured.
            if(AppConfiguration.get().appCastId != null){
                Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
                parent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        User user = UserProxy.getInstance().getHostUser();
                        // Broadcasting is refused when the screen-record service is already
                        // running or when no host user with an account name exists. The dialog
                        // message says which of the two applies, checking the service first.
                        if (isServiceExisted(ScreenRecordService.class.getName()) || user == null || user.getAccountName() == null) {

                            String message = isServiceExisted(ScreenRecordService.class.getName()) ?
                                    getString(R.string.tip_screen_record) : getString(R.string.tip_login);
                            new AlertDialog.Builder(DefaultActivity.this, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            TipStartScreenSharing();
                        }

                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Reports whether a service with the given class name is running under this app's uid. The
     * method returns false when the activity manager is unavailable, when the list is empty, or
     * when no entry matches.
     */
    public boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Passing Integer.MAX_VALUE asks for every running service rather than a limited
            // number.
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (!(serviceList.size() > 0)) {
                return false;
            }

            int myUid = android.os.Process.myUid();
            for (int i = 0; i < serviceList.size(); i++) {
                // Use our uid to make sure the reported service is actually running in this app.
                if (serviceList.get(i).uid == myUid && serviceList.get(i).service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Asks the user to confirm broadcasting. If the overlay permission is missing and has not been
     * asked about yet, it sends the user to the overlay settings screen under request code 35
     * instead of starting the broadcast directly.
     */
    private void TipStartScreenSharing() {
        new AlertDialog.Builder(this, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage(R.string.start_screen_broadcast)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After the first prompt, later confirmations go straight to the broadcast
                        // even if the permission is still missing, because askedFloatWindow is
                        // set.
                        if (!askedFloatWindow && !SystemUtil.canFloatWindow(DefaultActivity.this)) {
                            new AlertDialog.Builder(DefaultActivity.this, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage(R.string.tip_allow_popup_float_window)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            // Request code 35 is handled in onActivityResult,
                                            // which starts the broadcast once the user comes back
                                            // from settings.
                                            startActivityForResult(intent, 35);
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            // Set as soon as the prompt is shown, whichever button the user later
                            // picks.
                            askedFloatWindow = true;
                        } else {
                            ScreenRecordActivity.goBroadcast(DefaultActivity.this, AppConfiguration.get().appCastId, true);
                        }

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onStart() {
        // Starts the Kiip session before super.onStart. Any poptart returned by the session is
        // shown through onPoptart, and failures are ignored.
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            // Start Kiip session and show any returned poptart
            Kiip.getInstance().startSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip manager, Exception error) {

                }

                @Override
                public void onFinished(Kiip manager, Poptart poptart) {
                    onPoptart(poptart);
                }
            });
        }
        super.onStart();
    }

    /**
     * Shows a poptart delivered by a Kiip session callback in the retained fragment.
     */
    public void onPoptart(Poptart poptart) {
        mKiipFragment.showPoptart(poptart);
    }

    @Override
    protected void onStop() {
        // Ends the Kiip session after super.onStop. A poptart returned at the end of the session
        // is still passed to onPoptart.
        super.onStop();
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            // End Kiip session on Activity lifecycle
            Kiip.getInstance().endSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip manager, Exception error) {

                }

                @Override
                public void onFinished(Kiip manager, Poptart poptart) {
                    onPoptart(poptart);
                }
            });
        }
    }

    /**
     * Does nothing when the activity has no custom action bar title.
     */
    public void setActionBarTitle(String title) {
        if (actionTitle != null){
            actionTitle.setText(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Empty here; it is called on the UI thread after a successful request-36 command, so
     * subclasses override it to reload their data.
     */
    public void onRefresh() {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the menu is empty, the title gets right padding equal to the back button's layout
        // width to offset the space the button takes on the other side. With menu items present,
        // the padding is removed. actionTitle is assigned in the same block as actionBackBtn,
        // which is why only the button is checked.
        if(actionBackBtn!=null){
            if(menu.size()==0){
                actionTitle.setPadding(0,0,actionBackBtn.getLayoutParams().width,0);
            }else{
                actionTitle.setPadding(0,0,0,0);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first passed to EventMenuPopup, whatever its request code.
        EventMenuPopup.onActivityResult(requestCode, resultCode, data);
        // LinkedIn authorization results are recognised by the Intent action, not by request code,
        // and are forwarded to the LinkedIn session manager.
        if (data != null && "com.linkedin.thirdparty.authorize.RESULT_ACTION".equals(data.getAction())) {
            LISessionManager.getInstance(getApplicationContext()).onActivityResult(this,
                    requestCode, resultCode, data);
            handleResultIntent(data);
        }
        // The request-code branches run only for RESULT_OK, except 35: returning from the overlay
        // settings screen usually gives no OK result, but the broadcast should still start.
        if (resultCode == RESULT_OK || requestCode == 35) {
            if (requestCode == 36) {
                try {
                    // The returned text is URL-encoded and put in place of "$t" in the command
                    // template from the "extra" field. For example, text "a b" becomes "a+b", so
                    // the template "x$t" turns into "xa+b".
                    String text = URLEncoder.encode(data.getStringExtra("text"), "UTF-8");
                    String command = data.getStringExtra("extra").replace("$t", text);
                    EventProxy.getInstance().eventApi(command, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            // ret is a field of the callback object, and 1 is treated as success.
                            // onRefresh is posted to the UI thread because the callback may arrive
                            // on another thread.
                            if (ret == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DefaultActivity.this.onRefresh();
                                    }
                                });
                            }
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                handleResultIntent(data);
            } else if (requestCode == 15) {
                // Request 15 carries the scanned QR text in the "result" extra.
                Bundle bundle = data.getExtras();
                String contents = bundle.getString("result");
                CLog.i(this.getClass().getSimpleName(), "Qr Code : " + contents);

                if (contents != null) {
                    String command = null;
                    // Any text starting with "http", https included, opens in the in-app browser,
                    // and no command is built for it.
                    if (contents.startsWith("http")) {
                        BrowserActivity.goActivity(this, null, contents);
                    } else {
                        // JSON payloads go to the friend-invite flow and "login-" payloads open
                        // the web-login dialog. The prefix checks below still run afterwards, but
                        // neither of these kinds can produce a command.
                        if (ChainUtil.isJson(contents)) {
                            dealInviteFriend(contents);
                        }else if(contents.startsWith("login-")){
                            loadWebLogin(contents);
                        }
                        if (contents.startsWith("caccount://")) {
                            command = ":?@" + contents.substring(contents.lastIndexOf("/") + 1);
                        } else if (contents.startsWith("croom://")) {
                            command = ":+" + contents.substring(contents.lastIndexOf("/") + 1) + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                        } else if (contents.startsWith(AppConfiguration.get().APP + "://")) {
                            String url = contents.substring(contents.indexOf(":"));
                            ContainerActivity.go(this, ContainerActivity.FRAGMENT_QRCODE_SIGNIN, "http" + url);
                        }
                        if(!TextUtils.isEmpty(command)) {
                            // The command is sent against the fixed id 1037556. On success with at
                            // least one returned like, a NewRoomEvent for that id is posted and
                            // the first like's room is opened on the UI thread.
                            EventProxy.getInstance().command(1037556L, command, null, null, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        if (likes.size() > 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Like like = likes.get(0);
                                                    EventBus.getBus().post(new NewRoomEvent(1037556L));
                                                    RoomActivity.goActivity(DefaultActivity.this, like.ID);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }

                }
                handleResultIntent(data);
            } else if (requestCode == 16) {
                // Request 16 returns the selected users. Their ids in "userids" become room
                // members, and "names" becomes the room title.
                long[] ids = data.getLongArrayExtra("ids");
                long[] userids = data.getLongArrayExtra("userids");
                // A final AtomicLong is used so the anonymous callbacks below can read the target
                // id, which is chosen after declaration: the "targetId" extra when present,
                // otherwise 1037556.
                final AtomicLong targetId = new AtomicLong();
                if (data.hasExtra("targetId")) {
                    targetId.set(data.getLongExtra("targetId", 0));
                } else {
                    targetId.set(1037556L);
                }

                String[] names = data.getStringArrayExtra("names");
                List<NameValue> params = NameValue.list();
                // The names are joined with commas into the room title. For example, {"Ann","Bo"}
                // gives "Ann,Bo".
                String name = TextUtils.join(",", names);
                params.add(new NameValue("title", name));
                params.add(new NameValue("type", "65"));
                // takentime is the current time in milliseconds.
                params.add(new NameValue("takentime", Long.valueOf(System.currentTimeMillis())));
                LikeProxy.getInstance().likeApi(targetId.get(), null, params, new LikeCallback() {
                    @Override
                    public void callback(final Like newRoom) {
                        if (ret == 1) {
                            if (newRoom != null) {
                                // The membership command lists the new room id and then every user
                                // id. For example, room 7 with users {3,5} gives ":+7+@3|@5|".
                                String command = ":+" + newRoom.ID + "+";
                                for (int i = 0; i < userids.length; i++) {
                                    command = command + "@" + userids[i] + "|";
                                }
                                EventProxy.getInstance().command(targetId.get(), command, null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // After the membership command succeeds, a
                                                    // NewRoomEvent for the target is posted and the new
                                                    // room is opened, both on the UI thread.
                                                    EventBus.getBus().post(new NewRoomEvent(targetId.get()));
                                                    RoomActivity.goActivity(DefaultActivity.this, newRoom.ID);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                handleResultIntent(data);
            } else if (requestCode == 35) {
                ScreenRecordActivity.goBroadcast(DefaultActivity.this, AppConfiguration.get().appCastId, true);
                handleResultIntent(data);
            }
        }
    }

    /**
     * Marks the result Intent with a "handled" extra, so other code reading the same Intent can
     * tell that this activity already acted on it.
     */
    private void handleResultIntent(Intent data) {
        if (data != null) {
            data.putExtra("handled", true);
        }
    }


    protected void showPopMsg(final String msg) {
        // Safe to call from any thread; the Snackbar is always shown on the UI thread, anchored to
        // the decor view.
        runOnUiThread(() -> Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT).show());
    }

    protected void showProgressMsg(final String msg) {
        runOnUiThread(() -> {
            // An already showing dialog is reused and only its message changes. A new one is
            // created when none exists or when the user cancelled the previous one.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }
            mProgressDialog.setMessage(msg);
        });
    }

    protected void dismissProgressMsg() {
        runOnUiThread(() -> {
            // The field is cleared after dismissal, so the next showProgressMsg builds a fresh
            // dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        });
    }


    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Every call forces the configured font scale onto the shared Configuration and pushes it
        // back into the Resources, so each resource lookup uses the app's font setting rather than
        // the system one.
        configuration.fontScale = AppConfiguration.get().font;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Parses the QR JSON into QRcodeDataBean. An instant-apply code calls ChainUtil.instantApply
     * using the inviter's stored key. Any other code resolves the profile name and hands it to
     * goInviteFriend.
     */
    private void dealInviteFriend(String contents){
        QRcodeDataBean dataBean = new Gson().fromJson(contents, QRcodeDataBean.class);
        if(dataBean != null){
            // The key is read from storage named "eos_keys_" plus the APP value, under "_user_pvk"
            // plus the account id, and is empty when nothing is stored.
            PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
            final String inviterPvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            if(dataBean.getInstant_apply()){//call instantApply
                // The progress dialog cannot be cancelled, so every branch below must dismiss it.
                final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
                // Instant-apply codes are valid for 30*1000 = 30000 ms from their create_time. For
                // example, a code created 25 s ago proceeds, while one created 31 s ago shows the
                // expired message.
                if((System.currentTimeMillis() - dataBean.getCreate_time()) <= 30*1000){
                    UserProxy.getInstance().getProfile(Long.valueOf(dataBean.getId()), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            // The profile callback switches to the UI thread before checking ret,
                            // so the dialogs and toasts below run there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(ret == 1){
                                        if(event != null){
                                            // event.LastName is used as the other party's chain
                                            // account name for the apply and for the chat comment.
                                            ChainUtil.instantApply(AppConfiguration.get().profileInviteContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, event.LastName, inviterPvk, new StateCallback() {
                                                @Override
                                                public void callback(boolean success) {
                                                    if(success){
                                                        // After a successful apply, a ChatChangedEvent is
                                                        // posted. If a profile chat id is configured, a JSON
                                                        // hot-news item is also sent, and the chat room
                                                        // opens whether or not sending succeeded.
                                                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                        if(!TextUtils.isEmpty(AppConfiguration.get().profileChatId)){
                                                            EosHotNewsBean hot = new EosHotNewsBean();
                                                            Long accountId = AppConfiguration.get().ACCOUNT_ID;
                                                            hot.setAccount_id(accountId);
                                                            hot.setCreate_time(System.currentTimeMillis());
                                                            hot.setDescription(getString(R.string.tip_friend));
                                                            String content = new Gson().toJson(hot);
                                                            ChainUtil.sendChatComment(AppConfiguration.get().profileChatId, AppConfiguration.get().EOS_ACCOUNT_NAME, event.LastName, content, inviterPvk, new StateCallback() {
                                                                @Override
                                                                public void callback(boolean success) {
                                                                    progress.dismiss();
                                                                    ChainChatRoomActivity.goChatRoom(DefaultActivity.this, ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM, AppConfiguration.get().profileChatId, event.LastName);
                                                                }
                                                            });
                                                        }else{
                                                            progress.dismiss();
                                                            Toast.makeText(DefaultActivity.this, "add friend successful", Toast.LENGTH_SHORT).show();
                                                        }

                                                    }else{
                                                        progress.dismiss();
                                                        Toast.makeText(DefaultActivity.this, "add friend failed", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }else{
                                            progress.dismiss();
                                            Toast.makeText(DefaultActivity.this, "add friend failed", Toast.LENGTH_SHORT).show();
                                        }

                                    }else {
                                        progress.dismiss();
                                        Toast.makeText(DefaultActivity.this, "add friend failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }else{
                    progress.dismiss();
                    Toast.makeText(this, R.string.tip_qrcode_expired, Toast.LENGTH_SHORT).show();
                }
            }else{// set inviteName in contract
                // Non-instant codes skip the 30-second check and the progress dialog here;
                // goInviteFriend shows its own dialog.
                UserProxy.getInstance().getProfile(Long.valueOf(dataBean.getId()), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ret == 1){
                                    if(event != null){
                                        String inviteName = event.LastName;
                                        goInviteFriend(inviteName);
                                    }else{
                                        Toast.makeText(DefaultActivity.this, "invite friend failed", Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(DefaultActivity.this, "invite friend failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Chains three asynchronous checks before applying: the name must have a chain profile, the
     * account must be launched with non-empty genesis and last values, and the name must differ
     * from the user's own account. Every failure dismisses the progress dialog and shows a toast.
     */
    private void goInviteFriend(final String inviteName) {
        final ProgressDialog progress = ProgressDialog.show(DefaultActivity.this, null, getString(R.string.please_wait), false, false);
        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        final String inviterPvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getProfile(inviteName, new ProfileChainCallback() {
            @Override
            public void callback(boolean ext, String profile) {//从contract->profile获取用户信息,成功获取，用户存在 失败 用户不存在
                if (ext) {
                    ChainUtil.getAccountID(AppConfiguration.get().profileInviteContractId, inviteName, new IDCallback() {
                        @Override
                        public void callback(boolean launched, String genesis, String last) {
                            if (launched && !TextUtils.isEmpty(genesis) && !TextUtils.isEmpty(last)) {//Signup successful, accountId exit
                                if (inviteName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                                    progress.dismiss();
                                    Toast.makeText(DefaultActivity.this, "you can't invite yourself!", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Without a configured invite contract id no apply is
                                    // attempted, and the invite is reported as failed.
                                    if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
                                        ChainUtil.apply(AppConfiguration.get().profileInviteContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, inviteName, inviterPvk, new StateCallback() {
                                            @Override
                                            public void callback(boolean success) {
                                                progress.dismiss();
                                                if (success) {
                                                    // A successful invite posts a ChatChangedEvent of
                                                    // type 2 with an empty Chat, so listeners can
                                                    // refresh their lists.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                    Toast.makeText(DefaultActivity.this, "invite successful", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(DefaultActivity.this, "invite friend failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(DefaultActivity.this, "invite friend failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {//Signup failed, abort operation
                                progress.dismiss();
                                Toast.makeText(DefaultActivity.this, "sorry,User is not register!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                    Toast.makeText(DefaultActivity.this, "User is not exit!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * The whole scanned "login-" text is passed to the dialog as the session id, prefix included.
     */
    private void loadWebLogin(String sessionId){
        AddWebLoginDialog.show(this, sessionId);
    }
}
