/*
 * Binds one zodiac record as a horizontal list row: owner face, title, generation or rare-value
 * text, points, a background colour taken from its gene and a composed image. A record of Type 11
 * is first replaced by the record its ReferenceID points to, fetched asynchronously; other records
 * are drawn straight away by bindChat. In select mode a tap posts the record on the event bus and
 * closes the activity. Otherwise single clicks go to forChat with the record stored by bindData.
 */
package com.garmeren.module.zodiac;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;

import java.text.DecimalFormat;

public class ChatZodiacHorizontalHolder extends BaseViewHolder<Chat> {

    private static final String TAG = "ChatPeriscopeHolder";
    private ImageView imageView,ownerImageView,actionView;
    private TextView titleView,infoView,ownerNameView;
    private RelativeLayout imageLayout;
    public Chat chat;
    private int tileWidth;
    public Event event;

    public ChatZodiacHorizontalHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        infoView = (TextView) itemView.findViewById(R.id.info_view);
        ownerImageView = (ImageView) itemView.findViewById(R.id.owner_image_view);
        ownerNameView = (TextView) itemView.findViewById(R.id.owner_name_view);
        imageLayout = (RelativeLayout) itemView.findViewById(R.id.image_layout);
        actionView=(ImageView) itemView.findViewById(R.id.action_view);
    }

    @Override
    public void bindData(Chat chat) {
        // For a Type 11 record this field keeps the referring record, not the fetched one, so
        // onSingleClicked passes the referring record.
        this.chat = chat;
        if (this.chat.Type == 11) {
            // The true argument is passed through to getChat, and the callback hands the bound
            // record to the base callback before checking ret.
            ChatProxy.getInstance().getChat(this.chat.ReferenceID, true, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    super.callback(ChatZodiacHorizontalHolder.this.chat);
                    if (ret == 1 && chat != null) {
                        mActivity.runOnUiThread(() -> bindChat(chat));
                    }
                }
            });
        } else {
            bindChat(this.chat);
        }
    }

    private void bindChat(Chat chat) {

        // The absolute value of AccountID is passed here and to the profile lookup below, while
        // the colour uses the signed id.
        FaceLoader.load(mActivity, Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), ownerImageView.getLayoutParams().width, ownerImageView);

        titleView.setText(chat.Title);
        if (System.currentTimeMillis() - chat.TakenTime < Constant.TIME_ONE_DAY * 7) {
            titleView.append("\uD83C\uDF80");
        }
        titleView.append(" #" + chat.ID);
        // A freeClaimType of 24 switches the label to rare value and also leaves actionView
        // untouched at the end of this method.
        if (AppConfiguration.get().freeClaimType == 24){
            infoView.setText(mActivity.getResources().getString(R.string.rare_value) + " ");
        }
        else {
            infoView.setText(mActivity.getResources().getString(R.string.generation)+" ");
        }
        infoView.append(new DecimalFormat("0").format(chat.Radius));
        infoView.append(" . \uD83C\uDFF7");
        infoView.append(""+chat.Points);
        if (isSelectFunction()) {
            // In select mode a tap hands the record to listeners of SelectItemEvent and closes the
            // screen, so no multi-click handling is set.
            itemView.setOnClickListener(v -> {
                EventBus.getBus().post(new SelectItemEvent(chat));
                mActivity.finish();
            });
        } else {
            setOnMultiClick(itemView);
        }

        // The fourth gene character is read as one hex digit, so a gene starting 12a9 gives 9 and
        // one starting 12af gives 15; a gene shorter than four characters, or a non-hex digit,
        // throws.
        String gene = "" + chat.getExtraInfo("gene").charAt(3);
        imageLayout.setBackgroundColor(ImageUtil.getZodiacBgColor(chat.SubType, Integer.valueOf(gene, 16)));
        Bitmap bm = ImageUtil.composeZodiac(mActivity, chat.SubType, (chat.Radius.doubleValue()==0), chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"),true);
        imageView.setImageBitmap(bm);

        // When no name is stored, the profile is fetched, its names are written into the record
        // and the view is updated on the UI thread, unless the activity was destroyed.
        if (!TextUtils.isEmpty(chat.getAccountName())) {
            ownerNameView.setText(chat.getAccountName());
        } else {
            UserProxy.getInstance().getProfile(Math.abs(chat.AccountID), new EventCallback() {
                @Override
                public void callback(Event item) {
                    if (ret == 1 && item != null) {
                        if(!mActivity.isDestroyed()) {
                            mActivity.runOnUiThread(()->{
                                chat.m_FirstName = item.FirstName;
                                chat.m_LastName = item.LastName;
                                ownerNameView.setText(chat.getAccountName());
                            });
                        }
                    }
                }
            });
        }
        if(AppConfiguration.get().freeClaimType != 24){
            actionView.setVisibility(View.VISIBLE);
            if(ZodiacUtils.isSingle(chat)){
                actionView.setImageResource(R.mipmap.zodic_single);
            }
            else actionView.setImageResource(R.mipmap.zodic_bread);
        }
    }

    @Override
    public void setTileWidth(int width) {
        tileWidth = width;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {

    }
}
