package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;

/**
 * The extra steps of a new profile after sign-up: the bio step (getInstance) and the interests
 * step (newInstance), filled from what the sign-in service gave (linkedInfo) when there is some.
 */
public class CustomerEditExtraFactory {

    /**
     * Despite its name, this gives the bio step; both newInstance overloads give the interests
     * step.
     */
    public static Fragment getInstance(String linkedInfo) {
        return WeproBioStepFragment.newInstance(linkedInfo);
    }

    /**
     * Used when the sign-in service gave nothing.
     */
    public static Fragment newInstance() {
        return WeproStepFragment.newInstance();
    }

    public static Fragment newInstance(String linkedInfo) {
        return WeproStepFragment.newInstance(linkedInfo);
    }
}
