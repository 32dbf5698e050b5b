package com.garmeren.android.view.timeline;

import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Event;

/**
 * A channel of the left menu shown as a banner across the top of the list (styles 33 and 34):
 * its cover across the width with its name over it; a tap opens it.
 */
public class EventTopHolder extends EventTileHolder {

    public EventTopHolder(View itemView) {
        super(itemView);
        // The banner takes the whole row rather than one column.
        shouldFullSpan = true;
    }

    @Override
    public void setTileWidth(int width) {
        ViewGroup parent = (ViewGroup) itemView.getParent();
        // Uses the parent's real width once it is laid out; with no parent or a zero width it
        // falls back to the given width.
        int full = parent != null && parent.getWidth() > 0 ? parent.getWidth() : width;
        super.setTileWidth(full);
        if (iconView != null) {
            iconView.getLayoutParams().width = full;
            // A 2:1 banner, e.g. 1080 px wide gives 540 px high; the base binding reads these
            // sizes for the cover request.
            iconView.getLayoutParams().height = full / 2;
        }
    }

    @Override
    public void bindData(Event event) {
        super.bindData(event);
    }
}
