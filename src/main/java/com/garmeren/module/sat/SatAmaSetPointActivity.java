package com.garmeren.module.sat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.math.BigDecimal;
import java.util.List;

/**
 * Sets what the user charges to answer a question (flag 1, the AMA price): an amount in CNY and
 * one in USD, kept on the profile in hundredths (m_PointsAMA and m_CashPointsAMA); empty or 0 is
 * free.
 */
public class SatAmaSetPointActivity extends DefaultActivity {
    private EditText cnyBox;
    private EditText usdBox;

    /**
     * The caller gets request code 40, and RESULT_OK only once the profile update succeeded.
     */
    public static void setCash(Activity activity, Long eventId, int flag) {
        Intent intent = new Intent(activity, SatAmaSetPointActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("flag", flag);
        activity.startActivityForResult(intent, 40);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.answer_question_charge_money));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, for example 32 at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        cnyBox = amountBox(getString(R.string.cny));
        usdBox = amountBox(getString(R.string.usd));
        root.addView(cnyBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(usdBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Pre-fills the boxes from the saved profile. Amounts there are hundredths, so 1250 shows
        // as "12.5".
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                if (ret == 1 && profile != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 0 or missing leaves the box empty so its hint shows, which reads as
                            // free.
                            if (profile.m_PointsAMA != null && profile.m_PointsAMA > 0) {
                                cnyBox.setText(String.valueOf(profile.m_PointsAMA / 100f));
                            }
                            if (profile.m_CashPointsAMA != null && profile.m_CashPointsAMA > 0) {
                                usdBox.setText(String.valueOf(profile.m_CashPointsAMA / 100f));
                            }
                        }
                    });
                }
            }
        });
    }

    private EditText amountBox(String hint) {
        EditText box = new EditText(this);
        box.setHint(hint);
        box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return box;
    }

    /**
     * "5" or "5.00" is 500 hundredths, an empty box 0; null when the text is no amount.
     */
    static Integer toHundredths(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            // Shifts two places and demands an exact int. "12.5" gives 1250, "0.005" gives 0.5 and
            // so null, and values past the int range are null. "-1" gives -100, which the caller
            // rejects.
            return new BigDecimal(text).movePointRight(2).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Integer cny = toHundredths(cnyBox.getText().toString().trim());
            Integer usd = toHundredths(usdBox.getText().toString().trim());
            // An unreadable or negative amount sends nothing. The snackbar repeats the screen
            // title as a prompt.
            if (cny == null || usd == null || cny < 0 || usd < 0) {
                Snackbar.make(cnyBox, R.string.answer_question_charge_money, Snackbar.LENGTH_SHORT).show();
                return true;
            }
            List<NameValue> params = NameValue.list();
            // Both amounts are always sent together, so an empty box saves 0 and makes that
            // currency free.
            params.add(new NameValue(UserProxy.POINTAMA, cny));
            params.add(new NameValue(UserProxy.CASHPOINTAMA, usd));
            UserProxy.getInstance().updateProfile(params, new BaseCallback() {
                @Override
                public void callback() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ret 1 is success. On failure the screen stays open with its input,
                            // so "done" can be tried again.
                            if (ret == 1) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(SatAmaSetPointActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
