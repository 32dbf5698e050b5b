package com.garmeren.module.wepro.holder;

import android.view.View;

import com.garmeren.module.wepro.activity.WeproEditActivity;

/**
 * The bio section of a wepro profile.
 */
public class WeproProfileBioHolder extends WeproProfileNormalHolder {

    public WeproProfileBioHolder(View itemView) {
        super(itemView);
    }

    /**
     * The edit button opens the bio editor.
     */
    @Override
    protected int style() {
        return WeproEditActivity.STYLE_BIO;
    }
}
