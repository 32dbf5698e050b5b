/*
 * Renders a video chat item. bindData parses the JSON message, shows the duration and starts a
 * VideoThumbLoader. The loader's callbacks hand a bitmap or a thumbnail file to uiHandler, which
 * draws it into the cover view. Tapping the item plays video_url through SimplePlayActivity.
 * Failure handling uses the "error_message" preferences keyed by CreateTime: whenSubmitState
 * writes an entry when a post fails, bindData shows the icon when an entry exists, and a
 * successful resend removes it. The bus registration in the constructor pairs with onDestroy.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChainVideoChatViewHolder extends BaseViewHolder<Chat> {
    private final ImageView ivFailedState;
    public TextView durationView;
    private ImageView videoCoverView;
    private VideoThumbLoader loader;
    private Chat mData;
    private String pvk;
    private EosHotNewsBean eosHotNewsBean;
    /**
     * what 0 carries a Bitmap that is set directly. what 1 carries a File that Picasso loads,
     * resizes to the cover view's layout size and center-crops.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (0 == msg.what) {
                Bitmap bitmap = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bitmap);
            } else if (1 == msg.what) {
                File cover = (File) msg.obj;
                Picasso.with(itemView.getContext()).load(cover)
                        .resize(videoCoverView.getLayoutParams().width, videoCoverView.getLayoutParams().height).centerCrop()
                        .into(videoCoverView);
            }
        }
    };

    public ChainVideoChatViewHolder(View itemView) {
        super(itemView);
        EventBus.getBus().register(this);
        ImageView playView = itemView.findViewById(R.id.video_play_btn);
        videoCoverView = itemView.findViewById(R.id.video_content_view);
        durationView = itemView.findViewById(R.id.duration_view);
        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a parsed bean or a non-empty URL, a tap does nothing.
                if (null != eosHotNewsBean && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    SimplePlayActivity.play(mActivity, eosHotNewsBean.getVideo_url());
                }
            }
        });
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivFailedState.setVisibility(View.GONE);
                // A resend needs the "onChain" extra and a non-empty tag_Action; otherwise the
                // icon stays hidden after the tap.
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, mData.tag_Action, mData.Message, pvk, new StateCallback() {
                        @Override
                        public void callback(boolean isSuccess) {
                            if (!isSuccess) {
                                ivFailedState.setVisibility(View.VISIBLE);
                            } else {
                                // Deleting the CreateTime entry keeps bindData from showing the
                                // failure icon for this chat again.
                                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.remove(mData.CreateTime + "");
                                edit.commit();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindData(Chat object) {
        mData = object;
        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        // The key is read per APP and ACCOUNT_ID and defaults to ""; only the resend in the
        // failure-icon listener uses it.
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        String error = sharedPreferences.getString(mData.CreateTime + "", "");
        if (TextUtils.isEmpty(error)) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }
        // Only JSON messages update the bean, the duration text and the cover.
        if (ChainUtil.isJson(object.Message)) {
            eosHotNewsBean = new Gson().fromJson(object.Message, EosHotNewsBean.class);
            // Stops the loader from an earlier bind before a new one starts, so a thumbnail load
            // for a previous chat is halted.
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            // A duration of zero or less leaves durationView's text as it was.
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            String videoUrl;
            // URLs starting with "http" (which includes "https") are passed through
            // TransferMgr.signUrl; any other value is used unchanged.
            if (eosHotNewsBean.getVideo_url().startsWith("http")) {
                videoUrl = TransferMgr.signUrl(eosHotNewsBean.getVideo_url());
            } else {
                videoUrl = eosHotNewsBean.getVideo_url();
            }
            new VideoThumbLoader(videoUrl, new VideoThumbLoader.LoadCallback() {
                @Override
                public void initial(VideoThumbLoader l) {
                    // Keeps the loader handed back here so the next bindData can stop it.
                    loader = l;
                }

                @Override
                public void callback(Bitmap bitmap) {
                    // Bitmaps and files are posted to uiHandler rather than applied here, so the
                    // cover view is touched only on the handler's thread.
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }

                @Override
                public void callback(File thumb) {
                    Message msg = uiHandler.obtainMessage(1, thumb);
                    uiHandler.sendMessage(msg);
                }

                @Override
                public void finish() {
                    // Clears the reference once loading ends, so the next bind has nothing to
                    // stop.
                    loader = null;
                }
            }).load();
        }
    }

    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        // The message text selects which registered holder reacts. Storing the flag under
        // CreateTime lets it survive rebinding.
        if (!event.isSuccess && event.message.equals(mData.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(mData.CreateTime + "", "error");
            edit.commit();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the constructor's registration; without it the bus keeps delivering events to
        // this holder.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void setTileWidth(int size) {

    }

}
