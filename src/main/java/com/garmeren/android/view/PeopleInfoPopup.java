package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

/**
 * The card of a person tapped in a live broadcast's comments: their face and name; a tap on the
 * card opens their profile. One card at a time.
 */
public class PeopleInfoPopup {
    /**
     * Shared by all callers, so only one card exists; showing another replaces it.
     */
    private static PopupWindow window;

    public static void showCard(final Activity activity, final Long accountId) {
        if (accountId == null) {
            return;
        }
        dismissCard();
        // A negative ID is used as its positive for the face, colour, profile request and profile
        // screen.
        final long id = Math.abs(accountId);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        // The face is four paddings wide: 64 dp, for example 32 * 4 = 128 px at density 2.0.
        int faceSize = padding * 4;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(padding, padding, padding, padding);
        card.setBackgroundColor(activity.getResources().getColor(R.color.back));
        final ImageView faceView = new ImageView(activity);
        card.addView(faceView, new LinearLayout.LayoutParams(faceSize, faceSize));
        final TextView nameView = new TextView(activity);
        nameView.setTextColor(activity.getResources().getColor(R.color.fore));
        nameView.setPadding(0, padding / 2, 0, 0);
        card.addView(nameView);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCard();
                ActivityHelper.goProfile(activity, id);
            }
        });
        // Focusable and outside-touchable, so a tap outside or the back key closes the card.
        window = new PopupWindow(card, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Draws a face at once with no initials; it is drawn again with initials when the profile
        // arrives.
        FaceLoader.load(activity, id, "", Util.getBackgroundColor(id), faceSize, faceView);
        UserProxy.getInstance().getProfile(id, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                // When ret is other than 1 or there is no profile, the first face stays and the
                // name stays blank.
                if (ret != 1 || profile == null) {
                    return;
                }
                // The views are updated only through the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nameView.setText(profile.getAccountName());
                        FaceLoader.load(activity, id, Util.getShortName(profile.FirstName, profile.LastName),
                                Util.getBackgroundColor(id), faceView.getLayoutParams().width, faceView);
                    }
                });
            }
        });
    }

    public static void dismissCard() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        // Cleared even when not showing, so the static field keeps no views of a closed card.
        window = null;
    }
}
