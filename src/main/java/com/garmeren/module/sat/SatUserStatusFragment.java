package com.garmeren.module.sat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.QuestionViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A SAT practice channel's questions (Container 19): the channel's question chats, each opened
 * with a tap, under a count of them.
 */
public class SatUserStatusFragment extends Fragment {
    /**
     * Backs the adapter. It is only changed on the UI thread, followed by notifyDataSetChanged.
     */
    private final List<Chat> questions = new ArrayList<>();
    private long channelId;
    private TextView statusView;
    private RecyclerView listView;

    public static SatUserStatusFragment newInstance(long channelId, String title, int flag) {
        SatUserStatusFragment fragment = new SatUserStatusFragment();
        Bundle args = new Bundle();
        args.putLong("channelId", channelId);
        args.putString("title", title);
        args.putInt("flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sat_user_status, container, false);
        channelId = getArguments().getLong("channelId");
        statusView = (TextView) view.findViewById(R.id.sat_status);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(new RecyclerView.Adapter<QuestionViewHolder>() {
            @Override
            public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                QuestionViewHolder holder = new QuestionViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.sat_question_item, parent, false));
                holder.setActivity(getActivity());
                return holder;
            }

            @Override
            public void onBindViewHolder(QuestionViewHolder holder, int position) {
                holder.bindData(questions.get(position));
            }

            @Override
            public int getItemCount() {
                return questions.size();
            }
        });
        // The channel's question chats come back as the command's chats.
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Ignore a failed call, or one that ends after the fragment has left its activity.
                if (ret != 1 || getActivity() == null) {
                    return;
                }
                // Copied here so the UI thread works on its own list, not the callback's.
                final List<Chat> list = new ArrayList<>(chats);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaced, not appended, so a repeated load shows no duplicates.
                        questions.clear();
                        questions.addAll(list);
                        // Reads as the title, a colon and the count, for example "title: 12".
                        statusView.setText(getArguments().getString("title") + ": " + questions.size());
                        listView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        });
        return view;
    }
}
