package com.garmeren.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.ArrayList;

/**
 * What the two speech views share: a dialog that listens through the phone's own speech
 * recognizer and hands the best reading of what was said to the callback.
 */
class SpeechDialogHelper {

    interface ResultCallback {
        void callback(String value);
    }

    /**
     * Run on the main thread, where SpeechRecognizer must be created and used. The callback hears
     * only a non-empty result; cancel, the back key and errors never call it.
     */
    static void listen(final Activity activity, String title, boolean fullScreen, final ResultCallback callback) {
        final Dialog dialog = fullScreen
                ? new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                : new Dialog(activity, R.style.GarmerenDialog);
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(18);
        layout.addView(titleView);
        final TextView stateView = new TextView(activity);
        stateView.setText("…");
        stateView.setPadding(0, padding, 0, padding);
        layout.addView(stateView);
        TextView cancelView = new TextView(activity);
        cancelView.setText(R.string.cancel);
        layout.addView(cancelView);
        dialog.setContentView(layout);

        // With no recognizer on the device, the dialog shows the failure, and only cancel or back
        // closes it.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            stateView.setText(R.string.tip_operation_failed);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                stateView.setText("🎤");
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                // On an error the dialog stays open showing the failure, and listening is not
                // restarted.
                stateView.setText(R.string.tip_operation_failed);
            }

            @Override
            public void onResults(Bundle results) {
                // The first reading is the recognizer's best.
                ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Dismissing also destroys the recognizer, through the dismiss listener.
                dialog.dismiss();
                if (values != null && !values.isEmpty()) {
                    callback.callback(values.get(0));
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Partial readings only update the text and never reach the callback.
                ArrayList<String> values = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (values != null && !values.isEmpty()) {
                    stateView.setText(values.get(0));
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Every way out (cancel, a result, or the back key) releases the recognizer.
        dialog.setOnDismissListener(d -> recognizer.destroy());
        dialog.show();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Partial results must be asked for here, or onPartialResults never gets them.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }
}
