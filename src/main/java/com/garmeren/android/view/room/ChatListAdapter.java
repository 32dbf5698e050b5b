package com.garmeren.android.view.room;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of a chat room, newest first (the room's list is laid out reversed, so position 0
 * sits at the bottom). Messages being sent are shown under the negative id of their local Temp
 * with state 1 (sending) or 2 (failed) until the server's message replaces them. In mode 1 a tap
 * ticks messages for the room's multi actions instead of opening them.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatHolder> {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;

    private static final int TYPE_FROM = 0;
    private static final int TYPE_TO = 1;

    public interface OnItemClickListener {
        void onItemClick();
    }

    private final Activity mActivity;
    private final List<Chat> chats = new ArrayList<>();
    private final Map<Long, Chat> selected = new LinkedHashMap<>();
    private int mode = MODE_NORMAL;
    private OnItemClickListener onItemClickListener;
    private MediaPlayer player;
    private Long playingId;

    public ChatListAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    // ---- data

    private int indexOf(Long id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < chats.size(); i++) {
            if (id.equals(chats.get(i).ID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The messages kept in the room; messages still being sent (negative ids) stay on top.
     */
    public void setData(List<Chat> data) {
        List<Chat> pending = new ArrayList<>();
        for (Chat chat : chats) {
            if (chat.ID != null && chat.ID < 0) {
                pending.add(chat);
            }
        }
        chats.clear();
        chats.addAll(pending);
        if (data != null) {
            for (Chat chat : data) {
                if (indexOf(chat.ID) < 0) {
                    chats.add(chat);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Puts messages not yet sent at the top.
     */
    public void insertData(List<Chat> data) {
        if (data == null) {
            return;
        }
        int at = 0;
        for (Chat chat : data) {
            if (indexOf(chat.ID) < 0) {
                chats.add(at++, chat);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A message just written here, shown at once at the bottom of the room.
     */
    public void appendItem(Chat chat) {
        chats.add(0, chat);
        notifyItemInserted(0);
    }

    /**
     * Messages newer than the ones shown (pulled or pushed); those already shown are skipped.
     */
    public void appendNews(List<Chat> news) {
        if (news == null) {
            return;
        }
        List<Chat> fresh = new ArrayList<>();
        for (Chat chat : news) {
            if (indexOf(chat.ID) < 0) {
                fresh.add(chat);
            }
        }
        if (fresh.isEmpty()) {
            return;
        }
        // Newest first: sort the new ones the same way and put them before the kept ones.
        Collections.sort(fresh, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                return Long.compare(time(b), time(a));
            }
        });
        int at = 0;
        while (at < chats.size() && chats.get(at).ID != null && chats.get(at).ID < 0) {
            at++;
        }
        chats.addAll(at, fresh);
        notifyDataSetChanged();
    }

    /**
     * Older messages, loaded while scrolling back.
     */
    public void appendMore(List<Chat> more) {
        if (more == null) {
            return;
        }
        int start = chats.size();
        for (Chat chat : more) {
            if (indexOf(chat.ID) < 0) {
                chats.add(chat);
            }
        }
        notifyItemRangeInserted(start, chats.size() - start);
    }

    public void update(Chat chat) {
        int index = indexOf(chat.ID);
        if (index >= 0) {
            chats.set(index, chat);
            notifyItemChanged(index);
        }
    }

    public void delete(Chat chat) {
        int index = indexOf(chat.ID);
        if (index >= 0) {
            chats.remove(index);
            selected.remove(chat.ID);
            notifyItemRemoved(index);
        }
    }

    public void deleteWithoutNotify(Chat chat) {
        int index = indexOf(chat.ID);
        if (index >= 0) {
            chats.remove(index);
            selected.remove(chat.ID);
        }
    }

    /**
     * The server's message takes the place of the local one that was being sent.
     */
    public void replaceTemp(long tempId, Chat chat) {
        int index = indexOf(tempId);
        if (index < 0) {
            appendItem(chat);
            return;
        }
        if (indexOf(chat.ID) >= 0) {
            // Already arrived by another way (a push): drop the local one.
            chats.remove(index);
            notifyItemRemoved(index);
            return;
        }
        chats.set(index, chat);
        notifyItemChanged(index);
    }

    public void changeItemState(long id, int state) {
        int index = indexOf(id);
        if (index >= 0) {
            chats.get(index).state = state;
            notifyItemChanged(index);
        }
    }

    /**
     * The time of the oldest message shown, for loading the ones before it; null when empty.
     */
    public Long getLastItemTime() {
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat chat = chats.get(i);
            if (chat.ID != null && chat.ID > 0) {
                return chat.CreateTime;
            }
        }
        return null;
    }

    /**
     * The newest message of the room's question and answer (subtypes 101 to 105), or null.
     */
    public Chat getLatestAMAItem() {
        for (Chat chat : chats) {
            if (chat.SubType != null && chat.SubType >= 101 && chat.SubType <= 105) {
                return chat;
            }
        }
        return null;
    }

    private static long time(Chat chat) {
        if (chat.CreateTime != null && chat.CreateTime > 0) {
            return chat.CreateTime;
        }
        return chat.TakenTime == null ? 0 : chat.TakenTime;
    }

    // ---- selection

    public int getMode() {
        return mode;
    }

    public void switchMode(int mode) {
        this.mode = mode;
        selected.clear();
        notifyDataSetChanged();
    }

    public Collection<Chat> getSelectedList() {
        return new ArrayList<>(selected.values());
    }

    // ---- list

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        Chat chat = chats.get(position);
        long me = AppConfiguration.get().ACCOUNT_ID == null ? 0 : AppConfiguration.get().ACCOUNT_ID;
        return chat.AccountID != null && Math.abs(chat.AccountID) == me ? TYPE_TO : TYPE_FROM;
    }

    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_TO ? R.layout.room_chat_item_to : R.layout.room_chat_item_from;
        return new ChatHolder(LayoutInflater.from(mActivity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatHolder holder, int position) {
        holder.bind(chats.get(position));
    }

    public void onDestroy() {
        stopVoice();
    }

    private void playVoice(final Chat chat) {
        if (chat.ID != null && chat.ID.equals(playingId)) {
            stopVoice();
            return;
        }
        stopVoice();
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(TransferMgr.signUrl(chat.AudioUrl));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVoice();
                }
            });
            playingId = chat.ID;
            player.prepareAsync();
        } catch (Exception e) {
            stopVoice();
        }
    }

    private void stopVoice() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
        player = null;
        playingId = null;
    }

    class ChatHolder extends RecyclerView.ViewHolder {
        private Chat chat;
        private final ImageView headView;
        private final TextView nameView;
        private final TextView timeView;
        private final TextView messageView;
        private final ImageView imageView;
        private final TextView voiceView;
        private final TextView statusView;
        private final CheckBox checkBox;

        ChatHolder(View itemView) {
            super(itemView);
            headView = itemView.findViewById(R.id.sender_head_view);
            nameView = itemView.findViewById(R.id.sender_name_view);
            timeView = itemView.findViewById(R.id.send_time_view);
            messageView = itemView.findViewById(R.id.text_content_view);
            imageView = itemView.findViewById(R.id.image_content_view);
            voiceView = itemView.findViewById(R.id.voice_view);
            statusView = itemView.findViewById(R.id.status_view);
            checkBox = itemView.findViewById(R.id.check_box);
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick();
                    }
                    if (mode == MODE_SELECT) {
                        toggle();
                    } else if (v == imageView && !TextUtils.isEmpty(chat.FileUrl)) {
                        ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                    } else if (v == voiceView) {
                        playVoice(chat);
                    } else if (chat.ID != null && chat.ID > 0 && !TextUtils.isEmpty(chat.PageUrl)) {
                        ActivityHelper.goItem(mActivity, null, chat);
                    }
                }
            };
            itemView.setOnClickListener(open);
            imageView.setOnClickListener(open);
            voiceView.setOnClickListener(open);
            messageView.setOnClickListener(open);
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == MODE_SELECT) {
                        toggle();
                    } else {
                        ActivityHelper.goProfile(mActivity, Math.abs(chat.AccountID));
                    }
                }
            });
        }

        private void toggle() {
            if (chat.ID == null || chat.ID <= 0) {
                return;
            }
            if (selected.containsKey(chat.ID)) {
                selected.remove(chat.ID);
            } else {
                selected.put(chat.ID, chat);
            }
            checkBox.setChecked(selected.containsKey(chat.ID));
        }

        void bind(Chat chat) {
            this.chat = chat;
            long account = chat.AccountID == null ? 0 : Math.abs(chat.AccountID);
            FaceLoader.load(mActivity, account, Util.getShortName(chat.m_FirstName, chat.m_LastName),
                    Util.getBackgroundColor(account), headView.getLayoutParams().width, headView);
            nameView.setText(chat.getAccountName());
            timeView.setText(DateUtil.getDateTimeAgo24(mActivity, time(chat)));

            String text = !TextUtils.isEmpty(chat.Message) ? chat.Message : chat.Title;
            messageView.setText(text);
            messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

            boolean voice = !TextUtils.isEmpty(chat.AudioUrl) && !chat.AudioUrl.equals(chat.FileUrl);
            voiceView.setVisibility(voice ? View.VISIBLE : View.GONE);

            String image = chat.FileUrl;
            if (!TextUtils.isEmpty(image) && !voice) {
                imageView.setVisibility(View.VISIBLE);
                if (image.startsWith("/")) {
                    Picasso.with(mActivity).load(new File(image)).resize(imageView.getLayoutParams().width, 0).into(imageView);
                } else {
                    Picasso.with(mActivity).load(TransferMgr.signUrl(image)).resize(imageView.getLayoutParams().width, 0)
                            .error(R.mipmap.photolib_white).into(imageView);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            if (chat.state == Entry.STATE_SENDING) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("…");
            } else if (chat.state == Entry.STATE_FAILURE) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText("!");
            } else {
                statusView.setVisibility(View.GONE);
            }

            checkBox.setVisibility(mode == MODE_SELECT ? View.VISIBLE : View.GONE);
            checkBox.setChecked(chat.ID != null && selected.containsKey(chat.ID));
            checkBox.setClickable(false);
        }
    }
}
