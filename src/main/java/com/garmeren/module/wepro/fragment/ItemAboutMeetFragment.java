/*
 * Lets the user switch on up to four meeting options from LocalDataHelper.getData(3), each row
 * showing a fixed icon chosen by its position, and saves the choice as one chat message. getChat
 * is called first and the adapter is set only in its reply, so rows bind with cMessage known, and
 * any option named in the saved message starts switched on. Each row's listener updates the shared
 * count num and the joined text mMessage. An ItemChangedRefresh event on the bus, subscribed from
 * onCreateView until onDestroy, sends mMessage through chatApi. A successful reply posts
 * WeprofileNeedRefreshEvent and finishes the activity.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.LocalDataHelper;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ItemAboutMeetFragment extends Fragment {

    private RecyclerView rcyList;
    private TextView tvNumControl;
    /**
     * Option titles in display order; row position also picks the icon, so their order matters.
     */
    private List<String> mData;
    /**
     * Switched-on rows across all holders; it is also the number shown as "n out of 4 max".
     */
    private int num = 0;

    /**
     * Saved message from getChat, read only by bindData for pre-checking.
     */
    private String cMessage;
    /**
     * Chosen titles joined by " ,", edited in place by each switch change.
     */
    private String mMessage;

    private long fid;
    private long cid;

    public static Fragment newInstance(long fid, long cid) {
        Fragment fragment = new ItemAboutMeetFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid", fid);
        bundle.putLong("cid", cid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_meet_item, null);
        EventBus.getBus().register(this);
        rcyList = (RecyclerView) view.findViewById(R.id.rcy_list);
        tvNumControl = (TextView) view.findViewById(R.id.tv_title_control);
        init();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(layoutManager);
        return view;
    }

    private void init() {
        initInfo();
        initData();
    }

    private void initInfo() {
        mData = LocalDataHelper.getData(3);
    }

    private void initData() {
        Bundle arguments = getArguments();
        fid = arguments.getLong("fid", 0);
        cid = arguments.getLong("cid", 0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // chat is checked for null before its Message is read; on failure cMessage stays
                // null and all rows start switched off.
                if (ret == 1 && chat != null) {
                    if (!TextUtils.isEmpty(chat.Message)) {
                        cMessage = chat.Message;
                    }
                }
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set only after the reply, so no row binds before cMessage is known; when
                        // the activity is gone, no adapter is set.
                        chooseAdapter adapter = new chooseAdapter();
                        rcyList.setAdapter(adapter);
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenChangedItem(ItemChangedRefresh event) {
        if (!TextUtils.isEmpty(mMessage)) {
            mMessage = mMessage.trim();
            // After trimming, a comma at index 0 comes from switching off the first chosen title:
            // "A ,B" minus A becomes " ,B", then ",B", then "B".
            if (mMessage.indexOf(",") == 0) {
                mMessage = mMessage.substring(1, mMessage.length());
            }
        } else {
            // Placeholder stored when nothing is chosen, so the message field is never sent empty.
            mMessage = "Tell your matches what are the most practical times or ways to get together for a first meeting...";
        }

        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", mMessage.trim()));

        ChatProxy.getInstance().chatApi(fid, cid, list, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Only ret 1 closes the screen; on failure the user stays here with the choices
                // intact.
                if (ret == 1) {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }


    private class chooseAdapter extends RecyclerView.Adapter<ChooseItemHolder> {

        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_choose_item, parent, false);
            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            // Position is passed so that bindData can choose the icon.
            holder.bindData(mData.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private Switch switchChoose;
        private final ImageView ivIcon;

        /**
         * The listener is set once here and reused when this holder is rebound to another title.
         */
        ChooseItemHolder(View view) {
            super(view);
            switchChoose = (Switch) view.findViewById(R.id.switch_choose);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            ivIcon = (ImageView) view.findViewById(R.id.iv_icon);


            switchChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // At most 4 titles can be chosen. The 5th check is undone at once, with
                        // this listener detached so the undo does not run the uncheck branch.
                        if (num >= 4) {
                            buttonView.setOnCheckedChangeListener(null);
                            switchChoose.setChecked(false);
                            buttonView.setOnCheckedChangeListener(this);
                        } else {
                            // Worked example: with A, B, C and D on, num is 4 and the text reads
                            // "4 out of 4 max"; switching on E takes the branch above, and
                            // mMessage keeps "A ,B ,C ,D".
                            num++;
                            mMessage = TextUtils.isEmpty(mMessage) ? tvTitle.getText().toString() :
                                    mMessage + " ," + tvTitle.getText().toString();
                            tvNumControl.setText(num + " out of 4 max");
                        }
                    } else {
                        // num is already 0 or more here, so this always runs.
                        if (num >= 0) {
                            num--;
                            // The " ,title" form is removed first so that its separator goes with
                            // it; otherwise the bare title is removed, which for the first entry
                            // leaves a leading " ," for whenChangedItem to strip.
                            mMessage = mMessage.contains(" ," + tvTitle.getText().toString()) ?
                                    mMessage.replace(" ," + tvTitle.getText().toString(), "") :
                                    mMessage.replace(tvTitle.getText().toString(), "");
                            tvNumControl.setText(num + " out of 4 max");
                        }
                    }
                }
            });
        }

        public void bindData(String data, int position) {
            tvTitle.setText(data);
            // Positions 0 to 8 map in order to fixed icons, so the list from getData(3) must keep
            // that order; rows past position 8 get no icon set here.
            if (position == 0) {
                ivIcon.setImageResource(R.mipmap.after_work);
            } else if (position == 1) {
                ivIcon.setImageResource(R.mipmap.breakfast);
            } else if (position == 2) {
                ivIcon.setImageResource(R.mipmap.coffee);
            } else if (position == 3) {
                ivIcon.setImageResource(R.mipmap.dinner);
            } else if (position == 4) {
                ivIcon.setImageResource(R.mipmap.lunch);
            } else if (position == 5) {
                ivIcon.setImageResource(R.mipmap.on_wark);
            } else if (position == 6) {
                ivIcon.setImageResource(R.mipmap.video_call);
            } else if (position == 7) {
                ivIcon.setImageResource(R.mipmap.voice_call);
            } else if (position == 8) {
                ivIcon.setImageResource(R.mipmap.weekends);
            }

            // setChecked(true) on an unchecked switch fires the listener set in the constructor,
            // so pre-checked rows are counted in num and added to mMessage; matches beyond four
            // are undone by the limit.
            if (!TextUtils.isEmpty(cMessage)) {
                if (cMessage.contains(data)) {
                    switchChoose.setChecked(true);
                }
            }
        }
    }
}
