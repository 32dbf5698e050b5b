package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media picked for a post, in a row of thumbnails: each a Chat whose PageUrl is the local
 * file and whose Type is 1 (photo) or 2 (video). The cross on a thumbnail takes it out again.
 */
public class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageViewChooseAdapter.ImageItemHolder> {

    private final Activity mActivity;
    private final List<Chat> items = new ArrayList<>();

    public ImageViewChooseAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Appends rather than replaces, so repeated calls build up the row. The same Chat can be added
     * twice. The whole list is redrawn each time.
     */
    public void setData(Chat item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so callers can change it without touching the thumbnails shown.
     */
    public List<Chat> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageItemHolder holder, int position) {
        holder.bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ImageItemHolder extends RecyclerView.ViewHolder {
        private final ImageView imageItem;
        private Chat item;

        ImageItemHolder(View view) {
            super(view);
            imageItem = (ImageView) view.findViewById(R.id.image_item);
            view.findViewById(R.id.del_image_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first element equal to the Chat this holder was last bound to,
                    // not the one at the holder's position.
                    items.remove(item);
                    notifyDataSetChanged();
                }
            });
        }

        void bindData(Chat item) {
            this.item = item;
            // Type 2 is a video. Its thumbnail is made from the file here; a null result from
            // ThumbnailUtils clears the image.
            if (item.Type == 2) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.PageUrl, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                // resize takes the layout's width and height, so image_item needs fixed pixel
                // sizes, not match or wrap values.
                Picasso.with(mActivity).load(new File(item.PageUrl))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop().into(imageItem);
            }
        }
    }
}
