package com.garmeren.android.view;

import android.app.Activity;

/**
 * Speech search over the whole screen: the screen's title and what is heard; the reading goes to
 * the callback.
 */
public class MicroRecognizationView {

    public interface Callback {
        void callback(String value);
    }

    public static void show(Activity activity, String title, final Callback callback) {
        // The reading is passed on unchanged; callback must not be null.
        SpeechDialogHelper.listen(activity, title, true, new SpeechDialogHelper.ResultCallback() {
            @Override
            public void callback(String value) {
                callback.callback(value);
            }
        });
    }
}
