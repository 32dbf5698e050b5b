/*
 * Records short clips from the camera preview while a hold button is pressed, and takes a photo on
 * a plain tap. A hold start opens a muxer on a new timestamped file and attaches video and audio
 * encoders to it. The encoder listener gives the video encoder to the GL view once it is prepared
 * and clears it when it stops. A hold end stops the muxer and, a second later, posts the clip path
 * together with the last saved copy's path on the event bus. save composes a snapshot of the
 * overlay layout onto a video on a worker thread, then on the UI thread copies the result into the
 * system photo directory and sets localPath, which later result events carry.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.eos.util.TimeStateListener;
import com.garmeren.android.events.ShortVideoResultEvent;
import com.garmeren.android.events.ShortVideoSubmitEvent;
import com.garmeren.android.media.record.CameraFrameLayout;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.eos.view.WaterRippleView;

import java.io.File;
import java.io.IOException;

import org.m4m.ComposeWrapper;

public class ShortVideoFragment extends Fragment {
    private static final String TAG = "ShortVideoFragment";

    private Activity activity;
    private CameraFrameLayout cameraLayout;
    private CameraGLView cameraGLView;
    private View backBtn;
    private ImageView submitVideo;
    private HoldTextButton holdVideo;
    private ProgressBar progressBarView;
    private WaterRippleView mWaveView;
    private View switchCameraBtn;
    private Handler uiHandler = new Handler();

    /**
     * File of the current or last hold's recording. It is replaced at each hold start and set to
     * null when setup throws, so the matching hold end posts no result.
     */
    private File videoFile;

    /**
     * Set in startRecording and cleared by stopRecording; the null check there makes a repeated
     * stop do nothing.
     */
    private MediaMuxerWrapper mMuxer;

    private RelativeLayout rlViewLayout ;

    /**
     * Path of the last copy that save placed in the system photo directory. It stays null until a
     * save succeeds and keeps its value across later holds.
     */
    private String localPath ;

    /**
     * Dialog of the latest save, kept so onDestroy can dismiss it if it is still showing.
     */
    private ProgressDialog progressDialog;
    public static ShortVideoFragment newInstance() {
        ShortVideoFragment videoFragment = new ShortVideoFragment();
        return videoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_short_camera, container, false);
        activity = getActivity();
        submitVideo = (ImageView)view.findViewById(R.id.submit_video);
        cameraLayout = (CameraFrameLayout)view.findViewById(R.id.camera_layout);
        cameraGLView = (CameraGLView)view.findViewById(R.id.camera_view);
        rlViewLayout = (RelativeLayout) view.findViewById(R.id.rl_view_layout);


        mWaveView = (WaterRippleView) view.findViewById(R.id.water_rippleview);
        mWaveView.setDuration(5000);
        mWaveView.setStyle(Paint.Style.FILL);
        mWaveView.setColor(Color.parseColor("#1AA1F3"));
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());

        progressBarView  = (ProgressBar) view.findViewById(R.id.progress_view_state);

        // Preview size 360 by 640, the same width and height given to the video encoder in
        // startRecording.
        cameraGLView.setCameraSize(360,640);
        cameraLayout.setCameraView(cameraGLView);

        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        holdVideo = (HoldTextButton)view.findViewById(R.id.hold_video);
        holdVideo.setTimeout(15000L);
        holdVideo.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View view){
                // A tap takes a photo into the picture directory, named by the current time in
                // milliseconds with an .img suffix; once the photo callback fires, the submit
                // event is posted through runOnUiThread.
                final File photoFile = new File(FileUtil.getDirectory("picture"), System.currentTimeMillis() + ".img");
                cameraGLView.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {
                    @Override
                    public void photoCallback() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new ShortVideoSubmitEvent(photoFile.getAbsolutePath()));
                            }
                        });


                    }
                });
            }

            @Override
            public void onHoldStart(View view) {
                // The selected state marks an active recording, so a second hold start while one
                // runs doesn't open another muxer or timer.
                if (!holdVideo.isSelected()) {
                    startRecording();
                    holdVideo.setSelected(true);
                    mWaveView.start();
                    TimeHelper.setTimer(new TimeStateListener() {
                        @Override
                        public void TimeStateCallBack(int msec) {
                            // Values above 150 are clamped before they reach the bar: 170 shows as
                            // 150, while 90 shows as 90.
                            if (msec > 150)
                                progressBarView.setProgress(150);
                            else progressBarView.setProgress(msec);

                        }
                    });

                }
            }

            @Override
            public void onHoldMove(View view, float shift) {

            }

            @Override
            public void onHoldEnd(View view) {
                // The timer is cancelled before the muxer stops; the bar itself is reset to 0 only
                // in the delayed runnable.
                TimeHelper.cancel();

                stopRecording();
                mWaveView.stop();
                holdVideo.setSelected(false);
                // The result event is delayed by 1000 ms; it reports the clip of this hold, and
                // none if startRecording failed. localPath is only set by save, so it may be null.
                final File clip = videoFile;
                // clip is captured now because a new hold within that second would replace
                // videoFile before the runnable reads it.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        progressBarView.setProgress(0);
                        if (clip != null)
                            EventBus.getBus().post(new ShortVideoResultEvent(clip.getAbsolutePath(), localPath));
                    }
                }, 1000);
            }
        });
        switchCameraBtn = view.findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraGLView.switchCamera();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstancedState) {

    }

    @Override
    public void onPause(){
        super.onPause();
        // Forwarded so the GL camera view pauses and resumes with the fragment.
        cameraGLView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraGLView.onResume();
    }

    /**
     * Builds a muxer on a new timestamped .vod file in the video directory, attaches the encoders,
     * then prepares and starts it. On IOException it logs and clears videoFile, so the hold end
     * reports nothing.
     */
    private void startRecording(){
        try {
            videoFile = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + ".vod");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            // the encoders register themselves with the muxer
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 640);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            CLog.e(TAG, "startRecording: " + e);
            videoFile = null;
        }
    }

    /**
     * With no muxer set, as after a repeated hold end, this does nothing.
     */
    private void stopRecording(){
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    /**
     * Ties the video encoder to the GL view: the view gets the encoder once it is prepared and
     * loses it on stop. Audio encoder events are ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder((MediaVideoEncoder)encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder(null);
        }
    };

    @Override
    public void onDestroy() {
        // A hold still recording when the screen goes ends as a cancelled touch ends it: the
        // timer, muxer and encoders stop.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        holdVideo.dispatchTouchEvent(cancel);
        cancel.recycle();
        // A save still composing when the screen goes takes its progress dialog with it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Acts only on RESULT_OK. Request code 10 posts the first entry of the "videos" extra as a
     * result with an empty local path, and code 2 posts the first "photos" entry as a submit.
     * Empty arrays and other codes post nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    String video = videos[0];
                    EventBus.getBus().post(new ShortVideoResultEvent(video,""));
                }
            } else if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    String photo = photos[0];
                    EventBus.getBus().post(new ShortVideoSubmitEvent(photo));
                }
            }
        }
    }

    /**
     * Shows a dialog and snapshots rlViewLayout from its drawing cache on the calling thread, then
     * composes on a worker thread. The snapshot is scaled to the composer's output size and set as
     * its bitmap before compression starts.
     */
    public void save(final String path) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        this.progressDialog = progressDialog;
        progressDialog.show();
        // The drawing cache is read here, on the UI thread, before the worker starts.
        rlViewLayout.setDrawingCacheEnabled(true);
        final Bitmap groupMemberImgBitmap = Bitmap.createBitmap(rlViewLayout.getDrawingCache());
        new Thread() {
            public void run() {

                File videoFile1 = new File(path);
                // The output sits beside the input, with "result-" put before the file name:
                // /v/123.vod gives /v/result-123.vod.
                final String resultPath = path.replaceAll(videoFile1.getName(), "result-" + videoFile1.getName());
                final File resultFile = new File(resultPath);

                ComposeWrapper.onProgressListener listener = new ComposeWrapper.onProgressListener() {
                    @Override
                    public void onCompleted(boolean result, int flag) {
                        // When the fragment is no longer attached, nothing is checked, copied or
                        // shown, and the dialog is left for onDestroy to dismiss.
                        if (getActivity() == null) return;
                        // The retriever checks that the output opens. A failed composition or an
                        // output that doesn't open is reported as a failure below.
                        boolean opened = result;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(resultFile.getAbsolutePath());
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                            opened = false;
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            opened = false;
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                        }
                        final boolean composed = opened;

                        // The dialog is dismissed before the attachment check, so it closes even
                        // when the fragment has gone.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (getActivity() == null) return;
                                File dir = FileUtil.getSystemPhotoDir();

                                // Only an output that was both composed and openable is copied,
                                // and only when the system photo directory exists. The copy gets a
                                // new timestamped .mp4 name, and its path becomes localPath for
                                // the next result event.
                                if (composed && dir != null && dir.exists()) {
                                    String name = System.currentTimeMillis() + ".mp4";
                                    File dest;
                                    dest = new File(FileUtil.getSystemPhotoDir(), name);
                                    FileUtil.copy(new File(resultFile.getAbsolutePath()), dest);
                                    localPath = dest.getAbsolutePath();
                                    Toast.makeText(getActivity(), "choose success", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(getActivity(), "choose failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                };

                ComposeWrapper wrapper = new ComposeWrapper(getActivity());
                wrapper.setOnProgressListener(listener);
                wrapper.setBitrate(-1);
                wrapper.setPath(videoFile1.getAbsolutePath(), resultFile.getAbsolutePath());


                // The output size is read after setPath, so the snapshot is scaled to the size the
                // composer reports for this input.
                wrapper.setBitmap(ImageUtil.scaleImage(groupMemberImgBitmap, wrapper.getOutWidth(), wrapper.getOutHeight()));
                wrapper.startCompress();

            }
        }.start();
    }
}
