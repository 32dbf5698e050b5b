/*
 * Shows a rotating image ad inside a centered horizontal layout, or hands the layout to AdsProxy
 * when no ad channel is configured. With a channel set, loadAds fetches the channel's event,
 * issues a command on that channel and passes the returned chats to AdsHandler. AdsHandler swaps
 * the image every 15 seconds and stores each item's PageUrl as the view's tag, so a click opens it
 * in BrowserActivity. destroy ends the rotation and sets the released flag, which the command
 * callback checks so a late response cannot start it again.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdsBanner extends LinearLayout {
    /**
     * Created only on the channel path and null otherwise, which destroy checks before stopping
     * it.
     */
    private AdsHandler mHandler;
    /**
     * Created only when no ad channel is configured.
     */
    private AdsProxy mProxy;
    private ImageView adView;
    /**
     * Set by destroy and read in the command callback, so items that arrive after destroy are
     * never shown.
     */
    private boolean released = false;

    public AdsBanner(Context context){
        super(context);
        init();
    }

    public AdsBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdsBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setGravity(Gravity.CENTER);
    }

    public void loadAds(){
        if(AppConfiguration.get().adsChannel != null){
            mHandler = new AdsHandler();
            adView = new ImageView(getContext());
            adView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the current item's PageUrl; it is set only once an item is
                    // shown, so a click before then does nothing.
                    Object tag = adView.getTag();
                    if (tag != null) {
                        BrowserActivity.goActivity(getContext(), null, tag.toString());
                    }
                }
            });
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(adView, params);

            EventProxy.getInstance().getEvent(AppConfiguration.get().adsChannel, new EventCallback() {
                @Override
                public void callback(Event evt) {
                    if (ret == 1 && evt != null) {
                        // Command sent when the event carries no iCMD transfer info.
                        String iCMD = ":";
                        if (evt.hasTransferInfo("iCMD")) {
                            iCMD = evt.getTransferInfo("iCMD");
                        }
                        EventProxy.getInstance().command(AppConfiguration.get().adsChannel, iCMD, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                // Requiring at least one chat also keeps AdsHandler from taking a
                                // modulo by zero.
                                if(ret == 1 && chats.size() > 0 && !released){
                                    mHandler.setItems(chats);
                                    // Starts the rotation; each later tick is scheduled by
                                    // handleMessage itself.
                                    mHandler.sendEmptyMessage(0);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            mProxy = new AdsProxy();
            mProxy.insertAds(getContext(), this, 0);
        }
    }

    public void destroy(){
        released = true;
        if(mProxy != null){
            mProxy.destroy();
        }
        if(mHandler != null){
            mHandler.stop();
        }
    }

    // Rotates through the ad items every 15 seconds until stopped.
    private class AdsHandler extends Handler{
        List<Chat> items;
        int index = 0;

        void setItems(List<Chat> items){
            this.items = items;
        }

        @Override
        public void handleMessage(Message msg) {
            // A negative index means stop was called, so the message is dropped and no next tick
            // is scheduled, which ends the loop.
            if(index >= 0){
                // The index moves forward before it is used, so display starts at the second item:
                // with three items the order is 1, 2, 0, 1 and so on, and with one item it stays
                // at 0.
                index = (index + 1) % items.size();
                Chat chat = items.get(index);
                Picasso.with(getContext()).load(chat.FileUrl).into(adView);
                adView.setTag(chat.PageUrl);
                mHandler.sendEmptyMessageDelayed(0, 15000);
            }
        }

        public void stop(){
            index = -1;
        }
    }
}
