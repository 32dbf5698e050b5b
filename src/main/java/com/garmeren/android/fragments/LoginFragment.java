/*
 * Login screen that gathers an id or email and a password, checks them locally, and posts a
 * LoginEvent on the app bus instead of logging in itself. Sign-up and third-party tiles post a
 * LoginSwitchEvent carrying a mode number. The fragment is on the bus from onCreate to onDetach,
 * so it also receives NFCTextEvent to fill in credentials read by NFCReadActivity.
 * AppConfiguration decides which controls appear through signUp, zorroDomain, welcomeStyle and
 * signinbuttons. Saved users flagged isself=1 appear as tiles that fill in the form and can submit
 * it.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zodiac.NFCTextEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LoginFragment extends Fragment {
    private final static String TAG = "LoginFragment";

    Picasso picasso;

    private View contentView;
    private View mLoginFormView;
    private LinearLayout loginForm;
    private EditText mEmailView;
    private EditText mPasswordView;

    /**
     * The tag is the int mode number that generateUserTile stored; the cast unboxes the Integer
     * tag.
     */
    private View.OnClickListener tileOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EventBus.getBus().post(new LoginSwitchEvent((int) view.getTag()));
        }
    };


    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here pairs with the unregister in onDetach, and whenReadNFCFinish only
        // receives events while registered.
        EventBus.getBus().register(this);
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        picasso = Picasso.with(getActivity());

        contentView = inflater.inflate(R.layout.fragment_login, container, false);
        loginForm = (LinearLayout) contentView.findViewById(R.id.email_login_form);

        mEmailView = (EditText) contentView.findViewById(R.id.email);

        mPasswordView = (EditText) contentView.findViewById(R.id.password);

        View signInButton = contentView.findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(v -> {
            attemptLogin();
        });

        View forgetButton = contentView.findViewById(R.id.forgetBtn);
        // Reset only posts a LoginEvent carrying just the email; an entry that fails isEmailValid
        // does nothing and shows no error.
        forgetButton.setOnClickListener(v -> {
            String email = mEmailView.getText().toString();
            if (isEmailValid(email)) {
                LoginEvent loginEvent = new LoginEvent(email, null, null, null, null, null, null, null, null, null, null, null);
                EventBus.getBus().post(loginEvent);
            }
        });
        View signupButton = contentView.findViewById(R.id.signupBtn);
        LinearLayout user_list_container = (LinearLayout) contentView.findViewById(R.id.user_list_container);
        signupButton.setOnClickListener(v -> {
            EventBus.getBus().post(new LoginSwitchEvent(0));
        });
        // Sign-up, forgot-password and the saved-user list appear only when signUp is "1" or the
        // build is debuggable; otherwise the field label becomes "ID".
        if (!"1".equals(AppConfiguration.get().signUp) && !SystemUtil.isDebuggable(getContext())) {
            signupButton.setVisibility(View.GONE);
            forgetButton.setVisibility(View.GONE);
            user_list_container.setVisibility(View.GONE);
            TextView email_tag = (TextView) contentView.findViewById(R.id.email_tag);
            email_tag.setText("ID");

            FontTextView sign_info = (FontTextView) contentView.findViewById(R.id.sign_info);
            sign_info.setText(getString(R.string.sign_in_using));
        } else {
            signupButton.setVisibility(View.VISIBLE);
            forgetButton.setVisibility(View.VISIBLE);
            user_list_container.setVisibility(View.VISIBLE);
        }

        // This runs after the block above, so with a zorroDomain set the username label replaces
        // "ID".
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            ((TextView) contentView.findViewById(R.id.email_tag)).setText(R.string.username);
        }

        List<User> users = new Select().from(User.class)
                .where("isself=?", 1)
                .execute();
        if (users != null && users.size() > 0) {
            contentView.findViewById(R.id.switch_user_tag).setVisibility(View.VISIBLE);
            for (User user : users) {
                // Users with an integer FBID above 1 are skipped: "5" is skipped, while "1" or
                // "abc" is listed; parseInt runs only after Util.isInteger accepts the value.
                if (Util.isInteger(user.FBID) && Integer.parseInt(user.FBID) > 1) continue;
                add2UserList(user_list_container, user);
            }
        } else {
            contentView.findViewById(R.id.switch_user_tag).setVisibility(View.INVISIBLE);
        }

        if (AppConfiguration.get().welcomeStyle > 0) {
            // This also shows the switch_user_tag label even when no saved users were found.
            configThirdpartLogin();
        }

        return contentView;
    }

    private void configThirdpartLogin() {
        contentView.findViewById(R.id.switch_user_tag).setVisibility(View.VISIBLE);
        GridLayout mode_container = (GridLayout) contentView.findViewById(R.id.mode_container);

        //Populate mode selector
        if (!TextUtils.isEmpty(AppConfiguration.get().signinbuttons)) {
            // signinbuttons is a comma-separated list of mode numbers; "1,2,3" adds tiles for 2
            // and 3. An entry with spaces or letters makes parseInt throw.
            String[] buttons = AppConfiguration.get().signinbuttons.split(",");
            for (String button : buttons) {
                int n = Integer.parseInt(button);
                if (n > 1) {
                    View icon = generateUserTile(n);
                    mode_container.addView(icon, getLayout());
                }
            }
        }
    }

    private View generateUserTile(int n) {
        View view = View.inflate(getActivity(), R.layout.user_tile, null);
        ImageView iconImage = (ImageView) view.findViewById(R.id.icon);
        TextView text = (TextView) view.findViewById(R.id.text);

        // n indexes both WELCOME_ICONS and WELCOME_COLORS, so it must lie within the bounds of
        // both arrays.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ResConstant.WELCOME_ICONS[n]);
        Bitmap image = Util.drawOverIcon(bitmap, getResources().getColor(ResConstant.WELCOME_COLORS[n]));
        iconImage.setImageBitmap(image);
        view.setTag(n);
        view.setOnClickListener(tileOnClick);
        return view;
    }

    public GridLayout.LayoutParams getLayout() {
        // With undefined positions and weight 1 in both specs, GridLayout places the tiles in the
        // order they are added and stretches them to share the space equally.
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.Spec colspc = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, colspc);
        param.setGravity(Gravity.FILL_HORIZONTAL);
        return param;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // An all-digit entry gets an "id" prefix, so "12345" becomes "id12345", which then passes
        // isEmailValid through its "id" check.
        if (Util.isLong(email)) {
            email = "id" + email;
        }

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The domain is appended unless the entry already contains it, after any "id" prefix, so
        // "12345" becomes "id12345" followed by the domain.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            email = email + (email.contains(AppConfiguration.get().zorroDomain) ? "" : AppConfiguration.get().zorroDomain);
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // An empty id does not show an error; it opens NFC reading with the LOGININ flag, and
            // the credentials come back through whenReadNFCFinish.
            NFCReadActivity.goNFCRead(getActivity(), NFCReadActivity.LOGININ);
            cancel = true;
            focusView = mEmailView;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // focusView is set whenever cancel is true. The email check runs last, so the email field
        // gets focus when both fields fail.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Only email and password are filled in; the other LoginEvent fields stay null for
            // this path.
            LoginEvent loginEvent = new LoginEvent(email, password, null, null, null, null, null, null, null, null, null, null);
            EventBus.getBus().post(loginEvent);
        }
    }

    private boolean isEmailValid(String email) {

        // Accepts an entry that contains "@", is a phone number, is all digits, or starts with
        // "id" in any letter case.
        return (email.contains("@") || Util.validatePhoneNumber(email) || Util.isLong(email) || email.toLowerCase().startsWith("id"));
    }

    private boolean isPasswordValid(String password) {
        // At least 5 characters are needed.
        return password.length() > 4;
    }

    private void add2UserList(LinearLayout userListContainer, User user) {
        View view = View.inflate(getActivity(), R.layout.event_tile_people, null);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView des = (TextView) view.findViewById(R.id.description);
        View btn = view.findViewById(R.id.follow_button);
        btn.setVisibility(View.GONE);
        View selected_box = view.findViewById(R.id.selected_box);
        name.setText(user.getAccountName());
        // The raw UserID is shown as the description only when no zorroDomain is configured.
        if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            des.setText(user.UserID);
        }
        String txt = Util.getShortName(user.FirstName, user.LastName);
        // The avatar is loaded from the user's ID, with initials and a background color derived
        // from it as the fallback, sized to the icon's layout width.
        FaceLoader.load(getContext(), user.ID, txt, Util.getBackgroundColor(user.ID), icon.getLayoutParams().width, icon);
        if (user.isCurrent == 1) {
            selected_box.setVisibility(View.VISIBLE);
        } else {
            selected_box.setVisibility(View.GONE);
        }
        view.setTag(user);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fills in the stored UserID and Password, and submits automatically only when a
                // password is stored; otherwise the user must type one in.
                mEmailView.setText(user.UserID);
                mPasswordView.setText(user.Password);
                if (!TextUtils.isEmpty(user.Password)) {
                    attemptLogin();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The current user goes to index 0 so it sits on top; the others are appended in query
        // order.
        if (user.isCurrent == 1) {
            userListContainer.addView(view, 0, params);
        } else {
            userListContainer.addView(view, params);
        }
    }

    @Subscribe
    public void whenReadNFCFinish(NFCTextEvent event) {
        if (event != null) {
            // Only reads started from the login path (LOGININ) fill the fields, and they are not
            // submitted automatically.
            if (event.fromFlag == NFCReadActivity.LOGININ) {
                mEmailView.setText(event.id);
                mPasswordView.setText(event.psw);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getBus().unregister(this);
    }
}
