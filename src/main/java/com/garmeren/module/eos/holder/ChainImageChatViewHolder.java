/*
 * Shows an image chat message whose Message holds JSON with an image URL, and tracks failed
 * submissions of that message. A failed PostStateEvent with the same text marks the item in the
 * "error_message" preferences under its CreateTime and shows a retry icon. bindData reads that
 * mark back so the icon survives recycling and restarts. Tapping the icon resends through
 * ChainUtil.sendChatComment and clears the mark on success. The holder registers on the event bus
 * in its constructor, so onDestroy must run to unregister it.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ChainImageChatViewHolder extends BaseViewHolder<Chat> {

    public ImageView imageView;
    private final ImageView ivFailedState;
    private Chat mData;

    private EosHotNewsBean eosHotNewsBean;

    public ChainImageChatViewHolder(View itemView) {
        super(itemView);
        EventBus.getBus().register(this);
        imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
        ivFailedState = (ImageView) itemView.findViewById(R.id.iv_failed_state);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image only when bindData parsed a bean with a non-empty URL; non-JSON
                // messages leave the bean null and taps do nothing.
                if(eosHotNewsBean != null){
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        SimplePlayActivity.play(mActivity, eosHotNewsBean.getImage_url());
                    }

                }
            }
        });

        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is hidden before resending and shown again only on failure. Without an
                // "onChain" extra or a non-empty tag_Action nothing is sent, and the icon stays
                // hidden.
                ivFailedState.setVisibility(View.GONE);
                if (mData != null) {
                    if (mData.hasExtraInfo("onChain")) {
                        if (!TextUtils.isEmpty(mData.tag_Action)) {
                            ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, mData.tag_Action, mData.Message, pvk, new StateCallback() {
                                @Override
                                public void callback(boolean state) {
                                    if (state) {
                                        // Removing the CreateTime key makes bindData hide the icon
                                        // the next time this item is bound.
                                        SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = sp.edit();
                                        edit.remove(mData.CreateTime + "");
                                        edit.commit();
                                    } else {
                                        ivFailedState.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    /**
     * Reloaded on every bind from the "eos_keys_"+APP store under "_user_pvk"+ACCOUNT_ID; it is an
     * empty string when absent.
     */
    private String pvk;

    @Override
    public void bindData(Chat chat) {
        mData = chat;
        PersistStorage sp = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        pvk = sp.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        SharedPreferences eql = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);

        // Any non-empty value stored under this item's CreateTime shows the retry icon.
        if (TextUtils.isEmpty(eql.getString(mData.CreateTime + "", ""))) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }

        // Holders are recycled, so the pending Picasso request is cancelled and the drawable
        // cleared first; otherwise a previous row's image could land here.
        eosHotNewsBean = null;
        Picasso.with(imageView.getContext()).cancelRequest(imageView);
        imageView.setImageDrawable(null);
        if (ChainUtil.isJson(chat.Message)) {

            eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                loadImage(eosHotNewsBean.getImage_url());
            }
        }
    }

    private void loadImage(String url) {
        Picasso picasso = Picasso.with(imageView.getContext());

        RequestCreator creator;
        // There are three source kinds. http(s) URLs are signed by TransferMgr.signUrl. An
        // all-digit string is treated as a StreamEntry id and loaded from its path. Anything else
        // is taken as a local file path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String signUrl = TransferMgr.signUrl(url);

            CLog.i("ImageUrl", signUrl);
            creator = picasso.load(signUrl);
        } else if (Util.validateNumber(url)) {
            long id = Long.parseLong(url);
            StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, id);
            creator = picasso.load(new File(streamEntry.path));
        } else {
            creator = picasso.load(new File(url));
        }
        com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // After a successful load the width wraps the image and the height is fixed at
                // 180dp, converted with dip2px.
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = Util.dip2px(itemView.getContext(), 180);
            }

            @Override
            public void onError() {

            }
        };
        // The check is case-insensitive; URLs ending in "jpg" keep the view's current scale type,
        // and all others switch it to CENTER_INSIDE.
        if (url.toLowerCase().endsWith("jpg")) {
            creator.into(imageView, callback);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            creator.into(imageView, callback);
        }

    }

    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        // Matching is by message text, so every bound holder with equal text is flagged; the mark
        // is stored under this item's CreateTime.
        if (!event.isSuccess && event.message.equals(mData.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);
            SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(mData.CreateTime + "", "error");
            edit.commit();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
