package com.garmeren.module.wepro.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.activity.WeproEditActivity;

/**
 * A section of a wepro profile (a chat of the profile channel, its "style" extra telling the
 * kind): its title and text, with an edit button on the user's own profile. The plain section is
 * what the user is looking for.
 */
public class WeproProfileNormalHolder extends BaseViewHolder<Chat> {
    protected Chat chat;
    protected final TextView titleView;
    protected final TextView contentView;
    protected final ImageView editView;

    public WeproProfileNormalHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.wepro_item_title);
        contentView = (TextView) itemView.findViewById(R.id.wepro_item_content);
        editView = (ImageView) itemView.findViewById(R.id.wepro_item_edit);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    // Photo id 0: only the link editor reads it.
                    edit(0);
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        titleView.setText(data.Title);
        // A null message shows as empty text.
        contentView.setText(TextUtils.isEmpty(data.Message) ? "" : data.Message);
        // Set on every bind, so a reused row does not keep the edit button of another user's
        // section.
        editView.setVisibility(isOwn() ? View.VISIBLE : View.GONE);
    }

    protected boolean isOwn() {
        // A section with no AccountID is never the user's own.
        return chat != null && chat.AccountID != null && chat.AccountID.equals(AppConfiguration.get().ACCOUNT_ID);
    }

    /**
     * Opens the editor of this section; photoId picks the link row for the link section.
     */
    protected void edit(int photoId) {
        WeproEditActivity.go(mActivity, style(), chat.FollowingID, chat.ID, photoId);
    }

    /**
     * Subclasses return their own section's style; the base holder edits the looking-for section.
     */
    protected int style() {
        return WeproEditActivity.STYLE_LOOKING;
    }

    @Override
    public void setTileWidth(int width) {
    }
}
