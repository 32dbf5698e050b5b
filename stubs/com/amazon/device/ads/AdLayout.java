// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdLayout: an empty view; ads load nothing,
// so every load ends in onAdFailedToLoad(NO_FILL) on the main thread.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final AdSize mAdSize;
    private AdListener mListener;
    private boolean mDestroyed;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        mAdSize = adSize;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) {
                    mListener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show"));
                }
            }
        });
        // Reports the request as started although no ad is ever fetched.
        return true;
    }

    public void destroy() {
        mDestroyed = true;
    }
}
