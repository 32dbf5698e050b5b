/*
 * Starts speech recognition and hands the recognized text to a SpeechCallback. When the device has
 * an activity for the platform speech intent, recognition runs through GoogleRecognizer. In that
 * case the result comes back through the host activity's onActivityResult, which must be forwarded
 * to this helper's onActivityResult. Otherwise an in-app view collects the speech and calls the
 * callback directly.
 */
package com.garmeren.android.component;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.garmeren.android.utils.speech.GoogleRecognizer;
import com.garmeren.android.view.MicroRecognizationView;
import com.garmeren.android.view.SpeechRecognizationView;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizeHelper {
    public static final int STYLE_FULL = 0;
    public static final int STYLE_DIALOG = 1;
    private GoogleRecognizer mGoogleRecognizer;
    private Activity mActivity;
    private String mTitle;
    private int mStyle;
    private SpeechCallback mCallback;

    public SpeechRecognizeHelper(Activity activity,String title,int style,SpeechCallback callback){
        mActivity = activity;
        mTitle = title;
        mStyle = style;
        mCallback = callback;
    }

    public void recognize(){
        PackageManager pm = mActivity.getPackageManager();
        Intent test = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Any activity that answers ACTION_RECOGNIZE_SPEECH counts as a platform recognizer. A
        // null or empty list falls back to the in-app views.
        List<ResolveInfo> activities = pm.queryIntentActivities(test, 0);
        if (activities != null && activities.size() > 0) {
            mGoogleRecognizer = new GoogleRecognizer(mActivity);
            mGoogleRecognizer.recognize(mTitle, null);
        } else {
            // Any style other than STYLE_FULL, STYLE_DIALOG included, uses
            // SpeechRecognizationView, which is shown without the title.
            if(mStyle == STYLE_FULL) {
                MicroRecognizationView.show(mActivity, mTitle, value -> {
                    if (mCallback != null) {
                        mCallback.onResult(value);
                    }
                });
            } else {
                SpeechRecognizationView.show(mActivity, value -> {
                    if (mCallback != null) {
                        mCallback.onResult(value);
                    }
                });
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 48 is the request code used by the Google recognizer
        if (resultCode == Activity.RESULT_OK && requestCode == 48) {
            ArrayList<String> results = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first candidate is passed on. A missing or empty result list, or a null
            // callback, leaves the result unreported.
            if (results != null && results.size() > 0) {
                if(mCallback != null){
                    mCallback.onResult(results.get(0));
                }
            }
        }
    }

    public interface SpeechCallback{
        public void onResult(String val);
    }
}
