package com.garmeren.module.sat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * An expert's remark in a SAT channel (a chat of type 96): the expert's face and name, the
 * remark and its points; a tap opens it.
 */
public class SatExpertHolder extends BaseViewHolder<Chat> {
    private final int style;
    private final ImageView faceView;
    private final TextView nameView;
    private final TextView remarkView;
    private final TextView pointView;
    /**
     * Set by bindData. A tap opens whatever chat was bound last.
     */
    private Chat chat;

    public SatExpertHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        faceView = (ImageView) itemView.findViewById(R.id.expert_face);
        nameView = (TextView) itemView.findViewById(R.id.expert_name);
        remarkView = (TextView) itemView.findViewById(R.id.expert_remark);
        pointView = (TextView) itemView.findViewById(R.id.expert_points);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forChat(chat);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        nameView.setText(data.getAccountName());
        remarkView.setText(data.Message);
        pointView.setText(String.valueOf(data.Points));
        // The face is looked up by the absolute AccountID, while the color comes from the signed
        // one. The size is 40dp.
        FaceLoader.load(mActivity, Math.abs(data.AccountID), Util.getShortName(data.m_FirstName, data.m_LastName),
                Util.getBackgroundColor(data.AccountID), Util.dip2px(mActivity, 40), faceView);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
