/*
 * Shows one match entry with its comment list, and lets a viewer buy access to that match or to a
 * yearly package. The backing list `comments` holds the match entry first, then comments of type
 * 58, then a footer marker. onViewCreated calls loadUserInfo. loadUserInfo scans the followed
 * item's comments for the viewer's type-34 offer comment to set hasOfferYear, then calls loadMore.
 * loadMore loads this entry's comments, sets hasOffer and labels the pay buttons. Purchases go
 * from showPayDialog to goPay, or straight to sendComment when the price is zero; the type-34
 * comment that sendComment posts flips the flags. The entry's owner instead gets a button for
 * posting photo comments, where the uploaded photo's URL is kept as the icon's tag.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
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
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemMatchCommentHolder;
import com.garmeren.android.view.item.ItemMatchViewHolder;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mItem, savedInstanceState, tileWidth and headViewholder are inherited from BaseItemFragment. The
 * fragment is registered on the event bus in onCreate and unregistered in onDestroy, so
 * RefreshCommentDataList receives comment events only between those calls.
 */
public class MatchItemFragment extends BaseItemFragment {
    private static final String TAG = "MatchItemFragment";
    private RecyclerView listView;
    private ImageView commentIcon;
    private CommentAdapter listAdapter;
    /**
     * Position 0 is the match entry and the last element is footObject, with comments in between;
     * both appendData methods remove and re-add the footer so it stays last.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * Marker entry for the footer row; its contentView is the FootView content that JustViewHolder
     * wraps.
     */
    public FootObject footObject = new FootObject();
    private FootView footView;
    private CardView commentButton;
    private TextView payOne, payYear;
    /**
     * Price in cents for the pending purchase. It is null while the yearly price is loading or
     * when none was found, and the confirm button then ignores taps.
     */
    private Integer cash;
    /**
     * Last AlertDialog shown (comment or membership); the comment send callback dismisses it on
     * success.
     */
    private AlertDialog dialog;
    private View bottomView;
    /**
     * Set once the viewer's type-34 comment on this entry is found by loadMore or posted by
     * sendComment.
     */
    private boolean hasOffer = false;
    /**
     * Set once the viewer's item-level type-34 comment is found by loadUserInfo or posted by
     * sendComment.
     */
    private boolean hasOfferYear = false;
    private TextView tvEnterPay;
    /**
     * Kept so onActivityResult can forward request code 22 while a payment is open; it is
     * destroyed and cleared after the payment callback.
     */
    private PayProxy payProxy;
    /**
     * Time of the yearly offer comment; showLeaguerDialog treats it as the membership start.
     */
    private Long mTime;

