package com.garmeren.module.adrolling;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an ad on the ads map (from its add button): a title, a text, a link, the points each view
 * pays and the budget it holds, at the map's centre. The ad goes to the channel's adrolling
 * contract with ChainUtil.postAds; its data is the JSON the ad lists read back (Title, Message,
 * PageUrl, Points, FileUrl, Lat, Log, ExtraInfo).
 */
public class AddAdsForJsActivity extends DefaultActivity {
    private EditText titleBox;
    private EditText messageBox;
    private EditText linkBox;
    private EditText pointsBox;
    private EditText balanceBox;
    private ProgressDialog progress;

    /**
     * post reads these extras back under the same keys.
     */
    public static void goAddAdsForJsActivity(Activity activity, Long eventId, String title, String onChain, Double lat, Double lng) {
        Intent intent = new Intent(activity, AddAdsForJsActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("onChain", onChain);
        // lat and lng are boxed; a null one is stored as a null extra, which post reads as 0.
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getIntent().getStringExtra("title"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, truncated; at density 1.5 that is 24.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        // Giving each box an id lets Android restore its text when the activity is recreated.
        titleBox = box(layout, R.id.title_edit_box, getString(R.string.enter_title), InputType.TYPE_CLASS_TEXT);
        messageBox = box(layout, R.id.description_edit_box, "Text", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        linkBox = box(layout, R.id.link_edit_box, "Link", InputType.TYPE_TEXT_VARIATION_URI);
        pointsBox = box(layout, R.id.price_edit_box, getString(R.string.zodiac_points), InputType.TYPE_CLASS_NUMBER);
        balanceBox = box(layout, R.id.amount_box, getString(R.string.amount), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Button postBtn = new Button(this);
        postBtn.setId(R.id.send_btn);
        postBtn.setText(R.string.done);
        layout.addView(postBtn);
        setContentView(layout);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    private EditText box(LinearLayout layout, int id, String hint, int inputType) {
        EditText box = new EditText(this);
        box.setId(id);
        box.setHint(hint);
        box.setInputType(inputType);
        layout.addView(box);
        return box;
    }

    private void post() {
        String title = titleBox.getText().toString().trim();
        String points = pointsBox.getText().toString().trim();
        String balance = balanceBox.getText().toString().trim();
        // A title is required; the text and the link may stay empty.
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.tip_title_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // Points and budget must both be filled; nothing else is checked about them before
        // posting.
        if (TextUtils.isEmpty(points) || TextUtils.isEmpty(balance)) {
            Toast.makeText(this, R.string.tip_please_enter_positive_amount, Toast.LENGTH_SHORT).show();
            return;
        }
        // 0 when the intent has no lat or lng.
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);
        String data;
        try {
            JSONObject json = new JSONObject();
            json.put("Title", title);
            json.put("Message", messageBox.getText().toString().trim());
            json.put("PageUrl", linkBox.getText().toString().trim());
            // Points goes into the JSON as text, and to postAds again as a Long.
            json.put("Points", points);
            // This screen attaches no picture, so FileUrl and ExtraInfo go out empty.
            json.put("FileUrl", "");
            json.put("Lat", String.valueOf(lat));
            // Longitude goes under the key Log, the name the ad lists read.
            json.put("Log", String.valueOf(lng));
            json.put("ExtraInfo", "");
            data = json.toString();
        } catch (JSONException e) {
            return;
        }
        // The key is read from this app's storage under the current account id, with an empty
        // string if none is stored.
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Not cancelable, so the screen waits until the callback dismisses the dialog.
        progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        // eventId goes as "0" when it is missing; the budget goes exactly as typed.
        ChainUtil.postAds(getIntent().getStringExtra("onChain"), pvk, AppConfiguration.get().EOS_ACCOUNT_NAME,
                String.valueOf(getIntent().getLongExtra("eventId", 0)), "0", data, balance, Long.valueOf(points), lat, lng,
                new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        // On failure the screen stays open with the typed values, ready for
                        // another try.
                        progress.dismiss();
                        Toast.makeText(AddAdsForJsActivity.this, success ? R.string.tip_operation_success : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                        if (success) {
                            finish();
                        }
                    }
                });
    }
}
