/*
 * A view pager whose adapter lays out a numbered sequence of tiles as pages, each page a grid of
 * columns by rows. When the pager instantiates a page, the adapter asks a tile factory for a tile
 * for every cell on it and places each tile by its index within the page. It keeps the page's tile
 * holders in a map keyed by page position until the page is destroyed. The adapter is also a
 * page-change listener that passes selected pages to an optional listener, but it must be
 * registered with the pager separately for that to happen.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridPagerView extends ViewPager {
    public GridPagerView(Context context) {
        super(context);
    }

    public GridPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds one tile's view and a selection flag; subclasses supply the view through getView,
     * which instantiateItem adds to the grid.
     */
    public abstract static class TileHolder {
        public boolean isSelected = false;
        protected View tileView;

        public abstract View getView();
    }

    public static class GridPagerAdapter extends PagerAdapter implements OnPageChangeListener {
        private int pagecount = 0;
        public int column;
        /**
         * Rows per page. A value of 0 means unset, which the constructor counts as 2 and
         * instantiateItem leaves to the inflated grid.
         */
        public int row = 0;
        private Context context;
        private TileFactory mTileFactory;
        /**
         * Tile holders of each page now instantiated, keyed by page position and exposed through
         * getHolderCache.
         */
        private Map<Integer, List<TileHolder>> holderCache = new HashMap<>();
        private PagerLisnter mPageLisnter;

        public GridPagerAdapter(Context ctx, int count, int columns, int rows, TileFactory factory) {
            this(ctx, count, columns, rows, factory, null);
        }

        public GridPagerAdapter(Context ctx, int count, int columns, int rows, TileFactory factory, PagerLisnter lisnter) {
            column = columns;
            row = rows;
            // Page count uses rows per page, or two rows when rows is 0; e.g. count 10, columns 4,
            // rows 2 gives 8 per page and 2 pages.
            int gridItems = column * (row > 0 ? row : 2);

            // Ceiling division, so a partly filled last page still counts. A count of 0 gives 0
            // pages, and 0 columns throws ArithmeticException.
            pagecount = count / gridItems + (count % gridItems > 0 ? 1 : 0);
            context = ctx;
            mTileFactory = factory;
            mPageLisnter = lisnter;
        }

        /**
         * Affects only pages and cell positions built afterwards; the page count stays as computed
         * in the constructor.
         */
        public void setColumn(int column) {
            this.column = column;
        }

        public Map<Integer, List<TileHolder>> getHolderCache() {
            return holderCache;
        }

        @Override
        public int getCount() {
            return pagecount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its GridLayout itself, as returned by instantiateItem.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container only after all its tiles are
            // in.
            GridLayout layout = (GridLayout) LayoutInflater.from(context).inflate(R.layout.grid_layout, null, false);
            layout.setColumnCount(column);
            if (row > 0) {
                layout.setRowCount(row);
            }
            // Tiles per page here use the grid's real row count, so when rows is 0 and that count
            // is not 2 this disagrees with the page count from the constructor.
            int itemCount = layout.getColumnCount() * layout.getRowCount();
            int start = position * itemCount;

            List<TileHolder> holders = new ArrayList<TileHolder>();
            // Tiles are created for every cell, including cells past the total count on the last
            // page; e.g. 10 tiles at 8 per page asks the factory for indices 8 through 15 on page
            // 1, so the factory must accept such indices.
            for (int i = start; i < start + itemCount; i++) {
                TileHolder holder = mTileFactory.createTile(i);
                // The index within the page, not the global index, chooses the cell.
                GridLayout.LayoutParams param = getLayout(i - start);
                layout.addView(holder.getView(), param);
                holders.add(holder);
            }

            container.addView(layout);
            // Replaces any earlier entry for this position.
            holderCache.put(position, holders);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The destroyed page's holders leave the cache, and clear empties the removed list, so
            // a list a caller took from getHolderCache becomes empty too.
            List<TileHolder> holders = holderCache.remove(position);
            holders.clear();
        }

        public GridLayout.LayoutParams getLayout(int i) {
            // Cell position within its page; e.g. with 3 columns and 2 rows, i = 8 gives index 2,
            // which is row 0, column 2. With row 0, i is taken as already within its page.
            int index = row > 0 ? i % (row * column) : i;
            // From here the local spec named row shadows the row field; index was computed from
            // the field just above.
            GridLayout.Spec row = GridLayout.spec(index / column);
            // Columns get weight 1 so they share spare width evenly; rows get no weight.
            GridLayout.Spec col = GridLayout.spec(index % column, 1f);

            GridLayout.LayoutParams param = new GridLayout.LayoutParams(row, col);
            param.setGravity(Gravity.LEFT | Gravity.FILL_HORIZONTAL);

            return param;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            if (mPageLisnter != null) {
                mPageLisnter.onPageChanged(i);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    public interface PagerLisnter {
        void onPageChanged(int pageIdx);
    }

    public interface TileFactory {
        TileHolder createTile(int idx);
    }
}
