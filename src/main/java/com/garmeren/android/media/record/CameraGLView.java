package com.garmeren.android.media.record;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.garmeren.android.utils.CLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera preview: opens the camera while resumed, shows its preview and hands every preview frame
 * to the video encoder that is recording (setVideoEncoder). takePhoto stores a JPEG from the
 * camera. The static video size is the preferred preview size of views built after it is set; the
 * static filter is the colour effect (0 none, 1 black and white).
 */
public class CameraGLView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final String TAG = "CameraGLView";
    private static int sVideoWidth = 720;
    private static int sVideoHeight = 1280;
    private static int sFilter = 0;

    private int mCameraWidth;
    private int mCameraHeight;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera mCamera;
    private int mCameraId = -1;
    private int mRotation;
    private Camera.Size mPreviewSize;
    private SurfaceTexture mSurfaceTexture;
    private boolean mResumed = false;
    private MediaVideoEncoder mVideoEncoder;

    public interface TakePhotoCallback {
        void photoCallback();
    }

    public static void setVideoSize(int width, int height) {
        sVideoWidth = width;
        sVideoHeight = height;
    }

    public static void setFilter(int filter) {
        sFilter = filter;
    }

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraGLView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The static size is copied here, so setVideoSize only affects views built afterwards.
        mCameraWidth = sVideoWidth;
        mCameraHeight = sVideoHeight;
        setSurfaceTextureListener(this);
    }

    /**
     * Preferred preview size, portrait (width < height) as the recording.
     */
    public void setCameraSize(int width, int height) {
        mCameraWidth = width;
        mCameraHeight = height;
        // An open camera is reopened so the new size is chosen; a closed one picks it up at its
        // next open.
        if (mCamera != null) {
            releaseCamera();
            openCamera();
        }
    }

    public void onResume() {
        mResumed = true;
        openCamera();
    }

    public void onPause() {
        mResumed = false;
        releaseCamera();
    }

    public void switchCamera() {
        mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera is reopened only if one is open; otherwise the facing is used at the next
        // open.
        if (mCamera != null) {
            releaseCamera();
            openCamera();
        }
    }

    public void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }

    public void takePhoto(final String path, final TakePhotoCallback callback) {
        if (mCamera == null) {
            // openCamera does nothing unless resumed, so a paused view gets no photo.
            openCamera();
        }
        if (mCamera == null) {
            CLog.e(TAG, "no camera for the photo");
            return;
        }
        try {
            // Neither a missing camera nor a failing takePicture calls the callback.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(path);
                        out.write(data);
                    } catch (IOException e) {
                        CLog.e(TAG, "photo: " + e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // takePicture stops the preview
                    if (mCamera != null) {
                        try {
                            mCamera.startPreview();
                        } catch (RuntimeException e) {
                            CLog.e(TAG, "preview: " + e);
                        }
                    }
                    // Called whether or not the file was written.
                    if (callback != null) {
                        callback.photoCallback();
                    }
                }
            });
        } catch (RuntimeException e) {
            CLog.e(TAG, "takePicture: " + e);
        }
    }

    /**
     * Starts an autofocus on the current camera; CameraFrameLayout calls it on a tap.
     */
    void autoFocus() {
        if (mCamera != null) {
            try {
                // No focus callback: the result isn't waited for.
                mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                CLog.e(TAG, "autoFocus: " + e);
            }
        }
    }

    private void openCamera() {
        if (!mResumed || mCamera != null) {
            return;
        }
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int chosen = -1;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            // The first camera with the wanted facing; failing that, camera 0.
            if (info.facing == mCameraFacing) {
                chosen = i;
                break;
            }
        }
        if (chosen < 0 && count > 0) {
            chosen = 0;
        }
        if (chosen < 0) {
            CLog.e(TAG, "no camera");
            return;
        }
        try {
            mCamera = Camera.open(chosen);
            mCameraId = chosen;
            Camera.getCameraInfo(chosen, info);
            // Facing is set to what was really opened, so mirroring and switchCamera follow the
            // actual camera.
            mCameraFacing = info.facing;
            Camera.Parameters params = mCamera.getParameters();
            // Asked for in landscape: 720x1280 asks for 1280x720.
            mPreviewSize = chooseSize(params.getSupportedPreviewSizes(), Math.max(mCameraWidth, mCameraHeight), Math.min(mCameraWidth, mCameraHeight));
            // With no size list the camera keeps its own default preview size.
            if (mPreviewSize != null) {
                params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            List<String> effects = params.getSupportedColorEffects();
            String effect = sFilter == 1 ? Camera.Parameters.EFFECT_MONO : Camera.Parameters.EFFECT_NONE;
            if (effects != null && effects.contains(effect)) {
                params.setColorEffect(effect);
            }
            mCamera.setParameters(params);
            // Read back from the camera, because the frames sent to the encoder are sized by what
            // it really uses.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mRotation = displayRotation(info);
            // The front camera's preview is mirrored, so its display turn is reversed. Front
            // sensor at 270 with an upright screen: 270, shown as 90; back sensor at 90: 90.
            mCamera.setDisplayOrientation(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - mRotation) % 360 : mRotation);
            // Set before startPreview so that every frame reaches onPreviewFrame.
            mCamera.setPreviewCallback(this);
            // Without a texture yet, onSurfaceTextureAvailable attaches it later.
            if (mSurfaceTexture != null) {
                mCamera.setPreviewTexture(mSurfaceTexture);
            }
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "can't open the camera: " + e);
            // Leaves mCamera null, so the next openCamera tries again.
            releaseCamera();
        }
    }

    private int displayRotation(Camera.CameraInfo info) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Screen turn added for the front camera, subtracted for the back; +360 keeps the
            // result from 0 to 359.
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The supported size closest to the wanted one (landscape, as cameras give it).
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Area gap plus shape gap (the cross products are equal when the aspect ratios are).
            // Wanted 1280x720: 1280x720 scores 0, 640x480 scores 614400+153600=768000, and
            // 1920x1080 scores 1152000+0, so 640x480 beats 1920x1080. Longs keep the products from
            // overflowing, and on a tie the first size wins.
            long diff = Math.abs((long) size.width * size.height - (long) width * height)
                    + Math.abs((long) size.width * height - (long) size.height * width);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                // The frame callback is cleared before the preview stops, so no frame comes after
                // the release.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                CLog.e(TAG, "stop preview: " + e);
            }
            // Released even when stopping the preview threw.
            mCamera.release();
            mCamera = null;
            mCameraId = -1;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read once, so a setVideoEncoder(null) between the check and the call can't leave it
        // null.
        MediaVideoEncoder encoder = mVideoEncoder;
        if (encoder != null && mPreviewSize != null) {
            // Frames go out unturned; the encoder gets the sensor turn and the facing to rotate
            // and mirror them itself.
            encoder.encodeFrame(data, mPreviewSize.width, mPreviewSize.height, mRotation,
                    mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        // The preview is stopped to move it onto the new texture; with no camera, one is opened
        // only if resumed.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewTexture(surface);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                CLog.e(TAG, "preview texture: " + e);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        // The camera is let go before the texture goes away; returning true lets the view release
        // the texture.
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
