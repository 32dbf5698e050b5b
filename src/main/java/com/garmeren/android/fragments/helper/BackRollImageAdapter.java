package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The background pictures a broadcast may be laid over; the picked one has Type -1.
 */
public class BackRollImageAdapter extends BaseRcvAdapter<Chat> {

    public BackRollImageAdapter(Context context, List<Chat> datas) {
        super(context, R.layout.backroll_tile, datas);
    }

    @Override
    public void convert(BaseViewHolder holder, int pos, Chat chat) {
        ImageView imageView = (ImageView) holder.getView(R.id.image_view);
        TextView textView = (TextView) holder.getView(R.id.text_view);
        textView.setText(chat.Title);
        // With no FileUrl nothing is loaded into the image.
        if (chat.FileUrl != null) {
            Picasso.with(context).load(TransferMgr.signUrl(chat.FileUrl)).fit().centerCrop().into(imageView);
        }
        // Both colours are always set so a reused tile loses the highlight of the chat it showed
        // before.
        holder.itemView.setBackgroundColor(chat.Type == -1 ? Color.YELLOW : Color.TRANSPARENT);
    }
}
