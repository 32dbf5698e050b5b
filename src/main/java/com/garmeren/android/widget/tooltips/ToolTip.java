package com.garmeren.android.widget.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A short message popped over a button: the button it points at, the layout it is drawn in, the
 * text, where it goes (POSITION_ABOVE / POSITION_BELOW the button) and how it lines up with the
 * button (ALIGN_CENTER / ALIGN_LEFT / ALIGN_RIGHT).
 */
public class ToolTip {
    /**
     * The position and align constants share values (both start at 0) but are read by separate
     * getters, so keep them apart.
     */
    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;

    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    private final Context context;
    private final View anchorView;
    private final ViewGroup rootView;
    private final String message;
    private final int position;
    private final int align;

    /**
     * Built only through Builder; every field is final, so a ToolTip never changes once built.
     */
    private ToolTip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        rootView = builder.rootView;
        message = builder.message;
        position = builder.position;
        align = builder.align;
    }

    public Context getContext() {
        return context;
    }

    public View getAnchorView() {
        return anchorView;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public String getMessage() {
        return message;
    }

    public int getPosition() {
        return position;
    }

    public int getAlign() {
        return align;
    }

    public static class Builder {
        private final Context context;
        private final View anchorView;
        private final ViewGroup rootView;
        private final String message;
        private final int position;
        /**
         * Centred unless set. ToolTipsManager lines the tip up with the left edge for any value
         * other than ALIGN_CENTER or ALIGN_RIGHT.
         */
        private int align = ALIGN_CENTER;

        /**
         * position has no default; ToolTipsManager draws any value other than POSITION_BELOW above
         * the button.
         */
        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            this.context = context;
            this.anchorView = anchorView;
            this.rootView = rootView;
            this.message = message;
            this.position = position;
        }

        public Builder setAlign(int align) {
            this.align = align;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
