package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;

import java.util.List;

/**
 * Adds a bot to a bots channel: a room (official, alert on) of the rooms channel that refers to
 * the bots channel, with the bot kind as subtype (11 YouTube, 12 AMA, 13 translation). A YouTube
 * bot keeps its search words as "#Bot_yt_q", which the room adds to each question it asks.
 */
public class CreateBotActivity extends DefaultActivity {

    private static final long ROOMS_CHANNEL = 1037556L;

    private long channelId;
    private int botType;
    private EditText titleBox;
    private EditText queryBox;

    public static void createBot(Activity activity, Long channelId, int botType) {
        Intent intent = new Intent(activity, CreateBotActivity.class);
        intent.putExtra("channelId", channelId);
        intent.putExtra("botType", botType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bot);
        channelId = getIntent().getLongExtra("channelId", 0);
        botType = getIntent().getIntExtra("botType", Like.SUBTYPE_YOUTUBE);
        setActionBarTitle(getString(R.string.create));
        titleBox = (EditText) findViewById(R.id.title_edit_box);
        queryBox = (EditText) findViewById(R.id.extrainfo_edit_box);
        queryBox.setVisibility(botType == Like.SUBTYPE_YOUTUBE ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String title = titleBox.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                titleBox.setError(getString(R.string.enter_the_title));
            } else {
                create(title, queryBox.getText().toString().trim());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void create(String title, String query) {
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, title));
        params.add(new NameValue(LikeProxy.TYPE, Like.TYPE_OFFICIAL_ALERT_ON));
        params.add(new NameValue(LikeProxy.SUBTYPE, botType));
        params.add(new NameValue(LikeProxy.REFERENCEID, channelId));
        if (botType == Like.SUBTYPE_YOUTUBE && !TextUtils.isEmpty(query)) {
            params.add(new NameValue(LikeProxy.EXTRAINFO, "#Bot_yt_q=" + query.replace(" ", "+")));
        }
        params.add(new NameValue(LikeProxy.TAKENTIME, System.currentTimeMillis()));
        LikeProxy.getInstance().likeApi(ROOMS_CHANNEL, null, params, new LikeCallback() {
            @Override
            public void callback(final Like bot) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (ret == 1 && bot != null) {
                            EventBus.getBus().post(new NewRoomEvent(channelId));
                            finish();
                        } else {
                            Toast.makeText(CreateBotActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
