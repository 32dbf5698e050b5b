package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * The caption of a story: a text box over the photo that opens with the keyboard, and that can be
 * dragged up and down once written. When the keyboard goes, an empty caption goes with it; a
 * written one stays where it is.
 */
public class TextDraggerView extends FrameLayout {
    public interface onTextFocusListener {
        void onTextFocus(boolean focus);
    }

    private EditText editText;
    private onTextFocusListener focusListener;
    private float downY;
    private float startY;
    private boolean moved;

    public TextDraggerView(Context context) {
        super(context);
        editText = new EditText(context);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        editText.setPadding(padding, padding, padding, padding);
        editText.setGravity(Gravity.CENTER);
        editText.setTextColor(Color.WHITE);
        editText.setBackgroundColor(Color.argb(100, 0, 0, 0));
        // The text box is full width, with its height following the text.
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) {
                    // Tells the caller whether the caption is being edited, so it can react to the
                    // keyboard.
                    focusListener.onTextFocus(hasFocus);
                }
            }
        });
    }

    /**
     * The view starts hidden and vertically centred in parent; show() opens it.
     */
    public static TextDraggerView createView(Context context, RelativeLayout parent, onTextFocusListener listener) {
        TextDraggerView view = new TextDraggerView(context);
        view.focusListener = listener;
        view.setVisibility(GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        parent.addView(view, params);
        return view;
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Opens the caption for writing.
     */
    public void show() {
        setVisibility(VISIBLE);
        // Focus comes first because the keyboard is shown for the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Called when the keyboard went down. A written caption stays (true); an empty one is left
     * for the caller to hide (false).
     */
    public boolean whenSoftKeyboardHide() {
        // Losing focus also switches touches from editing to dragging.
        editText.clearFocus();
        // Whitespace alone counts as empty.
        return getText().trim().length() > 0;
    }

    /**
     * While the text has focus, touches go to the EditText for editing. Otherwise they come here
     * for dragging.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While written and not being edited, a touch moves the caption instead of the cursor.
        return !editText.hasFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                // Screen Y is used because the view itself moves under the finger.
                startY = getTranslationY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                // 10 px, not scaled by density. The caption follows the finger either way, but
                // only a move past this keeps a lift from reopening editing.
                if (Math.abs(dy) > 10) {
                    moved = true;
                }
                // No limit applies, so the caption can be dragged past the parent's edges.
                setTranslationY(startY + dy);
                return true;
            case MotionEvent.ACTION_UP:
                // A tap without a drag reopens the caption for writing.
                if (!moved) {
                    show();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
