/*
 * Records microphone audio into a timestamped .m4a file in the cache directory while a centered
 * popup shows a volume level. The static show creates the current instance, whose init prepares
 * the MediaRecorder, shows the popup and starts a polling thread; that thread reads the amplitude
 * every 200 ms and posts it with the elapsed time to a Handler that updates the bar and a
 * whole-second duration. setActive switches the popup between its recording and cancel layouts and
 * decides whether the recording is kept. The static dismiss stops polling and the recorder, passes
 * the file path and duration to the callback only when active, then closes the popup and clears
 * the instance.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.IOException;

public class VoiceRecordPopup {
    private Context context;

    private View mainView;
    private PopupWindow popup;
    private ProgressBar volumnView;
    private SoundVolumnHandler soundVolumnHandler;
    private SoundVolumnThread soundVolumnThread;

    private MediaRecorder recorder;
    private File audioFile;
    private View cancelLayout;

    /**
     * Starts true, so dismiss delivers the recording unless setActive(false) was the last change.
     */
    private boolean activeFlag = true;
    /**
     * Whole seconds since polling began, updated by the handler; 2400 ms becomes 2.
     */
    private long duration;
    private View recordingLayout;
    private VoiceCallback mCallback;

    /**
     * The instance that the static methods act on.
     */
    private static VoiceRecordPopup instance;

    public interface VoiceCallback {
        void callback(String filePath, long duration);
    }

    public VoiceRecordPopup(Context context, View parent, VoiceCallback callback) {
        this.context = context;
        this.mainView = parent;
        this.mCallback = callback;
    }

    public static void show(Context context, View parent, VoiceCallback callback) {
        VoiceRecordPopup oldInstance = instance;
        // Each call builds a fresh popup and starts recording at once.
        instance = new VoiceRecordPopup(context, parent, callback);
        instance.init();
    }

    public static void dismiss() {
        if (instance != null) {
            // Clearing the flag ends the polling loop after its current sleep.
            if (instance.soundVolumnThread != null) {
                instance.soundVolumnThread.stopThread();
            }
            try {
                // If stop throws, the finally block still releases the recorder; the catch below
                // then swallows the error and the callback is skipped, since it follows stop in
                // the same try.
                if (instance.recorder != null) {
                    try {
                        instance.recorder.stop();
                    } finally {
                        instance.recorder.release();
                        instance.recorder = null;
                    }
                }
                if (instance.activeFlag) {
                    instance.mCallback.callback(instance.audioFile.getAbsolutePath(), instance.duration);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The popup is closed and the instance cleared whether or not the recording was
            // delivered, so later static calls do nothing until the next show.
            if (instance.popup != null && instance.popup.isShowing()) {
                instance.popup.dismiss();
            }
            instance = null;
        }
    }

    /**
     * Acts only on a real change of state, swapping which of the two layouts is visible.
     */
    public static void setActive(boolean flag) {
        if (instance != null && instance.activeFlag != flag) {
            instance.activeFlag = flag;
            if (instance.activeFlag) {
                instance.recordingLayout.setVisibility(View.VISIBLE);
                instance.cancelLayout.setVisibility(View.GONE);
            } else {
                instance.recordingLayout.setVisibility(View.GONE);
                instance.cancelLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void init() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.voice_popup, null);
        volumnView = (ProgressBar) contentView.findViewById(R.id.voice_volumn_progressbar);
        volumnView.setMax(5);
        recordingLayout = contentView.findViewById(R.id.recording_layout);
        cancelLayout = contentView.findViewById(R.id.cancel_layout);

        soundVolumnHandler = new SoundVolumnHandler();
        // Creates the cache directory if needed so the recorder can write its output file.
        File tmpDir = FileUtil.getDirectory("cache");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        // The file name is the current time in milliseconds plus ".m4a".
        audioFile = new File(tmpDir, System.currentTimeMillis() + ".m4a");

        recorder = new MediaRecorder();
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioChannels(1);
        // MediaRecorder needs the source set before the output format and the encoder after it,
        // all before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(audioFile.getAbsolutePath());
        // Recording is capped at 60000 ms, that is 60 seconds.
        recorder.setMaxDuration(60000);

        // A 150dp square that neither takes focus nor receives touches, so touch events reach the
        // view underneath.
        popup = new PopupWindow(contentView, Util.dip2px(context, 150), Util.dip2px(context, 150));
        popup.setFocusable(false);
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);

        // The thread starts after start(), so getMaxAmplitude is only polled on a running recorder.
        soundVolumnThread = new SoundVolumnThread();

        popup.showAtLocation(mainView, Gravity.CENTER, 0, 0);

        // If prepare or start throws an IOException the polling thread is never started, while the
        // popup stays shown.
        try {
            recorder.prepare();
            recorder.start();
            soundVolumnThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class SoundVolumnHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that called init.
            volumnView.setProgress(msg.getData().getInt("volumn"));
            // Converts the elapsed milliseconds to whole seconds.
            duration = msg.getData().getLong("duration", 0) / 1000;
        }
    }

    private class SoundVolumnThread extends Thread {
        Boolean flag = true;
        long startTime = 0;

        @Override
        public void run() {
            // Elapsed time is measured from the moment polling starts.
            startTime = System.currentTimeMillis();
            while (flag) {
                if (soundVolumnHandler != null) {
                    Message msg = new Message();
                    msg.setData(new Bundle());
                    // Scales the amplitude reading by 20 / 32768; a reading of 8192 gives 8192 *
                    // 20 / 32768 = 5, the bar's maximum.
                    msg.getData().putInt("volumn", recorder.getMaxAmplitude() * 20 / 32768);
                    msg.getData().putLong("duration", System.currentTimeMillis() - startTime);
                    soundVolumnHandler.sendMessage(msg);
                }
                try {
                    // About five updates per second.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            flag = false;
        }
    }

    /**
     * Only hiding has an effect: it closes the popup but leaves the recorder running and the
     * instance set, so dismiss is still needed to stop and deliver the recording; an instance must
     * exist.
     */
    public static void setVisibility(boolean visible) {
        if (!visible) {
            instance.recordingLayout.setVisibility(View.GONE);
            instance.popup.dismiss();
        }
    }
}
