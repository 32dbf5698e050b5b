package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a profile by name and adds it to the team the drawer has selected (CacheMap's team), with
 * the ":+<profile id>" command that adds members; the picked profile's id comes back as
 * "profileId".
 */
public class SelectProfileActivity extends DefaultActivity {
    private EditText searchEditBox;
    private final List<Event> profiles = new ArrayList<>();
    private RecyclerView.Adapter<ProfileHolder> adapter;
    private boolean adding;

    /**
     * Opens the picker for a result. RESULT_OK and a long "profileId" extra come back only after
     * the server accepted the add.
     */
    public static void search(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectProfileActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.search));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        searchEditBox = new EditText(this);
        searchEditBox.setHint(R.string.search);
        searchEditBox.setSingleLine(true);
        searchEditBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The trimmed text is searched. Blank input starts nothing, but the action is
                // still consumed.
                search(v.getText().toString().trim());
                return true;
            }
        });
        root.addView(searchEditBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView listView = new RecyclerView(this);
        listView.setId(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<ProfileHolder>() {
            @Override
            public ProfileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // 16dp converted to pixels, e.g. 32px at density 2.0.
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ProfileHolder(row);
            }

            @Override
            public void onBindViewHolder(ProfileHolder holder, int position) {
                holder.bind(profiles.get(position));
            }

            @Override
            public int getItemCount() {
                return profiles.size();
            }
        };
        listView.setAdapter(adapter);
        // A height of 0 with weight 1 lets the list fill all the space below the search box.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void search(String keyword) {
        // An empty keyword sends no request and leaves the current results shown.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        SystemUtil.hideSoftKeyboard(searchEditBox);
        UserProxy.getInstance().searchProfiles(keyword, true, new EventCallback() {
            @Override
            public void callback(final List<Event> list) {
                // The result list and the adapter are changed only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Old results are dropped even when the search fails, so a failure shows
                        // an empty list and the toast.
                        profiles.clear();
                        if (ret == 1 && list != null) {
                            profiles.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        if (profiles.isEmpty()) {
                            Toast.makeText(SelectProfileActivity.this, "Nothing found", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void addToTeam(final Event profile) {
        // The tap is ignored when no team is selected (null or 0) or an add is still running. This
        // keeps one tap from sending the command twice.
        final Long teamId = CacheMap.getPreTeamId(this);
        if (adding || teamId == null || teamId == 0) {
            return;
        }
        // Profiles are listed as events; their id is the profile id the member commands take.
        final Long profileId = profile.ID;
        // The user's own profile is never added; tapping it does nothing.
        if (profileId.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            return;
        }
        adding = true;
        // For profile 57 the command is ":+57", sent to the selected team.
        EventProxy.getInstance().command(teamId, ":+" + profileId, null, null, new CommandCallback() {
            @Override
            public void callback() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on both outcomes, so a failed add can be retried with another
                        // tap.
                        adding = false;
                        if (ret == 1) {
                            Intent data = new Intent();
                            data.putExtra("profileId", profileId);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            Toast.makeText(SelectProfileActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * A row is a bare TextView with the profile's name; tapping it adds the bound profile to the
     * team.
     */
    private class ProfileHolder extends RecyclerView.ViewHolder {
        private Event profile;

        ProfileHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToTeam(profile);
                }
            });
        }

        void bind(Event profile) {
            this.profile = profile;
            ((TextView) itemView).setText(profile.getAccountName());
        }
    }
}
