/*
 * Streams live camera video to an RTMP server through a RESClient and shows the camera preview on
 * a texture view. onCreate locks the screen to its current orientation and calls setupBroadcaster,
 * which sizes, configures and prepares the client; onCreateView runs after it and only builds the
 * preview when the client was prepared. startBroadcasting starts the stream, sets the shared
 * started flag and, on a background thread, uploads one screenshot as the broadcast thumbnail.
 * stopBroadcasting stops the stream, clears started and posts a FinishBroadcastEvent, and
 * onDestroy releases the client. The started flag is read by that thread, by releaseBroadcaster
 * and by isRecording.
 */
package com.garmeren.android.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;

import io.kickflip.sdk.event.FinishBroadcastEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;
import me.lake.librestreaming.view.AspectTextureView;

public class RtmpBroadcastFragment extends BroadcastFragment {

    private static final String TAG = "RtmpBroadcastFragment";

    private AspectTextureView mCameraView;
    protected TransferMgr mTransferMgr;

    /**
     * Static, so the chosen video size is computed once and shared by every instance in the
     * process until it is cleared.
     */
    private static int[] PERFECT_SIZE;

    private RESClient resClient;

    private RESConfig resConfig;

    /**
     * texture, sw and sh record the surface and its size from the last onSurfaceTextureAvailable
     * call.
     */
    protected SurfaceTexture texture;

    protected int sw;

    protected int sh;

    protected boolean started;

    private Long itemId;

    protected int filter;

    /**
     * Returned by canDownload.
     */
    protected boolean attachLocalFile = false;


    public static RtmpBroadcastFragment getInstance(int filter, int recordMode,
                                                    boolean attachLocalFile, OnBroadcastListener onBroadcastListener) {
        RtmpBroadcastFragment fragment = new RtmpBroadcastFragment();
        fragment.filter = filter;
        fragment.recordMode = recordMode;
        fragment.attachLocalFile = attachLocalFile;
        fragment.onBroadcastListener = onBroadcastListener;
        return fragment;
    }

