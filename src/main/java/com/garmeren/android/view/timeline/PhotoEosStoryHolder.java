/*
 * Renders one timeline row for a Chat whose Message holds JSON: image and video links are pulled
 * from it and laid out in a one- to four-tile grid sized by setTileWidth. Image tiles load through
 * Glide; video tiles get a frame from a ThumbLoader thread, which reuses a cached thumbnail file
 * if one exists and otherwise extracts a frame from the video in the background, saves it and
 * posts it back to the main thread. youtu.be links are first resolved through YoutubeUtil. Each
 * bind also looks up the sender's profile asynchronously and copies its names onto that Chat,
 * which the click handler later passes on.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A timeline row holder. setTileWidth must run before bindData, because every tile size is derived
 * from tileWidth and coverHeight.
 */
public class PhotoEosStoryHolder extends BaseViewHolder<Chat> {
    /**
     * Container that receives the inflated one-, two-, three- or four-tile layout on each bind.
     */
    private final LinearLayout llViewLayout;
    /**
     * The Chat of the current bind. It is read by the click listener, by loadPhoto and by every
     * new ThumbLoader, which records it as its owner.
     */
    private Chat chat;
    /**
     * Set together by setTileWidth: width and tileWidth hold the tile width, and coverHeight is
     * set equal to it, so the row is square.
     */
    private int width,coverHeight,tileWidth;
    /**
     * At most one background frame extractor is tracked per holder; starting a new one stops the
     * one held here first if it was built for an earlier bind.
     */
    private ThumbLoader loader;
    /**
     * Profile found by the most recent lookup that succeeded. It is reset to null at the start of
     * each bind.
     */
    private Event mProfile;
    /**
     * Parsed form of the current Chat's Message, kept so the asynchronous tile callbacks can tell
     * image links from video links.
     */
    private EosHotNewsBean eosHotNewsBean;

