/*
 * Shows a special's detail screen: a header row and the special's comments in a RecyclerView, with
 * a post button for the special's host and a pay-for-a-year button for everyone else. Intent
 * extras set the ids once in onCreate. loadMore then fills the shared comments list and scans the
 * event's comments for a type 34 entry from the current account, which sets mTime and
 * hasOfferYear. Those two fields decide which dialog the pay button opens, and a successful
 * payment posts a type 34 comment and sets them directly. Photo comments are uploaded in
 * onActivityResult, and the resulting URL is kept as commentIcon's tag for the send button to
 * read.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemSpecialCommentHolder;
import com.garmeren.android.view.item.ItemSpecialTopHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpecialDetailActivity extends DefaultActivity {
    private String coverUrl;
    private long specialId;
    private long host;
    private String detail;
    private RecyclerView listView;
    private CommentAdapter listAdapter;
    /**
     * Backing list for CommentAdapter. Index 0 holds the placeholder Comment that renders as the
     * header, and every later index holds a comment.
     */
    List<Entry> comments = new ArrayList<>();
    private ImageView commentIcon;
    private TextView postImage;
    /**
     * Holds whichever dialog was shown last, either the photo comment dialog or the membership
     * dialog. The send callback dismisses whatever it holds at that moment.
     */
    private AlertDialog dialog;

    private TextView tvPayYear;

    private long eventId;

    /**
     * Creation time of the current account's type 34 comment on the event. It is set by loadMore
     * or after a payment, and showLeaguerDialog reads it, so it must be non-null before that
     * dialog opens.
     */
    private Long mTime;
    /**
     * True once a type 34 comment from this account is found or posted. It switches the pay button
     * from the payment dialog to the membership dialog.
     */
    private boolean hasOfferYear = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.detail));
        setContentView(R.layout.activity_special_detail);
        // Registers for CommentDataRefreshEvent delivery. It is paired with the unregister call in
        // onDestroy.
        EventBus.getBus().register(this);
        Intent intent = getIntent();
        coverUrl = intent.getStringExtra("url");
        specialId = intent.getLongExtra("id", 0);
        host = intent.getLongExtra("host", 0);
        detail = intent.getStringExtra("detail");
        // The fid extra names the event whose comments carry the type 34 payment records. It is
        // separate from specialId, which keys the special's own comments.
        eventId = intent.getLongExtra("fid", 0);
        init();
    }
    private void init(){
        listView = findViewById(R.id.rcy_list);
        postImage = findViewById(R.id.post_image);
        tvPayYear = findViewById(R.id.tv_pay_year);

        // The two buttons are mutually exclusive. When host equals the signed-in account, only the
        // post button shows; otherwise only the pay button shows.
        postImage.setVisibility(host == AppConfiguration.get().ACCOUNT_ID ? View.VISIBLE : View.GONE);
        tvPayYear.setVisibility(host != AppConfiguration.get().ACCOUNT_ID ? View.VISIBLE : View.GONE);

        listAdapter = new CommentAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerDecoration(this));
        listView.setAdapter(listAdapter);

        // An empty Comment is added first so that position 0 exists for the header holder. Every
        // later insert depends on this slot being present.
        Comment comment = new Comment();
        listAdapter.appendData(comment);
        // A missing id extra defaults to 0, which skips loading and leaves only the header row.
        if(specialId > 0)
            this.loadMore(null,true);

        tvPayYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasOfferYear stays false until the event scan or a payment sets it, so a tap
                // before loadMore's second callback always opens the payment dialog.
                if(hasOfferYear){
                    showLeaguerDialog();
                }else{
                    showPayDialog();
                }
            }
        });
        postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog view is inflated afresh on every tap, and commentIcon is reassigned
                // to it. The upload callback in onActivityResult therefore updates the icon of the
                // most recently opened dialog.
                View view = LayoutInflater.from(SpecialDetailActivity.this).inflate(R.layout.special_more_dialog,null);
                commentIcon = view.findViewById(R.id.comment_icon_btn);
                final TextView sendComment = view.findViewById(R.id.send_comment);
                commentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PickPhotoActivity.pickPhoto(SpecialDetailActivity.this, 1);
                    }
                });
                sendComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is only set after a successful upload. Without one, the send
                        // button shows a snackbar and no request is made.
                        if(commentIcon.getTag() != null){
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("pageurl", commentIcon.getTag().toString().trim()));
                            list.add(new NameValue("photoid", 0));
                            list.add(new NameValue("message", "comment"));
                            // The special id is passed in both id positions, with type 58 and the
                            // uploaded URL as pageurl.
                            CommentProxy.getInstance().sendComment(specialId,specialId,1,58,list,new CommentCallback(){
                                @Override
                                public void callback(final Comment entry) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // ret is read from the callback object, and only the
                                            // value 1 counts as success. On success the comment is
                                            // cached, inserted right after the header, and the
                                            // dialog is closed.
                                            if (ret == 1){
                                                CommentProxy.getInstance().cacheComment(specialId,specialId, 6,0,entry);
                                                listAdapter.appendData(entry);
                                                listAdapter.notifyDataSetChanged();
                                                dialog.dismiss();
                                            }else {
                                                Snackbar.make(commentIcon,R.string.tip_send_failed,Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }else {
                            Snackbar.make(commentIcon,R.string.info7,Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SpecialDetailActivity.this,R.style.GarmerenDialog);
                dialogBuilder.setView(view);
                dialogBuilder.create();
                dialog = dialogBuilder.show();
            }
        });
    }

    /**
     * Derives the membership period from mTime. The start is mTime itself; the stop is the same
     * month, day and time one year later; the remaining days are 365 minus the whole days elapsed.
     */
    private void showLeaguerDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.leaguer_dialog_view,null);
        TextView startTime = view.findViewById(R.id.tv_start_time);
        TextView stopTime = view.findViewById(R.id.tv_stop_time);
        TextView stopDay = view.findViewById(R.id.tv_stop_day);

        startTime.setText(DateUtil.formatTime(mTime,"yyyy/MM/dd HH:mm"));

        String timeYear = DateUtil.formatTime(mTime,"yyyy");
        String timeDay = DateUtil.formatTime(mTime,"MM/dd HH:mm");
        // Integer division by 86,400,000 ms truncates to whole days. For example, a payment made
        // 40.7 days ago gives 40, and the dialog shows 325 days left.
        long futureTime = (System.currentTimeMillis() - mTime)/(1000*3600*24);
        // Only the year field is incremented. For a start year Y, the stop text is Y+1 followed by
        // the original MM/dd HH:mm.
        stopTime.setText((Long.parseLong(timeYear)+1)+"/"+timeDay);
        stopDay.setText(getString(R.string.day,(365-futureTime)+""));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SpecialDetailActivity.this,R.style.GarmerenDialog);
        dialogBuilder.setView(view);
        dialogBuilder.create();
        dialog = dialogBuilder.show();

    }
    /**
     * Issues two independent requests whose callbacks may arrive in either order. The first
     * appends the special's comments after the header. The second scans the event's comments for
     * the payment record.
     */
    private void loadMore(Long takenTime,boolean read){
        // takenTime and read are passed through unchanged. init calls this with null and true.
        CommentProxy.getInstance().getList(specialId,specialId, 1, takenTime, read, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> all) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.appendData(all);
                    }
                });
            }
        });
        // This request always uses a null takenTime and read true, whatever arguments loadMore
        // received.
        CommentProxy.getInstance().getList(eventId, eventId, 1, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> all) {
                if(ret == 1) {
                    // The loop stops at the first matching comment. Its time becomes mTime, and
                    // the button later shows account info instead of the pay label.
                    for (int i = 0; i < all.size(); i++) {
                        String timeYear = DateUtil.formatTime(all.get(i).getTime(), "yyyy");
                        String timeDay = DateUtil.formatTime(all.get(i).getTime(), "MM-dd HH:mm:ss");
                        String onYearAfter = Long.parseLong(timeYear) + 1 + timeDay;
                        String nowTime = DateUtil.formatTime(all.get(i).getTime(), "yyyy-MM-dd HH:mm:ss");

                        // Type 34 is the type the payment flow posts in showPayDialog. The account
                        // id is compared by absolute value, so a negated id stored on the comment
                        // still matches the signed-in account.
                        if(all.get(i).CommentType == 34 && (Math.abs(all.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID) && !nowTime.equals(onYearAfter)){
                            mTime = all.get(i).getTime();
                            hasOfferYear = true;
                            break;
                        }
                    }
                    // The button is updated on the UI thread whether or not a match was found, and
                    // it is turned red in both cases.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvPayYear.setText(hasOfferYear ? R.string.account_info : R.string.pay_year);
                            tvPayYear.setBackgroundColor(Color.RED);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a failed payment screen returns early, so neither case reaches the
        // switch below.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 2:
                // Request code 2 handles the photo picker result. The first returned path is
                // uploaded under an object key that includes the account id, specialId and the
                // current milliseconds.
                String[] paths = data.getStringArrayExtra("photos");

                // An empty result, or a dialog that was never opened (commentIcon still null),
                // skips the upload.
                if (paths.length > 0&&commentIcon!=null) {
                    String path = paths[0];
                    // For account 7, special 12 and time T, the key is flash/7/sc12-T.jpg, so
                    // repeated uploads get distinct keys.
                    final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + specialId + "-" + System.currentTimeMillis() + ".jpg";
                    TransferMgr transfer = new TransferMgr(this);

                        transfer.upload(key,path, new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long transferId, String localPath, String objectKey) {
                                File file = new File(localPath);
                                // The local file is removed once it has been uploaded.
                                if (file.exists())
                                    file.delete();
                                // The public URL is built from the transfer domain and the object
                                // key. Storing it as the tag is what lets the send button proceed.
                                final String url = "http://" + TransferConfig.get().getS3Domain() + "/" + objectKey;
                                commentIcon.setTag(url);
                                Picasso.with(SpecialDetailActivity.this).load(url)
                                        .resize(commentIcon.getLayoutParams().width, commentIcon.getLayoutParams().height)
                                        .centerCrop().into(commentIcon);
                            }

                            @Override
                            public void onFailure(Long transferId) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(commentIcon,"please choose again...",Snackbar.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });
                }
                break;
            case 22:
                // Request code 22 is forwarded to the PayProxy created by the most recent pay tap,
                // if there is one.
                if (null != payProxy)
                    payProxy.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Price in hundredths of the currency unit, filled in from the event's Payment field. It keeps
     * its previous value, initially 0, when that field is empty.
     */
    private long cash;
    private PayProxy payProxy;
    /**
     * Builds the payment sheet, fetches the event price into cash in the background, and wires the
     * pay button. A successful charge is recorded by posting a type 34 comment to the event.
     */
    private void showPayDialog() {
        View dialogV = LayoutInflater.from(this).inflate(R.layout.pay_dialog_view, null);
        final Dialog payDialog = new Dialog(this, R.style.dialog_background);
        ImageView closeImg = (ImageView)dialogV.findViewById(R.id.iv_close);
        TextView enterContinue = (TextView)dialogV.findViewById(R.id.tv_enter_pay);
        final TextView payMuch = dialogV.findViewById(R.id.match_pay_much);
        TextView matchTitle = (TextView)dialogV.findViewById(R.id.tv_match_title);

        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if(ret == 1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!TextUtils.isEmpty(event.getTransferInfo("Payment"))){
                                // The price string is scaled to hundredths and truncated. For
                                // example, "12.5" becomes 1250.0, and cash becomes 1250.
                                double payCash = Double.valueOf(event.getTransferInfo("Payment"))*100;
                                cash = (int)payCash;
                                payMuch.setText(event.getTransferInfo("Payment").isEmpty()? "免费":event.getTransferInfo("Payment"));
                            }
                        }
                    });
                }
            }
        });
        matchTitle.setText(getString(R.string.recharge_match));
        payDialog.setContentView(dialogV,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = payDialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        // The window spans the full width, with its y offset set to the display height, and it
        // uses the dialog animation style.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = getWindowManager().getDefaultDisplay().getHeight();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        payDialog.onWindowAttributesChanged(layoutParams);

        // Tapping outside or on the close icon dismisses the sheet without paying.
        payDialog.setCanceledOnTouchOutside(true);
        payDialog.show();
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payDialog.dismiss();
            }
        });
        enterContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayEntry entry = new PayEntry();
                entry.currency = "USD";
                entry.description = SpecialDetailActivity.this.getString(R.string.buymatch);

                // The order id combines the account id with the current milliseconds, so taps at
                // different times produce different ids.
                entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
                // Converts back from hundredths. For example, a cash of 1250 gives an amount of
                // 12.5, charged in USD.
                entry.amount = (float) cash / 100;
                entry.productID = "temporder";
                payProxy = new PayProxy();
                payProxy.pay(0, SpecialDetailActivity.this, entry, new PayCallback() {
                    @Override
                    public void payCallback(int ret, String errMsg, Bundle extra) {
                        if (ret == 1) {
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("message", "offer it."));
                            // The amount paid in hundredths travels in the photoid field of the
                            // payment comment.
                            list.add(new NameValue("photoid", cash));
                            // This type 34 comment is the record that loadMore later finds to
                            // restore hasOfferYear. After it is accepted, mTime comes from the
                            // returned comment.
                            CommentProxy.getInstance().sendComment(eventId, eventId, 1, 34, list, new CommentCallback() {
                                @Override
                                public void callback(final Comment entry) {
                                    if (ret == 1)
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                payDialog.dismiss();
                                                mTime = entry.getTime();
                                                hasOfferYear = true;
                                                tvPayYear.setText(getString(R.string.account_info));
                                                Toast.makeText(SpecialDetailActivity.this, getString(R.string.tip_pay_success), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                }
                            });

                        }else {
                            Snackbar.make(enterContinue,errMsg,Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
                // The sheet is dismissed as soon as payment starts, before the pay callback
                // arrives.
                payDialog.dismiss();

            }
        });

    }
    /**
     * Renders the comments list with two view types: the header at position 0 and comment rows
     * everywhere else.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder>
    {

        private static final int ITEMVIEWTYPE_DETAIL_CONTENT = 8;
        private static final int ITEMVIEWTYPE_DETAIL_TOP = 1;
        /**
         * 插入到头部项（位置0）之后，列表为空时直接追加。
         * @param obj
         */
        public void appendData(Entry obj) {
            // A single entry goes to index 1, right after the header, so the newest comment shows
            // first. It is only appended at the end when the list is empty.
            if (comments.size() >= 1) {
                comments.add(1, obj);
            } else {
                comments.add(obj);
            }
            notifyDataSetChanged();
        }
        /**
         * 追加集合
         *
         * @param list void
         */
        public void appendData(List<Comment> list) {
            // A list is appended after the existing entries, keeping the order it arrived in.
            comments.addAll(list);
            notifyDataSetChanged();
        }

        void deleteData(Entry entry) {
            if (comments.size() > 0) {
                // Removal uses the entry's equals method. An entry that is not in the list leaves
                // it unchanged.
                comments.remove(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Reads the second-to-last entry and returns its taken time when that entry is a Comment.
         * It returns null for an empty list or a non-Comment entry.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry e = comments.get(comments.size() -  2);//-1到底
                if (e instanceof Comment)
                    return e.getTakenTime();
            }
            return null;
        }


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two view types from getItemViewType are handled. Both holders receive the
            // adapter and the activity.
            BaseViewHolder holder = null;
            switch(viewType){
                case ITEMVIEWTYPE_DETAIL_CONTENT:
                    holder = new ItemSpecialCommentHolder(LayoutInflater.from(SpecialDetailActivity.this).inflate(R.layout.item_special_comment,parent,false));
                    break;
                case ITEMVIEWTYPE_DETAIL_TOP:
                    // The header holder receives the cover URL, detail text and specialId that
                    // onCreate read from the intent.
                    holder = new ItemSpecialTopHolder(LayoutInflater.from(SpecialDetailActivity.this).inflate(R.layout.special_top_head,parent,false),coverUrl,detail,specialId,SpecialDetailActivity.this);
                    break;
                default:
                    break;
            }
            if (null != holder) {
                holder.setAdapter(listAdapter);
                holder.setActivity(SpecialDetailActivity.this);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Every holder is bound with the Entry at its position, and the header placeholder is
            // bound the same way.
            Entry entry = comments.get(position);
            ((BaseViewHolder<Entry>)holder).bindData(entry);

        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the position: 0 maps to the header type, and anything
            // else to the comment type.
            if(position == 0){
                return ITEMVIEWTYPE_DETAIL_TOP;
            }else {
                return ITEMVIEWTYPE_DETAIL_CONTENT;
            }
        }
    }

    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent e)
    {
        // Added comments go through the single-entry appendData and land right after the header.
        // Any other event removes the comment.
        if(e.add){
            listAdapter.appendData(e.comment);
            listAdapter.notifyDataSetChanged();
        }else
            listAdapter.deleteData(e.comment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this call, the bus would keep delivering refresh events to a destroyed activity.
        EventBus.getBus().unregister(this);
    }
}
