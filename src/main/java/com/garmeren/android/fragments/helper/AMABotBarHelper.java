package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.module.ama.AmaBotActionEvent;

/**
 * The bar of an AMA room while a question is open (its latest AMA item is 101 to 103): the one who
 * asked may recall it (0); the room's host may reject (1) or close (2) it.
 */
public class AMABotBarHelper extends RoomBotBarHelper {

    AMABotBarHelper(Activity activity, View barView, Like room) {
        super(activity, barView, room);
    }

    public void configState(Chat latestAMAItem) {
        // Built again on every call, so stale buttons never remain.
        mBarView.removeAllViews();
        // SubType range is inclusive. A null item counts as no open question, and the bar is
        // hidden.
        boolean open = latestAMAItem != null && latestAMAItem.SubType >= Chat.SUBTYPE_AMA_ASK && latestAMAItem.SubType <= Chat.SUBTYPE_AMA_CONVERSATION;
        long me = AppConfiguration.get().ACCOUNT_ID;
        if (open) {
            // Accounts are compared by absolute value. The host gets Reject and Close but never
            // Recall, even for a question the host asked.
            if (Math.abs(mRoom.AccountID) == me) {
                addAction("Reject", 1);
                addAction("Close", 2);
            } else if (Math.abs(latestAMAItem.AccountID) == me) {
                addAction("Recall", 0);
            }
        }
        mBarView.setVisibility(mBarView.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addAction(String text, final int action) {
        TextView button = newButton(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new AmaBotActionEvent(action));
            }
        });
        mBarView.addView(button);
    }
}
