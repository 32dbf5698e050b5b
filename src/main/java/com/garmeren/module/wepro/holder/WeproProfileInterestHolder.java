package com.garmeren.module.wepro.holder;

import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.model.Chat;
import com.garmeren.module.wepro.activity.WeproEditActivity;

/**
 * The interests section: the comma-separated interests, one per line.
 */
public class WeproProfileInterestHolder extends WeproProfileNormalHolder {

    public WeproProfileInterestHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        if (!TextUtils.isEmpty(data.Message)) {
            // " Technology , Design,Finance " shows as three lines; an empty message keeps the
            // base text "".
            contentView.setText(data.Message.trim().replaceAll("\\s*,\\s*", "\n"));
        }
    }

    @Override
    protected int style() {
        return WeproEditActivity.STYLE_INTEREST;
    }
}
