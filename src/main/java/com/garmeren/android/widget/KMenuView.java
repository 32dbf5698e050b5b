package com.garmeren.android.widget;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * A channel's menu row (kMenu) over its list: a row of entries drawn in a style, with a title,
 * laid out in count columns. CategoryView is the app's own; a customize package can bring others.
 * Style and count are set before the first getContentView().
 */
public abstract class KMenuView {
    protected Activity mActivity;
    protected View contentView;

    /**
     * Only the activity is kept here, so the row's view comes only from a subclass's
     * getContentView().
     */
    public KMenuView(Activity activity) {
        this.mActivity = activity;
    }

    public abstract void setStyle(int style);

    public abstract void setKmenuMenuStyle(int style);

    /**
     * The number of columns; it takes effect only if set before the first getContentView().
     */
    public abstract void setCount(int count);

    public abstract View getContentView();

    public abstract void setData(List<Entry> entries);

    public abstract void setTitle(String title);

    /**
     * Lays the row out again, after the screen turned.
     */
    public abstract void redraw();
}
