package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * What the list tiles share: a cover picture loaded from the item's signed file url, and the
 * face of an account (its picture, or its initials on its colour).
 */
class TileHelper {

    /**
     * A null view is ignored. An empty url clears the picture to a plain backLight background, so
     * a recycled view doesn't keep the old cover.
     */
    static void loadCover(ImageView imageView, String fileUrl, int width, int height) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(fileUrl)) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(imageView.getResources().getColor(R.color.backLight));
            return;
        }
        RequestCreator creator = Picasso.with(imageView.getContext()).load(TransferMgr.signUrl(fileUrl));
        // Resizes and crops only when both sizes are known; with either at 0 the picture loads at
        // its own size.
        if (width > 0 && height > 0) {
            creator.resize(width, height).centerCrop();
        }
        // A failed load shows grey.
        creator.error(R.color.grey).into(imageView);
    }

    static void loadFace(ImageView imageView, Long accountId, String firstName, String lastName) {
        if (imageView == null || accountId == null) {
            return;
        }
        // Ids may be negative; the absolute value gives both signs the same face and colour.
        long id = Math.abs(accountId);
        // Drawn at the view's fixed width, else at 40 dp.
        int size = imageView.getLayoutParams() != null && imageView.getLayoutParams().width > 0
                ? imageView.getLayoutParams().width : Util.dip2px(imageView.getContext(), 40);
        FaceLoader.load(imageView.getContext(), id, Util.getShortName(firstName, lastName),
                Util.getBackgroundColor(id), size, imageView);
    }

    static void setText(android.widget.TextView view, String text) {
        if (view == null) {
            return;
        }
        // Null shows as empty so a recycled view loses its old text.
        view.setText(text == null ? "" : text);
    }
}
