/*
 * Binds a breeding card that pairs a mother record with a father record fetched by the mother's
 * PhotoID. bindData stores the mother and starts both that fetch and a once-per-second countdown
 * timer. When the father arrives on the UI thread, show draws both composed images, pulses the
 * heart view and loads the card background through an event fetch, a command and a Picasso
 * download. onRecycled stops the timer and the animation, and a single click opens the breed
 * status screen once both records are present.
 */
package com.garmeren.module.zodiac;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Timer;
import java.util.TimerTask;

public class ChatEtherdogBreedHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatPeriscopeHolder";
    private View heartView;
    private ImageView motherImageView,fatherImageView;
    /**
     * father stays null until the fetch in bindData succeeds, and onSingleClicked checks for that.
     */
    public Chat mother, father;
    private TextView timeView;
    private ViewGroup containerLayout;
    private int tileWidth;
    private ObjectAnimator objectAnimator;

    /**
     * The card colour is picked once per holder from the current time, so rebinding keeps the same
     * colour.
     */
    public ChatEtherdogBreedHolder(View itemView) {
        super(itemView);
        ((CardView) itemView).setCardBackgroundColor(Util.getBackgroundColor(System.currentTimeMillis()));
        heartView = itemView.findViewById(R.id.heart_icon_view);
        motherImageView = (ImageView) itemView.findViewById(R.id.mother_image_view);
        fatherImageView = (ImageView) itemView.findViewById(R.id.father_image_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        containerLayout = (ViewGroup) itemView.findViewById(R.id.container_layout);
    }

    @Override
    public void bindData(Chat chat) {
        mother = chat;
        // Clearing father first keeps a click on a rebound card from using the previous pair.
        father = null;
        final Chat boundMother = chat;
        ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1 && chat != null) {
                    mActivity.runOnUiThread(() -> {
                        // Holders are recycled, so a reply may arrive after the holder was bound
                        // to another mother; the reference check drops such stale replies.
                        if (mother == boundMother) {
                            father = chat;
                            show();
                        }
                    });
                }
            }
        });

        setOnMultiClick(itemView);
        // The timer thread is not a daemon and fires first after one second, then every second;
        // onRecycled cancels it.
        timer = new Timer("breed" + mother.ID, false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    // Integer division truncates toward zero: a TakenTime 90,500 ms ahead gives 90
                    // seconds, and a time already passed gives zero or less, which is shown as the
                    // fixed zero text.
                    long seconds = (mother.TakenTime - System.currentTimeMillis()) / 1000;
                    timeView.setText("\uD83D\uDD52 "+(seconds > 0 ? DateUtil.getDurationTime((int) seconds) : "0'0'0"));
                });
            }
        }, 1000, 1000);
    }

    private Timer timer;

    @Override
    public void onRecycled() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (objectAnimator != null) {
            objectAnimator.cancel();
            objectAnimator = null;
        }
    }

    private void show() {
        Bitmap bm = ImageUtil.composeZodiac(mActivity, mother.SubType, (mother.Radius.doubleValue()==0), mother.getExtraInfo("gene"), mother.getExtraInfo("xgene"),false);
        motherImageView.setImageBitmap(bm);

        bm = ImageUtil.composeZodiac(mActivity, father.SubType, (father.Radius.doubleValue()==0), father.getExtraInfo("gene"), father.getExtraInfo("xgene"),false);
        fatherImageView.setImageBitmap(bm);

        // The heart scales between 0.95 and 1.05, and the reference is kept so onRecycled can
        // cancel the animation.
        objectAnimator = Util.startShakeByPropertyAnim(heartView, 0.95f, 1.05f, 20, 1200);

        loadBackground();
    }

    private void loadBackground(){
        // Nothing happens unless the channel carries a backRoll entry; its value must be a numeric
        // id, otherwise Long.parseLong throws NumberFormatException.
        if (channel.hasTransferInfo("backRoll")) {
            Long bgChannelId = Long.parseLong(channel.getTransferInfo("backRoll"));
            EventProxy.getInstance().getEvent(bgChannelId, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if(ret==1 && event != null) {
                        // The event's iCMD entry is sent as a command to the same id, and only a
                        // reply with ret equal to 1 moves on to picking an image.
                        EventProxy.getInstance().command(bgChannelId, event.getTransferInfo("iCMD"), null, null, new CommandCallback(){
                            @Override
                            public void callback() {
                                // getAdapterPosition is negative when the holder is not bound, and
                                // the check skips that case; the modulo wraps positions over the
                                // list, so position 7 with 3 chats picks index 1.
                                int position = getAdapterPosition();
                                if(ret==1 && chats.size() > 0 && position >= 0){
                                    Chat chat = chats.get(position % chats.size());
                                    mActivity.runOnUiThread(() -> {
                                        Picasso.with(mActivity).load(chat.FileUrl).into(new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                containerLayout.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                                            }

                                            // A failed download leaves the previous background in
                                            // place.
                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {

                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }
                                        });
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void setTileWidth(int width) {
        tileWidth = width;
        // Multiplying before dividing keeps integer precision: a tile width of 320 gives a height
        // of 23 * 320 / 32 = 230.
        containerLayout.getLayoutParams().height = 23 * tileWidth / 32;
    }

    @Override
    public void onSingleClicked() {
        if (father != null && mother != null) {
            ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID, 0L);
        }
    }

    @Override
    public void onDoubleClicked() {

    }
}
