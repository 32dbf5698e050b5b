/*
 * A dialog fragment that wraps a view supplied by the caller in a shared layout with a title and a
 * close button. The static show method creates the fragment, hands it the title and view directly,
 * and shows it in a new transaction with no transition. The fragment then applies a fixed theme in
 * onCreate and fills the layout in onCreateView.
 */
package com.garmeren.android.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;

public class FragmentDialog extends DialogFragment {
    private String title;
    /**
     * The caller's view, added to the dialog's content area. A view can have only one parent, so
     * the same instance cannot be shown in two dialogs at once.
     */
    private View contentView;

    /**
     * Not saved in arguments, so after the fragment is recreated title and contentView are null;
     * such a dialog then dismisses itself in onCreateView.
     */
    private void init(String title, View contentView) {
        this.title = title;
        this.contentView = contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called here in
        // onCreate.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.ImmerseNoActionbarTheme;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_dialog_layout, container, false);
        view.findViewById(R.id.close_btn).setOnClickListener(v -> dismiss());
        TextView titleView = (TextView) view.findViewById(R.id.title_view);
        titleView.setText(title);
        FrameLayout contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
        // The content fills the content area in both directions.
        contentLayout.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    /**
     * Returns the fragment so the caller can dismiss it later; every dialog is shown under the
     * same fixed tag.
     */
    public static FragmentDialog show(FragmentActivity activity, String title, View contentView) {
        FragmentDialog dialog = new FragmentDialog();
        dialog.init(title, contentView);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // DialogFragment.show with a transaction adds the fragment and commits that transaction
        // itself.
        dialog.show(transaction, "dialogwindow");
        return dialog;
    }
}
