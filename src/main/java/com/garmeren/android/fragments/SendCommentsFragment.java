/*
 * Shows the comment thread for one event and lets the user post text or photo comments to it.
 * newInstance stores eventId and flag in the arguments, and onCreateView reads them before wiring
 * the views; flag 1 shows a button that posts a Gram1Event on the app's event bus. Comments are
 * loaded through CommentProxy when the view is created and on pull-to-refresh, which replaces the
 * shared comments list. Sent text comments, uploaded photos and comments returned as JSON from
 * another screen are put at the front of the same list and cached. Network callbacks return to the
 * UI thread and stop early once the fragment has no activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.gram.Gram1Event;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendCommentsFragment extends Fragment {
    private static final String TAG = "SendCommentsFragment";
    private ImageView voice;
    private RecyclerView listView;
    private CommentAdapter listAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int tileWidth;
    private EditText commentEditBox;
    private View cameraBtn;
    private boolean isLoadMore = false;
    private Bundle savedInstanceState;
    private Long eventId;
    private int flag;

    /**
     * Backing list for CommentAdapter, shared by every add, replace and remove. getItemViewType
     * casts each element to Comment, so only Comment objects may be stored here.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * putLong unboxes eventId, so passing null throws a NullPointerException here.
     */
    public static SendCommentsFragment newInstance(Long eventId, int flag) {

        SendCommentsFragment fragment = new SendCommentsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putInt("flag", flag);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_send_comments, container, false);

        // Requires the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        eventId = getArguments().getLong("eventId");
        flag = getArguments().getInt("flag");

        voice = rootView.findViewById(R.id.pic_voice_btn);
        swipeRefreshLayout = rootView.findViewById(R.id.swiprefreshlayout);
        // Only flag 1 reveals the extra button; for any other value it keeps the visibility given
        // in the layout.
        if(flag == 1){
            voice.setVisibility(View.VISIBLE);
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new Gram1Event());
                }
            });
        }

        cameraBtn = rootView.findViewById(R.id.pic_camera_btn);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        commentEditBox = rootView.findViewById(R.id.comment_edit_box);
        commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the send action is consumed; every other editor action returns false so its
                // default handling still runs.
                if (i == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
                    }

                    // Empty text sends nothing, but the box is still cleared and the action is
                    // still consumed.
                    if(!TextUtils.isEmpty(textView.getText())){
                        final List<NameValue> nameValues = NameValue.list();
                        nameValues.add(new NameValue("message", textView.getText().toString()));
                        // A text comment is sent with photoid 0.
                        nameValues.add(new NameValue("photoid", 0));
                        // The request completes asynchronously, and the callback may arrive after
                        // the fragment has left its activity, which is why it checks for a null
                        // activity first.
                        CommentProxy.getInstance().sendComment(eventId, eventId, 1, 24, nameValues, new CommentCallback() {
                            @Override
                            public void callback(final Comment comment) {
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // Adapter and Snackbar changes must happen on the main thread, so
                                // the result is handed back through runOnUiThread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (ret == 1) {
                                            // A successful comment goes to the top of the list and
                                            // into the local comment cache.
                                            listAdapter.appendData(comment);
                                            CommentProxy.getInstance().cacheComment(eventId, eventId, 6, 0, comment);
                                        } else {
                                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        });
                    }
                    // The box is cleared as soon as the request starts, without waiting for the
                    // result; the text is already held in nameValues.
                    commentEditBox.setText("");
                    return true;
                }
                return false;

            }
        });

        //加载信息页面展示控件
        listView = rootView.findViewById(R.id.list_view);
        listAdapter = new CommentAdapter();

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        // Draws dividers between comment rows.
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if( (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1 ) && (dy > 0) ){
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                        return;
                    }
                }
            }
        });
        // Loads the thread each time the view is created, not just on first creation.
        loadMore(null, true, eventId);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        // Pull-to-refresh reloads the whole list instead of
                                                        // adding to it.
                                                        refresh();
                                                    }
                                                });
        return rootView;
    }

    private void refresh() {
        loadMore(null, true, eventId);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Only the first returned path is used, and an empty array does nothing. A null
                // data intent or missing extra would throw here.
                String[] paths = data.getStringArrayExtra("photos");
                if (paths.length > 0) {
                    String path = paths[0];
                    TransferMgr mgr = new TransferMgr(getActivity());
                    File file = new File(path);
                    // The upload key is the event id plus the file name; for example, event 42 and
                    // /sdcard/a.jpg gives the key file/42/a.jpg.
                    mgr.upload("file/" + eventId + "/" + file.getName(), path, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;

                            final List<NameValue> nameValues = NameValue.list();
                            nameValues.add(new NameValue("message", "Photo"));
                            // The URL is sent as pageurl; a comment with a non-empty PageUrl is
                            // shown with the photo layout by getItemViewType.
                            nameValues.add(new NameValue("pageurl", url));
                            CommentProxy.getInstance().sendComment(eventId, eventId, 1, 1, nameValues, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (ret == 1) {
                                                listAdapter.appendData(comment);
                                                CommentProxy.getInstance().cacheComment(eventId, eventId, 6, 0, comment);
                                            } else {
                                                Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 9) {
                // The returned JSON is parsed into a Comment, put at the top of the list and
                // cached like a comment sent from this screen.
                Gson gson = new Gson();
                String json = data.getStringExtra("data");
                Comment comment = gson.fromJson(json, Comment.class);
                listAdapter.appendData(comment);
                CommentProxy.getInstance().cacheComment(eventId, eventId, 6, 0, comment);
            }
        }
    }


    /**
     * Fetches the event's comments. A non-empty result replaces the whole list through
     * appendData(List), which also stops the refresh spinner.
     */
    private void loadMore(Long lastTime, boolean isRefresh, Long eventId) {

        CommentProxy.getInstance().getList(eventId, eventId, 1, null, true , null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // The callback may arrive after the fragment has left its activity, and then the
                // result is dropped.
                if (getActivity() == null) {
                    return;
                }
                // An empty result leaves the old list in place and only stops the refresh
                // spinner.
                if (ret == 1 && comments.size() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // This comments is the callback parameter, not the field; it replaces
                            // the field's contents on the main thread.
                            listAdapter.appendData(comments);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the
         * two codes only need to differ.
         */
        private static final int COMMENT_TEXT = 8;
        private static final int COMMENT_PHOTO = 1;

        /**
         * Both branches put the entry at the front, so the newest single addition is shown first;
         * notifyDataSetChanged then rebinds every row.
         */
        public void appendData(Entry entry) {
            if (comments.size() >= 1) {
                comments.add( 0, entry);
            }
            else{
                comments.add(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the list's contents with the loaded entries and stops the refresh spinner, so
         * both the first load and pull-to-refresh finish here.
         */
        public void appendData(List<Comment> entries) {
            comments.clear();
            comments.addAll(entries);
            notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);

        }

        /**
         * Removes the first element equal to entry; if none matches, the list is unchanged but the
         * view is still notified.
         */
        void deleteData(Entry entry){
            if (comments.size() > 0) {
                comments.remove(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last element, or null when the list is empty or that
         * element is not a Comment.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry comment = comments.get(comments.size() - 1);
                if (comment instanceof Comment) {
                    return comment.getTakenTime();
                } else {
                    return null;
                }

            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            BaseViewHolder viewHolder = null;
            switch (type) {
                case COMMENT_TEXT:
                    viewHolder = new ItemTextCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_text, parent, false));
                    break;
                case COMMENT_PHOTO:
                    viewHolder = new ItemPhotoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_photo, parent, false));
                    break;
                default:
            }
            // Each created holder is given this adapter and the hosting activity before it is
            // returned.
            if (viewHolder != null) {
                viewHolder.setAdapter(listAdapter);
                viewHolder.setActivity(getActivity());
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Entry entry = comments.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = comments.get(position);
            // A non-empty PageUrl selects the photo layout, while a null or empty one selects
            // text. The cast throws a ClassCastException for any Entry that is not a Comment.
            if (!TextUtils.isEmpty(((Comment) entry).PageUrl)) {
                return COMMENT_PHOTO;
            } else {
                return COMMENT_TEXT;
            }
        }


    }

}
