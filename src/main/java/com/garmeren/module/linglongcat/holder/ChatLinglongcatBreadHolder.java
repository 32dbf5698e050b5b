/*
 * Binds a breeding entry: the bound Chat is the mother, and a second Chat fetched through
 * ChatProxy by the mother's PhotoID becomes the father. When that fetch succeeds, the message line
 * is filled on the UI thread with each entry's generation (Radius as a whole number), title and
 * ID. A Timer created on each bind refreshes a countdown to the mother's TakenTime every second,
 * and onRecycled cancels it. Tapping the item opens the breed status screen, but only once the
 * father has arrived.
 */
package com.garmeren.module.linglongcat.holder;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ChatLinglongcatBreadHolder extends BaseViewHolder<Chat> {
    private FontTextView themView;
    private FontTextView msgView;
    private FontTextView timeView;
    private View contentView;
    private Timer timer;
    private Chat mother;
    /**
     * Stays null until the fetch for the current mother succeeds; onSingleClicked checks it.
     */
    private Chat father;
    public ChatLinglongcatBreadHolder(View itemView) {
        super(itemView);
        contentView = itemView;
        themView = contentView.findViewById(R.id.theme_view);
        msgView = contentView.findViewById(R.id.msg_view);
        timeView = contentView.findViewById(R.id.time_view);
    }
    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(Chat chat) {
        if(chat != null){
            mother = chat;
            // Clearing the father stops a tap on a rebound holder from using the previous entry's
            // father.
            father = null;
            // Captured copy that the callback compares with mother to detect that the holder was
            // rebound meanwhile.
            final Chat boundMother = chat;
            ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
                @Override
                public void callback(Chat fatherChat) {
                    // Only a status of 1 with a non-null chat is handled; any other outcome leaves
                    // the message text unchanged.
                    if(ret == 1 && fatherChat != null){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the holder was bound to a different chat before the response
                                // arrived, that late father is ignored.
                                if(mother != boundMother){
                                    return;
                                }
                                father = fatherChat;
                                // DecimalFormat("0") prints Radius with no fraction digits, so a
                                // Radius of 3.0 shows as 3.
                                msgView.setText("\u7b2c"+ new DecimalFormat("0").format(mother.Radius) +"\u4ee3\u7684"+mother.Title +"("+ mother.ID + ")"
                                        +"\u548c\u7b2c"+new DecimalFormat("0").format(father.Radius)+"\u4ee3"+ father.Title +"("+ father.ID + ")"+"\u6b63\u5728\u76f8\u7231\uff0c\u5373\u5c06\u8bde\u751f\u4e0b\u4e00\u4ee3\u73b2\u73d1\u732b");
                            }
                        });

                    }
                }
            });
            // A fresh timer is created on every bind; an earlier one is cancelled first, and
            // onRecycled stops the current one.
            if(timer != null){
                timer.cancel();
            }
            // Non-daemon timer named after the mother's ID; it keeps running until cancelled on
            // rebind or recycle.
            timer = new Timer("breed"+mother.ID, false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(()->{
                        // Remaining whole seconds until TakenTime in milliseconds: 90500 ms ahead
                        // gives 90, and the value turns negative once TakenTime has passed.
                        long duration =  (mother.TakenTime - System.currentTimeMillis())/1000;
                        timeView.setText("\ud83d\udd52 " + DateUtil.getDurationTime((int)duration));
                    });
                }
            }, 1000,1000);
            contentView.setOnClickListener(v -> {
                onSingleClicked();
            });

        }
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        if(timer != null){
            // Stops further ticks so a recycled view is not rewritten by its old countdown;
            // nulling lets the next bind skip the cancel.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onSingleClicked() {
        // Both entries are required, so taps before the father fetch completes do nothing.
        if(father != null && mother!=null){
            ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID,0L);
        }
    }
}
