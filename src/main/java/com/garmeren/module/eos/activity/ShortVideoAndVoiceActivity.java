/*
 * Runs a short capture flow for voice, audio or video, chosen by the tag extra, and hands the
 * result back to the caller through setResult. Capture fragments report over the shared Otto bus.
 * A camera result either opens the review fragment directly or, when a local media path comes with
 * it, goes through save. save burns a snapshot of the overlay layout into the recording on worker
 * threads, then splices the output with the local file before review. Submit events close the
 * activity with RESULT_OK and path extras, and originalPath tracks the latest recording so that a
 * new one deletes the last.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.events.MessageSubmitEvent;
import com.garmeren.android.events.ShortVideoResultEvent;
import com.garmeren.android.events.ShortVideoSubmitEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.eos.fragment.ShortAudioFragment;
import com.garmeren.module.eos.fragment.ShortVideoFragment;
import com.garmeren.module.eos.fragment.ShortVideoReviewFragment;
import com.garmeren.module.eos.fragment.ShortVoiceFragment;
import com.garmeren.module.eos.utils.Mp4ParseUtil;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.m4m.ComposeWrapper;

public class ShortVideoAndVoiceActivity extends DefaultActivity {
    private static final String TAG = "ShortVideoAndVoiceActivity";
    /**
     * The first capture fragment; it keeps receiving activity results even after review fragments
     * are added above it.
     */
    private Fragment cameraFragment;
    private Fragment currentFragment;

    private ProgressDialog progressDialog;
    private String originalPath;
    private RelativeLayout rlViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        setContentView(R.layout.activity_container);
        rlViewLayout = (RelativeLayout) findViewById(R.id.rl_view_layout);
        // Tag 1, also the default, picks short voice, tag 3 short audio, and any other value short
        // video.
        int tag = getIntent().getIntExtra("tag", 1);
        if (tag == 1) {
            cameraFragment = ShortVoiceFragment.newInstance(getIntent().getLongExtra("eventId", 0));
        } else if (tag == 3) {
            cameraFragment = ShortAudioFragment.newInstance();
        } else {
            cameraFragment = ShortVideoFragment.newInstance();
        }
        setFragment(cameraFragment);
        // Registered after the first fragment is added; it is unregistered in onDestroy.
        EventBus.getBus().register(this);
    }

    private void setFragment(Fragment fragment) {
        this.currentFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, currentFragment);
        transaction.addToBackStack(null);
        // Each call adds a new fragment on top with its own back stack entry, so a review fragment
        // sits above the capture fragment.
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // With one entry left, finish is requested and super still pops that entry; with more,
        // back just returns to the fragment beneath.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        TimeHelper.cancel();
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cameraFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void whenCameraResult(ShortVideoResultEvent event) {
        // The previous recording is deleted before originalPath moves on, so only the latest raw
        // file is kept.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) file.delete();
        }
        originalPath = event.path;

        // A non-empty localPath sends the recording through overlay composing and splicing;
        // otherwise it goes straight to review.
        if (!TextUtils.isEmpty(event.localPath)) {
            save(event.path, event.localPath);
        } else {
            setFragment(ShortVideoReviewFragment.newInstance(originalPath));
        }
    }

    @Subscribe
    public void whenMessageResult(MessageSubmitEvent event) {
        // The caller reads the "message" and "voice" extras from this result.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("message", event.message);
        extras.putString("voice", event.path);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Subscribe
    public void whenEditResult(ShortVideoSubmitEvent event) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        // The caller reads the "videoOrImage" extra from this result.
        extras.putString("videoOrImage", event.path);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        finish();
    }

    public static void go(Activity activity, long eventId, int tag) {
        Intent intent = new Intent(activity, ShortVideoAndVoiceActivity.class);
        intent.putExtra("eventId", eventId);
        // Request codes: tag 1 uses 54, tag 3 uses 55, and any other tag uses 53, so the caller
        // can tell the results apart.
        intent.putExtra("tag", tag);//1是短语音  2是短视频
        if (tag == 1) {
            activity.startActivityForResult(intent, 54);
        } else if (tag == 3) {
            activity.startActivityForResult(intent, 55);
        } else {
            activity.startActivityForResult(intent, 53);
        }
    }

    public void save(final String path, final String localPath) {
        // The overlay belongs to the camera fragment's view, which does not exist yet in onCreate.
        rlViewLayout = (RelativeLayout) findViewById(R.id.rl_view_layout);
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        // The drawing cache of the overlay layout is captured as a bitmap on the UI thread to
        // burn into the video.
        rlViewLayout.setDrawingCacheEnabled(true);
        final Bitmap viewBitmap = Bitmap.createBitmap(rlViewLayout.getDrawingCache());
        new Thread() {
            @Override
            public void run() {
                File src = new File(path);
                // The output sits beside the source with a "result-" prefix: /x/clip.mp4 becomes
                // /x/result-clip.mp4. replaceAll reads the file name as a regular expression.
                final File dest = new File(path.replaceAll(src.getName(), "result-" + src.getName()));

                ComposeWrapper.onProgressListener listener = new ComposeWrapper.onProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onCompleted(boolean result, int time) {
                        // The composed file is opened and released here, and failures are only
                        // printed.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(dest.getAbsolutePath());
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ex) {
                            }
                        }


                        // Merging runs on a worker thread; dialog and fragment changes are posted
                        // to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                /*转换后的文件的真实存放地址*/
                                final File video = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + "-result.mp4");

                                String audioName = System.currentTimeMillis() + ".mp4";
                                File audio = new File(FileUtil.getSystemPhotoDir(), audioName);
                                // The composed file is copied under a timestamp name into the
                                // photo directory and deleted once splicing ends.
                                FileUtil.copy(new File(dest.getAbsolutePath()), audio);

                                // The file at localPath is the first input and the composed copy
                                // the second.
                                Mp4ParseUtil mp4ParseUtil = new Mp4ParseUtil(ShortVideoAndVoiceActivity.this, new String[]{localPath, audio.getAbsolutePath()}, video.getAbsolutePath());
                                //合并视频
                                final boolean isSuccess = mp4ParseUtil.videoSplice();
                                if (audio.exists()) audio.delete();
                                ShortVideoAndVoiceActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                progressDialog.dismiss();
                                // On success the intermediate files are removed and review opens
                                // the spliced video; on failure the spliced output is removed and
                                // review opens the original recording.
                                if (isSuccess) {
                                    if (dest.exists()) dest.delete();
                                    File file = new File(localPath);
                                    if (file.exists()) file.delete();
                                    originalPath = video.getAbsolutePath();
                                    setFragment(ShortVideoReviewFragment.newInstance(originalPath));
                                } else {
                                    if (video.exists()) video.delete();
                                    setFragment(ShortVideoReviewFragment.newInstance(originalPath));
                                }
                                    }
                                });
                            }
                        }).start();
                    }
                };
                ComposeWrapper composeWrapper = new ComposeWrapper(ShortVideoAndVoiceActivity.this);
                composeWrapper.setOnProgressListener(listener);
                composeWrapper.setBitrate(-1);
                composeWrapper.setPath(src.getAbsolutePath(), dest.getAbsolutePath());
                // The overlay snapshot is scaled to the composer's output size before it is burnt
                // in.
                composeWrapper.setBitmap(ImageUtil.scaleImage(viewBitmap, composeWrapper.getOutWidth(), composeWrapper.getOutHeight()));
                // Composing runs from here, and onCompleted goes on to the splicing step.
                composeWrapper.startCompress();
            }
        }.start();
    }
}
