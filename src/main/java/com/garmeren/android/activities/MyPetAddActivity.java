package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

/**
 * Adds one of the user's own pets (chat type 79) to a pet channel; a numeric action id of the
 * post command becomes its subtype.
 */
public class MyPetAddActivity extends MonsterAddActivity {

    public static void doCommonForm(Activity activity, Event event, String actionID) {
        Intent intent = intent(activity, MyPetAddActivity.class, event);
        intent.putExtra("actionID", actionID);
        activity.startActivity(intent);
    }

    @Override
    protected int chatType() {
        return Chat.TYPE_MYPET;
    }

    @Override
    protected int subType() {
        String actionID = getIntent().getStringExtra("actionID");
        return actionID != null && Util.isLong(actionID) ? Integer.parseInt(actionID) : 0;
    }
}
