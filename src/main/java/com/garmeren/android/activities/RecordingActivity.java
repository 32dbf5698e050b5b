package com.garmeren.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Records an audio programme with the microphone (AAC), then publishes it to the event: the file
 * goes to S3 and a media entry (type 14, "#audio") pointing at it is posted to the event, where it
 * plays like a finished audio broadcast.
 */
public class RecordingActivity extends DefaultActivity {
    private static final String TAG = "RecordingActivity";
    private static final String EXTRA_EVENT_ID = "eventId";
    private static final int REQUEST_MIC = 61;

    private Long eventId;
    private EditText titleView;
    private TextView timeView;
    private Button recordBtn;
    private Button publishBtn;

    private MediaRecorder recorder;
    private File audioFile;
    private long startTime;
    private int duration;
    private final Handler uiHandler = new Handler();

    public static void goRecording(Context context, Long eventId) {
        Intent intent = new Intent(context, RecordingActivity.class);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        setTitle(R.string.live_audio);

        eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0L);
        titleView = (EditText) findViewById(R.id.title_view);
        timeView = (TextView) findViewById(R.id.time_view);
        recordBtn = (Button) findViewById(R.id.record_button);
        publishBtn = (Button) findViewById(R.id.publish_btn);
        publishBtn.setEnabled(false);

        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    if (ContextCompat.checkSelfPermission(RecordingActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
                    } else {
                        startRecording();
                    }
                } else {
                    stopRecording();
                }
            }
        });
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_MIC && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
            timeView.setText(String.format("%02d:%02d", duration / 60, duration % 60));
            uiHandler.postDelayed(this, 500);
        }
    };

    private void startRecording() {
        if (audioFile != null && audioFile.exists()) {
            audioFile.delete();
        }
        audioFile = new File(FileUtil.getDirectory("audio"), System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "can't record: " + e);
            recorder.release();
            recorder = null;
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        duration = 0;
        uiHandler.post(clock);
        recordBtn.setText(R.string.stop_record);
        publishBtn.setEnabled(false);
    }

    private void stopRecording() {
        uiHandler.removeCallbacks(clock);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded
            CLog.e(TAG, "empty recording: " + e);
        }
        recorder.release();
        recorder = null;
        recordBtn.setText(R.string.start_audio_broadcast);
        publishBtn.setEnabled(audioFile.exists() && audioFile.length() > 0);
    }

    /**
     * Uploads the recording, then posts the entry to the event.
     */
    private void publish() {
        if (audioFile == null || !audioFile.exists()) {
            return;
        }
        publishBtn.setEnabled(false);
        recordBtn.setEnabled(false);
        final String key = "audio/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + audioFile.getName();
        final TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String id, String path, String k, Long size) {
                transferMgr.finishQueue();
                postProgram("http://" + TransferConfig.get().getS3Domain() + "/" + k);
            }

            @Override
            public void onProgress(int left, int total) {
            }
        });
        transferMgr.enqueue(System.currentTimeMillis(), key, audioFile.getAbsolutePath(), 0);
    }

    private void postProgram(String audioUrl) {
        String title = titleView.getText().toString().trim();
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("type", 14));
        nvs.add(new NameValue("subtype", 0));
        nvs.add(new NameValue("title", TextUtils.isEmpty(title) ? getString(R.string.live_audio) : title));
        nvs.add(new NameValue("pageurl", audioUrl));
        nvs.add(new NameValue("extrainfo", "#audio #contpos=" + duration));
        nvs.add(new NameValue("geocode", "0,0"));
        nvs.add(new NameValue("pf", "12"));
        ChatProxy.getInstance().chatApi(eventId, null, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                final boolean ok = ret == 1 && chat != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            EventBus.getBus().post(new EntryChangedEvent(eventId, chat));
                            Toast.makeText(RecordingActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(RecordingActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                            publishBtn.setEnabled(true);
                            recordBtn.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                CLog.e(TAG, "empty recording: " + e);
            }
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }
}
