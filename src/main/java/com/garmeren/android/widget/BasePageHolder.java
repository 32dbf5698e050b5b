package com.garmeren.android.widget;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

/**
 * One card page of a card pager: the pager adds getView() to its container, binds the page's item
 * with its position among count pages, and starts, pauses and releases the page as it comes and
 * goes. Each page keeps itself as the card's tag.
 */
public abstract class BasePageHolder<T> {
    protected Activity mActivity;
    protected ViewGroup mContainer;
    /**
     * Boxed, so it can be null; unboxing it when unset throws NullPointerException.
     */
    protected Long mChannelId;

    public abstract CardView getView();

    /**
     * position counts from 0, so the last of count pages has position count - 1.
     */
    public abstract void bind(T item, int position, int count);

    /**
     * Starts the page's media; true if it has something to play.
     */
    public abstract boolean start();

    public abstract void pause();

    public abstract void release();
}
