/*
 * Runs a points-based purchase of one item, a Chat fetched by ID, for a target Chat through
 * chained asynchronous callbacks. config is the entry point: it loads the current account's
 * profile, then the item, and checks the account's Points against the item's Points. It then
 * branches on whether the target carries an "xgene" extra. boughtGift compares the two xgene
 * strings segment by segment to choose a plain purchase, a replace confirmation or a refusal.
 * buyGift shows the price confirmation and sends the purchase as a comment on the target, and
 * every UI step goes back through the held Activity.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * 处理购买礼物的类
 * */
public class BuyGiftHelper {

    /**
     * ID of the item to buy, looked up in config; the constructor receives it as giftId.
     */
    private Long fishId;
    /**
     * Target of the purchase: its xgene extra drives the gene comparison, and its ID and Title are
     * used when sending and confirming.
     */
    private Chat chat;
    /**
     * Hosts every toast, snackbar and dialog, and is finished after a successful purchase.
     */
    private Activity mActivity;
    public BuyGiftHelper(Activity activity, Long giftId, Chat chat) {
        mActivity = activity;
        this.fishId = giftId;
        this.chat = chat;
    }


    public void config(){
        // The profile is requested for the configured account; the returned Event's Points is the
        // balance later compared with the item's price.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                // Nothing is shown when the helper was built with a null activity.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Here ret is the profile callback's status; only a result of 1 with a
                        // non-null event goes on to fetch the item.
                        if(event != null && ret == 1) {
                            ChatProxy.getInstance().getChat(fishId, true, new ChatCallback() {
                                @Override
                                public void callback(final Chat gift) {
                                    super.callback();
                                    // Here ret is the chat callback's own status; a failed or
                                    // empty lookup ends the flow silently.
                                    if(ret == 1 && gift != null){
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The balance must equal or exceed the price; for
                                                // example 50 points against a price of 50 proceeds,
                                                // while 49 shows the not-enough toast.
                                                if (event.Points >= gift.Points) {
                                                    // A target without an xgene extra needs no
                                                    // comparison and goes straight to the purchase
                                                    // confirmation.
                                                    if(TextUtils.isEmpty(chat.getExtraInfo("xgene"))) {
                                                        buyGift(gift);
                                                    } else {
                                                        boughtGift(gift,gift.getExtraInfo("xgene"), chat.getExtraInfo("xgene"));
                                                    }
                                                } else {
                                                    Toast.makeText(mActivity, R.string.shop_linglongcat_info5, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Both gene strings must be at least 8 characters, because they are cut into four
     * two-character segments plus a tail from index 8. An item segment of "00" is skipped. For
     * each other segment, a "00" in the target sets needBuy, an equal value refuses with a
     * snackbar and returns at once, and a different value sets needReplace.
     */
    private void boughtGift(final Chat gift, String fishGene, String linglongGene) {
        // 逐段比较基因,相同则提示不能购买
        boolean needReplace = false, needBuy = false;
        String realGene = fishGene.substring(0,2);// 想买的鱼
        if(!"00".equals(realGene)) {
            String fishGene_ = linglongGene.substring(0, 2);// 玲珑猫
            if("00".equals(fishGene_)){
                needBuy = true;
            }else {
                // A refusal overrides anything earlier segments set, because a match in any
                // segment returns before the flags are read.
                if (realGene.equals(fishGene_)) {// 相同
                    Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    needReplace = true;
                }
            }
        }
        String realGene2 = fishGene.substring(2, 4);
        if(!"00".equals(realGene2)) {
            String fishGene_2 = linglongGene.substring(2, 4);
            if("00".equals(fishGene_2)){
                // 玲珑猫 没有
                needBuy = true;
            } else {
                if (realGene2.equals(fishGene_2)) {// 相同
                    Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    needReplace = true;
                }
            }
        }
        String realGene3 = fishGene.substring(4, 6);
        if(!"00".equals(realGene3)) {
            String fishGene_3 = linglongGene.substring(4, 6);
            if("00".equals(fishGene_3)){
                // 玲珑猫 没有
                needBuy = true;
            } else {
                if (realGene3.equals(fishGene_3)) {// 相同
                    Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    needReplace = true;
                }
            }
        }
        String realGene4 = fishGene.substring(6, 8);
        if(!"00".equals(realGene4)) {
            String fishGene_4 = linglongGene.substring(6, 8);
            if("00".equals(fishGene_4)){
                // 玲珑猫 没有
                needBuy = true;
            } else {
                if (realGene4.equals(fishGene_4)) {// 相同
                    Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    needReplace = true;
                }
            }
        }
        String realGene5 = fishGene.substring(8);
        if(!"00".equals(realGene5)) {
            String fishGene_5 = linglongGene.substring(8);
            if("00".equals(fishGene_5)){
                // 玲珑猫 没有
                needBuy = true;
            } else {
                if (realGene5.equals(fishGene_5)) {// 相同
                    Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    needReplace = true;
                }
            }
        }
        // Worked case: item "0102000000" against target "0003000000" sets needBuy on the first
        // segment and needReplace on the second, so the replace confirmation is shown. If every
        // item segment is "00", neither flag is set and nothing happens.
        if (needReplace) {
            shouBougth(gift);
        } else if (needBuy) {
            buyGift(gift);
        }
    }

    /**
     * Asks the user to confirm the replacement before handing over to buyGift, which still shows
     * its own price confirmation; cancel only closes the dialog.
     */
    private void shouBougth(final Chat gift) {
        new AlertDialog.Builder(mActivity,R.style.GarmerenDialog)
                .setMessage(mActivity.getString(R.string.shop_linglongcat_info6))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        buyGift(gift);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void buyGift(final Chat fish) {
        // The message is built from four string resources, with the item's Points and Title and
        // the target's Title placed between them.
        String msg = mActivity.getString(R.string.shop_linglongcat_info1) + fish.Points + mActivity.getString(R.string.shop_linglongcat_info2) + fish.Title + mActivity.getString(R.string.shop_linglongcat_info3) + chat.Title;
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The purchase is sent as a comment on the target, carrying the item's ID
                        // as referenceid.
                        List<NameValue> values = NameValue.list();
                        values.add(new NameValue("referenceid", fish.ID));
                        // 领取类型为24时不传photoid
                        if(AppConfiguration.get().freeClaimType != 24){
                            values.add(new NameValue("photoid", Integer.valueOf(81)));
                        }
                        CommentProxy.getInstance().sendComment(null, chat.ID, 6, 17, values, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                // A failed or empty response ends silently, with no message to the
                                // user.
                                if (ret != 1 || comment == null) {
                                    return;
                                }
                                CLog.e("TAG","=======购买成功=======");
                                // The result dialog is posted to the UI thread, and confirming it
                                // finishes the activity. RefreshChatItemListEvent is posted right
                                // after the dialog is shown, before the user confirms.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setMessage(mActivity.getString(R.string.shop_linglongcat_info4) + fish.Title)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        mActivity.finish();
                                                    }
                                                }).show();
                                        EventBus.getBus().post(new RefreshChatItemListEvent());
                                    }
                                });
                            }
                        });
                        // The confirmation closes as soon as the request is sent, without waiting
                        // for the response.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
