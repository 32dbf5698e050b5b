/*
 * Renders a vote card with up to four text options and lets the current account answer it once.
 * bindData fills the question, description and option texts, sizes the option cards through
 * setTextSize, and calls isAnswer to ask the comment service whether this account already
 * answered, in which case the earlier choice and results are restored. Tapping an option sets
 * clickFlag so later taps do nothing, then sends a chat request carrying the option number. On
 * success it runs answer, setTextColor, setPercent, posts a MoveToNextEvent and calls addQuiz on
 * the UI thread. clickFlag, selectLocation and correctAnswer are shared by these callbacks, and
 * setTextColor must run before the event is posted because the event carries correctAnswer.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Holder for one inflated vote card; the card view's tag points back to this holder, so code that
 * only has the view can reach it.
 */
public class TextVoteHolder extends CardDeforeHolder {
    /**
     * Used both for resources and for runOnUiThread, so every network callback routes its view
     * updates through this activity.
     */
    private Activity mContext;
    private Chat mChat;
    private CardView mCardView;
    private FontTextView mTvQuestion, mTvDescription;
    private FontTextView mTvOption1, mTvOption2, mTvOption3, mTvOption4;
    private CardView mCardOption1, mCardOption2, mCardOption3, mCardOption4;
    private FontTextView mTvPercentage1, mTvPercentage2, mTvPercentage3, mTvPercentage4;
    /**
     * Side length in pixels that setTextSize computes; each option card gets half of it in both
     * dimensions.
     */
    private int mWidth = 0;
    /**
     * Set to true by the first tap or by isAnswer finding an earlier answer, and never cleared in
     * this class, so one holder accepts at most one answer.
     */
    private boolean clickFlag = false;
    /**
     * Chosen option number, 1 to 4, or 0 while nothing is chosen; with 0, setTextColor matches no
     * case and paints no error colour.
     */
    private int selectLocation = 0;
    /**
     * Written only by setTextColor, by comparing the chat's PhotoID with selectLocation, and read
     * when building MoveToNextEvent.
     */
    private boolean correctAnswer = false;
    /**
     * Fractions from 0 to 1 of the four counters over their sum, filled in by setPercent.
     */
    private double percent1 = 0.0, percent2 = 0.0, percent3 = 0.0, percent4 = 0.0;
    private double percent5 = 0.0, percent6 = 0.0;

