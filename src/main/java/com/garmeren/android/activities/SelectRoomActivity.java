package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks chat rooms of the user (channel 1037556): for forwarding (7), sticking on top (8), or
 * picking friends for a new group (16) or a room's new members (17), where only one-to-one rooms
 * are offered. Returns "ids" (the rooms), "userids" (the other member of each) and "names".
 */
public class SelectRoomActivity extends DefaultActivity {

    protected static final long ROOMS_CHANNEL = 1037556L;

    protected final List<Entry> entries = new ArrayList<>();
    protected final Set<Integer> selected = new LinkedHashSet<>();
    protected int max;
    private SelectAdapter adapter;

    public static void pickRoom(Activity activity, int requestCode) {
        pickRoom(activity, requestCode, Integer.MAX_VALUE);
    }

    public static void pickRoom(Activity activity, int requestCode, int max) {
        Intent intent = new Intent(activity, SelectRoomActivity.class);
        intent.putExtra("code", requestCode);
        intent.putExtra("max", max);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Rooms whose id or member is in excluded are left out (the members a room already has).
     */
    public static void pickRoom(Activity activity, int requestCode, long[] excluded) {
        Intent intent = new Intent(activity, SelectRoomActivity.class);
        intent.putExtra("code", requestCode);
        intent.putExtra("max", Integer.MAX_VALUE);
        intent.putExtra("excluded", excluded);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        max = getIntent().getIntExtra("max", Integer.MAX_VALUE);
        setActionBarTitle(getString(R.string.select));
        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectAdapter();
        listView.setAdapter(adapter);
        load();
    }

    protected void load() {
        final int code = getIntent().getIntExtra("code", 0);
        final long[] excluded = getIntent().getLongArrayExtra("excluded");
        EventProxy.getInstance().command(ROOMS_CHANNEL, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                final List<Entry> rooms = new ArrayList<>();
                if (ret == 1) {
                    for (Like room : likes) {
                        boolean person = room.Type == Like.TYPE_PERSON_ALERT_OFF || room.Type == Like.TYPE_PERSON_ALERT_ON;
                        if ((code == 16 || code == 17) && !person) {
                            continue;
                        }
                        if (isExcluded(excluded, room.ID) || isExcluded(excluded, memberOf(room))) {
                            continue;
                        }
                        rooms.add(room);
                    }
                }
                showEntries(rooms);
            }
        });
    }

    private static boolean isExcluded(long[] excluded, Long id) {
        if (excluded != null && id != null) {
            for (long e : excluded) {
                if (e == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The other member of a one-to-one room.
     */
    static Long memberOf(Like room) {
        return Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.longValue() ? Math.abs(room.OriginalID) : Math.abs(room.AccountID);
    }

    protected void showEntries(final List<Entry> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                entries.clear();
                entries.addAll(list);
                selected.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected String titleOf(Entry entry) {
        return entry.getTitle();
    }

    protected Long iconIdOf(Entry entry) {
        return entry instanceof Like ? memberOf((Like) entry) : Math.abs(entry.getAccountId());
    }

    protected void deliver(List<Entry> picked) {
        long[] ids = new long[picked.size()];
        long[] userIds = new long[picked.size()];
        String[] names = new String[picked.size()];
        for (int i = 0; i < picked.size(); i++) {
            Like room = (Like) picked.get(i);
            ids[i] = room.ID;
            userIds[i] = memberOf(room);
            names[i] = room.Title;
        }
        Intent data = new Intent();
        data.putExtra("ids", ids);
        data.putExtra("userids", userIds);
        data.putExtra("names", names);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (max > 1) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            if (selected.isEmpty()) {
                Toast.makeText(this, R.string.select, Toast.LENGTH_SHORT).show();
            } else {
                List<Entry> picked = new ArrayList<>();
                for (Integer position : selected) {
                    picked.add(entries.get(position));
                }
                deliver(picked);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SelectHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;
        CheckBox checkBox;

        SelectHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (max <= 1) {
                        List<Entry> picked = new ArrayList<>();
                        picked.add(entries.get(position));
                        deliver(picked);
                    } else if (selected.contains(position)) {
                        selected.remove(position);
                        adapter.notifyItemChanged(position);
                    } else if (selected.size() < max) {
                        selected.add(position);
                        adapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }

    private class SelectAdapter extends RecyclerView.Adapter<SelectHolder> {
        @Override
        public SelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SelectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.select_list_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(SelectHolder holder, int position) {
            Entry entry = entries.get(position);
            String title = titleOf(entry);
            holder.titleView.setText(title);
            holder.checkBox.setVisibility(max > 1 ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(selected.contains(position));
            Long iconId = iconIdOf(entry);
            FaceLoader.load(holder.imageView.getContext(), iconId, Util.getShortName(title, null),
                    Util.getBackgroundColor(iconId), holder.imageView.getLayoutParams().width, holder.imageView);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
