/*
 * Binds a breeding card for a mother record and a father record fetched by the mother's PhotoID,
 * with a title and generation text for each. bindData stores the mother and starts both the father
 * fetch and a per-second countdown to the mother's TakenTime. show fills both halves once the
 * father arrives on the UI thread. onRecycled cancels the timer and the animator field, and a
 * single click opens the breed status screen once both records are set.
 */
package com.garmeren.module.zodiac;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.BaseViewHolder;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ChatZodiacBreedHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatPeriscopeHolder";
    private View heartView;
    private ImageView motherImageView,fatherImageView;
    private TextView fatherTitleView,fatherInfoView, motherTitleView,motherInfoView, timeView;
    public Chat mother, father;
    private ViewGroup containerLayout;
    private int tileWidth;
    private ObjectAnimator objectAnimator;
    private Timer timer;

    public ChatZodiacBreedHolder(View itemView) {
        super(itemView);
        heartView = itemView.findViewById(R.id.heart_icon_view);
        motherImageView = (ImageView) itemView.findViewById(R.id.mother_image_view);
        fatherImageView = (ImageView) itemView.findViewById(R.id.father_image_view);
        fatherTitleView = (TextView) itemView.findViewById(R.id.father_title_view);
        fatherInfoView = (TextView) itemView.findViewById(R.id.father_info_view);
        motherTitleView = (TextView) itemView.findViewById(R.id.mother_title_view);
        motherInfoView = (TextView) itemView.findViewById(R.id.mother_info_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        containerLayout = (ViewGroup) itemView.findViewById(R.id.container_layout);
    }

    @Override
    public void bindData(Chat chat) {
        mother = chat;
        father = null;
        // This copy is final so the callback can compare it with the current mother; if the holder
        // was rebound to another record in the meantime, the reference check drops the late
        // father.
        final Chat boundMother = chat;
        ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1 && chat != null) {
                    mActivity.runOnUiThread(() -> {
                        if (mother == boundMother) {
                            father = chat;
                            show();
                        }
                    });
                }
            }
        });

        setOnMultiClick(itemView);
        // The first tick comes after one second and runs on the timer's own thread, hence
        // runOnUiThread for the text update; onRecycled cancels the timer.
        timer = new Timer("breed" + mother.ID, false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    // Seconds are truncated, so a TakenTime 59,900 ms ahead shows 59 seconds; once
                    // TakenTime has passed the value is zero or negative and the fixed zero text
                    // is shown.
                    long seconds = (mother.TakenTime - System.currentTimeMillis()) / 1000;
                    if (seconds > 0) {
                        timeView.setText(DateUtil.getDurationTime((int) seconds) + "");
                    } else {
                        timeView.setText("00:00:00");
                    }
                });
            }
        }, 1000, 1000);
    }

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
        Bitmap bm = ImageUtil.composeZodiac(mActivity, mother.SubType, (mother.Radius.doubleValue()==0), mother.getExtraInfo("gene"), mother.getExtraInfo("xgene"),true);
        motherImageView.setImageBitmap(bm);
        motherTitleView.setText(mother.Title);
        // The marker is appended only while fewer than seven Constant.TIME_ONE_DAY units have
        // passed since TakenTime; a TakenTime in the future also passes, because the difference is
        // negative.
        if (System.currentTimeMillis() - mother.TakenTime < Constant.TIME_ONE_DAY * 7) {
            motherTitleView.append("\uD83C\uDF80");
        }
        motherTitleView.append(" " + mother.ID);
        motherInfoView.setText(mActivity.getResources().getString(R.string.mother) + " . ");
        motherInfoView.append(mActivity.getResources().getString(R.string.generation)+" ");
        // DecimalFormat with pattern 0 prints Radius with no fraction digits and rounds half-even,
        // so 2.0 prints as 2 and 2.5 also as 2.
        motherInfoView.append(new DecimalFormat("0").format(mother.Radius));

        // The father half repeats the mother steps with the father string resource; father is
        // non-null here because show is only called after the fetch sets it.
        bm = ImageUtil.composeZodiac(mActivity, father.SubType, (father.Radius.doubleValue()==0), father.getExtraInfo("gene"), father.getExtraInfo("xgene"),true);
        fatherImageView.setImageBitmap(bm);
        fatherTitleView.setText(father.Title);
        if (System.currentTimeMillis() - father.TakenTime < Constant.TIME_ONE_DAY * 7) {
            fatherTitleView.append("\uD83C\uDF80");
        }
        fatherTitleView.append(" " + father.ID);
        fatherInfoView.setText(mActivity.getResources().getString(R.string.father) + " . ");
        fatherInfoView.append(mActivity.getResources().getString(R.string.generation)+" ");
        fatherInfoView.append(new DecimalFormat("0").format(father.Radius));
    }

    @Override
    public void setTileWidth(int width) {
        tileWidth = width;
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
