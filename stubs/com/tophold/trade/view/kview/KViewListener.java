// Stand-in for Tophold KView's com.tophold.trade.view.kview.KViewListener.
package com.tophold.trade.view.kview;

public interface KViewListener {
    interface MasterTouchListener {
        void needLoadMore();

        void onLongTouch(Quotes preQuotes, Quotes currentQuotes);

        void onUnLongTouch();
    }
}
