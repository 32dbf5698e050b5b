/*
 * Shows one forum entry with its comments in a paged list. The entry itself is the first row, then
 * its comments, then a footer row that always stays last. Scrolling near the end fetches the next
 * page of 10 through CommentProxy. Each reply is filtered and appended to the shared `comments`
 * list on the UI thread. Bus events add, remove or scroll to comments, or start a like or dislike
 * request against the same entry. Map lifecycle calls are passed on to the head holder.
 */
package com.garmeren.module.forum;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.events.ScrollToItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemActionBarViewHolder;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemPhotoForumViewHolder;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ForumItemFragment extends BaseItemFragment {
    private static final String TAG = "ForumItemFragment";
    /**
     * Starts true so the first scroll can load. It is cleared when a page request is sent and set
     * again from the reply's size. `appendData(Entry)` also reads it to pick the footer state.
     */
    private boolean isLoadMore = true;
    /**
     * Rows the adapter draws, by position. Index 0 is the entry itself, plus a second copy at 1
     * for a type 79 Chat. Comments follow, and `footObject` comes last, once the first page has
     * landed.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * Marker row for the footer. `getItemViewType` finds it by its class, and both `appendData`
     * overloads take it out and add it back so it stays at the end.
     */
    public FootObject footObject = new FootObject();
    private RecyclerView listView;
    private CommentAdapter listAdapter;
    private FootView footView;
    /**
     * Last page requested. It is incremented before its request is sent, so it already names the
     * page in flight.
     */
    private int page = 1;
    public BaseViewHolder actionViewholder;

    private class FootObject extends ExtraObject {

    }

    /**
     * Every comment fetched so far, including type 48 ones that are left out of the rows. The list
     * is handed to the `ItemForumViewHolder` drawn at position 0.
     */
    private List<Comment> mData = new ArrayList<>();

    /**
     * The entry is put in the `mItem` field only, not in the argument bundle.
     */
    public static ForumItemFragment newInstance(Entry item) {
        ForumItemFragment fragment = new ForumItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.mItem = item;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Registration lets the @Subscribe methods below receive refresh, scroll and like events.
        // It is undone in `onDestroy`.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_item, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        TextView replyButton = (TextView) view.findViewById(R.id.reply_button);
        listAdapter = new CommentAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);
        footView = new FootView(getActivity());
        footView.getContentView();
        footObject.contentView = footView.getContentView();
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Triggers when the last visible row is within two of the end and the list moves
                // down. With 12 rows, seeing position 10 qualifies, since 10 >= 12 - 2.
                if (mLayoutManager.findLastVisibleItemPosition() >= (mLayoutManager.getItemCount() - 2) && dy > 0) {
                    // isLoadMore is cleared while a request is in flight, so only one scroll
                    // event bumps page until the reply lands.
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                        isLoadMore = false;
                        page++;
                        // `lastTime` is null, so paging relies on the page number alone. `isMine`
                        // compares the entry's account with the configured account.
                        loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), page);
                    }
                }
            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen for this entry, keyed by its following id and entry id.
                ReplyChatActivity.goChat(getActivity(), null, null, null, mItem.getFollowingId(), mItem.getId());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only a saved entry (id > 0) has comments to fetch, and rows already loaded are kept when
        // the view is recreated. isMine is true when the entry's account matches the signed-in account.
        if(mItem.getId() > 0 && comments.isEmpty())
            loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), 1);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // The head holder needs the fragment lifecycle when it is an `ItemMapHeadViewHolder`. The
        // same check guards each of the following overrides.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in `onCreate`, so a destroyed fragment stops receiving
        // events.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    /**
     * Wraps the footer's prebuilt view. Binding does nothing because FootView owns that view's
     * contents.
     */
    private class JustViewHolder extends BaseViewHolder<Entry> {
        JustViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(Entry mItem) {

        }

        @Override
        public void setTileWidth(int tileWidth) {

        }
    }

    /**
     * Requests 10 comments for the given page. In the callback it records them in `mData`, adds
     * the entry header on page 1, and drops type 48 comments. It then recomputes `isLoadMore` and
     * appends the remainder with a footer update on the UI thread.
     */
    private void loadMore(Long lastTime, boolean isMine, final int page) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, lastTime, isMine, 10, page, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comment) {
                if (comment.size() > 0) {
                    mData.addAll(comment);
                }

                // This local list shadows the field of the same name. The field is reached through
                // `ForumItemFragment.this`.
                List<Comment> comments = new ArrayList<>();
                if (page == 1) {
                    // The header row goes straight into the field list before `appendData` runs,
                    // so it lands at index 0 ahead of the first comments.
                    ForumItemFragment.this.comments.add(mItem);
                    if (mItem instanceof Chat) {
                        // A second copy fills position 1, which `getItemViewType` shows as the
                        // action bar for type 79 chats.
                        if (((Chat) mItem).Type == 79) {
                            ForumItemFragment.this.comments.add(mItem);
                        }
                    }
                }
                comments.addAll(comment);
                // comments of type 48 are not listed
                for (int i = 0; i < comment.size(); i++) {
                    if (comment.get(i).CommentType == 48) {
                        // Removal is by object from the local copy, so the index loop over the
                        // reply list is not disturbed.
                        comments.remove(comment.get(i));
                    }
                }

                // A full server page of 10 means more may follow, counted before type 48 rows
                // are filtered out.
                isLoadMore = comment.size() == 10;

                // Changes to the list and footer go through `runOnUiThread`, which runs them on
                // the main thread.
                if(getActivity() != null && ret == 1 && comments.size() >= 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty first page gets its own footer state; otherwise the footer
                            // shows more-to-come or the end, depending on `isLoadMore`.
                            if (page == 1 && comments.size() == 0) {
                                footView.setLoading(4);
                            } else {
                                footView.setLoading(isLoadMore ? 0 : 2);
                            }
                            listAdapter.appendData(comments);
                        }
                    });
                }
            }
        });
    }


    /**
     * Reads the fragment's `comments` list directly, so every change to that list must be followed
     * by a notify call. The `appendData(List)` and `deleteData` methods notify themselves.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO_HERE = 12;

        private static final int ITEMVIEWTYPE_ACTION_BAR = 0;
        private static final int ITEMVIEWTYPE_TYPE_FORUM = 10;
        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;

        /**
         * Adds one comment just above the footer and does not notify the adapter;
         * RefreshCommentDataList and likeItem notify afterwards.
         */
        public void appendData(Entry comment) {
            // Taking the footer out first and adding it back after keeps it the last row. For
            // example, [entry, c1, footer] becomes [entry, c1, c2, footer].
            comments.remove(footObject);
            comments.add(comment);
            if (!isLoadMore) {
                footView.setLoading(2);
            }
            comments.add(footObject);
        }

        /**
         * Removes the first row equal to the given comment and redraws the whole list.
         */
        void deleteData(Entry comment) {
            if (comments.size() > 0) {
                comments.remove(comment);
            }
            notifyDataSetChanged();
        }

        public void appendData(List<Comment> comments) {
            // The footer is added even when the new list is empty, so after page 1 the list always
            // ends with exactly one footer.
            ForumItemFragment.this.comments.remove(footObject);

            if (comments.size() > 0) {
                ForumItemFragment.this.comments.addAll(comments);
            }
            ForumItemFragment.this.comments.add(footObject);
            notifyDataSetChanged();
        }

        /**
         * Counts on the footer being last, so `size() - 2` is the final row before it. It returns
         * null when that row is not a Comment, for example when only the header precedes the
         * footer.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry comment = comments.get(comments.size() - 2);
                if (comment instanceof Comment) {
                    return ((Comment) comment).getTakenTime();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    viewHolder = new ItemPhotoForumViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_photo_forum, parent, false), mItem);
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO_HERE:
                    viewHolder = new ItemPhotoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_photo, parent, false));
                    break;
                case ITEMVIEWTYPE_ACTION_BAR:
                    viewHolder = new ItemActionBarViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_action_bar, parent, false));
                    ((ItemActionBarViewHolder)viewHolder).activity = getActivity();
                    // The fragment keeps the action bar holder most recently created here.
                    ForumItemFragment.this.actionViewholder = viewHolder;
                    break;
                case ITEMVIEWTYPE_TYPE_FORUM:
                    // This holder gets `mData`, so the header row can see every fetched comment,
                    // including the ones not listed.
                    viewHolder = new ItemForumViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_forum_comment, parent, false), mData);
                    break;
                case ITEMVIEWTYPE_FOOT_VIEW:
                    // Every footer holder wraps the same view, taken from the FootView built in
                    // `onCreateView`.
                    viewHolder = new JustViewHolder(footObject.contentView);
                    break;
            }
            // Each holder is given this adapter and the current activity.
            if (viewHolder != null) {
                viewHolder.setAdapter(listAdapter);
                viewHolder.setActivity(getActivity());
            }
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(comments.get(position));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The order of checks matters: position 0 is always the header, and the footer is
            // found by class before the chat type is considered. For a type 79 chat, position 1 is
            // the action bar and later comment rows use the photo-comment layout.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_FORUM;
            } else if (comments.get(position) instanceof FootObject) {
                return ITEMVIEWTYPE_FOOT_VIEW;
            }
            if (mItem instanceof Chat) {
                if (((Chat) mItem).Type == 79) {
                    if (position == 1) {
                        return ITEMVIEWTYPE_ACTION_BAR;
                    }
                    return ITEMVIEWTYPE_COMMENT_PHOTO_HERE;
                } else {
                    return ITEMVIEWTYPE_COMMENT_PHOTO;
                }
            } else {
                return ITEMVIEWTYPE_COMMENT_PHOTO;
            }
        }
    }

    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent event) {
        // The single-entry `appendData` does not notify, so the notify call here is needed to show
        // the added row.
        if (event.add) {
            listAdapter.appendData(event.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(event.comment);
        }
    }

    @Subscribe
    public void ScrollToListItem(ScrollToItemEvent event) {
        // A comment id of 0 is ignored. Otherwise the list scrolls to the first row whose id
        // matches by int value.
        if (0 != event.commentId) {
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).getId().intValue() == event.commentId.intValue()) {
                    listView.smoothScrollToPosition(i);
                    break;
                }
            }
        }
    }


    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event) {
        // Only an unlike event triggers a request here; a like event does nothing in this method.
        if (!event.liked) {
            disLikeItem();
        }
    }

    /**
     * Sends a "DisLike it." comment of kind 13 for this entry. On a successful reply the entry id
     * is recorded as disliked, and no row is added.
     */
    private void disLikeItem() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", "DisLike it."));
        nameValues.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(),
                mItem.getId(), 6, 13, nameValues,
                new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        // getActivity() is checked here, as in loadMore.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When `ret` equals 1 the outcome is recorded in the cache;
                                // otherwise a send-failed snackbar is shown.
                                if (ret == 1) {
                                    CacheMap.dislikeItemId(getActivity(), mItem.getId());
                                } else {
                                    Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Sends a "Like it." comment of kind 2. On a successful reply it records the liked id and adds
     * the returned comment above the footer.
     */
    @Override
    public void likeItem() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", "Like it."));
        nameValues.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(),
                mItem.getId(), 6, 2, nameValues,
                new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    CacheMap.saveLikeItemId(getActivity(), mItem.getId());
                                    // The single-entry `appendData` does not notify, hence the
                                    // explicit notify call that follows.
                                    listAdapter.appendData(comment);
                                    listAdapter.notifyDataSetChanged();
                                } else {
                                    Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }
}
