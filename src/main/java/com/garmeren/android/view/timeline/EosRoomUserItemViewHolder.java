/*
 * Shows one on-chain chat room entry: the other party's face and name, plus a preview and time of
 * the latest message. Binding starts two independent asynchronous lookups. One resolves the name
 * through a contract to an account and then a profile, and the other fetches the room's message
 * list. Each result is applied only if the holder still shows the chat it was started for. The
 * item click also reads the chat kept in mChat to open the room.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.google.gson.Gson;

import java.util.List;

public class EosRoomUserItemViewHolder extends BaseViewHolder<Chat> {

    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;
    private View unreadTag;
    /**
     * The chat most recently bound; each async callback compares against it to drop results for an
     * earlier binding.
     */
    private Chat mChat;

    private int width;

    public EosRoomUserItemViewHolder(View itemView) {
        super(itemView);
        unreadTag = itemView.findViewById(R.id.unread_tag_view);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        alertView = (ImageView) itemView.findViewById(R.id.alert_view);

        // The alert icon is hidden once here, and bindData does not touch it again.
        alertView.setVisibility(View.GONE);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens before a chat is bound, and only chats with a non-empty "onChain"
                // extra value lead to a room; that value and m_LastName are passed to the room
                // screen.
                if (mChat != null)
                    if (!TextUtils.isEmpty(mChat.getExtraInfo("onChain"))) {
                        ChainChatRoomActivity.goChatRoom(mActivity, ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM, mChat.getExtraInfo("onChain"), mChat.m_LastName);
                    }
            }
        });
    }

    public void setTileWidth(int width) {
        this.width = width;
    }

    public void bindData(Chat chat) {
        mChat = chat;
        // Cleared first so a recycled row does not show the previous chat's preview while the new
        // list loads.
        messageView.setText("");
        timeView.setText("");
        // The name lookup needs both the chat's m_LastName and a configured follow contract ID;
        // without either, this method does not update the name view.
        if (!TextUtils.isEmpty(chat.m_LastName) && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
            ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, chat.m_LastName, new IDCallback() {
                @Override
                public void callback(boolean success, String accountID, String accountName) {
                    // A result for a chat this holder no longer shows is ignored.
                    if (mChat != chat) return;
                    if (success && !TextUtils.isEmpty(accountID)) {
                        // The resolved account ID arrives as a string and is parsed to a long for
                        // the profile request.
                        UserProxy.getInstance().getProfile(Long.valueOf(accountID), new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                // The profile callback may arrive off the main thread, so view
                                // updates are posted to the UI thread. They are skipped if the
                                // holder was rebound meanwhile.
                                mActivity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        if (mChat != chat) return;
                                        // A profile counts as loaded only when ret is 1 and the
                                        // event is non-null; the face then uses the profile's own
                                        // account ID and names.
                                        if (ret == 1 && event != null) {
                                            FaceLoader.load(mActivity,event.getAccountId(), Util.getShortName(event.FirstName,event.LastName) ,Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                            nameView.setText(event.FirstName);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // When resolving fails or returns an empty ID, m_LastName is shown as the
                        // name.
                        nameView.setText(chat.m_LastName);
                    }
                }
            });
        }
        // The private key comes from storage scoped to this app, under an entry keyed by the
        // signed-in account ID, and is passed to the message fetch.
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        ChainUtil.getChatMessageList(chat.getExtraInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, chat.m_LastName, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> chats) {
                if (mChat != chat) return;
                if (success && chats != null && chats.size() > 0) {
                    // Only the first returned chat feeds the preview; this local shadows the bound
                    // chat parameter.
                    Chat chat = chats.get(0);
                    // Non-JSON messages leave the preview and time empty.
                    if (ChainUtil.isJson(chat.Message)) {
                        EosHotNewsBean eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
                        // The preview prefers description text, then a picture, audio or video tip
                        // in that order; if none of these fields is set, the preview stays empty.
                        if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                            messageView.setText(eosHotNewsBean.getDescription());
                        } else if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                            messageView.setText(R.string.tip_pic);
                        } else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                            messageView.setText(R.string.tip_audio);
                        } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                            messageView.setText(R.string.tip_video);
                        }
                        // The time is filled in only for a positive create time.
                        if (eosHotNewsBean.getCreate_time() > 0) {
                            timeView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time()));

                        }
                    }
                }
            }
        });
    }
}
