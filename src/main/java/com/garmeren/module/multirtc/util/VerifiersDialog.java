/*
 * Shows a dialog with six single-digit fields for entering a PIN and reports to a listener whether
 * the digits match a given passcode. init inflates the layout, wires one shared TextWatcher and
 * one shared focus listener to every field and shows the dialog; show only stores the listener,
 * which must be set before the sixth digit is entered. Focus tracking drives the flow: the focus
 * listener records the focused field in currentPinView and clears it, and the watcher moves focus
 * to the next field once the current one has text. After the sixth field fills, the digits are
 * joined and compared, and a mismatch clears every field after a short delay.
 */
package com.garmeren.module.multirtc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

public class VerifiersDialog {
    private VerifiersResultListener listener;
    /**
     * Null until a field first gains focus; the watcher ignores all edits until then.
     */
    private EditText currentPinView;
    private EditText phonePinView1;
    private EditText phonePinView2;
    private EditText phonePinView3;
    private EditText phonePinView4;
    private EditText phonePinView5;
    private EditText phonePinView6;
    private AlertDialog dialog;
    private String passcode;
    private final Activity activity;

    public VerifiersDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Displays nothing itself, since the dialog appears in init; either order works as long as
     * both happen before the last digit is typed.
     */
    public void show(VerifiersResultListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        // Requires init to have run, because the dialog is only created there.
        dialog.dismiss();
    }

    public void init(String passcode) {
        this.passcode = passcode;
        View rootView = LayoutInflater.from(activity).inflate(R.layout.password_set_dialog, null);
        phonePinView1 = rootView.findViewById(R.id.phone_pin_view_1);
        phonePinView2 = rootView.findViewById(R.id.phone_pin_view_2);
        phonePinView3 = rootView.findViewById(R.id.phone_pin_view_3);
        phonePinView4 = rootView.findViewById(R.id.phone_pin_view_4);
        phonePinView5 = rootView.findViewById(R.id.phone_pin_view_5);
        phonePinView6 = rootView.findViewById(R.id.phone_pin_view_6);
        phonePinView1.addTextChangedListener(textWatcher);
        phonePinView2.addTextChangedListener(textWatcher);
        phonePinView3.addTextChangedListener(textWatcher);
        phonePinView4.addTextChangedListener(textWatcher);
        phonePinView5.addTextChangedListener(textWatcher);
        phonePinView6.addTextChangedListener(textWatcher);
        phonePinView1.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView2.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView3.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView4.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView5.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView6.setOnFocusChangeListener(onFocusChangeListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.GarmerenDialog);
        builder.setView(rootView);
        builder.create();
        // Builder.show creates and displays a dialog, and that instance is the one dismiss closes.
        dialog = builder.show();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Returns on the empty text produced when the focus listener or the wrong-entry reset
            // clears a field, so clearing never moves focus forward.
            if (TextUtils.isEmpty(s.toString())) {
                return;
            }
            if (currentPinView == null || currentPinView.getText().toString().length() == 0) {
                return;
            }
            // Each filled field passes focus to the next one; that focus change makes the next
            // field current and empties it, so typing over an earlier field still steps forward.
            if (currentPinView == phonePinView1) {
                phonePinView2.requestFocus();
            } else if (currentPinView == phonePinView2) {
                phonePinView3.requestFocus();
            } else if (currentPinView == phonePinView3) {
                phonePinView4.requestFocus();
            } else if (currentPinView == phonePinView4) {
                phonePinView5.requestFocus();
            } else if (currentPinView == phonePinView5) {
                phonePinView6.requestFocus();
            } else if (currentPinView == phonePinView6) {
                // With a null or empty passcode, a full entry is neither accepted nor rejected and
                // no listener call is made.
                if (!TextUtils.isEmpty(passcode)) {
                    // The fields are joined in order; for example, digits 1, 2, 3, 4, 5, 6 give
                    // "123456", which is compared with equals against the passcode.
                    String finalPwd = phonePinView1.getText().toString() +
                            phonePinView2.getText().toString() +
                            phonePinView3.getText().toString() +
                            phonePinView4.getText().toString() +
                            phonePinView5.getText().toString() +
                            phonePinView6.getText().toString();
                    if (finalPwd.equals(passcode)) {
                        SystemUtil.hideSoftKeyboard(currentPinView);
                        listener.success();
                    } else {
                        listener.error();
                        // Clear the digits shortly after a wrong entry
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The 900 ms sleep runs off the UI thread so the wrong digits
                                    // stay visible briefly without blocking input. The reset is
                                    // posted back through runOnUiThread because views may only be
                                    // changed on the UI thread.
                                    Thread.sleep(900);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            phonePinView1.setText("");
                                            phonePinView2.setText("");
                                            phonePinView3.setText("");
                                            phonePinView4.setText("");
                                            phonePinView5.setText("");
                                            phonePinView6.setText("");
                                            // Refocusing the first field makes it current again,
                                            // so the next attempt starts from the beginning.
                                            phonePinView1.requestFocus();
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    };

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Clearing on focus means tapping back into a field re-enters its digit; the emptied
            // text reaches the watcher but is ignored there.
            if (hasFocus && view instanceof EditText) {
                currentPinView = (EditText) view;
                currentPinView.setText("");
            }
        }
    };
}
