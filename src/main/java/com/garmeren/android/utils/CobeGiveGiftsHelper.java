package com.garmeren.android.utils;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.view.GiftPopupWindow;

import java.util.List;

/**
 * Gives a user a gift: the gift panel (the gifts of the settings' gift channel) opens; a gift
 * picked is sent as a gift comment (type 17) on that gift, naming the receiver; the admire entry
 * opens the cash screen instead.
 */
public class CobeGiveGiftsHelper {
    private GiftPopupWindow popup;

    public void config(final FragmentActivity activity, final Long receiver) {
        popup = GiftPopupWindow.show(activity, new GiftPopupWindow.Callback() {
            @Override
            public void onSeleted(Chat gift) {
                // Only a gift with a positive id is sent; the admire entry has none and opens the
                // cash screen.
                if (gift.getId() != null && gift.getId() > 0) {
                    send(activity, receiver, gift);
                } else {
                    ContainerActivity.goForCash(activity, activity.getString(R.string.for_admire));
                }
            }

            @Override
            public void onDismiss() {
                // Cleared so that a result arriving after the panel closed does not dismiss it
                // again.
                popup = null;
            }
        });
    }

    private void send(final FragmentActivity activity, Long receiver, Chat gift) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", gift.ID + ""));
        params.add(new NameValue("referenceid", receiver));
        // The comment goes on the gift itself, in the settings' gift channel; the receiver travels
        // in referenceid and the gift id in message.
        CommentProxy.getInstance().sendComment(AppConfiguration.get().giftId, gift.ID, 6, 17, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                final boolean sent = ret == 1;
                // runOnUiThread lets the callback arrive on any thread while the Toast and dismiss
                // run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, sent ? R.string.done : R.string.tip_update_failed, Toast.LENGTH_SHORT).show();
                        // Only success closes the panel, so a failed gift can be picked again.
                        if (sent && popup != null) {
                            popup.dismiss();
                        }
                    }
                });
            }
        });
    }
}
