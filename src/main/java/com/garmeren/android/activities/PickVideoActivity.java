package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks one video from the device, another app or the camera, and returns its path under
 * "videos" (request code 10); the content form hands it to the short video post form instead.
 */
public class PickVideoActivity extends PickPhotoActivity {

    public static void pickVideo(Activity activity) {
        activity.startActivityForResult(intent(activity, PickVideoActivity.class, 1, MODE_RESULT, true), 10);
    }

    public static void pickVideoForContent(Activity activity) {
        activity.startActivity(intent(activity, PickVideoActivity.class, 1, MODE_CONTENT, true));
    }

    @Override
    protected String title() {
        return getString(R.string.video);
    }

    @Override
    protected Uri mediaUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String mimeType() {
        return "video/*";
    }

    @Override
    protected String resultKey() {
        return "videos";
    }

    @Override
    protected String fileSuffix() {
        return ".mp4";
    }

    @Override
    protected Intent captureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    /**
     * Videos are told by their ".mp4" ending; others are handed over as a copy that has it.
     */
    @Override
    protected String prepare(String path) {
        if (path.toLowerCase().endsWith(".mp4")) {
            return path;
        }
        File file = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + ".mp4");
        try {
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void deliver(String[] picked) {
        if (getIntent().getIntExtra("mode", MODE_RESULT) == MODE_CONTENT) {
            String path = prepare(picked[0]);
            if (path == null) {
                return;
            }
            ChatFormActivity.doShortVideoForm(this, AppConfiguration.get().postId, path);
            finish();
        } else {
            super.deliver(picked);
        }
    }

    @Override
    protected void bindThumb(ImageView imageView, String path) {
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        imageView.setImageBitmap(thumb);
    }
}