    /**
     * The entry is assigned directly to the field, and the bundle passed as arguments stays empty.
     */
    public static MatchItemFragment newInstance(Entry item) {
        MatchItemFragment matchItemFragment = new MatchItemFragment();
        Bundle bundle = new Bundle();
        matchItemFragment.setArguments(bundle);
        matchItemFragment.mItem = item;
        return matchItemFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Screen width in pixels, stored as the inherited tile width.
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Registration lets the @Subscribe method below receive CommentDataRefreshEvent.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_match_item, container, false);
        bottomView = v.findViewById(R.id.comment_bottom_bar);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        commentButton = (CardView) v.findViewById(R.id.comment_button);
        payOne = (TextView) v.findViewById(R.id.pay_one_button);
        payYear = (TextView) v.findViewById(R.id.pay_year_button);
        listAdapter = new CommentAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);

        // The footer row shows this FootView's content; loadMore switches its loading state.
        footView = new FootView(getActivity());
        View footViewContent = footView.getContentView();
        footObject.contentView = footView.getContentView();
        // Opens a dialog with a photo icon, a name field and a message field for posting a photo
        // comment.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.comment_send_dialog, null);
                commentIcon = (ImageView) view.findViewById(R.id.comment_icon_btn);
                EditText setCommentName = (EditText) view.findViewById(R.id.set_comment_name);
                TextView textView = (TextView) view.findViewById(R.id.send_comment);
                EditText setComment = (EditText) view.findViewById(R.id.set_comment);
                //pick photo
                commentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PickPhotoActivity.pickPhoto(getActivity(), 1);
                    }
                });
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sending needs an uploaded photo (the icon's tag) plus a name and a
                        // message that are non-empty after trimming; otherwise a hint Snackbar is
                        // shown.
                        if (commentIcon.getTag() != null && !TextUtils.isEmpty(setCommentName.getText().toString().trim()) &&
                                !TextUtils.isEmpty(commentIcon.getTag().toString().trim()) && !TextUtils.isEmpty(setComment.getText().toString().trim())) {
                            List<NameValue> options = NameValue.list();
                            options.add(new NameValue("pageurl", commentIcon.getTag().toString().trim()));
                            options.add(new NameValue("photoid", 0));
                            // Name and message are packed into one field joined by "%|"; for
                            // example, name "Team" and message "Go" become "Team%|Go".
                            options.add(new NameValue("message", setCommentName.getText().toString().trim() + "%|" + setComment.getText().toString().trim()));
                            // Uses type 6 and comment type 58, the same type loadMore keeps for
                            // display, so the new comment matches what the list shows.
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 58,
                                    options, new CommentCallback() {
                                        @Override
                                        public void callback(final Comment comment) {
                                            // The callback may arrive off the main thread, so the
                                            // list and dialog are changed inside runOnUiThread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret == 1) {
                                                        // Caches the new comment under the same ids; the
                                                        // list is then appended before the footer and
                                                        // refreshed.
                                                        CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                                        listAdapter.appendData(comment);
                                                        listAdapter.notifyDataSetChanged();
                                                        dialog.dismiss();
                                                    } else {
                                                        Snackbar.make(commentIcon, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                        } else {
                            Snackbar.make(commentIcon, R.string.snakebar_info1_match, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
                builder1.setView(view);
                builder1.create();
                dialog = builder1.show();
            }
        });
        //pay for a single match
        payOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Chat item = (Chat) mItem;
                // Long.parseLong throws if the entry has no numeric "time" extra.
                if (System.currentTimeMillis() < Long.parseLong(item.getExtraInfo("time"))) {//灰色按钮，倒计时按钮，现在时间为开赛以前
                    // Once either purchase exists, taps before the start do nothing.
                    if (hasOffer || hasOfferYear) return;//已经订阅不能再订阅
                    if (!hasOfferYear) {
                        if (hasOfferYear) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hasOffer = true;
                                    payOne.setText(R.string.ordered);
                                    payOne.setBackgroundColor(Color.GRAY);
                                }
                            });
                        } else {
                            if (hasOffer) {
                                payOne.setText(R.string.ordered);
                                payOne.setBackgroundColor(Color.GRAY);
                            } else {
                                showPayDialog(false);
                            }
                        }
                    }
                } else {//比赛开始以后
                    // After the start, a buyer plays the stream only for an rtmp URL, or for an
                    // m3u8 URL whose ModifyTime is at least 180060 ms old. An m3u8 modified 60
                    // seconds ago shows the toast instead.
                    if (hasOfferYear || hasOffer) {//已经订阅观看
                        if (item.PageUrl.startsWith("rtmp://") || ((item.PageUrl.endsWith(".m3u8")) && System.currentTimeMillis() - item.ModifyTime >= 180060L)) {
                            // Plays ReferenceID made positive when it is non-zero, otherwise the
                            // entry's own ID.
                            HLSPlayerActivity.play(getContext(), item.getFollowingId(), item.ReferenceID != 0 ? Math.abs(item.ReferenceID) : item.ID, null, null, null);
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_info, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // After the start with no purchase, the single-match pay dialog is
                        // offered.
                        showPayDialog(false);
                    }
                }
            }
        });
        //pay for a year
        payYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasOfferYear) {
                    showLeaguerDialog();
                } else {
                    showPayDialog(true);
                }
            }
        });
        return v;
    }

    //成为会员
    private void showLeaguerDialog() {
        // Shows the membership period: start is mTime, end is the same month, day and time one
        // year later, plus the days left out of 365.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.leaguer_dialog_view, null);
        TextView time_start = (TextView) view.findViewById(R.id.tv_start_time);
        TextView time_stop = (TextView) view.findViewById(R.id.tv_stop_time);
        TextView time_day = (TextView) view.findViewById(R.id.tv_stop_day);
        time_start.setText(DateUtil.formatTime(mTime, "yyyy/MM/dd HH:mm"));
        String s = DateUtil.formatTime(mTime, "yyyy");
        String s1 = DateUtil.formatTime(mTime, "MM/dd HH:mm");
        // Integer division by 86,400,000 ms drops partial days, so 40.9 elapsed days count as 40
        // and the dialog shows 325 days.
        int i = (int) ((System.currentTimeMillis() - mTime) / (1000 * 60 * 60 * 24));
        // The end date is built as the start year plus one, followed by the start's "MM/dd HH:mm"
        // part.
        time_stop.setText(Long.parseLong(s) + 1 + "/" + s1);
        time_day.setText(getString(R.string.day, ((365 - i) + "")));
        // 通过builder 创建一个dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
        builder.setView(view);
        builder.create();
        dialog = builder.show();
    }

    //pay dialog
    private void showPayDialog(final boolean all) {
        final View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.pay_dialog_view, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);
        ImageView iv_close = (ImageView) inflate.findViewById(R.id.iv_close);
        final TextView matchPayMuch = (TextView) inflate.findViewById(R.id.match_pay_much);
        TextView matchPayTitle = (TextView) inflate.findViewById(R.id.tv_match_title);
        tvEnterPay = (TextView) inflate.findViewById(R.id.tv_enter_pay);
        matchPayTitle.setText(all ? getString(R.string.recharge_match) : getString(R.string.buy_match));
        if (all) {
            // Cleared first so a tap on confirm before the event arrives is ignored.
            cash = null;
            EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // Nothing is set when "Payment" is empty, so cash stays null and confirming
                    // does nothing.
                    if (!TextUtils.isEmpty(event.getTransferInfo("Payment"))) {
                        // "4.5" becomes 450.0 and then cash 450, after truncation by the int cast.
                        double v = Double.valueOf(event.getTransferInfo("Payment")) * 100;
                        cash = (int) v;
                        if (ret == 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    matchPayMuch.setText(event.getTransferInfo("Payment").isEmpty() ? getString(R.string.free) : "" + Double.valueOf(event.getTransferInfo("Payment")));
                                }
                            });
                        }
                    }
                }
            });
        } else {
            Chat item = (Chat) mItem;
            cash = item.CashPoints;
            // CashPoints 250 shows "2.5", and 0 shows the free label.
            matchPayMuch.setText(item.CashPoints / 100f == 0 ? getString(R.string.free) : Float.toString(item.CashPoints / 100f));
        }
        // The content fills the width; the window gets the dialog animation style and a y offset
        // equal to the display height.
        dialog.setContentView(inflate, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();// 新位置Y坐标
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialog.onWindowAttributesChanged(lp);
        // Touching outside cancels the dialog, leaving cash as it was.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Zero-cent prices skip payment and post the offer comment directly; other prices go
        // through goPay. The dialog closes in both cases.
        tvEnterPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cash == null) return;
                // This local dialog shadows the field, so the field still refers to the last
                // AlertDialog.
                float price = cash / 100f;//转换之后的金额
                if (price == 0) {     //免费
                    sendComment(all);
                } else {
                    goPay(all);
                }
                dialog.dismiss();
            }
        });
    }

    //去支付
    private void goPay(final boolean all) {
        // Charges cash/100 in USD. The order id is the account id plus the current milliseconds,
        // so it differs between attempts made in different milliseconds.
        PayEntry payEntry = new PayEntry();
        payEntry.currency = "USD";
        payEntry.description = getString(R.string.buymatch);
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.amount = cash / 100f;
        payEntry.productID = "temporder";
        final Context context = getActivity();
        payProxy = new PayProxy();
        payProxy.pay(0, getActivity(), payEntry, new PayCallback() {
            @Override
            public void payCallback(final int result, final String detail, Bundle bundle) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Result 1 records the purchase through sendComment; any other result
                        // shows the provider's detail text.
                        if (result == 1) {
                            sendComment(all);
                            Toast.makeText(getActivity(), getString(R.string.tip_pay_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), detail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // After any result the proxy is released, so onActivityResult stops forwarding
                // code 22.
                if (payProxy != null) {
                    payProxy.destroy();
                    payProxy = null;
                }
            }
        });

    }

    //send the offer comment
    private void sendComment(final boolean all) {
        // Records a purchase as comment type 34 with the price in cents as photoid. Yearly offers
        // target the followed item with type 1; single offers target this entry with type 6.
        // loadUserInfo and loadMore query those same pairs, so a later reload finds the purchase
        // again.
        List<NameValue> options = NameValue.list();
        options.add(new NameValue("message", "offer it."));
        options.add(new NameValue("photoid", cash));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), all ? mItem.getFollowingId() : mItem.getId(), all ? 1 : 6,
                34, options, new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        if (ret == 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (all) {
                                        // The comment time becomes the membership start shown by
                                        // showLeaguerDialog.
                                        mTime = comment.getTime();
                                        hasOfferYear = true;
                                        payYear.setText(R.string.account_info);
                                    } else {
                                        // SubType 20 shows a grey "ordered" label; every other
                                        // subtype shows "watch".
                                        if (((Chat) mItem).SubType == 20) {//SubType 20 shows ordered, others show watch
                                            hasOffer = true;
                                            payOne.setText(R.string.ordered);
                                            payOne.setBackgroundColor(Color.GRAY);
                                        } else {
                                            hasOffer = true;
                                            payOne.setText(R.string.watch);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        comments.clear();
        if (mItem.getId() > 0) {
            comments.add(mItem);
            loadUserInfo();
        }
        // The owner (absolute account id equal to the signed-in account) sees the comment button
        // and no pay buttons. For others the bottom bar appears only after loadUserInfo succeeds.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            bottomView.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.VISIBLE);
            payOne.setVisibility(View.GONE);
            payYear.setVisibility(View.GONE);
        } else {
            commentButton.setVisibility(View.GONE);//订阅按钮可见
            payOne.setVisibility(View.VISIBLE);
            payYear.setVisibility(View.VISIBLE);
        }
    }

    //load data from net
    private void loadUserInfo() {
        // Loads item-level comments (type 1) of the followed item, restricted to the viewer's own
        // when the viewer owns the entry.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getFollowingId(), 1, null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(),
                null, null, new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> list) {
                        if (ret == 1) {
                            for (int i = 0; i < list.size(); i++) {
                                String s = DateUtil.formatTime(list.get(i).getTime(), "yyyy");
                                String s1 = DateUtil.formatTime(list.get(i).getTime(), "MM-dd HH:mm:ss");
                                // t is the year plus one joined with the "MM-dd HH:mm:ss" part,
                                // and it is compared with the full formatted time.
                                String t = (Long.parseLong(s) + 1) + s1;//比当前时间加一年
                                String format = DateUtil.formatTime(list.get(i).getTime(), "yyyy-MM-dd HH:mm:ss");
                                // A type-34 comment by the viewer whose formatted time differs
                                // from t marks a yearly package; the last such comment in list
                                // order sets mTime.
                                if (Math.abs(list.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && list.get(i).CommentType == 34) {
                                    if (!format.equals(t)) {
                                        mTime = list.get(i).getTime();
                                        hasOfferYear = true;
                                    }
                                }
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bottomView.setVisibility(View.VISIBLE);
                                    if (hasOfferYear) {
                                        payYear.setText(R.string.account_info);
                                    } else {
                                        payYear.setText(R.string.pay_year);
                                    }
                                    // loadMore runs only after hasOfferYear is settled, because
                                    // its button labels read that flag.
                                    loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Each lifecycle callback reaches the inherited head holder only when it is an
        // ItemMapHeadViewHolder; other holders are skipped.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the bus stops delivering events to this
        // fragment.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    /**
     * match item comment list
     */
    private void loadMore(Long sinceTime, final boolean selfOnly) {
        // Fetches this entry's comments (type 6), keeping only type 58 for display. A type-34
        // comment by the viewer sets hasOffer, and this happens in the callback before the UI
        // post.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, sinceTime, selfOnly, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> list) {
                final List<Comment> listcomment = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).CommentType == 58) {
                        listcomment.add(list.get(i));
                    }
                    if (Math.abs(list.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && list.get(i).CommentType == 34) {
                        hasOffer = true;
                    }
                }
                // Stops when the fragment has no activity or the request failed, leaving the list
                // and buttons unchanged.
                if (getActivity() == null || ret != 1 || listcomment.size() < 0)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Chat item = (Chat) mItem;
                        //Match start time
                        if (System.currentTimeMillis() < Long.parseLong(item.getExtraInfo("time"))) {
                            if (hasOfferYear) {//已购年包
                                payOne.setText(R.string.ordered);
                                payOne.setBackgroundColor(Color.GRAY);
                            } else {//没有年包
                                payOne.setText(hasOffer ? R.string.ordered : R.string.pay_one);
                                payOne.setBackgroundColor(hasOffer ? Color.GRAY : Color.RED);
                            }
                        } else {//比赛开始以后
                            if (hasOfferYear) {//年费观赛
                                payOne.setText(R.string.watch);
                            } else {//没有年包
                                payOne.setText(hasOffer ? R.string.watch : R.string.pay_one);
                            }
                        }
                        // The footer's loading state is 4 when no comments came back and 2
                        // otherwise.
                        if (listcomment.size() == 0) {
                            footView.setLoading(4);
                        } else {
                            footView.setLoading(2);
                        }
                        // Inserts before the footer and refreshes the whole list.
                        listAdapter.appendData(listcomment);
                    }
                });
            }
        });
    }

    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent event) {
        if (event.add) {
            listAdapter.appendData(event.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(event.comment);
        }
    }

    /**
     * View types depend on position: 0 is always the match view, the footer marker gets the footer
     * view, and everything else is a comment row.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_MATCH = 1;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;

        /**
         * Adds without notifying, so callers must call notifyDataSetChanged themselves.
         */
        public void appendData(Entry item) {
            comments.remove(footObject);
            comments.add(item);
            comments.add(footObject);
        }

        void deleteData(Entry item) {
            if (comments.size() > 0) {
                comments.remove(item);
            }
            notifyDataSetChanged();//每删除一个刷新一次视图
        }

        /**
         * Even an empty list re-adds the footer and refreshes, so the footer row always ends the
         * list.
         */
        public void appendData(List<Comment> items) {
            comments.remove(footObject);
            if (items.size() > 0) {
                comments.addAll(items);
            }
            comments.add(footObject);
            notifyDataSetChanged();//刷新一次视图

        }

        /**
         * Reads the element just before the footer. For [match, c1, c2, footer] it returns c2's
         * taken time; it returns null when that element is not a Comment or the list is empty.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry entry = comments.get(comments.size() - 2);
                if (entry instanceof Comment) {
                    return entry.getTakenTime();
                }
                return null;
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_MATCH;
            }

            // The footer is recognised by type, so only footObject can use the footer view.
            if (comments.get(position) instanceof FootObject) {
                return ITEMVIEWTYPE_FOOT_VIEW;
            }
            return ITEMVIEWTYPE_COMMENT_PHOTO;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder vh = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_MATCH:
                    View matchView = LayoutInflater.from(getActivity()).inflate(R.layout.item_match_view, parent, false);
                    vh = new ItemMatchViewHolder(matchView);
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    View commentPhotoView = LayoutInflater.from(getActivity()).inflate(R.layout.item_match_comment, parent, false);
                    // Comment rows also receive the match entry.
                    vh = new ItemMatchCommentHolder(commentPhotoView, mItem);
                    break;
                case ITEMVIEWTYPE_FOOT_VIEW:
                    // Every footer holder wraps the same FootView content, which works because the
                    // list holds only one footer.
                    vh = new JustViewHolder(footObject.contentView);
                    break;
            }
            if (vh != null) {
                // Each holder gets this adapter and the current activity.
                vh.setAdapter(listAdapter);
                vh.setActivity(getActivity());
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(comments.get(position));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }

    /**
     * Marker type with no state; the list finds and removes it by identity.
     */
    private class FootObject extends ExtraObject {

    }

    /**
     * Holder for the footer row; it binds nothing because the footer content is driven through
     * footView.
     */
    private class JustViewHolder extends BaseViewHolder<Entry> {

        JustViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(Entry data) {

        }

        @Override
        public void setTileWidth(int width) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK: {
                if (requestCode == 2) {
                    String[] photos = data.getStringArrayExtra("photos");
                    // Skipped when no photo came back or no comment dialog has been opened yet.
                    if (photos.length > 0 && commentIcon != null) {
                        final String photoPath = photos[0];
                        TransferMgr transferMgr = new TransferMgr(getActivity());
                        String objKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + mItem.getId() + "-" + System.currentTimeMillis() + ".jpg";
                        transferMgr.upload(objKey, photoPath, new TransferUploadListener() {
                            @Override
                            public void onSuccess(final Long id, final String path, String key) {
                                // The local file is deleted once the upload succeeds.
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                // The public URL is built from the storage domain and key, then
                                // stored as the icon's tag, which the send check requires.
                                final String s = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                commentIcon.setTag(s);
                                // The thumbnail is resized to the icon's layout width and height
                                // and center-cropped.
                                Picasso.with(getActivity()).load(s).resize(commentIcon.getLayoutParams().width, commentIcon.getLayoutParams().height).centerCrop().into(commentIcon);
                            }

                            @Override
                            public void onFailure(final Long id) {
                                // Upload failures keep any earlier tag and ask the user to pick
                                // again on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(commentIcon, "please choose again...", Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                } else if (requestCode == 22 && payProxy != null) {
                    payProxy.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
        }
    }
}
