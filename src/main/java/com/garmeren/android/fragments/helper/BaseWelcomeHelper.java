/*
 * Sets up the welcome and sign-in screen that subclasses share. initView finds the views in the
 * given content view and picks the anonymous or the normal layout from configuration. It wires the
 * sign-in, sign-up, terms and policy buttons to post LoginSwitchEvent codes on the event bus. It
 * also filters the configured welcome button codes and passes them to the subclass through
 * configButtons. initView must be called after construction, and the content view must contain
 * every ID it looks up.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class BaseWelcomeHelper {
    public FragmentActivity mActivity;

    protected LinearLayout buttonBar;
    protected LinearLayout topButtonBar;
    private View anonymousLayout;
    private View normalLayout;
    private View mContentView;
    private View anonymousSignInBtn;
    private View anonymousSignUpBtn;

    public BaseWelcomeHelper(FragmentActivity mActivity, View liveParentLayout) {
        this.mActivity = mActivity;
        this.mContentView = liveParentLayout;
    }

    public void initView() {
        normalLayout = mContentView.findViewById(R.id.normal_layout);
        // Home style 101 makes the normal layout's background transparent.
        if (AppConfiguration.get().homeStyle == 101) {
            normalLayout.setBackgroundResource(android.R.color.transparent);
        }
        anonymousLayout = mContentView.findViewById(R.id.anonymous_layout);
        anonymousSignInBtn = mContentView.findViewById(R.id.anonymous_sign_in_btn);
        anonymousSignUpBtn = mContentView.findViewById(R.id.anonymous_sign_up_btn);
        topButtonBar = (LinearLayout) mContentView.findViewById(R.id.topbuttonBar);

        TextView signView = (TextView) mContentView.findViewById(R.id.tv_sign);
        TextView signView1 = (TextView) mContentView.findViewById(R.id.tv_sign_1);
        // Both sign labels get the agree text only when agreeEnabled is 1. Otherwise they keep
        // their layout text.
        if (AppConfiguration.get().agreeEnabled == 1) {
            signView.setText(mActivity.getText(R.string.agree_info));
            signView1.setText(mActivity.getText(R.string.agree_info));
        }

        buttonBar = (LinearLayout) mContentView.findViewById(R.id.buttonBar);
        // A non-empty zorroDomain shows the anonymous layout and hides the normal one. Exactly one
        // of the two is visible.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            anonymousLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
        // Codes posted through LoginSwitchEvent are 1 for sign in, 20 for sign up, 21 for policy
        // and 22 for terms.
        anonymousSignInBtn.setOnClickListener(v -> EventBus.getBus().post(new LoginSwitchEvent(1)));
        anonymousSignUpBtn.setOnClickListener((v) ->  EventBus.getBus().post(new LoginSwitchEvent(20)));

        mContentView.findViewById(R.id.terms_service_btn).setOnClickListener((v) ->  goTerms());
        mContentView.findViewById(R.id.privacy_policy_btn).setOnClickListener((v) ->  goPolicy());

        // A second pair of terms and policy buttons routes to the same handlers.
        mContentView.findViewById(R.id.terms_service_btn1).setOnClickListener((v) ->  goTerms());
        mContentView.findViewById(R.id.privacy_policy_btn1).setOnClickListener((v) ->  goPolicy());

        // For example, "1,2,4,6" splits into four codes. Removing "1" leaves 2, 4 and 6, and in
        // China on a non-debuggable build only 4 remains.
        String[] sets = AppConfiguration.get().welbuttons.split(",");
        List<String> list = new ArrayList<>();
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size.
        // The remove calls below would throw UnsupportedOperationException on it.
        list.addAll(Arrays.asList(sets));
        // remove(Object) drops only the first "1", so a repeated "1" would stay.
        list.remove("1");
        // The region filter is skipped entirely on debuggable builds.
        if (! SystemUtil.isDebuggable(mActivity) ) {
            Iterator<String> it = list.iterator();

            while (it.hasNext()) {
                String s = it.next();
                // Empty entries come from input such as ",2", where split yields a leading empty
                // string. They are skipped and stay in the list passed on.
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                // A non-numeric entry, or one with spaces such as " 2", throws
                // NumberFormatException and ends initView here.
                int a =  Integer.parseInt(s);

                if ( TransferConfig.get().isInChina && (a == 2 || a == 3 || a == 6 || a == 7)) {
                    it.remove();
                }
            }
        }

        configButtons(list);
    }

    private void goPolicy() {
        EventBus.getBus().post(new LoginSwitchEvent(21));
    }

    private void goTerms() {
        EventBus.getBus().post(new LoginSwitchEvent(22));
    }

    /**
     * The list receives the remaining codes as strings, in configured order, and may include empty
     * strings.
     */
    protected abstract void configButtons(List<String> list);
}
