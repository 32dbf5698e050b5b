package com.garmeren.android.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * The small dialogs of a profile's numbers: which 1 the star points (points: their sum), 2 the
 * diamonds (the user's points), 3 the energy level (power).
 */
public class UserDialogHelper {

    /**
     * Shows nothing when the activity is gone or finishing, since a dialog cannot be shown on a
     * window that is closing. Any which other than 1 or 2 shows the energy level.
     */
    public void cofig(Activity activity, int which, Event user, String power, String points) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String title;
        String value;
        if (which == 1) {
            title = activity.getString(R.string.the_star_point);
            // Empty points show "0", empty power shows "1". A null user or null Points shows 0
            // diamonds.
            value = TextUtils.isEmpty(points) ? "0" : points;
        } else if (which == 2) {
            title = activity.getString(R.string.cobe_daimond);
            value = String.valueOf(user != null && user.Points != null ? user.Points : 0);
        } else {
            title = activity.getString(R.string.energy_level);
            value = TextUtils.isEmpty(power) ? "1" : power;
        }
        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                .setTitle(title)
                .setMessage(value)
                .setPositiveButton(R.string.know, null)
                .show();
    }
}
