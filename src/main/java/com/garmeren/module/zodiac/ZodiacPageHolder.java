/*
 * Shows one zodiac chat item as a card page. The constructor inflates the layout, caches the child
 * views and wires the favourite, share and open-item clicks, while bind fills those views from a
 * Chat and requests the owner's profile. The Chat given to bind is held in mChat, which all three
 * click handlers and the profile callback read, so clicks depend on bind having run first. Network
 * replies arrive through callbacks and are posted to the UI thread with runOnUiThread before they
 * touch views or open the share sheet.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.Snackbar;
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;

import java.text.DecimalFormat;
import java.util.List;

import okhttp3.Call;

public class ZodiacPageHolder extends BasePageHolder<Chat> {

    private View favBtn;
    private View shareBtn;
    private CardView cardView;
    private AnimZodiacBgView zodiacView;
    private ImageView headView;
    private TextView titleView;
    private TextView nameView;
    private TextView pointView;
    private TextView genView;
    private ImageView actionView;

    /**
     * Null until the first bind; replaced on each later bind, so handlers always act on the most
     * recently bound chat.
     */
    private Chat mChat;

    /**
     * Profile request started by the latest bind, kept so that a later bind can cancel it.
     */
    private Call call;

    public ZodiacPageHolder(Activity activity, ViewGroup container, Long channelId) {
        this.mActivity = activity;
        this.mContainer = container;
        this.mChannelId = channelId;

        // With attachToRoot false, the view is not added to container here; container only
        // supplies layout parameters.
        View rootView = LayoutInflater.from(activity).inflate(R.layout.zodiac_page_item_view, container, false);
        cardView = rootView.findViewById(R.id.card_container);
        // The tag lets code that holds only the card view get back to this holder.
        cardView.setTag(this);
        favBtn = rootView.findViewById(R.id.fav_btn);
        shareBtn = rootView.findViewById(R.id.share_btn);
        zodiacView = rootView.findViewById(R.id.anim_zodiac_view);
        zodiacView.show(false, true, true);

        headView = rootView.findViewById(R.id.head_icon_view);
        titleView = rootView.findViewById(R.id.title_view);
        nameView = rootView.findViewById(R.id.user_name_view);
        pointView = rootView.findViewById(R.id.point_text_view);
        genView = rootView.findViewById(R.id.generation_view);
        actionView = rootView.findViewById(R.id.action_view);
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the bound chat's fields into a new post request, with referenceid
                // carrying the bound chat's ID.
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("address", mChat.Address));
                params.add(new NameValue("points", mChat.Points));
                params.add(new NameValue("radius", mChat.Radius));
                params.add(new NameValue("audiourl", mChat.AudioUrl));
                params.add(new NameValue("fileurl", mChat.FileUrl));
                // Latitude, longitude and radius are joined with commas in that order.
                params.add(new NameValue("geocode", mChat.Lat + "," + mChat.Log + "," + mChat.Radius));
                params.add(new NameValue("message", mChat.Message));
                params.add(new NameValue("pageurl", mChat.PageUrl));
                params.add(new NameValue("photoid", mChat.PhotoID));
                params.add(new NameValue("referenceid", mChat.ID));
                params.add(new NameValue("subtype", mChat.SubType));
                params.add(new NameValue("title", mChat.Title));
                params.add(new NameValue("extrainfo", mChat.ExtraInfo));
                // A chat of type 14 is sent as type 14; any other type is sent as 11.
                params.add(new NameValue("type", mChat.Type == 14?14:11));

                ChatProxy.getInstance().chatApi(
                        138529L,
                        null,
                        params,
                        new ChatCallback() {
                            @Override
                            public void callback(Chat item) {
                                // The item returned by the server is unused; only the bound chat's
                                // ID is saved to the local favourites cache.
                                CacheMap.saveFavItemId(mActivity, mChat.ID);
                                // The callback may run off the main thread, so the Snackbar is
                                // shown through runOnUiThread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(favBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server to create a share record for the bound chat; the reply supplies
                // the share URL and account name.
                ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> list) {
                        // A ret of 1 with a non-null item is handled as success; any other reply
                        // ends the share silently.
                        if (ret == 1 && item != null) {
                            String url = item.getShareUrl();
                            // The heading joins the account name and app name. The text is the
                            // chat title, or its message when the title is empty. The file URL is
                            // signed only when FileUrl is non-empty, otherwise null. The launcher
                            // icon is decoded as the picture.
                            final ShareEntry entry = new ShareEntry(5, "From " + item.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message, url, !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null,
                                    item.getAccountName(), "", mChat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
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
                // A tap anywhere else on the card opens the bound chat's item page.
                ActivityHelper.goItem(mActivity, null, mChat);
            }
        });
    }

    @Override
    public void bind(Chat chat, int position, int pageCount) {
        EventBus.getBus().register(this);
        this.mChat = chat;
        // Items created less than seven days ago get a marker after the title; older ones get a
        // single space, e.g. an item three days old gets the marker.
        titleView.setText(mChat.Title + (System.currentTimeMillis() - mChat.CreateTime < Constant.TIME_ONE_DAY * 7 ? "\uD83C\uDF80 " : " "));
        // Type 11 items show their ReferenceID, while every other type shows its own ID.
        if(mChat.Type == 11){
            titleView.append(" " + mChat.ReferenceID);
        }else {
            titleView.append(" " + mChat.ID);
        }
        // The avatar is requested at the header view's layout height, using the absolute account
        // ID, initials from the first and last names, and a colour derived from the ID.
        FaceLoader.load(mActivity, Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), headView.getLayoutParams().height, headView);
        String gene = chat.getExtraInfo("gene");
        if(!TextUtils.isEmpty(gene)) {
            // The fourth character of gene is parsed as a hex digit, e.g. 'b' gives 11, which
            // picks the background colour together with SubType. A gene shorter than four
            // characters throws here.
            String last = "" + gene.charAt(3);
            ((View) zodiacView.getParent()).setBackgroundColor(ImageUtil.getZodiacBgColor(chat.SubType, Integer.valueOf(last, 16)));
            // Radius equal to 0 is passed as a boolean, and gene and xgene are passed for
            // composing the bitmap.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, chat.SubType, chat.Radius == 0, chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"), false);
            zodiacView.setContentImage(bitmap);
            genView.setText(mActivity.getResources().getString(R.string.generation) + " ");
            // DecimalFormat("0") prints the radius with no decimals, e.g. 3.0 shows as 3 after the
            // generation label.
            genView.append(new DecimalFormat("0").format(chat.Radius));
            pointView.setText("\uD83C\uDFF7 " + mChat.Points);

            // A request still held from an earlier bind is cancelled before call is replaced
            // below.
            if (call != null && call.isExecuted()) {
                call.cancel();
            }
        }
        // The profile reply fills in the owner's name after the card is already shown.
        call = UserProxy.getInstance().getProfile(mChat.AccountID, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Replies that arrive after the activity is destroyed are dropped. Otherwise the
                // names are also written back into mChat on the UI thread.
                if (ret == 1 && event != null && !mActivity.isDestroyed()) {
                    mActivity.runOnUiThread(()->{
                        mChat.m_FirstName = event.FirstName;
                        mChat.m_LastName = event.LastName;
                        nameView.setText(mActivity.getString(R.string.possessor) + ": " + event.getAccountName());
                    });
                }
            }
        });

        // The action icon is set only when the chat belongs to the signed-in account;
        // ZodiacUtils.isSingle picks between the two images.
        if(AppConfiguration.get().ACCOUNT_ID.longValue() == mChat.AccountID.longValue()){
            if(ZodiacUtils.isSingle(mChat)){
                actionView.setImageResource(R.mipmap.zodic_single);
            }else {
                actionView.setImageResource(R.mipmap.zodic_bread);
            }
        }
    }

    /**
     * Returns the card that carries this holder as its tag.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

    /**
     * Reports false and does nothing else; pause and release below are empty.
     */
    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }
}
