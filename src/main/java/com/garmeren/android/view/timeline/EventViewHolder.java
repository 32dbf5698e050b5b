/*
 * Binds one Event to a timeline tile, laying out and filling it according to the style code given
 * at construction. setTileWidth sizes the tile and its icon, and bindData then fills the name,
 * description, icon and counters. When the icon has no fixed size, bindData falls back to the
 * width stored by setTileWidth, so a bind before any setTileWidth call gets a width of 0. Monster
 * entries, StartUp 83 entries and group checks load data asynchronously; the monster and group
 * results reach the views through mActivity.runOnUiThread. A tile click posts a Poollive bus
 * event, returns a style selection, or opens the event.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.team.DeleteTeamEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventViewHolder extends BaseViewHolder<Event> {
    private Event event;
    private TextView nameView;
    private ImageView iconView;
    private View maskView;
    private View seperatorView;
    private TextView moreView;
    /**
     * Layout style code fixed at construction; setTileWidth, the name background and the choice of
     * image URL in bindData all branch on it.
     */
    private int style;
    /**
     * Tile width from the last setTileWidth call, used by bindData when the icon's layout params
     * give no positive size; 0 until setTileWidth runs.
     */
    private int width;
    private final TextView tvCount;
    private ImageView imgOK;


    public EventViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.text);
        maskView = itemView.findViewById(R.id.mask_view);
        seperatorView = itemView.findViewById(R.id.separator);
        moreView = itemView.findViewById(R.id.tv_more);
        tvCount = itemView.findViewById(R.id.tv_count);
        imgOK = itemView.findViewById(R.id.img_ok);
        View event_title_horizontal_layout = itemView.findViewById(R.id.event_title_horizontal_layout);
        // Home style 302 gives the title row 20px margins on each side, through fresh wrap-content
        // RelativeLayout params, and a white rounded background; every other home style gets the
        // light backdrop color.
        if (AppConfiguration.get().homeStyle==302){
            if (AppConfiguration.get().homeStyle==302){
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(20,20,20,20);
                itemView.findViewById(R.id.event_title_horizontal_layout).setLayoutParams(lp);
            }
            if (event_title_horizontal_layout!=null)event_title_horizontal_layout.setBackgroundResource(R.drawable.rounder_corners_rectangle_white);
        }else{
            if (event_title_horizontal_layout!=null)event_title_horizontal_layout.setBackgroundResource(R.color.backLight);
        }
    }

    @Override
    public void bindData(final Event ev) {
        event = ev;
        // ID 0 is a fixed "new friends" entry with a bundled icon; it skips all loading below but
        // still gets the click listener.
        if(event.ID==0){
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        }
        else {
            int width;
            int height;
            // WRAP_CONTENT and MATCH_PARENT are negative constants, so only an explicit pixel size
            // is kept and anything else falls back to the stored tile width, for both width and
            // height.
            if (iconView.getLayoutParams().width>0)
                width = iconView.getLayoutParams().width;
            else
                width = this.width;
            if (iconView.getLayoutParams().height>0)
                height = iconView.getLayoutParams().height;
            else
                height = this.width;

            // The color is derived from the event ID, so the same event gets the same name
            // background on every bind.
            if (style == -1){
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }
            // The original event is fetched by OriginalID, and on ret 1 updataforJfy decides on
            // the UI thread whether the OK image shows for this monster entry.
            if (ev.isMonster()){
                EventProxy.getInstance().getEvent(ev.OriginalID, true, new EventCallback() {
                    @Override
                    public void callback(Event sevent) {
                        if (ret==1&&mActivity!=null) mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updataforJfy(sevent,ev);
                            }
                        });
                    }
                });
                if (imgOK!=null)
                    imgOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the field rather than ev, so the like goes to whichever event
                            // is bound when the click happens.
                            likeIt(event);
                        }
                    });
            }
            // Cleared first so a recycled tile never shows the previous event's count while the
            // chain lookup is still pending.
            if (tvCount != null) tvCount.setText("");
            if (event.StartUp==83){
                if (event.hasTransferInfo("onChain")){
                    // The tag records which lookup the tile is waiting for, e.g. onChain "abc"
                    // with Radius 5 and Rank 2 gives "abc5,2"; the callback rebuilds the same key
                    // from the bound event to compare.
                    tvCount.setTag(event.getTransferInfo("onChain")+event.Radius+","+event.Rank);
                    // Reads the key stored under "_user_pvk" plus the account ID in the per-app
                    // "eos_keys_" storage; an empty string is passed on when nothing is stored.
                    String pvk = PersistStorage.getStorage("eos_keys_"+ AppConfiguration.get().APP).getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID,"");
                    ChainUtil.getList(AppConfiguration.get().EOS_ACCOUNT_NAME, null, pvk, event.getTransferInfo("onChain"), event.StartUp,event.Radius,event.Rank,event.hasTransferInfo("onChainStyle")?event.getTransferInfo("onChainStyle"):"", true, "60", "0",999, new ChainListCallback() {
                        @Override
                        public void callback(boolean succ, List<Chat> list) {
                            // ignore results that arrive after the holder was rebound to another event
                            if (succ&&tvCount.getTag().toString().equals(event.getTransferInfo("onChain")+event.Radius+","+event.Rank)){
                                // The count is the number of messages returned, and stays blank
                                // for an empty list.
                                if (list.size()>0)
                                    tvCount.setText(String.valueOf(list.size()));
                                else
                                tvCount.setText("");
                            }
                        }
                    });
                }
            }


            // Falls back to the account name when DeviceName is empty.
            nameView.setText(TextUtils.isEmpty(event.DeviceName) ? event.getAccountName() : event.DeviceName);
            // The description line stays as it is in the "poollive" app.
            if (moreView != null &&!"poollive".equals(AppConfiguration.get().APP))
                moreView.setText(event.Description);
            // The face is keyed on the absolute account ID, which also picks its background color,
            // so an ID and its negation get the same face and color.
            if (event.isUserProfile()){
                // The placeholder face uses the first character of DeviceName+FirstName, or "A"
                // when both are empty strings.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), TextUtils.isEmpty(event.DeviceName+event.FirstName) ? "A" : (event.DeviceName+event.FirstName).substring(0,1), Util.getBackgroundColor(Math.abs(event.AccountID)), width, iconView);
                iconView.setVisibility(View.VISIBLE);
            }else {
                String url;
                // Styles 1, 2, 20 and -2 always use the host photo, -1 and 0 always use the cover,
                // and any other style prefers the cover and falls back to the host photo when the
                // cover is empty.
                switch (style) {
                    case 1:
                    case 2:
                    case 20:
                    case -2:
                        url = event.HostPhotoUrl;
                        break;
                    case -1:
                    case 0:
                        url = event.CoverUrl;
                        break;
                    default:
                        if (!TextUtils.isEmpty(event.CoverUrl))
                            url = event.CoverUrl;
                        else
                            url = event.HostPhotoUrl;
                        break;
                }

                // The URL is signed through TransferMgr before loading, and the image is scaled
                // inside the width and height worked out above.
                if (!TextUtils.isEmpty(url)) {
                    Picasso.with(iconView.getContext())
                            .load(TransferMgr.signUrl(url))
                            .centerInside()
                            .resize(width, height)
                            .into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    // With no URL, rounded icons get a letter face, e.g. DeviceName "Bo" and
                    // FirstName "" give "B"; its color is random, so it can change on each rebind,
                    // and non-rounded icons are hidden.
                    if (iconView instanceof RoundedImageView) {
                        iconView.setVisibility(View.VISIBLE);
                        String name=event.DeviceName+event.FirstName;
                        Bitmap bf = Util.drawDefaultFace(TextUtils.isEmpty(name) ? "A" : name.substring(0, 1),Util.getRandomColor());
                        iconView.setImageBitmap(bf);
                    } else
                        iconView.setVisibility(View.GONE);
                }
            }
        }
        // In the "poollive" app, event ID 1750259 posts PoolliveEvent(1); otherwise select mode
        // posts the event as the chosen style and closes the activity, and the default opens the
        // event screen.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("poollive".equals(AppConfiguration.get().APP)&&event.ID==1750259) {
                    EventBus.getBus().post(new PoolliveEvent(1));
                }else if(isSelectFunction()){
                    EventBus.getBus().post(new SelectStyleEvent(ev));
                    mActivity.finish();
                }else{
                    ActivityHelper.goEvent(mActivity, event);
                }
            }
        };
        itemView.setOnClickListener(clickListener);
    }

    /**
     * Sets tile and icon sizes from the width by style, in integer pixels; for width 440: style -1
     * gives height 180 (440*9/22), 0 gives 247 (440*9/16), 4 gives 586 (440*4/3), 16 gives 146
     * (440/3), and 1, 15 and 17 give a 440 square.
     */
    @Override
    public void setTileWidth(int width) {
        itemView.getLayoutParams().width = width;
        // Stored before any early return, so style -2, which then stretches to its parent, still
        // leaves bindData a fallback width.
        this.width = width;
        if (style == -2) {
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            return;
        }
        if (style == -1){
            itemView.getLayoutParams().height = width*9/22;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width*9/22;
            return;
        }
        if (style == 1||
                style == 17||
                style == 15) {
            itemView.getLayoutParams().height = width;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width;
            // Style 1 gets a random background, while 15 and 17 force the name visible.
            if (style == 1)
                itemView.setBackgroundColor(Util.getRandomColor());
            else
                nameView.setVisibility(View.VISIBLE);
            return;
        }
        if (style == 2||style==20){
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(Color.WHITE);

            return;
        }
        if (style == 0) {
            itemView.getLayoutParams().height = width*9/16;
            itemView.setBackgroundColor(Util.getRandomColor());
            return;
        }
        if (style == 4) {
            itemView.getLayoutParams().height = width*4/3;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width*4/3;
            itemView.setBackgroundColor(Util.getRandomColor());
            return;
        }
        if (style == 16) {
            if (maskView != null) {
                maskView.getLayoutParams().height = width / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width / 3;
            itemView.getLayoutParams().height = width / 3;

            itemView.setBackgroundColor(Util.getRandomColor());
            return;
        }
        // Any unlisted style hides the name and shows a 16:9 icon filling the tile.
        nameView.setVisibility(View.GONE);
        iconView.getLayoutParams().width = width;
        iconView.getLayoutParams().height = width*9/16;
        itemView.getLayoutParams().height = width*9/16;
    }

    /**
     * Acts only for WeekendFlag 0 or 12 on the monster entry, and any other flag leaves the OK
     * image as it was. Flag 12 hides it. Flag 0 shows it when the fetched event has JFY info and
     * either belongs to this account (absolute ID) or isInGroup returns ret 1 for its iGroup;
     * otherwise it is hidden.
     */
    private void updataforJfy(Event fetched, Event monster){
        if (imgOK == null) return;
        if(monster.WeekendFlag==0){
            if (fetched.hasTransferInfo("JFY")){
                if (Math.abs(fetched.AccountID)==AppConfiguration.get().ACCOUNT_ID){
                    imgOK.setVisibility(View.VISIBLE);
                }else if(fetched.hasTransferInfo("iGroup")){
                    // iGroup must hold a decimal number, as Long.parseLong throws
                    // NumberFormatException otherwise; a ret other than 1 leaves the image
                    // unchanged.
                    ActivityHelper.isInGroup(mActivity, Long.parseLong(fetched.getTransferInfo("iGroup")), new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret==1)imgOK.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    });
                }else{
                    imgOK.setVisibility(View.GONE);
                }
            }else{
                imgOK.setVisibility(View.GONE);
            }

        }else if(monster.WeekendFlag==12){
            imgOK.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the fixed message "Like it." with the event ID passed as both of the first two
     * arguments; the UI-thread callback does nothing, so the tile gives no visible response.
     */
    private void likeIt(final Event event) {
        List<NameValue> parameters = NameValue.list();
        parameters.add(new NameValue("message", "Like it."));
        CommentProxy.getInstance().sendComment(event.ID, event.ID, 1, 2, parameters, new CommentCallback() {
            @Override
            public void callback(Comment object) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * On ret 1 the deletion is announced as DeleteTeamEvent on the bus, on the UI thread.
     */
    private void delIt(final Event event) {
        EventProxy.getInstance().deleteEvent(event.ID, new BaseCallback() {

            @Override
            public void callback() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            EventBus.getBus().post(new DeleteTeamEvent(event));
                        }
                    }
                });
            }
        });
    }

}
