package com.garmeren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The search box of the search screens: a one-line text box whose enter key searches.
 */
public class SearchBox extends EditText {
    public SearchBox(Context context) {
        super(context);
        init();
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        // Only sets the keyboard key to search; acting on it needs an OnEditorActionListener.
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
