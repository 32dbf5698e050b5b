package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * Welcome style 2: a full-width sign-in card for every platform, then one for signing in with an
 * ID (LoginSwitchEvent 1).
 */
public class SecondWelcomeHelper extends BaseWelcomeHelper {

    public SecondWelcomeHelper(FragmentActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected void configButtons(List<String> platformTypes) {
        // Vertical, so the cards stack one per row.
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        // No space between platform name and "sign in" in Chinese.
        String space = SystemUtil.isChinese(mActivity) ? "" : " ";
        for (String type : platformTypes) {
            // Empty entries are skipped. Others must parse as ints valid as indexes into the
            // ResConstant arrays, or this throws.
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            int platformType = Integer.parseInt(type);
            addCard(mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[platformType]), ResConstant.WELCOME_ICONS[platformType],
                    mActivity.getString(ResConstant.WELCOME_TEXTS[platformType]) + space + mActivity.getString(R.string.signin), platformType);
        }
        // The ID card is always last, uses login type 1 and has no icon.
        addCard(mActivity.getResources().getColor(R.color.back), 0, mActivity.getString(R.string.login_with, "ID"), 1);
    }

    private void addCard(int background, int iconRes, String text, final int loginType) {
        CardView card = (CardView) LayoutInflater.from(mActivity).inflate(R.layout.login_option_layout, null, false);
        ImageView icon = (ImageView) card.findViewById(R.id.login_button_icon);
        TextView textView = (TextView) card.findViewById(R.id.login_button_text);
        card.setCardBackgroundColor(background);
        // Icon resource 0 means no icon; the text is then recoloured.
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.GONE);
            textView.setTextColor(mActivity.getResources().getColor(R.color.fore));
        }
        textView.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Util.dip2px(mActivity, 10);
        params.leftMargin = Util.dip2px(mActivity, 48);
        params.rightMargin = Util.dip2px(mActivity, 48);
        buttonBar.addView(card, params);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While agreement is enabled (1) and either the terms or the policy flag is unset,
                // sign-in is refused with a tip.
                if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.agree_info)
                            .setPositiveButton(R.string.know, null)
                            .show();
                } else {
                    // The login switch itself happens wherever LoginSwitchEvent is handled.
                    EventBus.getBus().post(new LoginSwitchEvent(loginType));
                }
            }
        });
    }
}
