/*
 * Binds a poll or quiz Chat to a card view and lets the current account vote on it once. bindData
 * fills the title, description and option rows from the Chat's extra info, then installs click
 * listeners. Each listener sends the vote through ChatProxy, records the choice as a comment,
 * redraws the result bars from the returned counts, posts a MoveToNextEvent and may copy the quiz
 * into another channel. isAnswer restores an earlier vote from the comment list, so a card bound
 * again shows results instead of open options. The fields clickFlag, selectLocation and
 * correctAnswer carry state between these steps, and mContext must be set before bindData runs.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

public class TextCardHolder extends CardDeforeHolder {
    /**
     * Chat last passed to bindData; the click listeners read its ids and extra info when they
     * fire, not when they are installed.
     */
    private Chat mChat;
    /**
     * Activity used for inflating, measuring the screen, opening ItemActivity and hopping back to
     * the UI thread from network callbacks. The View constructor leaves it null, so setActivity
     * must be called before bindData.
     */
    private Activity mContext;
    private FontTextView userNameTv,questionTv,descriptionTv,option1Tv,option2Tv,option3Tv,option4Tv,yesEdit,noEdit;
    private FontTextView percentTv1,percentTv2,percentTv3,percentTv4,percentTvY,percentTvN, photoPercentTvY, photoPercentTvN;
    /**
     * Result bars: setText1Percent and setText2Percent size each bar to its share of the votes,
     * and the same images are recoloured as correct or wrong for a quiz.
     */
    private RoundedImageView bgImage1,bgImage2,bgImage3,bgImage4,bgImageY,bgImageN;
    private LinearLayout llYesOrNo;
    private RelativeLayout rl1,rl2,rl3,rl4;
    private CardView cardView;
    /**
     * Bar widths in pixels: 1 to 4 belong to the four option rows, 5 to the yes bar and 6 to the
     * no bar.
     */
    private int percentWidth1 = 0, percentWidth2 = 0, percentWidth3 = 0,percentWidth4 = 0,percentWidth5 = 0,percentWidth6 = 0;
    /**
     * Vote shares from 0.0 to 1.0, indexed the same way as the widths above.
     */
    private double percent1 = 0.0, percent2 = 0.0, percent3 = 0.0,percent4 = 0.0,percent5 = 0.0,percent6 = 0.0;
    /**
     * Becomes true once a vote is sent or an earlier one is found by isAnswer, and nothing in this
     * class sets it back to false. While it is true, a tap on an option or on yes opens
     * ItemActivity instead of voting again.
     */
    private boolean clickFlag = false;
    /**
     * Option number of this account's choice: 1 to 4 for the option rows, 2 for yes and 3 for no.
     * It is 0 until a vote is made or restored, and it is also sent as "photoid" by addChat.
     */
    private int selectLocation = 0;
    /**
     * Last TransferInfo read from the channel's Event; it is only checked for emptiness before
     * "addQuiz" is parsed.
     */
    private String transinfo = "";
    /**
     * Set by setText1Percent or setText2Percent when the quiz defines a correct option, and then
     * read for the MoveToNextEvent. It keeps its last value when the chat has no correct option.
     */
    private boolean correctAnswer = false;

    /**
     * Registers with the EventBus before inflating. The layout is inflated with attachToRoot
     * false, so the card is not added to parent here; callers get it through getView.
     */
    public TextCardHolder(Activity context, ViewGroup parent, Long channelId, Chat chat){
        EventBus.getBus().register(this);
        this.mContext = context;
        // Only this constructor sets mContext, because the inflater needs it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.poll_text_item_view, parent, false);
        initView(view);
    }

    /**
     * Wraps an already inflated view. Unlike the other constructor, it neither registers on the
     * EventBus nor sets mContext.
     */
    public TextCardHolder(View v) {
        super();
        initView(v);
    }

    @Override
    public void setCountdown(boolean visible, long countdown, int day){
        super.setCountdown(visible,countdown, day);
    }

    /**
     * Looks up every child view by id; both constructors call this, so the fields are filled
     * before bindData uses them.
     */
    public void initView(View view){
        cardView = (CardView) view.findViewById(R.id.text_card_view);
        // Tags the card with this holder so code that only has the CardView can get back to its
        // holder.
        cardView.setTag(this);
        rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) view.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) view.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) view.findViewById(R.id.rl4);
        userNameTv = (FontTextView) view.findViewById(R.id.username_text);
        questionTv = (FontTextView) view.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) view.findViewById(R.id.description_text);
        option1Tv = (FontTextView) view.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) view.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) view.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) view.findViewById(R.id.option4_text);
        llYesOrNo = (LinearLayout) view.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontTextView) view.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) view.findViewById(R.id.no_edit);
        bgImage1 = (RoundedImageView) view.findViewById(R.id.percentage_option1);
        bgImage2 = (RoundedImageView) view.findViewById(R.id.percentage_option2);
        bgImage3 = (RoundedImageView) view.findViewById(R.id.percentage_option3);
        bgImage4 = (RoundedImageView) view.findViewById(R.id.percentage_option4);
        // The fifth and sixth bars and percent labels are the yes and no results of the two-button
        // layout.
        bgImageY = (RoundedImageView) view.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) view.findViewById(R.id.percentage_option6);
        percentTv1 = (FontTextView) view.findViewById(R.id.percent_option1);
        percentTv2 = (FontTextView) view.findViewById(R.id.percent_option2);
        percentTv3 = (FontTextView) view.findViewById(R.id.percent_option3);
        percentTv4 = (FontTextView) view.findViewById(R.id.percent_option4);
        percentTvY = (FontTextView) view.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) view.findViewById(R.id.percent_option6);
    }

    @Override
    public void setTextSize(){
        super.setTextSize();
    }

    /**
     * Supplies the Activity for holders built from a View, which have no context otherwise.
     */
    public void setActivity(Activity activity){
        mContext = activity;
    }

    @Override
    public void bindData(Chat chat) {
        // Stored first because every listener installed below reads mChat when it is clicked.
        mChat = chat;
        // The profile request is asynchronous. The name is set only when ret is 1 and an Event
        // came back, and it is posted to the UI thread because the text view may only be changed
        // there.
        UserProxy.getInstance().getProfile(mChat.AccountID, false, new EventCallback() {
            @Override
            public void callback(final Event account) {
                if (ret != 1 || account == null) {
                    return;
                }
                mContext.runOnUiThread(() -> userNameTv.setText(account.DeviceName));
            }
        });
        // The title and description pass through formatString, so URL-encoded text from the server
        // is shown decoded.
        questionTv.setText(formatString(mChat.Title));
        // The description is only made visible here when there is text; otherwise it keeps
        // whatever visibility the layout or an earlier bind left.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }
        // Bars span the screen width minus 20 dp. For example, a width of 1000 px gives a
        // roundedWidth of 500 px, which is used for each half of the yes/no row.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 20),
                roundedWidth = width/2;
        // Options are bound only when Radius is exactly 0.0; for any other radius the card shows
        // just the name, title and description.
        if(mChat.Radius == 0.0){
            // SubType 1 is the two-button form. Extra info "1" is shown as a statement row with
            // its percent hidden, and keys "2" and "3" label the yes and no buttons.
            if(mChat.SubType == 1){
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    llYesOrNo.setVisibility(View.VISIBLE);
                    // Called with the full width; isAnswer halves it itself for SubType 1 before
                    // drawing.
                    isAnswer(mChat, width);
                    // The yes and no listeners are installed only when extra info "1" exists, so
                    // without it the buttons get labels but no click handling.
                    yesEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!clickFlag){
                                // The flag is set before the request goes out, so a second tap
                                // during the round trip does not send a second vote.
                                clickFlag = true;
                                selectLocation = 2;
                                List<NameValue> param = NameValue.list();
                                param.add(new NameValue("pf","2"));
                                param.add(new NameValue("type", 50));
                                // The vote is sent as pf (the option number) and type 50 against
                                // the followed channel and chat id. The callback's Chat carries
                                // the updated counts used for the bars.
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> childs) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(chat != null){
                                                    // answer stores the option number as a comment;
                                                    // isAnswer later parses that same text back into
                                                    // selectLocation.
                                                    answer(chat, "2");
                                                    // Must run before the post below, because it sets
                                                    // correctAnswer for this vote.
                                                    setText1Percent(chat, roundedWidth);
                                                    // The event carries the chat id, the chosen option,
                                                    // whether it was correct and the raw extra-info text
                                                    // of that option.
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    // After voting, the channel's Event is fetched. If
                                                    // its "addQuiz" transfer info parses to a non-zero
                                                    // id, addChat copies the quiz into that channel.
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if(ret == 1){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        // getChannelId throws NumberFormatException for
                                                                        // non-numeric text, and that exception would leave
                                                                        // this runnable uncaught.
                                                                        if(!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }else{
                                // After a vote, the yes button opens the detail screen for this
                                // chat.
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                    noEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!clickFlag){
                                clickFlag = true;
                                // Option 3 matches the "3" answer text and the no bar;
                                // setText1Percent fills the no bar from LiveCount.
                                selectLocation = 3;
                                List<NameValue> param = NameValue.list();
                                param.add(new NameValue("pf","3"));
                                param.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> childs) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(chat != null){
                                                    answer(chat, "3");
                                                    setText1Percent(chat, roundedWidth);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if(ret == 1){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if(!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
                // Button labels come straight from extra info "2" and "3"; each key is applied
                // independently of the others.
                if(mChat.hasExtraInfo("2")){
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if(mChat.hasExtraInfo("3")){
                    noEdit.setText(mChat.getExtraInfo("3"));
                }
            }else{
                // The multiple-choice form restores an earlier vote first; its bars use the full
                // width.
                isAnswer(mChat, width);
                // Each of the four rows is shown and wired only when its extra-info key "1" to "4"
                // exists, so a two-option quiz leaves rows 3 and 4 hidden.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    option1Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!clickFlag){
                                clickFlag = true;
                                selectLocation = 1;
                                List<NameValue> param = NameValue.list();
                                param.add(new NameValue("pf","1"));
                                param.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> childs) {
                                        // This listener returns without touching the UI unless ret
                                        // is 1.
                                        if(ret != 1){
                                            return;
                                        }
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(chat != null){
                                                    answer(chat, "1");
                                                    // Redraws all four bars from the returned counts at
                                                    // full width and sets correctAnswer before the
                                                    // MoveToNextEvent is posted.
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("1")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if(ret == 1){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if(!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }else{
                                // Once this card has a vote, tapping any option opens ItemActivity
                                // for the chat instead.
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                if(mChat.hasExtraInfo("2")){
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                    option2Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!clickFlag){
                                clickFlag = true;
                                selectLocation = 2;
                                List<NameValue> param = NameValue.list();
                                param.add(new NameValue("pf","2"));
                                param.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> childs) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(chat != null){
                                                    answer(chat, "2");
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if(ret == 1){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if(!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }else{
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                if(mChat.hasExtraInfo("3")){
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                    option3Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!clickFlag){
                                clickFlag = true;
                                selectLocation = 3;
                                List<NameValue> param = NameValue.list();
                                param.add(new NameValue("pf","3"));
                                param.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> childs) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(chat != null){
                                                    answer(chat, "3");
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if(ret == 1){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if(!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }else{
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                if(mChat.hasExtraInfo("4")){
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                    option4Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!clickFlag){
                                clickFlag = true;
                                // Option 4 maps to TimeCount in setText2Percent.
                                selectLocation = 4;
                                List<NameValue> param = NameValue.list();
                                param.add(new NameValue("pf","4"));
                                param.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> childs) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(chat != null){
                                                    answer(chat, "4");
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("4")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if(ret == 1){
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if(!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }else{
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Draws the yes/no results. Yes takes its share from ShareCount and no from LiveCount, and
     * both are divided by the sum of all four counters.
     */
    private void setText1Percent(Chat chat, int width){
        // A zero total would divide by zero, so nothing is drawn and correctAnswer is left
        // unchanged until some vote has been counted.
        if((chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount) != 0) {
            // For example, with ShareCount 3, LiveCount 1 and the other counters 0, the yes share
            // is 0.75. With a width of 500, percentWidth5 is 375 px and the label reads "75.0%".
            percent5 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth5 = (int) ((double) width * percent5);

            percent6 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth6 = (int) ((double) width * percent6);

            // The pattern "#.0" always prints one decimal and rounds half-even. A share of 1/3
            // shows "33.3%", and a share under one percent loses its leading zero, so 0.4 percent
            // prints as ".4%".
            DecimalFormat df = new DecimalFormat("#.0");

            RelativeLayout.LayoutParams imageLP5 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            imageLP5.width = percentWidth5;
            // An exact zero is written as "0%" rather than formatted, because "#.0" would print
            // ".0".
            percentTvY.setText(percent5 != 0.0 ? df.format(percent5 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams imageLP6 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            imageLP6.width = percentWidth6;
            percentTvN.setText(percent6 != 0.0 ? df.format(percent6 * 100) + "%" : "0%");

            // PhotoID above zero marks the correct option; without it the card is a plain poll and
            // only percentages are shown. The clickFlag check keeps answers from being marked
            // before a vote exists.
            if(chat.PhotoID > 0 && clickFlag){
                // selectLocation is a primitive int, so the boxed PhotoID is unboxed and compared
                // by value.
                if(chat.PhotoID == selectLocation){
                    correctAnswer = true;
                    // In this layout, correct option 2 lights the yes bar and option 3 lights the
                    // no bar.
                    switch (chat.PhotoID.intValue()){
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                }else{
                    // For a wrong pick both bars are marked: for example, PhotoID 2 with
                    // selectLocation 3 turns yes to bg_correct and no to bg_error.
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()){
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                    switch (selectLocation){
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws the four option bars. Option 1 takes its share from VoteNumber, 2 from ShareCount, 3
     * from LiveCount and 4 from TimeCount, each over the sum of all four.
     */
    private void setText2Percent(Chat chat, int width){
        if((chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount) != 0){
            // For example, counts 2, 1, 1 and 0 give a total of 4 and shares 0.5, 0.25, 0.25 and
            // 0. At a width of 1000 these give bars of 500, 250, 250 and 0 px, labelled "50.0%",
            // "25.0%", "25.0%" and "0%".
            percent1 = (double)chat.VoteNumber/(double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            // Casting to int truncates, so the bar widths can add up to a few pixels less than
            // width.
            percentWidth1 = (int)((double)width * percent1);

            percent2 = (double)chat.ShareCount/(double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth2 = (int)((double)width * percent2);

            percent3 = (double)chat.LiveCount/(double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth3 = (int)((double)width * percent3);

            percent4 = (double)chat.TimeCount/(double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth4 = (int)((double)width * percent4);

            RelativeLayout.LayoutParams imageLP1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            imageLP1.width = percentWidth1;
            DecimalFormat df = new DecimalFormat("#.0");
            percentTv1.setText(percent1 != 0.0 ? df.format(percent1*100) + "%" : "0%");

            RelativeLayout.LayoutParams imageLP2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            imageLP2.width = percentWidth2;
            percentTv2.setText(percent2 != 0.0 ? df.format(percent2*100) + "%" : "0%");

            RelativeLayout.LayoutParams imageLP3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            imageLP3.width = percentWidth3;
            percentTv3.setText(percent3 != 0.0 ? df.format(percent3*100) + "%" : "0%");

            RelativeLayout.LayoutParams imageLP4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            imageLP4.width = percentWidth4;
            percentTv4.setText(percent4 != 0.0 ? df.format(percent4*100) + "%" : "0%");

            // Correct and wrong marking follows the same rules as the yes/no version, but each
            // option number selects its own bar, from bgImage1 to bgImage4.
            if(chat.PhotoID > 0 && clickFlag){
                if(chat.PhotoID == selectLocation){
                    correctAnswer = true;
                    switch (chat.PhotoID.intValue()){
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                }else{
                    // The correct bar is painted first and the chosen bar second, so when they
                    // differ the wrong choice shows bg_error next to the green answer.
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()){
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                    switch (selectLocation){
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;
                    }
                }
            }
        }
    }

    /**
     * URL-decodes server text as UTF-8, so "a+b%21" becomes "a b!". A null or empty string is
     * returned as it is. A malformed escape such as "%zz" throws IllegalArgumentException, which
     * is caught here, and the original text is returned undecoded.
     */
    private String formatString(String value){
        if (value != null && value.length() > 0){
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Posts a copy of the quiz (title, message, type, subtype and extra info) into channelID, with
     * this account's choice sent as photoid. The callback only checks the outcome and changes no
     * state.
     */
    private void addChat(Chat chat, Long channelID, final String answer){
        // The geocode depends only on whether the chat's radius is zero.
        String geocode = chat.Radius == 0 ? "0,0,0" : "0,0,1";
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("title", chat.Title));
        param.add(new NameValue("message", chat.Message));
        param.add(new NameValue("type", chat.Type));
        param.add(new NameValue("photoid", selectLocation));
        param.add(new NameValue("subtype", chat.SubType));
        param.add(new NameValue("extrainfo", chat.ExtraInfo));
        param.add(new NameValue("geocode", geocode));
        // A null chat id is passed here, unlike the vote requests, which name an existing chat.
        ChatProxy.getInstance().chatApi(channelID, null, param, new ChatCallback() {
            @Override
            public void callback(Chat subChat, List<Comment> childs) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ret != 1 || subChat == null){
                            return;
                        }
                    }
                });
            }
        });
    }

    // Parses the channel id from the "addQuiz" transfer info, 0 when empty.
    public static long getChannelId(String addQuiz) {
        long channelId = 0;
        if (!TextUtils.isEmpty(addQuiz)) {
            // Non-numeric text makes Long.parseLong throw NumberFormatException; this method does
            // not catch it.
            channelId = Long.parseLong(addQuiz);
        }
        return channelId;
    }

    /**
     * Records the choice as a comment whose message is the option number, sent with 6 and 50. 50
     * is the CommentType that isAnswer looks for when restoring a vote.
     */
    private void answer(Chat chat, String msg){
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("message", msg));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, param, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                // When ret is 1 an empty runnable is posted, so a successful send changes nothing
                // on screen.
                if(ret == 1){
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Restores a previous vote. If an answer comment (CommentType 50) belongs to this account, the
     * card is marked as clicked and the results are drawn. For SubType 1 the width is halved to
     * match the roundedWidth used by the yes/no buttons.
     */
    private void isAnswer(final Chat chat, final int width){
        // The fifth argument is true only when the chat's AccountID equals the current ACCOUNT_ID,
        // compared as ints.
        CommentProxy.getInstance().getList(chat.getFollowingId(),
                chat.getId(), 6, null, chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(),
                null, null, new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        // Nothing happens unless ret is 1 and at least one comment came back, so a
                        // card with no earlier vote stays open for voting.
                        if(ret == 1 && comments.size() > 0){
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i = 0; i < comments.size(); i++){
                                        // AccountID is compared by absolute value, so a negative
                                        // id still matches the current account. Only an answer
                                        // comment (CommentType 50) holds the chosen option.
                                        if(Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50){
                                            // The choice is read from this account's answer
                                            // comment, whose message is the option number.
                                            selectLocation = Integer.parseInt(comments.get(i).Message);
                                            // Marks the card as already voted, so later taps open
                                            // ItemActivity rather than sending a second vote.
                                            clickFlag = true;
                                            if(chat.SubType == 1){
                                                setText1Percent(chat, width / 2);
                                            }else{
                                                setText2Percent(chat, width);
                                            }
                                            // Only the first matching answer comment is used; any
                                            // later ones from the same account are ignored.
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }
        });
    }

    @Override
    public void forChat(Chat chat){
        super.forChat(chat);
    }

    @Override
    public CardView getView(){
        // Returns the card found in initView, which both constructors run, so it is set for any
        // constructed holder.
        return cardView;
    }

    @Override
    public void start(){
        super.start();
    }

    @Override
    public void pause(){
        super.pause();
    }

    @Override
    public void release(){
        super.release();
    }

}
