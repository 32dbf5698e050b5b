/*
 * Runs one camera broadcast session on top of the Kickflip Broadcaster and shows its upload
 * progress. A factory method fills in the fields, and then onCreate picks the output path and
 * builds the Broadcaster in setupBroadcaster. onCreateView attaches the camera preview and the
 * cover mask only if that build succeeded. The Broadcaster's listener shows a progress dialog when
 * recording stops, keeps it updated, and posts FinishBroadcastEvent once uploading completes,
 * unless a next step was flagged. Most control methods dereference mBroadcaster directly, so they
 * need it built and not yet released by releaseBroadcaster.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.UploadProgressDialog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.kickflip.sdk.av.BroadcastListener;
import io.kickflip.sdk.av.Broadcaster;
import io.kickflip.sdk.av.SessionConfig;
import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.exception.KickflipException;
import io.kickflip.sdk.view.GLCameraEncoderView;

import java.io.File;
import java.io.IOException;

public class MainBroadcastFragment extends BroadcastFragment {

    private static final String TAG = "MainBroadcastFragment";
    private File outputdir;
    protected String outputLocation;
    protected GLCameraEncoderView mCameraView;
    protected Broadcaster mBroadcaster;
    protected TransferMgr mTransferMgr;
    protected boolean attachLocalFile = false;
    private ImageView maskView;
    protected UploadProgressDialog.ProgressChanger progressController;
    protected int filter;
    /**
     * Cached across all instances and computed only once: the camera's live size is snapped to one
     * of four fixed sizes by reconfigVideoSize, then turned to match the screen's orientation on
     * each setup.
     */
    private static int[] PERFECT_SIZE;

    /**
     * Sets the fields directly and leaves mTransferMgr null, so setupBroadcaster builds the
     * Broadcaster without a transfer manager.
     */
    public static MainBroadcastFragment getInstance(int filter, int recordMode, boolean attachLocalFile, OnBroadcastListener onBroadcastListener) {
        MainBroadcastFragment fragment = new MainBroadcastFragment();
        fragment.filter = filter;
        fragment.recordMode = recordMode;
        fragment.attachLocalFile = attachLocalFile;
        fragment.onBroadcastListener = onBroadcastListener;
        return fragment;
    }

    /**
     * Same as the other factory, but the given transfer manager is passed to the Broadcaster and
     * is cancelled when the upload dialog is cancelled.
     */
    public static MainBroadcastFragment getInstance(int filter, int recordMode, boolean attachLocalFile, OnBroadcastListener onBroadcastListener, TransferMgr transferMgr) {
        MainBroadcastFragment fragment = new MainBroadcastFragment();
        fragment.filter = filter;
        fragment.recordMode = recordMode;
        fragment.attachLocalFile = attachLocalFile;
        fragment.onBroadcastListener = onBroadcastListener;
        fragment.mTransferMgr = transferMgr;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputdir = FileUtil.getDirectory("cache");
        outputdir.mkdirs();
        // When mStreamType is 2 the output is an FLV file; otherwise it is an HLS playlist. Either
        // way the name is fixed inside the cache directory, so every session reuses the same path.
        if (mStreamType == 2) {
            outputLocation = new File(outputdir, "index.flv").getAbsolutePath();
        } else {
            outputLocation = new File(outputdir, "index.m3u8").getAbsolutePath();
        }
        // The Broadcaster is built here, before onCreateView runs, because the view layout depends
        // on whether mBroadcaster ended up non-null.
        setupBroadcaster();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // If setupBroadcaster caught an IOException, mBroadcaster stays null and a blank View is
        // returned in place of the camera layout.
        if (mBroadcaster != null) {
            root = inflater.inflate(R.layout.fragment_broadcast_camera, container, false);
            maskView = (ImageView) root.findViewById(R.id.mask_view);
            // In record mode 1 the mask covers the preview with a 512-pixel face image drawn from
            // the host's initials. In any other mode the mask is hidden.
            if (recordMode == 1) {
                maskView.setVisibility(View.VISIBLE);
                User host = UserProxy.getInstance().getHostUser();
                FaceLoader.load(getActivity(), AppConfiguration.get().ACCOUNT_ID,
                        Util.getShortName(host.FirstName, host.LastName),
                        Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID), 512, maskView);
            } else {
                maskView.setVisibility(View.GONE);
            }
            mCameraView = (GLCameraEncoderView) root.findViewById(R.id.cameraPreview);
            mCameraView.setKeepScreenOn(true);
            // The encoder draws its preview into this view, so this call must come after
            // mBroadcaster has been built.
            mBroadcaster.setPreviewDisplay(mCameraView);
        } else {
            root = new View(container.getContext());
        }
        return root;
    }

    /**
     * Receives events from the Broadcaster's own bus, where this fragment registers in
     * setupBroadcaster. A null or empty cover URL is ignored, and any other URL is scaled to the
     * screen size into the mask.
     */
    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent hostPhotoCommentEvent) {
        if (!TextUtils.isEmpty(hostPhotoCommentEvent.coverUrl)) {
            Picasso.with(getContext()).load(hostPhotoCommentEvent.coverUrl)
                    .centerInside()
                    .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                    .into(maskView);
        }
    }

    /**
     * Applies only in record mode 1. The local image is centre-cropped to 512x512 into the mask.
     */
    public void setCover(String coverPath) {
        if (recordMode == 1) {
            Picasso.with(getContext()).load(new File(coverPath)).centerCrop().resize(512, 512).into(maskView);
        }
    }

    /**
     * May be called off the UI thread, so the work is posted to it. It returns at once if the
     * fragment is detached. The finish event is posted only when no next step is pending.
     */
    @Override
    public void uploadComplete() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressController != null) {
                    progressController.complete();
                }
                if (!mBroadcaster.isNeedNextStep()) {
                    EventBus.getBus().post(new FinishBroadcastEvent());
                }
            }
        });
    }

    @Override
    public void setupBroadcaster() {
        // The screen's width and height decide the orientation of the video size, and in record
        // mode 0 they also set the starting bitrate.
        int screenWidth = SystemUtil.getScreenWidth(getActivity());
        int screenHeight = SystemUtil.getScreenHeight(getActivity());
        int[] videoSize = null;
        if (PERFECT_SIZE == null || PERFECT_SIZE.length == 0) {
            PERFECT_SIZE = SystemUtil.getLiveVideoCameraSize();
            PERFECT_SIZE = reconfigVideoSize(PERFECT_SIZE[0], PERFECT_SIZE[1]);
        }
        // PERFECT_SIZE is landscape-shaped for a landscape camera size. On a portrait screen it is
        // swapped, so 640x360 becomes {360, 640}.
        if (screenWidth < screenHeight) {
            videoSize = new int[]{PERFECT_SIZE[1], PERFECT_SIZE[0]};
        } else {
            videoSize = PERFECT_SIZE;
        }
        SessionConfig config;
        // Record mode 1 uses a fixed bitrate of 100000. Other modes use screen pixels times
        // bitrateWeight plus 56000; for example, 1080x1920 with a weight of 0.1 gives 207360 +
        // 56000 = 263360.
        if (recordMode == 1) {
            config = new SessionConfig.Builder(outputLocation)
                    .withVideoBitrate(10 * 10000)
                    .withPrivateVisibility(false)
                    .withLocalFile(this.attachLocalFile)
                    .withFilter(filter)
                    .withRecordMode(1)
                    .withVerticalVideoCorrection(true)
                    .withVideoResolution(videoSize[0], videoSize[1])
                    .withUseAdaptiveBit(true)
                    .withMediaSource(0)
                    .withRtmpDomain(rtmpDomain)
                    .withRtmpVhost(rtmpVhost)
                    .build();
        } else {
            config = new SessionConfig.Builder(outputLocation)
                    .withVideoBitrate(new Float(screenWidth * screenHeight * AppConfiguration.get().bitrateWeight).intValue() + 56000)
                    .withPrivateVisibility(false)
                    .withLocalFile(this.attachLocalFile)
                    .withFilter(filter)
                    .withRecordMode(0)
                    .withVerticalVideoCorrection(true)
                    .withVideoResolution(videoSize[0], videoSize[1])
                    .withUseAdaptiveBit(true)
                    .withMediaSource(0)
                    .withRtmpDomain(rtmpDomain)
                    .withRtmpVhost(rtmpVhost)
                    .build();
        }
        // Stored before the Broadcaster is constructed, so the base class keeps the config even if
        // construction throws.
        mSessionConfig = config;
        try {
            if (mTransferMgr != null) {
                mBroadcaster = new Broadcaster(getActivity(), config, mTransferMgr);
            } else {
                mBroadcaster = new Broadcaster(getActivity(), config);
            }
            // Registering here is what routes HostPhotoCommentEvent to whenHostPhotoComment.
            mBroadcaster.getEventBus().register(this);
            mBroadcaster.setBroadcastListener(new BroadcastListener() {
                // These hold the latest progress and amount from onUploadProgress. The label shows
                // 100 - mCount/mTotal*100, so mCount 3 of mTotal 12 reads "75%".
                int mCount, mTotal;
                boolean uploadComplete = false;

                @Override
                public void onBroadcastStart() {
                }

                @Override
                public void onBroadcastLive(String liveUrl) {
                }

                @Override
                public void onBroadcastStop() {
                    // The progress dialog appears only when the fragment is attached and no next
                    // step is pending. Its starting label comes from the last progress received.
                    if (getActivity() != null && !mBroadcaster.isNeedNextStep()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressController = UploadProgressDialog.show(getActivity(), Util.parseDouble(100 - (double) mCount / mTotal * 100, "0.##") + "%", new UploadProgressDialog.OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        // Cancelling stops the transfer queue and every pending
                                        // upload, if a manager exists.
                                        if (mTransferMgr != null) {
                                            mTransferMgr.finishQueue();
                                            mTransferMgr.cancelAll(TransferType.UPLOAD);
                                        }
                                        // Detaching the listener means later Broadcaster
                                        // callbacks, including onBroadcastComplete, no longer
                                        // reach this listener. The fragment's uploadComplete is
                                        // then called directly to close the dialog.
                                        mBroadcaster.setBroadcastListener(null);
                                        uploadComplete();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onSegmentUpload() {
                    if (onBroadcastListener != null) {
                        onBroadcastListener.onSegment();
                    }
                }

                @Override
                public void onUploadProgress(int progress, int amount) {
                    // While a next step is pending, progress is neither recorded nor shown. The
                    // dialog is updated only after onBroadcastStop has created it.
                    if (!mBroadcaster.isNeedNextStep()) {
                        mCount = progress;
                        mTotal = amount;
                        if (progressController != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    double percent = 100 - (double) mCount / mTotal * 100;
                                    progressController.progressChanged(Util.parseDouble(percent, "0.##") + "%");
                                }
                            });
                        }
                    }
                }

                @Override
                public void onBitrate(int bitrate) {

                }

                @Override
                public void onThumbnailUploaded(String web) {
                    // This callback uses onBroadcastListener without a null check, so the fragment
                    // needs a listener from getInstance.
                    onBroadcastListener.onThumbnail(web);
                }

                @Override
                public void onM3u8Uploaded(String web) {
                    // The local cache is deleted only for a manifest URL containing "vod" with no
                    // next step pending. The URL is forwarded to the listener in every case.
                    if (web.contains("vod") && !mBroadcaster.isNeedNextStep()) {
                        mBroadcaster.deleteCache();
                    }
                    onBroadcastListener.onManifest(web);
                }

                @Override
                public void onBroadcastComplete() {
                    uploadComplete();
                }

                @Override
                public void onBroadcastError(KickflipException error) {
                    error.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the integer aspect ratio width*100/height. For example, 1920x1080 gives 177 and
     * snaps to 640x360, while 1080x1920 gives 56 and snaps to 360x640. Any other ratio becomes
     * 640x480, or 480x640 when width <= height, which includes square sizes. A height of 0 throws
     * ArithmeticException.
     */
    public int[] reconfigVideoSize(int width, int height) {
        int[] result = new int[2];
        if (width > height) {
            if ((width * 100 / height) == 177) {
                result[0] = 640;
                result[1] = 360;
            } else {
                result[0] = 640;
                result[1] = 480;
            }
        } else {
            if ((width * 100 / height) == 56) {
                result[1] = 640;
                result[0] = 360;
            } else {
                result[1] = 640;
                result[0] = 480;
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 30 returns photo paths in the "photos" extra. Only the first path
            // becomes the cover, and an empty array is ignored.
            if (requestCode == 30) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    setCover(photos[0]);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are forwarded to the Broadcaster only while it exists, since it may
        // have been released.
        if (mBroadcaster != null) {
            mBroadcaster.onHostActivityResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBroadcaster != null) {
            mBroadcaster.onHostActivityPaused();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the Broadcaster before the base class tears down.
        releaseBroadcaster();
        super.onDestroy();
    }

    @Override
    public void startBroadcasting(Long captureId, String captureUrl, String coverPath) {
        // The cover path must be set before startRecording so that the recording sees it.
        mBroadcaster.coverPath = coverPath;
        mBroadcaster.startRecording(captureId, captureUrl);
    }

    @Override
    public void stopBroadcasting() {
        // A live recording is stopped and released, but mBroadcaster stays referenced so its
        // upload callbacks can still run. When nothing is recording, the hosting activity is
        // simply finished.
        if (mBroadcaster.isRecording()) {
            mBroadcaster.stopRecording();
            mBroadcaster.release();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void releaseBroadcaster() {
        // The Broadcaster is released only when it is not recording. The reference is dropped in
        // every case, so isReady returns false afterwards.
        if (mBroadcaster != null && !mBroadcaster.isRecording()) {
            mBroadcaster.release();
        }
        mBroadcaster = null;
    }

    /**
     * Unlike setupBroadcaster, this uses the configured videoSize rather than screen pixels,
     * swapped on a portrait screen. With {640, 360} and a weight of 1.0 the bitrate is 230400 +
     * 56000 = 286400.
     */
    @Override
    public void resetBitrate(float weight) {
        int width, height;
        int screenWidth = SystemUtil.getScreenWidth(getActivity());
        int screenHeight = SystemUtil.getScreenHeight(getActivity());
        if (screenWidth < screenHeight) {
            width = AppConfiguration.get().videoSize[1];
            height = AppConfiguration.get().videoSize[0];
        } else {
            width = AppConfiguration.get().videoSize[0];
            height = AppConfiguration.get().videoSize[1];
        }
        mBroadcaster.adjustVideoBitrate(new Float(width * height * weight).intValue() + 56000);
    }

    @Override
    public void setMediaType(int filter, int newMode, boolean localMP4) {
        // The bitrate is adjusted before switchRecordMode. Mode 0 uses the configured size times
        // bitrateWeight plus 56000, and any other mode uses the same 100000 as setupBroadcaster's
        // mode 1.
        recordMode = newMode;
        // adjust bitrate
        if (recordMode == 0) {
            int width, height;
            int screenWidth = SystemUtil.getScreenWidth(getActivity());
            int screenHeight = SystemUtil.getScreenHeight(getActivity());
            if (screenWidth < screenHeight) {
                width = AppConfiguration.get().videoSize[1];
                height = AppConfiguration.get().videoSize[0];
            } else {
                width = AppConfiguration.get().videoSize[0];
                height = AppConfiguration.get().videoSize[1];
            }
            mBroadcaster.adjustVideoBitrate(new Float(width * height * AppConfiguration.get().bitrateWeight).intValue() + 56000);
        } else {
            mBroadcaster.adjustVideoBitrate(100 * 1000);
        }
        mBroadcaster.switchRecordMode(newMode);
        // A negative filter keeps the current filter. The local-file flag is sent to the
        // Broadcaster only when it actually changes.
        if (filter >= 0) {
            this.filter = filter;
            mBroadcaster.applyFilter(filter);
        }
        if (this.attachLocalFile != localMP4) {
            this.attachLocalFile = localMP4;
            mBroadcaster.setCanDownload(this.attachLocalFile);
        }
    }

    @Override
    public boolean isReady() {
        if (mBroadcaster != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void applyFilter(int currentFilterMode) {
        filter = currentFilterMode;
        mBroadcaster.applyFilter(filter);
    }

    @Override
    public void setMute(boolean isMute) {
        mBroadcaster.setMute(isMute);
    }

    @Override
    public int getMediaSource() {
        return mBroadcaster.getSessionConfig().getMediaSource();
    }

    @Override
    public void changeCameraLens() {
        mBroadcaster.requestOtherCamera();
    }

    @Override
    public int getFilter() {
        return filter;
    }

    /**
     * The next-step flag suppresses the progress dialog, progress tracking, the finish event and
     * the vod cache deletion in the listener. Nothing happens if the Broadcaster has been
     * released.
     */
    @Override
    public void setNextStep() {
        if (mBroadcaster != null) {
            mBroadcaster.setNextStep(true);
        }
    }

    @Override
    public void setNeedContinue() {
        // Sets the continue flag on the Broadcaster, and does nothing once the Broadcaster has
        // been released.
        if (mBroadcaster != null) {
            mBroadcaster.setNeedContinue(true);
        }
    }

    @Override
    public boolean isRecording() {
        // Reports false after release, instead of failing on a null Broadcaster.
        boolean result = false;
        if (mBroadcaster != null) {
            result = mBroadcaster.isRecording();
        }
        return result;
    }

    @Override
    public TransferMgr getTransferMgr() {
        return mTransferMgr;
    }

    @Override
    public boolean canDownload() {
        return attachLocalFile;
    }

}
