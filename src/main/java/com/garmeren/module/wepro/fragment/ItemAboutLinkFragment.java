/*
 * Edits one link-style entry that is stored as a comment of type 6 and told apart from its
 * siblings by photoId. When the view is created, the fragment reads fid, cid and photoId from its
 * arguments and fetches the comment list. If an entry with the same PhotoID exists, it remembers
 * the entry's id in commentId, sets hasCommentItem and shows the entry's text. A tap on any
 * options-menu item then deletes that remembered comment, and only after the delete reports ret 1
 * does it send the new text. A successful send posts WeprofileNeedRefreshEvent and closes the
 * activity.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutLinkFragment extends Fragment {


    private EditText enterLink;

    /**
     * Selects the entry: it is matched against Comment.PhotoID when loading and sent as the
     * "photoid" field when saving, and it also picks the fallback message for empty input.
     */
    private int photoId;
    private long fid;
    private long cid;

    /**
     * Null until the load callback finds a matching comment; it is read only when hasCommentItem
     * is true.
     */
    private Long commentId;
    /**
     * Set only by the load callback, so if the user submits before the list arrives it is still
     * false and no delete is sent.
     */
    private boolean hasCommentItem = false;

    public static Fragment newInstance(long fid, long cid, int photoId) {
        Fragment fragment = new ItemAboutLinkFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid", fid);
        bundle.putLong("cid", cid);
        bundle.putInt("photoId", photoId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_link_fragment, null);
        // Without this the fragment's onCreateOptionsMenu is not called and the done action never
        // appears.
        setHasOptionsMenu(true);
        enterLink = (EditText) view.findViewById(R.id.enter_link);
        // Must run after enterLink is looked up, because the load callback writes the stored text
        // into it.
        init();
        return view;
    }

    private void init() {
        initData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item reaches postItemInfo, since the item id is not checked.
        postItemInfo();
        return super.onOptionsItemSelected(item);
    }

    private void postItemInfo() {
        if (hasCommentItem) {
            //先删除旧的评论，成功后再发送新的评论
            CommentProxy.getInstance().deleteComment(cid, commentId, new BaseCallback() {
                @Override
                public void callback() {
                    // On any other ret the chain stops: the old comment stays and sendComment is
                    // not called.
                    if (ret == 1) {
                        sendComment();
                    }
                }
            });
        } else {
            //直接发送新的评论
            sendComment();
        }
    }

    private void sendComment() {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("photoid", photoId));
        // Blank or whitespace-only input falls back to a fixed prompt; for a photoId other than
        // 10, 11 or 12 no message field is added, so only photoid is sent.
        if (TextUtils.isEmpty(enterLink.getText().toString().trim())) {
            //没有输入，提交默认的值
            if (photoId == 10) {
                list.add(new NameValue("message", "Add your linked in"));
            } else if (photoId == 11) {
                list.add(new NameValue("message", "Add your website"));
            } else if (photoId == 12) {
                list.add(new NameValue("message", "Add your publication"));
            }
        } else {
            list.add(new NameValue("message", enterLink.getText().toString().trim()));
        }

        // Type 6 is the same type that initData queries, so the next load finds this comment again
        // by its photoid.
        CommentProxy.getInstance().sendComment(fid, cid, 6, 57, list, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                final FragmentActivity activity = getActivity();
                // getActivity returns null once the fragment is detached, so a late reply is
                // dropped instead of touching a missing activity.
                if (ret == 1 && activity != null) {
                    //发送event到detail界面更新
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        Bundle arguments = getArguments();
        // Missing arguments fall back to 0.
        fid = arguments.getLong("fid", 0);
        cid = arguments.getLong("cid", 0);
        photoId = arguments.getInt("photoId", 0);
        //根据cid和photoId，获取到当前的值
        CommentProxy.getInstance().getList(fid, cid, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                //类型为6，按不同的photoId区分各个条目
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first comment whose PhotoID equals photoId is used; the return
                        // ends run, so later matches are ignored.
                        if (comments.size() > 0) {
                            for (int i = 0; i < comments.size(); i++) {
                                if (comments.get(i).PhotoID == photoId) {
                                    hasCommentItem = true;
                                    commentId = comments.get(i).getId();
                                    enterLink.setText(comments.get(i).getContent());
                                    //跳出循环
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        });
    }
}
