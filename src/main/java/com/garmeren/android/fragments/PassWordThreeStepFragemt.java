/*
 * Takes the KeyBean from step one, reads three security questions and an encrypted private key
 * from its keyString2 JSON, and asks the user for the answers. The answers are trimmed, joined in
 * order and used as the AES-256 key to decrypt the private key. ChainUtil.getPublicKey then
 * decides whether the answers were right. On success a non-cancelable dialog shows the key with
 * copy and save options. Its Next saves the encrypted key to per-app PersistStorage if asked,
 * signs with ChainUtil.sign, posts a LoginEvent and finishes the activity.
 */
package com.garmeren.android.fragments;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.utils.AESHelpUtils;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PassWordThreeStepFragemt extends Fragment {
    private View contentView;
    private Button btn_next;
    private KeyBean bean;
    private FontTextView text_q1;
    private FontTextView text_q2;
    private FontTextView text_q3;
    private FontEditText edt_answerq1;
    private FontEditText edt_answerq2;
    private FontEditText edt_answerq3;
    private ProgressDialog progress;
    /**
     * Holds the three answers joined together, and is rebuilt on each Next tap.
     */
    String select = "";
    /**
     * The decrypted key, with everything up to and including the first '-' removed.
     */
    String mprivateKey = "";
    /**
     * Read from keyString2 in onCreateView; it is "" when the JSON has no such field.
     */
    String mEncryptedPrivateKey;
    /**
     * Question texts from keyString2, shown only when all three are non-empty.
     */
    String Q1;
    String Q2;
    String Q3;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordthreestep,container,false);
        if (bean == null) {
            bean = new Gson().fromJson(getArguments().getString("bean"), KeyBean.class);
        }
        try {
            // bean comes from newInstance, or from its arguments when the system recreated the
            // fragment. Missing JSON fields become empty strings through optString.
            JSONObject object = new JSONObject(bean.getKeyString2());
            Q1 = object.optString("Question_0");
            Q2 = object.optString("Question_1");
            Q3 = object.optString("Question_2");
            mEncryptedPrivateKey = object.optString("EncryptedPrivateKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView(contentView);
        return contentView;
    }

    private void initView(View view){
        text_q1 = (FontTextView) view.findViewById(R.id.text_q1);
        text_q2 = (FontTextView) view.findViewById(R.id.text_q2);
        text_q3 = (FontTextView) view.findViewById(R.id.text_q3);
        edt_answerq1 = (FontEditText) view.findViewById(R.id.edt_answerq1);
        edt_answerq2 = (FontEditText) view.findViewById(R.id.edt_answerq2);
        edt_answerq3 = (FontEditText) view.findViewById(R.id.edt_answerq3);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        // If any question is missing, none is set, and the text views keep their inflated text.
        if(!TextUtils.isEmpty(Q1) && !TextUtils.isEmpty(Q2) &&!TextUtils.isEmpty(Q3)){
            text_q1.setText(Q1);
            text_q2.setText(Q2);
            text_q3.setText(Q3);
        }
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three trimmed answers are required before anything is decrypted.
                if(!TextUtils.isEmpty(edt_answerq1.getText().toString().trim()) && !TextUtils.isEmpty(edt_answerq2.getText().toString().trim()) && !TextUtils.isEmpty(edt_answerq3.getText().toString().trim())){
                    // Order matters: answers "a", "b" and "c" give the key "abc".
                    select = edt_answerq1.getText().toString().trim() + edt_answerq2.getText().toString().trim() + edt_answerq3.getText().toString().trim();
                    decodeKey(mEncryptedPrivateKey, AESHelpUtils.convertStringToUTF8(select), bean.getAccountName());
                }else{
                    Toast.makeText(getActivity(), getActivity().getString(R.string.please_enter_your_password), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void decodeKey(String mEncryptedPrivateKey, String answer,String accountName){
        // The UTF-8-converted answer string is the decryption key, so any different answer yields
        // a different result.
        mprivateKey = AESHelpUtils.AES256Decrypt(mEncryptedPrivateKey,answer);
        // E.g. "abc-KEY" gives "KEY"; with no '-', indexOf returns -1, so the start is 0 and the
        // whole string is kept.
        mprivateKey = mprivateKey.substring(mprivateKey.indexOf("-")+1,mprivateKey.length());

        goQrCodeLogin(mprivateKey, accountName);
    }

    /**
     * 根据私钥和用户名登录
     * @param pvk
     * @param accountName
     */
    private void goQrCodeLogin(final String pvk, final String accountName){

        // Deriving a public key checks the decrypted key; a failure or an empty key shows
        // answer_wrong.
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(boolean success, String key) {
                if (success && !TextUtils.isEmpty(key)) {
                    // Keys are stored per app under a name built from AppConfiguration's APP.
                    PersistStorage storage = PersistStorage.getStorage("eos_keys_"+ AppConfiguration.get().APP);
                    // The CodeUtil.encrypt form is what goes into the stored "keys" list.
                    String PrivateKey = CodeUtil.encrypt(pvk);
                    String keys = storage.getString("keys","");
                    // With "" or "a,b" stored the checking dialog is shown; with "a,b,c" or more
                    // it is not, but goCreate runs either way.
                    if(!keys.contains(",")||(keys.split(",").length<3)) {
                        if (progress == null || !progress.isShowing()){
                            progress = ProgressDialog.show(getActivity(), null, getString(R.string.checking), false, false);
                        }
                        goCreate(accountName,PrivateKey,pvk,key);
                    }else {
                        goCreate(accountName,PrivateKey,pvk,key);
                    }
                } else {
                    Toast.makeText(getActivity(),getActivity().getString(R.string.answer_wrong),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 添加密钥到本地
     * @param accountName
     * @param encrypt
     * @param PrivateKey
     */
    private void goCreate(final String accountName, final String encrypt, final String PrivateKey, final String PublicKey){
        // With three keys stored, goQrCodeLogin shows no dialog, so the one shown again after Next
        // is made here.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
        }
        // Closes the checking dialog before the key dialog appears; the same object is shown again
        // later while signing.
        progress.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
        View server = LayoutInflater.from(getActivity()).inflate(R.layout.tip_key_save_view,null);
        TextView tv_private_key = (TextView) server.findViewById(R.id.tv_private_key);
        // Shows the decrypted key, not the encrypted form that may be saved.
        tv_private_key.setText(PrivateKey);

        TextView tv_next_step = (TextView) server.findViewById(R.id.tv_next_step);
        final CheckBox check_save = (CheckBox) server.findViewById(R.id.check_save);
        TextView tv_copy = (TextView) server.findViewById(R.id.tv_copy);
        builder.setView(server);
        // Not cancelable, so the user leaves it only through its Next text.
        builder.setCancelable(false);
        builder.create();
        final AlertDialog show = builder.show();

        tv_next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
                // Nothing is saved unless the box is checked, but signing still goes ahead.
                if (check_save.isChecked()){
                    PersistStorage storage = PersistStorage.getStorage("eos_keys_"+AppConfiguration.get().APP);
                    String keys1 = storage.getString("keys", "");
                    // "keys" is a comma-joined list of encrypted keys, and each encrypted key is
                    // also its own entry mapping to the account name.
                    if (TextUtils.isEmpty(keys1)){
                        storage.putString("keys", encrypt);
                        storage.putString(encrypt, accountName);
                        storage.commit();
                    }else if(!keys1.contains(encrypt)){
                        storage.putString("keys", keys1 + "," +encrypt);
                        storage.putString(encrypt,accountName);
                        storage.commit();
                    }
                }

                progress.show();
                ChainUtil.sign(accountName,PrivateKey, new SignChainCallback() {
                    @Override
                    public void callback(boolean success, final Sign sign) {
                        // Dismissed whatever the outcome, before success is checked.
                        progress.dismiss();
                        if (success && sign != null) {
                            final FragmentActivity activity = getActivity();
                            // The fragment may have been detached while signing, and then the
                            // result is dropped.
                            if (activity == null) {
                                return;
                            }
                            // The sign callback is not assumed to be on the UI thread, so the
                            // event and finish are posted to it.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    StringBuilder userKey = new StringBuilder();
                                    // The login key is the public key with "@cybchain" appended.
                                    userKey.append(PublicKey).append("@").append("cybchain");
                                    LoginEvent event = new LoginEvent(userKey.toString(), sign.getSignature(), null, accountName, "12", accountName);
                                    // pvk is set before the event is posted, so handlers of the
                                    // LoginEvent can read it.
                                    AppConfiguration.get().pvk = PrivateKey;
                                    EventBus.getBus().post(event);
                                    activity.finish();
                                }
                            });
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(), "failed,please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the decrypted key, the same text shown in the dialog.
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(PrivateKey);
                Toast.makeText(getActivity(), "copy successful.",Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * The bean is assigned directly and also kept in the arguments bundle as JSON, so a fragment
     * recreated by the system reads it back in onCreateView.
     */
    public static PassWordThreeStepFragemt newInstance(KeyBean bean){
        PassWordThreeStepFragemt fragemt = new PassWordThreeStepFragemt();
        Bundle bundle = new Bundle();
        bundle.putString("bean", new Gson().toJson(bean));
        fragemt.setArguments(bundle);
        fragemt.bean = bean;
        return fragemt;
    }
}
