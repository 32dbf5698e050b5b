package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;

/**
 * A comment with a photo (its PageUrl): the comment and the picture, which opens large on a tap.
 */
public class ItemPhotoCommentViewHolder extends ItemTextCommentViewHolder {
    protected final ImageView imageView;

    public ItemPhotoCommentViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment != null && !TextUtils.isEmpty(comment.PageUrl)) {
                    open(TransferMgr.signUrl(comment.PageUrl));
                }
            }
        });
    }

    protected void open(String url) {
        ContainerActivity.go(itemView.getContext(), ContainerActivity.FRAGMENT_IMAGE, url);
    }

    @Override
    public void bindData(Entry data) {
        super.bindData(data);
        if (comment == null) {
            return;
        }
        String url = !TextUtils.isEmpty(comment.PageUrl) ? comment.PageUrl : null;
        if (url == null) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        int width = imageView.getLayoutParams().width > 0 ? imageView.getLayoutParams().width
                : itemView.getResources().getDisplayMetrics().widthPixels / 2;
        int height = imageView.getLayoutParams().height > 0 ? imageView.getLayoutParams().height : width;
        Picasso.with(imageView.getContext()).load(TransferMgr.signUrl(coverOf(url))).resize(width, height)
                .centerCrop().error(R.mipmap.photolib_white).into(imageView);
    }

    /**
     * The picture to show for the comment's file.
     */
    protected String coverOf(String url) {
        return url;
    }
}
