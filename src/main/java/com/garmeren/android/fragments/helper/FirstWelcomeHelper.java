/*
 * Builds the welcome screen's login buttons inside the inherited buttonBar. The first two listed
 * platform types each get a full-width card, and a final "more" card opens a list with the
 * remaining types plus an ID login. Every tap first checks AppConfiguration. When agreeEnabled is
 * 1 and termsFlag or policyFlag is false, a tips dialog is shown instead. Otherwise a
 * LoginSwitchEvent carrying the platform type is posted on the shared EventBus. ButtonHolder
 * inflates each card, adds it to buttonBar at once and then fills in colour, icon and label.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class FirstWelcomeHelper extends BaseWelcomeHelper {
    public FirstWelcomeHelper(FragmentActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void configButtons(List<String> platformTypes) {
        // Vertical orientation stacks the cards one below the other in the order they are added.
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        // Only indexes 0 and 1 can get a card, and the more dialog starts at index 2. Empty
        // entries still use up an index: with ["", "3", "5"] only "3" gets a card, and "5" goes
        // into the more list.
        for (int i = 0; i < platformTypes.size() && i < 2; i++) {
            String type = platformTypes.get(i);
            if (TextUtils.isEmpty(type))
                continue;
            // A non-numeric entry makes parseInt throw NumberFormatException. The parsed value
            // indexes three ResConstant arrays, so it must lie within their bounds.
            final int platformType = Integer.parseInt(type);
            // loadView already places the card in buttonBar, so cards appear in loop order even
            // before their content is set.
            ButtonHolder holder = new ButtonHolder().loadView(mActivity);
            // The label is the brand text, a separator and the sign-in word. The separator is
            // empty when SystemUtil.isChinese is true and a single space otherwise.
            holder.setLoginButton(mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[platformType]),
                    ResConstant.WELCOME_ICONS[platformType],
                    mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[platformType])+(SystemUtil.isChinese(mActivity)?"":" ")+mActivity.getResources().getString(R.string.signin));
            holder.button.setOnClickListener(v -> {
                // The flags are read at tap time, so accepting the terms later takes effect
                // without rebuilding the buttons.
                if(AppConfiguration.get().agreeEnabled==1&&(!AppConfiguration.get().termsFlag||!AppConfiguration.get().policyFlag)){
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.agree_info)
                            .setPositiveButton(R.string.know, (dialog1, which) -> dialog1.dismiss())
                            .show();
                }else {
                    EventBus.getBus().post(new LoginSwitchEvent(platformType));
                }
            });
        }
        {
            // The more card is added even when platformTypes is empty, and it always comes after
            // the login cards.
            ButtonHolder holder = new ButtonHolder().loadView(mActivity);
            holder.setMoreButton(mActivity.getResources().getColor(R.color.back), R.string.more);
            holder.button.setOnClickListener(v -> {
                // The option rows are rebuilt on each tap from the platformTypes list that the
                // lambda captured.
                List<NameValue> nvs = NameValue.list();
                // Entries from index 2 on, the ones without a card, become "login with <brand>"
                // rows in list order. Empty entries are skipped.
                if (platformTypes.size() > 2) {
                    for (int i = 2; i < platformTypes.size(); i++) {
                        String type = platformTypes.get(i);
                        if (TextUtils.isEmpty(type))
                            continue;
                        int platformType = Integer.parseInt(type);
                        String brandName = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[platformType]);
                        String text = mActivity.getResources().getString(R.string.login_with, brandName);
                        nvs.add(new NameValue(text, platformType));
                    }
                }
                String text = mActivity.getResources().getString(R.string.login_with, "ID");
                // The ID row is appended last with value 1, so the dialog has at least one row.
                nvs.add(new NameValue(text, 1));
                OptionListDialog.show(mActivity, nvs, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        // The same agreement check is repeated when a row is picked, because the
                        // list can be opened before the flags change.
                        if(AppConfiguration.get().agreeEnabled==1&&(!AppConfiguration.get().termsFlag||!AppConfiguration.get().policyFlag)){
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage(R.string.agree_info)
                                    .setPositiveButton(R.string.know, (dialog1, which) -> dialog1.dismiss())
                                    .show();
                        }else {
                            // The listener gets the value stored in the row's NameValue (the
                            // platform type; 1 for the ID row), which the event takes.
                            EventBus.getBus().post(new LoginSwitchEvent(position));
                        }
                    }
                });
            });
        }
    }

    /**
     * Inner, non-static class, so it uses the outer mActivity and buttonBar.
     */
    class ButtonHolder {
        CardView button;
        ImageView icon;
        TextView text;

        ButtonHolder loadView(Context context) {
            // Inflating with a null parent leaves the layout's root params unused, so the
            // LinearLayout params below size the card instead.
            button = (CardView) LayoutInflater.from(context).inflate(R.layout.login_option_layout, null, false);
            icon = button.findViewById(R.id.login_button_icon);
            text = button.findViewById(R.id.login_button_text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // dp values are converted to pixels: 10 below each card and 48 on each side.
            params.bottomMargin = Util.dip2px(mActivity, 10);
            params.leftMargin = Util.dip2px(mActivity, 48);
            params.rightMargin = Util.dip2px(mActivity, 48);
            buttonBar.addView(button, params);
            return this;
        }

        void setLoginButton(int background, int iconRes, String name) {
            button.setCardBackgroundColor(background);
            icon.setImageResource(iconRes);
            text.setText(name);
        }

        void setMoreButton(int background, int textId) {
            button.setCardBackgroundColor(background);
            // GONE removes the icon's space, so the text alone fills the more card.
            icon.setVisibility(View.GONE);
            text.setText(textId);
            text.setTextColor(mActivity.getResources().getColor(R.color.fore));
        }
    }
}
