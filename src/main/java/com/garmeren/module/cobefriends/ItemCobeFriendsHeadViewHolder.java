package com.garmeren.module.cobefriends;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.text.DecimalFormat;

/**
 * The head of a cobe friend's page (a type 81, subtype 24 item): its picture made from its genes,
 * name and number, generation, star points and owner. The picture folds away once the page has
 * comments to show (hidePic).
 */
public class ItemCobeFriendsHeadViewHolder extends BaseViewHolder<Entry> {
    private final RecyclerView.Adapter listAdapter;
    private final Fragment fragment;
    private final ImageView picView;
    private final TextView titleView;
    private final TextView generationView;
    private final TextView pointView;
    private final ImageView ownerView;
    private final TextView ownerNameView;

    public ItemCobeFriendsHeadViewHolder(View itemView, RecyclerView.Adapter listAdapter, Fragment fragment) {
        super(itemView);
        this.listAdapter = listAdapter;
        this.fragment = fragment;
        picView = (ImageView) itemView.findViewById(R.id.cobe_pic);
        titleView = (TextView) itemView.findViewById(R.id.cobe_title);
        generationView = (TextView) itemView.findViewById(R.id.cobe_generation);
        pointView = (TextView) itemView.findViewById(R.id.cobe_points);
        ownerView = (ImageView) itemView.findViewById(R.id.cobe_owner_face);
        ownerNameView = (TextView) itemView.findViewById(R.id.cobe_owner_name);
    }

    @Override
    public void bindData(Entry entry) {
        // Only Chat entries carry the cobe fields; any other entry leaves every view as it was.
        if (!(entry instanceof Chat)) {
            return;
        }
        Chat cobe = (Chat) entry;
        // Without a "gene" extra the picture is left as it was.
        if (cobe.hasExtraInfo("gene")) {
            // Radius serves as the generation (shown below); whether it is 0 is handed to
            // composeZodiac.
            picView.setImageBitmap(ImageUtil.composeZodiac(mActivity, cobe.SubType, cobe.Radius == 0d,
                    cobe.getExtraInfo("gene"), cobe.getExtraInfo("xgene"), true));
        }
        titleView.setText(cobe.Title + " #" + cobe.ID);
        // The "0" pattern prints a whole number with the default half-even rounding: 3.0 shows
        // "3", 2.5 shows "2".
        generationView.setText(mActivity.getString(R.string.generation) + " " + new DecimalFormat("0").format(cobe.Radius));
        pointView.setText(mActivity.getString(R.string.the_star_point) + " " + cobe.Points);
        ownerNameView.setText(TextUtils.isEmpty(cobe.getAccountName()) ? "" : cobe.getAccountName());
        // The face is looked up by the absolute account id, while the background colour takes the
        // signed id. The size is 40dp in pixels.
        FaceLoader.load(mActivity, Math.abs(cobe.AccountID), Util.getShortName(cobe.m_FirstName, cobe.m_LastName),
                Util.getBackgroundColor(cobe.AccountID), Util.dip2px(mActivity, 40), ownerView);
    }

    /**
     * Folds the picture away so the comments under the head come into view.
     */
    public void hidePic() {
        // bindData never makes the picture visible again, so once hidden it stays hidden for this
        // holder.
        if (picView.getVisibility() != View.GONE) {
            picView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
