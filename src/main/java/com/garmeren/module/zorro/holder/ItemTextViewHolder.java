/*
 * Binds a Chat poll to a recycled list row: it resets the row, fills in the URL-decoded question,
 * description and option labels, then loads the author's name and the comment list in the
 * background. Both background callbacks post their work to the UI thread and compare mChat with
 * the chat they were started for, so a row rebound to another chat ignores late replies. When the
 * current account's answer comment is found, isAnswer stores the chosen option number in
 * selectLocation and sets clickFlag. It then hands off to setText1Percent for the two-choice
 * layout or setText2Percent for the four-option layout, which size the percentage bars from four
 * vote counters and mark the correct and wrong choices.
 */
package com.garmeren.module.zorro.holder;

import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

public class ItemTextViewHolder extends BaseViewHolder<Chat> {
    /**
     * Rows rl1 to rl4 hold the four option lines; option1Tv to option4Tv carry their URL-decoded
     * labels.
     */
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

    /**
     * Last computed bar widths in pixels: 1 to 4 belong to the four option bars, 5 and 6 to the
     * yes and no bars; each is a vote share times the available width.
     */
    private int percentWidth1=0;
    private int percentWidth2 =0;
    private int percentWidth3 =0;
    private int percentWidth4=0;
    private int percentWidth5=0;
    private int percentWidth6 =0;
    /**
     * Vote shares between 0 and 1 behind the widths above, with the same numbering; they are only
     * rewritten when the vote total is non-zero.
     */
    private double percent1=0;
    private double percent2=0;
    private double percent3=0;
    private double percent4=0;
    private double percent5=0;
    private double percent6=0;

    /**
     * Bars for options 1 to 4, each given a width proportional to its vote share and, once the
     * user has answered, a correct or error image.
     */
    private RoundedImageView bgImage1;
    private RoundedImageView bgImage2;
    private RoundedImageView bgImage3;
    private RoundedImageView bgImage4;

    /**
     * Bars for the two-choice layout; option numbers 2 and 3 map to these two bars when results
     * are marked.
     */
    private RoundedImageView bgImageY;
    private RoundedImageView bgImageN;

    /**
     * Percentage labels paired with the bars above; bindData blanks them, so a chat without a
     * found answer shows no numbers.
     */
    private FontTextView percentTv1;
    private FontTextView percentTv2;
    private FontTextView percentTv3;
    private FontTextView percentTv4;
    private FontTextView percentTvY;
    private FontTextView percentTvN;

    /**
     * Chat currently bound; async callbacks compare against it to drop results for a chat the
     * recycled row no longer shows.
     */
    private Chat mChat;

    /**
     * Set once the current user's answer is found, and cleared on each bind.
     */
    private boolean clickFlag= Boolean.FALSE;

    /**
     * Option number read from the current user's answer comment; it is reset to 0 on each bind
     * until that answer arrives.
     */
    private int selectLocation=0;
    private String transinfo="";

    private CardView cardView;

