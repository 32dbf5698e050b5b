/*
 * Binds one Chat to a timeline row: a square theme image, the poster's face and name, elapsed
 * time, a duration, a title-plus-message description, distance, viewer count, price and a group
 * count. bindData redoes all view state on every call, because the holder is reused for other
 * chats. When setTileWidth has been called, bindData sizes the theme download to that width;
 * otherwise it uses the view's own layout size. The action label and color scheme depend on how
 * the chat's PageUrl ends and on whether the chat belongs to the current account, and bindData may
 * first rewrite that URL on the Chat object itself. Click listeners read the chat field at tap
 * time, so they act on the most recently bound chat.
 */
package com.garmeren.android.view.timeline;

import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ChatRedHolder extends BaseViewHolder<Chat> {
    private final static String TAG = "ChatFullHolder";

    /**
     * Last chat passed to bindData. Every click listener and onSingleClicked read it, so a row
     * must be bound before it is tapped.
     */
    public Chat chat;
    /**
     * Zero until setTileWidth is called. bindData treats zero or less as unset and falls back to
     * the theme view's layout size.
     */
    private int tileWidth;
    public ImageView headIconView;
    public TextView nameView;
    public ImageView themeView;
    public View themeLayout;
    public TextView descriptionView;
    public TextView timeView;
    public TextView durationView;
    public TextView actionView;
    public TextView distanceView;
    public TextView viewerView;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    private TextView priceAmountView;
    private ImageView priceIconView;
    private View groupLayout;
    private TextView groupItemCountView;
    public View actionLayout;
    private View moreView;

    /**
     * Looks up each child view once. The more-view listener is set here rather than in bindData
     * because it reads the chat field when tapped, so it stays valid across rebinds.
     */
    public ChatRedHolder(View v) {
        super(v);
        themeLayout = v.findViewById(R.id.theme_layout);
        actionLayout = v.findViewById(R.id.action_layout);
        moreView = v.findViewById(R.id.more_view);
        headIconView = (ImageView) v.findViewById(R.id.head_icon_view);
        nameView = (TextView) v.findViewById(R.id.user_name_view);
        timeView = (TextView) v.findViewById(R.id.time_view);
        durationView = (TextView) v.findViewById(R.id.duration_time_view);
        actionView = (TextView) v.findViewById(R.id.action_text_view);
        themeView = (ImageView) v.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) v.findViewById(R.id.description_view);
        // LinkMovementMethod lets clickable spans in the description text receive taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        distanceView = (TextView) v.findViewById(R.id.location_distance_view);
        viewerView = (TextView) v.findViewById(R.id.viewer_count_view);
        distanceIcon = (ImageView) v.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) v.findViewById(R.id.viewer_count_icon);
        priceAmountView = (TextView) v.findViewById(R.id.price_amount_view);
        priceIconView = (ImageView) v.findViewById(R.id.price_icon_view);

        groupLayout = v.findViewById(R.id.group_layout);
        groupItemCountView = (TextView) v.findViewById(R.id.group_item_count_view);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the base class's channel and the currently bound chat at tap time.
                ItemActivity.goActivity(moreView.getContext(),channel.ID,chat.ID);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A PageUrl ending in "-.m3u8" is rewritten to end in "-event.m3u8" once the time since
        // ModifyTime, by System.currentTimeMillis, exceeds Constant.FIVE_MINUTES. The change is
        // made on the Chat object itself, so the caller's copy changes too, and the action branch
        // below sees the new ending.
        if(!TextUtils.isEmpty(this.chat.PageUrl)
                && this.chat.PageUrl.endsWith("-.m3u8")
                && System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES){
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
        }
        String nameStub = Util.getShortName(chat.m_FirstName,chat.m_LastName);
        // A FileUrl is downloaded as the theme image only if it contains "sc" followed by the chat
        // ID; for ID 57 the URL must contain "sc57". Any other, empty or null FileUrl falls back
        // to a FaceLoader image built from the short name and a color keyed on the absolute
        // account id.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0 && chat.FileUrl.contains("sc"+chat.ID)) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            // Uses tileWidth for both sides when it is set, giving a square, or else the view's
            // layout width and height. Util.resize turns these into the size Picasso resizes to
            // before center-cropping.
            int[] size = Util.resize(tileWidth >0 ? tileWidth : themeView.getLayoutParams().width,
                    tileWidth >0 ? tileWidth : themeView.getLayoutParams().height);
            Picasso.with(themeView.getContext()).load(url).resize(size[0], size[1])
                    .centerCrop().into(themeView);
        } else {
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), nameStub,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    themeView.getLayoutParams().width, themeView);
        }

        // The head icon is optional in the layout, so it is loaded only when present.
        if (headIconView != null)
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), nameStub,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    headIconView.getLayoutParams().width, headIconView);

        this.nameView.setText(chat.getAccountName());
        // The time view is optional too; when present its text is the elapsed-time string followed
        // by the ago string, wrapped in parentheses.
        if(this.timeView !=null){
            this.timeView.setText("("+ DateUtil.getDateTimeAgo(this.timeView.getContext(),chat.ModifyTime) +
                    this.timeView.getContext().getResources().getString(R.string.ago)+")");
        }
        // The label is chosen by PageUrl ending, in this order: "-vod.m3u8", then "-event.m3u8",
        // then anything else. Each case also sets the matching viewer text color, viewer icon tint
        // and action background.
        if(!TextUtils.isEmpty(chat.PageUrl)){
            if(actionView != null){
                if(chat.PageUrl.endsWith("-vod.m3u8")){
                    // Math.abs lets a negative AccountID match the current account; for example,
                    // -42 matches ACCOUNT_ID 42.
                    if(Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID){
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_pink);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes 1 to the recorder when the chat carries "audio" extra
                                // info, else 0.
                                int audioOnly = ChatRedHolder.this.chat.hasExtraInfo("audio") ? 1 : 0;
                                // From Android M on, the recorder opens only when
                                // SystemUtil.requestRecordPermission returns true. Older versions
                                // open it directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (SystemUtil.requestRecordPermission(mActivity)) {
                                        HLSRecorderActivity.goActivity(mActivity, ChatRedHolder.this.chat.getFollowingId(),
                                                null, audioOnly, ChatRedHolder.this.chat.getId());
                                    }
                                }else{
                                    HLSRecorderActivity.goActivity(mActivity, ChatRedHolder.this.chat.getFollowingId(),
                                            null, audioOnly, ChatRedHolder.this.chat.getId());
                                }
                            }
                        });
                    }else{
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
                        // The listener must be cleared because the holder is reused. Otherwise a
                        // listener set for an earlier own-account chat would stay on this row.
                        actionView.setOnClickListener(null);
                    }
                }else if(chat.PageUrl.endsWith("-event.m3u8")){
                    if(Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID){
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.green_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.green_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_green);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // BroadcastFixer gets the bound chat. When ret is 1, its callback
                                // copies the returned PageUrl into the model only, so the label
                                // changes on the next bind, not at once.
                                new BroadcastFixer(actionView.getContext(), ChatRedHolder.this.chat, new ChatCallback() {
                                    @Override
                                    public void callback(Chat data, List<Comment> comments) {
                                        if(ret==1){
                                            ChatRedHolder.this.chat.PageUrl = data.PageUrl;
                                        }
                                    }
                                }).executeFix();
                            }
                        });
                    }else{
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
                        actionView.setOnClickListener(null);
                    }
                }else{
                    // A file in the cache directory named after the chat id, such as cache/57,
                    // enables the fix action for another account's chat as well.
                    File localFile = new File(FileUtil.getDirectory("cache"), this.chat.getId().toString());
                    if(Math.abs(chat.getAccountId())==AppConfiguration.get().ACCOUNT_ID || localFile.exists()){
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.green_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.green_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_green);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new BroadcastFixer(actionView.getContext(), ChatRedHolder.this.chat, new ChatCallback() {
                                    @Override
                                    public void callback(Chat data, List<Comment> comments) {
                                        if(ret==1){
                                            ChatRedHolder.this.chat.PageUrl = data.PageUrl;
                                        }
                                    }
                                }).executeFix();
                            }
                        });
                    }else{
                        // A chat that is neither the user's own nor cached gets the living label,
                        // the red scheme and no click action.
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_red));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_red));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_red);
                        actionView.setOnClickListener(null);
                    }
                }
                // Every PageUrl branch above leaves the action view visible. With no PageUrl it is
                // hidden below.
                actionView.setVisibility(View.VISIBLE);
            }
        }else{
            if(actionView != null){
                actionView.setVisibility(View.GONE);
            }
        }
        // The value passed is PhotoID times ten; PhotoID 6 passes 60 to DateUtil.getDurationTime.
        durationView.setText(DateUtil.getDurationTime(chat.PhotoID * 10));

        // Cleared first because the spans below are appended and the view is reused across binds.
        descriptionView.setText("");
        if (!TextUtils.isEmpty(chat.Title)) {
            descriptionView.append(Util.getColorSpan(itemView.getResources(), chat.Title,R.color.fore));
        }
        // A space is added only after a title, so a message shown on its own has no leading blank.
        if (!TextUtils.isEmpty(descriptionView.getText())) {
            descriptionView.append(" ");
        }
        if (!TextUtils.isEmpty(chat.Message)) {
            descriptionView.append(Util.getColorSpan(itemView.getResources(), chat.Message,R.color.foreLight));
        }
        // Distance runs from the lat/lng stored in AppConfiguration to the chat's Lat and Log. An
        // invalid location still shows the text, as the unknown-planet string, but hides the icon.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.GONE);
        }
        // default show  viewer count
        viewerView.setText("" + chat.ViewerCount);
        // The price views are optional. When present, they are shown only for CashPoints above
        // zero, as the price string, a colon and the number.
        if(priceAmountView != null && priceIconView != null){
            if(chat.CashPoints > 0){
                priceAmountView.setVisibility(View.VISIBLE);
                priceIconView.setVisibility(View.VISIBLE);
                priceAmountView.setText(itemView.getContext().getResources().getString(R.string.price)
                        +":"+chat.CashPoints);
            }else {
                priceAmountView.setVisibility(View.GONE);
                priceIconView.setVisibility(View.GONE);
            }
        }
        // In select mode, a tap posts a SelectItemEvent carrying the bound chat and finishes
        // mActivity. Otherwise setOnMultiClick handles taps on the row.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatRedHolder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a profile only for other accounts; tapping the current account's own
                    // icon does nothing.
                    if (Math.abs(ChatRedHolder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(ChatRedHolder.this.chat.AccountID));
                    }
                }
            });
        }
        // The group badge needs at least two related items; a null list or a single item hides it.
        if(chat.relationItems != null && chat.relationItems.size()>1){
            groupLayout.setVisibility(View.VISIBLE);
            groupItemCountView.setText(""+chat.relationItems.size());
        }else{
            groupLayout.setVisibility(View.GONE);
        }

        // Runs last, so "file" extra info hides the whole action block whatever label was chosen
        // above.
        if(chat.hasExtraInfo("file")){
            actionLayout.setVisibility(View.GONE);
        }else{
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;
        themeLayout.getLayoutParams().width = tileWidth;
        themeLayout.getLayoutParams().height = tileWidth;
    }

    /**
     * A single tap hands the bound chat to the base class's forChat.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    /**
     * A double tap calls forChatList instead.
     */
    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
