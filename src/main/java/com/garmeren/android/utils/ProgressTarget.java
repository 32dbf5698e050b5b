package com.garmeren.android.utils;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * A Glide target that reports the progress of a download (onProgress: bytes so far of the total)
 * and hands the result on to an inner target, when there is one. model is what is loaded.
 */
public class ProgressTarget<T, Z> extends BaseTarget<Z> {
    protected final T model;
    private final Target<Z> target;

    public ProgressTarget(T model, Target<Z> target) {
        this.model = model;
        this.target = target;
    }

    /**
     * Bytes loaded so far of the total (0 while the total is not known).
     */
    public void onProgress(long progress, long total) {
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Without an inner target, the image is asked for at its original size in both directions.
        if (target != null) {
            target.getSize(cb);
        } else {
            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // Reports (0, 0) first so a listener can reset before any bytes arrive; a total of 0 means
        // unknown.
        onProgress(0, 0);
        if (target != null) {
            target.onLoadStarted(placeholder);
        }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        if (target != null) {
            target.onLoadFailed(e, errorDrawable);
        }
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        // Only a File result has a known size. Any other resource finishes with (0, 0).
        long size = resource instanceof File ? ((File) resource).length() : 0;
        onProgress(size, size);
        if (target != null) {
            target.onResourceReady(resource, glideAnimation);
        }
    }

    @Override
    public void setRequest(Request request) {
        // The request is kept on this target too, so Glide can find and clear it here as well as
        // on the inner target.
        super.setRequest(request);
        if (target != null) {
            target.setRequest(request);
        }
    }
}
