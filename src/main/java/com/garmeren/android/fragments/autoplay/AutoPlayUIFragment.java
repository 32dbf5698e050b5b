/*
 * Overlay controls for autoplay: a close button that posts an ExitEvent on the app event bus, a
 * grid button that forwards to the callback given at creation, a circular progress bar the host
 * updates, and an ad container filled when the view is built. The callback lives in a plain field,
 * not in the arguments bundle, so it exists only on instances made through newInstance.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.widget.CircleProgressBar;

public class AutoPlayUIFragment extends Fragment {
    private CircleProgressBar progressView;
    private View closeBtn;
    private View gridBtn;
    private AdsProxy adsProxy;
    private AutoplayUICallback mCallback;

    public static AutoPlayUIFragment newInstance(AutoplayUICallback callback) {
        AutoPlayUIFragment fragment = new AutoPlayUIFragment();
        // Stored directly on the instance. A fragment the system recreates from its class has
        // mCallback null, which the grid click handler tolerates.
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_play_ui, container, false);
        closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit is signalled by an event, not the callback, so any subscriber to ExitEvent
                // can react to it.
                EventBus.getBus().post(new ExitEvent());
            }
        });
        gridBtn = view.findViewById(R.id.grid_btn);
        gridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.showGridLayout();
                }
            }
        });
        progressView = (CircleProgressBar) view.findViewById(R.id.progress_view);

        adsProxy = new AdsProxy();
        // A new ad proxy is created with each view and destroyed in onDestroy.
        adsProxy.insertAds(getActivity(), (ViewGroup) view.findViewById(R.id.ad_container), 0);

        return view;
    }

    @Override
    public void onDestroy() {
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Valid only after onCreateView, because progressView is assigned there. The value goes
     * straight to the bar.
     */
    public void updateProgress(int position) {
        progressView.setProgress(position);
    }

    public interface AutoplayUICallback{
        void showGridLayout();
    }
}
