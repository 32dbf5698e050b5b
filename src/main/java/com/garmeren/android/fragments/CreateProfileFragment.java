package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shown once after a new account's first sign-in: the names the sign-in service gave, to be
 * checked and saved to the profile with the user's sex before going home.
 */
public class CreateProfileFragment extends Fragment {

    private String firstName;
    private String lastName;
    private String iconUrl;
    private EditText firstNameView;
    private EditText lastNameView;

    /**
     * Values live only in fields, and the view is filled from them. A null or empty iconUrl leaves
     * the face as laid out.
     */
    public static CreateProfileFragment newInstance(String firstName, String lastName, String iconUrl, String eventId) {
        CreateProfileFragment fragment = new CreateProfileFragment();
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.iconUrl = iconUrl;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_profile, container, false);
        firstNameView = (EditText) view.findViewById(R.id.firstname_edit_box);
        lastNameView = (EditText) view.findViewById(R.id.lastname_edit_box);
        firstNameView.setText(firstName);
        lastNameView.setText(lastName);
        ImageView iconView = (ImageView) view.findViewById(R.id.head_icon_view);
        // Picasso rejects an empty path, so an empty url skips loading and keeps the layout's own
        // picture.
        if (!TextUtils.isEmpty(iconUrl)) {
            Picasso.with(getActivity()).load(iconUrl).fit().centerCrop().into(iconView);
        }
        view.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    /**
     * Both names are trimmed. Only the first name is required; an empty last name is sent as empty
     * text.
     */
    private void save() {
        final String first = firstNameView.getText().toString().trim();
        final String last = lastNameView.getText().toString().trim();
        if (TextUtils.isEmpty(first)) {
            firstNameView.setError(getString(R.string.enter_content));
            return;
        }
        // The sex is what the sign-in reads: Sex 0 is a profile still to fill in.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", first));
        params.add(new NameValue("lastname", last));
        // Any choice other than male, even no choice, sends 2, so this save never sends 0.
        params.add(new NameValue("sex", ((RadioGroup) getView().findViewById(R.id.gender_radio)).getCheckedRadioButtonId() == R.id.male_radio ? 1 : 2));
        UserProxy.getInstance().updateProfile(params, new BaseCallback() {
            @Override
            public void callback() {
                // The answer can arrive after the fragment has left its activity; then nothing is
                // shown.
                if (getActivity() == null) {
                    return;
                }
                // The callback may come on another thread, so the toast and the bus post run on
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a ret of 1 counts as success; every other value shows the failure
                        // toast.
                        if (ret == 1) {
                            EventBus.getBus().post(new GoHomeEvent(1));
                        } else {
                            Toast.makeText(getActivity(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
