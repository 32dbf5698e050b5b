package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The channels whose pictures a broadcast may use as its background; the picked one has Type -1.
 */
public class BackRollImageChannelAdapter extends BaseRcvAdapter<Event> {

    public BackRollImageChannelAdapter(Context context, List<Event> datas) {
        super(context, R.layout.backroll_tile, datas);
    }

    @Override
    public void convert(BaseViewHolder holder, int pos, Event event) {
        ImageView imageView = (ImageView) holder.getView(R.id.image_view);
        TextView textView = (TextView) holder.getView(R.id.text_view);
        textView.setText(event.DeviceName);
        // With no CoverUrl nothing is loaded into the image.
        if (event.CoverUrl != null) {
            Picasso.with(context).load(TransferMgr.signUrl(event.CoverUrl)).fit().centerCrop().into(imageView);
        }
        // Both colours are always set so a reused tile loses the highlight of the channel it
        // showed before.
        holder.itemView.setBackgroundColor(event.Type == -1 ? Color.YELLOW : Color.TRANSPARENT);
    }
}