    /**
     * Looks up every child view once, so binding does not search the view tree each time; ids
     * percentage_option5/6 and percent_option5/6 are the yes and no bar and label.
     */
    public ItemTextViewHolder(View itemView){
        super(itemView);
        rl1 = (RelativeLayout)itemView.findViewById(R.id.rl1);
        rl2 = (RelativeLayout)itemView.findViewById(R.id.rl2);
        rl3 = (RelativeLayout)itemView.findViewById(R.id.rl3);
        rl4 = (RelativeLayout)itemView.findViewById(R.id.rl4);
        userNameTv = (FontTextView)itemView.findViewById(R.id.username_text);
        questionTv = (FontTextView)itemView.findViewById(R.id.question_text);
        descriptionTv = (FontTextView)itemView.findViewById(R.id.description_text);
        option1Tv = (FontTextView)itemView.findViewById(R.id.option1_text);
        option2Tv = (FontTextView)itemView.findViewById(R.id.option2_text);
        option3Tv = (FontTextView)itemView.findViewById(R.id.option3_text);
        option4Tv = (FontTextView)itemView.findViewById(R.id.option4_text);
        llYesOrNo = (LinearLayout)itemView.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontTextView) itemView.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) itemView.findViewById(R.id.no_edit);

        bgImage1=(RoundedImageView)itemView.findViewById(R.id.percentage_option1);
        bgImage2=(RoundedImageView)itemView.findViewById(R.id.percentage_option2);
        bgImage3=(RoundedImageView)itemView.findViewById(R.id.percentage_option3);
        bgImage4=(RoundedImageView)itemView.findViewById(R.id.percentage_option4);

        bgImageY=(RoundedImageView)itemView.findViewById(R.id.percentage_option5);
        bgImageN=(RoundedImageView)itemView.findViewById(R.id.percentage_option6);

        percentTv1=(FontTextView)itemView.findViewById(R.id.percent_option1);
        percentTv2=(FontTextView)itemView.findViewById(R.id.percent_option2);
        percentTv3=(FontTextView)itemView.findViewById(R.id.percent_option3);
        percentTv4=(FontTextView)itemView.findViewById(R.id.percent_option4);
        percentTvY=(FontTextView)itemView.findViewById(R.id.percent_option5);
        percentTvN=(FontTextView)itemView.findViewById(R.id.percent_option6);
    }

    @Override
    public void bindData(final Chat chat) {
        // Assigned first so that the callbacks started below compare against this chat.
        this.mChat = chat;
        // Rows are recycled, so all per-chat state (visible rows, answer flags, result images and
        // percentage text) is cleared before the new chat is drawn; percentTv1 is made visible
        // again because the two-choice branch hides it.
        rl1.setVisibility(View.GONE);
        rl2.setVisibility(View.GONE);
        rl3.setVisibility(View.GONE);
        rl4.setVisibility(View.GONE);
        percentTv1.setVisibility(View.VISIBLE);
        clickFlag = false;
        selectLocation = 0;
        // Clearing the images removes correct or error markings left over from the previous chat.
        bgImage1.setImageDrawable(null);
        bgImage2.setImageDrawable(null);
        bgImage3.setImageDrawable(null);
        bgImage4.setImageDrawable(null);
        bgImageY.setImageDrawable(null);
        bgImageN.setImageDrawable(null);
        percentTv1.setText("");
        percentTv2.setText("");
        percentTv3.setText("");
        percentTv4.setText("");
        percentTvY.setText("");
        percentTvN.setText("");
        // The user name arrives asynchronously and is shown only while the holder still shows
        // this chat.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mChat == chat) {
                            userNameTv.setText(event.DeviceName);
                        }
                    }
                });

            }
        });
        //问题
        questionTv.setText(formatString(mChat.Title));
        //问题描述
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        } else {
            descriptionTv.setVisibility(View.GONE);
        }
        // Bars can span the screen width less Util.dip2px of 20; isAnswer passes this value on to
        // the percentage methods as maxWidth.
        int screenWidth = SystemUtil.getScreenWidth(mActivity)-Util.dip2px(mActivity,20);
        // Option rows and results are only drawn when Radius is 0; otherwise the row shows just
        // the name, question and description.
        if(mChat.Radius==0){
            // SubType 1 uses the two-choice layout: extra info "1" fills the single first row,
            // while "2" and "3" label the yes and no buttons, and unlike the other texts those two
            // labels are not URL-decoded.
            if(mChat.SubType==1){
                if(mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));

                    // Results for this layout are only requested when extra info "1" is present.
                    isAnswer(mChat,screenWidth);
                }
                if(mChat.hasExtraInfo("2")){
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if(mChat.hasExtraInfo("3")){
                    noEdit.setText(mChat.getExtraInfo("3"));
                }

            }else {
                // The request is asynchronous, so calling it before the option rows are made
                // visible is fine: the bars are sized later, on the UI thread.
                isAnswer(mChat,screenWidth);

                if(mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                }
                if(mChat.hasExtraInfo("2")){
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                }
                if(mChat.hasExtraInfo("3")){
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                }
                if(mChat.hasExtraInfo("4")){
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                }

            }
        }

    }

    /**
     * Sizes the yes and no bars from the four vote counters: yes uses ShareCount and no uses
     * LiveCount, each divided by the total of all four. For example VoteNumber 2, LiveCount 1,
     * ShareCount 1 and TimeCount 0 give a total of 4, so each bar gets 0.25 of maxWidth, 125px of
     * 500px, and reads 25.0%.
     */
    private void setText1Percent(final Chat chat, int maxWidth) {
        int sum = chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount;
        // A total of 0 skips everything, leaving bars and labels as bindData cleared them; without
        // this guard the double division would give NaN.
        if(sum!=0){
            percent5 = (double)chat.ShareCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth5 = (int)(maxWidth * percent5);
            percent6 = (double)chat.LiveCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth6 = (int)(maxWidth * percent6);

            // The pattern #.0 keeps one decimal, so 1/3 prints as 33.3%; a zero share would print
            // as .0, which is why an exact zero is written as 0% instead.
            DecimalFormat df = new DecimalFormat("#.0");

            RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            lp5.width = percentWidth5;

            String str5 = "0%";
            if(percent5 != 0){
                str5 = df.format(percent5*100)+"%";
            }
            percentTvY.setText(str5);

            RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            lp6.width = percentWidth6;

            String str6 = "0%";
            if(percent6 != 0){
                str6 = df.format(percent6*100)+"%";
            }
            percentTvN.setText(str6);

            // Right and wrong choices are only marked once the user's answer is known; PhotoID
            // holds the correct option number and is compared with selectLocation by value through
            // unboxing.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID==selectLocation) {
                    // Option 2 maps to the yes bar and option 3 to the no bar, matching the labels
                    // set from extra info "2" and "3"; options 1 and 4 mark bgImage1 and bgImage4.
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
                        default:
                            break;
                    }
                }else {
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
                        default:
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
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Same scheme for four options across the full maxWidth: option 1 uses VoteNumber, 2
     * ShareCount, 3 LiveCount and 4 TimeCount, each over their sum, so the widths add up to at
     * most maxWidth after the int casts round down. E.g. VoteNumber 3 and ShareCount 1 at 1000px
     * give widths 750 and 250 with labels 75.0% and 25.0%, while the two empty options show 0%.
     */
    private void setText2Percent(final Chat chat, int maxWidth) {
        int sum = chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount;
        if(sum!=0){
            percent1 = (double)chat.VoteNumber / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth1 = (int)(maxWidth * percent1);
            percent2 = (double)chat.ShareCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth2 = (int)(maxWidth * percent2);
            percent3 = (double)chat.LiveCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth3 = (int)(maxWidth * percent3);
            percent4 = (double)chat.TimeCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth4 = (int)(maxWidth * percent4);

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            lp1.width = percentWidth1;

            DecimalFormat df = new DecimalFormat("#.0");

            String str1 = "0%";
            if(percent1 != 0){
                str1 = df.format(percent1*100)+"%";
            }
            percentTv1.setText(str1);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            lp2.width = percentWidth2;

            String str2 = "0%";
            if(percent2 != 0){
                str2 = df.format(percent2*100)+"%";
            }
            percentTv2.setText(str2);

            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            lp3.width = percentWidth3;

            String str3 = "0%";
            if(percent3 != 0){
                str3 = df.format(percent3*100)+"%";
            }
            percentTv3.setText(str3);


            RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            lp4.width = percentWidth4;

            String str4 = "0%";
            if(percent4 != 0){
                str4 = df.format(percent4*100)+"%";
            }
            percentTv4.setText(str4);

            // A right answer marks only the chosen bar; a wrong one marks the correct option and
            // the chosen option separately.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID==selectLocation) {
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
                        default:
                            break;
                    }
                } else {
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
                        default:
                            break;
                    }
                    // An option number outside 1 to 4 falls through to default and leaves no error
                    // mark.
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
                        default:
                            break;
                    }
                }

            }
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
    /**
     * Decodes URL-encoded text as UTF-8, e.g. a%20b or a+b both become a b. Null or empty input is
     * returned as is, and a malformed escape such as a lone % is caught, so the raw string comes
     * back unchanged.
     */
    private String formatString(String str) {
        if(str!=null&&str.length()>0)
            try {
                str = URLDecoder.decode(str, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        return str;
    }
    // Shows the vote results once the current user is found among the answers
    private void isAnswer(final Chat chat, final int maxWidth){
        // Fetches the chat's comments, passing whether the chat's author is the current account;
        // the drawing in the callback is posted to the UI thread because it touches views.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(),  6, null, chat.AccountID.intValue()==AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Nothing is drawn unless ret is 1 and at least one comment came back, so the bars
                // stay as bindData cleared them.
                if(ret==1&&comments.size()>0){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The row may have been rebound while the request ran; results for the
                            // old chat are dropped.
                            if (mChat != chat) {
                                return;
                            }
                            for(int i=0; i<comments.size(); i++) {
                                // Math.abs is applied to the comment's AccountID before comparing,
                                // so a negated account id still counts as the current user. Only
                                // an answer comment (CommentType 50) holds the chosen option.
                                if(Math.abs(comments.get(i).AccountID)==AppConfiguration.get().ACCOUNT_ID.longValue() && comments.get(i).CommentType == 50){
                                    // The user's choice is read from the matching answer comment
                                    // at index i, whose message is the option number.
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    // clickFlag must be set before the calls below, since both
                                    // only mark right and wrong bars when it is true.
                                    clickFlag = true;
                                    // The two-choice layout splits the width between two bars, so
                                    // each may fill only half; e.g. maxWidth 1000 gives 500px for
                                    // a bar holding every vote.
                                    if(chat.SubType==1){
                                        setText1Percent(chat,maxWidth/2);
                                    }else {
                                        setText2Percent(chat,maxWidth);
                                    }

                                    // Returning at the first answer by the current user means the
                                    // percentages are drawn at most once per callback.
                                    return;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

}
