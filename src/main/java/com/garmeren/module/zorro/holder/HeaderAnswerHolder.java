/*
 * Renders one quiz question as a card page inside an HVViewPager. It shows the question's options,
 * sends the user's single pick to the server and marks the correct and wrong options. A countdown
 * listener on the progress bar moves through two phases, tracked in trimerFlag. The first zero
 * closes the answer window and posts MoveToNextEvent. Later zeros either restart a countdown or
 * post QuizContinueEvent. The click handlers, the result painters and the countdown share state:
 * clickFlag, selectLocation and correctAnswer. The painters write correctAnswer before the
 * countdown reads it.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.android.widget.TimerTextView;
import com.garmeren.module.zorro.event.GiveupEvent;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * Card holder for one quiz page. The constructor only inflates and finds views. bindData fills
 * them from a Chat and wires the timers and clicks. The public setCountdown overload lets outside
 * code restart the timer after a result.
 */
public class HeaderAnswerHolder extends CardDeforeHolder {
    /**
     * The Activity is needed, not just a Context, because every network callback uses
     * runOnUiThread on it before touching views.
     */
    private Activity mContext;
    private Event mEvent;
    /**
     * Holds the most recent speech engine; ttsQuestion stops the previous one before it creates a
     * new one.
     */
    private TextToSpeech tts = null;
    private HVViewPager hvViewPager;
    private CardView cardView;
    private FontTextView numberPoint;

    private RelativeLayout rl1;

    private RelativeLayout rl2;

    private RelativeLayout rl3;

    private RelativeLayout rl4;

    private FontTextView userNameTv;

    private FontTextView questionTv;

    private FontTextView descriptionTv;

    private FontTextView option1Tv;

    private FontTextView option2Tv;

    private FontTextView option3Tv;

    private FontTextView option4Tv;

    private LinearLayout llYesOrNo;

    private FontTextView yesEdit;

    private FontTextView noEdit;

    private RoundedImageView bgImage1;

    private RoundedImageView bgImage2;

    private RoundedImageView bgImage3;

    private RoundedImageView bgImage4;

    private RoundedImageView bgImageY;

    private RoundedImageView bgImageN;

    private FontTextView photoPercentTvY;

    private FontTextView photoPercentTvN;

    private FontTextView percentTv1;

    private FontTextView percentTv2;

    private FontTextView percentTv3;

    private FontTextView percentTv4;

    private FontTextView percentTvY;

    private FontTextView percentTvN;
    private Chat mChat;
    /**
     * Set by the first option tap and never cleared here, so each bound question accepts at most
     * one answer.
     */
    private boolean clickFlag = false;
    /**
     * Holds 0 until a tap or a restored answer comment sets it to an option index from 1 to 4. For
     * a true/false question, yes is 2 and no is 3.
     */
    private int selectLocation = 0; //点击的位置在selectLocation
    private int position; //记录viewpager索引位置
    private long chatId;
    /**
     * Written only by setText1Percent and setText2Percent. The countdown listener reads it both
     * for MoveToNextEvent and to decide what follows the result countdown.
     */
    private boolean correctAnswer = false;

    private boolean run = true;
    private TimerTextView countdownTextView;
    private boolean isTomeOut = true;
    /**
     * Supplied by the public setCountdown overload. On a wrong answer it decides whether a later
     * countdown zero just stops the text timer or posts QuizContinueEvent.
     */
    private boolean isRevive = false;
    /**
     * Countdown phase: 1 while the answer window is open, 2 after its first zero has been handled.
     */
    private int trimerFlag = 1;
    /**
     * Passed through unchanged into QuizContinueEvent; only the public setCountdown overload sets
     * it.
     */
    private int coints = 0;

    private CustomizeProgressbar customizeProgressbar;


