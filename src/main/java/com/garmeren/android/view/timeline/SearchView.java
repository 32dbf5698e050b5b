package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * The search row at the top of a channel list, hinted with the channel's "itext". Where the
 * channel searches only what it shows ("itextLocalOnly") the row is typed into: each change is
 * handed on (changedCallback) and the search key sends the text as a tag (textCallback).
 * Otherwise a tap opens the search screen (clickCallback(false)), the microphone the spoken
 * search (clickCallback(true)).
 */
public class SearchView {

    public interface Callback {
        void clickCallback(boolean isSpeech);

        void textCallback(String text);

        void changedCallback(String text);
    }

    private final Activity mActivity;
    private View contentView;
    private EditText searchBox;
    private View speechBtn;

    public SearchView(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            // Inflated once; later calls return the same row.
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.search_bar_view, null, false);
            searchBox = (EditText) contentView.findViewById(R.id.search_box);
            speechBtn = contentView.findViewById(R.id.pic_voice_btn);
        }
        return contentView;
    }

    public void config(Event event, final Callback callback) {
        // Makes sure the views exist before they are configured.
        getContentView();
        searchBox.setHint(event.getTransferInfo("itext"));
        // Local search filters as the user types, so the spoken search is hidden.
        if (event.hasTransferInfo("itextLocalOnly")) {
            speechBtn.setVisibility(View.GONE);
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires on every edit, including a cleared box, which sends "".
                    callback.changedCallback(s.toString());
                }
            });
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    // Only the search key is handled; returning false leaves other actions to
                    // their default.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Trimmed, so a box of blanks sends "".
                        callback.textCallback(v.getText().toString().trim());
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // With no key listener and no focus the box can't be typed into or raise the keyboard,
            // and a tap goes straight to the click listener, which opens the search screen.
            searchBox.setKeyListener(null);
            searchBox.setFocusable(false);
            searchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.clickCallback(false);
                }
            });
            speechBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.clickCallback(true);
                }
            });
        }
    }
}
