package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ScreenRecordHelper;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

import io.kickflip.sdk.event.UploadProgressEvent;

/**
 * Screen-cast live: asks for screen capture, creates the broadcast entry on the event once it is
 * given (a refusal leaves none), then hands the recording to ScreenRecordService and the floating
 * bar (ScreenRecordHelper) and steps back so the user can show other apps. The bar's stop brings
 * this screen back: the service stops, the rest of the segments upload, and the broadcast's
 * summary is shown.
 * Entered from the post flow (goBroadcast), or from HLSRecorderActivity with the entry of a
 * broadcast that goes on as a screen-cast (CHAT_DATA).
 */
public class ScreenRecordActivity extends DefaultActivity {
    private static final String EXTRA_EVENT_ID = "EVENT_ID";
    private static final String EXTRA_SCREEN_SHARING = "screensharing";
    private static final String EXTRA_ACCREDIT_TYPE = "ACCREDIT_TYPE";
    private static final String EXTRA_CHAT = "CHAT_DATA";
    private static final int REQUEST_PROJECTION = 71;

    /** The broadcast that is running now, shared with a screen brought back by the floating bar. */
    private static Chat sRecording;
    private static boolean sScreenSharing;

    private Long eventId;
    private boolean screenSharing;
    private int accreditType;
    private Event mEvent;
    private Chat chat;

    private View startLayout;
    private View recordingLayout;
    private EditText titleEditBox;
    private TextView stateView;
    private boolean stopping = false;

    public static void goBroadcast(Activity activity, Long eventId, boolean screenSharing) {
        Intent intent = new Intent(activity, ScreenRecordActivity.class);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_SCREEN_SHARING, screenSharing);
        activity.startActivity(intent);
    }

    /**
     * accreditType is the event's "actionId": 2 and 9 push the screen straight to the event's
     * RTMP address, the other types record HLS to S3.
     */
    public static void goBroadcast(Activity activity, Long eventId, int accreditType) {
        Intent intent = new Intent(activity, ScreenRecordActivity.class);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_SCREEN_SHARING, true);
        intent.putExtra(EXTRA_ACCREDIT_TYPE, accreditType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record);

        startLayout = findViewById(R.id.start_layout);
        recordingLayout = findViewById(R.id.recording_layout);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        stateView = (TextView) findViewById(R.id.state_view);
        findViewById(R.id.start_broadcast_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestProjection();
            }
        });
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        EventBus.getBus().register(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        accreditType = intent.getIntExtra(EXTRA_ACCREDIT_TYPE, 1);
        if (intent.hasExtra(EXTRA_CHAT)) {
            // a camera broadcast that goes on as a screen-cast
            chat = new Gson().fromJson(intent.getStringExtra(EXTRA_CHAT), Chat.class);
            eventId = Math.abs(chat.FollowingID);
            screenSharing = true;
            loadEvent();
            requestProjection();
        } else if (!intent.hasExtra(EXTRA_EVENT_ID) && sRecording != null) {
            // brought back by the floating bar: the user may stop the cast here
            chat = sRecording;
            screenSharing = sScreenSharing;
            eventId = Math.abs(chat.FollowingID);
            showRecording();
        } else if (intent.hasExtra(EXTRA_EVENT_ID)) {
            if (sRecording != null) {
                Toast.makeText(this, R.string.tip_screen_record, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            eventId = intent.getLongExtra(EXTRA_EVENT_ID, 0L);
            screenSharing = intent.getBooleanExtra(EXTRA_SCREEN_SHARING, true);
            startLayout.setVisibility(View.VISIBLE);
            recordingLayout.setVisibility(View.GONE);
            loadEvent();
        } else {
            finish();
        }
    }

    private void loadEvent() {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    mEvent = event;
                }
            }
        });
    }

    /**
     * Creates the broadcast entry (type 14) on the event, then starts recording.
     */
    private void createChat() {
        String title = titleEditBox.getText().toString().trim();
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("title", TextUtils.isEmpty(title) ? getString(R.string.start_screen_broadcast) : title));
        nvs.add(new NameValue("type", 14));
        nvs.add(new NameValue("subtype", "0"));
        nvs.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        nvs.add(new NameValue("extrainfo", (screenSharing ? "#screencast" : "#audio") + " #allowcallin=0 #callaccountid=0"));
        nvs.add(new NameValue("pf", "12"));
        nvs.add(new NameValue("tmp", System.currentTimeMillis()));
        findViewById(R.id.start_broadcast_btn).setEnabled(false);
        ChatProxy.getInstance().chatApi(eventId, null, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> comments) {
                final boolean ok = ret == 1 && c != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.start_broadcast_btn).setEnabled(true);
                        if (ok) {
                            chat = c;
                            startRecording();
                        } else {
                            Toast.makeText(ScreenRecordActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void requestProjection() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PROJECTION) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ScreenRecordService.mMediaProjection = manager.getMediaProjection(resultCode, data);
        if (chat == null) {
            createChat();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Intent intent = new Intent(this, ScreenRecordService.class);
        intent.putExtra("COMMAND", 1);
        intent.putExtra("NOTREPALY", true);
        intent.putExtra("screensharing", screenSharing);
        intent.putExtra("screenWidth", metrics.widthPixels);
        intent.putExtra("screenHeight", metrics.heightPixels);
        intent.putExtra("STREAM_TYPE", 0);
        intent.putExtra("CAN_DOWNLOAD", true);
        intent.putExtra("RECORD_MODE", screenSharing ? 0 : 1);
        intent.putExtra("ACCREDIT_TYPE", accreditType);
        String rtmpDomain = AppConfiguration.get().rtmpDomain;
        if (mEvent != null && mEvent.hasTransferInfo("RtmpDomain")) {
            rtmpDomain = mEvent.getTransferInfo("RtmpDomain");
        }
        intent.putExtra("RTMP_DOMAIN", rtmpDomain);
        intent.putExtra("RTMP_VHOST", AppConfiguration.get().rtmpVhost);
        intent.putExtra("RTMP_REPLAYDOMAIN", AppConfiguration.get().rtmpReplayDomain);
        intent.putExtra("CHAT_DATA", new Gson().toJson(chat));
        startService(intent);

        sRecording = chat;
        sScreenSharing = screenSharing;
        ScreenRecordHelper.getHelper(getApplicationContext(), chat, screenSharing).showFloat();
        showRecording();
        moveTaskToBack(true);
    }

    private void showRecording() {
        startLayout.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.VISIBLE);
        stateView.setText(screenSharing ? R.string.tip_screen_record : R.string.tip_stop_live);
    }

    private void stopRecording() {
        if (stopping) {
            return;
        }
        stopping = true;
        Intent intent = new Intent(this, ScreenRecordService.class);
        intent.putExtra("COMMAND", 2);
        startService(intent);
        ScreenRecordHelper.getHelper(getApplicationContext(), chat, screenSharing).dismissFloat();
        findViewById(R.id.stop_btn).setEnabled(false);
    }

    /**
     * Upload progress of the last segments; a null message means everything is up and the
     * entry holds the replay, so the summary is shown.
     */
    @Subscribe
    public void whenUploadProgress(UploadProgressEvent event) {
        if (!stopping) {
            return;
        }
        if (event.progress != null) {
            stateView.setText(event.progress);
            return;
        }
        if (event.chat != null) {
            chat = event.chat;
        }
        sRecording = null;
        stopService(new Intent(this, ScreenRecordService.class));
        recordingLayout.setVisibility(View.GONE);
        BroadcastFinishFragment finishFragment = BroadcastFinishFragment.newInstance(mEvent, chat, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, finishFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
