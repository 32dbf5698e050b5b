/*
 * Lets the user pick where to send a story: a list shows the target event, a header row and Like
 * entries, each with a checkbox, and checked items appear as comma-separated chips in a row above
 * a bottom bar. loadData fetches the event by targetEventId, then a list of Like entries, and
 * fills optionList, which OptionAdapter renders. Checking a row calls insertSelected and
 * unchecking calls removeSelected; both keep selectedMap, keyed by entry id, in step with the chip
 * row, and the adapter reads selectedMap when binding so recycled rows show the right state. The
 * send button turns the chips into a StorySendChooseEvent posted on the EventBus.
 */
package com.garmeren.android.fragments.story;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.BackBtnActionEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.font.ProximaNovaSemiBoldTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Created through newInstance; views and listeners are wired in onCreateView, so insertSelected,
 * removeSelected and generateTagView need onCreateView to have run first.
 */
public class StorySendFragment extends Fragment {
    /**
     * Rows in display order: the event, then one TagObject header, then Like entries sorted by
     * spelling; this list is the adapter's only data source.
     */
    private List<Entry> optionList = new ArrayList<>();
    /**
     * Selected entries by id; a row is shown checked when its id is a key here.
     */
    private Map<Long, Entry> selectedMap = new HashMap<>();
    private View sendBtn;
    private OptionAdapter optionAdapter;
    private RecyclerView optionListView;
    /**
     * Chip row: each selected entry is a TextView tagged with its id and object, with disabled ",
     * " separator views between chips.
     */
    private LinearLayout selectedListView;
    private Long targetEventId;
    private View backBtn;
    private View titleBtn;
    /**
     * Shown when a chip is added and hidden once the chip row is empty.
     */
    private View bottonBar;

