package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.module.wepro.fragment.WeproProfileFragment;

/**
 * The profile tab of the main screen: the app's own profile page for the signed-in account.
 */
public class CustomeProfileFactory {

    public static Fragment newInstance() {
        // With the literal first, a null APP falls through to the shared profile page.
        if ("wepro".equals(AppConfiguration.get().APP)) {
            return WeproProfileFragment.newInstance(AppConfiguration.get().ACCOUNT_ID);
        }
        return UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
    }
}
