package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.utils.FileUtil;

import java.io.File;

/**
 * The voice message recorder of the chain chat rooms. Held (hold-to-talk) it records until the
 * finger lifts; tapped it records until the popup is tapped. Sliding away marks it to be thrown
 * away. When it ends, the recording (and any text read from it, none here) goes to the callback,
 * unless it was thrown away or too short.
 */
public class ZidanVoiceRecordPopup {
    /**
     * Recordings shorter than this many milliseconds are deleted instead of sent, so a 1000 ms
     * threshold drops an accidental tap of 800 ms.
     */
    private static final long MIN_LENGTH = 1000;

    public interface VoiceCallback {
        void callback(String attachment, String textContent, long length);
    }

    /**
     * There is only ever one recorder. show() ends the previous one without sending it before
     * starting a new one.
     */
    private static ZidanVoiceRecordPopup instance;

    private final VoiceCallback callback;
    private PopupWindow popup;
    private TextView tipView;
    private MediaRecorder recorder;
    private File audioFile;
    private long startTime;
    /**
     * Starts true, so a recording is sent at dealWith() unless setActive(false) has marked it to
     * be thrown away.
     */
    private boolean active = true;

    private ZidanVoiceRecordPopup(VoiceCallback callback) {
        this.callback = callback;
    }

    public static void show(Activity activity, View anchor, boolean holding, VoiceCallback callback) {
        if (instance != null) {
            // Passing false stops the old microphone use and deletes its file, so two recorders
            // never run at once.
            instance.finish(false);
        }
        instance = new ZidanVoiceRecordPopup(callback);
        instance.start(activity, anchor, holding);
    }

    public static void setActive(boolean active) {
        // The tip only changes when the state flips, not on every repeated call with the same
        // value.
        if (instance != null && instance.active != active) {
            instance.active = active;
            instance.tipView.setText(active ? "Recording… slide up to cancel" : "Release to cancel");
            instance.tipView.setBackgroundColor(active ? Color.argb(170, 0, 0, 0) : Color.argb(170, 200, 0, 0));
        }
    }

    /**
     * Ends the recording: it is sent unless it was slid away.
     */
    public static void dealWith() {
        if (instance != null) {
            instance.finish(instance.active);
        }
    }

    private void start(Activity activity, View anchor, boolean holding) {
        float density = activity.getResources().getDisplayMetrics().density;
        tipView = new TextView(activity);
        tipView.setTextColor(Color.WHITE);
        tipView.setGravity(Gravity.CENTER);
        int padding = Math.round(24 * density);
        tipView.setPadding(padding, padding, padding, padding);
        tipView.setBackgroundColor(Color.argb(170, 0, 0, 0));
        tipView.setText(holding ? "Recording… slide up to cancel" : "Recording… tap to send");
        popup = new PopupWindow(tipView, Math.round(200 * density), Math.round(120 * density), false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // While holding, the popup takes no touches, so the finger's moves and lift stay with the
        // view under the finger. When tapped, the popup itself is the send button.
        popup.setTouchable(!holding);
        if (!holding) {
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dealWith();
                }
            });
        }
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        File dir = FileUtil.getDirectory("cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is named by the current time in milliseconds.
        audioFile = new File(dir, System.currentTimeMillis() + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            // 60000 ms caps a recording at one minute.
            recorder.setMaxDuration(60000);
            recorder.prepare();
            recorder.start();
            // Set only after start() succeeds. If any setup step throws, the recorder stays null
            // and finish() sends nothing.
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            recorder = null;
        }
    }

    private void finish(boolean send) {
        // When recording never started, startTime is 0 and this is huge, but recorded stays false,
        // so nothing is sent.
        long length = System.currentTimeMillis() - startTime;
        boolean recorded = false;
        if (recorder != null) {
            try {
                recorder.stop();
                // If stop() throws, no usable audio was written, and the file is deleted below.
                recorded = true;
            } catch (Exception ignored) {
            }
            // Released even when stop() failed, so the microphone is freed in every case.
            recorder.release();
            recorder = null;
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        // The slot is cleared only if it still points at this recorder.
        if (instance == this) {
            instance = null;
        }
        // All three are needed: not slid away, stopped cleanly, and at least MIN_LENGTH long.
        // Anything else deletes the file.
        if (send && recorded && length >= MIN_LENGTH) {
            callback.callback(audioFile.getAbsolutePath(), null, length);
        } else if (audioFile != null) {
            audioFile.delete();
        }
    }
}
