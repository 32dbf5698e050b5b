/*
 * Binds one chain-backed chat item in a timeline list and turns taps on it into profile,
 * video-room or chain actions. bindData stores the chat, shows the name at once, then fills the
 * avatar, name and tag from an async account lookup. The item tap and the more button both branch
 * on the stored chat's PhotoID: 1 and 2 lead to the profile and an accept/remove sheet, 3 leads to
 * a room and a role sheet. Each chain action loads a private key from PersistStorage, shows the
 * shared progress dialog, calls ChainUtil, and on success posts ChatChangedEvent(2, chat). The
 * fields chat, pvk and progress are shared by all of these paths, and the listeners do nothing
 * until bindData has set chat.
 */
package com.garmeren.android.view.timeline;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.google.gson.Gson;

import java.util.List;

public class ChatEosChainViewHolder extends BaseViewHolder<Chat> {
    public ImageView senderHeadView;
    public TextView senderNameView;
    /**
     * Null until the first bindData call, so taps before binding fall through the null checks; the
     * listeners read this field, not a captured value, so they always act on the latest bound
     * item.
     */
    public Chat chat;

    private RelativeLayout llTagView;
    private TextView tvTagFrom;
    /**
     * Private key read lazily from PersistStorage by the go* actions; bindData resets it to null
     * so the next action reloads it for the new chat's OriginalID.
     */
    private String pvk;

    /**
     * One ProgressDialog, created by the first action and then reused with show(); every path of
     * goDelete, goCancel and goAccept ends by dismissing it.
     */
    private ProgressDialog progress;


