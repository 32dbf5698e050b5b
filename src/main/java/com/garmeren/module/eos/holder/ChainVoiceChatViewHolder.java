/*
 * Shows one chat item that carries a voice message stored as JSON in the chat text, mirrored to
 * the right or left depending on whether the current user sent it. Tapping the bubble plays the
 * audio through VoicePlayService. Long-pressing the caption translates it through ChatProxy or
 * restores the original. The failed-state icon resends the comment on chain through ChainUtil,
 * with per-message failure flags kept in the "error_message" shared preferences under the chat's
 * CreateTime. Otto bus events stop the play animation, fill in recognized speech and flag failed
 * posts, so the holder must be registered on the bus until onDestroy unregisters it.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-item state (the parsed bean, the bound chat, the private key and the translation flag)
 * that the listeners and bus handlers read after bindData runs, so it must be rebound when the
 * view is recycled.
 */
public class ChainVoiceChatViewHolder extends BaseViewHolder<Chat> {
    private static final int ACTION_RECOGNIZE = 1;
    /**
     * ACTION_TRANSLATE and ACTION_TRANSLATE_CANCEL are the option ids the long-press dialog
     * returns to onOptionSelected.
     */
    private static final int ACTION_TRANSLATE = 1;
    private static final int ACTION_TRANSLATE_CANCEL = 2;

    /**
     * One animation instance is shared by tap-to-play, bindData and whenVoiceStop, so starting or
     * stopping it in one place affects what the others show.
     */
    private AnimationDrawable frameAnim = null;
    public TextView textView,durationView;
    private LinearLayout voiceTile;
    private ImageView playView;
    private EosHotNewsBean eosHotNewsBean;
    private Chat chat;
    /**
     * Private key read from persistent storage in bindData and passed to ChainUtil when a failed
     * comment is resent; it is empty when no key is stored for the account.
     */
    private String pvk;

    private final ImageView ivFailedState;

    private String InitialLanguageCode; //原始语言
    private String InitialTransCode; //原始翻译语言
    private String TargetTransCode; //目标翻译语言

    /**
     * Chooses which single option the long-press dialog offers, so it must track whether the
     * caption currently shows a translation.
     */
    private boolean isTranslated = false;

