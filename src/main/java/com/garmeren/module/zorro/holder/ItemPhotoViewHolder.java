/*
 * Binds a Chat into a photo poll card, choosing one of four layouts from the chat's SubType: one
 * photo, two side by side, two half tiles plus a wide one, or a two-by-two grid. bindData hides
 * every layout, sizes the tiles from the screen dimensions, loads the photos with Picasso and
 * starts two server requests: one for the author's display name and one, through isAnswer, for the
 * chat's comments. When those comments hold a type 50 comment from the current account, its
 * message is parsed as the chosen slot, and setImageCover writes each tile's percentage and marks
 * the PhotoID and chosen slots. Both callbacks post to the UI thread and drop their result if
 * mChat now refers to a different chat, so mChat is the shared state that ties a reply to the bind
 * that asked for it.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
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
import com.garmeren.module.cupid.util.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The views are looked up once in the constructor; each bindData call reuses them for whichever
 * chat is bound, so every bind must reset what an earlier chat may have changed.
 */
public class ItemPhotoViewHolder extends BaseViewHolder<Chat> {
    private Activity mContext;
    /**
     * The chat currently bound; async callbacks compare it by reference with the chat they were
     * started for and do nothing on a mismatch.
     */
    private Chat mChat;

    private CardView cardView;

    private FontTextView userNameTv, questionTv, descriptionTv, descriptionTv1;

    private LinearLayout photoStyle1, photoStyle3, photoStyle4;
    private RelativeLayout photoStyle2;
    /**
     * Image tiles named by layout: one for the single-photo layout, two for side by side, three
     * for the three-photo layout and four for the grid.
     */
    private RoundedImageView imageView1Style1, imageView1Style2, imageView2Style2,
            imageView1Style3, imageView2Style3, imageView3Style3, imageView1Style4,
            imageView2Style4, imageView3Style4, imageView4Style4;
    /**
     * Percentage labels: 1 and 2 belong to the two-photo layout, 3 to 5 to the three-photo layout
     * and 6 to 9 to the grid; setImageCover writes only the set that matches SubType.
     */
    private TextView imagePrecentTv1, imagePrecentTv2, imagePrecentTv3, imagePrecentTv4,
            imagePrecentTv5, imagePrecentTv6, imagePrecentTv7, imagePrecentTv8, imagePrecentTv9;
    private RoundedImageView likeBtn, chatBtn, saveBtn, shareBtn;

    /**
     * Tile size in pixels, recomputed on every bind; on phones both take the same value, so the
     * single-photo tile is square.
     */
    private int screenWidth, screenHeight;
    /**
     * Size given to descriptionTv1 when a single-photo post has both a message and a photo URL.
     */
    private int descriptionWidth, descriptionHight;
    /**
     * Set true by isAnswer once it finds the current account's type 50 comment; setImageCover
     * marks slots only when it is true, and bindData does not clear it.
     */
    private boolean clickFlag = false;
    /**
     * Slot number parsed from that comment's Message, compared with PhotoID to decide between one
     * mark or two.
     */
    private int selectLocation = 0;

    private int percentWidth5 = 0;
    private int percentWidth6 = 0;

    /**
     * Shares of the four counters, each between 0 and 1, stored by setImageCover.
     */
    private double percent1 = 0, percent2 = 0, percent3 = 0, percent4 = 0, percent5 = 0, percent6 = 0;

    private String transinfo = "";

    private List<Bitmap> imageLists = new ArrayList<>();