    /**
     * The views are looked up and both listeners are installed once here, while bindData may run
     * many times as the holder is reused.
     */
    public ChatEosChainViewHolder(View itemView) {
        super(itemView);
        senderHeadView = (ImageView) itemView.findViewById(R.id.iv_user_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
        tvTagFrom = (TextView) itemView.findViewById(R.id.tv_tag_from);
        llTagView = (RelativeLayout) itemView.findViewById(R.id.ll_tag_view);
        ImageView moreView = (ImageView) itemView.findViewById(R.id.iv_more);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chat != null) {
                    // Math.abs turns a negative account id such as -42 into 42 before the profile
                    // is opened.
                    if (chat.PhotoID == 2 || chat.PhotoID == 1) {
                        ActivityHelper.goProfile(mActivity, Math.abs(chat.getAccountId()));
                    } else if (chat.PhotoID == 3) {
                        // An alert saying the media device is busy is shown instead of the room
                        // while ScreenRecordService runs in this app.
                        if (isServiceExisted(ScreenRecordService.class.getName())) {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips).setMessage("媒体设备已被占用,暂无法进入聊天室..").setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    d.dismiss();
                                }
                            }).show();
                        } else
                            goRoleRoom(2);
                    }
                }

            }
        });

        // The more button shows the accept/remove sheet for PhotoID 1 or 2, or the role sheet for
        // PhotoID 3; other values do nothing.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    if (chat.PhotoID == 2 || chat.PhotoID == 1) {
                        confirmDialog(chat.PhotoID);
                    } else if (chat.PhotoID == 3) {
                        roleChooseDialogShow();
                    }
                }
            }
        });

    }

    /**
     * Builds a bottom sheet from role_choose_dialog that offers video, audio, delete and cancel.
     */
    private void roleChooseDialogShow() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.role_choose_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);

        TextView videoModeTV = (TextView) view.findViewById(R.id.video_mode);
        TextView audioModeTV = (TextView) view.findViewById(R.id.audio_mode);
        TextView viewerModeTV = (TextView) view.findViewById(R.id.viewer_mode);
        TextView deleteTV = (TextView) view.findViewById(R.id.del_item);
        TextView editTV = (TextView) view.findViewById(R.id.edit_item);
        TextView passwordTV = (TextView) view.findViewById(R.id.set_password_item);
        TextView cancelCancleTV = (TextView) view.findViewById(R.id.cancel);

        View lineViewRemove = view.findViewById(R.id.view_line);
        View lineViewEdit = view.findViewById(R.id.view_line_0);
        View lineViewPasswd = view.findViewById(R.id.view_line_3);
        View lineViewWather = view.findViewById(R.id.view_line_5);
        // The layout also holds edit, password and viewer rows, and their separator lines; all of
        // these are hidden here, and the delete row and its line are forced visible.
        editTV.setVisibility(View.GONE);
        lineViewEdit.setVisibility(View.GONE);
        passwordTV.setVisibility(View.GONE);
        lineViewWather.setVisibility(View.GONE);
        viewerModeTV.setVisibility(View.GONE);
        lineViewPasswd.setVisibility(View.GONE);
        deleteTV.setVisibility(View.VISIBLE);
        lineViewRemove.setVisibility(View.VISIBLE);

        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        // Setting y to the full display height, together with MATCH_PARENT width, places the
        // window as a full-width sheet at the bottom of the screen.
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The changed attributes are applied before show(), so the sheet opens already in position
        // and with the animation style set above.
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        cancelCancleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Each option closes the sheet first, then either opens the room or shows the busy-device
        // alert.
        videoModeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips).setMessage("媒体设备已被占用,暂无法进入聊天室..").setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    }).show();
                } else
                    goRoleRoom(2);
            }
        });
        // Audio enters the room as role 1, while video and the plain item tap use role 2.
        audioModeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips).setMessage("媒体设备已被占用,暂无法进入聊天室..").setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    }).show();
                } else
                    goRoleRoom(1);
            }
        });


        deleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The last two arguments make the dialog non-indeterminate and not cancelable, so
                // the user cannot close it; only the chain callback in goDelete dismisses it.
                if (progress == null) {
                    progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                } else {
                    progress.show();
                }
                goDelete();
            }
        });

    }

    /**
     * Passes the holder's channel and the current chat to TwilioRoomActivity.go, with role 1 for
     * audio and 2 for video, as chosen by the callers.
     */
    private void goRoleRoom(final int role) {
        TwilioRoomActivity.go(mActivity, channel, chat, role);
    }

    /**
     * Bottom sheet for PhotoID 1 or 2: with 1 it offers accept and remove, with 2 only remove; any
     * other value leaves the accept row as the layout defines it.
     */
    private void confirmDialog(final Long photoId) {
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.confirm_choose_dialog, null);
        final TextView mAccept = (TextView) view.findViewById(R.id.tv_accept);
        final TextView mRemove = (TextView) view.findViewById(R.id.tv_remove);
        final TextView mCancelAccept = (TextView) view.findViewById(R.id.cancel);
        if (photoId == 1) {
            mAccept.setVisibility(View.VISIBLE);
        } else if (photoId == 2) {
            mAccept.setVisibility(View.GONE);
        }
        // The window placement below matches roleChooseDialogShow: full width, pushed to the
        // bottom edge.
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)
            dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        mCancelAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Accept shows the shared progress dialog and relies on goAccept to dismiss it on each of
        // its paths.
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (progress == null) {
                    progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                } else {
                    progress.show();
                }
                goAccept();
            }
        });
        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (progress == null) {
                    progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                } else {
                    progress.show();
                }
                // PhotoID 1 passes true, so goCancel calls reject; PhotoID 2 passes false, so it
                // calls cancel.
                goCancel(photoId == 1);

            }
        });
    }

    /**
     * If no private key is stored, nothing is sent and the progress dialog is dismissed.
     */
    private void goDelete() {
        // The key is loaded once and then cached in the holder, keyed by the chat's OriginalID. It
        // is cleared whenever the holder is bound to a chat.
        if (TextUtils.isEmpty(pvk)) {
            // The storage name is "eos_keys_" plus the app id from AppConfiguration, and the entry
            // key joins "_user_pvk" with OriginalID; for OriginalID 7 that is "_user_pvk7", with
            // "" as the default when nothing is stored.
            PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
            pvk = storage.getString("_user_pvk" + chat.OriginalID, "");
        }

        if (!TextUtils.isEmpty(pvk)) {
            // Sends the delete with the chat's onChain extra, its Message and m_LastName, signed
            // with the loaded key.
            ChainUtil.delete(chat.getExtraInfo("onChain"), chat.Message, chat.m_LastName, pvk, new StateCallback() {
                @Override
                public void callback(boolean state) {
                    // Dismissing before the branch closes the progress dialog for both outcomes.
                    progress.dismiss();
                    if (state) {
                        // Type 2 is the same change event that the accept, reject and cancel paths
                        // post, so listeners refresh the list in the same way.
                        EventBus.getBus().post(new ChatChangedEvent(2, chat));
                        Toast.makeText(mActivity, "success", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            progress.dismiss();
        }
    }

    /**
     * isCancel is true for PhotoID 1, which calls reject; otherwise it calls cancel. As in
     * goDelete, a missing key dismisses the progress dialog.
     */
    private void goCancel(boolean isCancel) {
        // The key lookup is the same as in goDelete, so a key loaded by one action is reused by
        // the next until bindData clears it.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
            pvk = storage.getString("_user_pvk" + chat.OriginalID, "");
        }
        if (!TextUtils.isEmpty(pvk)) {
            if (isCancel) {
                // Reject and cancel take the same arguments and share the same success and failure
                // handling.
                ChainUtil.reject(chat.getExtraInfo("onChain"), chat.Message, chat.m_LastName, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean state) {
                        progress.dismiss();
                        if (state) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(mActivity, "success", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                ChainUtil.cancel(chat.getExtraInfo("onChain"), chat.Message, chat.m_LastName, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean state) {
                        progress.dismiss();
                        if (state) {
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(mActivity, "success", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            progress.dismiss();
        }
    }

    private void goAccept() {

        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
            pvk = storage.getString("_user_pvk" + chat.OriginalID, "");
        }
        // An empty key dismisses the progress dialog shown by the caller and returns early.
        if (TextUtils.isEmpty(pvk)) {
            progress.dismiss();
            return;
        }
        // On success the friendship is also announced in the profile chat, but only if a
        // profileChatId is configured.
        ChainUtil.accept(chat.getExtraInfo("onChain"), chat.Message, chat.m_LastName, pvk, new StateCallback() {
            @Override
            public void callback(boolean state) {
                if (state) {
                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                    // The announcement is an EosHotNewsBean with the current account id, the time
                    // in milliseconds and the tip_friend text, serialized to JSON by Gson.
                    if (!TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                        EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        hotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        hotNewsBean.setCreate_time(System.currentTimeMillis());
                        hotNewsBean.setDescription(mActivity.getString(R.string.tip_friend));
                        String description = new Gson().toJson(hotNewsBean);
                        // The progress dialog stays up until this comment callback returns, not
                        // the accept callback.
                        ChainUtil.sendChatComment(AppConfiguration.get().profileChatId, AppConfiguration.get().EOS_ACCOUNT_NAME, chat.m_LastName, description, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean state) {
                                // The comment's own state is ignored: the friends chat room with
                                // the profile chat and the new contact opens whether or not the
                                // comment was stored.
                                progress.dismiss();
                                ChainChatRoomActivity.goChatRoom(mActivity, ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM, AppConfiguration.get().profileChatId, chat.m_LastName);
                            }
                        });
                    } else {
                        // With no profile chat id configured, the accept ends with a toast and no
                        // room is opened.
                        progress.dismiss();
                        Toast.makeText(mActivity, "success", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    progress.dismiss();
                    Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Tile width is ignored: this item's layout does not change with it.
     */
    @Override
    public void setTileWidth(int tileWidth) {
    }

    /**
     * 服务是否运行，className为包名＋类名
     */
    private boolean isServiceExisted(String className) {
        // Returns true only when a running service has exactly this class name and runs under this
        // process's uid; a null ActivityManager or no match gives false.
        ActivityManager activityManager = (ActivityManager) mActivity
                .getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            int myUid = Process.myUid();
            for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
                // The uid test skips services of other apps that might share the same class name.
                if (runningServiceInfo.uid == myUid
                        && runningServiceInfo.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }

        return false;

    }


    /**
     * Rebinding a recycled holder replaces chat and pvk, so a later action uses the new item's
     * data and key.
     */
    @Override
    public void bindData(final Chat c) {

        // The chat is stored in the holder at once, so both click listeners act on this item.
        // Results of a lookup for an earlier bind are ignored.
        chat = c;
        pvk = null;
        // The name is shown from the chat at once, and the avatar is cleared so a reused holder
        // does not keep the previous item's face while the lookup runs.
        senderNameView.setText(c.m_LastName);
        senderHeadView.setImageDrawable(null);
        // Resolves the account id and user name from the onChain extra and the last name, and
        // calls back asynchronously.
        ChainUtil.getAccountID(c.getExtraInfo("onChain"), c.m_LastName, new IDCallback() {
            @Override
            @SuppressLint("SetTextI18n")
            public void callback(boolean state, String accountId, String userName) {
                // The callback acts only if the holder still shows c, the lookup succeeded, and
                // both the id and the name are non-empty; if any check fails, the avatar stays
                // blank and the tag keeps its earlier content.
                if (chat == c && state && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(userName)) {
                    // The resolved id and name are written back into the Chat object itself, so
                    // the list data and later clicks use them.
                    c.AccountID = Long.valueOf(accountId);
                    c.m_LastName = userName;
                    chat = c;

                    String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);
                    // Math.abs of the account id chooses both the face and the background colour,
                    // and the image is sized to the layout width of the head view.
                    FaceLoader.load(senderHeadView.getContext(), Math.abs(chat.AccountID), name, Util.getBackgroundColor(Math.abs(chat.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
                    senderNameView.setText(chat.m_LastName);

                    // SubType picks the tag text and background: 1 family on red, 6 friends on
                    // green, 3 classmates on dark green, 4 coworkers on blue, 5 alumni on violet,
                    // and any other value other on blue.
                    if (chat.SubType == 1) {
                        tvTagFrom.setText(R.string.family);
                        llTagView.setBackgroundResource(R.drawable.rounder_red_15);
                    } else if (chat.SubType == 6) {
                        tvTagFrom.setText(R.string.friends);
                        llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_green);
                    } else if (chat.SubType == 3) {
                        tvTagFrom.setText(R.string.classmates);
                        llTagView.setBackgroundResource(R.drawable.rounder_dark_green);
                    } else if (chat.SubType == 4) {
                        tvTagFrom.setText(R.string.coworkers);
                        llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue);
                    } else if (chat.SubType == 5) {
                        tvTagFrom.setText(R.string.alumnis);
                        llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_violet);
                    } else {
                        tvTagFrom.setText(R.string.other);
                        llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue);
                    }

                }
            }
        });


    }


}
