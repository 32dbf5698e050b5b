/*
 * Builds and fills one pager card for a horoscope Chat. The constructor inflates the card and
 * wires the share and open-item clicks. bind(...) fills in the title, owner face, zodiac artwork,
 * generation and points, and rewires the action and calculate buttons. The constructor's listeners
 * read the mChat field at click time, so they act on the chat from the latest bind. Asynchronous
 * proxy callbacks go back to the UI thread with runOnUiThread before using the activity.
 */
package com.garmeren.module.xingzuo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.module.zodiac.AnimZodiacBgView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

import okhttp3.Call;

public class ConstellationPageHolder extends BasePageHolder<Chat> {

    private View favBtn;
    private View shareBtn;
    private CardView cardView;
    private AnimZodiacBgView zodiacView;
    private ImageView headView;
    private TextView titleView;
    private TextView pointView;
    private TextView genView;
    private ImageView actionView;
    /**
     * Chat from the latest bind; null before the first bind, and read at click time by every
     * listener in this holder.
     */
    private Chat mChat;
    private TextView nameView;
    private Call call;

    public ConstellationPageHolder(Activity mActivity, ViewGroup mContainer, Long mChannelId) {
        this.mActivity = mActivity;
        this.mContainer = mContainer;
        this.mChannelId = mChannelId;

        // Inflated with attachToRoot false, so the card is not added to mContainer here; getView()
        // hands it out.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.constellation_page_item_view, mContainer, false);
        cardView = view.findViewById(R.id.card_container);
        cardView.setTag(this);
        favBtn = view.findViewById(R.id.fav_btn);
        shareBtn =  view.findViewById(R.id.share_btn);
        zodiacView =  view.findViewById(R.id.anim_zodiac_view);
        zodiacView.show(false,true,true);
        headView = view.findViewById(R.id.head_icon_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        nameView = (TextView) view.findViewById(R.id.user_name_view);
        pointView = (TextView) view.findViewById(R.id.point_text_view);
        genView = (TextView) view.findViewById(R.id.generation_view);
        actionView = (ImageView) view.findViewById(R.id.action_view);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a server share item for the current chat; the ShareEntry is built inside
                // the callback, and only sendShare is posted to the UI thread.
                ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret == 1 && item != null) {
                            // The heading reads like "From acct1 (AppName)". The body falls back
                            // to Message when Title is empty. FileUrl is signed only when it is
                            // non-empty, otherwise null is passed.
                            final ShareEntry entry = new ShareEntry(5, "From " + item.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message, item.getShareUrl(), (!TextUtils.isEmpty(mChat.FileUrl)?TransferMgr.signUrl(mChat.FileUrl):null), item.getAccountName(), "",mChat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goItem(mActivity,null,mChat);
            }
        });
    }

    @Override
    public void bind(Chat item, int position, int total) {
        // The holder registers with the event bus on every bind(); release(), called when the
        // pager lets go of the page, unregisters it.
        EventBus.getBus().register(this);
        mChat = item;
        // DecimalFormat("0") rounds Radius to a whole number, half-even, so 2.5 gives 2 and 3.7
        // gives 4; the result is captured for the calculate button below.
        final int radius = Integer.parseInt(new DecimalFormat("0").format(mChat.Radius));

        // Hidden when the signed-in chain account name differs from the chat's m_LastName.
        if(!AppConfiguration.get().EOS_ACCOUNT_NAME.equals(mChat.m_LastName)){
            actionView.setVisibility(View.GONE);
        }

        // An empty title falls back to "Horoscope"; Type 11 appends ReferenceID, any other type
        // appends the ID, e.g. "Horoscope # 42".
        titleView.setText( TextUtils.isEmpty(mChat.Title)?"Horoscope":mChat.Title );
        if(mChat.Type ==11){
            titleView.append(" " +mChat.ReferenceID);
        }else{
            titleView.append(" # " +mChat.ID);
        }

        FaceLoader.load(mActivity,Long.valueOf(Math.abs(mChat.AccountID)), Util.getShortName(mChat.m_FirstName,mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), headView.getLayoutParams().height, headView);

        // Artwork, generation and points refresh only when the gene extra is non-empty; otherwise
        // those views keep what the previous bind set.
        String gene = item.getExtraInfo("gene");
        if(!TextUtils.isEmpty(gene)){
            // The fourth gene character is parsed as one hex digit, e.g. 'c' gives 12, and
            // together with SubType picks the background colour; gene needs at least four
            // characters.
            String c = ""+gene.charAt(3);
            ((View)zodiacView.getParent()).setBackgroundColor(ImageUtil.getZodiacBgColor(item.SubType,Integer.valueOf(c, 16)));
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity,item.SubType,item.Radius==0d,mChat.getExtraInfo("gene"),mChat.getExtraInfo("xgene"),false);
            zodiacView.setContentImage(bitmap);

            genView.setText(mActivity.getResources().getString(R.string.generation)+" ");
            genView.append(new DecimalFormat("0").format(mChat.Radius));
            pointView.setText("🏷 "+mChat.Points);

            if(call!=null&&call.isExecuted()){
                call.cancel();
            }
        }
        nameView.setText(mActivity.getString(R.string.possessor) + ": "
                + mChat.m_LastName);
        try {
            // Decoded from assets on every bind; an IOException is only printed and leaves the
            // previous image in place.
            InputStream is = mActivity.getAssets().open("icon_planet.png");
            actionView.setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A click fetches this page's channel event; if it has an "explore" transfer entry, that
        // value is parsed as a channel id, its event is fetched, and the space screen opens.
        actionView.setOnClickListener(v -> {
            EventProxy.getInstance().getEvent(mChannelId, true, new EventCallback() {
                @Override
                public void callback(Event item) {
                    super.callback(item);
                    if(ret == 1 && item != null) {
                        mActivity.runOnUiThread(
                                () -> {
                                    // A non-numeric "explore" value makes Long.parseLong throw.
                                    if(item.hasTransferInfo("explore")){
                                        String channelStr = item.getTransferInfo("explore");
                                        EventProxy.getInstance().getEvent(Long.parseLong(channelStr),true, new EventCallback(){
                                            @Override
                                            public void callback(Event event) {
                                                super.callback(event);
                                                // The second result is not read; its completion
                                                // alone opens the space with the outer event's
                                                // DeviceName and SubType minus 24, e.g. SubType 30
                                                // gives 6.
                                                ContainerActivity.goSpace(mActivity, Long.parseLong(channelStr), item.DeviceName, (int)mChat.SubType-24);
                                            }
                                        });
                                    }
                                }
                        );
                    }
                }
            });
        });

        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses SubType minus 24, read at click time, and the radius rounded at bind time;
                // the other arguments are fixed.
                ContainerActivity.goCalculate(mActivity,0L,null, 0, 0, mChat.SubType.intValue() - 24, 1, radius);
            }
        });
    }


    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {
        EventBus.getBus().unregister(this);
    }
}
