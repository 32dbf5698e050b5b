/*
 * Second step of composing a forum topic: it collects up to three picked photo or video paths, a
 * location flag and a link. The pick button opens a photo/video choice dialog and starts the
 * matching picker. The result comes back in `onActivityResult`, which appends the first returned
 * path to `mPath`. A horizontal list draws `mPath` as thumbnails, and each row's delete button
 * removes its path from that same list. Selecting an options item posts a `ForumStepTwoEvent` with
 * the current selections.
 */
package com.garmeren.module.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForumStepTwoFragment extends Fragment {
    private FragmentActivity mActivity;
    private View contentView;
    /**
     * Shared by the fragment, its adapter and each row holder. The adapter count and all
     * thumbnails come straight from this list.
     */
    private List<String> mPath = new ArrayList<>();
    /**
     * Comes from the "NEXT" argument and chooses between the next and done menus.
     */
    private boolean next;
    private String currentChoose;
    private RecyclerView rcyImagList;
    private ImageViewChooseAdapter mAdapter;
    private CheckBox locationCheckBox;
    private ImageView pictureVideoSelect;
    private EditText linkEditBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.forum_accessories_step, container, false);
        setHasOptionsMenu(true);
        next = getArguments().getBoolean("NEXT");
        mActivity = getActivity();
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.forum_accessories_step, null, false);
        pictureVideoSelect = (ImageView) contentView.findViewById(R.id.picture_video_select_btn);
        locationCheckBox = (CheckBox) contentView.findViewById(R.id.location_check_box);
        rcyImagList = (RecyclerView) contentView.findViewById(R.id.rcy_img_list);
        linkEditBox = (EditText) contentView.findViewById(R.id.link_edit_box);
        initListener();
        initView();
        return contentView;
    }

    private void initView() {
        LinearLayoutManager layout=new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL,false);
        rcyImagList.setLayoutManager(layout);
        rcyImagList.addItemDecoration(new DividerDecoration(mActivity));
        // The adapter is created only once, so paths chosen before the view is rebuilt are shown
        // again.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);
    }

    private void initListener() {
        pictureVideoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit is checked when the button is pressed; with three paths already
                // chosen, a snackbar is shown instead of the dialog.
                if(mPath.size()>=3){
                    Snackbar.make(pictureVideoSelect, "picture or video can not more than three\uff01", Snackbar.LENGTH_SHORT).show();

                }else{
                    List<NameValue> nameValues = new ArrayList<>();
                    NameValue nameValue1 = new NameValue(getString(R.string.picture), 1);
                    NameValue nameValue2 = new NameValue(getString(R.string.video), 2);
                    nameValues.add(nameValue1);
                    nameValues.add(nameValue2);
                    OptionListDialog.show(mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int option) {
                            // Option 1 opens the photo picker and option 2 the video picker.
                            // `onActivityResult` tells their results apart by request code.
                            if (option == 1) {
                                currentChoose = "photo";
                                PickPhotoActivity.pickPhoto(mActivity, 1);

                            } else if (option == 2) {
                                currentChoose = "video";
                                PickVideoActivity.pickVideo(mActivity);

                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu shows next when this step is followed by another, and done otherwise.
        if(next){
            inflater.inflate(R.menu.menu_action_next, menu);
        }else{
            inflater.inflate(R.menu.menu_action_done, menu);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        {
            // Posts whenever any options item is selected, sending the current path list, the
            // checkbox state and the trimmed link.
            EventBus.getBus().post(new ForumStepTwoEvent(mPath, locationCheckBox.isChecked(), linkEditBox.getText().toString().trim()));
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if(resultCode== Activity.RESULT_OK) {
            if (requestCode == 2) {//2 select photo finish
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    // Only the first returned path is kept, so each pick adds at most one entry
                    // toward the limit of three.
                    mPath.add(photos[0]);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10){//10 select video finish
                String[] videos = data.getStringArrayExtra("videos");
                if(videos.length > 0){
                    mPath.add(videos[0]);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    public static Fragment newInstance(boolean next) {
        Fragment fragment = new ForumStepTwoFragment();
        Bundle args = new Bundle();
        args.putBoolean("NEXT",next);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Draws one row per entry in `mPath`, in order.
     */
    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder>{
        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose,parent, false);
            return new ImageItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            holder.bindData(mPath.get(position));
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }


    private class ImageItemHolder extends RecyclerView.ViewHolder{
        private final ImageView imageItem;
        private final ImageView delImageItem;
        /**
         * The path this row was last bound to, used by the delete button.
         */
        private String path;
        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView)itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // `List.remove(Object)` drops only the first equal string, so if the same file
                    // was chosen twice, one copy remains.
                    mPath.remove(path);
                    mAdapter.notifyDataSetChanged();

                }
            });
        }

        public void bindData(String path) {
            this.path = path;
            // Any path containing ".mp4" gets a thumbnail from `ThumbnailUtils`; for example,
            // "clip.mp4" does, while "photo.jpg" goes to Picasso.
            if(this.path.contains(".mp4")){
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            }else {
                // The image is loaded from the local file, resized to the ImageView's layout width
                // and height and center-cropped.
                Picasso.with(mActivity)
                        .load(new File(path))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop().into(imageItem);
            }
        }

    }
}
