/*
 * Shows one AMA question with its price, status, owner actions and answer preview, all derived
 * from a Chat whose id fields carry meaning in their sign. A negative AccountID marks a refused
 * question, and a positive ReferenceID points at the answer chat. When the absolute OriginalID
 * equals the current account, the viewer is the person asked. Refusing sends a comment and then
 * refreshData. Replying registers an AnswerReceiver and opens the recorder; when the recorder's
 * CreateAnswerChatEvent arrives, the receiver sends a linking comment and then refreshData, which
 * refetches the chat and rebinds it.
 */
package com.garmeren.module.ama;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.List;

public class AmaContentTile extends BaseViewHolder<Chat> {

    private ImageView userHeadView;
    private TextView userNameView;
    private TextView targetNameView;
    private TextView helpTipView;
    private TextView questionContentView;
    private TextView askTimeView;
    private TextView statusView;
    private ViewGroup actionLayout;
    private View redoBtn;
    private View replyBtn;
    private View refuseBtn;

    private ViewGroup answerLayout;
    private TextView answerUserNameView;
    private ImageView answerImageView;
    private TextView answerTimeView;
    private TextView answerTipView;
    private View maskView;

    /**
     * Network callbacks hand their view work to this handler. It is bound to the thread that built
     * the holder.
     */
    private Handler handler = new Handler();

    /**
     * Set only between goReply and the next CreateAnswerChatEvent; it keeps the registered
     * subscriber so it can be unregistered.
     */
    private AnswerReceiver receiver;
    /**
     * The currently bound chat. Click handlers and callbacks read it when they run, not when they
     * were created, so after recycling they act on the newly bound chat.
     */
    private Chat chat;

