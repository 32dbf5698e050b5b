/*
 * Shows one market entry as a vertical list: the entry itself is the header row at position 0, and
 * the rows after it are likes and comments, all held in the comments list that CommentAdapter
 * reads. Once the view exists, the entry's comments are fetched through CommentProxy and sorted
 * newest first. They are added to mData for the header holder, and then the entry is inserted into
 * the row list. Liking posts a comment that appears straight below the header, and a long press on
 * a later row deletes it after confirmation. For entries owned by another account, a bottom bar
 * offers two buttons that first resolve a room through EventProxy and then open RoomActivity; the
 * offer button also posts an offer comment.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MarketPlaceItemFragment extends BaseItemFragment {
    private static final String TAG = "MarketPlaceItemFragment";

    /**
     * Builds the fragment with an empty arguments Bundle; the entry is put straight on the mItem
     * field, so nothing about it travels in the arguments.
     */
    public static MarketPlaceItemFragment newInstance(Entry mItem) {

        MarketPlaceItemFragment fragment = new MarketPlaceItemFragment();
        Bundle arg = new Bundle();
        fragment.setArguments(arg);
        fragment.mItem = mItem;

        return fragment;
    }

    /**
     * Read by the scroll listener, which only logs and skips the load step while this is true.
     */
    private boolean isLoadMore = false;
    private RecyclerView listView;
    /**
     * Rows in display order, used by the adapter for count, view type and binding, with the header
     * entry at index 0 once loaded. Inside loadMore a callback parameter with the same name
     * shadows this field.
     */
    List<Entry> comments = new ArrayList<>();

    private CommentAdapter listAdapter;
    /**
     * The same two list instances are handed to every comment row holder the adapter creates.
     */
    private List<Long> folding = new ArrayList<>();
    private List<Long> checkAll = new ArrayList<>();
    private LinearLayout actionBottomBar;
    /**
     * Kept from onCreate so that the header holder, which is built later in onCreateViewHolder,
     * can be given it.
     */
    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // tileWidth comes from the base class; here it is set to the screen width reported by
        // SystemUtil.
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    private TextView offerButton;
    private TextView chatButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_market_item, group, false);

        listView = view.findViewById(R.id.list_view);
        offerButton = view.findViewById(R.id.offer_button);
        chatButton = view.findViewById(R.id.chat_button);
        actionBottomBar = view.findViewById(R.id.action_bottom_bar);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastCompletelyVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                // Passes only while scrolling down (dy > 0) with the last visible position, even
                // partly visible, at or past the final index. For example, with 8 rows a last
                // visible position of 7 passes and 6 does not.
                if (lastCompletelyVisibleItemPosition >= (mLayoutManager.getItemCount() - 1) && dy > 0) {

                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                    } else {
                        mItem.getId();
                    }
                }
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is used only when ret is 1 and likes holds at least one entry; the
                // first Like's ID is the room to open. A null activity, meaning a detached
                // fragment, drops the result, and UI work goes through runOnUiThread.
                EventProxy.getInstance().command(1037556L, ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        final Activity activity = getActivity();
                        if (activity != null && ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cast requires the shown entry to be a Chat. Its
                                    // CashPoints value goes both to RoomActivity and into the
                                    // offer comment as photoid.
                                    final Chat mItem = (Chat) MarketPlaceItemFragment.this.mItem;
                                    RoomActivity.goActivity(activity, room.ID, mItem.CashPoints);
                                    List<NameValue> list = NameValue.list();
                                    list.add(new NameValue("message", "offer it."));
                                    list.add(new NameValue("photoid", mItem.CashPoints));
                                    // Sent after the room is opened. Only a failure (ret not 1) is
                                    // reported, as a Snackbar on the offer button, and a
                                    // successful offer comment is not added to the list here.
                                    CommentProxy.getInstance().sendComment(MarketPlaceItemFragment.this.mItem.getFollowingId(), MarketPlaceItemFragment.this.mItem.getId(), 6, 30, list, new CommentCallback() {
                                        @Override
                                        public void callback(Comment comment) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret != 1) {
                                                        Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same room lookup as the offer button, but it only opens the room, with no extra
                // value and no comment.
                EventProxy.getInstance().command(1037556L, ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        final Activity activity = getActivity();
                        if (activity != null && ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(activity, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Comments are fetched only for entries with a positive id. isSelf compares the owner
        // account with the signed-in account by int value.
        if (mItem.getId() > 0) {
            loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());
        }
        // The bar hides when the owner's account id equals the signed-in id in absolute value, so
        // for signed-in account 42 an owner id of either 42 or -42 hides it.
        if (Math.abs(mItem.getAccountId().longValue()) == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            actionBottomBar.setVisibility(View.GONE);
        } else {
            actionBottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This and the following lifecycle hooks call the superclass first, then forward to the
        // header holder only when it is an ItemMapHeadViewHolder.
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

        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    private List<Comment> mData = new ArrayList<>();

    /**
     * Requests the entry's comments with the given lastTime (null here) and the isSelf flag. The
     * results are appended to mData, and the entry itself is then inserted into the row list
     * through appendData.
     */
    private void loadMore(Long lastTime, boolean isSelf) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, lastTime, isSelf, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                // A detached fragment or a failed request ends here, and the row list stays as it
                // was.
                if (getActivity() == null || ret != 1) {
                    return;
                }
                // Here comments is the callback's parameter, not the fragment field. Later
                // CreateTime sorts first: a comment at 200 comes before one at 100.
                Collections.sort(comments, new Comparator<Comment>() {
                    @Override
                    public int compare(Comment comment, Comment t1) {
                        if (comment.CreateTime < t1.CreateTime) {
                            return 1;
                        }
                        return -1;
                    }
                });

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mData is the same list object handed to the header holder in
                        // onCreateViewHolder, so it is filled before appendData inserts the entry
                        // and redraws.
                        mData.addAll(comments);
                        listAdapter.appendData(mItem);
                    }
                });
            }
        });
    }


    @Override
    public void likeItem() {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", "Like it."));
        list.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, list, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                final Activity activity = getActivity();
                // With no activity the result is dropped, including the failure Snackbar.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(activity, mItem.getId());

                            listAdapter.appendData(comment);

                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * View types: 11 for the header row at position 0, and 0 for every other row.
         */
        private static final int ITEMVIEWTYPE_TYPE_MARKET = 11;

        private static final int ITEMVIEWTYPE_ACTION_BAR = 0;
        private Chat chat;

        /**
         * Inserts at index 1, right below the header, so the newest entry shows first; for
         * example, [item, c1] becomes [item, c2, c1]. An empty list receives the entry at index 0,
         * which is how the item itself becomes the header. The whole list is redrawn afterwards.
         */
        public void appendData(Entry entry) {
            if (comments.size() >= 1) {
                comments.add(1, entry);
            } else {
                comments.add(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row, or null when the list is empty or that row is
         * not a Comment.
         */
        public Long getLastItemTime() {

            if (comments.size() > 0) {
                Entry entry = comments.get(comments.size() - 1);
                if (entry instanceof Comment) {
                    return entry.getTakenTime();
                }
            }
            return null;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {

                case ITEMVIEWTYPE_TYPE_MARKET:
                    // The header holder is given mData and the saved state rather than reading the
                    // row list.
                    viewHolder = new ItemMarketViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_market_place_comment, parent, false), mData, savedInstanceState);
                    break;
                case ITEMVIEWTYPE_ACTION_BAR:
                    // The rows under the header are its likes and comments.
                    viewHolder = new ItemPlacePhotoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_place_market, parent, false), folding, checkAll);
                    break;
            }
            viewHolder.setActivity(getActivity());
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            final Entry entry = comments.get(position);
            holder.bindData(entry);

            // Long-press delete is attached only from position 2 on, so neither the header nor the
            // row directly under it gets a listener here.
            if (position > 1) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Confirming sends the delete for the entry captured at bind time;
                        // cancelling only dismisses the dialog.
                        new AlertDialog.Builder(view.getContext(), R.style.GarmerenDialog)
                                .setTitle(getResources().getString(R.string.delete)).setMessage(R.string.tip_remove_this_comment)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        CommentProxy.getInstance().deleteComment(entry.getFollowingId(), entry.getId(), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                // The row leaves the local list only once the delete
                                                // succeeds, and the whole list is then
                                                // redrawn.
                                                if (ret != 1) {
                                                    return;
                                                }
                                                // listView.post runs the change on the UI thread.
                                                // remove finds the row by the captured entry object
                                                // rather than by position, so rows that shifted
                                                // since binding are still matched.
                                                listView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        comments.remove(entry);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }


        @Override
        public int getItemViewType(int position) {
            Entry entry = comments.get(position);

            // Only the position decides the type; the entry fetched above plays no part in it.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_MARKET;
            }
            return ITEMVIEWTYPE_ACTION_BAR;
        }
    }

}
