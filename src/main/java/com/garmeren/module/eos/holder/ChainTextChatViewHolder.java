/*
 * Renders a chat item whose Message may hold a JSON news record, showing its description and
 * offering a long-press option to translate it or undo the translation. The constructor wires the
 * listeners and registers on the event bus, and onDestroy must unregister. bindData loads the
 * bean, the stored private key and the failure flag. whenSubmitState records a failed post in the
 * "error_message" preferences under CreateTime. Tapping the failure icon resends through
 * ChainUtil.sendChatComment and deletes that entry on success. Translation state lives in
 * isTranslated and the code fields, which the long-press handler sets before getTranslate sends
 * the request.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChainTextChatViewHolder extends BaseViewHolder<Chat> {
    /**
     * Action ids passed into OptionListDialog and matched again in onOptionSelected.
     */
    private static final int ACTION_TRANSLATE = 1;
    private static final int ACTION_TRANSLATE_CANCEL = 2;
    private final ImageView ivFailedState;
    public TextView textView;
    private Chat mData;
    private String pvk;
    private EosHotNewsBean eosHotNewsBean;
    private String InitialLanguageCode;//语言代码，如 EN-US
    private String InitialTransCode;//翻译服务的语言（目前支持简体中文和英文，“01”为英文，“00”为中文）
    /**
     * Code of the language to translate into; it is prepended to InitialTransCode to form subCode,
     * so a Chinese device sends "01" + "00" = "0100".
     */
    private String TargetTransCode;
    /**
     * Decides which single option the long-press menu offers; bindData resets it for each newly
     * bound chat.
     */
    private boolean isTranslated = false;

    public ChainTextChatViewHolder(View itemView) {
        super(itemView);
        EventBus.getBus().register(this);
        textView = itemView.findViewById(R.id.text_content_view);
        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is hidden before resending so that only a failed callback makes it
                // visible again.
                ivFailedState.setVisibility(View.GONE);
                // A resend needs the "onChain" extra and a non-empty tag_Action; without them the
                // icon simply stays hidden.
                if (mData != null && mData.hasExtraInfo("onChain") && !TextUtils.isEmpty(mData.tag_Action)) {
                    ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, mData.tag_Action, mData.Message, pvk, new StateCallback() {
                        @Override
                        public void callback(boolean isSuccess) {
                            if (!isSuccess) {
                                ivFailedState.setVisibility(View.VISIBLE);
                            } else {
                                // Success removes the CreateTime entry written by whenSubmitState,
                                // so later binds of this chat no longer show the icon.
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
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu appears only when the bound message parsed into a bean with a
                // description; the long press is consumed either way because true is returned.
                if (null != eosHotNewsBean && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    List<NameValue> options = NameValue.list();
                    if (isTranslated) {
                        options.add(new NameValue(itemView.getContext().getString(R.string.tip_voice_cancel), ACTION_TRANSLATE_CANCEL));
                    } else {
                        options.add(new NameValue(itemView.getContext().getString(R.string.tip_voice), ACTION_TRANSLATE));
                    }
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int action) {
                            switch (action) {
                                case ACTION_TRANSLATE:
                                    // The device language picks the direction: on a Chinese
                                    // device, Chinese ("00") goes to English ("01"); otherwise
                                    // English ("01") goes to Chinese ("00").
                                    if (SystemUtil.isChinese(mActivity)) {
                                        InitialLanguageCode = "cmn-Hans-CN";
                                        InitialTransCode = "00";
                                        TargetTransCode = "01";
                                    } else {
                                        InitialLanguageCode = "EN-US";
                                        InitialTransCode = "01";
                                        TargetTransCode = "00";
                                    }
                                    // isTranslated is false here, so the view still holds only the
                                    // description, and that text is what gets sent.
                                    getTranslate(textView.getText().toString(), TargetTransCode + InitialTransCode);
                                    break;
                                case ACTION_TRANSLATE_CANCEL:
                                    // Restores the plain description, dropping the translation
                                    // appended under it.
                                    textView.setText(eosHotNewsBean.getDescription());
                                    isTranslated = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Builds the request parameters and calls ChatProxy.chatApi; when ret is 1, the returned
     * newChat.Message is appended under the description. An empty message sends nothing.
     */
    private void getTranslate(String message, String subCode) {
        if (!TextUtils.isEmpty(message)) {
            int subtype = 0;
            // subtype is a size measure. For English it is the number of spaces, so "hello big
            // world" gives 2. Otherwise it is length / 4 with integer division, so 10 characters
            // give 2.
            if ("EN-US".equals(InitialLanguageCode)) {
                subtype = getBlank(message);
            } else {
                subtype = message.length() / 4;
            }
            List<NameValue> nvs = new ArrayList<>();
            nvs.add(new NameValue("type", 20));
            nvs.add(new NameValue("subtype", subtype));
            nvs.add(new NameValue("title", message));
            nvs.add(new NameValue("photoid", subCode));
            nvs.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(1469432L, null, nvs, new ChatCallback() {
                @Override
                public void callback(Chat newChat, List<Comment> comments) {
                    if (ret == 1) {
                        // The text view is updated inside runOnUiThread, so the change happens on
                        // the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A rebind to a non-JSON chat while the request is pending clears
                                // the bean, and the result is then dropped.
                                if (eosHotNewsBean == null) {
                                    return;
                                }
                                isTranslated = true;
                                textView.setText(eosHotNewsBean.getDescription() + "\n" + newChat.Message);
                            }
                        });
                    } else {
                        isTranslated = false;
                    }
                }
            });
        }

    }

    /**
     * Counts only ' ' characters, not tabs or other whitespace; a null or empty message gives 0.
     */
    private int getBlank(String message) {
        int count = 0;
        if (!TextUtils.isEmpty(message)) {
            char[] Chars = message.toCharArray();
            for (int i = 0; i < Chars.length; i++) {
                if (Chars[i] == ' ') {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void bindData(Chat object) {
        mData = object;
        // The private key comes from a store named per APP and is keyed per ACCOUNT_ID. It
        // defaults to "" and is used later only by the resend in the failure-icon listener.
        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        // Any non-empty value stored under this chat's CreateTime marks the post as failed.
        String error = sharedPreferences.getString(mData.CreateTime + "", "");
        if (TextUtils.isEmpty(error)) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }
        // Non-JSON messages clear the text and eosHotNewsBean, so a recycled holder never shows
        // the previous chat's content.
        isTranslated = false;
        if (ChainUtil.isJson(object.Message)) {
            eosHotNewsBean = new Gson().fromJson(object.Message, EosHotNewsBean.class);
            textView.setText(eosHotNewsBean.getDescription());
        } else {
            eosHotNewsBean = null;
            textView.setText("");
        }
    }

    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        // Every registered holder receives the event, so the message text picks the holder. The
        // flag is persisted so that it survives rebinding and recycling.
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
        // Pairs with the registration in the constructor; without it the bus keeps delivering
        // events to this holder.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void setTileWidth(int size) {

    }

}
