/*
 * Shows one image full-screen in a zoomable large-image view and closes the host activity when the
 * image is tapped. On creation it takes the url from its arguments and hides the status and
 * navigation bars. When the view is built, an http url is signed through TransferMgr, and Glide
 * downloads it at original size to a file. That file is then handed to the LargeImageView through
 * a file-backed decoder factory rather than as a decoded bitmap.
 */
package com.garmeren.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ProgressTarget;
import com.garmeren.android.utils.SystemUtil;
import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;

import java.io.File;

public class LargeImageFragment extends Fragment {
    public String PATH_PHOTOGRAPH = "/LXT/";

    /**
     * The url is kept in arguments as well as in the field, so a fragment recreated by the system
     * gets its url back.
     */
    public static LargeImageFragment newInstance(String url) {
        LargeImageFragment fragment = new LargeImageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        fragment.url = url;
        return fragment;
    }

    public String url;
    private LargeImageView imageView;
    private ProgressBar ringProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The url in the arguments takes precedence over the field, and the check keeps a fragment
        // built without newInstance from clearing its url.
        if (getArguments() != null && getArguments().containsKey("url")) {
            url = getArguments().getString("url");
        }
        SystemUtil.hideSystemStatusBar(getActivity());
        SystemUtil.hideSystemNavBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_large_image, container, false);
        imageView = (LargeImageView) view.findViewById(R.id.networkDemo_photoView);
        // Only non-empty urls starting with "http" are fetched; for any other value the view stays
        // empty but still closes on tap.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            // downloadOnly yields the cached File instead of a decoded bitmap, so the large-image
            // view can decode the file itself.
            Glide.with(getActivity()).load(TransferMgr.signUrl(url)).downloadOnly(new ProgressTarget<String, File>(url, null) {
                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                }

                @Override
                public void onProgress(long progress, long total) {
                    // When the server gives no total size, total is 0 or less, and skipping the
                    // division avoids an ArithmeticException.
                    if (total > 0) {
                        long percentage = progress * 100 / total;
                    }
                }

                @Override
                public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);
                    // imageView is assigned before the request starts, so it is already set when
                    // the download completes.
                    imageView.setImage(new FileBitmapDecoderFactory(resource));
                }

                @Override
                public void getSize(SizeReadyCallback cb) {
                    // Download the image at its original size
                    cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                }
            });
        }

        // A tap finishes the whole host activity, not just this fragment.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}
