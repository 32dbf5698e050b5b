/*
 * Shows one chain account as a list row with avatar, name and a follow button, and handles the
 * follow, profile and friend-menu actions for it. bindData stores the row's Chat, clears the
 * cached profile, sets the button from the account relation, then resolves the chain account to a
 * profile to fill in the name and avatar. The click listeners are wired once in the constructor
 * and read mChat and mProfile, so they act on whatever bindData stored last and need bindData to
 * have run before any click. Chain calls are signed with a private key read from PersistStorage.
 * Async answers are applied only while the row still shows the chat they were asked for.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.garmeren.module.sns.SNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance is reused across many chats, so every per-chat value lives in fields that bindData
 * overwrites.
 */
public class ChatUserItemHolder extends BaseViewHolder<Chat> {

    private ImageView iconView;
    private TextView nameView;
    private final TextView descriptionView;
    private int width;
    private int style_2;
    /**
     * Profile of the bound account, or null until the lookup in bindData or the avatar click fills
     * it; it gates the push-topic update after a follow and decides whether an avatar click must
     * fetch first.
     */
    private Event mProfile;
    /**
     * Chat last passed to bindData; callbacks compare against it by identity to drop answers meant
     * for an earlier binding.
     */
    private Chat mChat;
    private final TextView followTextView;
    /**
     * Its selected state stands for "already following" (or, on Radius 3 rows, the message
     * action), and the follow dialog reads it to pick its title.
     */
    private final View followBtn;

