/*
 * Lets the user switch on up to three titles from LocalDataHelper.getData(2) and saves them as one
 * chat message. The adapter is set only once getChat has answered, so each row binds after
 * cMessage holds the saved message, and rows whose title occurs in it are switched on. Switch
 * changes keep num and mMessage in step through one listener per row holder. The save itself runs
 * when an ItemChangedRefresh event arrives on the bus, which the fragment joins in onCreateView
 * and leaves in onDestroy. A successful save posts WeprofileNeedRefreshEvent and finishes the
 * activity.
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

public class ItemAboutLookingFragment extends Fragment {

    private RecyclerView rcyList;
    private TextView tvNumControl;

    /**
     * Row titles; their count is the adapter's item count.
     */
    private List<String> mData;
    /**
     * Message already saved for this chat, used only to pre-check rows in bindData.
     */
    private String cMessage;
    /**
     * Titles being chosen, joined by " ,"; for example, checking A then B gives "A ,B".
     */
    private String mMessage;

    private String[] split;
    /**
     * Count of switched-on rows, shared by every holder and shown in tvNumControl.
     */
    private int num = 0;

    private long fid;
    private long cid;

    public static Fragment newInstance(long fid, long cid) {
        Fragment fragment = new ItemAboutLookingFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid", fid);
        bundle.putLong("cid", cid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_looking_item, null);
        // Paired with the unregister in onDestroy; until then whenChangedItem receives every
        // ItemChangedRefresh posted.
        EventBus.getBus().register(this);
        rcyList = (RecyclerView) view.findViewById(R.id.rcy_list);
        tvNumControl = (TextView) view.findViewById(R.id.tv_num_control);

        init();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(linearLayoutManager);
        return view;
    }

    private void init() {
        initInfo();
        initData();
        initListener();
    }

    private void initInfo() {
        mData = LocalDataHelper.getData(2);
    }

    private void initData() {
        Bundle arguments = getArguments();
        fid = arguments.getLong("fid", 0);
        cid = arguments.getLong("cid", 0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // On a failed reply cMessage stays null and every row starts switched off, but the
                // list is still shown.
                if (ret == 1) {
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
                        // Created here rather than in onCreateView so that bindData already sees
                        // cMessage.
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
            // A leading comma is left when the first chosen title was switched off: checking A and
            // B, then unchecking A, leaves " ,B", which is trimmed to ",B" and cut to "B".
            if (mMessage.indexOf(",") == 0) {
                mMessage = mMessage.substring(1, mMessage.length());
            }
        } else {
            // Fallback text saved when no title is chosen.
            mMessage = "Let others know why you're here";
        }

        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", mMessage.trim()));

        ChatProxy.getInstance().chatApi(fid, cid, list, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                //当提交成功之后需要关闭，并且进行界面数据的刷新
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.looking_choose_item, parent, false);
            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            holder.bindData(mData.get(position));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private void initListener() {
    }

    /**
     * The listener is attached once per holder in the constructor, so it stays in place when the
     * holder is rebound to another title.
     */
    private class ChooseItemHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private Switch switchChoose;

        ChooseItemHolder(View view) {
            super(view);
            switchChoose = (Switch) view.findViewById(R.id.switch_choose);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);

            switchChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // At most 3 titles can be chosen. A 4th check is undone at once, with
                        // this listener detached so the undo does not run the uncheck branch.
                        if (num >= 3) {
                            buttonView.setOnCheckedChangeListener(null);
                            switchChoose.setChecked(false);
                            buttonView.setOnCheckedChangeListener(this);
                        } else {
                            num++;
                            // The first title stands alone; later ones are appended after " ,".
                            mMessage = TextUtils.isEmpty(mMessage) ? tvTitle.getText().toString() :
                                    mMessage + " ," + tvTitle.getText().toString();
                            tvNumControl.setText(num + " out of 3 max");
                        }
                    } else {
                        // num is already 0 or more here, so this branch always runs.
                        if (num >= 0) {
                            num--;
                            // Tries " ,title" first so that its separator goes with it. A title
                            // that was first has no leading separator and is removed alone, which
                            // leaves the next entry's " ," at the start for whenChangedItem to
                            // strip.
                            mMessage = mMessage.contains(" ," + tvTitle.getText().toString()) ?
                                    mMessage.replace(" ," + tvTitle.getText().toString(), "") :
                                    mMessage.replace(tvTitle.getText().toString(), "");
                            tvNumControl.setText(num + " out of 3 max");
                        }
                    }
                }
            });
        }

        public void bindData(String data) {
            tvTitle.setText(data);
            // Matching is by substring, and setChecked(true) fires the listener above when the
            // switch was off, so num and mMessage count the saved titles too; a fourth match is
            // undone by the limit.
            if (!TextUtils.isEmpty(cMessage)) {
                if (cMessage.contains(data)) {
                    switchChoose.setChecked(true);
                }
            }
        }
    }
}
