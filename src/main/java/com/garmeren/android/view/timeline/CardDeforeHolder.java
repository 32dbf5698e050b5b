package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.CardView;

import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;

/**
 * One card of the card pagers (quiz, vote, gram, horoscope, news cards). The pager adds getView()
 * to its container and finds the holder again through the card's tag; it binds the card's chat,
 * starts the card in front, pauses the others and releases a card it drops. The lifecycle calls
 * do nothing for cards that play nothing.
 */
public abstract class CardDeforeHolder {

    /**
     * The card's root view; forChat does nothing while this is null.
     */
    public abstract CardView getView();

    public void bindData(Chat chat) {
    }

    /**
     * Sets the card's countdown (the quiz timer); cards without a timer ignore it.
     */
    public void setCountdown(boolean start, long time, int count) {
    }

    /**
     * Called when the screen turns, for cards that size their text to the screen.
     */
    public void setTextSize() {
    }

    public void initView() {
    }

    public void start() {
    }

    public void pause() {
    }

    public void release() {
    }

    /**
     * Opens the card's chat the way the lists open an item.
     */
    public void forChat(Chat chat) {
        // Without a chat or a view there is nothing to open.
        if (chat == null || getView() == null) {
            return;
        }
        Activity activity = findActivity(getView().getContext());
        if (activity != null) {
            ActivityHelper.goItem(activity, null, chat);
        }
    }

    /**
     * A view's context may wrap its Activity, so this walks down the ContextWrapper chain. It
     * returns null when no Activity is found, and forChat then does nothing.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
