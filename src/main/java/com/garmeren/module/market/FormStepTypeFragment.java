package com.garmeren.module.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Type step shared by the market, match and forum forms: lists the category channels of the form's
 * channel (those its "kmenu" transfer info points at, as the fund form does, or else the
 * channel's own sub channels) and sends the picked one on the bus.
 */
public class FormStepTypeFragment extends Fragment {
    private Long eventId;
    private final List<Event> types = new ArrayList<>();
    private RecyclerView listView;

    public static Fragment newInstance(Long eventId) {
        FormStepTypeFragment fragment = new FormStepTypeFragment();
        Bundle args = new Bundle();
        // A Bundle cannot hold a null Long, so a null id is stored as -1.
        args.putLong("eventId", eventId == null ? -1 : eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLong gives a primitive: a null id arrives as -1, a missing key as 0.
        eventId = getArguments().getLong("eventId");
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(new TypeAdapter());
        loadTypes();
        return listView;
    }

    private void loadTypes() {
        // Two requests in a row: the parent comes first, because its "kmenu" decides which channel
        // the types are listed from.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event parent) {
                // Falls back to the form's own channel when the request fails (ret not 1), the
                // parent is null or "kmenu" is not a number.
                Long domainId = eventId;
                if (ret == 1 && parent != null && Util.isLong(parent.getTransferInfo("kmenu"))) {
                    domainId = Long.parseLong(parent.getTransferInfo("kmenu"));
                }
                EventProxy.getInstance().command(domainId, ":", null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        // On failure the list gets no types, so anything shown before is cleared.
                        final List<Event> found = ret == 1 && events != null ? new ArrayList<>(events) : new ArrayList<Event>();
                        // The callback can arrive after the fragment has left its activity; the
                        // update is then dropped. Otherwise the list is changed on the UI thread,
                        // where the adapter reads it.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    types.clear();
                                    types.addAll(found);
                                    listView.getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    private class TypeAdapter extends RecyclerView.Adapter<TypeHolder> {
        @Override
        public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TypeHolder(row);
        }

        @Override
        public void onBindViewHolder(TypeHolder holder, int position) {
            holder.bind(types.get(position));
        }

        @Override
        public int getItemCount() {
            return types.size();
        }
    }

    private class TypeHolder extends RecyclerView.ViewHolder {
        private Event type;

        TypeHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null until the row's first bind, so an early tap posts nothing.
                    if (type != null) {
                        EventBus.getBus().post(new FormStepTypeEvent(type.ID));
                    }
                }
            });
        }

        void bind(Event type) {
            this.type = type;
            ((TextView) itemView).setText(type.DeviceName);
        }
    }
}
