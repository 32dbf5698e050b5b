/*
 * Builds the welcome screen with two button areas. topButtonBar holds three fixed text cards for
 * login, input and account sync. buttonBar gets a horizontal row of up to four platform icons plus
 * a dots icon that opens a list of the remaining platforms and an ID login. Every click passes the
 * same AppConfiguration agreement check: when agreeEnabled is 1 and termsFlag or policyFlag is
 * false, a tips dialog appears. Otherwise the click posts on EventBus: a LoginSwitchEvent with a
 * fixed code or a platform type, or a LoginWithSynchroEvent. buttonBar is set GONE here, so its
 * icon row stays hidden unless other code shows it.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class MixWelcomeHelper extends BaseWelcomeHelper {

    public MixWelcomeHelper(FragmentActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public void configButtons(List<String> platformTypes) {
        // Horizontal orientation makes the icons share the row's width side by side.
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        // The bar is hidden even though the icons are added to it below.
        buttonBar.setVisibility(View.GONE);
        topButtonBar.setOrientation(LinearLayout.VERTICAL);
        // Each pass adds one card through loadView, and i chooses its role. This fixes the
        // top-to-bottom order: login, input, synchronous account.
        for (int i = 0; i < 3; i++) {
            ButtonHolder holder = new ButtonHolder().loadView(mActivity);
            if (i == 0) {
                holder.setLoginButton(mActivity.getResources().getColor(R.color.next_green), R.string.login);
                holder.button.setOnClickListener(v -> {
                    if(AppConfiguration.get().agreeEnabled==1&&(!AppConfiguration.get().termsFlag||!AppConfiguration.get().policyFlag)){
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog1, which) -> dialog1.dismiss())
                                .show();
                    }else {
                        // The event value 12 is fixed here and does not come from platformTypes.
                        EventBus.getBus().post(new LoginSwitchEvent(12));
                    }
                });
            } else if (i == 1) {
                holder.setLoginButton(mActivity.getResources().getColor(R.color.facebook_blue), R.string.input);
                holder.button.setOnClickListener(v -> {
                    if(AppConfiguration.get().agreeEnabled==1&&(!AppConfiguration.get().termsFlag||!AppConfiguration.get().policyFlag)){
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog1, which) -> dialog1.dismiss())
                                .show();
                    }else {
                        // The input card posts LoginSwitchEvent(13) and also ignores
                        // platformTypes.
                        EventBus.getBus().post(new LoginSwitchEvent(13));
                    }
                });
            } else {
                holder.setLoginButton(mActivity.getResources().getColor(R.color.instagram_green), R.string.synchronous_account);
                holder.button.setOnClickListener(v -> {
                    if(AppConfiguration.get().agreeEnabled==1&&(!AppConfiguration.get().termsFlag||!AppConfiguration.get().policyFlag)){
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog1, which) -> dialog1.dismiss())
                                .show();
                    }else {
                        // The sync card posts a LoginWithSynchroEvent, which carries no platform
                        // type.
                        EventBus.getBus().post(new LoginWithSynchroEvent());
                    }
                });
            }
        }
        // Only indexes 0 to 3 get an icon, and empty entries still use up an index. With ["1", "",
        // "4", "7", "9"], icons appear for 1, 4 and 7, while "9" at index 4 goes to the dots
        // dialog.
        for (int i = 0; i < platformTypes.size() && i < 4; i++) {
            String type = platformTypes.get(i);
            if (TextUtils.isEmpty(type))
                continue;
            // The parsed value must be a valid index into WELCOME_ICONS and WELCOME_COLORS, and
            // non-numeric text throws NumberFormatException.
            final int platformType = Integer.parseInt(type);
            ImageView iconView = new ImageView(mActivity);
            // The decoded platform icon and the brand colour are passed to Util.drawOverIcon, and
            // its result is what the view shows.
            Bitmap bitmap = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), ResConstant.WELCOME_ICONS[platformType]), mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[platformType]));
            iconView.setImageBitmap(bitmap);
            // Each icon is 40dp high with weight 1. Every icon, the dots one included, gets an
            // equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
            params.weight=1;
            buttonBar.addView(iconView, params);
            iconView.setOnClickListener(v -> {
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
            // The dots icon is added after the platform icons, so it always sits at the row's end,
            // even when platformTypes is empty.
            ImageView iconView = new ImageView(mActivity);
            // The dots_white image is combined with the live_yellow colour in the same way as the
            // platform icons.
            Bitmap bitmap = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.dots_white), mActivity.getResources().getColor(R.color.live_yellow));
            iconView.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
            params.weight=1;
            buttonBar.addView(iconView, params);
            iconView.setOnClickListener(v -> {
                List<NameValue> nvs = NameValue.list();
                // Entries from index 4 on, the ones without an icon, become "login with <brand>"
                // rows in list order.
                if (platformTypes.size() > 4) {
                    for (int j = 4; j < platformTypes.size(); j++) {
                        String type1 = platformTypes.get(j);
                        if (TextUtils.isEmpty(type1))
                            continue;
                        int platType = Integer.parseInt(type1);
                        String brandName = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[platType]);
                        String text = mActivity.getResources().getString(R.string.login_with, brandName);
                        nvs.add(new NameValue(text, platType));
                    }
                }
                String text = mActivity.getResources().getString(R.string.login_with, "ID");
                // The ID row with value 1 is always the last option.
                nvs.add(new NameValue(text, 1));
                OptionListDialog.show(mActivity, nvs, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        // The check is repeated at selection time, since the flags are read fresh
                        // on each call.
                        if(AppConfiguration.get().agreeEnabled==1&&(!AppConfiguration.get().termsFlag||!AppConfiguration.get().policyFlag)){
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage(R.string.agree_info)
                                    .setPositiveButton(R.string.know, (dialog1, which) -> dialog1.dismiss())
                                    .show();
                        }else {
                            // OptionListDialog hands over the chosen option's value, its platform
                            // type.
                            EventBus.getBus().post(new LoginSwitchEvent(position));
                        }
                    }
                });
            });
        }
    }

    /**
     * Cards from this holder go into topButtonBar, not buttonBar, so they stay visible while the
     * icon row is hidden.
     */
    class ButtonHolder {
        CardView button;
        ImageView icon;
        TextView text;

        ButtonHolder loadView(Context context) {
            button = (CardView) LayoutInflater.from(context).inflate(R.layout.login_option_layout, null, false);
            icon = button.findViewById(R.id.login_button_icon);
            text = button.findViewById(R.id.login_button_text);
            // Every card here hides its icon and is text only.
            icon.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Util.dip2px(mActivity, 10);
            // 30dp side margins and 10dp below each card, converted to pixels.
            params.leftMargin = Util.dip2px(mActivity, 30);
            params.rightMargin = Util.dip2px(mActivity, 30);
            topButtonBar.addView(button, params);
            return this;
        }

        /**
         * name is a string resource id, not literal text.
         */
        void setLoginButton(int background, int name) {
            button.setCardBackgroundColor(background);
            text.setText(name);
        }
    }
}
