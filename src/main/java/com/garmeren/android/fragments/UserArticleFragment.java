/*
 * Shows a one-column list of chat items for one user, fetched through EventProxy.command with the
 * user's ID, and adds more items as the list is scrolled to its end. The user comes from setUser
 * or, after the system recreates the fragment, from the JSON in the arguments. onCreateView builds
 * the list and adapter and then calls refresh(false) for the first page. refresh replaces the
 * adapter's items, while loadMore appends them and passes the last item's CreateTime as the paging
 * cursor. The flags isLoadMore and hasNoMore stop the scroll listener from asking again while a
 * page is pending, or after an empty page.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;

import java.util.ArrayList;
import java.util.List;

public class UserArticleFragment extends Fragment {

    /**
     * Screen width minus the content margin on both sides, handed to every holder when it is
     * bound; for example a 1080 px screen with a 16 px margin gives 1048 px.
     */
    private int tileWidth;
    private ArticleTileAdapter listAdapter;
    private Event mUser;
    private GridLayoutManager mLayoutManager;
    private RecyclerView listView;
    /**
     * True from the start of loadMore until its callback runs; the scroll listener requests
     * nothing while it is set.
     */
    private boolean isLoadMore = false;
    /**
     * Set once a page comes back empty and never cleared in this class, so paging stays off for
     * the life of the fragment, even after refresh.
     */
    private boolean hasNoMore = false;

    /**
     * The user is kept in a field and also in the arguments bundle as JSON, so a fragment
     * recreated by the system reads it back in onCreateView.
     */
    public static UserArticleFragment newInstance(Event item) {
        UserArticleFragment fragment = new UserArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("item", new Gson().toJson(item));
        fragment.setArguments(bundle);
        fragment.setUser(item);
        return fragment;
    }

    public void setUser(Event item) {
        this.mUser = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mUser is null when the system recreated the fragment through its no-argument
        // constructor, so the user is read back from the JSON stored by newInstance.
        if (mUser == null) {
            mUser = new Gson().fromJson(getArguments().getString("item"), Event.class);
        }
        tileWidth = SystemUtil.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.content_margin) * 2;

        View view = inflater.inflate(R.layout.activity_list_only, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        // The same margin is applied as padding on all four sides, which matches the two margins
        // taken off tileWidth.
        view.setPadding(getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin));
        // A span count of 1 makes the grid a plain vertical list.
        mLayoutManager = new GridLayoutManager(getContext(), 1);
        listView.setLayoutManager(mLayoutManager);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires only when scrolling down and the last adapter position is visible; with 20
                // items, position 19 being visible satisfies 19 >= 19.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1 && dy > 0) {
                    if (!isLoadMore) {
                        if (!hasNoMore) {
                            loadMore();
                        }
                    }
                }
            }
        });
        listAdapter = new ArticleTileAdapter();
        listView.setAdapter(listAdapter);
        refresh(false);
        return view;
    }

    public void refresh(boolean force) {
        if (mUser != null) {
            // No time cursor is passed here, unlike loadMore; the force flag from the caller is
            // passed straight through.
            EventProxy.getInstance().command(mUser.ID, ":", null, null, force, new CommandCallback() {
                @Override
                public void callback() {
                    // ret and chats are read from the callback object; a null list becomes empty,
                    // so a successful call with no items clears the list. The adapter is changed
                    // only on the UI thread, and only while the fragment is still attached to an
                    // activity.
                    if (ret == 1) {
                        if (null == chats) {
                            chats = new ArrayList<Chat>();
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.setDatas(chats);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    public void loadMore() {
        // Set before the empty-list check, so the flag is already set when there is no last item
        // and the method returns early.
        isLoadMore = true;
        Chat item = listAdapter.getLastItem();
        if (item == null) {
            return;
        }
        // The last shown item's CreateTime is the cursor for the next page, and the request is
        // always forced.
        EventProxy.getInstance().command(mUser.ID, ":", null, item.CreateTime, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (null == chats) {
                        chats = new ArrayList<Chat>();
                    }
                    // An empty page means the end has been reached and turns off further
                    // scroll-triggered loads.
                    if (chats.size() == 0) {
                        hasNoMore = true;
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.appDatas(chats);
                            }
                        });
                    }
                }
                // Cleared whatever ret was, so a failed page is asked for again on the next scroll
                // past the end.
                isLoadMore = false;
            }
        });
    }


    /**
     * Owns the list of shown chats, and exposes the last item so loadMore can find its paging
     * cursor.
     */
    private class ArticleTileAdapter extends RecyclerView.Adapter<ChatYkItem2Holder> {

        List<Chat> entryList;

        public ArticleTileAdapter() {
            entryList = new ArrayList<Chat>();
        }

        /**
         * Replaces every item, which refresh needs; appDatas below keeps the old items and adds
         * the new page after them.
         */
        public void setDatas(List<Chat> datas) {
            entryList.clear();
            entryList.addAll(datas);
            notifyDataSetChanged();
        }

        public void appDatas(List<Chat> datas) {
            entryList.addAll(datas);
            notifyDataSetChanged();
        }

        /**
         * Returns null on an empty list, and loadMore then sends no request.
         */
        public Chat getLastItem(){
            if(entryList.size()>0)
                return entryList.get(entryList.size()-1);
            else
                return null;
        }
        @Override
        public ChatYkItem2Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChatYkItem2Holder(LayoutInflater.from(getContext()).inflate(R.layout.chat_tile_yk_item2, null, false));
        }

        @Override
        public void onBindViewHolder(ChatYkItem2Holder holder, int position) {
            holder.setTileWidth(tileWidth);
            holder.bindData(entryList.get(position));
        }

        @Override
        public int getItemCount() {
            return entryList.size();
        }
    }
}
