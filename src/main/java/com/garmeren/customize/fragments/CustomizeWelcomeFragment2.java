/*
 * Shows a welcome page with a camera preview and a next button. Tapping the button posts a
 * LoginSwitchEvent carrying 1 on the shared EventBus, and whatever subscribes there decides what
 * happens next. The capture size of 720 by 1280 is set on CameraGLView while the view is inflated,
 * and the camera view is paused when the fragment is destroyed.
 */
package com.garmeren.customize.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.media.record.CameraGLView;

public class CustomizeWelcomeFragment2 extends Fragment {
    private CameraGLView cameraView;
    private Button nextBtn;

    public static CustomizeWelcomeFragment2 newInstance() {
        CustomizeWelcomeFragment2 fragment = new CustomizeWelcomeFragment2();
        Bundle args = new Bundle();
        // An empty Bundle is attached so getArguments() never returns null for this fragment.
        fragment.setArguments(args);
        return fragment;
    }

    public CustomizeWelcomeFragment2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_welcome_fragment2, container, false);
        // setVideoSize is called on the class rather than on cameraView, so it runs before the
        // view reference is even looked up.
        CameraGLView.setVideoSize(720, 1280);
        cameraView = (CameraGLView) view.findViewById(R.id.camera_view);
        nextBtn = (Button) view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment only posts the event; reacting to the value 1 is left to
                // subscribers on the bus.
                EventBus.getBus().post(new LoginSwitchEvent(1));
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // cameraView is null if onCreateView never ran, so the check avoids a null dereference.
        if (cameraView != null) {
            cameraView.onPause();
        }
        super.onDestroy();
    }
}
