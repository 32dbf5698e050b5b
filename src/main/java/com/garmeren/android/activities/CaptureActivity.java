package com.garmeren.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.utils.CLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scans a QR code with the camera, or reads it from a picture picked from the album (also the
 * way when no camera can be had). The text goes back to the caller under "result".
 */
public class CaptureActivity extends DefaultActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceView surfaceView;
    private boolean surfaceReady;
    private boolean decoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setActionBarTitle(getString(R.string.scan_qr_code));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        surfaceView.getHolder().addCallback(this);
        findViewById(R.id.btn_fromalbum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromAlbum();
            }
        });

        if (Camera.getNumberOfCameras() == 0) {
            // No camera on this device: the code can only come from a picture.
            cameraUnavailable();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private void cameraUnavailable() {
        surfaceView.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.text_view)).setText(R.string.scan_qr_code);
        pickFromAlbum();
    }

    private void pickFromAlbum() {
        PickPhotoActivity.pickOnlyPhoto(this, 1, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                cameraUnavailable();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null || !surfaceReady || Camera.getNumberOfCameras() == 0
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            CLog.e(TAG, "camera: " + e.getMessage());
            closeCamera();
            cameraUnavailable();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        closeCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera cam) {
        if (decoding || cam == null) {
            return;
        }
        final Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            finishWith(text);
                        }
                        decoding = false;
                    }
                });
            }
        }).start();
    }

    /**
     * The text of the QR code in the picture at path, or null when none can be read.
     */
    static String decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sample = 1;
        while (options.outWidth / sample > 1200 || options.outHeight / sample > 1200) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        MultiFormatReader fileReader = new MultiFormatReader();
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        try {
            Result result = fileReader.decode(image);
            return result.getText();
        } catch (Exception e) {
            // Some codes hold a pattern the reader takes for a finder square; a saved code (the
            // app's own drawing) is read again as a pure barcode.
            try {
                return fileReader.decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            } catch (Exception again) {
                return null;
            }
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String decode(LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void finishWith(String text) {
        CLog.i(TAG, "Qr Code : " + text);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos != null && photos.length > 0) {
                String text = decodeFile(photos[0]);
                if (text != null) {
                    finishWith(text);
                } else {
                    Toast.makeText(this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
