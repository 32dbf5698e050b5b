/*
 * Shows a redeem card for one constellation and runs the points-based claim. bind(...) sets the
 * card image from SubType and wires the redeem button. A click fetches the user's profile; with at
 * least 50 points it asks for confirmation and sends a claim comment. Only then does redeem()
 * fetch the claim event and submit the chain claim behind a non-cancellable progress dialog.
 * Dialogs are opened on the UI thread through runOnUiThread, and outcomes are reported with
 * Snackbars anchored on the redeem button.
 */
package com.garmeren.module.xingzuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class RedeemPageHolder extends BasePageHolder<Chat> {

    private CardView cardView;
    private RoundedImageView redeemImage;
    private FontTextView redeemBtn;

    public RedeemPageHolder(Activity mActivity, ViewGroup mContainer, Long mChannelId) {
        this.mActivity = mActivity;
        this.mContainer = mContainer;
        this.mChannelId = mChannelId;

        // Inflated without attaching to mContainer; getView() hands out the card.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.redeem_page_item_view, mContainer, false);
        cardView = view.findViewById(R.id.card_container);
        cardView.setTag(this);
        redeemImage = view.findViewById(R.id.image_bank_horoscope);
        redeemBtn = view.findViewById(R.id.redeem_btn);
    }

    @Override
    public CardView getView() {
        return cardView;
    }


    @Override
    public void bind(Chat chat, int position, int total) {

        // A null chat leaves the previous image and click listener in place.
        if(chat !=null){
            // SubType minus 25 indexes contellationArr4, so SubType 25 shows element 0; a SubType
            // outside the array's range makes the lookup throw.
            redeemImage.setImageResource(StringUtil.contellationArr4[chat.SubType.intValue() - 25]);

            redeemBtn.setOnClickListener(v -> {
                // Points are fetched from the server on each click, so the threshold below uses
                // the current balance.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback(){

                    @Override
                    public void callback(Event event) {
                        super.callback(event);
                        // ret is inherited from the callback; only ret == 1 with a non-null
                        // profile continues, and any other result ends the click with no dialog.
                        if(ret == 1 && event != null) {
                            mActivity.runOnUiThread(
                                    () -> {
                                        // The threshold is inclusive: 50 points opens the
                                        // confirmation, 49 opens the insufficient-points dialog.
                                        if(event.Points >= 50){
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                    .setTitle(R.string.redeem_constellation_info)
                                                    .setPositiveButton(R.string.sure, (dialog, which) -> {
                                                        // The claim comment carries a single pair,
                                                        // referenceid "50", and goes to freeClaimId; redeem
                                                        // runs only once the server answers ret == 1.
                                                        List<NameValue> list = NameValue.list();
                                                        list.add(new NameValue("referenceid","50"));
                                                        CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 101, 81, list, new CommentCallback() {
                                                            @Override
                                                            public void callback(Comment comment) {
                                                                if(ret == 1){
                                                                    mActivity.runOnUiThread(
                                                                            ()-> redeem(chat)
                                                                    );
                                                                }else{
                                                                    // Any ret other than 1 reports failure here and
                                                                    // skips redeem.
                                                                    Snackbar.make(redeemBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    }).setNegativeButton(mActivity.getString(R.string.cancel), (DialogInterface dialog, int which) -> {dialog.dismiss();});
                                            builder.show();
                                        }else{
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                    .setTitle(R.string.insufficent_point)
                                                    .setPositiveButton(R.string.ok, (dialog, which) -> {dialog.dismiss();}).setNegativeButton(mActivity.getString(R.string.refill), (dialog,whichButton) -> {Snackbar.make(redeemBtn, "去充值", Snackbar.LENGTH_SHORT).show(); dialog.dismiss();});
                                            builder.show();
                                        }
                                    }
                            );
                        }
                    }
                });
            });
        }

    }

    /**
     * Second half of the claim. It reads the chain private key from the storage named from APP,
     * under a key built from ACCOUNT_ID. It then fetches the freeClaimId event for its "onChain"
     * transfer info and submits claimConstellation for this chat's constellation.
     */
    private void redeem(Chat chat) {
        String privateKey = PersistStorage
                .getStorage("eos_keys_" + AppConfiguration.get()
                        .APP).getString("_user_pvk"+ AppConfiguration.get()
                        .ACCOUNT_ID, "");
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if(ret == 1 && event != null) {
                    mActivity.runOnUiThread(
                            () -> {
                                // Each redeem creates a new dialog and keeps its own reference, so
                                // every claim dismisses the dialog it showed.
                                final ProgressDialog dialog = new ProgressDialog(mActivity);
                                // Non-cancellable, so it stays up until the chain callback
                                // dismisses it.
                                dialog.setCancelable(false);
                                dialog.show();
                                // Passes SubType minus 24, one more than the image index used in
                                // bind: SubType 25 gives 1 here and index 0 there.
                                ChainUtil.claimConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, event.getTransferInfo("onChain"), privateKey, chat.SubType.intValue() - 24, true, new StateCallback() {
                                    @Override
                                    public void callback(boolean ret) {
                                        // mActivity is only checked for null here; a finishing
                                        // activity is skipped on the UI thread below.
                                        if(mActivity != null){
                                            mActivity.runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // When the activity is finishing, nothing is
                                                            // dismissed or shown.
                                                            if(mActivity.isFinishing()){
                                                                return;
                                                            }
                                                            if(ret){
                                                                dialog.dismiss();
                                                                Snackbar.make(redeemBtn, R.string.redeem_success, Snackbar.LENGTH_SHORT).show();
                                                            }else{
                                                                //If fail
                                                                dialog.dismiss();
                                                                Snackbar.make(redeemBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                });
                            }
                    );
                } else {
                    // A failed event fetch reports failure without opening a progress dialog.
                    mActivity.runOnUiThread(
                            () -> Snackbar.make(redeemBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show()
                    );
                }
            }
        });
    }

    @Override
    public boolean start() {
        // Returns false; start, pause and release do no work in this holder.
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }


}
