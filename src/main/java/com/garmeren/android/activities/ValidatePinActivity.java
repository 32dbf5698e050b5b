package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * Asks for a PIN or passcode (request code 0): the tip says what for; with an expected value the
 * one typed must match it. The answer is the value typed, as extra "pin".
 */
public class ValidatePinActivity extends DefaultActivity {
    public static final int REQUEST_CODE = 0;

    private String expected;
    private EditText pinBox;

    /**
     * expected: the value to match, or null for any (setting a new passcode); title: the screen's
     * title, or null; visible: show what is typed instead of dots.
     */
    public static void startValidate(Activity activity, String expected, String title, String tip, boolean visible) {
        Intent intent = new Intent(activity, ValidatePinActivity.class);
        intent.putExtra("expected", expected);
        intent.putExtra("title", title);
        intent.putExtra("tip", tip);
        intent.putExtra("visible", visible);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        expected = getIntent().getStringExtra("expected");
        String title = getIntent().getStringExtra("title");
        setActionBarTitle(TextUtils.isEmpty(title) ? getString(R.string.confirm) : title);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView tipView = new TextView(this);
        tipView.setText(getIntent().getStringExtra("tip"));
        layout.addView(tipView);
        pinBox = new EditText(this);
        pinBox.setSingleLine(true);
        pinBox.setGravity(Gravity.CENTER);
        pinBox.setInputType(getIntent().getBooleanExtra("visible", false)
                ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(pinBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button okButton = new Button(this);
        okButton.setText(R.string.confirm);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        layout.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void confirm() {
        String pin = pinBox.getText().toString().trim();
        if (TextUtils.isEmpty(pin)) {
            pinBox.setError(getString(R.string.pin_tip));
            return;
        }
        if (expected != null && !expected.equals(pin)) {
            pinBox.setError(getString(R.string.error_incorrect_password));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("pin", pin));
        finish();
    }
}
