package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.MatchFormStepThreeEvent;

/**
 * Step three of a match post: its easter eggs and where it is watched, either a live RTMP address
 * or a video picked from the device. With isShowList the event type is picked next; otherwise
 * this is the last step.
 */
public class MatchStepThreeFragment extends Fragment {

    private boolean isShowList;
    private EditText eggsBox;
    private EditText linkBox;

    public static MatchStepThreeFragment newInstance(boolean isShowList) {
        MatchStepThreeFragment fragment = new MatchStepThreeFragment();
        fragment.isShowList = isShowList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_step_three, container, false);
        eggsBox = (EditText) view.findViewById(R.id.extrainfo_edit_box);
        linkBox = (EditText) view.findViewById(R.id.link_edit_box);
        view.findViewById(R.id.bt_addvideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideo(getActivity());
            }
        });
        Button nextBtn = (Button) view.findViewById(R.id.btn_next);
        // The button text shows whether another step follows.
        nextBtn.setText(isShowList ? R.string.next : R.string.done);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = linkBox.getText().toString().trim();
                // A link, typed or picked, is required; the eggs may be empty.
                if (TextUtils.isEmpty(link)) {
                    linkBox.setError(getString(R.string.choose_image_video));
                } else {
                    EventBus.getBus().post(new MatchFormStepThreeEvent(eggsBox.getText().toString().trim(), link, link.startsWith("rtmp://")));
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first picked video's path replaces whatever was typed, so it goes out with the flag
        // false.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null) {
            String[] videos = data.getStringArrayExtra("videos");
            if (videos != null && videos.length > 0) {
                linkBox.setText(videos[0]);
            }
        }
    }
}
