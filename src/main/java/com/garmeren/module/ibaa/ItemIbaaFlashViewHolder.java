package com.garmeren.module.ibaa;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A news flash in a flash list (style 53): its time, its text folded to a few lines (a tap on the
 * text opens or folds it; the list keeps the ids of the opened ones so recycled rows stay as they
 * were) and its picture; "listen" opens the news cards read aloud from this flash on.
 */
public class ItemIbaaFlashViewHolder extends BaseViewHolder<Chat> {
    private static final int FOLDED_LINES = 3;
    /**
     * Shared with the list that owns it, so whether a flash is open outlives this row and is seen
     * by any row later bound to that flash.
     */
    private final List<Long> openIds;
    private final TextView timeView;
    private final TextView messageView;
    private final ImageView imageView;
    private final View listenBtn;
    private Chat flash;

    public ItemIbaaFlashViewHolder(View itemView, List<Long> openIds) {
        super(itemView);
        this.openIds = openIds;
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        messageView = (TextView) itemView.findViewById(R.id.text_news);
        imageView = (ImageView) itemView.findViewById(R.id.imageview_photo);
        listenBtn = itemView.findViewById(R.id.image_speak);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flash == null) {
                    return;
                }
                // A tap flips only this flash's state, and only this row is updated at once.
                if (openIds.contains(flash.ID)) {
                    openIds.remove(flash.ID);
                } else {
                    openIds.add(flash.ID);
                }
                showText();
            }
        });
        listenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cards need a FragmentActivity; with any other activity, "listen" does
                // nothing.
                if (flash == null || !(mActivity instanceof FragmentActivity)) {
                    return;
                }
                // Only the Chat entries of the list are passed on, in list order.
                List<Chat> flashes = new ArrayList<>();
                if (datas != null) {
                    for (Entry entry : datas) {
                        if (entry instanceof Chat) {
                            flashes.add((Chat) entry);
                        }
                    }
                }
                // The tapped flash is put first if the list does not hold it, so the cards always
                // start from a flash they contain.
                if (!flashes.contains(flash)) {
                    flashes.add(0, flash);
                }
                // The list's channel is preferred; otherwise the flash's own following id is used.
                IbaaPhotoMessageFragment.show((FragmentActivity) mActivity, channel != null ? channel.ID : flash.getFollowingId(),
                        flash, flashes, IbaaPhotoMessageFragment.AUTOPLAY_CHATLIST);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        flash = data;
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), flash.getTime()));
        // A flash without a message shows its title.
        messageView.setText(TextUtils.isEmpty(flash.Message) ? flash.Title : flash.Message);
        // Runs after the text is set, so a recycled row shows as folded or open for this flash
        // rather than the previous one.
        showText();
        if (!TextUtils.isEmpty(flash.FileUrl)) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(flash.FileUrl)).fit().centerCrop().into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void showText() {
        // An opened flash has no line limit; a folded one shows three lines.
        messageView.setMaxLines(openIds.contains(flash.ID) ? Integer.MAX_VALUE : FOLDED_LINES);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