    /**
     * Inflates the card without attaching it to viewGroup. Nothing is bound until bindData runs,
     * so every view field is ready but empty after construction.
     */
    public HeaderAnswerHolder(final HVViewPager hvViewPager, int position, Activity mContext, ViewGroup viewGroup, final Long followingId, final Chat chat, Event event) {
        // Registers on the event bus as soon as the holder exists, before any data is bound.
        EventBus.getBus().register(this);
        this.mContext = mContext;
        this.hvViewPager = hvViewPager;
        this.position = position;
        this.mEvent = event;
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.header_answer_item_view, viewGroup, false);
        cardView = (CardView) convertView.findViewById(R.id.text_card_view);
        // Tags the card with its holder so code that only has the view can get back to this
        // object.
        cardView.setTag(this);
        numberPoint = (FontTextView) convertView.findViewById(R.id.number_point);
        rl1 = (RelativeLayout) convertView.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) convertView.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) convertView.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) convertView.findViewById(R.id.rl4);
        userNameTv = (FontTextView) convertView.findViewById(R.id.username_text);
        questionTv = (FontTextView) convertView.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) convertView.findViewById(R.id.description_text);
        option1Tv = (FontTextView) convertView.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) convertView.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) convertView.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) convertView.findViewById(R.id.option4_text);
        llYesOrNo = (LinearLayout) convertView.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontTextView) convertView.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) convertView.findViewById(R.id.no_edit);
        bgImage1 = (RoundedImageView) convertView.findViewById(R.id.percentage_option1);
        bgImage2 = (RoundedImageView) convertView.findViewById(R.id.percentage_option2);
        bgImage3 = (RoundedImageView) convertView.findViewById(R.id.percentage_option3);
        bgImage4 = (RoundedImageView) convertView.findViewById(R.id.percentage_option4);
        bgImageY = (RoundedImageView) convertView.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) convertView.findViewById(R.id.percentage_option6);
        percentTv1 = (FontTextView) convertView.findViewById(R.id.percent_option1);
        percentTv2 = (FontTextView) convertView.findViewById(R.id.percent_option2);
        percentTv3 = (FontTextView) convertView.findViewById(R.id.percent_option3);
        percentTv4 = (FontTextView) convertView.findViewById(R.id.percent_option4);
        percentTvY = (FontTextView) convertView.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) convertView.findViewById(R.id.percent_option6);
        // The circular bar and the numeric timer run side by side. bindData and setCountdown give
        // both the same settings before starting them.
        customizeProgressbar = (CustomizeProgressbar) convertView.findViewById(R.id.countdown_progress);
        countdownTextView = (TimerTextView) convertView.findViewById(R.id.countdown_num);
    }

    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    @Override
    public void bindData(Chat chat) {
        // Binds one question: texts, the countdown and speech (only on the page in view), the
        // countdown listener, and the option views with their click handlers, shown only when
        // Radius is 0.
        this.mChat = chat;
        // Usable card width in pixels: screen width minus 20 dp. For example, if dip2px gives 60
        // px on a 1080 px screen, this is 1020; true/false bars later get half, 510.
        int screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 20);
        //初始化给控件赋值
        userNameTv.setText(mContext.getString(R.string.question) + (position + 1));
        questionTv.setText(formatString(mChat.Title));
        // The description is made visible only for a non-empty message. Nothing in this method
        // hides it again.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }
        // Appending "" turns the Points value into its string form for the text view.
        numberPoint.setText(mChat.Points + "");

        // Start the answer countdown when this page is the current one
        if (hvViewPager.getCurrentItem() == position) {
            customizeProgressbar.setOutLineColor(Color.LTGRAY);
            customizeProgressbar.setInCircleColor(Color.TRANSPARENT);
            customizeProgressbar.setProgressColor(Color.RED);
            customizeProgressbar.setProgressLineWidth(8);
            customizeProgressbar.setOutLineWidth(5);
            // The answer window lasts 10 seconds.
            customizeProgressbar.setTimeMillis(10 * 1000);
            // The text timer's last entry is one more than the bar's seconds, the same rule
            // setCountdown(int) applies with countts + 1. Here 10 s becomes 11.
            countdownTextView.setTimes(2, new long[]{0, 0, 0, 11});
            // Starting only when the text timer is idle keeps a rebind of the current page from
            // restarting a countdown already in progress.
            if (!countdownTextView.isRun()) {
                customizeProgressbar.start();
                countdownTextView.beginRun(true);
            }
        }

        // The question is read aloud only on the page in view. The spoken prefix uses the page
        // index plus one, as the label above does.
        if (hvViewPager.getCurrentItem() == position) {
            ttsQuestion(mContext.getString(R.string.question) + (position + 1) + "," + mChat.Title);
        }

        // One listener serves both countdown phases. Progress callbacks count down to 0, and only
        // the zero matters here.
        customizeProgressbar.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                // Off-screen pages ignore their timers, so only the page in view can advance the
                // quiz.
                if (hvViewPager.getCurrentItem() == position && progress == 0) {
                    // First zero, when the answer window closes. With no click, the correct option
                    // is still revealed and MoveToNextEvent carries false. After a click it
                    // carries correctAnswer, which the result view sets just before the post.
                    // Either way a 5 second result countdown follows.
                    if (trimerFlag == 1) {
                        if (!clickFlag) {
                            // The result view is drawn before the post so the event gets the
                            // correctAnswer value for this question and not one left over from
                            // before.
                            if (mChat.SubType == 1) {
                                // True/false bars each take half the usable width.
                                setText1Percent(mChat, screenWidth / 2);
                            } else {
                                setText2Percent(mChat, screenWidth);
                            }
                            answer(mChat, "" + mChat.PhotoID);
                            // Looks up the correct option's text by its index PhotoID, so the
                            // event carries what the right answer said.
                            String extrainfo = mChat.getExtraInfo("" + mChat.PhotoID);
                            // A timeout counts as not answered correctly, so false is passed no
                            // matter what the painter set.
                            EventBus.getBus().post(new MoveToNextEvent(mChat.getId(), selectLocation, false, extrainfo));
                            customizeProgressbar.stop();
                            countdownTextView.beginRun(false);
                        } else {
                            if (mChat.SubType == 1) {
                                setText1Percent(mChat, screenWidth / 2);
                            } else {
                                setText2Percent(mChat, screenWidth);
                            }
                            String extrainfo = mChat.getExtraInfo("" + mChat.PhotoID);
                            // correctAnswer here was just set by the painter above from the tapped
                            // selectLocation.
                            EventBus.getBus().post(new MoveToNextEvent(mChat.getId(), selectLocation, correctAnswer, extrainfo));
                        }
                        // From now on, any zero takes the else branch below, so this block runs at
                        // most once per bind.
                        trimerFlag = 2;
                        customizeProgressbar.stop();
                        countdownTextView.beginRun(false);
                        // Starts the 5 second result countdown. setCountdown(5) gives the bar 5000
                        // ms and the text timer 6.
                        setCountdown(5);
                    } else {
                        // Second phase. After a correct answer another 10 second countdown
                        // follows. After a wrong one the outcome depends on isRevive.
                        if (correctAnswer) {
                            countdownTextView.beginRun(false);
                            setCountdown(10);
                        } else {
                            Log.e("TAG", "onProgress: =========" + isRevive);
                            // With revive allowed, only the text timer stops and no event is
                            // posted.
                            if (isRevive) {
                                countdownTextView.beginRun(false);
                            } else {
                                // With no revive, QuizContinueEvent carries 2, this question and
                                // the coin count from the setCountdown overload.
                                EventBus.getBus().post(new QuizContinueEvent(2, mChat, coints));
                            }

                        }
                    }

                }
            }
        });

        // Options are bound only when Radius is 0. Any other value leaves every option row hidden
        // and unclickable.
        if (mChat.Radius == 0) {
            // True/false: option 1's text acts as the statement, and the yes/no row holds the two
            // choices.
            if (mChat.SubType == 1) { //判断题
                // The yes/no handlers are attached only when extra info "1" exists. Without it the
                // buttons get labels but no click handling.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    // The statement row shows no percentage, since it cannot be picked.
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    llYesOrNo.setVisibility(View.VISIBLE);
                    // Fetches this account's earlier answer, if any, and paints the result for it.
                    isAnswer(mChat, screenWidth);
                    // Yes sends option index 2.
                    yesEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the first tap on any option of this question goes through.
                            if (!clickFlag) {
                                clickFlag = true;
                                // selectLocation is set before setAnswerColor, which paints by
                                // this index.
                                selectLocation = 2;
                                setAnswerColor();
                                // Posts GiveupEvent at the moment of the tap, before the server
                                // reply comes back.
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> request = NameValue.list();
                                request.add(new NameValue("pf", "2"));
                                // The answer is sent as pf = option index with type 50, the same
                                // 50 that isAnswer filters comments on when it restores an answer.
                                request.add(new NameValue("type", Integer.valueOf(50)));
                                // Submits the answer against this question's following id and chat
                                // id.
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), request, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> list) {
                                        // The reply can arrive off the main thread, so view work
                                        // is moved to the UI thread.
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null chat means there is no usable reply, and
                                                // the follow-up steps are skipped.
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    // Fetches the event tied to the answered chat to
                                                    // learn whether answers should also be copied to
                                                    // another channel.
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            // Continues only when ret is 1.
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Keeps the latest TransferInfo in the shared field
                                                                        // so the emptiness test below reads the fresh value.
                                                                        transinfo = event.TransferInfo;
                                                                        // A missing or empty "addQuiz" entry gives channel
                                                                        // 0, which skips the copy. A non-numeric entry makes
                                                                        // getChannelId throw.
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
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

                            }
                        }
                    });
                    // No mirrors yes, sending option index 3.
                    noEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                setAnswerColor();

                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> request = NameValue.list();
                                request.add(new NameValue("pf", "3"));
                                request.add(new NameValue("type", Integer.valueOf(50)));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), request, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> list) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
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
                // The yes/no labels come from extra info "2" and "3" as raw text, without the URL
                // decoding the other texts get.
                if (mChat.hasExtraInfo("2")) {
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if (mChat.hasExtraInfo("3")) {
                    noEdit.setText(mChat.getExtraInfo("3"));
                }
            } else {
                // Multiple choice: the earlier answer is requested before the options are bound.
                // Its reply comes back later, on the UI thread.
                isAnswer(mChat, screenWidth);
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    // Each option row appears only if its extra info key exists. A question with
                    // keys 1 to 3 shows three rows.
                    option1Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 1;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> request = NameValue.list();
                                request.add(new NameValue("pf", "1"));
                                request.add(new NameValue("type", Integer.valueOf(50)));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), request, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> list) {
                                        // This callback checks ret before it switches threads. The
                                        // other option callbacks check only chat != null at this
                                        // stage.
                                        if (ret == 1) {
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (chat != null) {
                                                        answer(chat, "1");
                                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                            @Override
                                                            public void callback(final Event event) {
                                                                if (ret == 1) {
                                                                    mContext.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            transinfo = event.TransferInfo;
                                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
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
                                    }
                                });
                            }
                        }
                    });
                }
                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                    // Same flow as option 1, sending index 2.
                    option2Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> request = NameValue.list();
                                request.add(new NameValue("pf", "2"));
                                request.add(new NameValue("type", Integer.valueOf(50)));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), request, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> list) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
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
                            }
                        }
                    });
                }
                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                    // Same flow, sending index 3.
                    option3Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> request = NameValue.list();
                                request.add(new NameValue("pf", "3"));
                                request.add(new NameValue("type", Integer.valueOf(50)));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), request, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> list) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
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

                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                    // Same flow, sending index 4.
                    option4Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 4;
                                setAnswerColor();

                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> request = NameValue.list();
                                request.add(new NameValue("pf", "4"));
                                request.add(new NameValue("type", Integer.valueOf(50)));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), request, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> list) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "4");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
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
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 设置选中答案颜色
     */
    private void setAnswerColor() {
        // Highlights the tapped option's background. An index of 0, or one outside 1 to 4, leaves
        // every image unchanged.
        switch (selectLocation) {
            case 1:
                bgImage1.setImageResource(R.mipmap.quiz_select);
                break;
            case 2:
                bgImage2.setImageResource(R.mipmap.quiz_select);
                break;
            case 3:
                bgImage3.setImageResource(R.mipmap.quiz_select);
                break;
            case 4:
                bgImage4.setImageResource(R.mipmap.quiz_select);
                break;
        }
    }

    /**
     * True/false result view: sizes the yes and no bars to the given width, then marks the correct
     * and wrong choices.
     */
    private void setText1Percent(final Chat chat, int screenWidth) {
        // The layout params are changed in place on the views' existing params objects.
        final RelativeLayout.LayoutParams yesParams = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
        yesParams.width = screenWidth;

        final RelativeLayout.LayoutParams noParams = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
        noParams.width = screenWidth;

        // Marks are drawn whenever a correct index exists (PhotoID > 0); a tapped or restored
        // pick that differs is marked wrong. Index 2 maps to the yes bar and 3 to the no bar,
        // while 1 and 4 use the multiple-choice images.
        if (chat.PhotoID > 0) {
            if (chat.PhotoID == selectLocation) {
                correctAnswer = true;
                // Narrows PhotoID to int for the switch. An index outside 1 to 4 marks nothing,
                // even though correctAnswer is still set.
                switch ((int) (long) chat.PhotoID) {
                    case 1: bgImage1.setImageResource(R.mipmap.bg_correct); break;
                    case 2: bgImageY.setImageResource(R.mipmap.bg_correct); break;
                    case 3: bgImageN.setImageResource(R.mipmap.bg_correct); break;
                    case 4: bgImage4.setImageResource(R.mipmap.bg_correct); break;
                }
            } else {
                correctAnswer = false;
                switch ((int) (long) chat.PhotoID) {
                    case 1: bgImage1.setImageResource(R.mipmap.bg_correct); break;
                    case 2: bgImageY.setImageResource(R.mipmap.bg_correct); break;
                    case 3: bgImageN.setImageResource(R.mipmap.bg_correct); break;
                    case 4: bgImage4.setImageResource(R.mipmap.bg_correct); break;
                }
                // For example, PhotoID 2 with a no tap (3) paints the yes bar correct and the no
                // bar wrong.
                switch (selectLocation) {
                    case 1: bgImage1.setImageResource(R.mipmap.bg_error); break;
                    case 2: bgImageY.setImageResource(R.mipmap.bg_error); break;
                    case 3: bgImageN.setImageResource(R.mipmap.bg_error); break;
                    case 4: bgImage4.setImageResource(R.mipmap.bg_error); break;
                }
            }
        }
    }

    /**
     * Multiple-choice result view. It records whether the pick matched and paints the correct
     * option green, plus the picked one as wrong when they differ. Without a tapped or restored
     * pick only the correct option is shown, and correctAnswer keeps its old value.
     */
    private void setText2Percent(final Chat chat, int screenWidth) {
        // Example: PhotoID 3 with selectLocation 1 sets correctAnswer to false, marks image 3
        // correct and image 1 wrong.
        if (chat.PhotoID > 0 && selectLocation > 0) {
            if (chat.PhotoID == selectLocation) {
                correctAnswer = true;
                switch ((int) (long) chat.PhotoID) {
                    case 1: bgImage1.setImageResource(R.mipmap.bg_correct); break;
                    case 2: bgImage2.setImageResource(R.mipmap.bg_correct); break;
                    case 3: bgImage3.setImageResource(R.mipmap.bg_correct); break;
                    case 4: bgImage4.setImageResource(R.mipmap.bg_correct); break;
                }
            } else {
                correctAnswer = false;
                switch ((int) (long) chat.PhotoID) {
                    case 1: bgImage1.setImageResource(R.mipmap.bg_correct); break;
                    case 2: bgImage2.setImageResource(R.mipmap.bg_correct); break;
                    case 3: bgImage3.setImageResource(R.mipmap.bg_correct); break;
                    case 4: bgImage4.setImageResource(R.mipmap.bg_correct); break;
                }
                switch (selectLocation) {
                    case 1: bgImage1.setImageResource(R.mipmap.bg_error); break;
                    case 2: bgImage2.setImageResource(R.mipmap.bg_error); break;
                    case 3: bgImage3.setImageResource(R.mipmap.bg_error); break;
                    case 4: bgImage4.setImageResource(R.mipmap.bg_error); break;
                }
            }
        } else {
            // Reached on a timeout, before any tap or restore. A PhotoID of 0 or below, or above
            // 4, paints nothing.
            switch ((int) (long) chat.PhotoID) {
                case 1: bgImage1.setImageResource(R.mipmap.bg_correct); break;
                case 2: bgImage2.setImageResource(R.mipmap.bg_correct); break;
                case 3: bgImage3.setImageResource(R.mipmap.bg_correct); break;
                case 4: bgImage4.setImageResource(R.mipmap.bg_correct); break;
            }
        }
    }

    /**
     * URL-decodes server text for display. URLDecoder also turns '+' into a space, so "a%20b+c"
     * shows as "a b c". A null or empty string is returned unchanged.
     */
    private String formatString (String string) {
        if (string != null && string.length() > 0) {
            try {
                // UTF-8 is always supported. A malformed escape such as a lone '%' throws
                // IllegalArgumentException, and the text is then returned as it came.
                string = URLDecoder.decode(string, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return string;
    }

    /**
     * Shared by all option callbacks. Each successful event fetch overwrites it with that event's
     * TransferInfo.
     */
    private String transinfo = "";

    private void answer(Chat chat, String answerindex) {
    }

    /**
     * Posts a copy of the answered question to another channel, given as eventid.
     */
    private void addChat(Chat chat, Long eventid, String answerIndex) {
        // Chosen from Radius: 0 gives "0,0,0", anything else gives "0,0,1".
        String geocode = "0,0,0";
        if (chat.Radius != 0) {
            geocode = "0,0,1";
        }

        List<NameValue> request = NameValue.list();
        request.add(new NameValue("title", chat.Title));
        request.add(new NameValue("message", chat.Message));
        request.add(new NameValue("type", chat.Type));
        // photoid comes from selectLocation, which the tap set to the same index that arrives as
        // answerIndex.
        request.add(new NameValue("photoid", Integer.valueOf(selectLocation)));
        request.add(new NameValue("subtype", chat.SubType));
        request.add(new NameValue("extrainfo", chat.ExtraInfo));
        request.add(new NameValue("geocode", geocode));
        // A null chat id together with the target channel id; the reply is ignored.
        ChatProxy.getInstance().chatApi(eventid, null, request, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {

            }
        });
    }

    /**
     * Turns a channel id string into a long. Null or empty gives 0, "42" gives 42, and non-digit
     * text throws NumberFormatException from Long.parseLong.
     */
    public static long getChannelId(String value) {
        long channelId = 0;
        if (!TextUtils.isEmpty(value)) {
            channelId = Long.parseLong(value);
        }
        return channelId;
    }


    /**
     * Restores an earlier answer: it loads the question's comments, finds this account's answer
     * comment and paints the result for that index.
     */
    private void isAnswer(final Chat chat, final int screenWidth) {

        // True when the question's author is the current account. The flag is passed to the
        // comment request.
        final boolean hasAdmin = (chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());

        // Requests comments for this question with 6 as the third argument and no other filters
        // set.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, hasAdmin, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Does nothing unless ret is 1 and at least one comment came back.
                if (ret == 1 && comments.size() > 0) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // Comment account ids are compared by absolute value, so a negated
                                // id still matches the current account. Only an answer comment
                                // (CommentType 50) holds the chosen option.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                    // The answer index is taken from this account's answer
                                    // comment, whose message is the option number.
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    if (chat.SubType == 1) {
                                        setText1Percent(chat, screenWidth / 2);
                                    } else {
                                        setText2Percent(chat, screenWidth);
                                    }
                                    // Stops at the first matching comment, so later answer
                                    // comments from the same account are ignored.
                                    return;
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);
    }

    /**
     * Returns the card tagged with this holder in the constructor.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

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

    /**
     * Gives the bar countts seconds and the text timer countts + 1. For example, 10 becomes 10000
     * ms and 11.
     */
    private void setCountdown(int countts) {
        customizeProgressbar.setOutLineColor(Color.LTGRAY);
        customizeProgressbar.setInCircleColor(Color.TRANSPARENT);
        customizeProgressbar.setProgressColor(Color.RED);
        customizeProgressbar.setProgressLineWidth(8);
        customizeProgressbar.setOutLineWidth(5);
        customizeProgressbar.setTimeMillis(countts * 1000);
        countdownTextView.setTimes(2, new long[]{0, 0, 0, (countts + 1)});
        // Restarts only if the text timer is idle and this page is the one in view. Otherwise the
        // new settings wait unused.
        if (!countdownTextView.isRun()) {
            if (position == hvViewPager.getCurrentItem()) {
                customizeProgressbar.reStart();
                countdownTextView.beginRun(true);
            }
        }
    }

    /**
     * Entry point for code outside this class. It stores the revive flag, chat id and coins that
     * the countdown listener uses, then restarts a 10 second countdown.
     */
    @Override
    public void setCountdown(boolean isRevive, long chatId, int coints) {
        this.isRevive = isRevive;
        this.chatId = chatId;
        this.coints = coints;
        // Numbers the label from the pager's current item rather than this holder's position.
        // Unlike bindData, it uses a fixed English prefix.
        userNameTv.setText("Question " + (hvViewPager.getCurrentItem() + 1));
        setCountdown(10);
    }


    /**
     * Reads text aloud in the device's default language. The new engine speaks only after its
     * asynchronous init succeeds.
     */
    private void ttsQuestion(final String question) {
        // Stops any speech from an earlier engine before it is replaced.
        if (tts != null) {
            tts.stop();
        }
        tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // 获取语言信息
                    int supported = tts.setLanguage(Locale.getDefault());

                    // Missing voice data or an unsupported language shows a toast instead of
                    // speaking.
                    if (supported == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(mContext, mContext.getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (supported == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(mContext, mContext.getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    } else {
                        // QUEUE_ADD plays after anything already queued on this engine instead of
                        // cutting it off.
                        tts.speak(question, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }
}
