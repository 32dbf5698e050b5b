package com.garmeren.android.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * The default welcome: one row of round platform icons, each in its brand colour, and a last icon
 * for signing in with an ID (LoginSwitchEvent 1). Nothing is posted until the terms and policy
 * are agreed to, when agreement is asked for.
 */
public class DefaultWelcomeHelper extends BaseWelcomeHelper {

    public DefaultWelcomeHelper(FragmentActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected void configButtons(List<String> platformTypes) {
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        for (String type : platformTypes) {
            // Empty types are skipped.
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            // Each type must be a number that indexes both WELCOME_ICONS and WELCOME_COLORS, or
            // this throws.
            int platformType = Integer.parseInt(type);
            addIcon(ResConstant.WELCOME_ICONS[platformType], mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[platformType]), platformType);
        }
        // The ID sign-in icon is always last, and uses login type 1.
        addIcon(R.mipmap.qrcode_person, mActivity.getResources().getColor(R.color.back), 1);
    }

    private void addIcon(int iconRes, int color, final int loginType) {
        ImageView iconView = new ImageView(mActivity);
        Bitmap bitmap = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), iconRes), color);
        iconView.setImageBitmap(bitmap);
        // Width plus weight 1 share the row equally among icons. Each is 48 dp high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 48));
        params.weight = 1;
        buttonBar.addView(iconView, params);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asked only when agreeEnabled is 1. Both the terms and the policy must be agreed
                // to before a login type is posted.
                if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.agree_info)
                            .setPositiveButton(R.string.know, null)
                            .show();
                } else {
                    EventBus.getBus().post(new LoginSwitchEvent(loginType));
                }
            }
        });
    }
}