    public AmaContentTile(View itemView) {
        super(itemView);
        userHeadView = (ImageView)itemView.findViewById(R.id.user_head_view);
        userNameView = (TextView)itemView.findViewById(R.id.user_name_view);
        targetNameView = (TextView)itemView.findViewById(R.id.target_name_view);
        helpTipView = (TextView)itemView.findViewById(R.id.help_tip_view);
        questionContentView = (TextView)itemView.findViewById(R.id.question_content_view);
        askTimeView = (TextView)itemView.findViewById(R.id.ask_time_view);
        statusView = (TextView)itemView.findViewById(R.id.status_view);

        actionLayout = (ViewGroup)itemView.findViewById(R.id.action_layout);
        answerLayout = (ViewGroup)itemView.findViewById(R.id.answer_layout);

        redoBtn = itemView.findViewById(R.id.redo_btn);
        // Redo (shown once answered) and reply (shown while unanswered) start the same
        // permission-then-record flow.
        redoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });

        replyBtn = itemView.findViewById(R.id.reply_btn);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        refuseBtn = itemView.findViewById(R.id.refuse_btn);
        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuse();
            }
        });

        answerUserNameView = (TextView)itemView.findViewById(R.id.answer_user_name_view);
        answerTimeView = (TextView)itemView.findViewById(R.id.answer_time_view);
        answerTipView = (TextView)itemView.findViewById(R.id.answer_tip_view);
        maskView = itemView.findViewById(R.id.mask_view);
        answerImageView = (ImageView) itemView.findViewById(R.id.answer_image_view);

        answerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ReferenceID may be stored signed, so its absolute value is fetched. Only a
                // callback whose ret is 1 continues, and the result is posted to the handler
                // before a view or toast is touched.
                ChatProxy.getInstance().getChat(Math.abs(chat.ReferenceID), new ChatCallback() {
                    @Override
                    public void callback(final Chat c, final List<Comment> comments) {
                        if (ret == 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A successful fetch with no chat means the answer is gone, so
                                    // a toast replaces playback.
                                    if (c != null) {
                                        HLSPlayerActivity.play(answerImageView.getContext(), null, c.ID, null, null, null);
                                    } else {
                                        Toast.makeText(itemView.getContext(), R.string.tip_may_be_deleted, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                });
            }
        });

        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    // Refused questions have a negative AccountID, so the absolute value is used
                    // to reach the asker's profile.
                    ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        String shortName = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        int color = Util.getBackgroundColor(Math.abs(chat.AccountID));
        FaceLoader.load(userHeadView.getContext(), Math.abs(chat.AccountID), shortName, color, userHeadView.getLayoutParams().width,userHeadView);
        userNameView.setText(chat.getAccountName());

        // The rest of bindData appends to this view, so it must be cleared first; otherwise a
        // recycled holder would accumulate text from earlier chats.
        targetNameView.setText("");

        // Extra-info prices are strings in hundredths. For example, askcncents "500" parses to
        // 500.0 and shows as "5.0 " plus the cny string in red. A non-numeric value would make
        // Float.parseFloat throw NumberFormatException.
        if (chat.hasExtraInfo("askcncents") || chat.hasExtraInfo("askuscents")) {
            if (chat.hasExtraInfo("askcncents")) {
                float value = Float.parseFloat(chat.getExtraInfo("askcncents"));
                String cny = itemView.getContext().getString(R.string.cny);
                SpannableString cnyStr = Util.getColorSpan(itemView.getResources(), (value / 100) + " " + cny, android.R.color.holo_red_dark);
                targetNameView.append(cnyStr);
            }

            if (chat.hasExtraInfo("askuscents")) {
                float value = Float.parseFloat(chat.getExtraInfo("askuscents"));
                String usd = itemView.getContext().getString(R.string.usd);
                SpannableString usdStr = Util.getColorSpan(itemView.getResources(), (value / 100) + " " + usd, android.R.color.holo_red_dark);

                // The "or" is inserted only when a CNY part was already appended.
                if (!TextUtils.isEmpty(targetNameView.getText().toString())) {
                    targetNameView.append(" " + itemView.getResources().getString(R.string.or));
                }
                targetNameView.append(" ");
                targetNameView.append(usdStr);
            }
        }

        targetNameView.append(" " + itemView.getContext().getString(R.string.lower_ask) + " " + chat.getAccountName2());
        // Viewers who are neither asker nor the person asked see the full CashPoints as the price
        // to watch. The asker and the person asked see CashPoints/2 with the coins icon, using
        // integer division, so 7 shows 3.
        if (chat.CashPoints > 0) {
            if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID && Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {
                Util.setRichTextIcon(helpTipView, itemView.getContext().getString(R.string.pay_can_watch_the_answer), "" + chat.CashPoints, R.mipmap.diamond);
            } else {
                Util.setRichTextIcon(helpTipView, itemView.getContext().getString(R.string.someone_look_will_pay), ""+ chat.CashPoints/2, R.mipmap.coins);
            }

        } else {
            helpTipView.setText(itemView.getContext().getString(R.string.answer_for_free));
        }

        questionContentView.setText(chat.Message);

        askTimeView.setText(DateUtil.getDateTimeAgo12(askTimeView.getContext(), chat.CreateTime));

        // The asker sees "waiting" while ReferenceID is not positive. A negative AccountID shows
        // "refused" to everyone else, and all other cases hide the status.
        if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && chat.ReferenceID <= 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.wait_for_anwser));
        } else if (chat.AccountID < 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.refused));
        } else {
            statusView.setVisibility(View.GONE);
        }

        // Action buttons appear only to the person asked, and only while the question is not
        // refused. An answered question offers redo alone; an unanswered one offers reply and
        // refuse.
        if (Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {
            actionLayout.setVisibility(View.GONE);
        } else if (chat.AccountID > 0) {
            actionLayout.setVisibility(View.VISIBLE);
            if (chat.ReferenceID > 0) {
                redoBtn.setVisibility(View.VISIBLE);
                replyBtn.setVisibility(View.GONE);
                refuseBtn.setVisibility(View.GONE);
            } else {
                redoBtn.setVisibility(View.GONE);
                replyBtn.setVisibility(View.VISIBLE);
                refuseBtn.setVisibility(View.VISIBLE);
            }
        } else {
            actionLayout.setVisibility(View.GONE);
        }

        // The answer preview exists only when ReferenceID points at an answer. The answerer's
        // avatar is keyed by the absolute FromID, and the time comes from ModifyTime.
        if (chat.ReferenceID > 0) {
            answerLayout.setVisibility(View.VISIBLE);
            answerUserNameView.setText(chat.getAccountName2());
            int bgColor = Util.getBackgroundColor(Math.abs(chat.FromID));
            FaceLoader.load(itemView.getContext(), Math.abs(chat.FromID), "", bgColor, answerImageView.getLayoutParams().width, answerImageView);
            answerTimeView.setText(DateUtil.getDateTimeAgo12(answerTimeView.getContext(), chat.ModifyTime));

            // Only third parties can face a charge. They see "paid" once CacheMap records a
            // payment for this chat ID and the current account; otherwise they see the diamond
            // price. Free answers and the two participants get "tap to view".
            if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID && Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {

                if (chat.CashPoints > 0) {
                    if (CacheMap.hasPaid(mActivity, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
                        answerTipView.setText(R.string.paid);
                    } else {
                        Util.setRichTextIcon(answerTipView, itemView.getContext().getString(R.string.pay_and_see), "" + chat.CashPoints, R.mipmap.diamond);
                    }

                } else {
                    answerTipView.setText(R.string.tap_2_view);
                }

            } else {
                answerTipView.setText(R.string.tap_2_view);
            }

        } else {
            answerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The mask and the answer image are both the tile width minus 96dp, at a 16:9 ratio. For
        // example, width 1080px at density 3 gives 1080-288=792 wide and 792*9/16=445 high, since
        // the integer division truncates.
        maskView.getLayoutParams().width = width - Util.dip2px(maskView.getContext(), 96);
        maskView.getLayoutParams().height = maskView.getLayoutParams().width * 9 / 16;

        answerImageView.getLayoutParams().width = width - Util.dip2px(answerImageView.getContext(), 96);
        answerImageView.getLayoutParams().height = answerImageView.getLayoutParams().width * 9 / 16;
        // The tip view is sized to exactly cover the answer image so its text sits over the
        // preview.
        answerTipView.getLayoutParams().width = answerImageView.getLayoutParams().width;
        answerTipView.getLayoutParams().height = answerImageView.getLayoutParams().height;
    }

    /**
     * Refusal goes through a confirmation dialog. Only a confirmed, successful comment (ret 1)
     * triggers refreshData, so cancelling leaves the question untouched.
     */
    private void refuse() {
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext(), R.style.GarmerenDialog);
        builder.setMessage(R.string.tip_question_reject_question);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("message", itemView.getContext().getString(R.string.reject_question)));
                CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 21, nameValues, new CommentCallback() {
                    @Override
                    public void callback(Comment c) {
                        if (ret == 1) {
                            refreshData();
                        }
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void replay() {

        // On API 23 and up, reply proceeds only when requestRecordPermission returns true. When it
        // returns false, this tap does nothing further.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (SystemUtil.requestRecordPermission(mActivity)){
                goReply();
            }
        }
        else{
            goReply();
        }

    }

    private void goReply() {
        // The receiver is registered before the recorder starts so it is already listening when
        // the recorder posts CreateAnswerChatEvent.
        receiver = new AnswerReceiver();
        EventBus.getBus().register(receiver);
        HLSRecorderActivity.goActivityForAnswer(itemView.getContext(), 16L, null, chat.CashPoints, 0);
    }

    private void refreshData() {
        // The chat is captured at request time. The rebind happens only if the holder still shows
        // the same chat ID; otherwise a recycled holder would be overwritten with another
        // question's data.
        final Chat requested = chat;
        ChatProxy.getInstance().getChat(chat.ID, true, new ChatCallback() {
            @Override
            public void callback(final Chat c, final List<Comment> comments) {
                if (ret == 1 && c != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (requested.ID.equals(chat.ID)) {
                                bindData(c);
                            }
                        }
                    });
                }
            }
        });
    }

    public class AnswerReceiver {
        @Subscribe
        public void whenCreateAnswer(CreateAnswerChatEvent event) {
            // Unregistering first means one recorder result is handled only once, even if more
            // events follow.
            EventBus.getBus().unregister(receiver);
            receiver = null;
            // A null chat in the event sends nothing, and the question stays unanswered.
            if (event.chat != null) {
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("message", itemView.getContext().getString(R.string.answer_question)));
                // The referenceid value ties the new answer chat's ID to this question; a
                // successful send then refetches the question so it picks up the link.
                nameValues.add(new NameValue("referenceid", event.chat.ID));
                CommentProxy.getInstance().sendComment(16L, chat.ID, 6, 22, nameValues, new CommentCallback() {
                    @Override
                    public void callback(Comment c) {
                        if (ret == 1) {
                            refreshData();
                        }
                    }
                });
            }
        }
    }
}
