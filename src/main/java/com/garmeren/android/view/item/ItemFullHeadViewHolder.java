package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * The top of an item's page: who posted it (face and name; a tap opens the profile) and when, its
 * title and text, and its picture across the page. A tap on the picture shows it large, or plays
 * the item's video when it has one.
 */
public class ItemFullHeadViewHolder extends BaseViewHolder<Entry> {
    protected Entry item;
    protected final ImageView iconView;
    protected final TextView nameView;
    protected final TextView timeView;
    protected final TextView titleView;
    protected final TextView messageView;
    protected final ImageView imageView;
    protected final View playView;

    public ItemFullHeadViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.user_icon_view);
        nameView = itemView.findViewById(R.id.user_name_view);
        timeView = itemView.findViewById(R.id.time_view);
        titleView = itemView.findViewById(R.id.title_view);
        messageView = itemView.findViewById(R.id.message_view);
        imageView = itemView.findViewById(R.id.image_view);
        playView = itemView.findViewById(R.id.play_view);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null && mActivity != null) {
                    ActivityHelper.goProfile(mActivity, Math.abs(item.getAccountId()));
                }
            }
        });
        View.OnClickListener media = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMedia();
            }
        };
        imageView.setOnClickListener(media);
        playView.setOnClickListener(media);
    }

    protected String pictureUrl() {
        if (item instanceof Chat) {
            return ((Chat) item).FileUrl;
        } else if (item instanceof Photo) {
            return ((Photo) item).Url;
        }
        return null;
    }

    protected String videoUrl() {
        if (item instanceof Chat) {
            String page = ((Chat) item).PageUrl;
            if (!TextUtils.isEmpty(page) && (page.endsWith(".mp4") || page.endsWith(".m3u8") || page.endsWith(".vod"))) {
                return page;
            }
        }
        return null;
    }

    protected void openMedia() {
        if (!TextUtils.isEmpty(videoUrl())) {
            ContainerActivity.go(itemView.getContext(), ContainerActivity.FRAGMENT_VIDEO, TransferMgr.signUrl(videoUrl()));
        } else if (!TextUtils.isEmpty(pictureUrl())) {
            ContainerActivity.go(itemView.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(pictureUrl()));
        }
    }

    @Override
    public void bindData(Entry data) {
        item = data;
        String first = null;
        String last = null;
        String message = null;
        if (data instanceof Chat) {
            Chat chat = (Chat) data;
            first = chat.m_FirstName;
            last = chat.m_LastName;
            message = chat.Message;
            nameView.setText(chat.getAccountName());
        } else if (data instanceof Photo) {
            Photo photo = (Photo) data;
            first = photo.m_FirstName;
            last = photo.m_LastName;
            message = photo.Description;
            nameView.setText(((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        }
        long account = data.getAccountId() == null ? 0 : Math.abs(data.getAccountId());
        FaceLoader.load(iconView.getContext(), account, Util.getShortName(first, last),
                Util.getBackgroundColor(account), iconView.getLayoutParams().width, iconView);
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), data.getTime()));
        titleView.setText(data.getTitle());
        titleView.setVisibility(TextUtils.isEmpty(data.getTitle()) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        String picture = pictureUrl();
        if (TextUtils.isEmpty(picture)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            int width = itemView.getResources().getDisplayMetrics().widthPixels;
            Picasso.with(imageView.getContext()).load(TransferMgr.signUrl(picture)).resize(width, 0)
                    .onlyScaleDown().error(R.mipmap.photolib_white).into(imageView);
        }
        playView.setVisibility(TextUtils.isEmpty(videoUrl()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