    /**
     * Inflates the vote layout with attachToRoot false, so the caller must add getView() to its
     * parent itself; bindData must follow before the card shows any content.
     */
    public TextVoteHolder(Activity context, ViewGroup viewGroup, Long eId, Chat chat) {
        EventBus.getBus().register(this);
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.vote_text_item_view, viewGroup, false);
        mCardView = (CardView) view.findViewById(R.id.vote_card_view);
        // The tag lets a listener that only receives the CardView get back to this holder.
        mCardView.setTag(this);
        mTvQuestion = (FontTextView) view.findViewById(R.id.tv_question);
        mTvDescription = (FontTextView) view.findViewById(R.id.tv_description);
        mTvOption1 = (FontTextView) view.findViewById(R.id.tv_option1);
        mTvOption2 = (FontTextView) view.findViewById(R.id.tv_option2);
        mTvOption3 = (FontTextView) view.findViewById(R.id.tv_option3);
        mTvOption4 = (FontTextView) view.findViewById(R.id.tv_option4);
        mCardOption1 = (CardView) view.findViewById(R.id.card_option1);
        mCardOption2 = (CardView) view.findViewById(R.id.card_option2);
        mCardOption3 = (CardView) view.findViewById(R.id.card_option3);
        mCardOption4 = (CardView) view.findViewById(R.id.card_option4);
        mTvPercentage1 = (FontTextView) view.findViewById(R.id.tv_percentage1);
        mTvPercentage2 = (FontTextView) view.findViewById(R.id.tv_percentage2);
        mTvPercentage3 = (FontTextView) view.findViewById(R.id.tv_percentage3);
        mTvPercentage4 = (FontTextView) view.findViewById(R.id.tv_percentage4);
    }

    @Override
    public void bindData(final Chat chat) {
        // A null chat returns early and leaves the previous binding, including mChat, unchanged.
        if (chat == null) return;
        mChat = chat;
        mTvQuestion.setText(mChat.Title);
        // The description is made visible only for a non-empty message; otherwise its visibility
        // stays at whatever the layout or an earlier binding set.
        if (!TextUtils.isEmpty(chat.Message)) {
            mTvDescription.setVisibility(View.VISIBLE);
            mTvDescription.setText(mChat.Message);
        }
        // The cards are sized before isAnswer starts its request, because that request answers
        // later on another callback.
        setTextSize();
        isAnswer(mChat);

        // Options are read from extra-info keys "1" to "4"; a missing key leaves that option's
        // text and listener as they were, so it cannot be answered through this binding.
        if (mChat.hasExtraInfo("1")) {
            mTvOption1.setText(formatString(mChat.getExtraInfo("1")));
            mTvOption1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores every tap after the first answer, including taps on other options.
                    if (!clickFlag) {
                        // The flag is set before the request goes out, so repeated taps while it
                        // is in flight send nothing more.
                        clickFlag = true;
                        selectLocation = 1;
                        List<NameValue> extraInfo = NameValue.list();
                        // "pf" carries the option number as a string; "type" 50 is the same value
                        // that answer() sends and that isAnswer filters on.
                        extraInfo.add(new NameValue("pf", "1"));
                        extraInfo.add(new NameValue("type", 50));
                        // The request targets the bound chat by its following id and chat id; the
                        // chat returned to the callback is the one used for colours and
                        // percentages.
                        ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), extraInfo, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                // Only a ret of 1 moves on; any other value leaves the card
                                // unchanged.
                                if (ret == 1) {
                                    // View work is posted to the UI thread because the callback is
                                    // not assumed to run there.
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (chat != null) {
                                                // answer records the choice as a comment, then
                                                // setTextColor must run before the post below, since
                                                // it sets the correctAnswer value the event carries.
                                                answer(chat, "1");
                                                setTextColor(chat);
                                                setPercent(chat);
                                                // The event carries the returned chat id, the chosen
                                                // position, whether it was correct and the raw, not
                                                // URL-decoded, option text from the bound chat.
                                                EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("1")));
                                                // Started last, after the event is posted; it only
                                                // reposts the question when the looked-up event
                                                // names a channel.
                                                addQuiz(chat);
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
        // Same flow as option 1, with option number 2 in the request, the answer comment and the
        // event.
        if (mChat.hasExtraInfo("2")) {
            mTvOption2.setText(formatString(mChat.getExtraInfo("2")));
            mTvOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickFlag) {
                        clickFlag = true;
                        selectLocation = 2;
                        List<NameValue> extraInfo = NameValue.list();
                        extraInfo.add(new NameValue("pf", "2"));
                        extraInfo.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), extraInfo, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                if (ret == 1) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (chat != null) {
                                                answer(chat, "2");
                                                setTextColor(chat);
                                                setPercent(chat);
                                                EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                addQuiz(chat);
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
        // Same flow as option 1, with option number 3 throughout.
        if (mChat.hasExtraInfo("3")) {
            mTvOption3.setText(formatString(mChat.getExtraInfo("3")));
            mTvOption3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickFlag) {
                        clickFlag = true;
                        selectLocation = 3;
                        List<NameValue> extraInfo = NameValue.list();
                        extraInfo.add(new NameValue("pf", "3"));
                        extraInfo.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), extraInfo, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                if (ret == 1) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (chat != null) {
                                                answer(chat, "3");
                                                setTextColor(chat);
                                                setPercent(chat);
                                                EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                addQuiz(chat);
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
        // Same flow as option 1, with option number 4 throughout.
        if (mChat.hasExtraInfo("4")) {
            mTvOption4.setText(formatString(mChat.getExtraInfo("4")));
            mTvOption4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickFlag) {
                        clickFlag = true;
                        selectLocation = 4;
                        List<NameValue> extraInfo = NameValue.list();
                        extraInfo.add(new NameValue("pf", "4"));
                        extraInfo.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), extraInfo, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                if (ret == 1) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (chat != null) {
                                                answer(chat, "4");
                                                setTextColor(chat);
                                                setPercent(chat);
                                                EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("4")));
                                                addQuiz(chat);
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

    }

    /**
     * Fetches the event for the chat's following id and, when its transfer info names a nonzero
     * "addQuiz" channel, sends the question to that channel through addChat.
     */
    private void addQuiz(Chat chat) {
        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty TransferInfo skips the lookup; a missing or empty "addQuiz"
                            // value maps to channel 0, which also skips it.
                            if (!TextUtils.isEmpty(event.TransferInfo)) {
                                if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                    // getChannelId is evaluated twice, once for the check and once
                                    // for the argument, on the same transfer info value.
                                    addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns 0 for a null or empty string, which callers treat as no channel; "12" gives 12, and
     * non-numeric text throws NumberFormatException from Long.parseLong.
     */
    public static long getChannelId(String channelId) {
        long id = 0l;
        if (!TextUtils.isEmpty(channelId)) {
            id = Long.parseLong(channelId);
        }
        return id;
    }



    /**
     * Sends a copy of the question to channelId with a null chat id and its own field list.
     * geocode is "0,0,0" when Radius is 0 and "0,0,1" for any other radius.
     */
    private void addChat(Chat chat, Long channelId, String displayOptions) {
        String geo = "0,0,0";
        if (chat.Radius == 0) {
            geo = "0,0,0";
        } else {
            geo = "0,0,1";
        }
        List<NameValue> extraInfo = NameValue.list();
        extraInfo.add(new NameValue("title", chat.Title));
        extraInfo.add(new NameValue("message", chat.Message));
        extraInfo.add(new NameValue("type", chat.Type));
        // photoid is set to the option this account chose, not to the PhotoID of the source chat.
        extraInfo.add(new NameValue("photoid", selectLocation));
        extraInfo.add(new NameValue("subtype", chat.SubType));
        // The raw extra info is copied, so the options "1" to "4" travel with the new chat as they
        // were received.
        extraInfo.add(new NameValue("extrainfo", chat.ExtraInfo));
        extraInfo.add(new NameValue("geocode", geo));
        ChatProxy.getInstance().chatApi(channelId, null, extraInfo, new ChatCallback() {
            @Override
            public void callback(Chat outerChat, List<Comment> comments) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the card root inflated in the constructor, which the caller attaches to its list.
     */
    @Override
    public CardView getView() {
        return mCardView;
    }

    /**
     * start, pause, release and forChat only delegate to the base holder and add no behaviour of
     * their own.
     */
    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);
    }

    /**
     * Sizes the four option cards as equal squares. In portrait mWidth is the screen width minus
     * 100dp, in landscape the screen height minus 250dp. For example, 1080 pixels minus a dip2px
     * result of 300 gives 780, so each card is 390 by 390.
     */
    @Override
    public void setTextSize() {
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            mWidth = SystemUtil.getScreenHeight(mContext) - Util.dip2px(mContext, 250);
        } else {
            mWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 100);
        }
        // The existing layout params are changed in place, so the new sizes apply the next time
        // the cards are measured, which is why this runs during bindData.
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mCardOption1.getLayoutParams();
        layoutParams1.width = mWidth / 2;
        layoutParams1.height = mWidth / 2;

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mCardOption2.getLayoutParams();
        layoutParams2.width = mWidth / 2;
        layoutParams2.height = mWidth / 2;

        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) mCardOption3.getLayoutParams();
        layoutParams3.width = mWidth / 2;
        layoutParams3.height = mWidth / 2;

        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) mCardOption4.getLayoutParams();
        layoutParams4.width = mWidth / 2;
        layoutParams4.height = mWidth / 2;
    }

    /**
     * Fetches the chat's comment list, passing the same 6 that answer() sends with, and looks for
     * this account's answer comment. When one is found, it restores the chosen option, blocks new
     * taps and shows the result colours and percentages.
     */
    private void isAnswer(Chat chat) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                // The list is only scanned on success with at least one comment; an empty list
                // leaves the card answerable.
                if (ret == 1 && comments.size() > 0) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // AccountID is compared by absolute value, so a negative stored id
                                // still matches the current account. Only the answer comment
                                // (CommentType 50) that answer() sends holds the option number.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                    // The comment message holds the option number written by
                                    // answer(), e.g. "3".
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    // Marking the card answered here blocks taps exactly as a live
                                    // answer would.
                                    clickFlag = true;
                                    // This uses the bound chat rather than a server reply, so the
                                    // colours and percentages come from the PhotoID and counters
                                    // it already holds.
                                    setTextColor(chat);
                                    setPercent(chat);
                                    // Only the first matching comment is used.
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });


    }


    /**
     * Acts only when the chat has a positive PhotoID, taken as the correct option, and an answer
     * exists. The correct option is always painted sure_color1. On a wrong choice the chosen
     * option is then painted error_color1. For example, PhotoID 2 and selectLocation 3 paint
     * option 2 sure and option 3 error, and correctAnswer becomes false.
     */
    private void setTextColor(Chat chat) {
        if (chat.PhotoID > 0 && clickFlag) {
            if (chat.PhotoID == selectLocation) {
                // Here the choice and the correct option are the same card, so only that one card
                // is coloured.
                correctAnswer = true;
                // A PhotoID above 4 matches no case, so no card is coloured, though correctAnswer
                // is still set.
                switch (chat.PhotoID.intValue()) {
                    case 1:
                        mTvOption1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 2:
                        mTvOption2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 3:
                        mTvOption3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 4:
                        mTvOption4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                }
            } else {
                // The correct option is coloured first, then the chosen option is painted with the
                // error colour.
                correctAnswer = false;
                switch (chat.PhotoID.intValue()) {
                    case 1:
                        mTvOption1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 2:
                        mTvOption2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));

                        break;
                    case 3:
                        mTvOption3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));

                        break;
                    case 4:
                        mTvOption4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        mTvPercentage4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                }
                // Runs after the correct option is coloured, and the two are always different
                // cards in this branch, so neither colour overwrites the other.
                switch (selectLocation) {
                    case 1:
                        mTvOption1.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        mTvPercentage1.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));

                        break;
                    case 2:
                        mTvOption2.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        mTvPercentage2.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));

                        break;
                    case 3:
                        mTvOption3.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        mTvPercentage3.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));

                        break;
                    case 4:
                        mTvOption4.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        mTvPercentage4.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));

                        break;
                }
            }
        }
    }


    /**
     * Records the choice as a comment whose message is the option number, sent with the values 6
     * and 50; isAnswer later matches type 50 and parses this message back into selectLocation.
     */
    private void answer(Chat chat, String answerPF) {
        List<NameValue> extraInfo = NameValue.list();
        extraInfo.add(new NameValue("message", answerPF));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, extraInfo, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1) {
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
     * Shows each option's share of the sum of four counters, only when PhotoID is 0 and the sum is
     * not zero, which also rules out dividing by zero. The mapping is option 1 VoteNumber, option
     * 2 ShareCount, option 3 LiveCount and option 4 TimeCount. When the condition fails, the
     * labels and percent fields keep their previous values.
     */
    private void setPercent(Chat chat) {
        if (chat.PhotoID == 0 && chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount != 0) {
            // With VoteNumber 3, ShareCount 1, LiveCount 0 and TimeCount 4 the sum is 8, giving
            // fractions of 0.375, 0.125, 0 and 0.5.
            percent1 = (double) chat.VoteNumber / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent2 = (double) chat.ShareCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent3 = (double) chat.LiveCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent4 = (double) chat.TimeCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            // The pattern "#.0" keeps one decimal place and no forced integer digit, so 37.5
            // prints as "37.5", 50 as "50.0" and 0.5 as ".5".
            DecimalFormat df = new DecimalFormat("#.0");
            // An exact zero is written as "0%" directly, because the pattern would render it as
            // ".0".
            mTvPercentage1.setText((percent1 != 0.0 ? df.format(percent1 * 100f) + "%" : "0%"));
            mTvPercentage2.setText((percent2 != 0.0 ? df.format(percent2 * 100f) + "%" : "0%"));
            mTvPercentage3.setText((percent3 != 0.0 ? df.format(percent3 * 100f) + "%" : "0%"));
            mTvPercentage4.setText((percent4 != 0.0 ? df.format(percent4 * 100f) + "%" : "0%"));
        }
    }


    /**
     * URL-decodes option text as UTF-8, so "a%20b" and "a+b" both become "a b". Null or empty text
     * is returned unchanged, and a malformed escape such as "%zz" is caught and the text is
     * returned as received.
     */
    private String formatString(String title) {
        if (title != null && title.length() > 0) {
            try {
                title = URLDecoder.decode(title, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return title;
    }

}
