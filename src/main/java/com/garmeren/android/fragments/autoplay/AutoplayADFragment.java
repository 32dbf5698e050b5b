package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;

/**
 * Autoplay page that shows an ad for one page slice, then lets the pager move on.
 */
public class AutoplayADFragment extends AbstractAutoplayFragment {
    private AdsProxy adsProxy;

    public static AutoplayADFragment newInstance() {
        return new AutoplayADFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_autoplay_ad, container, false);
        adsProxy = new AdsProxy();
        // The ad is put in when the view is built, so the page is ready before the pager starts
        // it.
        adsProxy.insertAds(getActivity(), (ViewGroup) view.findViewById(R.id.ad_container), 0);
        isReady = true;
        return view;
    }

    @Override
    public void onDestroy() {
        // Null if the view was never built.
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void start() {
        if (mCallback != null) {
            mCallback.onStarted();
        }
        mTimer.start();
    }

    @Override
    public void pause() {
        mTimer.pause();
    }

    @Override
    public void dispose() {
        // Only stops the timer. The ad is released in onDestroy.
        mTimer.pause();
    }
}
