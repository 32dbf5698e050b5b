package com.garmeren.module.market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.FormStepThreeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Last step of a market post: one photo or video of the goods, whether to send the location, and
 * a link. Next (when a goods type is still to be picked) or Done sends them on the bus; the photo
 * or video path travels as the event's tag.
 */
public class FormStepThreeFragment extends Fragment {
    private String mPath;
    private CheckBox locationCheckBox;
    private EditText linkEditBox;
    private ImageView pictureVideoSelect;
    private RecyclerView rcyImagList;
    private boolean next;

    public static Fragment newInstance(boolean next) {
        Fragment fragment = new FormStepThreeFragment();
        Bundle args = new Bundle();
        args.putBoolean("NEXT", next);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.forum_accessories_step, container, false);
        setHasOptionsMenu(true);
        next = getArguments() != null && getArguments().getBoolean("NEXT");
        pictureVideoSelect = (ImageView) contentView.findViewById(R.id.picture_video_select_btn);
        locationCheckBox = (CheckBox) contentView.findViewById(R.id.location_check_box);
        linkEditBox = (EditText) contentView.findViewById(R.id.link_edit_box);
        rcyImagList = (RecyclerView) contentView.findViewById(R.id.rcy_img_list);
        rcyImagList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rcyImagList.setAdapter(new ImageAdapter());
        pictureVideoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> options = NameValue.list();
                options.add(new NameValue(getString(R.string.picture), 1));
                options.add(new NameValue(getString(R.string.video), 2));
                OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        if (option == 1) {
                            PickPhotoActivity.pickPhoto(getActivity(), 1);
                        } else if (option == 2) {
                            PickVideoActivity.pickVideo(getActivity());
                        }
                    }
                });
            }
        });
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(next ? R.menu.menu_action_next : R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next || item.getItemId() == R.id.action_done) {
            EventBus.getBus().post(new FormStepThreeEvent(mPath, locationCheckBox.isChecked(), linkEditBox.getText().toString().trim()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request 2 is the photo picker, 10 the video picker; a new pick replaces the earlier one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String[] paths = null;
        if (requestCode == 2) {
            paths = data.getStringArrayExtra("photos");
        } else if (requestCode == 10) {
            paths = data.getStringArrayExtra("videos");
        }
        if (paths != null && paths.length > 0) {
            mPath = paths[0];
            rcyImagList.getAdapter().notifyDataSetChanged();
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            holder.bindData(mPath);
        }

        @Override
        public int getItemCount() {
            return mPath == null ? 0 : 1;
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        private final ImageView imageItem;

        ImageHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            itemView.findViewById(R.id.del_image_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPath = null;
                    rcyImagList.getAdapter().notifyDataSetChanged();
                }
            });
        }

        void bindData(String path) {
            if (path.contains(".mp4")) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                Picasso.with(getActivity()).load(new File(path))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop().into(imageItem);
            }
        }
    }
}
