package com.garmeren.android.view;

import android.app.Activity;

import com.garmeren.android.R;

/**
 * Speech search in a small dialog; the reading goes to the callback.
 */
public class SpeechRecognizationView {

    public interface Callback {
        void callback(String value);
    }

    public static void show(Activity activity, final Callback callback) {
        // Small dialog, not full screen, titled with the search string. The reading passes through
        // unchanged.
        SpeechDialogHelper.listen(activity, activity.getString(R.string.search), false, new SpeechDialogHelper.ResultCallback() {
            @Override
            public void callback(String value) {
                callback.callback(value);
            }
        });
    }
}