    /**
     * onCreate assigns a new TransferMgr, replacing the one passed here.
     */
    public static RtmpBroadcastFragment getInstance(int filter, int recordMode,
                                                    boolean attachLocalFile,
                                                    OnBroadcastListener onBroadcastListener,
                                                    TransferMgr mTransferMgr) {
        RtmpBroadcastFragment fragment = new RtmpBroadcastFragment();
        fragment.filter = filter;
        fragment.recordMode = recordMode;
        fragment.attachLocalFile = attachLocalFile;
        fragment.onBroadcastListener = onBroadcastListener;
        fragment.mTransferMgr = mTransferMgr;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The request pins the activity to its present orientation before setupBroadcaster reads
        // the configuration, so the orientation used to size the stream stays in force.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        File file = FileUtil.getDirectory("cache");
        // The cover screenshot in startBroadcasting is written into this directory, so it must
        // exist first.
        file.mkdirs();
        started = false;
        mTransferMgr = new TransferMgr(getContext());
        // The client is prepared here, before onCreateView, because onCreateView reads its video
        // size and needs to know whether prepare succeeded.
        setupBroadcaster();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view;
        // resClient is null when prepare failed; a plain empty View is returned then while the
        // activity finishes.
        if (resClient != null) {
            view = inflater.inflate(R.layout.fragment_broadcast_rtmp, container, false);
            mCameraView = (AspectTextureView) view.findViewById(R.id.cameraPreview);
            Size previewSize = resClient.getVideoSize();
            // The ratio comes from the client's video size; for example 640 by 360 gives 1.777,
            // and the view fits inside that shape.
            mCameraView.setAspectRatio(AspectTextureView.MODE_INSIDE, ((double) previewSize.getWidth()) / previewSize.getHeight());
            mCameraView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (resClient != null) {
                        resClient.startPreview(surface, width, height);
                    }
                    texture = surface;
                    sw = width;
                    sh = height;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    if (resClient != null) {
                        resClient.updatePreview(width, height);
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (resClient != null) {
                        resClient.stopPreview(true);
                    }
                    // Returning false keeps TextureView from releasing the surface itself.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else {
            view = new View(container.getContext());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseBroadcaster();
        super.onDestroy();
    }

    @Override
    public void setRtmpVhost(String vhost) {
        super.setRtmpVhost(vhost);
        if (resClient != null) {
            resClient.setRtmpAddress(rtmpDomain + rtmpVhost);
        }
    }

    @Override
    public boolean isReady() {
        return resClient != null;
    }

    @Override
    public void releaseBroadcaster() {
        // started is set only after startStreaming, so stopStreaming is called only on a client
        // that was streaming; destroy runs whenever a client exists.
        if (started) {
            resClient.stopStreaming();
        }
        if (resClient != null) {
            resClient.destroy();
        }
    }

    @Override
    public void setupBroadcaster() {
        // Width and height are taken in swapped order in landscape; the comparison below uses them
        // to pick the output orientation.
        int width, height;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = SystemUtil.getScreenWidth(getActivity());
            height = SystemUtil.getScreenHeight(getActivity());
        } else {
            width = SystemUtil.getScreenHeight(getActivity());
            height = SystemUtil.getScreenWidth(getActivity());
        }

        // The size is computed once, from the camera size reduced by reconfigVideoSize; for
        // example a 1920 by 1080 camera gives {640, 360}.
        if (null == PERFECT_SIZE || PERFECT_SIZE.length == 0) {
            PERFECT_SIZE = SystemUtil.getLiveVideoCameraSize();
            PERFECT_SIZE = reconfigVideoSize(PERFECT_SIZE[0], PERFECT_SIZE[1]);
        }

        int picWidth, picHeight;
        // With PERFECT_SIZE {640, 360}, height less than width yields 360 by 640, and otherwise
        // 640 by 360.
        if (height < width) {
            picWidth = PERFECT_SIZE[1];
            picHeight = PERFECT_SIZE[0];
        } else {
            picWidth = PERFECT_SIZE[0];
            picHeight = PERFECT_SIZE[1];
        }

        //Step 1.configure with default config
        resClient = new RESClient();
        resConfig = RESConfig.obtain();
        resConfig.setFilterMode(RESConfig.FilterMode.HARD);
        resConfig.setTargetVideoSize(new Size(picWidth, picHeight));
        // The bitrate is 3.5 per pixel plus 56000; 640 by 360 gives 230400 × 3.5 = 806400, plus
        // 56000 is 862400.
        float bitrateWeight = (picWidth * picHeight) * 3.5f;
        resConfig.setBitRate(new Float(bitrateWeight).intValue() + (56 * 1000));
        resConfig.setVideoFPS(30);
        resConfig.setRenderingMode(2);
        resConfig.setDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The same CameraInfo is filled twice, so each orientation must be read into its own
        // variable before the next call.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT,info);
        int cameraFrontDegrees = info.orientation;
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK,info);
        int cameraBackDegrees = info.orientation;

        // Each direction mode is a flag value chosen by whether that sensor reports 90 degrees and
        // by the screen orientation; the front camera also has 1 ORed in.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int cameraFrontMode = ((cameraFrontDegrees == 90) ? 128 : 32);
            resConfig.setFrontCameraDirectionMode(1 | cameraFrontMode);

            int cameraBackMode = ((cameraBackDegrees == 90) ? 32 : 128);
            resConfig.setBackCameraDirectionMode(cameraBackMode);
        } else {
            int cameraBackMode = ((cameraBackDegrees == 90) ? 16 : 64);
            resConfig.setBackCameraDirectionMode(cameraBackMode);

            int cameraFrontMode = (cameraFrontDegrees == 90) ? 64 : 16;
            resConfig.setFrontCameraDirectionMode(1 | cameraFrontMode);
        }

        resConfig.setRtmpAddr(rtmpDomain + "/" + rtmpVhost);

        //Step 2.configure with config
        if (!resClient.prepare(resConfig)) {
            resClient = null;
            Log.e(TAG, "prepare,failed!!");
            Toast toast = Toast.makeText(getContext(), "RESClient prepare failed", Toast.LENGTH_LONG);
            toast.show();
            getActivity().finish();
            return;
        }
        resClient.setConnectionListener(new RESConnectionListener() {
            @Override
            public void onOpenConnectionResult(int result) {
                // result 0 means success
                if (result == 0) {
                    CLog.i(TAG, "server IP = " + resClient.getServerIpAddr());
                } else {
                    CLog.e(TAG, "startfailed");
                }
            }

            @Override
            public void onWriteError(int error) {
                // Only write error 9 is acted on, by stopping and restarting the stream; other
                // errors are ignored.
                if (error == 9) {
                    resClient.stopStreaming();
                    resClient.startStreaming();
                    CLog.e(TAG, "errno==9,restarting");
                }
            }

            @Override
            public void onCloseConnectionResult(int result) {
                CLog.e(TAG, "close=" + result);
            }
        });

