package com.garmeren.module.job;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;
import com.garmeren.module.market.FormStepTypeFragment;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Posts a job (a type 28 post) to a job board: title, description, pay and optionally the
 * location. The pay is sent as cashpoints in hundredths, as offers on a job are. From a briefcase
 * the board is picked in a type step first.
 */
public class JobFormActivity extends DefaultActivity {
    private EditText titleEditBox;
    private EditText messageEditBox;
    private EditText priceEditBox;
    private CheckBox locationCheckBox;
    private View typeContainer;
    private ProgressDialog progress;
    private Long eventId;
    private boolean isShowList;

    public static void doJobPostForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, JobFormActivity.class);
        intent.putExtra("form_type", 28);
        intent.putExtra("eventId", eventId);
        intent.putExtra("isShow", isShow);
        intent.putExtra("event_title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_form);
        eventId = getIntent().getLongExtra("eventId", -1L);
        isShowList = getIntent().getBooleanExtra("isShow", false);
        setActionBarTitle(isShowList ? "Job Post" : getIntent().getStringExtra("event_title"));
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        messageEditBox = (EditText) findViewById(R.id.message_edit_box);
        priceEditBox = (EditText) findViewById(R.id.price_edit_box);
        locationCheckBox = (CheckBox) findViewById(R.id.location_check_box);
        typeContainer = findViewById(R.id.ll_container);
        EventBus.getBus().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(isShowList ? R.menu.menu_action_next : R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next || item.getItemId() == R.id.action_done) {
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Snackbar.make(titleEditBox, R.string.tip_title_not_null, Snackbar.LENGTH_SHORT).show();
            } else if (!isPrice(priceEditBox.getText().toString().trim())) {
                Snackbar.make(priceEditBox, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
            } else if (isShowList) {
                typeContainer.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.ll_container, FormStepTypeFragment.newInstance(eventId), "type")
                        .commit();
            } else {
                submit(eventId);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A positive amount such as "12" or "12.5".
     */
    private static boolean isPrice(String text) {
        try {
            return Float.parseFloat(text) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent event) {
        submit(event.eventType);
    }

    private void submit(Long boardId) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));
        params.add(new NameValue("message", messageEditBox.getText().toString().trim()));
        float price = Float.parseFloat(new DecimalFormat("0.00").format(Float.parseFloat(priceEditBox.getText().toString().trim())));
        params.add(new NameValue("cashpoints", Math.round(price * 100)));
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        params.add(new NameValue("type", 28));
        progress = ProgressDialog.show(this, null, null, false, false);
        ChatProxy.getInstance().chatApi(boardId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        if (ret == 1 && chat != null) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            finish();
                        } else {
                            Toast.makeText(JobFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
