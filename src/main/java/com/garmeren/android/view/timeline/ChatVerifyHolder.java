/*
 * Binds one Chat to a verification row, showing the applicant's photo or generated face, name,
 * time, account ID, the identity, licence and phone extras, and a status line. The sign of
 * AccountID carries the state throughout: above zero means verified, zero or below means awaiting
 * verification, and Math.abs gives the real account. The constructor wires click listeners that
 * read the chat field, which bindData sets. The verify button appears only after an asynchronous
 * group-membership check succeeds. Confirming its dialog sends a comment through CommentProxy, and
 * the reply posts a VerifyCenterEvent back through uiHandler.
 */
package com.garmeren.android.view.timeline;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.VerifyCenterEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatVerifyHolder extends BaseViewHolder<Chat> {
    /**
     * Row set by bindData; the constructor's listeners read it at click time, so they act on the
     * chat bound last and rely on bindData having run.
     */
    public Chat chat;
    public View actionLayout;
    public ImageView photoView;
    public TextView nameView;
    public TextView timeView;
    public TextView statusView;
    public TextView idView;
    public TextView identityView;
    public TextView lawyerView;
    public TextView licenseView;
    public TextView phoneView;
    public TextView callBtn;
    public TextView verifyBtn;

    public ChatVerifyHolder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        photoView = (ImageView) itemView.findViewById(R.id.photo_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        statusView = (TextView) itemView.findViewById(R.id.status_view);
        idView = (TextView) itemView.findViewById(R.id.id_view);
        identityView = (TextView) itemView.findViewById(R.id.identity_view);
        lawyerView = (TextView) itemView.findViewById(R.id.lawyer_view);
        licenseView = (TextView) itemView.findViewById(R.id.license_view);
        phoneView = (TextView) itemView.findViewById(R.id.phone_view);
        callBtn = (TextView) itemView.findViewById(R.id.call_view);
        verifyBtn = (TextView) itemView.findViewById(R.id.verify_view);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is signed before the emptiness test, so the image screen opens only when
                // signing yields a non-empty URL; the same signing is repeated for the call.
                if (!TextUtils.isEmpty(TransferMgr.signUrl(chat.FileUrl))) {
                    ContainerActivity.go(photoView.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With AccountID above zero the dialog offers to withdraw verification; with zero
                // or below it offers to grant it.
                new AlertDialog.Builder(itemView.getContext(), R.style.GarmerenDialog).setMessage(chat.AccountID > 0 ? "取消认证该用户?" : "认证该用户?").setPositiveButton(
                        R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                List<NameValue> values = NameValue.list();
                                values.add(new NameValue("message", chat.AccountID > 0 ? "Unverify" : "Verify"));
                                // Sends the comment from the configured verify account on this
                                // chat, passing code 26 with message Unverify when withdrawing, or
                                // 25 with Verify when granting.
                                CommentProxy.getInstance().sendComment(AppConfiguration.get().verifyId, chat.ID, 6, chat.AccountID > 0 ? 26 : 25, values, new CommentCallback() {
                                    @Override
                                    public void callback(Comment cmt) {
                                        // The reply may arrive off the thread that owns uiHandler,
                                        // so posting the event is handed to that thread.
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getBus().post(new VerifyCenterEvent(3));
                                            }
                                        });
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }).setCancelable(true).show();
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending rows carry a negative AccountID, so the absolute value is the real
                // account; for example, -42 opens profile 42.
                ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * listeners use it; it binds to the looper of the thread that builds the holder.
     */
    private Handler uiHandler = new Handler();

    @Override
    public void bindData(Chat _chat) {
        chat = _chat;

        // Declared final because the call listener below captures it.
        final String phone = chat.getExtraInfo("phone");
        String name = chat.getExtraInfo("name");
        String identity = chat.getExtraInfo("idcard");
        String ykv = chat.getExtraInfo("ykv");
        String personLic = chat.getExtraInfo("personlic");
        String companyLic = chat.getExtraInfo("companylic");

        timeView.setText(DateUtil.getDateTimeAgo12(timeView.getContext(), chat.CreateTime));
        nameView.setText(TextUtils.isEmpty(name) ? chat.getAccountName() : name);
        idView.setText("ID:" + Math.abs(chat.AccountID));
        // A missing extra still prints its label, with nothing after the colon.
        identityView.setText(itemView.getContext().getString(R.string.identity) + ":" + (TextUtils.isEmpty(identity) ? "" : identity));
        lawyerView.setText(itemView.getContext().getString(R.string.lawyer_qualification) + ":" + (TextUtils.isEmpty(personLic) ? "" : personLic));
        licenseView.setText(itemView.getContext().getString(R.string.business_license) + ":" + (TextUtils.isEmpty(companyLic) ? "" : companyLic));
        phoneView.setText(itemView.getContext().getString(R.string.phone) + ":" + (TextUtils.isEmpty(phone) ? "" : phone));
        // The wording order follows the state: verified rows put the label before ykv, and pending
        // rows put ykv before the label.
        if (chat.AccountID > 0) {
            statusView.setText(itemView.getContext().getString(R.string.verify_be) + " " + ykv);
        } else {
            statusView.setText(ykv + " " + itemView.getContext().getString(R.string.wait_verify));
        }
        // INVISIBLE keeps the button's space in the layout, unlike GONE. The listener is set again
        // on every bind so that it captures this row's phone.
        callBtn.setVisibility(Util.validateNumber(phone) ? View.VISIBLE : View.INVISIBLE);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.callPhone(mActivity, phone);
            }
        });
        // The verify button depends on the channel's group transfer info naming a numeric group;
        // without a channel it stays hidden.
        if (channel != null) {
            String group = channel.getTransferInfo("group");
            if (Util.isLong(group)) {
                ActivityHelper.isInGroup(itemView.getContext(), Long.parseLong(group), new BaseCallback() {
                    @Override
                    public void callback() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A ret of 1 from the membership check shows the button, labelled
                                // cancel for verified rows and start for pending ones; any other
                                // value hides it.
                                if (ret == 1) {
                                    if (chat.AccountID > 0) {
                                        verifyBtn.setText(itemView.getContext().getString(R.string.cancel_verify));
                                    } else {
                                        verifyBtn.setText(itemView.getContext().getString(R.string.start_verify));
                                    }
                                    verifyBtn.setVisibility(View.VISIBLE);
                                } else {
                                    verifyBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            verifyBtn.setVisibility(View.INVISIBLE);
        }

        // A random background colour shows while the image loads.
        photoView.setBackgroundColor(Util.getRandomColor());
        // A row with a file shows the signed image cropped to the photo view's layout size, which
        // setTileWidth fixes. Otherwise a face with initials and an account-based colour is drawn.
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(itemView.getContext()).load(url).centerCrop().resize(photoView.getLayoutParams().width, photoView.getLayoutParams().height).into(photoView);
        } else {
            FaceLoader.load(itemView.getContext(), chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), photoView.getLayoutParams().width, photoView);
        }
        // Rows carrying a file extra hide the action row; other rows show it again, since the
        // holder is recycled.
        if (chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The photo takes two fifths of the tile in integer math: 500 gives 200, and 333 gives 666
        // / 5 = 133.
        photoView.getLayoutParams().width = width * 2 / 5;
    }

}