    public ChainVoiceChatViewHolder(final View itemView, boolean isSelf) {
        super(itemView);
        // Registering here, before any bind, lets the @Subscribe handlers receive events as soon
        // as the holder exists; onDestroy must undo it.
        EventBus.getBus().register(this);

        durationView = itemView.findViewById(R.id.duration_view);
        textView = (TextView) itemView.findViewById(R.id.text_view);
        playView = itemView.findViewById(R.id.voice_view);
        voiceTile = itemView.findViewById(R.id.voice_tile);
        frameAnim = (AnimationDrawable) itemView.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);
        RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) voiceTile.getLayoutParams();
        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        RelativeLayout.LayoutParams tvlp = (RelativeLayout.LayoutParams) durationView.getLayoutParams();
        // Own messages align right, point the play icon the other way with a 180 degree rotation
        // and put the duration on the left of the bubble; received ones mirror this.
        if (isSelf) {
            vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvlp.addRule(RelativeLayout.LEFT_OF, R.id.voice_tile);
            voiceTile.setGravity(Gravity.RIGHT);
            voiceTile.setBackgroundResource(R.drawable.chat_msg_to);
            playView.setColorFilter(itemView.getContext().getResources().getColor(R.color.icon_green));
            playView.setRotation(180);
        } else {
            vlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            voiceTile.setGravity(Gravity.LEFT);
            tvlp.addRule(RelativeLayout.RIGHT_OF, R.id.voice_tile);
            playView.setColorFilter(itemView.getContext().getResources().getColor(R.color.black_black_middle));
            voiceTile.setBackgroundResource(R.drawable.chat_msg_from);
            playView.setRotation(0);
        }
        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                    String url;
                    // Only URLs starting with "http" are signed through TransferMgr; any other
                    // value is passed to the service unchanged.
                    if (eosHotNewsBean.getAudio_url().startsWith("http")) {
                        url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                    } else {
                        url = eosHotNewsBean.getAudio_url();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // The animation starts before the service confirms playback; it is stopped
                        // later by whenVoiceStop or by a rebind that finds a different current
                        // track.
                        playView.setImageDrawable(frameAnim);
                        frameAnim.start();
                        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("action", 0);
                        itemView.getContext().startService(intent);
                    }
                }
            }
        });

        ivFailedState = itemView.findViewById(R.id.iv_failed_state);
        // Retries a failed on-chain post, and only when the chat has an "onChain" extra and a
        // non-empty tag_Action.
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is hidden while the retry runs and shown again only if the callback
                // reports failure.
                ivFailedState.setVisibility(View.GONE);
                if (chat != null && chat.hasExtraInfo("onChain") && !TextUtils.isEmpty(chat.tag_Action)) {
                    ChainUtil.sendChatComment(chat.getExtraInfo("onChain"),
                            AppConfiguration.get().EOS_ACCOUNT_NAME, chat.tag_Action,
                            chat.Message, pvk, new StateCallback() {
                                @Override
                                public void callback(boolean isSuccess) {
                                    if (!isSuccess) {
                                        ivFailedState.setVisibility(View.VISIBLE);
                                    }else{
                                        // A successful retry removes the failure flag that
                                        // whenSubmitState stored under the same CreateTime key, so
                                        // later binds stop showing the icon.
                                        SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.remove(chat.CreateTime + "");
                                        editor.commit();
                                    }
                                }
                            });
                }
            }
        });

        // The dialog appears only when the bean has a description; the listener returns true in
        // every case, so the long press is always consumed.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    List<NameValue> nameValues = NameValue.list();
                    if (isTranslated) {
                        nameValues.add(new NameValue(itemView.getContext().getString(R.string.tip_voice_cancel), ACTION_TRANSLATE_CANCEL));
                    } else {
                        nameValues.add(new NameValue(itemView.getContext().getString(R.string.tip_voice), ACTION_TRANSLATE));
                    }
                    OptionListDialog.show((FragmentActivity) mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int action) {
                            switch (action) {
                                case ACTION_TRANSLATE:  //如果是中文翻译成英文，否则翻译成中文
                                    // The direction depends on whether the device locale is
                                    // Chinese, not on the text itself; for Chinese the code passed
                                    // on is "01" + "00" = "0100", and otherwise "0001".
                                    if (SystemUtil.isChinese(mActivity)) {
                                        InitialLanguageCode = "cmn-Hans-CN";
                                        InitialTransCode = "00";
                                        TargetTransCode = "01"; //英文
                                    } else {
                                        InitialLanguageCode = "EN-US";
                                        InitialTransCode = "01";
                                        TargetTransCode = "00"; //中文
                                    }
                                    // Translates whatever the caption shows at that moment, which
                                    // may be speech-recognized text set by whenSpeechRecognize
                                    // instead of the description.
                                    getTranslate(textView.getText().toString(), TargetTransCode + InitialTransCode);
                                    break;
                                case ACTION_TRANSLATE_CANCEL:  //取消翻译
                                    // Restores the plain description, dropping the appended
                                    // translation line.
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
     * Sends the text and a direction code to the chat API and, on success, shows the description
     * with the translation on a new line.
     */
    private void getTranslate(String title, String code) {
        if (!TextUtils.isEmpty(title)) {
            int subType = 0;
            // Estimates a size for the request: English text counts spaces, so "hello big world"
            // gives 2; other text uses length / 4, so 10 characters give 2 and 3 characters give
            // 0.
            if ("EN-US".equals(InitialLanguageCode)) { //英文按空格的个数
                subType = getBlank(title);
            } else { //中文按长度字数
                subType = title.length() / 4;
            }

            List<NameValue> values = new ArrayList<NameValue>();
            values.add(new NameValue("type", 20));
            values.add(new NameValue("subtype", subType));
            values.add(new NameValue("title", title));
            // The direction code travels in the "photoid" field of the request.
            values.add(new NameValue("photoid", code));
            // A current timestamp is added to every request.
            values.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy context = ChatProxy.getInstance();
            context.chatApi(1469432L, null, values, new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> comments) {
                    if (ret == 1) {
                        // The callback may arrive off the main thread, so the view update is
                        // posted to the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isTranslated = true;
                                textView.setText(eosHotNewsBean.getDescription() + "\n" + chat.Message);
                            }
                        });
                    } else {
                        // On failure the flag is cleared and the caption is left unchanged.
                        isTranslated = false;
                    }
                }
            });
        }
    }

    //统计空格个数，用于估算英文单词数
    private int getBlank(String content) {
        int blankNum = 0;
        if (!TextUtils.isEmpty(content)) {
            char[] cs = content.toCharArray();
            // Counts only plain space characters; tabs, newlines and runs of several spaces are
            // counted as found, not as words.
            for (int i = 0; i < cs.length; ++i) {
                if (cs[i] == ' ') {
                    blankNum++;//单词个数
                }
            }
        }
        return blankNum;
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // The key is looked up per app and per account id, with an empty string when none is
        // stored.
        pvk = PersistStorage.getStorage("eos_keys_"+ AppConfiguration.get().APP).getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID, "");
        // The failure icon is driven only by whether a value exists for this chat's CreateTime
        // key, so it survives restarts until a retry succeeds.
        SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
        String cacheContent = sp.getString(chat.CreateTime + "", "");
        if (TextUtils.isEmpty(cacheContent)) {
            ivFailedState.setVisibility(View.GONE);
        }else{
            ivFailedState.setVisibility(View.VISIBLE);
        }
        // Only JSON messages are parsed into the bean; the duration, play state and caption are
        // updated only in this branch.
        if (ChainUtil.isJson(chat.Message)) {
            eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            // Resyncs the icon with the service on rebind: if the service's current item is part
            // of this audio URL the animation runs, otherwise the static frame is shown.
            if (eosHotNewsBean.getAudio_url() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                if (eosHotNewsBean.getAudio_url().contains(VoicePlayService.getInstance().getCurrent())) {
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                } else {
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                }
            }
            // An empty description clears and hides the text view.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(eosHotNewsBean.getDescription());
            } else {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the animation only for the holder whose audio URL contains the stopped file name.
     */
    @Subscribe
    public void whenVoiceStop(final VoiceStopEvent event) {
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url() != null && event.filename != null) {
            if (eosHotNewsBean.getAudio_url().contains(event.filename)) {
                frameAnim.stop();
                playView.setImageResource(R.drawable.voice_playing_f3);
            }
        }
    }

    /**
     * Shows recognized speech as the caption and stores it in the chat's Title when the event's
     * file name is part of this item's audio URL.
     */
    @Subscribe
    public void whenSpeechRecognize(final SpeechRecognizeEvent event) {
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url() != null && event.text != null) {
            if (eosHotNewsBean.getAudio_url().contains(event.filename)) {
                chat.Title = event.text;
                textView.setVisibility(View.VISIBLE);
                textView.setText(event.text);
            }
        }
    }

    /**
     * Width is not applied; the bubble's layout comes only from the rules set in the constructor.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Must be called when the holder is discarded so the bus stops delivering events to it.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }

    /**
     * A failed post is matched to this item by comparing its message text with the bound chat's
     * Message.
     */
    @Subscribe
    public void whenSubmitState(final PostStateEvent event) {
        if (!event.isSuccess && event.message.equals(chat.Message)) {
            ivFailedState.setVisibility(View.VISIBLE);
            SharedPreferences sp = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Persists the failure under CreateTime so bindData shows the icon again after the
            // view is recycled.
            editor.putString(chat.CreateTime + "", "error");
            editor.commit();
        }
    }

}
