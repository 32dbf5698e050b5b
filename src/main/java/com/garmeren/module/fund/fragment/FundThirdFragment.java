/*
 * Lets the user pick a cover for a fund entry (a photo, a video or a typed link) and keeps the
 * result in coverPath, and in videoPath for a video. Tapping the preview opens an option dialog
 * that launches a photo picker, a video picker or a text-entry screen. Their results come back
 * through onActivityResult, which matches each one by request code, updates the preview and play
 * icon, and sets the paths. The host then reads the state through getCoverPath, getVideoPath,
 * validateForm and setApiParams.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FundThirdFragment extends Fragment {

    /**
     * Holds a local image path for a photo or an extracted video frame, or the raw text entered as
     * a link; only values starting with "http" reach the API params.
     */
    private String coverPath;
    private ImageView previewImageView;
    private View playIconView;
    /**
     * Set only when a video is picked, and left unchanged when a later photo or link replaces the
     * cover.
     */
    private String videoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment and the done action
        // appears.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_fund_third, container, false);

        playIconView = view.findViewById(R.id.play_icon_view);
        previewImageView = (ImageView) view.findViewById(R.id.preview_image_view);
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order the options are added in fixes the indices 0, 1 and 2 that
                // onOptionSelected checks.
                List<NameValue> options = NameValue.list();
                options.add(new NameValue("Photo", 0));
                options.add(new NameValue("Video", 1));
                options.add(new NameValue("Link", 2));
                OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        if (index==0) {
                            PickPhotoActivity.pickPhoto(getActivity(), 1);
                        }
                        else if (index==1) {
                            PickVideoActivity.pickVideo(getActivity());
                        } else if (index==2) {
                            // 18 is the request code that onActivityResult matches to read the
                            // entered text.
                            ContainerActivity.goForResult(getActivity(), ContainerActivity.FRAGMENT_ENTER_TEXT, 18, "Enter Link", "Enter Video URL", "", "");
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results fall through and leave the cover, video path and preview
        // unchanged.
        if (resultCode==Activity.RESULT_OK) {
            if (requestCode==2) {
                String photoPaths[] = data.getStringArrayExtra("photos");
                // An empty selection keeps the previous cover.
                if (photoPaths.length>0) {
                    coverPath = photoPaths[0];
                    // Crops to the preview's layout-param width and height, so the layout must
                    // give the preview a fixed size.
                    Picasso.with(getActivity()).load(new File(coverPath)).centerCrop().resize(previewImageView.getLayoutParams().width, previewImageView.getLayoutParams().height).into(previewImageView);
                    playIconView.setVisibility(View.GONE);
                }
            } else if (requestCode==10) {
                String videos[] = data.getStringArrayExtra("videos");
                if (videos.length>0) {
                    // Set before the frame is extracted, so videoPath stays set even when
                    // extraction throws and coverPath keeps its old value.
                    videoPath = videos[0];
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    Bitmap bitmap = null;
                    try {
                        mmr.setDataSource(videoPath);
                        bitmap = mmr.getFrameAtTime();
                        if (bitmap!=null) {
                            previewImageView.setImageBitmap(bitmap);
                        }
                        playIconView.setVisibility(View.VISIBLE);
                        // The frame is stored beside the video with ".img" appended, e.g.
                        // /sdcard/clip.mp4 becomes /sdcard/clip.mp4.img.
                        String framePath = videoPath+".img";
                        // If getFrameAtTime returned null, bitmap.getWidth throws a
                        // NullPointerException; the RuntimeException handler catches it, and
                        // coverPath is only set once the file has been written.
                        ImageUtil.saveScaleImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), new File(framePath));
                        coverPath = framePath;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // release can itself throw; that is swallowed so a failed
                        // cleanup does not mask the original result.
                        try {
                            mmr.release();
                        } catch (Exception exp) {
                        }
                    }
                }
            } else if (requestCode==18) {
                // The entered text is stored as given, without checks; setApiParams later decides
                // whether it counts as a URL.
                coverPath = data.getStringExtra("text");
                playIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments, so only the done action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setApiParams(List<NameValue> params) {
        if (!TextUtils.isEmpty(coverPath) && coverPath.startsWith("http")) {
            params.add(new NameValue("coverurl", coverPath));
        }
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Returns an empty string when a cover is set; otherwise the message for the user.
     */
    public String validateForm() {
        String errorMsg = "";
        if (TextUtils.isEmpty(coverPath)) {
            errorMsg += "Please pick a photo or video";
        }
        return errorMsg;
    }
}
