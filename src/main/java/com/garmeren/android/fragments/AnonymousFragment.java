package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.RegisterEvent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.UUID;

/**
 * Quick sign-up without an email: a nickname and, if picked, a picture. The account is made for
 * this device ("<device id>@<app>") with a random password, which is kept for signing in again.
 */
public class AnonymousFragment extends Fragment {

    /**
     * Holds the field that gets the nickname; the last-name box of the shared layout is hidden.
     */
    private EditText nicknameView;
    private ImageView iconView;
    /**
     * Local file path of the picked picture; null until one is picked, and then sent as the
     * event's hosturl.
     */
    private String iconPath;

    public static AnonymousFragment newInstance() {
        return new AnonymousFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_profile, container, false);
        nicknameView = (EditText) view.findViewById(R.id.firstname_edit_box);
        view.findViewById(R.id.lastname_edit_box).setVisibility(View.GONE);
        iconView = (ImageView) view.findViewById(R.id.head_icon_view);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        view.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return view;
    }

    /**
     * Signs up with the typed nickname as first name and last name, an empty fourth field, and a
     * fresh random password.
     */
    private void register() {
        String nickname = nicknameView.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            nicknameView.setError(getString(R.string.enter_content));
            return;
        }
        // 32 hex digits of a random UUID without dashes, cut to the first 12, e.g. "3f2a9c0b71de".
        String password = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Saved before the event is posted, so the password is on the device whatever the
        // sign-up's outcome. A later sign-up overwrites it.
        getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("psw", password).apply();
        // The account name is this device's UDID joined to the app name, so one device maps to one
        // anonymous account per app.
        RegisterEvent event = new RegisterEvent(AppConfiguration.get().UDID + "@" + AppConfiguration.get().APP, password, nickname, "", nickname);
        event.hosturl = iconPath;
        EventBus.getBus().post(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos != null && photos.length > 0) {
                iconPath = photos[0];
                Picasso.with(getActivity()).load(new File(iconPath)).fit().centerCrop().into(iconView);
            }
        }
    }
}
