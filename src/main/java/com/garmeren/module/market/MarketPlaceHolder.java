/*
 * Binds one Chat to a marketplace tile showing a thumbnail, price, title and distance. Image chats
 * load their signed FileUrl through Picasso. Video chats whose PageUrl ends in .vod or .mp4 use a
 * ThumbLoader, which shows a cached .thumb file or starts a thread that grabs a frame with
 * MediaMetadataRetriever, saves it, and passes the bitmap to uiHandler for the main thread. The
 * loader field tracks the active thread; rebinding stops it, and its running flag keeps a stopped
 * loader from drawing into a reused view.
 */
package com.garmeren.module.market;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

public class MarketPlaceHolder extends BaseViewHolder<Chat> {
    private final ImageView themeView;
    private final TextView itemName;
    private final TextView tvPrice;
    private final TextView locationPosition;
    private Chat chat;
    private int width;
    private ThumbLoader loader;
    /**
     * One loader per bind; as a Thread it can be started only once.
     */
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        String mPath;
        /**
         * Cleared by triggerStop and checked before the bitmap is sent to the UI.
         */
        private boolean running = true;
        private MediaMetadataRetriever retriever;

        ThumbLoader(String pageUrl) {
            videoUrl = pageUrl;
        }

        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            String address = TransferMgr.signUrl(videoUrl);

            Bitmap bitmap = null;
            try {
                retriever.setDataSource(address, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }

            if (bitmap != null) {
                // Saved even if the loader was stopped, so a later bind of the same video finds
                // the cached .thumb file.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            // Clears the holder's reference only if no newer loader has replaced it.
            if (loader == this)
                loader = null;
        }

        /**
         * Only stops delivery to the view and releases the retriever; run still finishes and saves
         * any frame it got.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null)
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
        }

        private void load() {
            String m3u8 = Util.parseFileName(videoUrl);
            File dir = FileUtil.getDirectory("video");
            // The cache file is the parsed name of the video URL plus ".thumb", inside the "video"
            // directory.
            File thumbFile = new File(dir, m3u8 + ".thumb");
            if (!dir.exists())
                dir.mkdirs();
            if (thumbFile.exists()) {
                Picasso.with(mActivity).load(thumbFile).into(themeView);
            } else {
                mPath = thumbFile.getAbsolutePath();
                start();
                loader = this;
            }
        }
    }
    public MarketPlaceHolder(View itemView) {
        super(itemView);
        themeView = (ImageView) itemView.findViewById(R.id.theme_view);
        tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
        itemName = (TextView) itemView.findViewById(R.id.item_name);
        locationPosition = (TextView) itemView.findViewById(R.id.location_position);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mActivity,channel.ID,chat.ID);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A loader from a previous bind must not keep targeting this recycled view.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(this.chat.FileUrl)).into(themeView);
        } else if (!TextUtils.isEmpty(this.chat.PageUrl)
                && (this.chat.PageUrl.endsWith(".vod") || this.chat.PageUrl.endsWith(".mp4"))) {
            loader = new ThumbLoader(this.chat.PageUrl);
            loader.load();
        }else{
            // Otherwise a white drawable replaces whatever image the recycled view last showed.
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }

        if(!TextUtils.isEmpty(this.chat.CashPoints.toString())){
            // CashPoints is in cents, e.g. 1250 gives 12.5, formatted by ".00" as "12.50" and
            // shown as "$12.50"; 50 gives ".50" with no leading zero.
            float price = this.chat.CashPoints.intValue() / 100f;
            DecimalFormat df = new DecimalFormat(".00");
            String cashPrice = df.format(price);
            tvPrice.setText("$" + cashPrice);
        }
        itemName.setText(!TextUtils.isEmpty(this.chat.getTitle()) ? this.chat.getTitle() : "");
        // Distance from the app's current location is shown only for a valid chat location;
        // otherwise the unknown-planet string appears.
        if (Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            Double mDistance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
            locationPosition.setText(Util.convertDistance(mActivity,mDistance));
        }else{
            locationPosition.setText(mActivity.getString(R.string.unknow_planet));
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = width;
        themeView.getLayoutParams().width = width;
    }

    /**
     * Created with the no-argument constructor on the thread that builds the holder, so
     * handleMessage sets the bitmap on that thread's looper.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bm = (Bitmap) msg.obj;
            themeView.setImageBitmap(bm);
        }

    };
}
