package com.garmeren.android.common.map;

import android.view.View;

/**
 * The view a map shows over a tapped marker; the map calls bindData with the marker first.
 */
public abstract class MapPopupViewHolder {
    public final View itemView;

    /**
     * itemView is kept as given, and bindData fills it for each marker.
     */
    public MapPopupViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public abstract void bindData(MapPoint point);
}
