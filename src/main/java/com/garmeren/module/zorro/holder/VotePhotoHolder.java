/*
 * Binds a poll card of one to four photos to a Chat, lets the current account cast one vote, and
 * paints the results over the photos. bindData resets the per-card state, sizes the grid through
 * getScreenSize and setPhotoStyle, loads the images and calls onClick, which wires every button
 * and asks isAnswer whether this account already voted. A vote goes out through ChatProxy. Its
 * reply is drawn by setImageCover on tile cards or setText1Percent on yes/no cards, then
 * MoveToNextEvent is posted and addChat may copy the poll. clickFlag, selectLocation and
 * correctAnswer are shared across these steps and their callbacks.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.share.ShareEntry;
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
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.RoundedGridLayout;
import com.garmeren.module.cupid.util.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Every view is looked up once in initView(View), while bindData can run many times on the same
 * holder. For that reason all per-chat state is reset inside bindData rather than in a
 * constructor.
 */
public class VotePhotoHolder extends CardDeforeHolder {
    private CardView cardView;
    /**
     * percentageTv1 to percentageTv4 are the overlays on tiles 1 to 4. Each one is both the tap
     * target that votes for its option and the label that later shows that option's share.
     * percentTvY, percentTvN, bgImageY and bgImageN are the text and bar of the yes and no results
     * of a single-photo card.
     */
    private FontTextView percentageTv1, percentageTv2, percentageTv3, percentageTv4, yesTv,noTv, percentTvY,percentTvN, userNameTv, questionTv, descriptionTv;
    private RoundedImageView imageView1, imageView2, imageView3, imageView4,bgImageY,bgImageN,likeBtn,chatBtn,saveBtn,shareBtn;
    private RoundedGridLayout cardGardLayout;
    private RelativeLayout photoStyle1,photoStyle2,photoStyle3,photoStyle4;
    private LinearLayout yesOrNoLayout,photoActionLayout;

    private Activity mContext;
    /**
     * percent1 to percent4 are the four option shares that setImageCover computes. percent5 and
     * percent6 are the yes and no shares from setText1Percent. Each is a fraction from 0 to 1 of
     * the four counts summed.
     */
    private double percent1 = 0, percent2 = 0, percent3 = 0, percent4 = 0, percent5 = 0, percent6 = 0;

    /**
     * This is true once this account has voted on the bound chat, either by a tap here or as found
     * by isAnswer. While it is set, tile taps open the chat instead of voting, and both result
     * painters mark right and wrong answers only when it is true.
     */
    private boolean clickFlag = false;
    /**
     * This is the option the account picked: 0 for none yet, 1 to 4 for the tiles, and 2 for yes
     * or 3 for no. It is compared with chat.PhotoID to judge the answer and is sent as photoid by
     * addChat.
     */
    private int selectLocation = 0;
    /**
     * These are the pixel widths that setText1Percent gives to the yes and no result bars.
     */
    private int percentWidth5 = 0, percentWidth6 = 0;
    private Chat mChat;
    /**
     * screenWidth and screenHeight are the grid size in pixels from getScreenSize. setPhotoStyle
     * splits it among the visible tiles, and bindData sizes the grid from it.
     */
    private int screenWidth, screenHeight, descriptionHight, descriptionWidth;
    /**
     * This holds the photo URLs in key order "1" to "4", as bindData found them. It is cleared on
     * every bind and read by both the save button and the save entry of the long-press sheet.
     */
    private List<String> imagePathLists = new ArrayList<>();
    private String transinfo = "";

    private boolean correctAnswer = false;//是否回答正确

    /**
     * This constructor only looks up views, so mContext stays null. setActivity must be called
     * before bindData, because bindData, its Picasso loads and every network callback call methods
     * on mContext.
     */
    public VotePhotoHolder(View itemView) {
        initView(itemView);
    }

    /**
     * Inflates the card layout against parent without attaching it, and keeps the activity that
     * all later Picasso loads, dialogs and runOnUiThread calls use.
     */
    public VotePhotoHolder(Activity mActivity, ViewGroup parent, Long followingId, Chat chat) {
        EventBus.getBus().register(this);
        this.mContext = mActivity;
        initView(LayoutInflater.from(mActivity).inflate(R.layout.vote_photo_card_view, parent, false));
    }

    @Override
    public void setCountdown(boolean stopCountdown, long countdown, int stopNum) {
        // Only passes the countdown to the base holder; nothing in this class reacts to it.
        super.setCountdown(stopCountdown, countdown, stopNum);
    }

