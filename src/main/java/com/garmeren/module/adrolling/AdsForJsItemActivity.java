package com.garmeren.module.adrolling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

/**
 * One on-chain ad (the Chat an ads list read from the adrolling contract, handed over as JSON):
 * its picture, title, text, link, owner, the points it pays and its budget. The viewer can keep
 * it among their favourites or drop it again; its owner can take it off the chain. Each action goes
 * to the ad's contract, named in its ExtraInfo (#onChain=).
 */
public class AdsForJsItemActivity extends DefaultActivity {
    private Chat ad;
    private Button favoriteBtn;
    private boolean favorite;

    /**
     * json is a Chat written by Gson, as AdsForJsViewHolder does.
     */
    public static void go(Activity activity, String json) {
        Intent intent = new Intent(activity, AdsForJsItemActivity.class);
        intent.putExtra("json", json);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gson fills the fields by name; the ad is a fresh copy, not the list's object.
        ad = new Gson().fromJson(getIntent().getStringExtra("json"), Chat.class);
        setActionBarTitle(ad.Title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        // The picture is shown only when FileUrl is set, loaded through the URL that
        // TransferMgr.signUrl signs.
        if (!TextUtils.isEmpty(ad.FileUrl)) {
            ImageView imageView = new ImageView(this);
            imageView.setId(R.id.image_view);
            imageView.setAdjustViewBounds(true);
            layout.addView(imageView);
            Picasso.with(this).load(TransferMgr.signUrl(ad.FileUrl)).into(imageView);
        }
        text(layout, R.id.title_view, ad.Title);
        text(layout, R.id.description_view, ad.Message);
        text(layout, R.id.tv_link, ad.PageUrl);
        text(layout, R.id.owner_name_view, ad.EOS_ADROLLING_ITEM_CHAIN_OWNER);
        // A null budget shows as empty text instead of "null".
        text(layout, R.id.points_view, getString(R.string.zodiac_points) + ": " + ad.Points + "  " + getString(R.string.amount) + ": "
                + (ad.EOS_ADROLLING_ITEM_CHAIN_BALANCE == null ? "" : ad.EOS_ADROLLING_ITEM_CHAIN_BALANCE));
        favoriteBtn = new Button(this);
        favoriteBtn.setId(R.id.fav_btn);
        // Each open starts at Favorite, because favorite starts false whatever the chain holds.
        favoriteBtn.setText("Favorite");
        layout.addView(favoriteBtn);
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        // Delete is offered only to the ad's owner; with no account name there is no button.
        if (AppConfiguration.get().EOS_ACCOUNT_NAME != null && AppConfiguration.get().EOS_ACCOUNT_NAME.equals(ad.EOS_ADROLLING_ITEM_CHAIN_OWNER)) {
            Button removeBtn = new Button(this);
            removeBtn.setId(R.id.delete_btn);
            removeBtn.setText(R.string.delete);
            layout.addView(removeBtn);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the screen closes; on failure it stays open.
                    ChainUtil.removeAds(contract(), pvk(), AppConfiguration.get().EOS_ACCOUNT_NAME, ad.EOS_ADROLLING_CHAIN_ITEM_ID, new StateCallback() {
                        @Override
                        public void callback(boolean success) {
                            tip(success);
                            if (success) {
                                finish();
                            }
                        }
                    });
                }
            });
        }
        setContentView(layout);
    }

    private void text(LinearLayout layout, int id, String text) {
        TextView view = new TextView(this);
        view.setId(id);
        view.setText(text);
        layout.addView(view);
    }

    private void toggleFavorite() {
        StateCallback callback = new StateCallback() {
            @Override
            public void callback(boolean success) {
                // The state flips only after the chain call succeeds, so a failed call leaves the
                // button as it was.
                if (success) {
                    favorite = !favorite;
                    favoriteBtn.setText(favorite ? "Unfavorite" : "Favorite");
                }
                tip(success);
            }
        };
        // The action is chosen by the local flag, not by a fresh read from the chain.
        if (favorite) {
            ChainUtil.unfavoriteAds(contract(), pvk(), AppConfiguration.get().EOS_ACCOUNT_NAME, ad.EOS_ADROLLING_CHAIN_ITEM_ID, callback);
        } else {
            ChainUtil.favoriteAds(contract(), pvk(), AppConfiguration.get().EOS_ACCOUNT_NAME, ad.EOS_ADROLLING_CHAIN_ITEM_ID, callback);
        }
    }

    private String contract() {
        return ad.getExtraInfo("onChain");
    }

    /**
     * Same storage and key as AddAdsForJsActivity, read fresh for every action.
     */
    private String pvk() {
        return PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
    }

    private void tip(boolean success) {
        Toast.makeText(this, success ? R.string.tip_operation_success : R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
    }
}
