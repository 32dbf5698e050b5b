package com.garmeren.android.widget;

import android.view.View;

/**
 * Listener of the hold buttons: a short tap, the start of a hold, the finger's move while held
 * and the end of the hold.
 */
public interface OnHoldListener {
    void onClick(View view);

    void onHoldStart(View view);

    void onHoldMove(View view, float shift);

    void onHoldEnd(View view);
}