    public ChatUserItemHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.name);
        descriptionView = itemView.findViewById(R.id.description);
        followTextView = itemView.findViewById(R.id.button_text);
        followBtn = itemView.findViewById(R.id.follow_button);

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button on a Radius 3 row opens the message screen instead of the
                // follow dialog; with no postMessageId configured the click does nothing.
                if(followBtn.isSelected() && mChat.Radius == 3){
                    if(!TextUtils.isEmpty(AppConfiguration.get().postMessageId)) {
                        EosMessageActivity.go(mActivity,AppConfiguration.get().postMessageId,mChat.m_LastName,"");
                    }
                }else {

                    AlertDialog.Builder ad = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    // Title and action follow the current selected state: selected means the
                    // dialog offers unfollow, otherwise follow.
                    ad.setTitle((followBtn.isSelected() ? mActivity.getString(R.string.unfollow) : mActivity.getString(R.string.follow)) + " " + nameView.getText().toString())
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The key is stored per app and per account id; if none was saved, the
                            // empty default is passed on unchanged.
                            String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            // The pre-toggle selected state is passed along, and the button is
                            // only flipped inside the success callback, so a failed transaction
                            // leaves the UI showing the old relation.
                            ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, followBtn.isSelected(), new StateCallback() {
                                @Override
                                public void callback(boolean success) {
                                    if (success) {
                                        // Flipping here makes the following branches read the new
                                        // state: selected now means the follow just succeeded.
                                        followBtn.setSelected(!followBtn.isSelected());
                                        if(followBtn.isSelected()){
                                            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_press);
                                            followTextView.setTextColor(Color.WHITE);
                                            followTextView.setText(R.string.unfollow);
                                            // After a follow, and only when an invite contract is
                                            // configured, checks whether the other account follows
                                            // back and, if so, sends an apply through the invite
                                            // contract; that apply's result is ignored.
                                            if(!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)){
                                                ChainUtil.isFollower(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                                                    @Override
                                                    public void callback(boolean isFollower) {
                                                        if (isFollower) {
                                                            ChainUtil.apply(AppConfiguration.get().profileInviteContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, new StateCallback() {
                                                                @Override
                                                                public void callback(boolean success) {

                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }else{
                                            followBtn.setBackgroundResource(R.drawable.rounder_corners_blue_border);
                                            followTextView.setTextColor(followTextView.getContext().getResources().getColor(R.color.action_blue));
                                            followTextView.setText(R.string.follow);
                                        }
                                        // The push-topic update needs endpoint, topic and app ARN
                                        // all configured and a loaded profile; a follow made
                                        // before the profile lookup finishes skips it entirely.
                                        if (!TextUtils.isEmpty(AppConfiguration.get().endpoint) && mProfile != null &&
                                                !TextUtils.isEmpty(AppConfiguration.get().awstopic) && !TextUtils.isEmpty(AppConfiguration.get().snsAndroidAppArn)) {
                                            if (followBtn.isSelected()) {
                                                // sns.create() runs on the callback's thread and an
                                                // IOException there only prints a stack trace and
                                                // skips the subscribe; the subscribe itself runs on
                                                // a fresh thread.
                                                final SNS.Account account = new SNS.Account(mProfile.LastName, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                SNS sns = account.getSNS();
                                                try {
                                                    sns.create();
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            account.subscribe(account);
                                                        }
                                                    }).start();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // Same sequence as the follow branch, ending in
                                                // unsubscribe for the profile's LastName.
                                                final SNS.Account account = new SNS.Account(mProfile.LastName, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                SNS sns = account.getSNS();
                                                try {
                                                    sns.create();
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            account.unsubscribe(account);
                                                        }
                                                    }).start();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; no chain call is made.
                            dialog.dismiss();
                        }
                    }).show();
                }

            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a cached profile the event screen opens at once; otherwise the account id
                // is resolved, the profile fetched, cached, the avatar redrawn, and then the
                // screen opens.
                if(mProfile != null){
                    ActivityHelper.goEvent(mActivity, mProfile);
                }else{
                    ChainUtil.getAccountID(mChat.getExtraInfo("onChain"), mChat.m_LastName, new IDCallback() {
                        @Override
                        public void callback(boolean ret, final String id, String name) {
                            if(ret && !TextUtils.isEmpty(id)) {
                                UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null profile leaves the click with no visible
                                                // effect and nothing cached.
                                                if(ret == 1 && event != null) {
                                                    mProfile = event;
                                                    FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                                                    ActivityHelper.goEvent(mActivity, mProfile);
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
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row clicks only act on Radius 3 rows that are not the user's own account, and
                // only when an invite contract is configured.
                if(mChat.Radius == 3 && !mChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)){
                    if(!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)){
                        // The second argument is the code handed back to onOptionSelected; list
                        // order sets menu order, so codes need not match position (chat room, code
                        // 5, is third).
                        NameValue delete = new NameValue(mActivity.getString(R.string.delete_friend),1);
                        NameValue msg = new NameValue(mActivity.getString(R.string.send_email),2);
                        NameValue chatRoom = new NameValue(mActivity.getString(R.string.chat_room),5);
                        NameValue video = new NameValue(mActivity.getString(R.string.video_call),3);
                        NameValue audio = new NameValue(mActivity.getString(R.string.audio_call),4);
                        List<NameValue> nvs = new ArrayList<>();
                        nvs.add(delete);
                        nvs.add(msg);
                        nvs.add(chatRoom);
                        nvs.add(video);
                        nvs.add(audio);
                        OptionListDialog.show((FragmentActivity) mActivity, nvs,new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int option) {
                                if (option == 1) {
                                    // The progress dialog cannot be cancelled by the user, so each
                                    // branch below dismisses it itself, including the empty-key
                                    // case.
                                    final ProgressDialog progress = ProgressDialog.show(mActivity, null,
                                            mActivity.getString(R.string.please_wait), false, false);
                                    String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                    if(!TextUtils.isEmpty(pvk)){
                                        ChainUtil.delete(AppConfiguration.get().profileInviteContractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, new StateCallback() {
                                            @Override
                                            public void callback(boolean success) {
                                                progress.dismiss();
                                                if (success) {
                                                    // On success a ChatChangedEvent with code 2 and this
                                                    // chat is posted on the bus.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, mChat));
                                                    Toast.makeText(mActivity,"success",Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(mActivity,"failed",Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                    }
                                }else if(option == 2){
                                    if(!TextUtils.isEmpty(AppConfiguration.get().postMessageId)) {
                                        EosMessageActivity.go(mActivity, AppConfiguration.get().postMessageId, mChat.m_LastName, "");
                                    }
                                }else if(option == 5){
                                    // Without a configured profileChatId the chat-room choice does
                                    // nothing.
                                    if(!TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                                        ChainChatRoomActivity.goChatRoom(mActivity, ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM, AppConfiguration.get().profileChatId, mChat.m_LastName);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        mChat = chat;
        mProfile = null;
        // The user's own account gets no follow button.
        if(mChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)){
            followBtn.setVisibility(View.GONE);
        }else{
            // Radius 3 rows are marked selected so the button's click takes the message path,
            // while the button itself stays hidden.
            if(mChat.Radius == 3){
                followBtn.setSelected(true);
                followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_press);
                followTextView.setTextColor(Color.WHITE);
                followTextView.setText(R.string.send_message);
                followBtn.setVisibility(View.GONE);
            }else {
                // Same per-app, per-account key lookup as the click handlers; empty when none was
                // saved.
                String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                // The follow state is queried on each bind, and the button stays in its previous
                // visibility until the answer arrives. If the row is rebound before the callback,
                // the answer is dropped.
                ChainUtil.isFollowing(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, chat.m_LastName, new StateCallback() {
                    @Override
                    public void callback(boolean isFollowing) {
                        if (mChat != chat) return;
                        followBtn.setSelected(isFollowing);
                        if (isFollowing) {
                            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_press);
                            followTextView.setTextColor(Color.WHITE);
                            followTextView.setText(R.string.unfollow);
                        } else {
                            followBtn.setBackgroundResource(R.drawable.rounder_corners_blue_border);
                            followTextView.setTextColor(followTextView.getContext().getResources().getColor(R.color.action_blue));
                            followTextView.setText(R.string.follow);
                        }
                        followBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Runs on every bind, so a recycled row restarts the lookup; the callback checks mChat ==
        // chat so a late answer never writes into a row now showing another account.
        ChainUtil.getAccountID(chat.getExtraInfo("onChain"), chat.m_LastName, new IDCallback() {
            @Override
            public void callback(boolean ret, final String id, String name) {
                if(ret && !TextUtils.isEmpty(id)) {
                    UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(ret == 1 && event != null && mChat == chat) {
                                        mProfile = event;
                                        // Writes the resolved names and account id into the shared
                                        // Chat object itself, so later clicks and any other holder
                                        // of that object see the profile's values.
                                        mChat.m_FirstName = mProfile.FirstName;
                                        mChat.m_LastName = mProfile.LastName;
                                        mChat.AccountID = mProfile.getAccountId();
                                        // The name is shown as FirstName@LastName, for example
                                        // "Ann@ann12345".
                                        if(TextUtils.isEmpty(mProfile.FirstName)){
                                            nameView.setText("null" + "@" + mProfile.LastName);
                                        } else{
                                            nameView.setText(mProfile.FirstName + "@" + mProfile.LastName);
                                        }
                                        // The avatar is redrawn at the icon's layout width with
                                        // initials and a background colour derived from the
                                        // profile's AccountID.
                                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry lists play no part in this row.
     */
    @Override
    public void bindDates(List<Entry> entries) {
    }

    @Override
    public void setTileWidth(int width) {
    }

}
