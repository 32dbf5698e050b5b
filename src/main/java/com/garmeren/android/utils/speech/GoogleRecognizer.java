/*
 * Launches the platform speech-recognition screen from the held Activity and checks its reply.
 * recognize starts the request with code 48, and that Activity must forward its onActivityResult
 * calls here so the same code can be matched.
 */
package com.garmeren.android.utils.speech;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class GoogleRecognizer {
    public Activity mActivity;

    public GoogleRecognizer(Activity activity) {
        mActivity = activity;
    }

    /**
     * The language extra is added only when the language is non-empty, so null or "" leaves the
     * recognizer's default language. Any exception while starting shows a long "Error" toast.
     */
    public void recognize(String title, String language) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            if (!TextUtils.isEmpty(language)) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            }
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
            mActivity.startActivityForResult(intent, 48);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The results list is read only when the result is OK and the request code is 48, the value
     * that recognize uses.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 48) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null) {
                if (matches.size() > 0) {

                }
            }
        }
    }
}
