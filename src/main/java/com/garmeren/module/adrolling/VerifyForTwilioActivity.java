package com.garmeren.module.adrolling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.StringUtil;

import java.util.List;

/**
 * Phone number entry for users in China, who can't reach the phone sign-in that login type 6
 * uses. Opened three ways: for a result (the caller's request code), where the number goes back
 * as the "phoneNum" extra; for sign-in, where the number signs in as a login of type 6; or to set
 * the number on the user's profile (phonestr), as the ads map asks before a user may post.
 * The SMS code check of the phone service is not here: no code of the app names that service.
 */
public class VerifyForTwilioActivity extends DefaultActivity {
    /**
     * Opening mode of the screen. When the extra is missing, verified() treats it as MODE_RESULT.
     */
    private static final String EXTRA_MODE = "mode";
    private static final int MODE_RESULT = 0;
    private static final int MODE_LOGIN = 1;
    private static final int MODE_PROFILE = 2;

    private EditText phoneBox;

    /**
     * Result mode: a number that passes the check goes back to the caller as the "phoneNum" extra,
     * with RESULT_OK.
     */
    public static void goActivityforResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VerifyForTwilioActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_RESULT);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * With login true the number signs in; with false it is saved on the profile.
     */
    public static void goActivity(Activity activity, boolean login) {
        Intent intent = new Intent(activity, VerifyForTwilioActivity.class);
        intent.putExtra(EXTRA_MODE, login ? MODE_LOGIN : MODE_PROFILE);
        activity.startActivity(intent);
    }

    public static void goActivity(Activity activity) {
        goActivity(activity, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.verify));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels. For example, a density of 2.0 gives 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        phoneBox = new EditText(this);
        phoneBox.setId(R.id.phone_edit_box);
        phoneBox.setHint(R.string.phone);
        phoneBox.setInputType(InputType.TYPE_CLASS_PHONE);
        Button verifyBtn = new Button(this);
        verifyBtn.setId(R.id.btn_next);
        verifyBtn.setText(R.string.verify);
        layout.addView(phoneBox);
        layout.addView(verifyBtn);
        setContentView(layout);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed by StringUtil.trimTelNum before it is checked.
                verified(StringUtil.trimTelNum(phoneBox.getText().toString()));
            }
        });
    }

    private void verified(final String phone) {
        // An empty number is rejected, and so is one with fewer than 5 characters once plus signs
        // are dropped. For example, "+1234" counts 4 and fails.
        if (TextUtils.isEmpty(phone) || phone.replace("+", "").length() < 5) {
            Toast.makeText(this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_RESULT);
        if (mode == MODE_LOGIN) {
            // As the type 6 sign-in does: the number is the account, the login type is 6.
            EventBus.getBus().post(new LoginEvent(phone, phone, "6", null, null));
            // The screen closes as soon as the event is posted. The outcome of the sign-in belongs
            // to whoever receives LoginEvent.
            finish();
        } else if (mode == MODE_PROFILE) {
            List<NameValue> list = NameValue.list();
            list.add(new NameValue("phonestr", phone));
            UserProxy.getInstance().updateProfile(list, new BaseCallback() {
                @Override
                public void callback() {
                    // Only ret 1 counts as saved. On failure the screen stays open so the user can
                    // try again.
                    final boolean ok = ret == 1;
                    // The callback may not come on the UI thread, so the toast and finish() are
                    // posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VerifyForTwilioActivity.this, ok ? R.string.tip_operation_success : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                            if (ok) {
                                finish();
                            }
                        }
                    });
                }
            });
        } else {
            Intent data = new Intent();
            data.putExtra("phoneNum", phone);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