        resClient.setVideoChangeListener(new RESVideoChangeListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                // Keeps the preview's shape in step when the client changes the video size.
                mCameraView.setAspectRatio(AspectTextureView.MODE_INSIDE, ((double) width) / height);
            }
        });

    }

    /**
     * The ratio is compared as an integer times 100: 1920 by 1080 gives 177 and maps to 640 by
     * 360, 1280 by 960 gives 133 and maps to 640 by 480, and portrait 1080 by 1920 gives 56 and
     * maps to 360 by 640.
     */
    public int[] reconfigVideoSize(int width, int height) {
        int[] destSize = new int[2];
        if (width > height) {
            if (width * 100 / height == 177) {
                destSize[0] = 640;
                destSize[1] = 360;
            } else {
                destSize[0] = 640;
                destSize[1] = 480;
            }
        } else {
            if (width * 100 / height == 56) {
                destSize[1] = 640;
                destSize[0] = 360;
            } else {
                destSize[1] = 640;
                destSize[0] = 480;
            }
        }
        return destSize;
    }

    @Override
    public void startBroadcasting(final Long itemId, final String title, final String description) {
        this.itemId = itemId;

        // started is set after the stream starts so releaseBroadcaster and isRecording treat the
        // fragment as live; listeners receive only the domain, not the full RTMP address.
        resClient.startStreaming();
        started = true;
        if (onBroadcastListener != null) {
            onBroadcastListener.onManifest(rtmpDomain);
        }

        // The thread takes one screenshot and then just waits, checking every second, until
        // started is cleared or the fragment loses its activity.
        new Thread() {
            @Override
            public void run() {
                if (started) {
                    resClient.takeScreenShot(new RESScreenShotListener() {
                        @Override
                        public void onScreenShotResult(Bitmap bitmap) {
                            File file = FileUtil.getDirectory("cache");
                            // The file name is a fixed string, so every broadcast writes and
                            // deletes the same cover file.
                            final File coverFile = new File(file, "itemId_cover.png");
                            FileOutputStream out;
                            try {
                                if (!coverFile.exists()) {
                                    coverFile.createNewFile();
                                }
                                out = new FileOutputStream(coverFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                // The key uses the account ID, the item ID and the current time,
                                // for example "flash/5/9-<millis>.png" for account 5 and item 9.
                                mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + itemId + "-" + System.currentTimeMillis() + ".png", coverFile.getAbsolutePath(), new TransferUploadListener() {
                                    @Override
                                    public void onSuccess(Long projectId, String name, String path) {
                                        if (onBroadcastListener != null) {
                                            // The thumbnail URL uses the S3 domain plus the path
                                            // reported by the upload.
                                            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + path;
                                            onBroadcastListener.onThumbnail(url);
                                        }
                                        // The local cover is deleted whether the upload succeeds
                                        // or fails.
                                        if (coverFile.exists()) {
                                            coverFile.delete();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Long projectId) {
                                        if (coverFile.exists()) {
                                            coverFile.delete();
                                        }
                                    }
                                });
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (started && getActivity() != null);
                }
            }
        }.start();
    }

    @Override
    public void resetBitrate(float weight) {
        int picWidth, picHeight;

        int width = SystemUtil.getScreenWidth(getActivity());
        int height = SystemUtil.getScreenHeight(getActivity());
        // The video size pair comes from AppConfiguration; a portrait screen takes its second
        // entry as width, so {640, 360} with weight 3.5 gives 360 × 640 × 3.5 + 56000 = 862400.
        if (width < height) {
            picWidth = AppConfiguration.get().videoSize[1];
            picHeight = AppConfiguration.get().videoSize[0];
        } else {
            picWidth = AppConfiguration.get().videoSize[0];
            picHeight = AppConfiguration.get().videoSize[1];
        }
        int bitrate = new Float(picWidth * picHeight * AppConfiguration.get().bitrateWeight).intValue() + (56 * 1000);
        resClient.reSetVideoBitrate(bitrate);
    }

    @Override
    public void changeCameraLens() {
        resClient.swapCamera();
    }

    @Override
    public void applyFilter(int filterMode) {
    }

    @Override
    public void stopBroadcasting() {
        // When streaming, clearing started also ends the screenshot thread's wait loop; if the
        // stream never started, the activity is simply closed.
        if(isRecording()) {
            resClient.stopStreaming();
            started = false;
            uploadComplete();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void uploadComplete() {
        // The finish event is posted on the main thread, and only while the fragment still has an
        // activity.
        if(getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new FinishBroadcastEvent());
                }
            });
    }

    @Override
    public int getMediaSource() {
        return 0;
    }

    @Override
    public void setMediaType(int audioParam, int videoParam, boolean unit) {
    }

    @Override
    public void setMute(boolean value) {
    }

    @Override
    public boolean canDownload() {
        return attachLocalFile;
    }

    @Override
    public int getFilter() {
        return filter;
    }

    @Override
    public boolean isRecording() {
        return started;
    }

    @Override
    public void setNextStep() {

    }

    @Override
    public void setNeedContinue() {

    }

    @Override
    public TransferMgr getTransferMgr() {
        return null;
    }
}
