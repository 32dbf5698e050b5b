package com.garmeren.module.cupid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.widget.FontTextView;

/**
 * Second step of the cupid profile: whom the user wants to meet. A choice moves on to the third
 * step (LoginSwitchEvent(-5)) with the names and picture handed on.
 */
public class CreateCupidProfileStepTwoFragment extends Fragment {
    private String firstName;
    private String lastName;
    private String iconUrl;
    private String eventId;

    public static CreateCupidProfileStepTwoFragment newInstance(String firstName, String lastName, String iconUrl, String eventId) {
        CreateCupidProfileStepTwoFragment fragment = new CreateCupidProfileStepTwoFragment();
        fragment.setArguments(new Bundle());
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.iconUrl = iconUrl;
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);
        FontTextView title = (FontTextView) view.findViewById(R.id.text_title);
        title.setText("Looking for...");
        ((RadioButton) view.findViewById(R.id.rbn_check_one)).setText(getString(R.string.male));
        ((RadioButton) view.findViewById(R.id.rbn_check_two)).setText(getString(R.string.female));
        ((RadioGroup) view.findViewById(R.id.rgp_sex)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -5 switches the sign-in to the third step.
                LoginSwitchEvent next = new LoginSwitchEvent(-5);
                // The names and picture ride on the event so the third step can be built with
                // them.
                next.firstName = firstName;
                next.lastName = lastName;
                next.iconUrl = iconUrl;
                EventBus.getBus().post(next);
            }
        });
        return view;
    }
}
