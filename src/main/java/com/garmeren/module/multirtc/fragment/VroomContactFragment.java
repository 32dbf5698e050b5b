package com.garmeren.module.multirtc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks who to invite into the video room of a channel (StartUp 83): the channel's contacts (its
 * on-chain contract's, or the channel's own list). Done invites them with a room entry in the
 * channel (type 26, the picked accounts in its message, the room in "#trID=") and opens the room
 * as its host.
 */
public class VroomContactFragment extends Fragment {
    /**
     * Set once from the arguments in onCreate.
     */
    private String title;
    private long fid;
    private boolean eosChain;
    private Event mEvent;
    /**
     * The rows shown. Only show() changes it, always on the UI thread, and the adapter reads it
     * directly.
     */
    private final List<Member> members = new ArrayList<>();
    private MemberAdapter adapter;

    public static VroomContactFragment newInstance(String title, long fid, boolean eosChain) {
        VroomContactFragment fragment = new VroomContactFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("fid", fid);
        args.putBoolean("eosChain", eosChain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * After member(), accountId is never null: a missing id becomes 0.
     */
    private static class Member {
        Long accountId;
        String name;
        boolean selected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        title = getArguments().getString("title");
        fid = getArguments().getLong("fid");
        eosChain = getArguments().getBoolean("eosChain");
        if (getActivity() instanceof DefaultActivity) {
            ((DefaultActivity) getActivity()).setActionBarTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.dialog_list, container, false);
        listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        loadMembers();
        return listView;
    }

    /**
     * Stays empty if the channel can't be fetched. mEvent then stays null, so Done does nothing.
     */
    private void loadMembers() {
        EventProxy.getInstance().getEvent(fid, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Any result but 1 is dropped, which leaves mEvent null.
                if (ret != 1 || event == null) {
                    return;
                }
                mEvent = event;
                String contract = event.getTransferInfo("onChain");
                // On-chain contacts are used only when opened with eosChain and the channel has an
                // "onChain" contract. Otherwise the channel's own list is used.
                if (eosChain && !TextUtils.isEmpty(contract)) {
                    ChainUtil.getContacts(AppConfiguration.get().EOS_ACCOUNT_NAME, contract, event.Rank, 3, false, "60", new ChainListCallback() {
                        @Override
                        public void callback(boolean success, List<Chat> chats) {
                            // A failed chain read shows nothing. It does not fall back to the
                            // channel's list.
                            if (success && chats != null) {
                                List<Member> found = new ArrayList<>();
                                for (Chat chat : chats) {
                                    found.add(member(chat.getAccountId(), chat.getAccountName()));
                                }
                                show(found);
                            }
                        }
                    });
                } else {
                    // Both the events and the chats of this reply become members. Accounts found
                    // in both are merged in show().
                    EventProxy.getInstance().command(fid, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                List<Member> found = new ArrayList<>();
                                for (Event e : events) {
                                    found.add(member(e.getAccountId(), e.getAccountName()));
                                }
                                for (Chat c : chats) {
                                    found.add(member(c.getAccountId(), c.getAccountName()));
                                }
                                show(found);
                            }
                        }
                    });
                }
            }
        });
    }

    private static Member member(Long accountId, String name) {
        Member m = new Member();
        // Math.abs makes -42 and 42 the same member 42, so show() keeps only one. Long.MIN_VALUE
        // stays negative and is dropped in show(), like a missing id.
        m.accountId = accountId == null ? 0L : Math.abs(accountId);
        m.name = name;
        return m;
    }

    /**
     * Replaces the whole list, so earlier ticks are lost. The reply can come after the fragment
     * has left its activity, hence the null check.
     */
    private void show(final List<Member> found) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                members.clear();
                for (Member m : found) {
                    boolean seen = false;
                    for (Member n : members) {
                        // The first entry for an account wins, with its name.
                        seen |= n.accountId.equals(m.accountId);
                    }
                    // Drops 0 (no id), negatives, and the user's own account, so the user can't
                    // invite themselves.
                    if (!seen && m.accountId > 0 && m.accountId.longValue() != AppConfiguration.get().ACCOUNT_ID) {
                        members.add(m);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_done && mEvent != null) {
            invite();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The room entry is posted only if someone was picked. Its reply is ignored. The room opens at
     * once either way.
     */
    private void invite() {
        List<String> picked = new ArrayList<>();
        for (Member m : members) {
            if (m.selected) {
                picked.add(String.valueOf(m.accountId));
            }
        }
        if (!picked.isEmpty()) {
            List<NameValue> nvs = NameValue.list();
            nvs.add(new NameValue("type", 26));
            nvs.add(new NameValue("subtype", 1));
            nvs.add(new NameValue("title", mEvent.getTitle()));
            // For example, accounts 12 and 34 give "12,34".
            nvs.add(new NameValue("message", TextUtils.join(",", picked)));
            // For example, channel 500 with account id -7 gives "#trID=500-7".
            nvs.add(new NameValue("extrainfo", "#trID=" + mEvent.getId() + "-" + Math.abs(mEvent.getAccountId())));
            ChatProxy.getInstance().chatApi(mEvent.getId(), null, nvs, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                }
            });
        }
        // Opened with 1, as its host, even when nobody was invited.
        TwilioRoomActivity.goActivity(getActivity(), mEvent, 1);
        getActivity().finish();
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberHolder> {
        @Override
        public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MemberHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_text_selected, parent, false));
        }

        @Override
        public void onBindViewHolder(MemberHolder holder, int position) {
            holder.bind(members.get(position));
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }

    private class MemberHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView textView;
        private final CheckBox checkBox;
        private Member member;

        MemberHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (member != null) {
                        member.selected = isChecked;
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle fires the checked listener, which records the pick.
                    checkBox.toggle();
                }
            });
        }

        /**
         * member is cleared before setChecked so a recycled row's listener doesn't write the new
         * state into the member it showed before.
         */
        void bind(Member m) {
            member = null;
            checkBox.setChecked(m.selected);
            member = m;
            textView.setText(m.name);
            FaceLoader.load(iconView.getContext(), m.accountId, Util.getShortName(m.name, ""), Util.getBackgroundColor(m.accountId),
                    iconView.getLayoutParams().width, iconView);
        }
    }
}
