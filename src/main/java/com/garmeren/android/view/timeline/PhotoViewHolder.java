package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A photo of a channel's album: the picture as a square tile with its title; a tap shows it large.
 */
public class PhotoViewHolder extends BaseViewHolder<Photo> {
    private Photo photo;
    private final ImageView imageView;
    private final TextView titleView;
    private int width;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_view);
        titleView = itemView.findViewById(R.id.title_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = TransferMgr.signUrl(photo.Url);
                if (!TextUtils.isEmpty(url)) {
                    ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_IMAGE, url);
                }
            }
        });
    }

    @Override
    public void bindData(Photo photo) {
        this.photo = photo;
        TileHelper.setText(titleView, photo.Title);
        TileHelper.loadCover(imageView, photo.Url, width, width);
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = width;
    }
}
