/*
 * Holds and shows the comment stream of a broadcast in a RecyclerView, including control comments
 * that drive private call invitations. appendData drops incoming comments whose ID is already
 * held. It then filters call-related types: 56 stays only for the chat's owner, 55 is removed
 * after optionally posting a success event, and 54 stays and may post a cancel. getItemViewType
 * maps each comment to a row kind, and the holders bind name, avatar and content. The call holder
 * accepts or ignores an invitation and removes it after five seconds through a main-thread
 * Handler. Every change goes through the comments list and notifyDataSetChanged.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.events.AcceptCallEvent;
import com.garmeren.android.events.CallRtcSuccessCancel;
import com.garmeren.android.events.CallRtcSuccessEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastCommentListAdapter extends RecyclerView.Adapter<BroadcastCommentListAdapter.CommentViewHolder> {
    public static final int ITEM_TYPE_TEXT = 0;
    public static final int ITEM_TYPE_IMAGE = 1;
    public static final int ITEM_TYPE_AUDIO = 2;
    public static final int ITEM_TYPE_VIDEO = 3;
    public static final int ITEM_TYPE_TIPS = 4;
    public static final int ITEM_TYPE_CALL = 5;

    private Activity mActivity;
    private List<Comment> comments = new ArrayList<>();

    private Chat mChat;

    public BroadcastCommentListAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void appendData(List<Comment> list, Chat chat) {
        // mChat is replaced even when list is null, and the type-56 check below needs it non-null.
        mChat = chat;
        if (list == null) {
            return;
        }

        if (comments.size() > 0) {
            // Deduplication removes entries from the caller's list through its iterator, so that
            // list must support removal. IDs are compared only against comments already held, so
            // two copies within one incoming list both stay.
            Iterator<Comment> iterator = list.iterator();
            while (iterator.hasNext()) {
                Comment comment = iterator.next();

                for (Comment comment1 : comments) {
                    // ID is compared with equals and must not be null.
                    if (comment.ID.equals(comment1.ID)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        // The filter walks the whole list, not only the new items; type-54 cancels are posted only
        // for the new ones.
        comments.addAll(list);
        if (comments.size() > 0) {
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).CommentType == 56) {
                    // An invitation is shown only to the chat's owner. For a chat owned by account
                    // 7 viewed by account 9, the comment is removed.
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() != mChat.getAccountId().intValue()) {
                        comments.remove(i);
                        // Stepping i back re-checks the element that shifted into slot i after the
                        // removal.
                        i--;
                        continue;
                    }
                }
                if (comments.get(i).CommentType == 55) {
                    // PhotoID carries the target account here. The comment's Message goes into the
                    // event only when it matches this account, but the comment is removed either
                    // way.
                    if (comments.get(i).PhotoID.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                        EventBus.getBus().post(new CallRtcSuccessEvent(comments.get(i).Message));
                    }
                    comments.remove(i);
                    i--;
                    continue;
                }
                // Type 54 stays in the list and also posts a cancel when newly appended and
                // addressed to this account.
                if (comments.get(i).CommentType == 54) {
                    // list.contains limits the cancel to comments that arrived in this call, since
                    // the filter also walks older comments.
                    if (comments.get(i).PhotoID.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue() && list.contains(comments.get(i))) {
                        EventBus.getBus().post(new CallRtcSuccessCancel());
                    }
                }
            }
        }

        // Removals above can shift positions, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * The single comment is wrapped in a mutable ArrayList so the deduplication can remove it.
     */
    public void appendData(Comment comment, Chat chat) {
        ArrayList<Comment> list = new ArrayList<>();
        list.add(comment);
        appendData(list, chat);
    }

    public List<Comment> getItems() {
        return comments;
    }

    public void clearData() {
        // Calls clearData then empties the list.
        comments.clear();
        notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, final int type) {
        CommentViewHolder itemBase;
        switch (type) {
            case ITEM_TYPE_TEXT:
                itemBase = new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_text
                        , parent, false));
                break;
            case ITEM_TYPE_IMAGE:
                itemBase = new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_image
                        , parent, false));
                break;
            case ITEM_TYPE_AUDIO:
                itemBase = new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_audio
                        , parent, false));
                break;
            case ITEM_TYPE_VIDEO:
                itemBase = new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_video
                        , parent, false));
                break;
            case ITEM_TYPE_TIPS:
                itemBase = new TipViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_tips
                        , parent, false));
                break;
            case ITEM_TYPE_CALL:
                itemBase = new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_call
                        , parent, false));
                break;
            // Any unrecognized type falls back to a text row.
            default:
                itemBase = new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_text
                        , parent, false));
                break;
        }
        return itemBase;
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int position) {
        Comment comment = comments.get(position);
        // bindData dispatches to the holder subclass picked by getItemViewType.
        holder.bindData(comment);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        Comment comment = comments.get(position);
        // A comment with ID 0 or below shows as a tip. One with a positive ID shows as a call row
        // if its type is 56, else as text.
        if (comment.ID > 0) {
            if (comment.CommentType == 56) {
                return ITEM_TYPE_CALL;
            }
            return ITEM_TYPE_TEXT;
        }
        return ITEM_TYPE_TIPS;
    }

    /**
     * nameView and iconView are looked up by ID and may be null in layouts without them, which is
     * why bindData checks each.
     */
    public abstract class CommentViewHolder extends BaseViewHolder<Comment> {
        public TextView nameView;
        public ImageView iconView;
        public Comment comment;

        public CommentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        }

        public void bindData(final Comment data) {
            comment = data;
            if (nameView != null) {
                nameView.setText("@" + data.getAccountName());
                // The text color comes from the signed AccountID, while avatar lookups elsewhere
                // use its absolute value.
                nameView.setTextColor(Util.getFontColor(data.AccountID));
            }
            if (iconView != null) {
                String name = Util.getShortName(data.m_FirstName, data.m_LastName);
                // The avatar size is taken from the icon's layout width.
                FaceLoader.load(iconView.getContext(), data.AccountID, name, Util.getBackgroundColor(data.AccountID), iconView.getLayoutParams().width, iconView);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile card opens only outside the "poollive" app and only when the
                        // author, by absolute ID, is not the current account.
                        if(!"poollive".equals(AppConfiguration.get().APP) && Math.abs(comment.AccountID) != AppConfiguration.get().ACCOUNT_ID)
                        PeopleInfoPopup.showCard(mActivity, data.AccountID);
                    }
                });
            }
        }

        @Override
        public void setTileWidth(int width) {
        }
    }

    private class TextViewHolder extends CommentViewHolder {
        public TextView messageView;

        public TextViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
        }

        public void bindData(final Comment data) {
            super.bindData(data);
            messageView.setText(data.Message);
        }
    }

    private class AudioViewHolder extends CommentViewHolder {
        public ImageView playView;
        public TextView durationView;

        public AudioViewHolder(View itemView) {
            super(itemView);
            durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
            playView = (ImageView) itemView.findViewById(R.id.play_view);
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        public void bindData(final Comment data) {
            super.bindData(data);
            durationView.setText("1'12");
        }
    }

    private class VideoViewHolder extends CommentViewHolder {
        public ImageView thumbView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb_view);
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        public void bindData(final Comment data) {
            super.bindData(data);
            Picasso.with(thumbView.getContext())
                    .load(data.getFileUrl())
                    .resize(thumbView.getLayoutParams().width, thumbView.getLayoutParams().height)
                    .into(thumbView);
        }
    }

    private class ImageViewHolder extends CommentViewHolder {
        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The signed URL is computed twice, once to test for emptiness and once to
                    // open the image screen.
                    if (!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))) {
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(comment.PageUrl));
                    }
                }
            });
        }

        public void bindData(final Comment data) {
            super.bindData(data);
            // The image is loaded from the signed PageUrl, sized to the view's layout parameters.
            Picasso.with(imageView.getContext())
                    .load(TransferMgr.signUrl(data.PageUrl))
                    .resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                    .into(imageView);
        }
    }

    private class TipViewHolder extends CommentViewHolder {
        public TextView messageView;

        public TipViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
        }

        public void bindData(final Comment data) {
            super.bindData(data);
            messageView.setText(data.Message);
        }
    }

    private class CallViewHolder extends CommentViewHolder {
        public ImageView messageView;
        /**
         * The click listeners are created once per holder, so they read this field to act on
         * whichever comment is currently bound.
         */
        private Comment data;
        private final View ignoreView;

        public CallViewHolder(View itemView) {
            super(itemView);
            messageView = (ImageView) itemView.findViewById(R.id.message_view);
            ignoreView = itemView.findViewById(R.id.ignore_view);
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 接收直播间私聊邀请
                    if (SystemUtil.requestFloatWindowPermission(mActivity)) {
                        EventBus.getBus().post(new AcceptCallEvent(data));
                        comments.remove(data);
                        notifyDataSetChanged();
                    }
                }
            });
            ignoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignoring removes the invitation without posting any event.
                    comments.remove(data);
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * The no-argument Handler binds to the looper of the thread that creates the holder, the
         * main thread for RecyclerView. As a result, removals and refreshes happen on the UI
         * thread.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // The contains check makes a late or repeated expiry harmless after the comment
                // was accepted, ignored or already expired.
                if (comments.contains(msg.obj)) {
                    comments.remove(msg.obj);
                    notifyDataSetChanged();
                }

            }
        };

        public void bindData(final Comment data) {
            super.bindData(data);
            this.data = data;
            // call invitations disappear after five seconds
            if (data.CommentType == 56) {
                // Every bind of a type-56 comment starts its own timer thread, so rebinding the
                // same comment while scrolling queues another expiry message.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            // handleMessage does not read the message code 3; only obj, the bound
                            // comment, matters.
                            handler.sendMessage(handler.obtainMessage(3, data));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
            }
        }
    }
}
