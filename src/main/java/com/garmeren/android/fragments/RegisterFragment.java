package com.garmeren.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.events.RegisterEvent;

/**
 * The sign-up form of the sign-in screen: email, password (twice) and name. A valid form is posted
 * as a RegisterEvent, which the sign-in screen sends; the password is kept for signing in again.
 */
public class RegisterFragment extends Fragment {

    /**
     * The shortest password accepted, in characters.
     */
    static final int MIN_PASSWORD = 6;

    private EditText emailView;
    private EditText passwordView;
    private EditText confirmView;
    private EditText firstNameView;
    private EditText lastNameView;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        emailView = (EditText) view.findViewById(R.id.email);
        passwordView = (EditText) view.findViewById(R.id.password);
        confirmView = (EditText) view.findViewById(R.id.confirm_password_edit_box);
        firstNameView = (EditText) view.findViewById(R.id.firstname_edit_box);
        lastNameView = (EditText) view.findViewById(R.id.lastname_edit_box);
        view.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
        view.findViewById(R.id.text_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the sign-in screen to signing in with an ID (login type 1).
                EventBus.getBus().post(new LoginSwitchEvent(1));
            }
        });
        return view;
    }

    /**
     * The first field found wrong gets the error and the focus; nothing is sent then.
     */
    void attemptRegister() {
        String email = emailView.getText().toString().trim();
        // Not trimmed, unlike the other fields: leading and trailing spaces count toward the
        // length and must match in the confirmation.
        String password = passwordView.getText().toString();
        String firstName = firstNameView.getText().toString().trim();
        String lastName = lastNameView.getText().toString().trim();
        EditText wrong = null;
        // Checked in order: email, password length, confirmation, first name. The last name may be
        // empty.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailView.setError(getString(R.string.error_invalid_email));
            wrong = emailView;
        } else if (password.length() < MIN_PASSWORD) {
            passwordView.setError(getString(R.string.error_invalid_password));
            wrong = passwordView;
        } else if (!password.equals(confirmView.getText().toString())) {
            confirmView.setError(getString(R.string.error_invalid_password));
            wrong = confirmView;
        } else if (TextUtils.isEmpty(firstName)) {
            firstNameView.setError(getString(R.string.enter_content));
            wrong = firstNameView;
        }
        if (wrong != null) {
            wrong.requestFocus();
            return;
        }
        // Saved under "login"/"psw" before the event is posted.
        getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("psw", password).apply();
        EventBus.getBus().post(new RegisterEvent(email, password, firstName, lastName, firstName));
    }
}
