/*
 * Lists the dogs that already have a partner (PhotoID > 0) under a "soon to become parents" title.
 * onViewCreated loads the configured free-claim event, runs its iCMD command and appends the
 * matching chats to mothers. The adapter then renders mothers as rows with a zodiac image, title
 * and birthday. Tapping a row fetches its partner and opens the breed status screen for the pair
 * with childId 0, as ZodiacBreedIncubator.show does.
 */
package com.garmeren.module.zodiac;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Lists;

import java.util.ArrayList;
import java.util.List;

public class ZodiacBreedListFragment extends Fragment {

    private RecyclerView listView;
    private MotherListAdapter listAdapter;
    /**
     * Shared by the fragment and MotherListAdapter; it is only changed on the main thread, before
     * notifyDataSetChanged.
     */
    private List<Chat> mothers = new ArrayList<>();

    public static ZodiacBreedListFragment newInstance() {
        return new ZodiacBreedListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ((DefaultActivity) getActivity()).setActionBarTitle("We are soon to become parents");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new MotherListAdapter();
        listView.setAdapter(listAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Same two-step load as ZodiacBreedIncubator.check: fetch the event, then run the command
        // stored in its iCMD transfer info.
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, new EventCallback() {
            @Override
            public void callback(Event detailedEvent) {
                if (ret == 1 && detailedEvent != null) {
                    EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, detailedEvent.getTransferInfo("iCMD"), null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                // keep only mated dogs
                                Lists.filter(chats, chat -> chat.PhotoID > 0);
                                // The fragment may be detached by the time the command returns,
                                // and then the result is dropped. Otherwise the list and adapter
                                // are updated on the main thread.
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    mothers.addAll(chats);
                                    listAdapter.notifyDataSetChanged();
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    class MotherHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView descView;

        /**
         * Set by bind and read by the click listener created once in the constructor, so a
         * recycled holder always opens the dog it currently shows.
         */
        Chat mother;
        public MotherHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.text);
            descView = (TextView) itemView.findViewById(R.id.tv_more);

            // mother.PhotoID is the ID of its partner. That chat is loaded and passed as the first
            // dog, with the listed dog as the second.
            itemView.setOnClickListener(v -> ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
                @Override
                public void callback(Chat dog) {
                    if (ret == 1 && dog != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> ContainerActivity.goZodiacBreedStatus(getContext(), dog.ID, mother.ID, 0l));
                    }
                }
            }));
        }

        public void bind(Chat mother) {
            this.mother = mother;
            // Builds the tile image from SubType, a Radius == 0 flag and the gene and xgene extra
            // info.
            Bitmap bitmap = ImageUtil.composeZodiac(getContext(), this.mother.SubType, this.mother.Radius == 0, this.mother.getExtraInfo("gene"), this.mother.getExtraInfo("xgene"), true);
            iconView.setImageBitmap(bitmap);
            titleView.setText(this.mother.Title);
            // TakenTime is shown as the birthday in yyyy-MM-dd HH:mm format.
            descView.setText("Birthday: " + DateUtil.formatTime(this.mother.TakenTime, "yyyy-MM-dd HH:mm"));
        }
    }

    class MotherListAdapter extends RecyclerView.Adapter<MotherHolder> {

        @Override
        public MotherHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.event_tile_hor_2, parent, false);
            return new MotherHolder(view);
        }

        @Override
        public void onBindViewHolder(MotherHolder holder, int position) {
            // Rows map one-to-one onto mothers, in the order the command returned them.
            Chat chat = mothers.get(position);
            holder.bind(chat);
        }

        @Override
        public int getItemCount() {
            return mothers.size();
        }
    }
}
