package com.garmeren.module.cupid.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Throws a removed card off the stack to one side (see setRemoveDirection) instead of fading it
 * in place.
 */
public class CardItemAnimator extends DefaultItemAnimator {
    /**
     * 1 throws a card right and -1 throws it left. The default is right.
     */
    private int direction = 1;

    /**
     * CardItemTouchHelperCallback.SWIPED_LEFT sends the next removed card out to the left, any
     * other value to the right.
     */
    public void setRemoveDirection(int swipedDirection) {
        direction = swipedDirection == CardItemTouchHelperCallback.SWIPED_LEFT ? -1 : 1;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        dispatchRemoveStarting(holder);
        // A card moves out by 1.5 times its width so that it clears the screen even while tilted
        // 15 degrees. A 400 px card ends 600 px to the side.
        view.animate().translationX(direction * view.getWidth() * 1.5f).rotation(direction * 15f).alpha(0f)
                .setDuration(getRemoveDuration()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view is reused for a later card, so the listener and pose are reset.
                        // Without this, the card would come back offscreen, tilted and invisible.
                        view.animate().setListener(null);
                        view.setTranslationX(0f);
                        view.setRotation(0f);
                        view.setAlpha(1f);
                        dispatchRemoveFinished(holder);
                    }
                }).start();
        // The throw has already started here, so no runPendingAnimations pass is asked for.
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        item.itemView.animate().cancel();
        super.endAnimation(item);
    }
}
