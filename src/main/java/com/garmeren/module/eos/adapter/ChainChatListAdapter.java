/*
 * Shows a chat history in a RecyclerView, newest message first, with time-marker rows placed
 * between messages. setData merges a fresh list with messages added locally through appendItem,
 * sorts the result by CreateTime descending and builds the displayed list chats. getItemViewType
 * packs a side (own account, other sender or time marker) and a content kind into one number, and
 * onCreateViewHolder splits that number again to pick an outer layout, an inner content view and a
 * holder. Holders created for non-time content are kept so onDestroy can release them, and
 * getLastItemTime reports the oldest CreateTime on screen.
 */
package com.garmeren.module.eos.adapter;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.ChainImageChatViewHolder;
import com.garmeren.module.eos.holder.ChainTextChatViewHolder;
import com.garmeren.module.eos.holder.ChainTimeChatViewHolder;
import com.garmeren.module.eos.holder.ChainVideoChatViewHolder;
import com.garmeren.module.eos.holder.ChainVoiceChatViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChainChatListAdapter extends RecyclerView.Adapter<BaseViewHolder>{
    public static final String TAG = "ChainChatListAdapter";
    /**
     * Content kinds fill the units digit of a view type. getItemViewType adds a tens digit of 1
     * (own account), 2 (other sender) or 3 (time marker), so ITEMTYPE_VIDEO and ITEMTYPE_TEXT also
     * serve as those side codes.
     */
    private static final int ITEMTYPE_VIDEO = 1;
    private static final int ITEMTYPE_TEXT = 2;
    private static final int ITEMTYPE_IMAGE = 3;
    private static final int ITEMTYPE_TIME = 4;
    private static final int ITEMTYPE_AUDIO = 5;

    private FragmentActivity mActivity;
    /**
     * Holders whose onDestroy is called from this adapter's onDestroy; time holders are never
     * added here.
     */
    private List<BaseViewHolder> holders = new ArrayList<>();
    /**
     * Rows actually displayed, in display order: messages plus synthetic time markers.
     */
    private List<Chat> chats = new ArrayList<>();
    /**
     * Sorted messages without markers, rebuilt on every setData call.
     */
    private List<Chat> datas = new ArrayList<>();
    /**
     * Messages added through appendItem, newest first. They survive setData until a refreshed list
     * contains a message with the same Message text.
     */
    private List<Chat> temps = new ArrayList<>();

    public ChainChatListAdapter(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Example with CreateTimes 1000, 950 and 800 after sorting: chats becomes [1000, marker 1000,
     * 950, 800, marker 800]. The first item always gets a marker, the gap from 1000 to 950 is only
     * 50, and the gap from 950 to 800 is 150, which is above 120.
     */
    public void setData(List<Chat> data) {
        chats.clear();
        datas.clear();
        datas.addAll(data);

        if (temps != null && temps.size() > 0){
            // An appended message that the refreshed data already holds is kept only once.
            for (int i = temps.size() - 1; i >= 0; i--) {
                for (Chat chat : data) {
                    if (TextUtils.equals(temps.get(i).Message, chat.Message)) {
                        temps.remove(i);
                        break;
                    }
                }
            }
            // Remaining local messages are merged before sorting, so they fall into place by
            // CreateTime.
            datas.addAll(temps);
        }
        sort();
        // A marker is a Chat with an empty Message and the CreateTime of the message just added,
        // and it sits right after that message in chats.
        for (int i = 0; i < datas.size(); ++i) {
            chats.add(datas.get(i));
            if (i == 0) {
                Chat c = new Chat();
                c.CreateTime = datas.get(i).CreateTime;
                chats.add(c);
            } else {
                // datas is sorted descending, so the previous item is the newer one and the
                // interval is zero or positive.
                long interval = datas.get(i-1).CreateTime - datas.get(i).CreateTime;
                if (interval > 60*2) {
                    Chat c = new Chat();
                    c.CreateTime = datas.get(i).CreateTime;
                    chats.add(c);
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * The item goes straight to the head of chats with no time marker. It also goes into temps so
     * the next setData keeps it until the refreshed list contains it.
     */
    public void appendItem(Chat item) {
        temps.add(0, item);
        chats.add(0, item);
        notifyDataSetChanged();
    }

    /**
     * 根据CreateTime排序
     */
    private void sort() {
        // Sorts newest first; items with equal CreateTime keep their relative order because
        // Collections.sort is stable.
        Collections.sort(datas, new Comparator<Chat>() {
            @Override
            public int compare(Chat o1, Chat o2) {
                if (o1.CreateTime < o2.CreateTime)
                    return 1;
                else if (o1.CreateTime > o2.CreateTime)
                    return -1;
                else
                    return 0;
            }
        });
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemContainer;
        // Reverses getItemViewType: 13 gives side code 1 (the right-hand layout) with content 3
        // (image), and 34 gives the time layout with time content.
        int itemViewType = viewType / 10;
        int contentType = viewType % 10;
        if (itemViewType == 1) {
            itemContainer = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_right, parent, false);
        } else if (itemViewType == 3) {
            itemContainer = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_time, parent, false);
        } else {
            itemContainer = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_left, parent, false);
        }
        // Each outer layout provides content_layout, and the content view is inflated into it.
        ViewGroup contentContainer = itemContainer.findViewById(R.id.content_layout);
        BaseViewHolder holder = null;
        switch (contentType) {
            case ITEMTYPE_VIDEO:
                // 视频
                View videoView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_video_content, parent, false);
                contentContainer.addView(videoView);
                // Media content clears the container background; text and time content keep it.
                contentContainer.setBackgroundColor(Color.TRANSPARENT);
                holder = new ChainVideoChatViewHolder(itemContainer);
                holders.add(holder);
                break;
            case ITEMTYPE_TEXT:
                // 文字
                View textView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_text_content, parent, false);
                contentContainer.addView(textView);
                holder = new ChainTextChatViewHolder(itemContainer);
                holders.add(holder);
                break;
            case ITEMTYPE_IMAGE:
                // 图片
                View imageView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_pic_content, parent, false);
                contentContainer.addView(imageView);
                contentContainer.setBackgroundColor(Color.TRANSPARENT);
                holder = new ChainImageChatViewHolder(itemContainer);
                holders.add(holder);
                break;
            case ITEMTYPE_TIME:
                // 时间
                View timeView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_time_content, parent, false);
                contentContainer.addView(timeView);
                holder = new ChainTimeChatViewHolder(itemContainer);
                // Time holders are not added to holders, so onDestroy never reaches them.
                break;
            case ITEMTYPE_AUDIO:
                // 语音
                View audioView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_voice_content, parent, false);
                contentContainer.addView(audioView);
                contentContainer.setBackgroundColor(Color.TRANSPARENT);
                // The second argument tells the voice holder whether the message is on the
                // own-account side.
                holder = new ChainVoiceChatViewHolder(itemContainer, itemViewType == 1);
                holders.add(holder);
                break;
            default:
                break;
        }
        if (holder != null) {
            holder.setActivity(mActivity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindData(chats.get(position));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty Message with a positive CreateTime marks a time row (30 + 4 = 34). Otherwise a
        // sender equal to EOS_ACCOUNT_NAME gives 10 + content, and any other sender gives 20 +
        // content.
        Chat chat = chats.get(position);
        int type = getContentType(chat);
        if (TextUtils.isEmpty(chat.Message) && chat.CreateTime > 0) {
            type += 30;
        } else if(chat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
            type += ChainChatListAdapter.ITEMTYPE_VIDEO * 10;
        } else {
            type += ChainChatListAdapter.ITEMTYPE_TEXT * 10;
        }
        return type;
    }

    /**
     * A JSON Message is parsed into EosHotNewsBean and classified by its first non-empty URL,
     * checked in the order image, video, audio. JSON with none of these URLs, and plain text, both
     * count as text. The parse is repeated each time a position's type is requested.
     */
    private int getContentType(Chat chat) {
        int type;
        if (TextUtils.isEmpty(chat.Message) && chat.CreateTime > 0) {
            type = ChainChatListAdapter.ITEMTYPE_TIME;
        } else {
            if (ChainUtil.isJson(chat.Message)) {
                EosHotNewsBean eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
                if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url()))
                    type = ChainChatListAdapter.ITEMTYPE_IMAGE;
                else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url()))
                    type = ChainChatListAdapter.ITEMTYPE_VIDEO;
                else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url()))
                    type = ChainChatListAdapter.ITEMTYPE_AUDIO;
                else
                    type = ChainChatListAdapter.ITEMTYPE_TEXT;
            } else {
                type = ChainChatListAdapter.ITEMTYPE_TEXT;
            }
        }
        return type;
    }

    /**
     * Releases every holder created for video, text, image or voice content.
     */
    public void onDestroy() {
        for (BaseViewHolder holder : holders) {
            holder.onDestroy();
        }
    }

    /**
     * Returns the smallest CreateTime among displayed rows, treating 0 as not yet set, or null
     * when there are no rows. For 1000, 950 and 800 it returns 800; markers carry their message's
     * time, so they never lower the result.
     */
    public Long getLastItemTime() {
        if (chats.size() > 0) {
            Long min = 0L;
            for(Chat chat: chats) {
                if (chat.CreateTime < min || min == 0) {
                    min = chat.CreateTime;
                }
            }
            return min;
        } else {
            return null;
        }
    }
}
