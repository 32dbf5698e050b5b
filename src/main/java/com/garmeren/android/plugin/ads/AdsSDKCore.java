/*
 * Fills a container view with a banner ad. It tries Google Mobile Ads first and, if that ad fails
 * to load, shows an Amazon ad in the same container. insertAds stores the context, container and
 * style that both loaders read, and destroy releases whichever ad views were created. Ad ids are
 * read from the application's manifest meta-data.
 */
package com.garmeren.android.plugin.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.garmeren.android.common.ads.AdsCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdsSDKCore implements AdsCore{
    private static final String TAG="AdsSDKCore";
    private Context mContext;
    private AdView googleAdView;
    private AdLayout amazonAdView;
    private ViewGroup mContainer;
    /**
     * The style is chosen by the caller. For Google, 1 asks for a medium rectangle, 0 for a
     * standard banner and any other value for a smart banner.
     */
    private int layoutStyle;

    @Override
    public void insertAds(Context context, ViewGroup container, int style) {
        mContext = context;
        mContainer = container;
        layoutStyle = style;
        doGoogle();
    }

    /**
     * Clears the container, initializes the SDK with the app id, adds a full-width ad view and
     * starts an asynchronous load. The result arrives only through the listener.
     */
    private void doGoogle(){
        mContainer.removeAllViews();
        String gadAppId = SystemUtil.getApplicationMetaData(mContext,"GOOGLE_ADS_APP_ID");
        String gadUnitId = SystemUtil.getApplicationMetaData(mContext,"GOOGLE_ADS_UNIT_ID");
        MobileAds.initialize(mContext, gadAppId);
        googleAdView = new AdView(mContext);
        if(layoutStyle == 1){
            googleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }else if(layoutStyle == 0) {
            googleAdView.setAdSize(AdSize.BANNER);
        }else {
            googleAdView.setAdSize(AdSize.SMART_BANNER);
        }
        googleAdView.setAdUnitId(gadUnitId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.addView(googleAdView, params);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // A Google load failure is logged with its error code and then replaced by an Amazon ad.
        // Success needs no handling because the view is already in the container.
        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                CLog.i(TAG, "google load ads failed, " + errorCode);
                // fall back to Amazon ads
                doAmazon();
            }
        });
        googleAdView.loadAd(adRequest);
    }


    private void doH2(){

    }

    private void doAmazon(){
        // Removing all views takes the failed Google view out of the container before the Amazon
        // view is added, so only one ad shows at a time. googleAdView is still held so that
        // destroy can release it.
        mContainer.removeAllViews();
        String amazonAppKey = SystemUtil.getApplicationMetaData(mContext,"AMAZON_ADS_APP_KEY");
        AdRegistration.setAppKey(amazonAppKey);

        if(layoutStyle ==1){
            amazonAdView = new AdLayout(mContext, com.amazon.device.ads.AdSize.SIZE_300x250);
        }else if(layoutStyle ==1){
            amazonAdView = new AdLayout(mContext, com.amazon.device.ads.AdSize.SIZE_320x50);
        }else {
            amazonAdView = new AdLayout(mContext, com.amazon.device.ads.AdSize.SIZE_AUTO);
        }
        amazonAdView = new AdLayout(mContext, layoutStyle == 1? com.amazon.device.ads.AdSize.SIZE_300x250: com.amazon.device.ads.AdSize.SIZE_320x50);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainer.addView(amazonAdView, params);
        AdTargetingOptions adOptions = new AdTargetingOptions();
        // Only failures are acted on, and only by logging; there is no further fallback after
        // Amazon.
        amazonAdView.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {

            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                CLog.i(TAG, "Amazon load ads failed, " + adError.getCode() + " : " + adError.getMessage());
            }

            @Override
            public void onAdExpanded(Ad ad) {

            }

            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {

            }
        });
        amazonAdView.loadAd(adOptions);
    }

    /**
     * Each view is destroyed only if it was created, so calling this before insertAds does
     * nothing.
     */
    @Override
    public void destroy(){
        if(googleAdView!=null){
            googleAdView.destroy();
        }
        if(amazonAdView!=null){
            amazonAdView.destroy();
        }
    }
}
