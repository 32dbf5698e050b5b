package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * An expert who answers paid questions (channel style 13): face, name, field and the points a
 * question costs; a tap opens the expert's channel.
 */
public class EventExpertHolder extends EventTileHolder {
    private final TextView pointsView;

    public EventExpertHolder(View itemView, int style) {
        // Everything but the points is bound by EventTileHolder.
        super(itemView);
        pointsView = itemView.findViewById(R.id.points_view);
    }

    @Override
    public void bindData(Event event) {
        super.bindData(event);
        // m_PointsAMA, the price of one question, is shown as a bare number.
        TileHelper.setText(pointsView, String.valueOf(event.m_PointsAMA));
    }
}
