/*
 * Binds an Event to a grid or list tile whose layout is chosen by the style integer given at
 * construction. setTileWidth sizes the tile and icon from the width and style, and stores that
 * width, which bindData later uses as the resize size when the icon's layout params have no
 * positive size. bindData picks the label text, the optional extra label and the icon source: a
 * generated face, a remote image loaded from a signed URL, or a drawn default letter. It then
 * attaches a click listener that either posts a selection and finishes the activity, opens
 * ContainerActivity, or opens the event.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class MapEventViewHolder extends BaseViewHolder<Event> {
    private ImageView iconView;
    private TextView nameView;
    private Event event;
    /**
     * Selects both the sizing branch in setTileWidth and the image source in bindData; -2, -1, 0,
     * 1, 2, 4, 15, 16, 17 and 20 have sizing branches of their own, and any other value falls to
     * the default 16:9 branch.
     */
    private int style;
    /**
     * Stays 0 until setTileWidth runs; bindData reads it only when the icon's layout params lack a
     * positive width or height, so binding before sizing falls back to 0.
     */
    private int width;
    private View maskView;
    private TextView moreView;

    public MapEventViewHolder(View v, int style) {
        super(v);
        this.style = style;
        iconView = (ImageView) v.findViewById(R.id.icon);
        nameView = (TextView) v.findViewById(R.id.text);
        maskView = v.findViewById(R.id.mask_view);
        moreView = (TextView) v.findViewById(R.id.tv_more);
    }

    @Override
    public void bindData(final Event item) {
        event = item;
        // An event whose ID is 0 becomes the fixed new-friends tile, with a string and icon from
        // resources, and skips all URL and style logic; the click listener below is still
        // attached.
        if (event != null && event.ID != null && event.ID == 0) {
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        } else {
            // Target size is the icon's own layout size when positive, otherwise the stored tile
            // width for both sides, e.g. a WRAP_CONTENT icon (a negative param) on a 300-wide tile
            // resizes to 300x300.
            int defWidth = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
            int defHeight = iconView.getLayoutParams().height > 0 ? iconView.getLayoutParams().height : width;
            if (style == -1) {
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }
            // Without a configured domain the label prefers DeviceName over the account name; with
            // one it shows FirstName.
            if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                nameView.setText(!TextUtils.isEmpty(event.DeviceName) ? event.DeviceName : event.getAccountName());
            } else {
                nameView.setText(event.FirstName);
            }
            // A StartUp value of 45 shows Info in the extra label and also changes the click route
            // below; the else branch must hide the label again because holders are reused across
            // items.
            if (event.StartUp == 45) {
                moreView.setVisibility(View.VISIBLE);
                moreView.setText(event.Info);
            } else {
                moreView.setVisibility(View.GONE);
            }

            // Profile entries get a letter avatar whose id and color both come from the absolute
            // AccountID; the letter is the first character of the joined names, or "U" when that
            // string is empty.
            if (event.isUserProfile()) {
                String name = event.DeviceName + event.FirstName + event.LastName;
                name = !TextUtils.isEmpty(name) ? name.substring(0, 1) : "U";
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), name, Util.getBackgroundColor(Math.abs(event.AccountID)), defWidth, iconView);
                iconView.setVisibility(View.VISIBLE);
            } else {
                String url = "";
                // Styles -1 and 0 use CoverUrl, styles 1, 2, 20 and -2 use HostPhotoUrl, and any
                // other style prefers CoverUrl and falls back to HostPhotoUrl.
                if (style == -1 || style == 0) {
                    url = event.CoverUrl;
                } else if (style == 1 || style == 2 || style == 20 || style == -2) {
                    url = event.HostPhotoUrl;
                } else {
                    if (!TextUtils.isEmpty(event.CoverUrl))
                        url = event.CoverUrl;
                    else
                        url = event.HostPhotoUrl;
                }
                if (!TextUtils.isEmpty(url)) {
                    // The URL is signed by TransferMgr before loading, and centerInside with
                    // resize fits the whole image inside defWidth by defHeight.
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).centerInside().resize(defWidth, defHeight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    // With no URL, only a rounded icon gets a drawn default face (first letter on
                    // a random color); a plain icon is hidden instead.
                    if (iconView instanceof RoundedImageView) {
                        iconView.setVisibility(View.VISIBLE);
                        String fixedName = event.DeviceName + event.FirstName;
                        fixedName = !TextUtils.isEmpty(fixedName) ? fixedName.substring(0, 1) : "U";
                        Bitmap bitmap = Util.drawDefaultFace(fixedName, Util.getRandomColor());
                        iconView.setImageBitmap(bitmap);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }
            }
        }


        // Built on every bind so it captures the current item; selection mode is checked first,
        // and both early branches return before the default goEvent navigation.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectStyleEvent(item));
                    mActivity.finish();
                    return;
                }

                if (event.StartUp == 45) {
                    ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_IBAACN_COIN_DETAILS, event.ID, event.Info);
                    return;
                }
                ActivityHelper.goEvent(mActivity, event);
            }
        };
        itemView.setOnClickListener(clickListener);


    }

    /**
     * Integer division sets every ratio: a 320-pixel width gives 320*9/22 = 130 for style -1,
     * 320*9/16 = 180 for style 0 and the default, 320*4/3 = 426 for style 4, and 320/3 = 106 for
     * style 16.
     */
    @Override
    public void setTileWidth(int width) {
        // Applied before the branches, so every style except -2 keeps the passed width; style -2
        // then widens the tile to MATCH_PARENT for list rows.
        itemView.getLayoutParams().width = width;
        this.width = width;

        if (style == -2) {//列表
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (style == -1) {
            itemView.getLayoutParams().height = width * 9 / 22;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / 22;
        } else if (style == 1 || style == 17 || style == 15) {//一列正方形
            itemView.getLayoutParams().height = width;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width;
            // Style 1 gets a new random background on each sizing call, while 15 and 17 keep the
            // name label shown.
            if (style == 1) {
                itemView.setBackgroundColor(Util.getRandomColor());
            } else {
                nameView.setVisibility(View.VISIBLE);
            }
        } else if (style == 2 || style == 20) {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(Color.WHITE);
        } else if (style == 0) {// 一行单个 9:16
            itemView.getLayoutParams().height = width * 9 / 16;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 4) {//一列长方形
            itemView.getLayoutParams().height = width * 4 / 3;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 4 / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 16) {
            if (maskView != null) {
                maskView.getLayoutParams().height = width / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width / 3;
            itemView.getLayoutParams().height = width / 3;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {//独占一行 16:9
            nameView.setVisibility(View.GONE);
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width * 9 / 16;
            itemView.getLayoutParams().height = width * 9 / 16;
        }
    }

}
