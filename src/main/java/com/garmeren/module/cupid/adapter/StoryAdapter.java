/*
 * Shows a row of story cards built from a list of Chat records, with an extra add-story card when
 * there are fewer than six stories. appendData(List) rebuilds the shown list by keeping only chats
 * of Type 70, and it keeps the whole input in datas for the story holders. appendData(Chat)
 * inserts one more card. Each row's view type comes from the chat's Type field, and the matching
 * holder is given the hosting activity before it is returned.
 */
package com.garmeren.module.cupid.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cupid.holder.ItemAddStoryViewHolder;
import com.garmeren.module.cupid.holder.ItemStoryViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int ITEMVIEWTYPE_STORY_ADD = 0x01;
    private static final int ITEMVIEWTYPE_STORY_COTENT = 0x02;
    List<Chat> mChats = new ArrayList<Chat>();
    private final FragmentActivity mActivity;
    List<Chat> datas = new ArrayList<Chat>();
    private final Long mAccountId;
    private final Long mId;

    public StoryAdapter(FragmentActivity activity, Long accountId, Long id) {
        mActivity =  activity;
        mAccountId = accountId;
        mId = id;
    }

    /**
     * Despite the name, this replaces both lists. For example, 3 chats of Type 70 plus 2 others
     * give 3 story cards plus the add card, 4 items in all; 6 or more stories give no add card.
     */
    public void appendData(List<Chat> data) {
        mChats.clear();
        datas.clear();
        datas.addAll(data);
        for (int i=0;i<data.size();i++){
            if (data.get(i).Type == 70){
                mChats.add(data.get(i));
            }
        }

        if (mChats.size() < 6 ){
            Chat addStoryChat = new Chat();
            // The placeholder is marked only by its Type, which getItemViewType checks; it carries
            // the ids from the constructor for the add holder.
            addStoryChat.Type = ITEMVIEWTYPE_STORY_ADD;
            addStoryChat.FollowingID = mId;
            addStoryChat.AccountID = mAccountId;
            mChats.add(addStoryChat);
        }

        notifyDataSetChanged();
    }

    /**
     * Inserts at index 2 when there are at least two items, so [s1, s2, add] becomes [s1, s2, new,
     * add]; with fewer items it appends at the end. It does not update datas.
     */
    public void appendData(Chat addChat){
        if (mChats.size() >=2) {
            mChats.add(2,addChat);
        }else {
            mChats.add(addChat);
        }
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder = null;
        switch (viewType){
            case ITEMVIEWTYPE_STORY_COTENT:
                // Story holders receive datas, the full unfiltered list, rather than the filtered
                // rows.
                baseViewHolder = new ItemStoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.story_card_slim, parent, false),datas);
                break;
            case ITEMVIEWTYPE_STORY_ADD:
                baseViewHolder = new ItemAddStoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.add_story_layout, parent, false));
                break;
        }
        baseViewHolder.setActivity(mActivity);
        return baseViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindData(mChats.get(position));
    }

    @Override
    public int getItemCount() {
        return mChats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any chat whose Type equals 1 is drawn as the add card; every other Type is drawn as a
        // story.
        if (mChats.get(position).Type == ITEMVIEWTYPE_STORY_ADD){
            return ITEMVIEWTYPE_STORY_ADD;
        }
        return ITEMVIEWTYPE_STORY_COTENT;
    }
}
