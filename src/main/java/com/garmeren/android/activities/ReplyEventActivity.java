package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Writes a review of a channel (a place): an event comment (type 48) with an optional photo,
 * in a box of the given number of lines.
 */
public class ReplyEventActivity extends ReplyChatActivity {

    public static void goEvent(Activity activity, String title, String hint, String content, Long eventId, int lines) {
        Intent intent = new Intent(activity, ReplyEventActivity.class);
        put(intent, title, hint, content, eventId, eventId);
        intent.putExtra("lines", lines);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageBox.setMinLines(Math.max(1, getIntent().getIntExtra("lines", 1)));
    }

    @Override
    protected int itemType() {
        return 1;
    }

    @Override
    protected int commentType() {
        return 48;
    }
}
