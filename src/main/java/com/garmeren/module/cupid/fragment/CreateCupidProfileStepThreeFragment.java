package com.garmeren.module.cupid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Last step of the cupid profile: the user's age, which the cupid filter matches as the
 * profile's rank. Once saved the sign-in goes on to the home screen.
 */
public class CreateCupidProfileStepThreeFragment extends Fragment {
    /**
     * The lowest age accepted.
     */
    private static final int MIN_AGE = 18;

    private String firstName;
    private String lastName;
    private String iconUrl;
    private String eventId;
    private EditText ageEdit;

    public static CreateCupidProfileStepThreeFragment newInstance(String firstName, String lastName, String iconUrl, String eventId) {
        CreateCupidProfileStepThreeFragment fragment = new CreateCupidProfileStepThreeFragment();
        fragment.setArguments(new Bundle());
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.iconUrl = iconUrl;
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cupid_profile_age, container, false);
        ageEdit = (EditText) view.findViewById(R.id.age_edit);
        view.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    private void submit() {
        String text = ageEdit.getText().toString().trim();
        // The checks short-circuit, so parseInt only sees 1 to 3 digits and cannot overflow. "17"
        // and "1000" are refused; "18" is accepted.
        if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text) || text.length() > 3 || Integer.parseInt(text) < MIN_AGE) {
            Toast.makeText(getActivity(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        // The age is stored as the profile's rank.
        params.add(new NameValue("rank", Integer.parseInt(text)));
        EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, params, new EventCallback() {
            @Override
            public void callback(Event profile) {
                // On failure nothing is posted and the user stays on this step.
                if (ret == 1) {
                    EventBus.getBus().post(new GoHomeEvent(1));
                }
            }
        });
    }
}
