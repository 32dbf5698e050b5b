package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.MatchFormStepOneEvent;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Step one of a match post: its title, the players and a cover picture (optional).
 */
public class MatchStepOneFragment extends Fragment {

    private EditText titleBox;
    private EditText playerBox;
    private ImageView coverView;
    /**
     * Null until a cover is picked; the event then carries null.
     */
    private String coverPath;

    public static MatchStepOneFragment newInstance() {
        return new MatchStepOneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_step_one, container, false);
        titleBox = (EditText) view.findViewById(R.id.title_edit_box);
        playerBox = (EditText) view.findViewById(R.id.name_edit_box);
        coverView = (ImageView) view.findViewById(R.id.cover_photo_box);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleBox.getText().toString().trim();
                String player = playerBox.getText().toString().trim();
                // Title is checked before players, so each tap marks only the first missing one.
                if (TextUtils.isEmpty(title)) {
                    titleBox.setError(getString(R.string.enter_title));
                } else if (TextUtils.isEmpty(player)) {
                    playerBox.setError(getString(R.string.enter_content));
                } else {
                    // Every valid tap posts again.
                    EventBus.getBus().post(new MatchFormStepOneEvent(title, player, coverPath));
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or a result without data keeps the earlier cover.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos != null && photos.length > 0) {
                // Only the first picked photo becomes the cover.
                coverPath = photos[0];
                Picasso.with(getActivity()).load(new File(coverPath)).fit().centerCrop().into(coverView);
            }
        }
    }
}
