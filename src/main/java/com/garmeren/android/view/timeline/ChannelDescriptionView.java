/*
 * Builds a bar holding one text view from the channel_description_bar layout and lets callers set
 * its text and gravity. getContentView must run before setAlign or setData, because it is what
 * assigns descriptionView.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

public class ChannelDescriptionView {

    private static final String TAG =  "ChannelDescription";

    private Activity mActivity;
    private View contentView;
    private TextView descriptionView;
    private String description;

    public ChannelDescriptionView(Activity activity){
        this.mActivity = activity;
    }

    public View getContentView(){
        // Inflated only on the first call; later calls return the same view. The null root leaves
        // attaching it to a parent to the caller.
        if(contentView == null){
            contentView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.channel_description_bar, null, false);
            descriptionView = contentView.findViewById(R.id.description_view);
        }
        return contentView;
    }

    public void setAlign(int gravity){
        descriptionView.setGravity(gravity);
    }

    public void setData(String description){
        // The text is also kept in a field, though only the TextView displays it.
        this.description = description;
        descriptionView.setText(description);
    }


}
