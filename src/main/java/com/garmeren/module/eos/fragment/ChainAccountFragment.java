/*
 * Lets the user enter a 12-character account name and then either log in with a private key or
 * create a new key pair for it. Typed characters pass through a hidden EditText into stringBuffer,
 * which is shown one character per box in TextViews and shortened by the delete key. On the build
 * button the name is matched against encrypted private keys kept in PersistStorage. A stored key
 * leads to goLogin; otherwise a profile lookup decides between logging in with the configured key
 * and offering goCreate. Both paths end by signing with the key, storing it in AppConfiguration
 * and posting a LoginEvent, while progress stays visible across the asynchronous ChainUtil
 * callbacks.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.widget.FontTextView;

import java.util.List;

public class ChainAccountFragment extends Fragment {

    private static final String TAG = "ChainAccountFragment";
    private View contentView;
    private EditText editAccountName;
    private FontTextView buildButton;
    /**
     * Twelve one-character boxes, tv_1 to tv_12 in order; index i shows character i of
     * stringBuffer.
     */
    private TextView TextViews[];//输入框显示
    private Activity activity;
    /**
     * Characters entered so far, at most 12.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Tracks stringBuffer's length after typing and deleting. It starts at 12 while the buffer is
     * empty, and onKeyDelete sets it back to 12 when it reaches 0.
     */
    private int count = 12;
    private String inputContent;
    /**
     * One dialog reused by the login and create flows; callbacks call dismiss and show on it, so
     * the button handler must create it before any of them runs.
     */
    private ProgressDialog progress;


    public static ChainAccountFragment newInstance() {
        ChainAccountFragment fragment = new ChainAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_chain_account, container, false);
        // Captured before init so the listeners and ChainUtil callbacks have a Context for
        // dialogs, toasts and the clipboard.
        activity = getActivity();
        init();
        return contentView;
    }


    private void init() {
        initView();
        initListener();
    }

    private void initView() {
        editAccountName = contentView.findViewById(R.id.edit_account_name);
        buildButton = contentView.findViewById(R.id.build_button);
        TextViews = new TextView[12];
        TextViews[0] = (TextView) contentView.findViewById(R.id.tv_1);
        TextViews[1] = (TextView) contentView.findViewById(R.id.tv_2);
        TextViews[2] = (TextView) contentView.findViewById(R.id.tv_3);
        TextViews[3] = (TextView) contentView.findViewById(R.id.tv_4);
        TextViews[4] = (TextView) contentView.findViewById(R.id.tv_5);
        TextViews[5] = (TextView) contentView.findViewById(R.id.tv_6);
        TextViews[6] = (TextView) contentView.findViewById(R.id.tv_7);
        TextViews[7] = (TextView) contentView.findViewById(R.id.tv_8);
        TextViews[8] = (TextView) contentView.findViewById(R.id.tv_9);
        TextViews[9] = (TextView) contentView.findViewById(R.id.tv_10);
        TextViews[10] = (TextView) contentView.findViewById(R.id.tv_11);
        TextViews[11] = (TextView) contentView.findViewById(R.id.tv_12);
        // The EditText only receives keystrokes; the user sees the text in the boxes.
        editAccountName.setCursorVisible(false);
    }


    private void initListener() {
        editAccountName.addTextChangedListener(textWatcher);

        //监听删除按钮
        editAccountName.setOnKeyListener(new View.OnKeyListener() {
                                             @Override
                                             public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                 if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == event.ACTION_DOWN) {//这里一定要注意事件
                                                     if (onKeyDelete()) {
                                                         return true;
                                                     }
                                                     return true;
                                                 }
                                                 return false;
                                             }
                                         }
        );


        //创建，登录
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is read back from the boxes, not from stringBuffer. After trim it must
                // be exactly 12 characters; the content rule in the toast is not checked here.
                StringBuilder sb = new StringBuilder();
                for (TextView inputItemView : TextViews) {
                    sb.append(inputItemView.getText().toString());
                }
                final String accountName = sb.toString().trim();
                if (!TextUtils.isEmpty(accountName) && accountName.length() == 12) {
                    String pvk = "";
                    // Storage layout as written by goCreate: the entry "keys" holds encrypted
                    // private keys joined by commas, and each encrypted key is itself an entry
                    // whose value is the account name it was saved for.
                    PersistStorage persistStorage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                    //查看有没有(多个)key
                    String keys = persistStorage.getString("keys", "");
                    String[] keysArr = keys.split(",");
                    for (String key : keysArr) {
                        String am = persistStorage.getString(key, "");
                        //匹配账号名存在，则解析解密出pvk
                        if (!TextUtils.isEmpty(am) && am.equals(accountName)) {
                            // The matched entry is the encrypted key, so decrypting it gives back
                            // the private key.
                            pvk = CodeUtil.decrypt(key);
                            break;
                        }
                    }
                    // Continues when a stored key matched or fewer than three keys are stored. A
                    // value with no comma passes, "a,b" splits into 2 and passes, and "a,b,c"
                    // splits into 3 and leads to the full-storage toast unless the name matched.
                    if (!TextUtils.isEmpty(pvk) || !keys.contains(",") || keys.split(",").length < 3) {
                        // Avoids opening a second dialog while one is showing. The dialog is not
                        // cancelable, so only the flow's own dismiss calls remove it.
                        if (progress == null || !progress.isShowing()) {
                            progress = ProgressDialog.show(activity, null, getString(R.string.checking), false, false);
                        }
                        if (TextUtils.isEmpty(pvk)) {
                            // No stored key for this name, so the profile lookup decides whether
                            // the name is already taken.
                            ChainUtil.getProfile(accountName, new ProfileChainCallback() {
                                @Override
                                public void callback(boolean success, String msg) {
                                    if (!success) {
                                        //账号不存在，提示是否创建
                                        progress.dismiss();
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
                                        builder.setTitle(R.string.tips);
                                        builder.setMessage(R.string.tip_create_info);
                                        // Confirming shows the same progress dialog again;
                                        // goCreate dismisses it once a key arrives.
                                        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                progress.show();
                                                goCreate(accountName);
                                            }
                                        });
                                        // Declining leaves progress dismissed and changes nothing
                                        // else.
                                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();
                                    } else {
                                        //有账号直接登陆
                                        //查看配置中是否有私钥
                                        if (!TextUtils.isEmpty(AppConfiguration.get().pvk)) {
                                            // Tries the key held in AppConfiguration, which
                                            // goLogin and goCreate set after a successful sign;
                                            // goLogin still checks that the key belongs to this
                                            // name.
                                            goLogin(accountName, AppConfiguration.get().pvk);
                                        } else {
                                            //没有私钥，提示该账号已被注册
                                            progress.dismiss();
                                            Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }
                            });
                        } else {
                            // A stored key skips the profile lookup and goes straight to
                            // verification.
                            goLogin(accountName, pvk);
                        }
                    } else {
                        Toast.makeText(getActivity(), "本机注册用户已满3个.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "必须a~z,1~5,12位字母数字组合.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void goLogin(final String accountName, final String pvk) {
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(boolean success, final String publicKey) {
                if (success) {
                    ChainUtil.getKeyAccounts(publicKey, new KeyAccountCallback() {
                        @Override
                        public void callback(boolean success, List<String> accounts) {
                            // A failed lookup or an empty list means no account owns this key.
                            if (success && accounts.size() > 0) {
                                // Only the first account bound to the key is compared, so a key
                                // with several accounts logs in only as its first one.
                                if (accountName.equals(accounts.get(0))) {
                                    ChainUtil.sign(accountName, pvk, new SignChainCallback() {
                                        @Override
                                        public void callback(boolean success, Sign sign) {
                                            progress.dismiss();
                                            if (success && sign != null) {
                                                LoginEvent loginEvent = new LoginEvent(publicKey + "@cybchain", sign.getSignature(), null, accountName, "12", accountName);
                                                AppConfiguration.get().pvk = pvk;
                                                EventBus.getBus().post(loginEvent);
                                            } else {
                                                Toast.makeText(activity, "failed,please try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    //账号匹配不上
                                    progress.dismiss();
                                    Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                //不存在该账号
                                progress.dismiss();
                                Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    //不存在该账号
                    progress.dismiss();
                    Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Requests a fresh key pair and shows it in a non-cancelable dialog, where the user can copy
     * the private key and must press next step to continue. The key is saved only when the
     * checkbox is ticked; signing and the LoginEvent follow in either case, and on success the new
     * private key becomes AppConfiguration's pvk.
     */
    private void goCreate(final String accountName) {
        ChainUtil.getKey(new KeyChainCallback() {
            @Override
            public void callback(boolean success, final Key key) {
                // Progress is dismissed first because the key dialog takes its place; next step
                // shows progress again for signing.
                progress.dismiss();
                if (success) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
                    View view = LayoutInflater.from(activity).inflate(R.layout.tip_key_save_view, null);
                    TextView privateKey = view.findViewById(R.id.tv_private_key);
                    privateKey.setText(key.getPrivateKey());
                    TextView nextStep = view.findViewById(R.id.tv_next_step);
                    final CheckBox checkBox = view.findViewById(R.id.check_save);
                    TextView copy = view.findViewById(R.id.tv_copy);
                    builder.setView(view);
                    builder.setCancelable(false);
                    builder.create();
                    final AlertDialog alertDialog = builder.show();
                    nextStep.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            if (checkBox.isChecked()) {
                                PersistStorage persistStorage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                                //加密存储私钥
                                String ver = CodeUtil.encrypt(key.getPrivateKey());
                                // A first key is stored alone and later ones are appended after a
                                // comma, so each save raises the count that the button checks by
                                // one.
                                String keys = persistStorage.getString("keys", "");
                                if (TextUtils.isEmpty(keys)) {
                                    persistStorage.putString("keys", ver);
                                } else {
                                    //现有多个key
                                    persistStorage.putString("keys", keys + "," + ver);
                                }
                                persistStorage.putString(ver, accountName);
                                persistStorage.commit();
                            }
                            progress.show();
                            // Signs with the new key whether or not it was saved.
                            ChainUtil.sign(accountName, key.getPrivateKey(), new SignChainCallback() {
                                @Override
                                public void callback(boolean success, Sign sign) {
                                    progress.dismiss();
                                    if (success && sign != null) {
                                        LoginEvent loginEvent = new LoginEvent(key.getPublicKey() + "@cybchain", sign.getSignature(), null, accountName, "12", accountName);
                                        AppConfiguration.get().pvk = key.getPrivateKey();
                                        EventBus.getBus().post(loginEvent);
                                    } else {
                                        Toast.makeText(activity, "failed,please try again.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    copy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Copying puts the plain private key on the system clipboard and
                            // leaves the dialog open.
                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboardManager.setText(key.getPrivateKey());
                            Toast.makeText(activity, "copy successful.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Key generation failed; progress is already dismissed and the flow stops
                    // here.
                    Toast.makeText(activity, "error.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Moves whatever arrives in the EditText into stringBuffer and then clears the field, so the
     * field stays empty and the boxes hold the text. Clearing fires afterTextChanged again with
     * empty text, which the first check ignores.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!editable.toString().equals("")) {
                // A full buffer drops new input.
                if (stringBuffer.length() >= 12) {
                    editAccountName.setText("");
                    return;
                }
                // Appends only as many characters as still fit: with 10 stored and "abc" pasted,
                // 12 − 10 = 2 keeps "ab".
                stringBuffer.append(editable, 0, Math.min(editable.length(), 12 - stringBuffer.length()));
                editAccountName.setText("");
                ChainAccountFragment.this.count = stringBuffer.length();
                inputContent = stringBuffer.toString();
                // Boxes are rewritten from index 0 up to the current length; boxes past that
                // length are cleared one at a time by onKeyDelete.
                for (int i = 0; i < stringBuffer.length(); i++) {
                    if (i < 12) {
                        TextViews[i].setText(String.valueOf(inputContent.charAt(i)));
                    }
                }
            }
        }
    };

    //删除
    public boolean onKeyDelete() {
        if (count == 0) {
            count = 12;
            return true;
        }
        if (stringBuffer.length() > 0) {
            stringBuffer.delete(count - 1, count);
            count--;
            inputContent = stringBuffer.toString();
            if (stringBuffer.length() == 12) {
                TextViews[stringBuffer.length() - 1].setText("");
            } else {
                TextViews[stringBuffer.length()].setText("");
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