    /**
     * Every id must exist in the inflated item layout with the cast type; a missing view leaves
     * its field null and the first call on it in bindData fails.
     */
    public ItemPhotoViewHolder(View itemView) {
        super(itemView);

        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) itemView.findViewById(R.id.description_text_photo_poll);
        descriptionTv1 = (FontTextView) itemView.findViewById(R.id.description_tv);
        photoStyle1 = (LinearLayout) itemView.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) itemView.findViewById(R.id.photo_style2);
        photoStyle3 = (LinearLayout) itemView.findViewById(R.id.photo_style3);
        photoStyle4 = (LinearLayout) itemView.findViewById(R.id.photo_style4);

        imageView1Style1 = (RoundedImageView) itemView.findViewById(R.id.imageView1_photo_style1);
        imageView1Style2 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style2);
        imageView2Style2 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style2);
        imageView1Style3 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style3);
        imageView2Style3 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style3);
        imageView3Style3 = (RoundedImageView) itemView.findViewById(R.id.image3_photo_style3);
        imageView1Style4 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style4);
        imageView2Style4 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style4);
        imageView3Style4 = (RoundedImageView) itemView.findViewById(R.id.image3_photo_style4);
        imageView4Style4 = (RoundedImageView) itemView.findViewById(R.id.image4_photo_style4);

        imagePrecentTv1 = (TextView) itemView.findViewById(R.id.precentTv1);
        imagePrecentTv2 = (TextView) itemView.findViewById(R.id.precentTv2);
        imagePrecentTv3 = (TextView) itemView.findViewById(R.id.precentTv3);
        imagePrecentTv4 = (TextView) itemView.findViewById(R.id.precentTv4);
        imagePrecentTv5 = (TextView) itemView.findViewById(R.id.precentTv5);
        imagePrecentTv6 = (TextView) itemView.findViewById(R.id.precentTv6);
        imagePrecentTv7 = (TextView) itemView.findViewById(R.id.precentTv7);
        imagePrecentTv8 = (TextView) itemView.findViewById(R.id.precentTv8);
        imagePrecentTv9 = (TextView) itemView.findViewById(R.id.precentTv9);

        likeBtn = (RoundedImageView) itemView.findViewById(R.id.iv_like_photo_style1);
        chatBtn = (RoundedImageView) itemView.findViewById(R.id.iv_chat_photo_style1);
        saveBtn = (RoundedImageView) itemView.findViewById(R.id.iv_save_photo_style1);
        shareBtn = (RoundedImageView) itemView.findViewById(R.id.iv_share_photo_style1);
    }

    /**
     * Left empty; tile sizes come from the screen dimensions computed in bindData rather than from
     * a width passed in.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Resets the card, then fills one layout chosen by SubType; a SubType outside 1 to 4 leaves
     * all four photo layouts hidden and starts no comment request, though the name request and the
     * plain description still run.
     */
    @Override
    public void bindData(final Chat chat) {
        mChat = chat;
        // mContext serves only as the Picasso context; mActivity is not declared in this class and
        // must be non-null before binding, since every path below calls it.
        mContext = mActivity;
        // Everything starts hidden so a recycled holder shows nothing of its previous chat until
        // the branch below turns the right parts back on.
        photoStyle1.setVisibility(View.GONE);
        photoStyle2.setVisibility(View.GONE);
        photoStyle3.setVisibility(View.GONE);
        photoStyle4.setVisibility(View.GONE);
        descriptionTv.setVisibility(View.GONE);
        descriptionTv1.setVisibility(View.GONE);

        // Tablets take the tile height from the screen height, while phones reuse the screen width
        // so tiles stay square; a 1080 wide phone screen with 246 returned by Util.dip2px for 82
        // gives 834 by 834.
        if (DataUtils.isPad(mActivity)) {
            //Cache.getContext()是获取context的方法
            screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            screenHeight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 350);

            // The description box is computed from the value for 120 instead of 82, so it comes
            // out smaller than the tile area.
            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 400);
        } else {
            screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            screenHeight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);

            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
        }

        // The profile callback may arrive off the main thread, so the name is set through
        // runOnUiThread. The name is dropped if the holder has been rebound before it arrives.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mChat != chat) return;
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });

        questionTv.setText(mChat.Title);

        // The plain description view is used only for post types other than 1. Type 1 writes its
        // message into descriptionTv1 instead. Both views are hidden at the start of each bind.
        if (!TextUtils.isEmpty(mChat.Message) && mChat.SubType != 1) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(mChat.Message);
        }
        // A single-photo post shows its message in descriptionTv1; the photo area and the comment
        // lookup depend on extra info "1" being present.
        if (mChat.SubType == 1) {
            descriptionTv1.setVisibility(View.VISIBLE);
            descriptionTv1.setText(""+mChat.Message);
            // If key "1" exists but its value is empty, the layout still shows and isAnswer still
            // runs, but no image is loaded.
            if (mChat.hasExtraInfo("1")) {
                photoStyle1.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                    if (!TextUtils.isEmpty(mChat.Message)) {
                        // The description box is resized only when there is both a message and a
                        // photo URL; otherwise its layout params keep whatever an earlier bind
                        // gave them.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionTv1.getLayoutParams();
                        params.width = descriptionWidth;
                        params.height = descriptionHight;
                    }
                    // Picasso scales to exactly the tile size and centerCrop trims the overflow,
                    // so photos of any aspect ratio fill the tile.
                    Picasso.with(mContext).load(mChat.getExtraInfo("1"))
                            .resize(screenWidth, screenHeight).centerCrop()
                            .into(imageView1Style1);
                }
                // For a single-photo post the comment reply only stores clickFlag and
                // selectLocation; setImageCover is not called for SubType 1.
                isAnswer(chat);

            }
        } else if (mChat.SubType == 2) {
            // Two photos side by side, each half the width and the full height, so 834 by 834
            // gives 417 by 834 tiles.
            photoStyle2.setVisibility(View.VISIBLE);
            isAnswer(chat);

            // Each label gets the same size as the image loaded into the matching tile of this
            // layout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagePrecentTv1.getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight;

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv2.getLayoutParams();
            params2.width = screenWidth / 2;
            params2.height = screenHeight;

            // A missing or empty URL starts no load, so that tile keeps whatever drawable it
            // already holds from an earlier bind.
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1"))
                        .resize(screenWidth / 2, screenHeight)
                        .centerCrop()
                        .into(imageView1Style2);
            }

            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2"))
                        .resize(screenWidth / 2, screenHeight)
                        .centerCrop()
                        .into(imageView2Style2);
            }
        } else if (mChat.SubType == 3) {
            // Three photos: two tiles of half width and one of full width, all half the height, so
            // 834 by 834 gives 417 by 417 twice and 834 by 417.
            photoStyle3.setVisibility(View.VISIBLE);
            isAnswer(chat);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagePrecentTv3.getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight / 2;

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv4.getLayoutParams();
            params2.width = screenWidth / 2;
            params2.height = screenHeight / 2;

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imagePrecentTv5.getLayoutParams();
            params3.width = screenWidth;
            params3.height = screenHeight / 2;

            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1"))
                        .resize(screenWidth / 2, screenHeight / 2)
                        .centerCrop()
                        .into(imageView1Style3);
            }

            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2"))
                        .resize(screenWidth / 2, screenHeight / 2)
                        .centerCrop()
                        .into(imageView2Style3);
            }

            if (!TextUtils.isEmpty(mChat.getExtraInfo("3"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("3"))
                        .resize(screenWidth, screenHeight / 2)
                        .centerCrop()
                        .into(imageView3Style3);
            }
        } else if (mChat.SubType == 4) {
            // Four photos, each tile half the width and half the height, e.g. 417 by 417 from an
            // 834 square area.
            photoStyle4.setVisibility(View.VISIBLE);
            isAnswer(chat);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagePrecentTv6.getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight / 2;

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv7.getLayoutParams();
            params2.width = screenWidth / 2;
            params2.height = screenHeight / 2;

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imagePrecentTv8.getLayoutParams();
            params3.width = screenWidth / 2;
            params3.height = screenHeight / 2;

            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) imagePrecentTv9.getLayoutParams();
            params4.width = screenWidth / 2;
            params4.height = screenHeight / 2;

            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1"))
                        .resize(screenWidth / 2, screenHeight / 2)
                        .centerCrop()
                        .into(imageView1Style4);
            }

            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2"))
                        .resize(screenWidth / 2, screenHeight / 2)
                        .centerCrop()
                        .into(imageView2Style4);
            }

            if (!TextUtils.isEmpty(mChat.getExtraInfo("3"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("3"))
                        .resize(screenWidth / 2, screenHeight / 2)
                        .centerCrop()
                        .into(imageView3Style4);
            }

            if (!TextUtils.isEmpty(mChat.getExtraInfo("4"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("4"))
                        .resize(screenWidth / 2, screenHeight / 2)
                        .centerCrop()
                        .into(imageView4Style4);
            }
        }
    }

    /**
     * 百分比
     *
     * @param chat
     */
    private void setImageCover(Chat chat) {
        // Shares come from four counters divided by their sum; a sum of zero skips the whole
        // method, leaving labels and marks as an earlier call left them.
        if ((chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount) != 0) {
            // VoteNumber feeds slot 1, ShareCount slot 2, LiveCount slot 3 and TimeCount slot 4;
            // with 3, 1, 0 and 0 the sum is 4, so percent1 is 0.75 and percent2 is 0.25.
            percent1 = (double) chat.VoteNumber / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent2 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent3 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent4 = (double) chat.TimeCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);

            // With "#.0" 75 formats as "75.0" and 33.333 as "33.3", and a value under 1 such as
            // 0.5 formats as ".5", since # prints no leading zero.
            DecimalFormat df = new DecimalFormat("#.0");

            if (chat.SubType == 2) {
                // An exact zero share prints "0%" rather than the ".0%" that "#.0" would give for
                // 0.
                imagePrecentTv1.setText("" + (percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%"));
                imagePrecentTv2.setText("" + (percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%"));

                // Every label of the layout goes back to default_color first, which clears marks
                // from an earlier call before the new ones below are applied.
                imagePrecentTv1.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv2.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            } else if (chat.SubType == 3) {
                imagePrecentTv3.setText("" + (percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%"));
                imagePrecentTv4.setText("" + (percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%"));
                imagePrecentTv5.setText("" + (percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%"));

                imagePrecentTv3.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv4.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv5.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            } else if (chat.SubType == 4) {
                imagePrecentTv6.setText("" + (percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%"));
                imagePrecentTv7.setText("" + (percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%"));
                imagePrecentTv8.setText("" + (percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%"));
                imagePrecentTv9.setText("" + (percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%"));

                imagePrecentTv6.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv7.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv8.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv9.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            }

            // Marks appear only after isAnswer has found the current account's answer and when
            // PhotoID is above 0; PhotoID is unboxed here, so it must not be null, and values
            // above 4 match no case and mark nothing.
            if (chat.PhotoID > 0 && clickFlag) {
                // When the chosen slot equals PhotoID only that slot gets the sure background,
                // e.g. PhotoID 2 and selection 2 in the grid mark imagePrecentTv7.
                if (chat.PhotoID == selectLocation) {
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            // Case 4 writes imagePrecentTv9 without checking SubType; that label
                            // belongs to the grid layout.
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                } else {
                    // On a mismatch the PhotoID slot still gets the sure background and the chosen
                    // slot gets the error one, e.g. PhotoID 1 and selection 3 in the three-photo
                    // layout mark imagePrecentTv3 sure and imagePrecentTv5 error.
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }

                    // A selectLocation outside 1 to 4 matches no case, so only the PhotoID mark is
                    // drawn.
                    switch (selectLocation) {
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_error_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_error_photo_across);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The fifth argument is true when the chat's AccountID equals the configured ACCOUNT_ID; the
     * reply is then scanned for the current account's answer.
     */
    private void isAnswer(final Chat chat) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // ret is read from the callback object, not from the parameters; nothing happens
                // unless it is 1 and the list has at least one comment.
                if (ret == 1) {
                    if (comments.size() > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply for a chat that is no longer bound is dropped, as in the
                                // profile callback.
                                if (mChat != chat) return;
                                for (int i = 0; i < comments.size(); i++) {
                                    // Math.abs lets a negative AccountID match the current account
                                    // too; the first matching type 50 comment wins and the return
                                    // skips any later ones.
                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID &&
                                            comments.get(i).CommentType == 50) {
                                        // The message must be a decimal integer, or
                                        // Integer.parseInt throws NumberFormatException inside
                                        // this UI thread runnable.
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                        clickFlag = true;

                                        // selectLocation and clickFlag are set before this call
                                        // because setImageCover reads both.
                                        if (chat.SubType != 1) {
                                            setImageCover(chat);
                                        }

                                        return;
                                    }
                                }
                            }
                        });
                    }
                }

            }
        });
    }

}
