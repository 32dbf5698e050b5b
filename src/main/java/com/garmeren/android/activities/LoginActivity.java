/*
 * Runs the sign-in and sign-up screens and carries a user from credentials to the main screen.
 * showUI swaps fragments in the container by LoginSwitchEvent code, or hands codes 2 to 11 to a
 * LoginProxy, whose onSuccess feeds whenLogined. whenLogined and whenRegister send credentials
 * through UserProxy, and signCallback stores the user. hostProfile then loads the profile into
 * AppConfiguration, executeSt and stCallback register the push token, and stCallback sends new
 * users to profile creation and everyone else to delayHandler. delayHandler chooses between the
 * zodiac claim screen, creating a wallet address, or MainActivity. A QR login path shows a code,
 * polls every 6 seconds for an encrypted private key, signs with the chain account found for it
 * and then joins whenLogined.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.RegisterEvent;
import com.garmeren.android.fragments.AnonymousFragment;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.fragments.PrivacyFragment;
import com.garmeren.android.fragments.RegisterFragment;
import com.garmeren.android.fragments.WelcomeFragment;
import com.garmeren.android.fragments.WelcomeVideoFragment;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.service.LocationService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.CustomerEditExtraFactory;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.adrolling.VerifyForTwilioActivity;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepThreeFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepTwoFragment;
import com.garmeren.module.eos.fragment.ChainAccountFragment;
import com.garmeren.module.eos.fragment.ExistAccountFragment;
import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;
import com.garmeren.module.zodiac.ClaimZodiacFragment;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class LoginActivity extends DefaultActivity implements LoginCallback {

    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Visible only in debuggable builds while the welcome or login fragment is current (see
     * showDebugBtn); tapping it lets the API host be changed.
     */
    private View debugBtn;
    private AlertDialog mDialog;
    /**
     * One spinner shared by whenLogined, whenRegister and goQrCodeLogin; signCallback dismisses it
     * and sets it to null when a login or registration result arrives.
     */
    private ProgressDialog progress;
    /**
     * Kept so a pin returned under request code 0 can be added to it and registration sent again.
     */
    private RegisterEvent registerEvent;
    /**
     * Code of the screen now shown, using the same numbers as LoginSwitchEvent.which; beBack
     * finishes the activity when it is -1 and resets it from the fragment on top after a pop.
     */
    private int ui;
    private ActionBar actionBar;
    /**
     * Fragment most recently put in the container by showUI; showDebugBtn and onActivityResult
     * inspect its type.
     */
    private Fragment currFragment;
    /**
     * Common result handler for both login and registration. It reads its own ret and error
     * fields, so whenRegister copies its own values onto them before calling it.
     */
    private com.garmeren.android.httpproxy.callback.LoginCallback signCallback = new com.garmeren.android.httpproxy.callback.LoginCallback() {
        @Override
        public void callback(final User user, final String fname, final String lname, final String iconurl) {
            // The spinner goes first because the wait is over whatever the result, including the
            // pin and error branches below.
            if (null != progress && progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
            // Keys are stored per app name, each private key under "_user_pvk" plus the user ID;
            // delayHandler reads the same entry back with ACCOUNT_ID.
            PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);

            // Only ret 1 stores anything. The same ret later picks between loading the profile,
            // asking for a pin (10) and showing the error.
            if (ret == 1) {
                // In this file pvk is set only by goQrCodeLogin before it calls whenLogined, so
                // this stores the key used for a QR login.
                if (!TextUtils.isEmpty(AppConfiguration.get().pvk)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            storage.putString("_user_pvk" + user.ID, AppConfiguration.get().pvk);
                            storage.commit();

                        }
                    });
                }
                // Inside one transaction it deletes every user row whose isself is 0, sets
                // iscurrent to 0 on all remaining rows and saves the new user. If save throws,
                // endTransaction runs without the success mark and the delete and update are
                // rolled back.
                ActiveAndroid.beginTransaction();
                try {
                    new Delete().from(User.class).where("isself=?", 0).execute();
                    new Update(User.class).set("iscurrent=?", 0).execute();
                    DaoCore.save(user);
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resets the saved preferred team to 0 before routing, so a previous user's
                    // team choice does not carry over.
                    CacheMap.setPreTeamId(LoginActivity.this, 0L);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                hostProfile(user, fname, lname, iconurl);
                            } else if (ret == 10) {
                                // The pin comes from the callback. onActivityResult treats request
                                // code 0 as a pin result and calls whenRegister again with it.
                                ValidatePinActivity.startValidate(LoginActivity.this, pin, null, getString(R.string.pin_tip), false);
                            } else {
                                // A duration of 0 is Snackbar.LENGTH_LONG; error is the message
                                // set on the callback.
                                Snackbar.make(frameLayout, error, 0).show();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Profile event of the logged-in user, set by hostProfile or whenGoHome. delayHandler reads
     * its transfer info for "czAddress".
     */
    private Event mProfile;
    /**
     * Preference file "loginType" records the last login method: 1 on each onCreate, replaced by
     * the provider type in onSuccess.
     */
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Content container used as the anchor view for snackbars; assigned in onCreate after the
     * first showUI.
     */
    private View frameLayout;
    /**
     * Decides where to go once login is done. what 1 (from stCallback, or whenGoHome with
     * checkFlag 1) runs the zodiac claim check when zodiacApiDomain is set and freeClaimType is
     * not 10000. Any other what, or when those settings do not apply, goes to the wallet check and
     * then to MainActivity.
     */
    public Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                if (!TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain) && AppConfiguration.get().freeClaimType != 10000) {

                    // A profile without "czAddress" in its transfer info is sent to the free-claim
                    // screen (code 23) instead of home.
                    if (!mProfile.hasTransferInfo("czAddress")) {
                        LoginSwitchEvent ev = new LoginSwitchEvent(23);
                        showUI(ev);
                    } else {
                        // For claim type 100 it loads the claim event and asks the chain, with the
                        // stored private key, for this account's entries. An empty list opens the
                        // claim screen and a non-empty one goes home. Other claim types go
                        // straight home.
                        if (AppConfiguration.get().freeClaimType == 100) {
                            EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    super.callback(event);
                                    if (ret == 1 && null != event) {
                                        LoginActivity.this.runOnUiThread(() -> {
                                            // Same storage and key that signCallback wrote; ""
                                            // when no key was saved for this account.
                                            String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                            ChainUtil.getMeZodic(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME,
                                                    null, pvk, true, null,
                                                    100, 102.0, new ChainListCallback() {
                                                        @Override
                                                        public void callback(boolean success, List<Chat> chatList) {
                                                            if (success) {
                                                                if (chatList.size() == 0) {
                                                                    runOnUiThread(() -> {
                                                                        LoginSwitchEvent ev = new LoginSwitchEvent(23);
                                                                        showUI(ev);
                                                                    });
                                                                } else {
                                                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                                                    finish();
                                                                }
                                                            }
                                                        }
                                                    });
                                        });

                                    }
                                }
                            });
                        } else {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        }
                    }

                } else if (mProfile != null && AppConfiguration.get().ERCWalletEnabled == 1 && !mProfile.hasTransferInfo("czAddress")) {
                    // parseTransferInfo gives a mutable key/value map; joinTransferInfo turns it
                    // back into the string the server expects in "transferinfo".
                    Map<String, String> info = mProfile.parseTransferInfo();
                    Map<String, String> keyPair = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                    info.put("czAddress", keyPair.get("publicKey"));

                    List<NameValue> param = NameValue.list();
                    param.add(new NameValue("transferinfo", mProfile.joinTransferInfo(info)));
                    EventProxy.getInstance().eventApi(mProfile.ID, param, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            LoginActivity.this.runOnUiThread(() -> {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            });
                        }
                    });
                } else {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }

            } else {
                // Same wallet step as in the what-1 branch, for messages with any other what.
                if (mProfile != null && AppConfiguration.get().ERCWalletEnabled == 1 && !mProfile.hasTransferInfo("czAddress")) {
                    Map<String, String> info = mProfile.parseTransferInfo();
                    Map<String, String> keyPair = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                    info.put("czAddress", keyPair.get("publicKey"));

                    List<NameValue> param = NameValue.list();
                    param.add(new NameValue("transferinfo", mProfile.joinTransferInfo(info)));
                    EventProxy.getInstance().eventApi(mProfile.ID, param, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            LoginActivity.this.runOnUiThread(() -> {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            });
                        }
                    });
                } else {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }

            }
        }
    };
    /**
     * Pending HTTP call of the latest login or registration; onDestroy cancels it.
     */
    private Call loginCall;
    /**
     * Third-party login in progress. onSuccess and onError clear it, and the permission and
     * activity result handlers forward to it only while it is non-null.
     */
    private LoginProxy loginProxy;
    /**
     * Extra data from login type 10, kept for the Bio (39) and Interest (48) screens.
     */
    private String linkedInfo;
    /**
     * Guard for login type 0 (code 5): showUI clears it on the first start and onResume sets it
     * again, so repeated events before the activity resumes start only one login.
     */
    private boolean isoncl = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The accent theme is saved to configuration so later account screens use it.
        AppConfiguration.get().accountThemeResId = R.style.AppAccentTheme;
        AppConfiguration.save();

        EventBus.getBus().register(this);

        actionBar = getSupportActionBar();

        // Each creation resets the recorded login type to 1 until a provider login replaces it in
        // onSuccess.
        mySharedPreferences = getSharedPreferences("loginType",
                Context.MODE_PRIVATE);
        editor = mySharedPreferences.edit();
        editor.putInt("loginType", 1);
        editor.commit();
        debugBtn = findViewById(R.id.debug_btn);
        debugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.hideSystemStatusBar(LoginActivity.this);
                final EditText textBox = new EditText(LoginActivity.this);
                // Prefilled host; whatever text is confirmed is passed to setDebugApi as typed.
                textBox.setText("api.service.example");
                new AlertDialog.Builder(LoginActivity.this, R.style.GarmerenDialog)
                        .setTitle("Update Debug API")
                        .setView(textBox)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppConfiguration.get().setDebugApi(textBox.getText().toString());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Flag set by goActivity; when it is absent, -1 opens the welcome screen.
        int login_flag = getIntent().getIntExtra("login_flag", -1);
        LoginSwitchEvent ev = new LoginSwitchEvent(login_flag);
        showUI(ev);
        frameLayout = findViewById(R.id.container);
        // Runtime permissions exist from API 23; older versions grant them at install.
        if (Build.VERSION.SDK_INT >= 23) {
            SystemUtil.requestInitPermission(this);
        }
    }

    /**
     * Shows the debug button only when the build is debuggable and the current fragment is the
     * welcome or login screen; it is hidden in every other case.
     */
    private void showDebugBtn() {
        if (SystemUtil.isDebuggable(this)) {
            if (currFragment instanceof WelcomeFragment || currFragment instanceof LoginFragment) {
                debugBtn.setVisibility(View.VISIBLE);
            } else {
                debugBtn.setVisibility(View.GONE);
            }
        } else {
            debugBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows login type 0 (code 5) to start again after the activity returns to the
        // foreground.
        isoncl = true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            beBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        beBack();
    }

    /**
     * Finishes from the welcome screen or when a single entry is left, so the container is never
     * popped empty. Otherwise it pops one entry and sets ui and the action bar from the fragment
     * now on top. Any type not listed counts as the welcome screen (-1).
     */
    private void beBack() {
        //ui == -1 is the welcome screen
        if (ui == -1) {
            finish();

        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();

        } else {
            super.onBackPressed();
            Fragment fragment = getLastFragment();
            if (fragment instanceof LoginFragment) {
                ui = 1;
                actionBar.show();
                setActionBarTitle(getString(R.string.signin));
            } else if (fragment instanceof RegisterFragment) {
                ui = 0;
                actionBar.show();
                setActionBarTitle(getString(R.string.signup));
            } else if (fragment instanceof WeproBioStepFragment) {
                ui = 39;
                actionBar.show();
                setActionBarTitle("Bio");
            } else if (fragment instanceof WeproStepFragment) {
                ui = 48;
                actionBar.show();
                setActionBarTitle("Interest");
            } else {
                ui = -1;
                actionBar.hide();
            }

        }
    }

    /**
     * Walks the fragment list from the end and returns the first non-null entry, skipping empty
     * slots. For [A, B, null] it returns B. An empty, null or all-null list gives null.
     */
    private Fragment getLastFragment() {
        List<Fragment> mFragmentList = getSupportFragmentManager().getFragments();
        if (mFragmentList != null && mFragmentList.size() > 0) {
            for (int i = 1; i <= mFragmentList.size(); i++) {
                Fragment fragment = mFragmentList.get(mFragmentList.size() - i);
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering and cancelling the pending call and QR poll timer stop callbacks and polls
        // after the activity is gone.
        EventBus.getBus().unregister(this);
        if (loginCall != null) {
            loginCall.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 12 asks for the initial permissions again, and 32 and 33 restart login types 6 and
        // 7 once permission has been answered. Any other code starts LocationService.
        if (requestCode == 12) {
            SystemUtil.requestInitPermission(this);
        } else if (requestCode == 32) {
            if (loginProxy != null) {
                loginProxy.login(6, this, this);
            }
        } else if (requestCode == 33) {
            if (loginProxy != null) {
                loginProxy.login(7, this, this);
            }
        } else {
            startService(new Intent(this, LocationService.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != data) {
            // Results under the listed request codes belong to the provider logins and go to
            // loginProxy. Code 0 is the pin result. Any non-null result is also passed to
            // AnonymousFragment when it is current.
            if (requestCode == 32973 || requestCode == 64206
                    || requestCode == 9001 || requestCode == 24287
                    || requestCode == 2345 || requestCode == 3672
                    || requestCode == 140 || requestCode == 4001) {
                if (loginProxy != null) {
                    loginProxy.onActivityResult(requestCode, resultCode, data);
                }
            } else if (requestCode == 0) {
                // Relies on registerEvent having been stored by an earlier whenRegister, whose
                // event is then sent again with the pin.
                registerEvent.pin = data.getStringExtra("pin");
                whenRegister(registerEvent);
            }
            if (currFragment != null && currFragment instanceof AnonymousFragment) {
                currFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Codes 2 to 11 start a LoginProxy login (5 maps to type 0 and 4 to type 1; the rest keep
     * their number) and return without changing the screen. Other codes choose a fragment, set ui
     * and the action bar, then replace the container contents and push the change onto the back
     * stack.
     */
    @Subscribe
    public void showUI(LoginSwitchEvent ev) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (ev.which == 6) {
            // Type 6 first checks reachability through CommonProxy. If the check fails, it opens
            // VerifyForTwilioActivity on the UI thread in its place.
            CommonProxy.getInstance().pingFaceBookCom(new CommonProxy.OKCallback() {
                @Override
                public void callback(int ret, String json) {
                    if (ret == 1) {
                        loginProxy = new LoginProxy();
                        loginProxy.login(6, LoginActivity.this, LoginActivity.this);
                    } else {

                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VerifyForTwilioActivity.goActivity(LoginActivity.this, true);
                            }
                        });
                    }
                }
            });
            return;
        } else if (ev.which == 7) {
            loginProxy = new LoginProxy();
            loginProxy.login(7, this, this);
            return;
        } else if (ev.which == 5) {
            // Only the first code-5 event after a resume starts a login; later ones return doing
            // nothing.
            if (isoncl) {
                loginProxy = new LoginProxy();
                loginProxy.login(0, this, this);
                isoncl = false;
            }
            return;
        } else if (ev.which == 4) {
            loginProxy = new LoginProxy();
            loginProxy.login(1, this, this);
            return;
        } else if (ev.which == 2) {
            loginProxy = new LoginProxy();
            loginProxy.login(2, this, this);
            return;
        } else if (ev.which == 3) {
            loginProxy = new LoginProxy();
            loginProxy.login(3, this, this);
            return;
        } else if (ev.which == 8) {
            loginProxy = new LoginProxy();
            loginProxy.login(8, this, this);
            return;
        } else if (ev.which == 9) {
            loginProxy = new LoginProxy();
            loginProxy.login(9, this, this);
            return;
        } else if (ev.which == 10) {
            loginProxy = new LoginProxy();
            loginProxy.login(10, this, this);
            return;
        } else if (ev.which == 11) {
            loginProxy = new LoginProxy();
            loginProxy.login(11, this, this);
            return;
        } else if (ev.which == -1) {
            ui = ev.which;
            // The welcome_images metadata decides the welcome style: a value containing ".mp4"
            // gives the video fragment.
            if (SystemUtil.getActivityMetaData(this, "welcome_images").contains(".mp4")) {
                currFragment = WelcomeVideoFragment.newInstance();
            } else {
                currFragment = WelcomeFragment.newInstance();
            }
            actionBar.hide();
        } else if (ev.which == 12) {
            currFragment = ChainAccountFragment.newInstance();
            ui = ev.which;
            actionBar.show();
            setActionBarTitle(getString(R.string.login));
        } else if (ev.which == 13) {
            currFragment = ExistAccountFragment.newInstance();
            ui = ev.which;
            actionBar.show();
            setActionBarTitle(getString(R.string.input));
        } else if (ev.which == 21 || ev.which == 22) {
            ui = ev.which;
            actionBar.show();
            if (ev.which == 21) {
                setActionBarTitle(getString(R.string.privacy_policy));
                currFragment = goPolicy();
            } else {
                setActionBarTitle(getString(R.string.terms_service));
                currFragment = goTerms();
            }
        } else if (ev.which == -2) {
            currFragment = CreateProfileFragment.newInstance(ev.firstName, ev.lastName, ev.iconUrl, "");
            ui = ev.which;
            actionBar.show();
            actionBar.setTitle(R.string.change_userinfo);
        } else if (ev.which == -3) {
            currFragment = CreateCupidProfileStepOneFragment.newInstance(ev.firstName, ev.lastName, ev.iconUrl, "1800352");
            ui = ev.which;
            actionBar.show();
            actionBar.setTitle("LiveCupid");
        } else if (ev.which == -4) {
            currFragment = CreateCupidProfileStepTwoFragment.newInstance(ev.firstName, ev.lastName, ev.iconUrl, "1800352");
            ui = ev.which;
            actionBar.show();
            actionBar.setTitle("LiveCupid");
        } else if (ev.which == -5) {
            currFragment = CreateCupidProfileStepThreeFragment.newInstance(ev.firstName, ev.lastName, ev.iconUrl, "1800352");
            ui = ev.which;
            actionBar.show();
            actionBar.setTitle("LiveCupid");
        } else if (ev.which == 1) {
            currFragment = LoginFragment.newInstance();
            ui = ev.which;
            actionBar.show();
            // A non-null GID means someone is already signed in, so the login screen is titled as
            // a user switch.
            if (null != AppConfiguration.get().GID) {
                setActionBarTitle(getString(R.string.switch_user));
            } else {
                setActionBarTitle(getString(R.string.signin));
            }
        } else if (ev.which == 20) {
            currFragment = AnonymousFragment.newInstance();
            ui = ev.which;
            actionBar.hide();
        } else if (ev.which == 0) {
            ui = ev.which;
            currFragment = RegisterFragment.newInstance();
            actionBar.show();
            setActionBarTitle(getString(R.string.signup));
        } else if (ev.which == 39) {
            ui = ev.which;
            // Bio uses getInstance with linkedInfo. Interest passes linkedInfo only in the wepro
            // app when it is non-empty.
            currFragment = CustomerEditExtraFactory.getInstance(linkedInfo);
            actionBar.show();
            setActionBarTitle("Bio");
        } else if (ev.which == 48) {
            ui = ev.which;
            if (!TextUtils.isEmpty(linkedInfo) && "wepro".equals(AppConfiguration.get().APP)) {
                currFragment = CustomerEditExtraFactory.newInstance(linkedInfo);
            } else {
                currFragment = CustomerEditExtraFactory.newInstance();
            }
            actionBar.show();
            setActionBarTitle("Interest");
        } else if (ev.which == 23) {
            ui = ev.which;
            currFragment = ClaimZodiacFragment.newInstance();
            // The title is set even though the bar is hidden next.
            setActionBarTitle("Free claim");
            actionBar.hide();
        }
        // Adding each screen to the back stack lets beBack pop it. commitAllowingStateLoss lets
        // this run from network callbacks after the activity state has been saved, where commit
        // would throw.
        ft.replace(R.id.container, currFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        // The welcome screen keeps the system status bar hidden; every other screen shows it.
        if (ev.which != -1) {
            SystemUtil.showSystemStatusBar(this);
        }
        showDebugBtn();
    }

    /**
     * Builds a one-time code "login-" + app name + "-" + a 32-character random key and shows it as
     * a QR code in a dialog. The same full string later serves as the decryption key. Only the
     * close button dismisses the dialog, and it also stops polling.
     */
    @Subscribe
    public void showQrCodeUI(LoginWithSynchroEvent ev) {
        String randomKey = CryptLib.generateRandomIV(32);
        String codeValue = "login-" + AppConfiguration.get().APP + "-" + randomKey;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GarmerenDialog);

        View view = LayoutInflater.from(this).inflate(R.layout.qr_code_key_view, null);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        ImageView ivQcCode = (ImageView) view.findViewById(R.id.iv_qr_code);
        // Drawing the code also starts the server listener, once the image is in place.
        generateQRCodeImage(codeValue, ivQcCode);
        builder.setView(view);
        builder.setCancelable(false); //按返回键不会退出
        builder.create();
        qrCodeShow = builder.show();
        qrCodeShow.setCanceledOnTouchOutside(false); //点击外部不会消失
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                qrCodeShow.dismiss();
            }
        });

    }

    private AlertDialog qrCodeShow;
    private Timer mTimer;

    /**
     * Encodes data into a 200dp-square bitmap on a background thread, then on the UI thread sets
     * the image and starts listening for the scan result. Empty data, a null or recycled bitmap,
     * or a null view stop it before polling starts.
     */
    private void generateQRCodeImage(final String data, ImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(data)) {
                    Bitmap codeBitmap = EncodingUtils.createQRCode(data, Util.dip2px(LoginActivity.this, 200), Util.dip2px(LoginActivity.this, 200), null);
                    if (codeBitmap != null && !codeBitmap.isRecycled() && imageView != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(codeBitmap);

                                listenerQrcodeResultBack(data);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void goQrCodeLogin(String pvk) {
        // Reuses a spinner that is already showing instead of stacking a second one.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, getString(R.string.checking), false, false);
        }
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(boolean success, String puk) {
                if (success && !TextUtils.isEmpty(puk)) {
                    // 通过公钥查找对应的链账号
                    ChainUtil.getKeyAccounts(puk, new KeyAccountCallback() {
                        @Override
                        public void callback(boolean success, List<String> names) {
                            if (success && names.size() > 0) {
                                // 使用私钥签名
                                ChainUtil.sign(names.get(0), pvk, new SignChainCallback() {
                                    @Override
                                    public void callback(boolean success, Sign sign) {
                                        progress.dismiss();
                                        if (success && sign != null) {

                                            LoginEvent ev = new LoginEvent(puk + "@cybchain", sign.getSignature(), null, pvk,
                                                    "12", names.get(0));
                                            // Stored so signCallback saves this key under the user
                                            // ID after a successful login.
                                            AppConfiguration.get().pvk = pvk;
                                            whenLogined(ev);
                                        } else {
                                            Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                progress.dismiss();
                                Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                    Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registers the code with the server to get a token. On success it polls at once and then
     * every 6000 ms by posting what-0 messages, carrying the token and the code, to mTimerHandler.
     * Without a token no polling starts.
     */
    private void listenerQrcodeResultBack(final String data) {
        new LoginProxy().qrLoginToken(data, new ProfileChainCallback() {
            @Override
            public void callback(boolean success, final String token) {
                if (success && !TextUtils.isEmpty(token)) {
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("token", token);
                            bundle.putString("key", data);
                            message.what = 0;
                            message.setData(bundle);
                            mTimerHandler.sendMessage(message);
                        }
                    }, 0L, 6000L);
                }
            }
        });
    }

    /**
     * Each poll asks the server whether the token has been answered. A non-empty reply is the
     * encrypted private key, which is decrypted with the QR code string, and the login then
     * continues on the UI thread.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bundle data = msg.getData();
                String token = data.getString("token");
                final String key = data.getString("key");
                new LoginProxy().checkToken(token, new ProfileChainCallback() {
                    @Override
                    public void callback(boolean success, String pvk) {
                        if (success && !TextUtils.isEmpty(pvk)) {
                            // Polling stops as soon as a key arrives, before decryption is
                            // attempted.
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                            try {
                                // After decryption the private key sits between character 16 and
                                // the first "-" after it (the first 16, the salt read with a
                                // made-up IV, may hold one). For a 20-character result
                                // "0123456789abcdefKEY-" it is "KEY". A result with no "-" makes
                                // substring throw, the catch only logs it, and polling has
                                // already stopped.
                                String decryption = new CryptLib().decryptSimple(pvk, key, CryptLib.generateRandomIV(16));
                                final String final_pvk = decryption.substring(16, decryption.indexOf("-", 16));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The QR dialog is closed before the chain lookup starts,
                                        // so only the progress spinner remains.
                                        if (qrCodeShow != null && qrCodeShow.isShowing()) {
                                            qrCodeShow.dismiss();
                                        }
                                        goQrCodeLogin(final_pvk);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Chooses how to display the terms address by its ending. "pdf" goes through the pdf.js web
     * viewer, Word, Excel and PowerPoint endings go through the Office online viewer, and anything
     * else opens the signed address directly. For "x/terms.pptx" the second branch applies. Each
     * checks an exact suffix, so "docx" matches only its own test.
     */
    private Fragment goTerms() {
        if (AppConfiguration.get().terms != null && AppConfiguration.get().terms.endsWith("pdf")) {
            return PrivacyFragment.newInstance("http://mozilla.github.io/pdf.js/web/viewer.html?file=" + TransferMgr.signUrl(AppConfiguration.get().terms), "terms");
        } else if (AppConfiguration.get().terms != null && (AppConfiguration.get().terms.endsWith("doc") || AppConfiguration.get().terms.endsWith("docx")
                || AppConfiguration.get().terms.endsWith("xlsx") || AppConfiguration.get().terms.endsWith("xls")
                || AppConfiguration.get().terms.endsWith("ppt") || AppConfiguration.get().terms.endsWith("pptx"))) {
            return PrivacyFragment.newInstance("https://view.officeapps.live.com/op/view.aspx?src=" + TransferMgr.signUrl(AppConfiguration.get().terms), "terms");
        } else {
            return PrivacyFragment.newInstance(TransferMgr.signUrl(AppConfiguration.get().terms), "terms");
        }
    }

    /**
     * Same choice as goTerms, applied to the privacy address and tagged "policy".
     */
    private Fragment goPolicy() {
        if (AppConfiguration.get().privacy != null && AppConfiguration.get().privacy.endsWith("pdf")) {
            return PrivacyFragment.newInstance("http://mozilla.github.io/pdf.js/web/viewer.html?file=" + TransferMgr.signUrl(AppConfiguration.get().privacy), "policy");
        } else if (AppConfiguration.get().privacy != null && (AppConfiguration.get().privacy.endsWith("doc") || AppConfiguration.get().privacy.endsWith("docx")
                || AppConfiguration.get().privacy.endsWith("xlsx") || AppConfiguration.get().privacy.endsWith("xls")
                || AppConfiguration.get().privacy.endsWith("ppt") || AppConfiguration.get().privacy.endsWith("pptx"))) {
            return PrivacyFragment.newInstance("https://view.officeapps.live.com/op/view.aspx?src=" + TransferMgr.signUrl(AppConfiguration.get().privacy), "policy");
        } else {
            return PrivacyFragment.newInstance(TransferMgr.signUrl(AppConfiguration.get().privacy), "policy");
        }
    }

    /**
     * Shows a spinner, brings the configured UDID in line with the stored one, then sends the
     * login. Its result goes to signCallback.
     */
    @Subscribe
    public void whenLogined(LoginEvent ev) {
        progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        checkUDID();
        loginCall = UserProxy.getInstance().login(ev.email, ev.password, ev.firstname, ev.lastname, ev.fbid, ev.hosturl, ev.extra, signCallback);
    }

    /**
     * Registers the user and keeps the event for a possible pin retry. When registration succeeds
     * and ev.hosturl is set, that file is uploaded to "profile/" plus the new user ID. After a
     * successful upload the local file is deleted and the server is asked to analyse the profile.
     * Both upload outcomes, and every other case, end in signCallback with this call's ret and
     * error copied onto it.
     */
    @Subscribe
    public void whenRegister(final RegisterEvent ev) {
        if (null == progress || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        }
        registerEvent = ev;
        checkUDID();
        loginCall = UserProxy.getInstance().regitster(ev.email, ev.password, ev.firstname, ev.lastname, ev.nickname, ev.sex, ev.pin, ev.channel, ev.email2, ev.fbid,
                new com.garmeren.android.httpproxy.callback.LoginCallback() {
                    @Override
                    public void callback(final User user, final String fname, final String lname, final String iconurl) {
                        if (ret == 1 && !TextUtils.isEmpty(ev.hosturl)) {
                            TransferMgr mgr = new TransferMgr(LoginActivity.this);
                            mgr.upload("profile/" + user.ID, ev.hosturl, new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long id, String local, String remote) {
                                    File file = new File(local);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    CommonProxy.getInstance().analyzeProfileLegal();
                                    signCallback.ret = ret;
                                    signCallback.error = error;
                                    signCallback.callback(user, fname, lname, iconurl);
                                }

                                @Override
                                public void onFailure(Long id) {
                                    signCallback.ret = ret;
                                    signCallback.error = error;
                                    signCallback.callback(user, fname, lname, iconurl);
                                }
                            });
                        } else {
                            signCallback.ret = ret;
                            signCallback.error = error;
                            signCallback.callback(user, fname, lname, iconurl);
                        }
                    }
                });

    }

    /**
     * Loads the profile of the signed-in user. On success it clears cached data, posts LogoutEvent
     * to subscribers, saves the profile ID, account ID and expiry time, reconnects the IM service
     * and continues to executeSt. A user with Sex 0 is treated as new. When the profile fails to
     * load nothing further happens.
     */
    private void hostProfile(final User user, final String fname, final String lname, final String iconurl) {
        UserProxy.getInstance().getProfile(user.ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && null != event) {
                            mProfile = event;
                            DaoCore.clearCache();
                            EventBus.getBus().post(new LogoutEvent());
                            AppConfiguration.get().PROFILE_ID = event.ID;
                            AppConfiguration.get().ACCOUNT_ID = user.ID;
                            AppConfiguration.get().EXPIRED_TIME = DateUtil.getTimeZoneMillis(event.ExpireDate);
                            AppConfiguration.save();
                            IMService.reconnect(LoginActivity.this);
                            executeSt(user.Sex == 0, fname, lname, iconurl);
                        }
                    }
                });
            }
        });
    }

    /**
     * Without a push token it requests registration and continues at once. With one it first sends
     * the token to the server and continues from that callback.
     */
    private void executeSt(final boolean isNewUser, final String fname, final String lname, final String iconurl) {
        PushProxy push = new PushProxy();
        String pushToken = push.getPushId(this);
        if (TextUtils.isEmpty(pushToken)) {
            push.register(this);
            stCallback(isNewUser, fname, lname, iconurl);
        } else {
            CommonProxy.getInstance().setToken(pushToken, new BaseCallback() {
                @Override
                public void callback() {
                    stCallback(isNewUser, fname, lname, iconurl);
                }
            });
        }
    }

    private void stCallback(final boolean isNewUser, final String fname, final String lname, final String iconurl) {
        // Saving the UDID here lets checkUDID restore it on the next login.
        SystemUtil.saveUDID(this, AppConfiguration.get().UDID);
        new Temp().save();
        // New users go to profile editing (the cupid app's own profile steps, -3 to -5), except in
        // the livezorro app. Everyone else is routed by delayHandler with what 1 after 500 ms.
        if (isNewUser && !"livezorro".equals(AppConfiguration.get().APP)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginSwitchEvent ev = new LoginSwitchEvent("livecupid".equals(AppConfiguration.get().APP) ? -3 : -2);
                    ev.firstName = fname;
                    ev.lastName = lname;
                    ev.iconUrl = iconurl;
                    showUI(ev);
                }
            });

        } else {
            delayHandler.sendEmptyMessageDelayed(1, 500);
        }
    }

    /**
     * Routes home through delayHandler after 100 ms with the event's checkFlag as the message
     * code; checkFlag 1 runs the zodiac check. A missing profile is fetched first, and if that
     * fetch fails nothing is sent.
     */
    @Subscribe
    public void whenGoHome(final GoHomeEvent ev) {
        if (mProfile == null) {
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event event) {

                    if (ret == 1 && null != event) {
                        mProfile = event;
                        delayHandler.sendEmptyMessageDelayed(ev.checkFlag, 100);
                    }
                }
            });
        } else {
            delayHandler.sendEmptyMessageDelayed(ev.checkFlag, 100);
        }
    }

    /**
     * The flag becomes the first LoginSwitchEvent code shown, for example 1 for the sign-in screen
     * or -1 for welcome.
     */
    public static void goActivity(Context context, int login_flag) {
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_flag", login_flag);
        context.startActivity(intent);
    }

    /**
     * A non-empty stored UDID overrides the configured one; configuration is saved only when the
     * two differ.
     */
    public void checkUDID() {
        String UDID = SystemUtil.loadUDID(this);
        String curUDID = AppConfiguration.get().UDID;
        if (!TextUtils.isEmpty(UDID)) {
            if (!curUDID.equals(UDID)) {
                AppConfiguration.get().UDID = UDID;
                AppConfiguration.save();
            }
        }
    }

    /**
     * A provider login finished. It clears loginProxy, and on the UI thread keeps the extra for
     * type 10, logs in with the provider's openid, nickname, type as text, head icon and extra,
     * and records the type as the last login method.
     */
    @Override
    public void onSuccess(final int loginType, final String openid, final String nickname, final String headicon, final String extra) {
        loginProxy = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, R.string.tip_login_success, Toast.LENGTH_SHORT).show();
                if (loginType == 10) {
                    linkedInfo = extra;
                }
                LoginActivity.this.whenLogined(new LoginEvent(openid, nickname, loginType + "", headicon, extra));
                editor.putInt("loginType", loginType);
                editor.commit();
            }
        });
    }

    @Override
    public void onError(String err) {
        // Clearing loginProxy stops later permission and activity results from being forwarded to
        // the failed attempt.
        loginProxy = null;
        Snackbar.make(frameLayout, err, Snackbar.LENGTH_SHORT).show();
    }
}
