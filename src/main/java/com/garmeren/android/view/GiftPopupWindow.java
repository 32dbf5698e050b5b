/*
 * Shows a bottom popup of gifts laid out in a paged grid, and reports which gift the user sends.
 * show() starts loadData(), which fetches the gift list through EventProxy, puts a synthetic
 * admire entry in front, builds the popup in configView(), and then fetches the user's profile to
 * show the diamond balance and reveal the buy button. Gift tiles keep a single selection by
 * clearing every cached holder before marking themselves. The send button scans the same holder
 * cache and either passes the selected gift to the Callback or offers payment when the balance is
 * too low. The admire tile reports itself at once and closes the popup.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.GridPagerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GiftPopupWindow {

    private Callback mCallback;
    /**
     * The signed-in user's profile, null until the profile request in loadData() succeeds; its
     * CashPoints is the balance checked by the send button and adjusted by updateCashPoint().
     */
    private Event profile;
    /**
     * Builds one tile per grid slot from the field gifts; any index at or past gifts.size() gets
     * an empty BlankHolder, so the factory never reads outside the list.
     */
    private GridPagerView.TileFactory mTileFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(final int index) {
            if (index < gifts.size()) {
                Chat chat = gifts.get(index);
                return new GiftHolder(chat);
            }
            return new BlankHolder();
        }
    };
    private GridPagerView.GridPagerAdapter adapter;
    private PopupWindow popupWindow;
    private TextView diamondCountView;
    private Activity mActivity;
    private GridPagerView gridPagerView;
    private View contentView;
    private View buyBtn;

    private int column = 0;
    /**
     * Backing list for mTileFactory, filled by configView(); index 0 is the admire entry.
     */
    private List<Chat> gifts = new ArrayList<>();

    public GiftPopupWindow(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        // A portrait screen (width < height) gets 5 columns, and a landscape or square one gets 7;
        // with the 2 rows used in configView() a page holds 10 or 14 tiles.
        if (SystemUtil.getScreenWidth(mActivity) < SystemUtil.getScreenHeight(mActivity)) {
            column = 5;
        } else {
            column = 7;
        }
    }

    /**
     * Nothing is shown unless the gift request returns ret 1 with a non-empty list; a failed or
     * empty result leaves the popup unbuilt, and dismiss() then does nothing.
     */
    private void loadData() {
        EventProxy.getInstance().command(AppConfiguration.get().giftId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0) {
                                // Only the first fetched gift gets m_PinTotal 0 and all others get
                                // 1; this runs before the admire entry is inserted, so afterwards
                                // the 0 sits at index 1.
                                for (int i = 0; i < chats.size(); i++) {
                                    Chat chat = chats.get(i);
                                    chat.m_PinTotal = 1;
                                    if (i == 0) {
                                        chat.m_PinTotal = 0;
                                    }
                                }

                                // A Chat with ID -1 acts as the admire tile: GiftHolder renders it
                                // with local resources, and its click reports it straight to the
                                // Callback.
                                Chat admire = new Chat();
                                admire.ID = -1L;
                                chats.add(0, admire);
                                configView(chats);

                                // The profile is fetched only after configView(), because its
                                // callback writes to buyBtn and diamondCountView, which
                                // configView() creates; the view update is posted back with
                                // runOnUiThread.
                                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        if (ret == 1 && event != null) {
                                            profile = event;
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    buyBtn.setVisibility(View.VISIBLE);
                                                    diamondCountView.setText("" + event.CashPoints);
                                                }
                                            });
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

    /**
     * The parameter shadows the field: the adapter is sized from the parameter while the tile
     * factory reads the field, which is filled first.
     */
    public void configView(List<Chat> gifts) {
        this.gifts.addAll(gifts);
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.gift_popup_layout, null, false);
        gridPagerView = (GridPagerView) contentView.findViewById(R.id.grid_pager_view);
        // Sized from the entry count, the column count and 2 rows; for example 12 entries in
        // portrait, at 10 per page, span two pages.
        adapter = new GridPagerView.GridPagerAdapter(mActivity, gifts.size(), column, 2, mTileFactory);
        gridPagerView.setAdapter(adapter);
        diamondCountView = (TextView) contentView.findViewById(R.id.diamond_count_view);
        // Full screen width, with the height wrapped to the content.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buyBtn = contentView.findViewById(R.id.buy_diamond_btn);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening payment also closes the popup, which in turn fires onDismiss on the
                // Callback.
                PaymentActivity.goPay(mActivity);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection lives on the holders, so the adapter's holder cache is scanned; tile
                // clicks leave at most one GiftHolder selected, and with none selected nothing
                // happens.
                if (mCallback != null) {
                    Iterator<List<GridPagerView.TileHolder>> iterator = adapter.getHolderCache().values().iterator();
                    while (iterator.hasNext()) {
                        List<GridPagerView.TileHolder> holders = iterator.next();
                        for (GridPagerView.TileHolder holder : holders) {
                            if (holder instanceof GiftHolder) {
                                GiftHolder giftHolder = (GiftHolder) holder;
                                if (giftHolder.isSelected) {
                                    // The price must be strictly below the balance: a gift costing
                                    // 10 with a balance of 10 opens the payment dialog instead of
                                    // being sent.
                                    if (giftHolder.gift.CashPoints.intValue() < profile.CashPoints.intValue()) {
                                        mCallback.onSeleted(giftHolder.gift);
                                    } else {
                                        // show pay dialog
                                        new AlertDialog.Builder(buyBtn.getContext(), R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_no_enough_cashpoint)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // Choosing to pay closes the dialog, opens
                                                        // PaymentActivity and closes the popup too.
                                                        PaymentActivity.goPay(buyBtn.getContext());
                                                        popupWindow.dismiss();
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
                            }
                        }
                    }
                }
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with the focusable and outside-touchable settings lets a
        // tap outside the popup or the back key close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the bottom edge of the activity's decor view, with no offset.
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Every dismissal, whether from buy, pay, admire or dismiss(), goes through
        // popupWindow.dismiss() and ends here, telling the Callback.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.onDismiss();
                }
            }
        });
    }

    /**
     * Adds cp to the cached balance and redraws it; for example a balance of 50 with cp -10 shows
     * 40. Calls made before both the popup and the profile exist are ignored.
     */
    public void updateCashPoint(int cp) {
        if (diamondCountView != null && profile != null) {
            profile.CashPoints += cp;
            diamondCountView.setText("" + profile.CashPoints);
        }
    }

    /**
     * Returns at once; the popup appears only after the asynchronous gift request completes.
     */
    public static GiftPopupWindow show(Activity activity, Callback callback) {
        GiftPopupWindow giftPopupWindow = new GiftPopupWindow(activity, callback);
        giftPopupWindow.loadData();
        return giftPopupWindow;
    }

    /**
     * Does nothing while popupWindow is still null, which is the case until the gift list has
     * loaded.
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Filler tile for slots past the end of the gift list: an empty TextView with no click
     * handling.
     */
    private class BlankHolder extends GridPagerView.TileHolder {

        @Override
        public View getView() {
            return new TextView(mActivity);
        }
    }

    /**
     * Tile for one Chat entry; isSelected, inherited from TileHolder, is the state the send button
     * reads.
     */
    private class GiftHolder extends GridPagerView.TileHolder implements View.OnClickListener {
        private Chat gift;
        private TextView textView;
        private ImageView iconView;
        private ImageView currencyView;
        private ImageView selectView;
        private TextView priceView;

        GiftHolder(Chat gift) {
            this.gift = gift;
            // tileView comes from TileHolder and is what getView() returns; each holder inflates
            // its own layout once.
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.gift_tile, null, false);
            selectView = tileView.findViewById(R.id.select);
            iconView = tileView.findViewById(R.id.icon);
            currencyView = tileView.findViewById(R.id.currency);
            textView = tileView.findViewById(R.id.text);
            priceView = tileView.findViewById(R.id.price);
            selectView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            // Entries with a positive id are real gifts and show their title, their price and a
            // diamond icon, with the image loaded by Picasso at the icon's layout size. Any other
            // entry is drawn as the admire tile, with fixed text and without the currency icon or
            // the selection mark.
            if (this.gift.getId() > 0L) {
                if (!TextUtils.isEmpty(this.gift.FileUrl)) {
                    Picasso.with(mActivity).load(this.gift.FileUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).into(iconView);
                }
                textView.setText(this.gift.Title);
                currencyView.setVisibility(View.VISIBLE);
                priceView.setText("" + this.gift.CashPoints);
                currencyView.setImageResource(R.mipmap.diamond);
            } else {
                iconView.setImageResource(R.mipmap.admire);
                priceView.setText(R.string.cash);
                textView.setText(R.string.admire);
                currencyView.setVisibility(View.GONE);
                selectView.setVisibility(View.GONE);
            }
            tileView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The admire entry (negative id) is never selected: when a Callback is set, it goes
            // straight to it and then closes the popup if it is showing.
            if (gift.getId() < 0) {
                if (mCallback != null) {
                    mCallback.onSeleted(gift);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            } else {
                // Single selection: every cached GiftHolder has its flag and mark cleared before
                // this one is selected.
                Iterator<List<GridPagerView.TileHolder>> iterator = adapter.getHolderCache().values().iterator();
                while (iterator.hasNext()) {
                    List<GridPagerView.TileHolder> holders = iterator.next();
                    for (GridPagerView.TileHolder holder : holders) {
                        if (holder instanceof GiftHolder) {
                            GiftHolder giftHolder = (GiftHolder) holder;
                            giftHolder.isSelected = false;
                            giftHolder.selectView.setVisibility(View.GONE);
                        }
                    }
                }
                isSelected = true;
                selectView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getView() {
            return tileView;
        }
    }

    public interface Callback {
        void onSeleted(Chat gift);

        void onDismiss();
    }
}