    /**
     * Finds the grid container once and installs a click listener that reads the chat field when
     * clicked, so it always acts on the Chat bound at that moment.
     */
    public PhotoEosStoryHolder(View itemView) {
        super(itemView);
        llViewLayout = (LinearLayout) itemView.findViewById(R.id.ll_view_layout);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens before the first bind, while chat is null, or for a Chat whose
                // Type is 404.
                if (chat != null && chat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, chat);
                }
            }
        });
    }

    /**
     * Clears and rebuilds the grid at once, then starts a two-step profile lookup: an account ID
     * from the chain by last name, then the profile for that ID. Both steps finish asynchronously.
     */
    @Override
    public void bindData(Chat chat) {
        // The chat field is swapped before the profile lookup; a lookup still running from an
        // earlier bind writes only into the Chat it was started for.
        this.chat=chat;
        final Chat boundChat = chat;
        loadPhoto();
        // mProfile is cleared on every bind, so a recycled holder looks up the new Chat's profile.
        mProfile = null;
        // Because of the reset just above, this test always passes, so the lookup runs on every
        // bind.
        if (mProfile == null) {
            // The lookup key is the Chat's current m_LastName. A successful earlier lookup may
            // already have replaced that name with the profile's LastName on the same Chat.
            ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, this.chat.m_LastName, new IDCallback() {
                @Override
                public void callback(boolean success, String AccountID, String m_LastName) {
                    // Only a non-empty ID that passes Util.isLong reaches Long.valueOf. On any
                    // other result the lookup ends silently and the Chat keeps its current names.
                    if (success && !TextUtils.isEmpty(AccountID) && Util.isLong(AccountID)) {
                        UserProxy.getInstance().getProfile(Long.valueOf(AccountID), new EventCallback() {
                            @Override
                            public void callback(Event event) {
                                // The profile callback may arrive on another thread. The field
                                // writes are moved to the UI thread so they are ordered with binds
                                // and clicks.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Nothing is written unless ret is 1 and an Event came
                                        // back.
                                        if (ret == 1) {
                                            if (event != null) {
                                                mProfile = event;
                                                // Copies the resolved identity onto the looked-up Chat
                                                // so that later reads, such as the item page opened
                                                // on click, see the account's names.
                                                boundChat.AccountID = event.getAccountId();
                                                boundChat.m_LastName = event.LastName;
                                                boundChat.m_FirstName = event.FirstName;
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds the tile list from the parsed message and lays it out by count. Each tile is filled
     * either directly by Glide or by a ThumbLoader, some of them only after a youtu.be link is
     * resolved.
     */
    private void loadPhoto(){
        // The grid is cleared first, so a recycled row never keeps showing the views from its
        // previous bind.
        llViewLayout.removeAllViews();
        // A Message that is not JSON leaves the grid empty after the clear above.
        if (ChainUtil.isJson(chat.Message)) {
            eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
            List<String> list=new ArrayList<>();
            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().length() > 0) {
                // Comma-separated values become several tiles. For example, image_url
                // "a.jpg,b.jpg" adds two entries, and a single value without a comma adds one
                // entry.
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    list.addAll(Arrays.asList(eosHotNewsBean.getImage_url().split(",")));
                }else {
                    list.add(eosHotNewsBean.getImage_url());
                }
            }
            // Video links are appended after all image links, so the list index, which picks the
            // tile, places images first. For example, image_url "a.jpg,b.jpg" and video_url
            // "v.mp4" give three entries, and v.mp4 lands in the third tile.
            if (eosHotNewsBean.getVideo_url() != null && eosHotNewsBean.getVideo_url().length() > 0) {
                if (eosHotNewsBean.getVideo_url().contains(",")) {
                    list.addAll(Arrays.asList(eosHotNewsBean.getVideo_url().split(",")));
                }else {
                    list.add(eosHotNewsBean.getVideo_url());
                }
            }
            // Only one to four URLs are drawn. With zero or more than four nothing matches, and
            // the grid stays empty.
            if (list.size()>0) {
                // The entry count picks the layout, and within each layout the list index picks
                // the tile.
                switch (list.size()) {
                    case 1: {
                        llViewLayout.removeAllViews();
                        // Inflated without a parent. The size is given instead when it is added to
                        // llViewLayout below.
                        View view = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                        RoundedImageView roundImgSimple = (RoundedImageView) view.findViewById(R.id.round_img_simple);
                        // An entry counts as an image when the raw image_url string contains it as
                        // a substring. Any other entry is treated as a video.
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(list.get(0))) {
                            Glide.with(mActivity).load(list.get(0)).centerCrop().error(R.mipmap.shadow).override(tileWidth, coverHeight).into(roundImgSimple);
                        }else if (list.get(0).startsWith("https://youtu.be/")) {
                            // The callback is moved to the UI thread, so the ThumbLoader and its
                            // Handler are created there.
                            YoutubeUtil.extractUrl(mActivity, list.get(0), new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When ret is 1, the resolved result is used as the
                                            // frame source. Otherwise the original youtu.be link
                                            // is handed to ThumbLoader as it is.
                                            if (ret == 1) {
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight);
                                                loader.load();
                                            }else {
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(list.get(0), roundImgSimple, tileWidth, coverHeight);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        }else {
                            // Any other video link goes straight to ThumbLoader. Stopping the
                            // tracked loader first has an effect only if that loader was built for
                            // a different Chat; see triggerStop.
                            if (loader != null) {
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(list.get(0), roundImgSimple, tileWidth, coverHeight);
                            loader.load();
                        }
                        // The inflated layout always fills tileWidth by coverHeight. The
                        // individual tiles are requested at fractions of that size.
                        llViewLayout.addView(view, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    }
                    case 2: {
                        llViewLayout.removeAllViews();
                        View view = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                        RoundedImageView roundImgOne = (RoundedImageView) view.findViewById(R.id.round_img_one);
                        RoundedImageView roundImgTwo = (RoundedImageView) view.findViewById(R.id.round_img_two);
                        // Index 0 fills the first half and index 1 the second, each requested at
                        // half width and full height. With tileWidth 600 that is 300 by 600.
                        for (int i = 0; i < list.size(); i++) {
                            String url = list.get(i);
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                                // Glide is keyed on the image view's context here, while the other
                                // layouts use mActivity.
                                Glide.with(roundImgOne.getContext()).load(url).centerCrop().error(R.mipmap.shadow).override(tileWidth / 2, coverHeight).into(i == 0 ? roundImgOne : roundImgTwo);
                            }else if (url.startsWith("https://youtu.be/")) {
                                // Copied into a final local so the asynchronous callback still
                                // knows which tile it fills after the loop has moved on.
                                final int finalPosition = i;
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    // Only one loader is tracked; a second video in
                                                    // the same row leaves the first extraction
                                                    // running.
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(result, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                    loader.load();
                                                }else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(url, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                    loader.load();
                                                }

                                            }
                                        });
                                    }
                                });
                            }else {

                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                // Stops the tracked loader before replacing it with one for this
                                // tile. Two plain video links in one row are both from the current
                                // Chat, so the first one keeps running.
                                loader = new ThumbLoader(url, i == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                loader.load();
                            }
                        }

                        // The two-tile layout is added at the same square size as every other
                        // count.
                        llViewLayout.addView(view, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    }
                    case 3: {
                        llViewLayout.removeAllViews();
                        View view = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                        RoundedImageView roundImgageSimple = (RoundedImageView) view.findViewById(R.id.round_image_simple);
                        RoundedImageView roundImgageDouble = (RoundedImageView) view.findViewById(R.id.round_image_double);
                        RoundedImageView roundImgageTriple = (RoundedImageView) view.findViewById(R.id.round_image_triple);
                        for (int i = 0; i < list.size(); i++) {
                            String url = list.get(i);
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                                // One request object is configured and then directed to the tile
                                // chosen by its index.
                                DrawableTypeRequest<String> drawableTypeRequest = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                                drawableTypeRequest.load(url).centerCrop().error(R.mipmap.shadow);
                                // In the three-tile layout, index 0 is half width by full height,
                                // and indexes 1 and 2 are half width by half height. With
                                // tileWidth 600 these are 300 by 600 and 300 by 300.
                                if (i == 0) {
                                    drawableTypeRequest.override(tileWidth / 2, coverHeight);
                                    drawableTypeRequest.into(roundImgageSimple);
                                }else if (i == 1) {
                                    drawableTypeRequest.override(tileWidth / 2, coverHeight / 2);
                                    drawableTypeRequest.into(roundImgageDouble);
                                }else if (i == 2) {
                                    drawableTypeRequest.override(tileWidth / 2, coverHeight / 2);
                                    drawableTypeRequest.into(roundImgageTriple);
                                }
                            }else if (url.startsWith("https://youtu.be/")) {
                                // The index is captured because the three target views differ in
                                // size, and the callback must pick both the view and its size.
                                final int finalPosition = i;
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // These size choices match the image branch above:
                                                    // full height for index 0, half height for the other
                                                    // two.
                                                    if (finalPosition == 0) {
                                                        loader = new ThumbLoader(result, roundImgageSimple, tileWidth / 2, coverHeight);
                                                    }else if (finalPosition == 1){
                                                        loader = new ThumbLoader(result, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                    }else {
                                                        loader = new ThumbLoader(result, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                }else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalPosition == 0) {
                                                        loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                                                    }else if (finalPosition == 1){
                                                        loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                    }else {
                                                        loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            }else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                // Plain video links follow the same index-to-tile and
                                // index-to-size mapping as images and resolved links.
                                if (i == 0) {
                                    loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                                }else if (i == 1){
                                    loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                }else {
                                    loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                }
                                loader.load();
                            }
                        }
                        // Once added, the row's size stays fixed however many tiles actually
                        // receive a picture.
                        llViewLayout.addView(view, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    }
                    case 4: {
                        llViewLayout.removeAllViews();
                        View view = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                        RoundedImageView roundImageSimple = (RoundedImageView) view.findViewById(R.id.round_image_simple);
                        RoundedImageView roundImageDouble = (RoundedImageView) view.findViewById(R.id.round_image_double);
                        RoundedImageView imageTriple = (RoundedImageView) view.findViewById(R.id.round_image_triple);
                        RoundedImageView imageQuartic = (RoundedImageView) view.findViewById(R.id.round_image_quartic);
                        for (int i = 0; i < list.size(); i++) {
                            String url = list.get(i);
                            // Same substring test as in the other layouts. An entry that appears
                            // in image_url is loaded by Glide and not by a frame extractor.
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                                DrawableTypeRequest<String> drawableTypeRequest = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                                drawableTypeRequest.load(url).centerCrop().error(R.mipmap.shadow);
                                // In the four-tile layout every image is requested at a quarter of
                                // the row, half width by half height, which is 300 by 300 for
                                // tileWidth 600.
                                drawableTypeRequest.override(tileWidth / 2, coverHeight / 2);
                                if (i == 0) {
                                    drawableTypeRequest.into(roundImageSimple);
                                }else if (i == 1){
                                    drawableTypeRequest.into(roundImageDouble);
                                }else if (i == 2) {
                                    drawableTypeRequest.into(imageTriple);
                                }else {
                                    drawableTypeRequest.into(imageQuartic);
                                }
                            }else if (url.startsWith("https://youtu.be/")) {
                                final int finalPosition = i;
                                // Final copies of the last two views, for use inside the anonymous
                                // callback below.
                                final RoundedImageView finalImageTriple = imageTriple;
                                final RoundedImageView finalImageQuartic = imageQuartic;
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // For video tiles at index 0, the four-tile case
                                                    // asks ThumbLoader for full coverHeight, while the
                                                    // image branch of this case uses half height for
                                                    // every index.
                                                    if (finalPosition == 0) {
                                                        loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                    }else if (finalPosition == 1){
                                                        loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                    }else if (finalPosition == 2) {
                                                        loader = new ThumbLoader(result, finalImageTriple, tileWidth / 2, coverHeight / 2);
                                                    }else {
                                                        loader = new ThumbLoader(result, finalImageQuartic, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                }else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalPosition == 0) {
                                                        loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                                    }else if (finalPosition == 1){
                                                        loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                    }else if (finalPosition == 2) {
                                                        loader = new ThumbLoader(url, finalImageTriple, tileWidth / 2, coverHeight / 2);
                                                    }else{
                                                        loader = new ThumbLoader(url, finalImageQuartic, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            }else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                if (i == 0) {
                                    // The same index-to-size mapping as the resolved-link branch
                                    // above, applied to plain video links.
                                    loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                }else if (i == 1){
                                    loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                }else if (i == 2) {
                                    loader = new ThumbLoader(url, imageTriple, tileWidth / 2, coverHeight / 2);
                                }else {
                                    loader = new ThumbLoader(url, imageQuartic, tileWidth / 2, coverHeight / 2);
                                }
                                loader.load();
                            }
                        }
                        llViewLayout.addView(view, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Worker thread that pulls one frame from a video URL, writes it to a thumbnail file and shows
     * it on its ImageView. load decides whether the thread is started at all, and it must run
     * before start, because it sets mPath.
     */
    private class ThumbLoader extends Thread {

        /**
         * Checked after extraction. When false, the frame is still saved to disk but is not
         * displayed.
         */
        private boolean running = true;
        /**
         * Created inside run on the worker thread. triggerStop may release it from the UI thread
         * while a fetch is still under way.
         */
        private MediaMetadataRetriever retriever;
        private final String videoUrl;
        private final ImageView imageView;
        private final int width, height;
        /**
         * Takes the holder's chat at construction, which is how triggerStop tells a loader of the
         * current bind from a stale one.
         */
        private final Chat bindChat = chat;
        /**
         * Absolute path of the thumbnail file, set by load just before start and read by run when
         * it saves the frame.
         */
        String mPath;

        ThumbLoader(String videoUrl, ImageView imageView, int width, int height) {
            this.videoUrl = videoUrl;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        /**
         * Runs on the worker thread: it opens the signed URL, takes one frame, always releases the
         * retriever, then caches and optionally shows the frame.
         */
        public void run() {
            Bitmap bitmap = null;
            this.retriever = new MediaMetadataRetriever();
            // The URL is passed through TransferMgr.signUrl before use. The unsigned videoUrl
            // stays the basis of the cache file name in load.
            String signedUrl = TransferMgr.signUrl(videoUrl);
            try {
                // The data source is opened with an empty header map. Any failure, including a
                // release from triggerStop during the fetch, is caught here and leaves bitmap
                // null.
                this.retriever.setDataSource(signedUrl, new HashMap());
                bitmap = this.retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release happens whether or not extraction succeeded. A second release after
                // triggerStop is swallowed by the empty catch.
                try {
                    this.retriever.release();
                } catch (Exception runtimeException) {
                }
            }
            // The file is written before the running check, so a stopped loader still fills the
            // cache for the next bind of the same URL.
            if (bitmap != null) {
                FileUtil.saveBitmap(bitmap, new File(mPath));

                // The Bitmap travels in the Message object to uiHandler, because views may only be
                // touched on the main thread.
                if (this.running){
                    Message msg = this.uiHandler.obtainMessage(0, bitmap);
                    this.uiHandler.sendMessage(msg);
                }
            }
            // Runs on the worker thread when extraction ends, whether or not a frame was found. It
            // clears the holder's tracked loader, whichever loader that is at that moment.
            loader = null;
        }

        /**
         * Built without an explicit Looper while the ThumbLoader is constructed, which happens on
         * the UI thread, so handleMessage runs on the main thread.
         */
        private Handler uiHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                imageView.setImageBitmap(bitmap);
            }
        };

        /**
         * Sets the stop flag and releases the retriever at once, which breaks off a blocking fetch
         * still under way. A loader built for the Chat that is still bound is left running, so
         * every tile of one row gets its frame.
         */
        private void triggerStop() {
            // The owner check compares references to the Chat held by the holder now.
            if (bindChat == chat) {
                return;
            }
            this.running = false;
            if (retriever != null)
                try {
                    this.retriever.release();
                } catch (Exception ignored) {
                }
        }

        // Shows the cached thumbnail if present, otherwise extracts a frame in the background.
        private void load() {
            // The cache file is named from videoUrl, in the "video" directory, with a ".thumb"
            // suffix. The same URL therefore always maps to the same file.
            String name = Util.parseFileName(videoUrl);
            File videoDir = FileUtil.getDirectory("video");
            File theFile = new File(videoDir, name + ".thumb");

            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }

            // A cached thumbnail is loaded by Glide at this loader's tile size, and no thread is
            // started in that case.
            if (theFile.exists()) {
                Glide.with(imageView.getContext())
                        .load(theFile)
                        .centerCrop()
                        .override(width, height)
                        .error(R.mipmap.shadow)
                        .into(imageView);
            } else {
                // Must be set before start, because run saves the frame to this path.
                mPath = theFile.getAbsolutePath();

                // Starts the worker thread that runs run.
                start();

                // Stores this loader so a later bind can stop it. The line is reached only
                // when extraction has really started.
                loader = this;
            }
        }
    }

    /**
     * Left empty; this holder shows only Chat data.
     */
    @Override
    public void bindDates(List<Entry> entries) {

    }

    /**
     * Forces the whole item to a square of the given width and sets the sizes that loadPhoto
     * divides into tiles.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        this.width = tileWidth;

        // Changes the existing layout params in place. This assumes the item view already has
        // layout params.
        itemView.getLayoutParams().width = width;
        itemView.getLayoutParams().height = width;

        this.tileWidth = tileWidth;
        // The cover height equals the width, so for a tileWidth of 600 every layout is 600 by 600,
        // split into 300-pixel halves or quarters.
        this.coverHeight = width;
    }

}
