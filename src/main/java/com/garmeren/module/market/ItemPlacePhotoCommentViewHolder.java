package com.garmeren.module.market;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A review of a place: who wrote it and when, its text (long texts fold to a few lines until
 * "show all" is tapped) and its picture. The page keeps the ids of the reviews opened in full
 * (checkAll) and of those whose text is long enough to fold (folding), so recycled rows keep their
 * state.
 */
public class ItemPlacePhotoCommentViewHolder extends BaseViewHolder<Entry> {
    private static final int FOLDED_LINES = 3;
    /**
     * Both lists belong to the page and are shared by all its rows, keyed by comment ID, so a
     * recycled row takes the state of the review it now shows.
     */
    private final List<Long> folding;
    private final List<Long> checkAll;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView messageView;
    private final TextView showAllView;
    private final ImageView photoView;
    private Comment comment;

    public ItemPlacePhotoCommentViewHolder(View itemView, List<Long> folding, List<Long> checkAll) {
        super(itemView);
        this.folding = folding;
        this.checkAll = checkAll;
        iconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        showAllView = (TextView) itemView.findViewById(R.id.tv_content);
        photoView = (ImageView) itemView.findViewById(R.id.image_view);
        showAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment == null) {
                    return;
                }
                // Toggles opened/closed; remove takes the ID as a value, not an index.
                if (checkAll.contains(comment.ID)) {
                    checkAll.remove(comment.ID);
                } else {
                    checkAll.add(comment.ID);
                }
                showText();
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        if (!(data instanceof Comment)) {
            return;
        }
        comment = (Comment) data;
        nameView.setText(comment.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), comment.getTime()));
        messageView.setText(comment.Message);
        FaceLoader.load(iconView.getContext(), Math.abs(comment.AccountID),
                Util.getShortName(comment.m_FirstName, comment.m_LastName), Util.getBackgroundColor(comment.AccountID),
                iconView.getLayoutParams().width, iconView);
        final String url = comment.PageUrl;
        // ".mp4" urls are not loaded as pictures.
        if (!TextUtils.isEmpty(url) && !url.contains(".mp4")) {
            photoView.setVisibility(View.VISIBLE);
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(url)).fit().centerCrop().into(photoView);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContainerActivity.go(v.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(url));
                }
            });
        } else {
            photoView.setVisibility(View.GONE);
        }
        // The line count is only known after layout, so it is measured in a posted runnable; rows
        // already known to fold, or opened, skip this.
        if (!folding.contains(comment.ID) && !checkAll.contains(comment.ID)) {
            messageView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when it runs: the row may have been bound to another review by
                    // then, and that review may already be marked.
                    if (comment != null && messageView.getLineCount() > FOLDED_LINES && !folding.contains(comment.ID)) {
                        folding.add(comment.ID);
                        showText();
                    }
                }
            });
        }
        // Runs before the posted check, and for an unmarked review sets no line limit, so the
        // count measured is that of the whole text.
        showText();
    }

    private void showText() {
        boolean foldable = folding.contains(comment.ID);
        boolean open = checkAll.contains(comment.ID);
        showAllView.setVisibility(foldable ? View.VISIBLE : View.GONE);
        showAllView.setText(open ? "Show less" : "Show all");
        // Folded to FOLDED_LINES only while foldable and not opened; e.g. a five-line review shows
        // three lines until "Show all" is tapped.
        messageView.setMaxLines(foldable && !open ? FOLDED_LINES : Integer.MAX_VALUE);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