    /**
     * Looks up every view the holder drives and tags the card with this holder, so code that holds
     * only the CardView can reach the holder through getTag.
     */
    public void initView(View itemView) {
        cardView = (CardView) itemView.findViewById(R.id.vote_card_view);
        cardView.setTag(this);
        cardGardLayout = (RoundedGridLayout) itemView.findViewById(R.id.gridlayout_card);
        photoStyle1 = (RelativeLayout) itemView.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) itemView.findViewById(R.id.photo_style2);
        photoStyle3 = (RelativeLayout) itemView.findViewById(R.id.photo_style3);
        photoStyle4 = (RelativeLayout) itemView.findViewById(R.id.photo_style4);
        yesOrNoLayout = (LinearLayout) itemView.findViewById(R.id.ll_yes_or_no);
        photoActionLayout = (LinearLayout) itemView.findViewById(R.id.action_layout_photo_style1);
        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) itemView.findViewById(R.id.description_text_photo_poll);
        imageView1 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style);
        imageView2 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style);
        imageView3 = (RoundedImageView) itemView.findViewById(R.id.image3_photo_style);
        imageView4 = (RoundedImageView) itemView.findViewById(R.id.image4_photo_style);
        percentageTv1 = (FontTextView) itemView.findViewById(R.id.precentTv1);
        // In portrait bindData puts the pictures of options 2 and 3 in each other's tiles, so the
        // overlays over them, which vote, count and mark those options, trade places too.
        boolean portrait = itemView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        percentageTv2 = (FontTextView) itemView.findViewById(portrait ? R.id.precentTv3 : R.id.precentTv2);
        percentageTv3 = (FontTextView) itemView.findViewById(portrait ? R.id.precentTv2 : R.id.precentTv3);
        percentageTv4 = (FontTextView) itemView.findViewById(R.id.precentTv4);
        yesTv = (FontTextView) itemView.findViewById(R.id.yes_edit);
        noTv = (FontTextView) itemView.findViewById(R.id.no_edit);
        percentTvY = (FontTextView) itemView.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) itemView.findViewById(R.id.percent_option6);
        bgImageY = (RoundedImageView) itemView.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) itemView.findViewById(R.id.percentage_option6);
        likeBtn = (RoundedImageView) itemView.findViewById(R.id.iv_like_photo_style1);
        chatBtn = (RoundedImageView) itemView.findViewById(R.id.iv_chat_photo_style1);
        saveBtn = (RoundedImageView) itemView.findViewById(R.id.iv_save_photo_style1);
        shareBtn = (RoundedImageView) itemView.findViewById(R.id.iv_share_photo_style1);
    }

    /**
     * Supplies the activity for a holder built from a bare view. It must be set before bindData
     * runs.
     */
    public void setActivity(Activity mActivity) {
        this.mContext = mActivity;
    }

    @Override
    public void bindData(Chat chat) {
        // With a null chat, only the base class sees the call, and the previous card's content
        // stays on screen.
        super.bindData(chat);
        if (chat != null) {
            mChat = chat;
            // Clears the vote state left by the previous chat this holder showed. isAnswer,
            // started from onClick at the end of this method, sets it again if the account has
            // already voted on this chat.
            clickFlag = false;
            selectLocation = 0;
            correctAnswer = false;
            imagePathLists.clear();
            // Every optional part is hidden first, so setPhotoStyle and the description check
            // below can show only what this chat needs.
            photoStyle1.setVisibility(View.GONE);
            photoStyle2.setVisibility(View.GONE);
            photoStyle3.setVisibility(View.GONE);
            photoStyle4.setVisibility(View.GONE);
            descriptionTv.setVisibility(View.GONE);
            yesOrNoLayout.setVisibility(View.GONE);
            photoActionLayout.setVisibility(View.GONE);
            // This must run before the grid sizing and setPhotoStyle below, because both read
            // screenWidth and screenHeight.
            getScreenSize(mContext, mChat);
            // The profile reply can arrive after the holder has been bound to another chat. The
            // identity check on mChat drops such a late reply, so a name never lands on the wrong
            // card.
            UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mChat != chat) return;
                            userNameTv.setText(event.DeviceName);
                        }
                    });
                }
            });

            questionTv.setText(mChat.Title);
            // On a single-photo card the message is shown as the caption in percentageTv1 by
            // setPhotoStyle, so it is kept out of the description line.
            if (!TextUtils.isEmpty(mChat.Message) && mChat.SubType != 1) {
                descriptionTv.setVisibility(View.VISIBLE);
                descriptionTv.setText(mChat.Message);
            }
            // The grid gets 2 extra pixels each way to hold the 2-pixel gaps that setPhotoStyle
            // puts between tiles. For example, a screenWidth of 894 gives two 447-pixel tiles plus
            // a 2-pixel margin, 896 pixels in all.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardGardLayout.getLayoutParams();
            layoutParams.width = screenWidth + 2;
            layoutParams.height = screenHeight + 2;

            setPhotoStyle(mChat);
            // A single-photo card reads only key "1". Other cards load keys "1" to "4" where
            // present. A missing key leaves its image view untouched and adds nothing to
            // imagePathLists.
            if (mChat.SubType == 1) {
                if(mChat.hasExtraInfo("1")){
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).into(imageView1);
                    imagePathLists.add(mChat.getExtraInfo("1"));
                }
            } else {
                if(mChat.hasExtraInfo("1")){
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).into(imageView1);
                    imagePathLists.add(mChat.getExtraInfo("1"));
                }
                if(mChat.hasExtraInfo("2")){
                    // Configuration orientation 2 is landscape. In landscape the second image goes
                    // into imageView2 and the third into imageView3. In portrait the two are
                    // swapped. This matches setPhotoStyle, where a two-photo card shows
                    // photoStyle2 beside the first image in landscape but photoStyle3 below it in
                    // portrait. If this swap changes, the overlay swap in initView must change with
                    // it.
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        Picasso.with(mContext).load(mChat.getExtraInfo("2")).into(imageView2);
                    }else {
                        Picasso.with(mContext).load(mChat.getExtraInfo("2")).into(imageView3);
                    }
                    // The list keeps key order no matter which image view the picture went into,
                    // so saves follow option numbers rather than screen positions.
                    imagePathLists.add(mChat.getExtraInfo("2"));
                }
                if(mChat.hasExtraInfo("3")){
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        Picasso.with(mContext).load(mChat.getExtraInfo("3")).into(imageView3);
                    }else {
                        Picasso.with(mContext).load(mChat.getExtraInfo("3")).into(imageView2);
                    }
                    imagePathLists.add(mChat.getExtraInfo("3"));
                }
                if(mChat.hasExtraInfo("4")){
                    // Key "4" always goes to imageView4, in either orientation.
                    Picasso.with(mContext).load(mChat.getExtraInfo("4")).into(imageView4);
                    imagePathLists.add(mChat.getExtraInfo("4"));
                }
            }

            // Listeners are rewired on every bind so they capture this chat. This call also starts
            // the isAnswer lookup.
            onClick(mChat);
        }
    }

    private void onClick(final Chat chat) {
        // This is the screen width minus 86 dp. The yes/no painter gets half of it. For example, a
        // 1080-pixel screen at density 3 gives 1080 - 258 = 822, so a full bar is 411 pixels.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 86);

        // The lookup starts before any listener is set. Its reply may set clickFlag and paint
        // results for a vote cast earlier, after which the tiles open the chat instead of voting.
        isAnswer(chat, width);

        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen for this chat by its ID.
                ItemActivity.goActivity(mContext, chat.ID);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts one download thread per stored URL, each writing into a Vote folder under
                // external storage.
                for (int j = 0; j < imagePathLists.size(); j++) {
                    downLoadPhoto(imagePathLists.get(j), Environment.getExternalStorageDirectory().getPath() + "/Vote");
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareEntry entry;
                // The share heading names the author and the app. The text is the title, or the
                // message when there is no title. The image is the signed FileUrl, or null when
                // the chat has none.
                entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + Cache.getContext().getResources().getString(R.string.app_name) + ")",
                        !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, chat.getShareUrl(),
                        !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, chat.getAccountName(), "", chat);
                // The click already arrives on the UI thread, so runOnUiThread runs this at once.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.sendShare(mContext, entry);
                    }
                });
            }
        });

        // Yes votes for option 2 and draws the yes/no bars. The no button below does the same for
        // option 3.
        yesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickFlag is set before the request is sent, so repeated taps send only one
                // vote. Only the next bind clears it again. If resultChat comes back null, the
                // card stays locked and shows no result.
                if (!clickFlag) {
                    clickFlag = true;
                    // Set before the request so that setText1Percent can compare the pick with
                    // PhotoID when the reply arrives.
                    selectLocation = 2;
                    List<NameValue> parameters = NameValue.list();
                    // pf carries the chosen option. The same 50 passed as type here appears as the
                    // comment type that answer sends and isAnswer searches for.
                    parameters.add(new NameValue("pf", "2"));
                    parameters.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), parameters, new ChatCallback() {
                        @Override
                        public void callback(final Chat resultChat, List<Comment> broadMesList) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultChat != null) {
                                        // answer records the pick as a comment so that isAnswer
                                        // can restore it on a later bind. setText1Percent must run
                                        // before the event is posted, because it is what sets
                                        // correctAnswer.
                                        answer(resultChat, "2");
                                        setText1Percent(resultChat, width / 2);
                                        // The event carries the chat id, the chosen option and
                                        // whether it matched chat.PhotoID.
                                        EventBus.getBus().post(new MoveToNextEvent(resultChat.getId(), selectLocation, correctAnswer,null));

                                        // The poll is copied only when the event for the chat's
                                        // followingId has a non-empty TransferInfo and its addQuiz
                                        // entry parses to a non-zero channel id. In that case
                                        // addChat posts the copy there.
                                        EventProxy.getInstance().getEvent(resultChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                // getChannelId runs twice on the same entry. An
                                                                // entry that is not a number makes Long.parseLong
                                                                // throw NumberFormatException on the UI thread.
                                                                if (getChannelId(event.getTransferInfo("addQuiz")) != 0l) {
                                                                    addChat(resultChat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                }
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

        // Follows the same flow as yes, for option 3, whose share comes from LiveCount and fills
        // the no bar.
        noTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> parameters = NameValue.list();
                    parameters.add(new NameValue("pf", "3"));
                    parameters.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), parameters, new ChatCallback() {
                        @Override
                        public void callback(final Chat resultChat, List<Comment> broadMesList) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultChat != null) {
                                        answer(resultChat, "3");
                                        setText1Percent(resultChat, width / 2);
                                        EventBus.getBus().post(new MoveToNextEvent(resultChat.getId(), selectLocation, correctAnswer,null));

                                        EventProxy.getInstance().getEvent(resultChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if (getChannelId(event.getTransferInfo("addQuiz")) != 0l) {
                                                                    addChat(resultChat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                }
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

        //画面点击事件
        percentageTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a single-photo card this overlay is the caption area, so a tap opens the
                // chat. Voting there goes through the yes and no buttons instead.
                if (chat.SubType == 1) {
                    ItemActivity.goActivity(mContext, chat.ID);
                } else {
                    // A tile vote sends the tile's number as pf. Once the reply arrives, all four
                    // shares and the right and wrong marks are drawn by setImageCover. A tap after
                    // voting opens the chat.
                    if (!clickFlag) {
                        clickFlag = true;
                        selectLocation = 1;
                        List<NameValue> parameters = NameValue.list();
                        parameters.add(new NameValue("pf", "1"));
                        parameters.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), parameters, new ChatCallback() {
                            @Override
                            public void callback(final Chat resultChat, List<Comment> broadMesList) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resultChat != null) {
                                            answer(resultChat, "1");
                                            setImageCover(resultChat);
                                            EventBus.getBus().post(new MoveToNextEvent(resultChat.getId(), selectLocation, correctAnswer,null));

                                            EventProxy.getInstance().getEvent(resultChat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    if (getChannelId(event.getTransferInfo("addQuiz")) != 0l) {
                                                                        addChat(resultChat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                                    }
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
                    } else {
                        ItemActivity.goActivity(mContext, chat.ID);
                    }
                }
            }
        });
        // Votes for option 2. In portrait the view behind this overlay was swapped in initView, so
        // the tap still matches image 2.
        percentageTv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 2;
                    List<NameValue> parameters = NameValue.list();
                    parameters.add(new NameValue("pf", "2"));
                    parameters.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                        @Override
                        public void callback(final Chat resultChat, List<Comment> broadMesList) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultChat != null) {
                                        answer(resultChat, "2");
                                        setImageCover(resultChat);
                                        EventBus.getBus().post(new MoveToNextEvent(resultChat.getId(), selectLocation, correctAnswer,null));

                                        EventProxy.getInstance().getEvent(resultChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if (getChannelId(event.getTransferInfo("addQuiz")) != 0l) {
                                                                    addChat(resultChat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                }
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
                } else {
                    ItemActivity.goActivity(mContext, chat.ID);
                }
            }
        });
        // Votes for option 3 with the same flow as the other tiles.
        percentageTv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> parameters = NameValue.list();
                    parameters.add(new NameValue("pf", "3"));
                    parameters.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), parameters, new ChatCallback() {
                        @Override
                        public void callback(final Chat resultChat, List<Comment> broadMesList) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultChat != null) {
                                        answer(resultChat, "3");
                                        setImageCover(resultChat);
                                        EventBus.getBus().post(new MoveToNextEvent(resultChat.getId(), selectLocation, correctAnswer,null));

                                        EventProxy.getInstance().getEvent(resultChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if (getChannelId(event.getTransferInfo("addQuiz")) != 0l) {
                                                                    addChat(resultChat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                }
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
                } else {
                    ItemActivity.goActivity(mContext, chat.ID);
                }
            }
        });
        // Votes for option 4. Its overlay and image view are the same in both orientations.
        percentageTv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 4;
                    List<NameValue> parameters = NameValue.list();
                    parameters.add(new NameValue("pf", "4"));
                    parameters.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), parameters, new ChatCallback() {
                        @Override
                        public void callback(final Chat resultChat, List<Comment> broadMesList) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultChat != null) {
                                        answer(resultChat, "4");
                                        setImageCover(resultChat);
                                        EventBus.getBus().post(new MoveToNextEvent(resultChat.getId(), selectLocation, correctAnswer,null));

                                        EventProxy.getInstance().getEvent(resultChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if (getChannelId(event.getTransferInfo("addQuiz")) != 0l) {
                                                                    addChat(resultChat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                                }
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
                } else {
                    ItemActivity.goActivity(mContext, chat.ID);
                }
            }
        });

        // A long press on any tile opens the action sheet for this chat. Returning false leaves
        // the press unconsumed, so Android still delivers the tile's click when the finger lifts.
        percentageTv1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return false;
            }
        });
        percentageTv2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return false;
            }
        });
        percentageTv3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return false;
            }
        });
        percentageTv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return false;
            }
        });
    }

    /**
     * Chooses the grid size by device class, orientation and card type. On phones, landscape cards
     * and portrait single-photo cards take both sides from the screen width, which makes the grid
     * nearly square. Other cases take the height from the screen height. For example, a portrait
     * phone 1080 pixels wide at density 3 showing one photo gets 1080 - 186 = 894 by 1080 - 276 =
     * 804.
     */
    private void getScreenSize(Activity mActivity, Chat mChat) {
        boolean pad = DataUtils.isPad(mActivity);
        if (pad) {//pad 屏幕宽高
            if (mChat.SubType == 1) {
                screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 370);
            } else {
                screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 310);
            }

            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 420);
        } else {
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//手机横屏 屏幕宽高
                screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 80);
            } else {//手机竖屏
                if (mChat.SubType == 1) {
                    screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 62);
                    screenHeight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 92);
                } else {
                    screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 60);
                    screenHeight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 310);
                }
            }
            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
        }
    }

    /**
     * Shows and sizes the tiles for SubType 1 to 4 from screenWidth and screenHeight, which must
     * already be set. Any other SubType leaves every tile hidden, because bindData hid them all
     * first.
     */
    private void setPhotoStyle(Chat chat) {
        if (chat.SubType == 1) {//单张
            // A single photo carries either a caption, which is the message shown in percentageTv1
            // with the action row, or, when there is no message, the yes and no buttons.
            if (!TextUtils.isEmpty(chat.Message)) {
                photoActionLayout.setVisibility(View.VISIBLE);
                percentageTv1.setText(chat.Message);
            } else {
                yesOrNoLayout.setVisibility(View.VISIBLE);
            }
            photoStyle1.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams)photoStyle1.getLayoutParams();
            layoutParams.width = screenWidth + 2;
            layoutParams.height = screenHeight + 2;
        } else if (chat.SubType == 2) {//双张
            // With two photos, landscape places the second tile, photoStyle2, beside the first and
            // gives each tile half the width. Portrait places photoStyle3 below the first and
            // gives each tile half the height.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
                photoStyle1.setVisibility(View.VISIBLE);
                photoStyle2.setVisibility(View.VISIBLE);

                GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams)photoStyle1.getLayoutParams();
                layoutParams1.width = screenWidth / 2;
                layoutParams1.height = screenHeight;
                GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams)photoStyle2.getLayoutParams();
                layoutParams2.width = screenWidth / 2;
                layoutParams2.height = screenHeight;
                layoutParams2.topMargin = 2;
            } else {//竖屏
                photoStyle1.setVisibility(View.VISIBLE);
                photoStyle3.setVisibility(View.VISIBLE);

                GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams)photoStyle1.getLayoutParams();
                layoutParams1.width = screenWidth;
                layoutParams1.height = screenHeight / 2;

                GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams)photoStyle3.getLayoutParams();
                layoutParams2.width = screenWidth;
                layoutParams2.height = screenHeight / 2;
                layoutParams2.topMargin = 2;
            }
        } else if (chat.SubType == 3) {//三张
            photoStyle1.setVisibility(View.VISIBLE);
            photoStyle2.setVisibility(View.VISIBLE);
            photoStyle3.setVisibility(View.VISIBLE);

            // With three photos, the top two tiles share one row. The right tile gets a 2-pixel
            // left margin as the gap between them.
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams)photoStyle1.getLayoutParams();
            layoutParams1.width = screenWidth / 2;
            layoutParams1.height = screenHeight / 2;

            GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams)photoStyle2.getLayoutParams();
            layoutParams2.width = screenWidth / 2;
            layoutParams2.height = screenHeight / 2;
            layoutParams2.leftMargin = 2;

            // The third tile gets fresh params spanning both columns, so it fills the whole second
            // row. Its width of screenWidth + 2 covers both halves and the 2-pixel gap.
            GridLayout.Spec rowSpec = RoundedGridLayout.spec(GridLayout.UNDEFINED);
            GridLayout.Spec columnSpec = RoundedGridLayout.spec(GridLayout.UNDEFINED, 2);
            GridLayout.LayoutParams layoutParams3 = new GridLayout.LayoutParams(rowSpec, columnSpec);
            layoutParams3.width = screenWidth + 2;
            layoutParams3.height = screenHeight / 2;
            layoutParams3.topMargin = 2;
            photoStyle3.setLayoutParams(layoutParams3);
        } else if (chat.SubType == 4) {//四张
            photoStyle1.setVisibility(View.VISIBLE);
            photoStyle2.setVisibility(View.VISIBLE);
            photoStyle3.setVisibility(View.VISIBLE);
            photoStyle4.setVisibility(View.VISIBLE);

            // Four photos form a 2 by 2 grid. The right tiles get a 2-pixel left margin and the
            // lower tiles a 2-pixel top margin, leaving even gaps between the quarters.
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams)photoStyle1.getLayoutParams();
            layoutParams1.width = screenWidth / 2;
            layoutParams1.height = screenHeight / 2;
            GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams)photoStyle2.getLayoutParams();
            layoutParams2.width = screenWidth / 2;
            layoutParams2.height = screenHeight / 2;
            layoutParams2.leftMargin = 2;
            GridLayout.LayoutParams layoutParams3 = (GridLayout.LayoutParams)photoStyle3.getLayoutParams();
            layoutParams3.width = screenWidth / 2;
            layoutParams3.height = screenHeight / 2;
            layoutParams3.topMargin = 2;
            GridLayout.LayoutParams layoutParams4 = (GridLayout.LayoutParams)photoStyle4.getLayoutParams();
            layoutParams4.width = screenWidth / 2;
            layoutParams4.height = screenHeight / 2;
            layoutParams4.leftMargin = 2;
            layoutParams4.topMargin = 2;
        }
    }

    /**
     * Builds the full-width action sheet shown on a long press. It has reply, like, share, save
     * and cancel entries, and each of the five dismisses it.
     */
    private void showDialog(final Chat nChat) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.zorro_hold_dialog, null);

        final Dialog dialog = new Dialog(mContext, R.style.dialog_background);
        TextView replyTv = (TextView) contentView.findViewById(R.id.reply_btn);
        TextView likeTv = (TextView) contentView.findViewById(R.id.like_btn);
        TextView shareTv = (TextView) contentView.findViewById(R.id.share_btn);
        final TextView saveBtn = (TextView) contentView.findViewById(R.id.save_btn);
        TextView abolishTv = (TextView) contentView.findViewById(R.id.select_abolish_poollive);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = mContext.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        // A touch outside the sheet closes it without any action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        replyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mContext, nChat.ID);
                dialog.dismiss();
            }
        });
        likeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareEntry entry;
                // Here the fourth argument is mChat.FileUrl. The image is the signed FileUrl or,
                // when FileUrl is empty, the first photo's URL from extra info key "1".
                entry = new ShareEntry(5, "From " + nChat.getAccountName() + " (" + Cache.getContext().getResources().getString(R.string.app_name) + ")",
                        !TextUtils.isEmpty(nChat.Title) ? nChat.Title : nChat.Message, mChat.FileUrl,
                        !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(nChat.FileUrl) : mChat.getExtraInfo("1"), nChat.getAccountName(), "", mChat);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.sendShare(mContext, entry);
                    }
                });
                dialog.dismiss();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each download is posted 50 ms later on the button's handler. All downloads share
                // the same delay, so they start together after the sheet is dismissed, each on its
                // own thread. photoIndex copies j because the Runnable needs an effectively final
                // value.
                for (int j = 0; j < imagePathLists.size(); j++) {
                    final int photoIndex = j;
                    saveBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downLoadPhoto(imagePathLists.get(photoIndex), Environment.getExternalStorageDirectory().getPath() + "/Vote");
                        }
                    }, 50);
                }
                dialog.dismiss();
            }
        });

        abolishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches one image on a new thread and writes it under path, named by the current time in
     * milliseconds. Only the last folder of path is created. Errors are printed and dropped, so
     * the caller never learns whether the save worked. A stream that BitmapFactory can't decode
     * gives a null bitmap, the compress call then throws into the inner catch, and the file
     * already opened stays empty.
     */
    private void downLoadPhoto(final String imagePath, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    URL url = new URL(imagePath);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    InputStream inputStream = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);

                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    try {
                        FileOutputStream outputStream = new FileOutputStream(path + "/" + System.currentTimeMillis() + ".png");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setImageCover(Chat chat) {
        // Turns the four counts into shares of their sum: option 1 from VoteNumber, 2 from
        // ShareCount, 3 from LiveCount and 4 from TimeCount. With all counts at zero nothing is
        // drawn, and correctAnswer keeps its earlier value.
        if ((chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount) != 0) {
            percent1 = (double) chat.VoteNumber / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent2 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent3 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent4 = (double) chat.TimeCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            // For example, counts of 1, 3, 0 and 0 for options 1 to 4 give 25.0%, 75.0%, 0% and
            // 0%. An exact zero is written as "0%" because the "#.0" pattern would print ".0". A
            // share under one percent prints without a leading zero, so 0.004 shows as ".4%".
            DecimalFormat df = new DecimalFormat("#.0");

            if (chat.SubType != 1) {
                percentageTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
                // Each label first gets the plain color background. This clears any right or wrong
                // mark left from an earlier chat before the new marks are drawn.
                percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                // Option 2 counts ShareCount (percent2) and option 3 counts LiveCount (percent3).
                // initView has already traded their views in portrait, so each figure stays over
                // the image it belongs to.
                percentageTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                percentageTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
                percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                percentageTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");
                percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
            }
            // Marks are drawn only when the chat names a right option (PhotoID above 0) and this
            // account has voted. On a hit, the right tile is marked. On a miss, the right tile is
            // marked and the picked tile then gets the error image. The drawable follows the tile
            // shape: SubType 2 uses the vertical images, the full-width third tile of SubType 3
            // uses the across images, and quarters use the plain ones.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID == selectLocation) {
                    correctAnswer = true;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            if(chat.SubType == 2){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if(chat.SubType == 2){
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if(chat.SubType == 3){
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            }else if(chat.SubType == 4){
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        default:
                            break;
                    }
                } else {
                    // For example, PhotoID 2 and a pick of 4 on a four-photo card give tile 2
                    // bg_sure_photo and tile 4 bg_error_photo, with correctAnswer false.
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            if(chat.SubType == 2){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if(chat.SubType == 2){
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if(chat.SubType == 3){
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            }else if(chat.SubType == 4){
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        default:
                            break;
                    }
                    switch (selectLocation) {
                        case 1:
                            if(chat.SubType == 2){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 2:
                            if(chat.SubType == 2){
                                percentageTv2.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv2.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 3:
                            if(chat.SubType == 3){
                                percentageTv3.setBackgroundResource(R.mipmap.bg_error_photo_across);
                            }else if(chat.SubType == 4){
                                percentageTv3.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setText1Percent(Chat chat, int width) {
        // Sizes the yes and no bars of a single-photo card. Yes (option 2) comes from ShareCount
        // and no (option 3) from LiveCount, each as a share of all four counts times width. With
        // all counts at zero nothing changes.
        if ((chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount) != 0) {

            percent5 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            // For example, width 411 with ShareCount 3, LiveCount 1 and the other counts 0 gives
            // shares of 0.75 and 0.25. The casts truncate 308.25 and 102.75 to bars of 308 and 102
            // pixels, labelled 75.0% and 25.0%.
            percentWidth5 = (int) ((double) width * percent5);

            percent6 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth6 = (int) ((double) width * percent6);

            DecimalFormat df = new DecimalFormat("#.0");

            ((RelativeLayout.LayoutParams) bgImageY.getLayoutParams()).width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? df.format(percent5 * 100) + "%" : "0%");

            ((RelativeLayout.LayoutParams) bgImageN.getLayoutParams()).width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? df.format(percent6 * 100) + "%" : "0%");

            // This uses the same rule as setImageCover, limited to options 2 and 3. On a miss, the
            // right bar gets bg_correct and the picked bar gets bg_error. A PhotoID outside 2 and
            // 3 still decides correctAnswer but marks no bar.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID == selectLocation) {
                    correctAnswer = true;
                    switch (chat.PhotoID.intValue()) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        default:
                            break;
                    }
                } else {
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        default:
                            break;
                    }
                    switch (selectLocation) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Posts the chosen option, as the text "1" to "4", as a comment on the chat. isAnswer later
     * parses this text back into selectLocation. The reply is not used.
     */
    private void answer(Chat chat, String i) {
        List<NameValue> parameter = NameValue.list();
        parameter.add(new NameValue("message", i));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, parameter, new CommentCallback() {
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
     * Restores an earlier vote when a chat is bound. It fetches the chat's comments and takes the
     * first one from this account, matched on the absolute AccountID, whose CommentType is 50. The
     * identity check skips replies that arrive after a rebind. The stored pick is then painted as
     * if it had just been cast, but no event is posted and addChat is not called.
     */
    private void isAnswer(final Chat chat, final int width) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6,
                null, (chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()), null, null,
                new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        if (ret == 1) {
                            if (comments.size() > 0) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mChat != chat) return;
                                        for (int i = 0; i < comments.size(); i++) {
                                            if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                                // A message that is not a whole number makes
                                                // parseInt throw NumberFormatException on the UI
                                                // thread.
                                                selectLocation = Integer.parseInt(comments.get(i).Message);
                                                clickFlag = true;
                                                if(chat.SubType == 1){
                                                    // A yes/no card gets its bars, and a tile card gets
                                                    // its labels and marks. Both also set correctAnswer
                                                    // from the stored pick.
                                                    setText1Percent(chat, width / 2);
                                                }else {
                                                    setImageCover(chat);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Posts a new chat to channelId that repeats this poll's title, message, type, subtype and
     * extra info, with no chat id. photoid is the option this account picked, not the poll's own
     * PhotoID. The reply is not used.
     */
    private void addChat(Chat chat, Long channelId, String answerValue) {
        String geocode = "";
        // geocode is "0,0,0" only when Radius is exactly 0.0, and "0,0,1" for any other radius.
        if (chat.Radius == 0.0) {
            geocode = "0,0,0";
        } else {
            geocode = "0,0,1";
        }

        List<NameValue> parameter = NameValue.list();
        parameter.add(new NameValue("title", chat.Title));
        parameter.add(new NameValue("message", chat.Message));
        parameter.add(new NameValue("type", chat.Type));
        parameter.add(new NameValue("photoid", selectLocation));
        parameter.add(new NameValue("subtype", chat.SubType));
        parameter.add(new NameValue("extrainfo", chat.ExtraInfo));
        parameter.add(new NameValue("geocode", geocode));
        ChatProxy.getInstance().chatApi(channelId, null, parameter, new ChatCallback() {
            @Override
            public void callback(final Chat resultChat, List<Comment> list) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        });
    }

    /**
     * Parses value as a long and returns 0 for null or empty, so callers treat 0 as no channel.
     * For example, "42" gives 42. Any other non-numeric text throws NumberFormatException.
     */
    public static long getChannelId(String value) {
        if (!TextUtils.isEmpty(value)) {
            return Long.parseLong(value);
        } else return 0l;
    }

    //生命周期
    @Override
    public void start() {
        // start, pause and release only pass through to the base holder. This class keeps no
        // playback or timer state of its own.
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
    public CardView getView() {
        // Returns the card that initView tagged with this holder.
        return this.cardView;
    }

    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    @Override
    public void initView() {
        // The no-argument initView only delegates to the base holder. The view lookups live in
        // initView(View).
        super.initView();
    }
}
