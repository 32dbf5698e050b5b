/*
 * Shows a search screen with a search box below the status bar and a three-column grid of
 * placeholder tiles grouped under full-width title rows. The adapter's fixed typeList sets the
 * view type of each position. Through the grid's span lookup, it also sets how many columns each
 * row takes. tileWidth is computed in onCreateView before the adapter exists, and each square tile
 * reads it when its holder is created. Binding does nothing, so tiles show only their layout
 * content and a random background colour.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.SearchBox;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {


    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;

    private SearchBox searchBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Width of one tile is the screen width minus the content margin on both sides and two
        // gaps between tiles, split over three columns. For example, a 1080px screen with a 16px
        // margin and an 8px gap gives (1080 - 32 - 16) / 3 = 344px; integer division drops any
        // remainder.
        tileWidth = (SystemUtil.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.content_margin) * 2
                - getResources().getDimensionPixelSize(R.dimen.grid_tile_interval_size)*2)/3;
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchBox = rootView.findViewById(R.id.search_view);
        // Returning false leaves every key event unhandled, so the box behaves as if no listener
        // were set.
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        ((LinearLayout.LayoutParams)(searchBox.getLayoutParams())).topMargin = SystemUtil.getStatusBarHeight(getContext());
        listView = rootView.findViewById(R.id.list_view);
        refreshLayout = rootView.findViewById(R.id.refresh_pull_down_view);

        refreshLayout.setBackgroundColor(0xFFFFFFFF);
        ((LinearLayout.LayoutParams)refreshLayout.getLayoutParams()).setMargins(getResources().getDimensionPixelSize(R.dimen.content_margin),0,getResources().getDimensionPixelSize(R.dimen.content_margin),0);

        // Three spans per row matches the division by three in tileWidth.
        final GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Title rows take all three spans, so each title starts a new row; every other row
                // takes one span. The lookup runs during layout, after listAdapter is assigned
                // below.
                if (listAdapter.typeList.get(position) == SearchTileAdapter.VIEWTYPE_TITLE) {
                    return 3;
                }
                return 1;
            }
        });
        listView.setLayoutManager(manager);

        listAdapter = new SearchTileAdapter();
        listView.setAdapter(listAdapter);

        return rootView;

    }

    private SearchTileAdapter listAdapter;

    private int tileWidth;

    /**
     * Base holder that remembers which view type it was created for.
     */
    private class SearchViewHolder extends RecyclerView.ViewHolder{
        int viewType;

        public SearchViewHolder(View itemView,int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }

    private class TitleViewHolder extends SearchViewHolder{

        private TextView titleView,moreView;
        public TitleViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
            titleView = itemView.findViewById(R.id.title_view);
            moreView = itemView.findViewById(R.id.more_view);
        }
    }

    private class TileViewHolder extends SearchViewHolder{

        private ImageView imageView;
        private TextView textView;

        public TileViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
            imageView = itemView.findViewById(R.id.image_view);
            textView = itemView.findViewById(R.id.text_view);

            // The image is square, tileWidth on each side; tileWidth is already set because
            // onCreateView computes it before any holder exists.
            imageView.getLayoutParams().width=tileWidth;
            imageView.getLayoutParams().height=tileWidth;
            // The colour is picked once per holder, so a recycled holder keeps its colour at
            // whatever position it is reused for.
            imageView.setBackgroundColor(Util.getRandomColor());
        }
    }
    private class SearchTileAdapter extends RecyclerView.Adapter<SearchViewHolder>{

        static final int VIEWTYPE_TITLE = 0;
        static final int VIEWTYPE_TILE = 1;

        /**
         * Holds one view type per position and is both the item count and the source for
         * getItemViewType and the span lookup. The order is one title, eight tiles, one title,
         * four tiles. Eight tiles fill two full rows, while four tiles fill one row and leave a
         * single tile on the next.
         */
        List<Integer> typeList;

        public SearchTileAdapter() {
            typeList = new ArrayList<>();
            typeList.add(VIEWTYPE_TITLE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TITLE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than VIEWTYPE_TITLE gets a square tile.
            if(viewType == VIEWTYPE_TITLE){
                return new TitleViewHolder(LayoutInflater.from(SearchFragment.this.getContext()).inflate(R.layout.search_title_tile,parent,false),viewType);
            }else{
                return new TileViewHolder(LayoutInflater.from(SearchFragment.this.getContext()).inflate(R.layout.search_square_tile,parent,false),viewType);
            }
        }

        @Override
        public void onBindViewHolder(SearchViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return typeList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return typeList.get(position);
        }
    }

}
