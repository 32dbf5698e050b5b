/*
 * Shows one Event as a detail screen: a vertical list whose first row is the event itself and
 * whose later rows are comments fetched from the server. The item arrives through newInstance, and
 * onCreate seeds the shared comments list with it and registers on the event bus. onViewCreated
 * starts a single fetch; its callback sorts the comments newest first, drops those written by the
 * event's own account, and inserts the rest after the header. Likes, bus events, deletions and
 * host media posts all change that same list through the inner adapter, on the UI thread. The
 * bottom bar opens a video room, the phone dialer or a reply screen.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.ReplyEventActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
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
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RestaurantPlaceItemFragment extends BaseItemFragment {
    private static final String TAG = "MarketPlaceItemFragment";

    /**
     * Same object as mItem, cast to Event, because the handlers below read fields that only Event
     * has, such as ID, Phone and DeviceName.
     */
    public Event mEvent;
    private RecyclerView listView;
    private CommentAdapter listAdapter;
    private EventActionBarHelper actionBarHelper;
    private TextView offerButton;
    private TextView chatButton;
    private TextView commnetButton;
    private LinearLayout actionBottomBar;
    /**
     * Local file paths returned by the photo or video picker that wait for upload in
     * sendCommentforHost; each post callback clears the list.
     */
    private List<String> mPath = new ArrayList<>();
    public static final int FROMPLACEITEMFRAGMENT = 1;
    /**
     * Read by the scroll listener; while it is true, reaching the bottom only writes a log line.
     */
    private boolean isLoadMore = false;
    /**
     * Backing list of the adapter. Index 0 holds the item added in onCreate, and inserts go to
     * index 1, so the header stays first and newer comments land above older ones.
     */
    List<Entry> comments = new ArrayList<>();
    private List<Comment> mData = new ArrayList<>();
    /**
     * Both lists are handed to every photo comment holder, so all rows share one instance of each.
     */
    public List<Long> idsposition = new ArrayList<>();
    private List<Long> checkAllposition = new ArrayList<>();
    /**
     * Kept from onCreate and passed to the header holder when it is created.
     */
    private Bundle savedInstanceState;
    /**
     * Counter that only the image upload callback reads and increments.
     */
    private int mTotle;

    public static RestaurantPlaceItemFragment newInstance(Entry mItem) {
        RestaurantPlaceItemFragment fragment = new RestaurantPlaceItemFragment();
        // The item goes into fields and also into the arguments bundle as JSON, so a fragment
        // recreated by the system restores mItem and mEvent in onCreate.
        Bundle bundle = new Bundle();
        bundle.putString("item", new Gson().toJson(mItem));
        fragment.setArguments(bundle);
        fragment.mItem = mItem;
        // The cast requires the entry to be an Event; any other Entry type throws
        // ClassCastException here.
        fragment.mEvent = (Event) mItem;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mItem == null) {
            // Restores the item from the JSON that newInstance stored. It is deserialized as
            // Event, and mItem then points at that same instance.
            mEvent = new Gson().fromJson(getArguments().getString("item"), Event.class);
            mItem = mEvent;
        }
        this.savedInstanceState = savedInstanceState;
        // Screen width, used as the tile width.
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Paired with the unregister call in onDestroy; while registered, RefreshCommentDataList
        // receives comment add and remove events.
        EventBus.getBus().register(this);
        // The item becomes row 0, the header that the adapter renders with the restaurant layout.
        comments.add(mItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restaurant_item, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        offerButton = (TextView) rootView.findViewById(R.id.offer_button);
        chatButton = (TextView) rootView.findViewById(R.id.chat_button);
        commnetButton = (TextView) rootView.findViewById(R.id.comment_button);
        actionBottomBar = (LinearLayout) rootView.findViewById(R.id.action_bottom_bar);

        // The helper gets mEvent and the root view; its onResume and onDestroy are forwarded from
        // this fragment's lifecycle.
        actionBarHelper = new EventActionBarHelper(getActivity(), mEvent);
        actionBarHelper.loadView(rootView);
        actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(mEvent.DeviceName);

        // The adapter holds no data of its own; it reads and changes the fragment's comments list
        // directly.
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
                // Bottom detection: with 5 items, a last visible index of 4 meets 4 >= 5 - 1, and
                // dy > 0 limits this to downward scrolls.
                int cnt = mLayoutManager.findLastVisibleItemPosition();
                int itemCount = mLayoutManager.getItemCount();
                if (cnt >= itemCount - 1) {
                    if (dy > 0) {
                        if (isLoadMore) {
                            CLog.i(TAG, "Ignore load");
                        } else {
                            // no further page is requested here; the list is loaded once in onViewCreated
                            long minID = mItem.getId();
                        }
                    }
                }
            }
        });
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Chat> chatList = new ArrayList<>();
                // The configured vchatid is sent as the command target; the callback exposes ret
                // and a chats list, and nothing happens unless ret is 1.
                long sID = AppConfiguration.get().vchatid;

                EventProxy.getInstance().command(sID, ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        if (ret == 1) {
                            if (getActivity() != null) {
                                // chatList is filled and read only inside this Runnable, which is
                                // posted to the UI thread and skipped if the fragment has no
                                // activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < chats.size(); i++) {
                                            // Keeps chats of Type 26 whose trID extra equals the
                                            // event ID, a dash and the event's account ID; for
                                            // example, event 42 posted by account 7 matches trID
                                            // "42-7".
                                            if (chats.get(i).Type.intValue() == 26 && chats.get(i).hasExtraInfo("trID")) {
                                                if ((mEvent.ID + "-" + mEvent.getAccountId()).equals(chats.get(i).getExtraInfo("trID"))) {
                                                    chatList.add(chats.get(i));
                                                }
                                            }
                                        }

                                        // Three cases: the event owner opens the room from the
                                        // event itself; another user with a matching chat joins
                                        // through the first match; another user with no match gets
                                        // a try-later dialog.
                                        if (mEvent.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                            TwilioRoomActivity.goActivity(getActivity(), mEvent,1);
                                        } else if (mEvent.getAccountId().longValue() != AppConfiguration.get().ACCOUNT_ID.longValue() && chatList.size() > 0) {
                                            TwilioRoomActivity.go(getActivity(), chatList.get(0),chatList.get(0).getExtraInfo("trID"));
                                        }else if (mEvent.getAccountId().longValue() != AppConfiguration.get().ACCOUNT_ID.longValue() && chatList.size() <= 0){
                                            AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                                    .setTitle(getResources().getString(R.string.vroom_try_later))
                                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                        // The list is created fresh on each click, so clearing it
                                        // here only drops this click's matches.
                                        chatList.clear();
                                    }
                                });
                            }
                        }
                    }
                });

            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials only when the item is an Event with a non-empty Phone; a null or empty
                // number shows a toast instead.
                if (mItem instanceof Event && !TextUtils.isEmpty(((Event) mItem).Phone)) {
                    diallPhone(((Event) mItem).Phone);
                } else {
                    Toast.makeText(getActivity(), "The store didn't provide a phone", Toast.LENGTH_SHORT).show();
                }

            }
        });
        commnetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen for this event ID; the null arguments and the value 2 are
                // passed through as they stand.
                ReplyEventActivity.goEvent(getActivity(), null, null, null, mEvent.ID, 2);
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Items with an ID of zero or less skip the fetch, so only the header row is shown. The
        // host flag compares the int values of the two account IDs.
        if (mItem.getId() > 0) {
            loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());
        }
        final long rID = Math.abs(mItem.getAccountId());
        if (rID == AppConfiguration.get().ACCOUNT_ID) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls reach the header holder only when it is an ItemMapHeadViewHolder;
        // onSaveInstanceState, onResume, onPause and onDestroy use the same check.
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
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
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
        // After this call bus events no longer reach RefreshCommentDataList, so none can touch the
        // adapter of a destroyed fragment.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
    }

    /**
     * Both parameters are ignored: every call fetches the whole comment list again through
     * getcommentList.
     */
    private void loadMore(final Long offset, final boolean host) {
        getcommentList(mEvent);
    }

    @Override
    public void likeItem() {
        // A like is sent as a comment with the message "Like it." and photoid 0; the numeric
        // arguments 6 and 2 are passed to the proxy as they stand.
        final List<NameValue> values = NameValue.list();
        final String comment = "Like it.";
        values.add(new NameValue("message", comment));
        values.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, values, new CommentCallback() {
            @Override
            public void callback(final Comment input) {
                // getActivity() can be null if the fragment is detached before the reply comes,
                // so the reply is dropped in that case.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            // On success the item ID is recorded as liked, the returned comment
                            // goes in at index 1 under the header, and a copy is cached with the
                            // arguments 6 and 0.
                            CacheMap.saveLikeItemId(activity, mItem.getId());
                            listAdapter.appendData(input);
                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, input);
                        } else {
                            // The failure message is anchored to the list view, so it needs the
                            // view to still exist.
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });


    }

    public void diallPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, for example "tel:5551234";
        // the user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Uploads each pending path, choosing the branch by whether the path contains ".img" or
     * ".mp4"; paths with neither are skipped. Each successful upload posts a comment whose pageurl
     * points at the file. With no pending paths it only refreshes the list.
     */
    private void sendCommentforHost(final Event event) {
        if (mPath.size() > 0) {
            for (int i = 0; i < mPath.size(); i++) {
                if (mPath.get(i).contains(".img")) {
                    // The key is flash/<account id>/<current millis>.jpg, so two uploads started
                    // within the same millisecond would get the same key.
                    String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".jpg";
                    final TransferMgr mgr = new TransferMgr(getActivity());
                    mgr.upload(key, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long folderID, String bucketName, String key) {
                            // The image URL is built from the storage domain; the video branch
                            // builds its URL from the bucket name instead.
                            String pageurl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                            final List<NameValue> values = NameValue.list();
                            final String comment = "host post";
                            values.add(new NameValue("pageurl", pageurl));
                            values.add(new NameValue("message", comment));
                            // Posts to the event with the same 1 and 48 arguments that
                            // getcommentList uses to read the list back.
                            CommentProxy.getInstance().sendComment(event.ID, event.ID, 1, 48, values, new CommentCallback() {
                                @Override
                                public void callback(Comment output) {
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // mPath is cleared before ret is checked, so pending
                                            // paths are dropped whether or not the post succeeded.
                                            mPath.clear();
                                            if (ret == 1) {
                                                if (mTotle == 0 && mPath.size() == 3) {
                                                    mTotle++;
                                                } else {
                                                    listAdapter.notifyDataSetChanged();
                                                }
                                            } else {
                                                Toast.makeText(activity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        // This body is empty, so a failed upload shows nothing and its path stays
                        // in mPath.
                        @Override
                        public void onFailure(Long transferId) {

                        }
                    });
                } else if (mPath.get(i).contains(".mp4")) {
                    final TransferMgr mgr = new TransferMgr(getActivity());
                    File file = new File(mPath.get(i));
                    // Unlike images, videos keep their file name, placed under a folder named by
                    // the current millis.
                    String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + "/" + file.getName();
                    mgr.upload(key, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long folderID, String bucketName, String key) {
                            String pageurl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            final List<NameValue> values = NameValue.list();
                            final String comment = "host post";
                            values.add(new NameValue("pageurl", pageurl));
                            values.add(new NameValue("message", comment));
                            CommentProxy.getInstance().sendComment(event.ID, event.ID, 1, 48, values, new CommentCallback() {
                                @Override
                                public void callback(Comment output) {
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPath.clear();
                                            if (ret == 1) {
                                                listAdapter.notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(activity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long transferId) {

                        }
                    });
                }

            }
        } else {
            listAdapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 returns a "photos" array and 10 returns a "videos" array; only the first
        // path is queued, and an empty array queues nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    mPath.add(photos[0]);
                    sendCommentforHost(mEvent);
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    mPath.add(videos[0]);
                    sendCommentforHost(mEvent);
                }
            }
        }
    }

    private void getcommentList(Event ei) {
        // Fetches the event's comments by its ID with the 1 and 48 arguments; the callback sets
        // ret before it runs.
        CommentProxy.getInstance().getList(ei.ID, null, 1, 48, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Sorting happens on the callback's thread before the UI update is posted, and
                // only when ret is 1 and the fragment still has an activity.
                if (getActivity() != null && ret == 1) {
                    // Newest first; two comments with equal CreateTime compare as equal.
                    Collections.sort(comments, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment o1, Comment o2) {
                            return Long.compare(o2.CreateTime, o1.CreateTime);
                        }
                    });
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops comments written by the event's own account: with the event by
                            // account 7 and comments from accounts 7, 9 and 7, only the one from 9
                            // is kept.
                            List<Comment> temp = new ArrayList<Comment>();
                            for (int i = 0; i < comments.size(); i++) {
                                if (comments.get(i).AccountID.longValue() != mEvent.AccountID.longValue()) {
                                    temp.add(comments.get(i));
                                }
                            }
                            // Earlier rows are not cleared, so each fetch inserts its results
                            // after the header, ahead of rows already in the list.
                            listAdapter.appendData(temp);
                            // addAll copies the elements into comments, so clearing temp
                            // afterwards leaves the list rows in place.
                            temp.clear();
                        }
                    });

                }
            }
        });
    }

    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent event) {
        if (event.add) {
            listAdapter.appendData(event.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(event.comment);
        }
    }

    /**
     * Position 0 always maps to the header view type; after that, any Comment maps to the photo
     * comment type.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_RESTAURANT = 11;
        private static final int ITEMVIEWTYPE_TYPE_COMMENT = 12;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 101;

        public void appendData(Entry items) {
            // Inserting at index 1 keeps the header first; only when the list is empty does the
            // entry become index 0.
            if (comments.size() >= 1) {
                comments.add(1, items);
            } else {
                comments.add(items);
            }
            notifyDataSetChanged();
        }

        public void appendData(List<Comment> items) {
            // Needs the header to be in place already; inserting at index 1 into an empty list
            // throws IndexOutOfBoundsException.
            comments.addAll(1, items);
            notifyDataSetChanged();
        }


        void deleteData(Entry items) {
            if (comments.size() > 0) {
                // Removes the first entry equal to the argument, if there is one; the list is
                // refreshed either way.
                comments.remove(items);
            }
            notifyDataSetChanged();
        }

        /**
         * Gives the taken time of the last row when that row is a Comment, and null when the list
         * is empty or ends with a non-Comment, such as a lone header.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry lastItem = comments.get(comments.size() - 1);
                if (lastItem instanceof Comment) {
                    return lastItem.getTakenTime();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_RESTAURANT:
                    // The header holder gets the fragment's saved state and its activity, both in
                    // the constructor and through setActivity.
                    ItemRestaurantViewHolder rholder = new ItemRestaurantViewHolder(
                            LayoutInflater.from(getActivity()).inflate(R.layout.item_restaurant_place_comment, parent, false), savedInstanceState,getActivity());
                    rholder.setActivity(getActivity());
                    holder = rholder;
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    holder = new ItemPlacePhotoCommentViewHolder(
                            LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_place_market, parent, false), idsposition, checkAllposition);
                    holder.setActivity(getActivity());
                    break;

                default:
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Rows bind directly from the shared comments list, so any change to it must be
            // followed by a notify call.
            final Entry entry = comments.get(position);
            holder.bindData(entry);
            // Long-press delete is attached from index 1 on, so only the header gets no delete
            // dialog.
            if (position > 0) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog dialog = new AlertDialog.Builder(v.getContext(), R.style.GarmerenDialog)
                                .setTitle(getResources().getString(R.string.delete))
                                .setMessage(R.string.tip_remove_this_comment)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // When the server reports success the entry is removed
                                        // from the list on the UI thread.
                                        CommentProxy.getInstance().deleteComment(entry.getFollowingId(), entry.getId(), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                final Activity activity = getActivity();
                                                // Returns without changing anything when the server
                                                // reports failure or the fragment is detached.
                                                if (ret != 1 || activity == null) {
                                                    return;
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Removes the entry captured at bind time rather
                                                        // than a position, so rows that shifted since
                                                        // binding cannot cause the wrong row to go.
                                                        comments.remove(entry);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });

                                    }
                                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        return true;
                    }
                });
            }
            // Only the header row gets the click handler; a click reported at index 0 opens the
            // photo picker with request code 1.
            if (position == 0 && holder instanceof  ItemRestaurantViewHolder){
                ((ItemRestaurantViewHolder) holder).setHolderClick(new ItemRestaurantViewHolder.HolderClick() {
                    @Override
                    public void click(int position) {
                        if (position == 0){
                            PickPhotoActivity.pickPhoto(getActivity(),1);
                        }
                    }
                });
            }
        }


        @Override
        public int getItemCount() {

            // The count includes the header row, so a list with no comments still reports 1.
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = comments.get(position);
            // Position is checked first, so row 0 gets the header type even if it holds a Comment.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_RESTAURANT;
            } else if (entry instanceof Comment) {
                return ITEMVIEWTYPE_COMMENT_PHOTO;
            } else {
                return ITEMVIEWTYPE_TYPE_COMMENT;
            }
        }
    }

}
