/*
 * Records short videos by holding a button inside a dialog. Holding starts a MediaMuxerWrapper
 * with video and audio encoders writing to a cache file, overlays a progress path and starts a 100
 * ms timer thread. Releasing stops the muxer, and one second later uiHandler either hands the file
 * to the RecordCallback or deletes it. A tap switches the camera, and dragging 80 dp or more
 * clears activeFlag, which marks the take for deletion. popup() shows the view in an AlertDialog,
 * and close() pauses the camera and notifies the callback.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.garmeren.android.R;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.HoldButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.android.widget.PathView;

import java.io.File;
import java.io.IOException;

public class InnerCameraRecorder {
    private Activity mActivity;
    private View contentView;
    private AlertDialog alert;
    private CameraGLView mCameraView;
    private View closeBtn;
    private View recordTagView;
    private View recordTipView;
    private HoldButton recordBtn;
    private PathView pathView;
    private MediaMuxerWrapper mMuxer;
    private RecordCallback mRecordCallback;
    /**
     * Longest take in ms; it serves as the button timeout, the progress path duration and the
     * timer thread's span.
     */
    private long MAX_DURAION = 12000L;
    /**
     * Whether the current take is kept; it is reset to true at each hold start and read by message
     * 3 after release.
     */
    private boolean activeFlag = true;
    private TimeThread timeThread;
    private String videoPath;

    public InnerCameraRecorder(Activity activity, RecordCallback callback) {
        mActivity = activity;
        mRecordCallback = callback;
        initView();
    }

    public View getView() {
        return contentView;
    }

    private void initView() {
        // Asks for a 360x480 size and passes the size SystemUtil returns to CameraGLView before
        // the layout holding the camera view is inflated.
        int[] videoSizes = SystemUtil.getShortVideoCameraSize(360, 480);
        CameraGLView.setVideoSize(videoSizes[0], videoSizes[1]);
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.camera_record_container, null, false);
        CameraGLView.setFilter(0);
        mCameraView = (CameraGLView) contentView.findViewById(R.id.camera_preview);
        closeBtn = contentView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        recordTagView = contentView.findViewById(R.id.record_tag_view);
        recordTipView = contentView.findViewById(R.id.record_tip_view);
        recordBtn = (HoldButton) contentView.findViewById(R.id.record_button);
        recordBtn.setTimeout(MAX_DURAION);
        recordBtn.setOnHoldListener(new OnHoldListener() {
            Animation shineAnima;

            @Override
            public void onClick(View v) {
                // A tap, as opposed to a hold, switches between cameras.
                uiHandler.sendEmptyMessage(2);
                mCameraView.switchCamera();
            }

            @Override
            public void onHoldStart(View v) {
                // Each hold starts a fresh take: the keep flag is reset, the timer thread and the
                // recording start, and then the recording indicators are shown.
                activeFlag = true;
                uiHandler.sendEmptyMessage(2);
                timeThread = new TimeThread();
                timeThread.start();
                startRecording();
                recordTagView.setVisibility(View.VISIBLE);
                recordTipView.setVisibility(View.VISIBLE);
                shineAnima = getShineAnimation();
                recordTipView.startAnimation(shineAnima);
                // Doubles the button around the centre of its layout size; setFillAfter keeps it
                // enlarged until onHoldEnd scales it back.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2f, 1f, 2f,
                        recordBtn.getLayoutParams().width / 2, recordBtn.getLayoutParams().height / 2);
                scaleAnimation.setDuration(300L);
                scaleAnimation.setFillAfter(true);
                recordBtn.startAnimation(scaleAnimation);
                recordBtn.setBackgroundResource(R.drawable.oval_red_center_white_transparent);
            }

            @Override
            public void onHoldEnd(View v) {
                if (timeThread != null) {
                    // The timer thread stops at its next 100 ms tick.
                    timeThread.running = false;
                }
                stopRecording();
                // The keep-or-delete decision runs one second after release, through message 3,
                // and reads activeFlag as it stands at that moment.
                uiHandler.sendEmptyMessageDelayed(3, 1000L);
                shineAnima.cancel();
                recordTipView.setVisibility(View.GONE);
                recordTagView.setVisibility(View.GONE);
                ScaleAnimation scaleAnimation = new ScaleAnimation(2f, 1f, 2f, 1f,
                        recordBtn.getLayoutParams().width / 2, recordBtn.getLayoutParams().height / 2);
                scaleAnimation.setDuration(300L);
                scaleAnimation.setFillAfter(true);
                recordBtn.startAnimation(scaleAnimation);
                recordBtn.setBackgroundResource(R.drawable.oval_white_center_white_transparent);
            }

            @Override
            public void onHoldMove(View v, float distance) {
                // A reported drag distance of 80 dp or more marks the take for discard, and coming
                // back within 80 dp keeps it again.
                toggleActive(distance < Util.dip2px(mActivity, 80));
            }
        });
    }

    private void toggleActive(boolean activeFlag) {
        if (this.activeFlag != activeFlag) {
            this.activeFlag = activeFlag;
        }
    }

    private Animation getShineAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0.3f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        return alphaAnimation;
    }

    /**
     * Dismissing the dialog here fires its dismiss listener, which calls close() again; the
     * isShowing check stops that second pass from dismissing once more.
     */
    public void close() {
        if (mCameraView != null) {
            mCameraView.onPause();
        }
        if (mRecordCallback != null) {
            mRecordCallback.onClose();
        }
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    private void startRecording() {
        try {
            // Each take gets a new file in the cache directory, named after the current time in
            // milliseconds.
            String ext = ".vod";
            File file = new File(FileUtil.getDirectory("cache"), System.currentTimeMillis() + ext);
            videoPath = file.getAbsolutePath();
            mMuxer = new MediaMuxerWrapper(videoPath);
            // The encoders are built against mMuxer and not kept here; mMediaEncoderListener
            // passes the video encoder to the camera view once it is prepared.
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 480);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
            addProgress();
        } catch (final IOException e) {
            // With videoPath null, message 3 neither reports nor deletes anything for this take.
            videoPath = null;
        }
    }

    private void stopRecording() {
        if (mMuxer != null) {
            // Clearing mMuxer means a later stop skips the muxer and only removes the progress
            // view.
            mMuxer.stopRecording();
            mMuxer = null;
        }
        removeProgress();
    }

    public void popup() {
        // The dialog holds the recorder view; its dismiss listener pauses the camera and calls
        // onClose, then runs close(), which repeats both steps.
        alert = new AlertDialog.Builder(mActivity, R.style.dialogstyle)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mCameraView.onPause();
                        mRecordCallback.onClose();
                        close();
                    }
                }).create();
        alert.show();
    }

    private void addProgress() {
        pathView = new PathView(mActivity);
        // The progress path is overlaid in the camera view's parent at 160x210 dp and runs for the
        // full MAX_DURAION.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, 160), Util.dip2px(mActivity, 210));
        RelativeLayout container = (RelativeLayout) mCameraView.getParent();
        container.addView(pathView, progressParams);
        pathView.setDuration(MAX_DURAION);
        pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
    }

    private void removeProgress() {
        // Removed only while attached; pathView is then cleared so the next take builds a new one.
        if (pathView != null && pathView.getParent() != null) {
            RelativeLayout container = (RelativeLayout) pathView.getParent();
            if (container != null) {
                container.removeView(pathView);
                pathView = null;
            }
        }
    }

    private class TimeThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            int gap = 100;
            // Runs MAX_DURAION / gap ticks, 12000 / 100 = 120 iterations of 100 ms, and ends early
            // once running is false.
            for (int i = 0; i < MAX_DURAION / gap; i++) {
                if (running) {
                    try {
                        sleep(gap);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // arg1 is the percentage elapsed: at i = 60 it is 60*100*100/12000 = 50.
                    Message message = uiHandler.obtainMessage(1, (int) (i * gap * 100 / MAX_DURAION), 0);
                    uiHandler.sendMessage(message);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * A Handler created without a Looper is bound to the looper of the thread that builds this
     * recorder, so these messages run on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Message 0 sets the camera view's bottom margin to arg1 and lays the view out
                // again.
                synchronized (mCameraView) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
                    layoutParams.bottomMargin = msg.arg1;
                    mCameraView.requestLayout();
                }
            } else if (msg.what == 1) {

            } else if (msg.what == 2) {

            } else if (msg.what == 3) {
                // Message 3 decides the take's fate: a kept take goes to onRecord and a discarded
                // one is deleted from disk; with no callback or no path, nothing happens.
                if (mRecordCallback != null && videoPath != null) {
                    if (activeFlag) {
                        mRecordCallback.onRecord(videoPath);
                    } else {
                        File file = new File(videoPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    };

    public interface RecordCallback {
        void onRecord(String videoPath);

        void onCancel();

        void onClose();
    }

    /**
     * Ties the encoders to the preview: the video encoder is attached to the camera view when
     * prepared and detached when stopped, while audio encoder events are ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                mCameraView.setVideoEncoder(null);
            }
        }
    };
}
