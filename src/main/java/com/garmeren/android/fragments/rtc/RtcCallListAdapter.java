/*
 * Lists call-related chat rows, each showing an avatar, the sender's name, and accept and ignore
 * buttons. Each appendData call replaces the rows and filters them. Type 56 rows stay only when
 * the chat's account ID equals the signed-in account. Type 55 and 54 rows are always dropped; when
 * their PhotoID equals the signed-in account ID, they first post a call success or a cancel on the
 * event bus. Accepting posts an AcceptCallEvent once the float window permission check passes, and
 * ignoring just drops the row. A shown type 56 row drops itself after five seconds through a
 * handler. Every one of these paths mutates the single comments list and then refreshes the whole
 * adapter.
 */
package com.garmeren.android.fragments.rtc;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.AcceptCallEvent;
import com.garmeren.android.events.CallRtcSuccessCancel;
import com.garmeren.android.events.CallRtcSuccessEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class RtcCallListAdapter  extends RecyclerView.Adapter<RtcCallListAdapter.CommentViewHolder> {
    private static final int ITEM_TYPE_CALL = 5;


    private Activity mActivity;
     /**
      * Rows shown on screen. They are replaced by appendData and shrunk by the accept, ignore and
      * timed-removal paths, each of which calls notifyDataSetChanged after a change.
      */
     private List<Comment> comments = new ArrayList<>();
    private Chat mChat;

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public RtcCallListAdapter(Activity activity){
        this.mActivity = activity;
    }


    /**
     * Despite the name, this replaces the list: old rows are cleared, the new ones are copied in
     * and then filtered in place. A null list returns before any refresh and leaves the old rows,
     * though the chat is still stored. chat must be non-null whenever the data holds a type 56
     * row.
     */
    public void appendData(List<Comment> data, Chat chat) {
        this.mChat = chat;
        if(data==null){
            return;
        }
        if(comments.size()>0) comments.clear();

        comments.addAll(data);
        if(comments.size()>0){
            // After each removal, i steps back so the row that shifted into slot i is checked
            // next. For example, with [type 55, X] the 55 row at index 0 is removed, i becomes -1
            // and then 0, and X is checked.
            for(int i=0;i<comments.size();i++){
                if(comments.get(i).CommentType == 56 && AppConfiguration.get().ACCOUNT_ID.intValue() != chat.getAccountId().intValue()){
                    comments.remove(i);
                    i--;
                    continue;
                }

                // Type 55 and 54 rows are never shown; they only post an event when their PhotoID
                // equals the signed-in account ID.
                if(comments.get(i).CommentType == 55){
                    if(comments.get(i).PhotoID.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue()){
                        EventBus.getBus().post(new CallRtcSuccessEvent(comments.get(i).Message));
                    }
                    comments.remove(i);
                    i--;
                    continue;
                }

                if(comments.get(i).CommentType == 54){
                    if(comments.get(i).PhotoID.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue()){
                        EventBus.getBus().post(new CallRtcSuccessCancel());
                    }
                    comments.remove(i);
                    i--;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Wraps one row in a list, so it too replaces every shown row rather than adding one; the
     * local list shadows the field.
     */
    public void appendData(Comment data, Chat chat) {
        List<Comment> comments = new ArrayList<>();
        comments.add(data);
        appendData(comments,chat);
    }

    /**
     * Returns the live list, so a caller's changes show on screen only after the adapter is next
     * refreshed.
     */
    public List<Comment> getItems(){
        return comments;
    }

    // Removes all pending calls from the list shown on screen
    private void clearData() {
        comments.clear();
        notifyDataSetChanged();
    }


    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_CALL){
            return new RtcCallListAdapter.CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_call, parent, false));
        }else {
            return new RtcCallListAdapter.CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_call, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        holder.bindData(comments.get(position));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the call type, so every row gets a CallViewHolder.
        return ITEM_TYPE_CALL;
    }


    /**
     * Base holder for the name and avatar. comment holds the latest bound row, so the avatar
     * listener acts on that row even after the holder is rebound.
     */
    abstract class CommentViewHolder extends BaseViewHolder<Comment> {

        public TextView nameView;
        public RoundedImageView iconView;
        public Comment comment;

        CommentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (RoundedImageView) itemView.findViewById(R.id.icon_view);
        }


        @Override
        public void bindData(final Comment item) {
            comment = item;
            if (nameView != null) {
                nameView.setText("From:" + item.getAccountName());
            }
            if (iconView != null) {
                String tag = Util.getShortName(item.m_FirstName, item.m_LastName);
                FaceLoader.load(iconView.getContext(), item.AccountID,tag, Util.getBackgroundColor(item.AccountID), iconView.getLayoutParams().width, iconView);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Because of Math.abs, a negative ID of the same size as the signed-in
                        // account, such as -42 against 42, also opens no card. In the poollive app
                        // no card opens at all.
                        if(!"poollive".equals(AppConfiguration.get().APP) && Math.abs(comment.AccountID) != AppConfiguration.get().ACCOUNT_ID){
                            PeopleInfoPopup.showCard(mActivity,comment.AccountID);
                        }
                    }
                });
            }
        }

        @Override
        public void setTileWidth(int width) {
        }
    }

    /**
     * Row holder with accept and ignore buttons; type 56 rows schedule their own removal from
     * the list.
     */
    private class CallViewHolder extends CommentViewHolder {
        public ImageView messageView;
        private final ImageView ignoreView;
        /**
         * Row last bound to this holder; accept and ignore act on it, so a recycled holder acts on
         * its current row.
         */
        private Comment data;
        /**
         * Runs on the thread that creates the holder, so the removal touches the adapter from that
         * thread, not from the sleeper thread.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 8:
                        // remove returns false when the row is already gone through accept,
                        // ignore, a new appendData or an earlier timer, and then nothing is
                        // refreshed.
                        if (comments.remove(msg.obj)) {
                            notifyDataSetChanged();
                        }
                        break;
                }
            }
        };

        CallViewHolder(View itemView) {
            super(itemView);
            messageView = (ImageView) itemView.findViewById(R.id.message_view);
            ignoreView = (ImageView) itemView.findViewById(R.id.ignore_view);
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the float window permission check returns false, the call is neither
                    // accepted nor removed.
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
                    comments.remove(data);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void bindData(final Comment item) {
            super.bindData(item);
            data = item;
            // Each bind of a type 56 row starts a fresh 5-second timer that removes only that row;
            // rebinding the same row can schedule more than one removal of it.
            if (item.CommentType == 56) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5 * 1000);
                            // Code 8 is the only code handleMessage acts on; the row itself
                            // travels as obj.
                            handler.sendMessage(handler.obtainMessage(8, item));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
