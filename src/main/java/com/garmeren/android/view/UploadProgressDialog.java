/*
 * Shows a full-screen dialog with an upload tip and a hidden confirm button, kept as one static
 * instance. show creates and displays it on the first call and hands back a ProgressChanger;
 * progressChanged updates the tip, complete dismisses and clears the instance, and failure reveals
 * the confirm button. Tapping that button dismisses, clears the instance and calls the
 * OnCancelListener.
 */
package com.garmeren.android.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;

public class UploadProgressDialog extends DialogFragment {
    private static final String TAG = "UploadProgressDialog";
    /**
     * The one live dialog; while it is set, show returns its changer and ignores the new text and
     * listener.
     */
    private static UploadProgressDialog dialog;
    private TextView progressTipView;
    private TextView confirmBtn;
    private String initText;
    private OnCancelListener onCancelListener;
    private boolean failed;

    private ProgressChanger progressChanger = new ProgressChanger() {
        @Override
        public void progressChanged(String tip) {
            // Ignored until the view exists; the view then shows initText instead.
            if (progressTipView != null) {
                progressTipView.setText(tip);
            }
        }

        @Override
        public void complete() {
            UploadProgressDialog.this.dismiss();
            // Clearing the static lets the next show build a new dialog.
            dialog = null;
        }

        @Override
        public void failure() {
            // confirmBtn is null until onCreateView runs, which then applies the failed state.
            failed = true;
            if (confirmBtn != null) {
                confirmBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View contentView = inflater.inflate(R.layout.dialog_broadcast_progress, container, false);
        progressTipView = (TextView) contentView.findViewById(R.id.broadcast_upload_tip);
        progressTipView.setText(initText);
        confirmBtn = (TextView) contentView.findViewById(R.id.confirm_btn);
        // Applies a failure reported before the view was created.
        if (failed) {
            confirmBtn.setVisibility(View.VISIBLE);
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadProgressDialog.this.dismiss();
                dialog = null;
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
            }
        });
        return contentView;
    }

    /**
     * Returns the changer of the existing dialog when one is showing, so repeated calls drive the
     * same dialog.
     */
    public static ProgressChanger show(FragmentActivity activity, String initText, OnCancelListener onCancelListener) {
        if (dialog == null) {
            dialog = new UploadProgressDialog();
            dialog.initText = initText;
            dialog.onCancelListener = onCancelListener;
            // Back presses and outside taps cannot dismiss it; only complete or the confirm button
            // can.
            dialog.setCancelable(false);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            dialog.show(ft, "uploadprogress");
        }
        return dialog.progressChanger;
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface ProgressChanger {
        void progressChanged(String tip);
        void complete();
        void failure();
    }
}
