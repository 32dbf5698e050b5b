package com.garmeren.module.wepro.holder;

import android.view.View;

import com.garmeren.module.wepro.activity.WeproEditActivity;

/**
 * The section of the ways the user likes to meet; its text is the chosen ways.
 */
public class WeproProfileMeetHolder extends WeproProfileNormalHolder {

    public WeproProfileMeetHolder(View itemView) {
        super(itemView);
    }

    /**
     * The edit button opens the meet editor, which saves on Done.
     */
    @Override
    protected int style() {
        return WeproEditActivity.STYLE_MEET;
    }
}
