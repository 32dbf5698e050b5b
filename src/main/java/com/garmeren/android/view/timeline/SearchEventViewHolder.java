/*
 * Binds an Event to a search-result tile whose size, background and image source depend on a
 * numeric style fixed at construction. setTileWidth sizes the tile and its icon for that style and
 * records the width. bindData later uses that width as the image size when the icon's layout
 * params give no positive size, so sizing should come before binding. bindData chooses between a
 * generated face, a Picasso-loaded cover or host photo, a drawn default initial, or a hidden icon.
 * A tap either returns the event to a selecting screen or opens it.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class SearchEventViewHolder extends BaseViewHolder<Event> {
    /**
     * Tile width recorded by setTileWidth; it stays 0 until that is called.
     */
    private int width;
    /**
     * Style code from the constructor; setTileWidth and the cover-URL choice in bindData branch on
     * it.
     */
    private int style;
    private ImageView iconView;
    private TextView nameView;
    private View seperatorView;
    private View maskView;
    private Event event;


    public SearchEventViewHolder(View v, int style) {
        super(v);
        this.style = style;
        iconView = (ImageView) v.findViewById(R.id.icon);
        nameView = (TextView) v.findViewById(R.id.text);
        maskView = v.findViewById(R.id.mask_view);
        seperatorView = v.findViewById(R.id.separator);
    }

    @Override
    public void bindData(final Event ev) {
        this.event = ev;
        // An ID of 0 marks the fixed "new friends" entry, which shows a string resource and
        // bundled icon in place of event data.
        if (event.ID == 0) {
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        } else {
            // Width and height fall back to the tile width when the layout param is not positive,
            // as with MATCH_PARENT (-1), WRAP_CONTENT (-2) or 0.
            int imageWidth = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
            int imageheight = iconView.getLayoutParams().height > 0 ? iconView.getLayoutParams().height : width;
            if (style == -1) {
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }
            // Prefers the account name and falls back to the device name when the account name is
            // empty.
            nameView.setText(TextUtils.isEmpty(event.getAccountName()) ? event.DeviceName : event.getAccountName());
            if (event.isUserProfile()) {
                String name = event.DeviceName + event.getAccountName();
                // Math.abs makes a negative account ID produce the same face and colour as its
                // positive value, and the initial comes from the fallback name when the combined
                // name is empty.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), (TextUtils.isEmpty(name) ? "Augustine" : name).substring(0, 1),
                        Util.getBackgroundColor(Math.abs(event.AccountID)), imageWidth, iconView);
                iconView.setVisibility(View.VISIBLE);
            } else {
                String coverUrl;
                // Styles -1 and 0 use the cover image; 1, 2, 20 and -2 use the host photo; any
                // other style uses the cover and falls back to the host photo when the cover URL
                // is empty.
                if (style == -1 || style == 0) {
                    coverUrl = event.CoverUrl;
                } else if (style == 1 || style == 2 || style == 20 || style == -2) {
                    coverUrl = event.HostPhotoUrl;
                } else {
                    if (!TextUtils.isEmpty(event.CoverUrl)) {
                        coverUrl = event.CoverUrl;
                    } else {
                        coverUrl = event.HostPhotoUrl;
                    }
                }
                if (!TextUtils.isEmpty(coverUrl)) {
                    // The URL is signed through TransferMgr before loading, and the image is
                    // resized to the computed icon size and centred inside it.
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(coverUrl)).centerInside().resize(
                            imageWidth, imageheight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    // With no image URL, only a rounded image view shows a drawn initial on a
                    // random colour; any other image view is hidden.
                    if (iconView instanceof RoundedImageView) {
                        iconView.setVisibility(View.VISIBLE);
                        String faceName = event.DeviceName + event.FirstName;
                        Bitmap bitmap = Util.drawDefaultFace((TextUtils.isEmpty(faceName) ? "Augustine" : faceName).substring(0, 1), Util.getRandomColor());
                        iconView.setImageBitmap(bitmap);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // A new listener is set on each bind and holds the event passed in, so a recycled tile
        // acts on its current event and not a stale one.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selecting mode the event is posted as a SelectStyleEvent and the host
                // activity finishes; otherwise the event's screen is opened.
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectStyleEvent(ev));
                    mActivity.finish();
                } else {
                    ActivityHelper.goEvent(mActivity, event);
                }
            }
        };
        itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void setTileWidth(int tileWidth) {
        // The tile's width is set first; style -2 then overrides it with MATCH_PARENT while still
        // recording tileWidth for image sizing.
        itemView.getLayoutParams().width = tileWidth;
        width = tileWidth;
        if (style == -2) {
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (style == -1) {
            // A 22:9 banner; integer division truncates, so a 440-pixel tile gets height 180 and a
            // 100-pixel tile gets 40.
            int height = tileWidth * 9 / 22;
            itemView.getLayoutParams().height = height;
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = height;
        } else if (style == 1 || style == 17 || style == 15) {
            itemView.getLayoutParams().height = tileWidth;
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth;
            // Style 1 gets a random background; styles 17 and 15 keep the name visible over the
            // square image.
            if (style == 1) {
                itemView.setBackgroundColor(Util.getRandomColor());
            } else {
                nameView.setVisibility(View.VISIBLE);
            }
        } else if (style == 2 || style == 20) {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(Color.WHITE);
        } else if (style == 0) {
            // A 16:9 tile, e.g. 320 wide gives 180 high.
            itemView.getLayoutParams().height = tileWidth * 9 / 16;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 4) {
            // A 3:4 portrait tile, e.g. 300 wide gives 400 high, with the icon filling it.
            int height = tileWidth * 4 / 3;
            itemView.getLayoutParams().height = height;
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = height;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 16) {
            // The mask view is looked up by ID and may be absent from the inflated layout, so it
            // is sized and shown only when present.
            if (null != maskView) {
                maskView.getLayoutParams().height = tileWidth / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth / 3;
            itemView.getLayoutParams().height = tileWidth / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            // Any other style hides the name and shows a 16:9 icon that fills the tile.
            nameView.setVisibility(View.GONE);
            iconView.getLayoutParams().width = tileWidth;
            iconView.getLayoutParams().height = tileWidth * 9 / 16;
            itemView.getLayoutParams().height = tileWidth * 9 / 16;
        }
    }
}
