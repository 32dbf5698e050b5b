/*
 * Plays a recorded clip in a loop for review and lets the user close, submit or save it. The path
 * comes from newInstance. onViewCreated starts playback only for paths ending in vod or mp4, and
 * resume, pause and destroy start, pause and release the player. Submit posts the path on the
 * event bus. save composes a snapshot of the overlay layout onto the clip on a worker thread and
 * copies the result into the system photo directory on the UI thread.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ShortVideoSubmitEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;

import java.io.File;

import org.m4m.ComposeWrapper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ShortVideoReviewFragment extends Fragment {

    /**
     * path is set by newInstance and also stored in the arguments, so it is restored when the
     * fragment is recreated.
     */
    private String path;

    private IjkVideoView videoView;
    private View mContentView;
    private View closeBtn;
    private View submitBtn;
    private ImageView ivSave;
    private RelativeLayout rlViewLayout;

    public static ShortVideoReviewFragment newInstance(String path) {
        ShortVideoReviewFragment videoFragment = new ShortVideoReviewFragment();
        videoFragment.path = path;
        Bundle args = new Bundle();
        args.putString("path", path);
        videoFragment.setArguments(args);
        return videoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (path == null && getArguments() != null) {
            path = getArguments().getString("path");
        }
        mContentView =  inflater.inflate(R.layout.fragment_short_video_review, container, false);
        videoView = (IjkVideoView) mContentView.findViewById(R.id.video_view);
        rlViewLayout = (RelativeLayout) mContentView.findViewById(R.id.rl_view_layout);

        videoView.setAndroidPlayer();
        closeBtn = mContentView.findViewById(R.id.close_btn);

        ivSave = (ImageView) mContentView.findViewById(R.id.iv_save);
        ivSave.setVisibility(View.GONE);

        submitBtn = mContentView.findViewById(R.id.submit_btn);

        initListener();
        return mContentView;
    }

    private void initListener() {
        // Restarting on completion makes the clip loop for as long as the screen is shown.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                videoView.start();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is submitted as given, whatever its extension.
                EventBus.getBus().post(new ShortVideoSubmitEvent(path));
            }
        });
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(path);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstancedState){


        if (null != path) {
            // The suffix test has no dot: 123.vod and 123.mp4 are played, while 123.img is not.
            if (path.endsWith("vod") || path.endsWith("mp4")) {
                new File(this.path);
                videoView.setVideoPath(path);
                videoView.start();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(null!=videoView){
            videoView.start();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pauses only while playing, so a clip that was never started or is already paused is left
        // as it is.
        if(null!=videoView && videoView.isPlaying()){
            videoView.pause();
        }
    }

    @Override
    public void onDestroy(){
        if(null!=videoView){
            videoView.stopPlayback();
            videoView.release(true);
        }
        super.onDestroy();
    }


    /**
     * Like the recording screen's save, but the activity is captured up front and used for the
     * dialog, the composer and the toasts, and the layout snapshot is taken inside the worker
     * thread.
     */
    public void save(final String path) {
        final Activity activity = getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.show();
                new Thread() {
            public void run() {

                File videoFile1 = new File(path);
                // The output sits beside the input, with "result-" put before the file name:
                // /v/123.mp4 becomes /v/result-123.mp4.
                final String resultPath = path.replaceAll(videoFile1.getName(), "result-" + videoFile1.getName());
                final File resultFile = new File(resultPath);

                rlViewLayout.setDrawingCacheEnabled(true);
                Bitmap groupMemberImgBitmap = Bitmap.createBitmap(rlViewLayout.getDrawingCache());

                ComposeWrapper.onProgressListener listener = new ComposeWrapper.onProgressListener() {
                    @Override
                    public void onCompleted(boolean result, int flag) {
                        // The retriever only opens and releases the output. Neither its outcome
                        // nor the result flag changes what follows, which depends only on the
                        // photo directory.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(resultFile.getAbsolutePath());
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is dismissed only while the activity isn't finishing;
                                // the copy and the toast run either way.
                                if (!activity.isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                File dir = FileUtil.getSystemPhotoDir();
                                if (dir != null && dir.exists()) {
                                    // The copy is named by the current time in milliseconds with
                                    // .mp4, whatever the input's extension.
                                    String name = System.currentTimeMillis() + ".mp4";
                                    File dest;
                                    dest = new File(FileUtil.getSystemPhotoDir(), name);
                                    FileUtil.copy(new File(resultFile.getAbsolutePath()), dest);
                                    Toast.makeText(activity, "Save success", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(activity, "Can't save file", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                };

                ComposeWrapper wrapper = new ComposeWrapper(activity);
                wrapper.setOnProgressListener(listener);
                wrapper.setBitrate(-1);
                wrapper.setPath(videoFile1.getAbsolutePath(), resultFile.getAbsolutePath());


                // The output size is read after setPath, and the snapshot is scaled to it before
                // compression starts.
                groupMemberImgBitmap =
                        ImageUtil.scaleImage(groupMemberImgBitmap, wrapper.getOutWidth(), wrapper.getOutHeight());
                wrapper.setBitmap(groupMemberImgBitmap);
                wrapper.startCompress();

            }
        }.start();
    }
}