    /**
     * targetEventId is also kept in the arguments, so it survives re-creation by the system.
     */
    public static StorySendFragment newInstance(Long targetEventId) {
        StorySendFragment storySendFragment = new StorySendFragment();
        storySendFragment.targetEventId=targetEventId;
        Bundle args = new Bundle();
        args.putSerializable("targetEventId", targetEventId);
        storySendFragment.setArguments(args);
        return storySendFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_story_send,container,false);
        if (getArguments()!=null){
            // Read back so a fragment the system re-created without newInstance still knows its
            // event; with no arguments the field keeps its current value.
            targetEventId=(Long) getArguments().getSerializable("targetEventId");
        }
        backBtn = view.findViewById(R.id.back_btn);
        titleBtn = view.findViewById(R.id.title_btn);
        // The back arrow and the title share one listener, and each posts a BackBtnActionEvent.
        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new BackBtnActionEvent());
            }
        };
        bottonBar = view.findViewById(R.id.bottom_bar);
        backBtn.setOnClickListener(onClickListener);
        titleBtn.setOnClickListener(onClickListener);
        sendBtn = view.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorySendChooseEvent chooseEvent=new StorySendChooseEvent();
                // Walks the chips in display order; separators carry no select_object tag and are
                // skipped. If several Event chips exist the last one wins, while every Like is
                // added to friends.
                for (int i =0;i<selectedListView.getChildCount();i++){
                    View view=selectedListView.getChildAt(i);
                    Object object = view.getTag(R.id.select_object);
                    if (object!=null){
                        if (object instanceof Event){
                            chooseEvent.storyEvent=(Event) object;
                        }else {
                            chooseEvent.friends.add((Like) object);
                        }
                    }
                }
                // Nothing is posted when no chip holds an entry, so tapping send with an empty row
                // does nothing.
                if (chooseEvent.storyEvent!=null||chooseEvent.friends.size()>0){
                    EventBus.getBus().post(chooseEvent);
                }
            }
        });
        selectedListView =(LinearLayout) view.findViewById(R.id.selected_list_view);
        optionListView =(RecyclerView) view.findViewById(R.id.list_view);
        optionListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        optionAdapter =new OptionAdapter();
        optionListView.setAdapter(optionAdapter);
        // Data loads each time the view is created, and loadData clears optionList before
        // refilling it.
        loadData();
        return view;
    }

    /**
     * Two chained requests: getEvent for targetEventId, then, only when ret is 1 and an event came
     * back, the command request whose likes fill the remaining rows. If either step does not
     * succeed, optionList is left as it was.
     */
    private void loadData(){
        final String tagTitle=getResources().getString(R.string.send_story_to_friend);
        EventProxy.getInstance().getEvent(targetEventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret==1&&event!=null){
                    // Issued only after the event arrives, so that event is in scope when the list
                    // is rebuilt below.
                    EventProxy.getInstance().command(1464317L, ":", null, null,new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret==1){
                                // Cleared and rebuilt in one go, so a second load replaces the
                                // rows rather than appending to them.
                                optionList.clear();
                                optionList.add(event);
                                // The header title is read before the request, while the fragment
                                // is still attached.
                                optionList.add(new TagObject(tagTitle));
                                // Computes each Like's sort key from its Title before sorting.
                                for (Like like:likes){
                                    like.t_Spell= SpellUtil.getSpells(like.Title);
                                }
                                Collections.sort(likes, new Comparator<Like>() {
                                    @Override
                                    public int compare(Like o1, Like o2) {
                                        // Equal spellings compare as 0 and keep their order.
                                        return o1.t_Spell.compareToIgnoreCase(o2.t_Spell);
                                    }
                                });
                                // The Like rows follow the event and the header, so positions 0
                                // and 1 always hold those two.
                                optionList.addAll(likes);
                                // The adapter is notified on the UI thread; if the fragment is
                                // detached the list still changes but no refresh is posted.
                                if (getActivity()!=null){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            optionAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Records the entry and appends its chip, preceded by a disabled ", " separator when chips
     * already exist; e.g. with chip A present, inserting B gives A, ", ", B. The disabled state is
     * how removeSelected tells separators from chips.
     */
    public void insertSelected(Entry entry){
        selectedMap.put(entry.getId(),entry);
        if (selectedListView.getChildCount()>0){
            TextView textView=generateTagView();
            textView.setText(", ");
            textView.setEnabled(false);
        }
        TextView textView=generateTagView();
        textView.setText(entry.getTitle());
        // select_id lets removeSelected find this chip; select_object is what the send button
        // reads.
        textView.setTag(R.id.select_id,entry.getId());
        textView.setTag(R.id.select_object,entry);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        bottonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a white, centered 14sp chip and appends it to selectedListView before returning it,
     * so chips appear in call order and the caller only sets text and tags.
     */
    public TextView generateTagView(){
        TextView textView=new ProximaNovaSemiBoldTextView(getContext());
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        selectedListView.addView(textView,layoutParams);
        return textView;
    }

    /**
     * Drops the entry from selectedMap and its chip (the first match by id), then trims a
     * separator left at either end; e.g. with [A, ", ", B], removing A leaves [", ", B] and the
     * leading separator goes, leaving [B], while removing B drops the trailing one instead.
     */
    public void removeSelected(Entry entry) {
        selectedMap.remove(entry.getId());
        for (int i =0;i<selectedListView.getChildCount();i++){
            View view=selectedListView.getChildAt(i);
            Object value = view.getTag(R.id.select_id);
            if(value!=null&&((Long)value).longValue()==entry.getId()){
                selectedListView.removeView(view);
                break;
            }
        }
        if (selectedListView.getChildCount()>0){
            View view=selectedListView.getChildAt(0);
            if (!view.isEnabled()){
                selectedListView.removeView(view);
            }
        }
        if (selectedListView.getChildCount()>0){
            View view=selectedListView.getChildAt(selectedListView.getChildCount()-1);
            if (!view.isEnabled()){
                selectedListView.removeView(view);
            }
        }
        // Hides the bottom bar once no chips remain.
        if (selectedListView.getChildCount()==0){
            bottonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Maps optionList rows to view types: Event and Like share the checkbox row layout, and any
     * other entry, such as TagObject, is shown as a header.
     */
    private class OptionAdapter extends RecyclerView.Adapter<BaseViewHolder>{
        private final int OPTION_EVENT=0;
        private final int OPTION_TAG=1;
        private final int OPTION_FRIEND=2;
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType==OPTION_EVENT||viewType==OPTION_FRIEND){
                return new EntryHolder(LayoutInflater.from(getContext()).inflate(R.layout.icon_text_selected,optionListView,false));
            }else {
                return new TagHolder(LayoutInflater.from(getContext()).inflate(R.layout.text_item_3,optionListView,false));
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(optionList.get(position));
        }

        @Override
        public int getItemCount() {
            return optionList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry=optionList.get(position);
            if (entry instanceof Event){
                return OPTION_EVENT;
            }else if (entry instanceof Like){
                return OPTION_FRIEND;
            }else {
                return OPTION_TAG;
            }
        }
    }

    /**
     * Checkbox row for an Event or Like; entry is the item last bound, and binding silences the
     * checked listener while bindData restores state.
     */
    private class EntryHolder extends BaseViewHolder{
        private View seperator;
        private ImageView iconView;
        private TextView textView;
        private CheckBox checkBox;
        private Entry entry;
        private boolean binding;
        public EntryHolder(View itemView) {
            super(itemView);
            seperator=itemView.findViewById(R.id.seperator);
            iconView =(ImageView)itemView.findViewById(R.id.icon_view);
            textView =(TextView)itemView.findViewById(R.id.text_view);
            checkBox =(CheckBox)itemView.findViewById(R.id.check_box);
            // Fires on any checked change; changes made by the setChecked in bindData are
            // ignored so binding a recycled row does not add or remove a chip.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!binding) {
                        checkHolder();
                    }
                }
            });
            // Tapping anywhere on the row toggles the checkbox, which fires the listener above and
            // so inserts or removes the chip.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }


        /**
         * Syncs the selection with the box's current state: checked inserts the bound entry,
         * unchecked removes it.
         */
        public void checkHolder(){
            if (checkBox.isChecked()){
                insertSelected(entry);
            }else {
                removeSelected(entry);
            }
        }

        @Override
        public void bindData(Entry object) {
            entry=object;
            // Event rows use a fixed icon with no separator; any other entry is cast to Like.
            if (entry instanceof Event){
                seperator.setVisibility(View.GONE);
                iconView.setImageResource(R.mipmap.streams);
            }else {
                Like like=(Like)entry;
                // The face id is AccountID, or the absolute OriginalID when AccountID is negative
                // (AccountID -3 with OriginalID -42 gives 42); the same id picks the background
                // colour, the letter is the Title's first character or "T" when Title is empty,
                // and the size is the icon's layout width.
                FaceLoader.load(ApplicationContext.getApplication(),like.AccountID<0?Math.abs(like.OriginalID):like.AccountID,TextUtils.isEmpty(like.Title)?"T":like.Title.substring(0, 1),Util.getBackgroundColor(like.AccountID<0?Math.abs(like.OriginalID):like.AccountID),iconView.getLayoutParams().width, iconView);
                seperator.setVisibility(View.VISIBLE);
            }
            binding=true;
            // The checked state comes from selectedMap, so a recycled holder shows this entry's
            // selection and not the previous one's.
            checkBox.setChecked(selectedMap.containsKey(entry.getId()));
            binding=false;
            textView.setText(entry.getTitle());
        }

        @Override
        public void setTileWidth(int width) {

        }
    }

    /**
     * Header row; the inflated layout's root view is itself the TextView.
     */
    private class TagHolder extends BaseViewHolder<Entry>{
        private TextView textView;
        private Entry entry;
        public TagHolder(View itemView) {
            super(itemView);
            textView=(TextView)itemView;
        }

        @Override
        public void setTileWidth(int width) {

        }

        @Override
        public void bindData(Entry object) {
            entry=object;
            textView.setText(entry.getTitle());
        }
    }

    /**
     * Header entry placed in optionList; only its title is used, for display.
     */
    private class TagObject extends ExtraObject{
        String title;

        private TagObject(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
