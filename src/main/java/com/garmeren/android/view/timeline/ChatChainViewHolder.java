/*
 * Binds one Chat to a timeline row and handles the row's taps. bindData fills the avatar, last
 * name and a coloured relation tag from SubType, and stores the Chat in a field that every click
 * listener later reads, so it must run before any tap. The row click and the more button branch on
 * PhotoID: values 1 and 2 lead to the profile or an accept/remove sheet, and 3 leads to room entry
 * or a role sheet. Sheet actions call ChatProxy with photoid 3 or 4 and, on a result of 1, post a
 * ChatChangedEvent.
 */
package com.garmeren.android.view.timeline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;

import java.util.List;

public class ChatChainViewHolder extends BaseViewHolder<Chat> {

    public ImageView senderHeadView;
    public TextView senderNameView;
    private TextView tvTagFrom;
    private RelativeLayout llTagView;
    /**
     * Set only by bindData and read by every listener, so a tap before the first bind would find
     * it null.
     */
    public Chat chat;

    /**
     * Views are looked up once here. moreView and tagIconView stay local because only the listener
     * set on moreView needs them later.
     */
    public ChatChainViewHolder(View itemView) {
        super(itemView);
        senderHeadView = (ImageView) itemView.findViewById(R.id.iv_user_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
        ImageView moreView = (ImageView) itemView.findViewById(R.id.iv_more);
        tvTagFrom = (TextView) itemView.findViewById(R.id.tv_tag_from);
        llTagView = (RelativeLayout) itemView.findViewById(R.id.ll_tag_view);
        ImageView tagIconView = (ImageView) itemView.findViewById(R.id.iv_tag_icon);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PhotoID 1 or 2 opens the sender's profile. Math.abs turns a negative account id
                // such as -42 into 42 before navigating. Any other value except 3 makes the tap do
                // nothing.
                if (chat.PhotoID == 2 || chat.PhotoID == 1) {
                    ActivityHelper.goProfile(mActivity, Math.abs(chat.getAccountId()));
                } else if (chat.PhotoID == 3) {
                   // Room entry uses mode 2 by default, but it is blocked while this app's
                   // ScreenRecordService is running.
                   if (!isServiceExisted(ScreenRecordService.class.getName())) {
                       goRoleRoom(2);
                   } else {
                       // Instead of entering the room, an informational dialog with a fixed
                       // message is shown, and its only button just dismisses it.
                       new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                               .setTitle(R.string.tips)
                               .setMessage("\u5a92\u4f53\u8bbe\u5907\u5df2\u88ab\u5360\u7528,\u6682\u65e0\u6cd5\u8fdb\u5165\u804a\u5929\u5ba4..")
                               .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                   }
                               })
                               .show();
                   }
                }
            }
        });
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same PhotoID split as the row click. 1 or 2 opens the accept/remove sheet
                // with that id, and 3 opens the role sheet.
                if (chat.PhotoID == 2 || chat.PhotoID == 1) {
                    confirmDialog(chat.PhotoID);
                } else if (chat.PhotoID == 3) {
                    roleChooseDialogShow();
                }
            }
        });
    }

    /**
     * Builds a bottom sheet from role_choose_dialog that offers video mode, audio mode, delete and
     * cancel. Each mode rechecks the screen-record service before entering the room.
     */
    private void roleChooseDialogShow() {
        View serverView = LayoutInflater.from(mActivity).inflate(R.layout.role_choose_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        TextView videoModeView = (TextView) serverView.findViewById(R.id.video_mode);
        TextView audioModeView = (TextView) serverView.findViewById(R.id.audio_mode);
        TextView viewerModeView = (TextView) serverView.findViewById(R.id.viewer_mode);
        TextView delItemView = (TextView) serverView.findViewById(R.id.del_item);
        TextView editItemView = (TextView) serverView.findViewById(R.id.edit_item);
        TextView setPasswordItemView = (TextView) serverView.findViewById(R.id.set_password_item);
        TextView cancelView = (TextView) serverView.findViewById(R.id.cancel);
        View lineView = serverView.findViewById(R.id.view_line);
        View line0View = serverView.findViewById(R.id.view_line_0);
        View line1View = serverView.findViewById(R.id.view_line_1);
        View line2View = serverView.findViewById(R.id.view_line_2);
        View line3View = serverView.findViewById(R.id.view_line_3);
        View line5View = serverView.findViewById(R.id.view_line_5);
        // The edit, set-password and viewer entries and their separators are hidden, so only the
        // video, audio, delete and cancel rows remain.
        editItemView.setVisibility(View.GONE);
        line0View.setVisibility(View.GONE);
        setPasswordItemView.setVisibility(View.GONE);
        line5View.setVisibility(View.GONE);
        viewerModeView.setVisibility(View.GONE);
        line3View.setVisibility(View.GONE);
        delItemView.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.VISIBLE);
        dialog.setContentView(serverView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The window is stretched to full width and offset by the full display height, pushing the
        // sheet toward the bottom edge. The attributes are then reapplied through
        // onWindowAttributesChanged.
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Dismisses the sheet first, then uses mode 2 to enter the room, or shows the busy dialog
        // if screen recording is active.
        videoModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int mode = 2;
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                  new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                          .setTitle(R.string.tips)
                          .setMessage("\u5a92\u4f53\u8bbe\u5907\u5df2\u88ab\u5360\u7528,\u6682\u65e0\u6cd5\u8fdb\u5165\u804a\u5929\u5ba4..")
                          .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                              }
                          })
                          .show();
                } else {
                    goRoleRoom(mode);
                }
            }
        });
        audioModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Audio is mode 1. The flow is otherwise identical to the video row.
                int mode = 1;
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("\u5a92\u4f53\u8bbe\u5907\u5df2\u88ab\u5360\u7528,\u6682\u65e0\u6cd5\u8fdb\u5165\u804a\u5929\u5ba4..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    goRoleRoom(mode);
                }
            }
        });
        // Sends photoid 4, the same value the remove option uses, without dismissing this sheet.
        delItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAcceptOrRemove(4);
            }
        });
    }

    /**
     * Both `channel` and the bound chat are handed to TwilioRoomActivity together with mode 2
     * (video) or 1 (audio).
     */
    private void goRoleRoom(int mode) {
        TwilioRoomActivity.go(mActivity, channel, chat, mode);
    }

    /**
     * Builds the accept/remove sheet. With ID 1 both accept and remove are offered. With ID 2 the
     * accept row is hidden, so only remove and cancel remain.
     */
    private void confirmDialog(Long ID) {
        View serverView = LayoutInflater.from(mActivity).inflate(R.layout.confirm_choose_dialog, null);
        TextView acceptView = (TextView) serverView.findViewById(R.id.tv_accept);
        TextView removeView = (TextView) serverView.findViewById(R.id.tv_remove);
        TextView cancel = (TextView) serverView.findViewById(R.id.cancel);
        if (ID == 1){
            acceptView.setVisibility(View.VISIBLE);
        }else if(ID ==2){
            acceptView.setVisibility(View.GONE);
        }
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(serverView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (null != window) {
            window.setWindowAnimations(R.style.dialog_anim_style);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Accept sends photoid 3 and remove sends photoid 4. Each closes the sheet right after
        // starting the request, without waiting for the server.
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAcceptOrRemove(3);
                dialog.dismiss();
            }
        });
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAcceptOrRemove(4);
                dialog.dismiss();
            }
        });
    }

    /**
     * Reports whether a service with the given class name is running under this process's uid. The
     * uid filter keeps a same-named service in another app from matching. Returns false when no
     * ActivityManager is available.
     */
    private boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceInfoList = null;
        if (null != activityManager) {
            // Integer.MAX_VALUE asks for every running service rather than a capped list.
            serviceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);

        } else {
            return false;
        }
        int uid = android.os.Process.myUid();
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceInfoList) {
            if (runningServiceInfo.uid == uid) {
                if (runningServiceInfo.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts an update for the bound chat, keyed by its following id and chat id. The photoid
     * parameter carries 3 from accept or 4 from remove, and type is always 0x53.
     */
    private void doAcceptOrRemove(int photoId) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("photoid", photoId));
        params.add(new NameValue("type", 0x53));
        // A fresh millisecond timestamp goes with each call, so two otherwise identical requests
        // differ in their parameters.
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                // The result is handled on the UI thread, because the Toast and the bus post must
                // run there whatever thread ChatProxy calls back on.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only when ret equals 1 is a ChatChangedEvent with code 2 posted,
                        // carrying the Chat returned by the callback rather than the bound field.
                        // Otherwise nothing is shown.
                        if(ret ==1){
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(mActivity,"success",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        String shortName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // The avatar is keyed by the absolute account id, so -42 and 42 load the same face and
        // background colour. The loader is told the view's laid-out width as its size, and the
        // initials from first and last name are passed as shortName.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(this.chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        // Only the last name is shown as the display name.
        senderNameView.setText(this.chat.m_LastName);
        // Maps SubType to a tag label and background. 1 is family (red), 6 is friends (green), 3
        // is classmates (dark green), 4 is coworkers (blue) and 5 is alumni (violet). Any other
        // value, such as 2, falls to "other" with the same blue as coworkers.
        if (this.chat.SubType == 1) {
            tvTagFrom.setText(R.string.family);
            llTagView.setBackgroundResource(R.drawable.rounder_red_15);
        } else if (this.chat.SubType == 6) {
            tvTagFrom.setText(R.string.friends);
            llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_green);
        } else if (this.chat.SubType == 3) {
            tvTagFrom.setText(R.string.classmates);
            llTagView.setBackgroundResource(R.drawable.rounder_dark_green);
        } else if (this.chat.SubType == 4) {
            tvTagFrom.setText(R.string.coworkers);
            llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue);
        } else if (this.chat.SubType == 5) {
            tvTagFrom.setText(R.string.alumnis);
            llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_violet);
        } else {
            tvTagFrom.setText(R.string.other);
            llTagView.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue);
        }
    }

    /**
     * Left empty, so this row ignores any tile width it is given.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
