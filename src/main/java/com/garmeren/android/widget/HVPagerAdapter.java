package com.garmeren.android.widget;

import android.support.v4.view.PagerAdapter;

/**
 * Adapter of an HVViewPager: the pages are the same whichever way the pager swipes.
 */
public abstract class HVPagerAdapter extends PagerAdapter {
}
