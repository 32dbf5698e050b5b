/*
 * Base fragment that holds an Entry and two optional view holders for it. setData swaps the item
 * and rebinds whichever holders have been assigned. onCreate keeps the saved state bundle and the
 * screen width in tileWidth for sizing. likeItem and onActivityResult are empty in this class.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BaseViewHolder;

public class BaseItemFragment extends Fragment {

    public BaseViewHolder headViewholder;
    public BaseViewHolder actionViewholder;

    public Entry mItem;
    public Event mRootChannel;
    public Bundle savedInstanceState;
    public int tileWidth;

    public void setRootChannel(Event rootChannel) {
        this.mRootChannel = rootChannel;
    }

    /**
     * The item goes on a field, not in the arguments bundle, so a fragment recreated by the system
     * starts with mItem null.
     */
    public static BaseItemFragment newInstance(Entry item) {
        BaseItemFragment itemView = new BaseItemFragment();
        itemView.setArguments(new Bundle());
        itemView.mItem = item;
        return itemView;
    }

    /**
     * Holders that are still null are skipped, so calling setData before they exist only stores
     * the item.
     */
    public void setData(Entry item) {
        mItem = item;
        if (headViewholder != null)
            headViewholder.bindData(item);
        if (actionViewholder != null)
            actionViewholder.bindData(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    public void likeItem() {

    }

    /**
     * Ignores all results and does not call super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }
}
