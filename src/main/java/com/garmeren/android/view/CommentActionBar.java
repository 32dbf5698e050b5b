package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ResConstant;

/**
 * The bar under a live broadcast where the viewers answer it: a comment box (send: type 4 with
 * the text), a short clip (type 0), pictures (type 1), a gift (type 2) and a row of emoji (type 3
 * with the emoji's place in ResConstant.EMOJI_RES). While the keyboard is up only the comment box
 * shows.
 */
public class CommentActionBar {
    /**
     * These are the type argument of ActionCallback. value is the emoji's place in
     * ResConstant.EMOJI_RES for ACTION_EMOJI and 0 otherwise. text is set only for ACTION_TEXT.
     */
    public static final int ACTION_RECORD = 0;
    public static final int ACTION_PHOTO = 1;
    public static final int ACTION_GIFT = 2;
    public static final int ACTION_EMOJI = 3;
    public static final int ACTION_TEXT = 4;

    public interface ActionCallback {
        void callback(int type, int value, String text);
    }

    private final Activity activity;
    private final ActionCallback callback;
    private LinearLayout view;
    private LinearLayout buttonRow;
    private HorizontalScrollView emojiRow;
    private EditText commentBox;

    private CommentActionBar(Activity activity, ActionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * build runs here, so getView never returns null for a bar made this way.
     */
    public static CommentActionBar factory(Activity activity, Event event, Chat chat, ActionCallback callback) {
        CommentActionBar bar = new CommentActionBar(activity, callback);
        bar.build();
        return bar;
    }

    public View getView() {
        return view;
    }

    public void setVisible(int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * The screen's free height changed: notCovered is true when the keyboard went down.
     */
    public void outLayoutChanged(boolean notCovered) {
        // Keyboard up hides the buttons and the emoji row, leaving only the comment box. Keyboard
        // down brings back the buttons, but the emoji row stays closed until the heart is tapped.
        // It also takes the focus off the box.
        buttonRow.setVisibility(notCovered ? View.VISIBLE : View.GONE);
        if (!notCovered) {
            emojiRow.setVisibility(View.GONE);
        } else {
            commentBox.clearFocus();
        }
    }

    private void build() {
        float density = activity.getResources().getDisplayMetrics().density;
        // Buttons are 40 dp and padding 8 dp; at density 2 these are 80 px and 16 px.
        int size = Math.round(40 * density);
        int padding = Math.round(8 * density);
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);

        // The emoji row is added first to the vertical layout, so it sits above the input line and
        // starts hidden.
        emojiRow = new HorizontalScrollView(activity);
        emojiRow.setVisibility(View.GONE);
        LinearLayout emojis = new LinearLayout(activity);
        for (int i = 0; i < ResConstant.EMOJI_RES.length; i++) {
            // This final copy of i is what the emoji's listener sends as value.
            final int index = i;
            ImageView emoji = button(ResConstant.EMOJI_RES[i], padding);
            emoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.callback(ACTION_EMOJI, index, null);
                }
            });
            emojis.addView(emoji, new LinearLayout.LayoutParams(size, size));
        }
        emojiRow.addView(emojis);
        view.addView(emojiRow);

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, padding / 2, padding, padding / 2);
        commentBox = new EditText(activity);
        commentBox.setSingleLine(true);
        commentBox.setTextColor(Color.WHITE);
        commentBox.setHintTextColor(activity.getResources().getColor(R.color.white_50));
        commentBox.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Any editor action sends, not only IME_ACTION_SEND. Returning true keeps the keyboard
        // from handling the action itself.
        commentBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                sendText();
                return true;
            }
        });
        // Width 0 with weight 1 gives the box whatever the send button and the button row leave
        // free. Hiding the row on keyboard up therefore widens the box.
        bottom.addView(commentBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView send = button(R.mipmap.send_message, padding);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        bottom.addView(send, new LinearLayout.LayoutParams(size, size));

        buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        addAction(R.mipmap.mode_video, ACTION_RECORD, size, padding);
        addAction(R.mipmap.room_add_album, ACTION_PHOTO, size, padding);
        addAction(R.mipmap.admire, ACTION_GIFT, size, padding);
        ImageView emojiButton = button(R.mipmap.heart, padding);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiRow.setVisibility(emojiRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        buttonRow.addView(emojiButton, new LinearLayout.LayoutParams(size, size));
        bottom.addView(buttonRow);
        view.addView(bottom);
    }

    private void addAction(int icon, final int type, int size, int padding) {
        ImageView button = button(icon, padding);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.callback(type, 0, null);
            }
        });
        buttonRow.addView(button, new LinearLayout.LayoutParams(size, size));
    }

    private ImageView button(int icon, int padding) {
        ImageView button = new ImageView(activity);
        button.setImageResource(icon);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private void sendText() {
        // Trimmed text that is empty sends nothing and leaves the box and the keyboard as they
        // were.
        String text = commentBox.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The box is cleared and the keyboard hidden before the callback, so the callback already
        // sees an empty box.
        commentBox.setText("");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentBox.getWindowToken(), 0);
        }
        callback.callback(ACTION_TEXT, 0, text);
    }
}
