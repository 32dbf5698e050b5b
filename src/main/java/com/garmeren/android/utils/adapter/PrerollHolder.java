package com.garmeren.android.utils.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.PreRollSelectEvent;
import com.garmeren.android.events.PreRollSelectVis;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * A pre-roll video of the pre-roll list (item_layout: image_view, title_view, duration_view,
 * selected_box): a tap picks it (PreRollSelectEvent with its video, to preview) or unpicks it;
 * the list's answer (PreRollSelectVis with the previewed video) marks the picked one.
 */
public class PrerollHolder extends BaseViewHolder<Chat> {
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView durationView;
    private final View selectedBox;
    private Chat chat;
    private boolean selected;

    public PrerollHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(com.garmeren.android.R.id.image_view);
        titleView = (TextView) itemView.findViewById(com.garmeren.android.R.id.title_view);
        durationView = (TextView) itemView.findViewById(com.garmeren.android.R.id.duration_view);
        selectedBox = itemView.findViewById(com.garmeren.android.R.id.selected_box);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    // Posts the opposite of the current mark. The mark itself changes only when
                    // PreRollSelectVis comes back.
                    EventBus.getBus().post(new PreRollSelectEvent(chat, chat.PageUrl, !selected));
                }
            }
        });
        // Each holder is registered on the bus. unregister must be called when the holder is
        // dropped, or the bus keeps it and it keeps getting events.
        EventBus.getBus().register(this);
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        if (titleView != null) {
            titleView.setText(data.Title);
        }
        if (durationView != null) {
            // PhotoID, when positive, is shown as the duration. Otherwise the field is cleared.
            durationView.setText(data.PhotoID != null && data.PhotoID > 0 ? DateUtil.getDurationTime(data.PhotoID) : "");
        }
        if (imageView != null && data.FileUrl != null && data.FileUrl.length() > 0) {
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(data.FileUrl)).fit().centerCrop().into(imageView);
        }
        // A rebound holder starts unmarked. It is marked again only by the next PreRollSelectVis.
        showSelected(false);
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Subscribe
    public void whenPreviewed(PreRollSelectVis event) {
        // Matched by PageUrl. An event with a null url unmarks every holder.
        showSelected(chat != null && event.url != null && event.url.equals(chat.PageUrl));
    }

    private void showSelected(boolean selected) {
        this.selected = selected;
        if (selectedBox != null) {
            selectedBox.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void unregister() {
        EventBus.getBus().unregister(this);
    }
}
