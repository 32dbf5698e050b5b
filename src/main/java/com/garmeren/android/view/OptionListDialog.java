package com.garmeren.android.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options over the screen: each option is a name shown and an int value handed to the
 * listener when it is tapped. An option whose value is -1 is the list's title, not a choice.
 */
public class OptionListDialog extends DialogFragment {
    private String title;
    private List<NameValue> options = new ArrayList<>();
    private OnOptionActionListener listener;

    public interface OnOptionActionListener {
        void onOptionSelected(int value);
    }

    /**
     * Values may be numbers or numeric text. Anything else, null included, makes parseInt throw
     * NumberFormatException.
     */
    private static int valueOf(NameValue option) {
        if (option.value instanceof Number) {
            return ((Number) option.value).intValue();
        }
        return Integer.parseInt(String.valueOf(option.value));
    }

    private void init(List<NameValue> all, OnOptionActionListener listener) {
        this.listener = listener;
        for (NameValue option : all) {
            // Only a -1 that comes first becomes the title. A later -1 stays an ordinary option
            // and reports -1 when tapped.
            if (valueOf(option) == -1 && title == null && options.isEmpty()) {
                title = option.name;
            } else {
                options.add(option);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Item index equals the index into options, which the tap handler relies on.
        String[] names = new String[options.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = options.get(i).name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setItems(names, (dialog, which) -> {
            dismiss();
            // A null listener just closes the dialog.
            if (listener != null) {
                listener.onOptionSelected(valueOf(options.get(which)));
            }
        });
        return builder.create();
    }

    /**
     * Build through this rather than the constructor: title, options and listener are set only
     * here, in plain fields.
     */
    public static OptionListDialog show(FragmentActivity activity, List<NameValue> options, OnOptionActionListener listener) {
        OptionListDialog dialog = new OptionListDialog();
        dialog.init(options, listener);
        dialog.show(activity.getSupportFragmentManager(), "optionlist");
        return dialog;
    }
}
