/*
 * Runs a navigation drawer that shows the signed-in account's header, a list of team events and a
 * bottom bar of buttons set by the selected team. Loading is chained: onViewCreated fetches the
 * profile, then the ltMenu event when ltMenu is above 1000, then the home channel, and only then
 * loadAllTeams, which prepends a first row and hands the list to the adapter. The selected row
 * lives in currentTeamId, which the fragment and every TeamHolder read and write, and which is
 * seeded from and saved to CacheMap's pre-team id. The fragment stays on the Otto bus from
 * onCreate to onDestroy. Team created or removed events act at once while resumed; while paused
 * they are parked in newTeam or as a -1 id until onResume.
 */
package com.garmeren.android.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.garmeren.module.team.DeleteTeamEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawerMenuFragment extends Fragment {
    private TextView userNameView, descriptionView;
    private ImageView headIconView;
    private RecyclerView teamListView;
    private TeamListAdapter teamListAdapter;
    TextView extraBtn1;
    TextView extraBtn2;
    LinearLayout addTeamBtn;
    LinearLayout refreshTeamBtn;
    LinearLayout extraButtonLayout;
    private View bottomLayout,contentView;
    /**
     * ID of the checked row. 0 selects the first row (the placeholder or home channel), and -1
     * records a removal that arrived while paused, which onResume turns back into 0.
     */
    private Long currentTeamId = 0L;
    /**
     * True only between onResume and onPause. The bus subscribers use it to decide whether to
     * reload now or defer to onResume.
     */
    private boolean isActive = false;
    /**
     * Becomes true when the first team list arrives, and stays true after that. The add-team
     * button ignores taps until then.
     */
    private boolean isLoaded = false;
    /**
     * host is the account profile, home is the home channel and ltMenuEvent is the bottom-button
     * fallback when no team matches. newTeam is a team created while paused.
     */
    private Event host, home, ltMenuEvent, newTeam;
    private TextView tvCreateTeam;

    public static DrawerMenuFragment newInstance() {
        DrawerMenuFragment fragment = new DrawerMenuFragment();
        return fragment;
    }

    public DrawerMenuFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onResume means events also arrive while paused, which is
        // why whenTeamCreated and whenTeamRemoved check isActive.
        EventBus.getBus().register(this);
        // Restores the last chosen team. loadAllTeams only auto-selects the first row when this
        // cached id is 0.
        currentTeamId = CacheMap.getPreTeamId(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_drawer_menu, container, false);
        // Only homeStyle 302 fetches a cover image for the drawer background.
        if (AppConfiguration.get().homeStyle == 302) {
            lodeBackground(contentView);
        }
        bottomLayout = contentView.findViewById(R.id.bottom_button_layout);
        addTeamBtn = (LinearLayout) contentView.findViewById(R.id.add_team_btn);
        tvCreateTeam = (TextView) contentView.findViewById(R.id.tv_create_team);
        extraButtonLayout = (LinearLayout) contentView.findViewById(R.id.extra_button_layout);
        extraBtn1 = (TextView) contentView.findViewById(R.id.bottom_btn_1);
        extraBtn2 = (TextView) contentView.findViewById(R.id.bottom_btn_2);
        // Both extra buttons share this listener. It reads the action and the event from view
        // tags, and configBottomButtons sets those tags in the same step that makes a button
        // visible.
        View.OnClickListener extraBtnClickListener = (View v) -> {
            String action = v.getTag(R.id.tag_action).toString();
            Event event = (Event) v.getTag(R.id.tag_event);
            ActivityHelper.executeActionCommand(getActivity(), event, action);
        };
        extraBtn1.setOnClickListener(extraBtnClickListener);
        extraBtn2.setOnClickListener(extraBtnClickListener);
        // Taps do nothing until a list has loaded. With an empty zorroDomain a team is created
        // directly; otherwise the user goes through email login in LoginFak.
        addTeamBtn.setOnClickListener((View v) -> {
            if (isLoaded) {
                if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                    CreateTeamActivity.createTeam(getActivity());
                } else {
                    LoginFak();
                }
            }
        });
        refreshTeamBtn = (LinearLayout) contentView.findViewById(R.id.refresh_team_btn);
        // Passes true to force a fresh list.
        refreshTeamBtn.setOnClickListener((View v) -> loadAllTeams(true));
        View.OnClickListener userEventListener = (View v) -> {
            // appProfile is null-checked first because comparing the boxed value with 70 unboxes
            // it. The profile opens with false only for appProfile 70 outside homeStyle 302.
            if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70 && AppConfiguration.get().homeStyle != 302) {
                ActivityHelper.goProfile(getContext(), AppConfiguration.get().ACCOUNT_ID, false);
            } else {
                ActivityHelper.goProfile(getContext(), AppConfiguration.get().ACCOUNT_ID, true);
            }
        };
        userNameView = (TextView) contentView.findViewById(R.id.username_view);
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        descriptionView.setAlpha(0.6f);
        userNameView.setOnClickListener(userEventListener);
        headIconView.setOnClickListener(userEventListener);
        descriptionView.setOnClickListener(userEventListener);

        teamListView = (RecyclerView) contentView.findViewById(R.id.list_view);
        teamListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        teamListAdapter = new TeamListAdapter();
        teamListView.setAdapter(teamListAdapter);
        return contentView;
    }


    /**
     * Fetches the home event with the flag set to true. It then downloads its CoverUrl on a worker
     * thread and sets the bitmap as the layout_drawer background on the UI thread, using the
     * rootView captured from onCreateView.
     */
    private void lodeBackground(View rootView) {

        EventProxy.getInstance().getEvent(Long.valueOf(AppConfiguration.get().homeId), true, new EventCallback() {
            @Override

            public void callback(Event event) {
                super.callback(event);

                // Nothing changes unless the fetch returned ret 1 and a non-null event.
                if (ret == 1 && event != null) {
                    // Picasso.get() blocks, so the cover is fetched off the main thread
                    new Thread(() -> {
                        FragmentActivity activity = getActivity();
                        // The fragment can be detached by the time the callback runs, and
                        // getActivity then returns null.
                        if (activity == null) {
                            return;
                        }
                        try {
                            Bitmap bitmap = Picasso.with(activity).load(event.CoverUrl).get();
                            if (bitmap != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rootView.findViewById(R.id.layout_drawer).setBackground(new BitmapDrawable(bitmap));
                                    }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        });

    }


    private void LoginFak() {
        new LoginProxy().login(PluginManager.PLUGIN_EMAIL, getActivity(), new LoginCallback() {
            @Override
            public void onSuccess(int loginType, String userId, String name, String password, String accountId) {
                if (userId.contains("@")) {
                    String keyID = userId.substring(userId.lastIndexOf("@"), userId.length());
                    EventProxy.getInstance().getList(keyID, 8, true, new EventCallback() {
                        @Override
                        public void callback(List<Event> list) {
                            // An empty list with ret 1 still falls into the "nothing.." branch.
                            if (ret == 1 && list.size() > 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            loadAllTeams(true);
                                            Toast.makeText(getContext(), "Success..", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(getContext(), "nothing..", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }

                        }
                    });
                }

            }

            @Override
            public void onError(String message) {
                // Any login error shows the same domain-verification toast, whatever the message.
                getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Sorry, your email is not a verified user of this domain", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * While resumed, the new team is selected, the list is reloaded and the selection is posted.
     * While paused, the team is kept in newTeam for onResume, and the last one received wins.
     */
    @Subscribe
    public void whenTeamCreated(CreateTeamEvent createTeamEvent) {
        if (isActive) {
            currentTeamId = createTeamEvent.team.ID;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, createTeamEvent.team));
        } else {
            newTeam = createTeamEvent.team;
        }
    }

    /**
     * While resumed, the selection falls back to the first row, the list is reloaded and the
     * removed team is posted. While paused, -1 is stored for onResume to handle.
     */
    @Subscribe
    public void whenTeamRemoved(DeleteTeamEvent deleteTeamEvent) {
        if (isActive) {
            currentTeamId = 0L;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, deleteTeamEvent.team));
        } else {
            currentTeamId = -1L;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // A removal seen while paused is checked first, so it wins over a pending new team.
        // newTeam is cleared in every case, so a created team is dropped if a removal also
        // happened.
        if (currentTeamId == -1) {
            currentTeamId = 0L;
            loadAllTeams(true);
        } else if (newTeam != null) {
            currentTeamId = newTeam.ID;
            loadAllTeams(true);
            // Applies the new team's locale, as a row click would.
            configLanguage(newTeam);
        }
        newTeam = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The profile callback switches to the UI thread before touching any views, and skips the
        // update when the fragment is detached or ret is not 1.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    host = event;
                    getActivity().runOnUiThread(() -> {
                        userNameView.setText(host.getAccountName());
                        if (!TextUtils.isEmpty(host.Description)) {
                            descriptionView.setText(host.Description);
                        } else {
                            descriptionView.setText(R.string.description_text);
                        }
                        // Draws the avatar from the account id, initials from the first and last
                        // name, and a colour derived from host.ID. It is sized to the head icon's
                        // layout width.
                        FaceLoader.load(getContext(), host.AccountID, Util.getShortName(host.FirstName, host.LastName),
                                Util.getBackgroundColor(host.ID), headIconView.getLayoutParams().width, headIconView);
                    });
                }
            }
        });

        // An ltMenu above 1000 is used as an event id. That event must arrive before the home
        // channel loads so that ltMenuEvent is set when configBottomButtons first falls back to
        // it. If that fetch fails, this path never loads the home channel or the team list.
        if (AppConfiguration.get().ltMenu > 1000L) {
            EventProxy.getInstance().getEvent(AppConfiguration.get().ltMenu, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1 && event != null && getActivity() != null) {
                        ltMenuEvent = event;
                        loadHomeChannel(false);
                    }
                }
            });
        } else {
            loadHomeChannel(false);
        }
    }

    /**
     * Stores the home channel before calling loadAllTeams on the UI thread, because loadAllTeams
     * reads home to build its first row.
     */
    private void loadHomeChannel(boolean force) {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    home = event;
                    getActivity().runOnUiThread(() -> loadAllTeams(force));
                }
            }
        });
    }

    /**
     * Unlike the create and remove handlers, this handler resets and reloads whether or not the
     * fragment is resumed.
     */
    @Subscribe
    public void resetAndLoad(ResetDrawerMenuEvent event){
        currentTeamId = 0L;
        loadAllTeams(true);
    }

    /**
     * For ltMenu above 1000, the key is ltMenu followed by ".20" and the type is 3. Otherwise, the
     * key is PROFILE_ID and the type is ltMenu cast to int. For example, ltMenu 5000 gives key
     * "5000.20" with type 3, and ltMenu 6 gives PROFILE_ID with type 6.
     */
    private void loadAllTeams(boolean force) {
        EventProxy.getInstance().getList((AppConfiguration.get().ltMenu > 1000 ? (AppConfiguration.get().ltMenu + ".20") : AppConfiguration.get().PROFILE_ID.toString()),
                (int) (AppConfiguration.get().ltMenu > 1000L ? 3L:AppConfiguration.get().ltMenu)
                , force, new EventCallback() {
                    @Override

                    public void callback(List<Event> events) {
                        if (ret == 1 && events != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isLoaded = true;
                                    // ltMenu 6 and 8 prepend a placeholder with ID 0, labelled
                                    // with home's ltMenuText or else its DeviceName; the label
                                    // stays unset if home is null. Other ltMenu values prepend
                                    // home itself when it is known.
                                    if (AppConfiguration.get().ltMenu == 6 || AppConfiguration.get().ltMenu == 8) {
                                        Event emptyEvent = new Event();
                                        emptyEvent.ID = 0L;
                                        if (home != null && home.hasTransferInfo("ltMenuText")) {
                                            emptyEvent.DeviceName = home.getTransferInfo("ltMenuText");
                                        } else if (home != null) {
                                            emptyEvent.DeviceName = home.DeviceName;
                                        }
                                        events.add(0, emptyEvent);
                                    } else {
                                        if (home != null) {
                                            events.add(0, home);
                                        }
                                    }
                                    // Only when no team is cached does the first row become the
                                    // selection. In modes 6 and 8 that row is the ID-0
                                    // placeholder, so no locale is applied; otherwise the home
                                    // row's locale is applied.
                                    if (events.size() > 0 && CacheMap.getPreTeamId(getContext()) == 0) {
                                        currentTeamId = events.get(0).ID;
                                        if (currentTeamId != 0) {
                                            configLanguage(events.get(0));
                                        }
                                    }
                                    // Rows are bound first, so the lookup in
                                    // configBottomButtons(Long) searches this new list.
                                    teamListAdapter.setTeams(events);
                                    configBottomButtons(currentTeamId);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Scans the adapter's current list for a row whose ID equals teamId, and a later duplicate
     * overrides an earlier one. With no match it falls back to ltMenuEvent. teamId must not be
     * null because it is unboxed.
     */
    public void configBottomButtons(Long teamId) {
        Event event = ltMenuEvent;
        for (Event team : teamListAdapter.teams) {
            if (team.ID.longValue() == teamId.longValue()) {
                event = team;
            }
        }

        configBottomButtons(event);
    }

    /**
     * For ltMenu 6 and 8, the create/join bar is always shown and the extra buttons are hidden.
     * Otherwise the event's "btText1"/"btText2" decide the extra buttons, and the add and refresh
     * buttons are hidden. In that branch a null event, such as a null ltMenuEvent fallback,
     * hides the extra buttons.
     */
    public void configBottomButtons(Event event) {
        if (AppConfiguration.get().ltMenu == 6) {
            if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                // A non-empty zorroDomain relabels the create entry. Otherwise the label keeps its
                // layout text.
                tvCreateTeam.setText("Join");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            extraButtonLayout.setVisibility(View.GONE);
        } else if (AppConfiguration.get().ltMenu == 8) {
            if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                tvCreateTeam.setText("Domain social network");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            extraButtonLayout.setVisibility(View.GONE);
        } else {
            if (event != null && (event.hasTransferInfo("btText1") || event.hasTransferInfo("btText2"))) {
                bottomLayout.setVisibility(View.VISIBLE);
                extraButtonLayout.setVisibility(View.VISIBLE);
                if (event.hasTransferInfo("btText1")) {
                    extraBtn1.setVisibility(View.VISIBLE);
                    extraBtn1.setText(event.getTransferInfo("btText1"));
                    // The action stored here is what the shared extra-button listener passes to
                    // executeActionCommand, together with the event stored next.
                    extraBtn1.setTag(R.id.tag_action, event.getTransferInfo("btAct1"));
                    extraBtn1.setTag(R.id.tag_event, event);
                } else {
                    extraBtn1.setVisibility(View.GONE);
                }
                if (event.hasTransferInfo("btText2")) {
                    extraBtn2.setVisibility(View.VISIBLE);
                    extraBtn2.setText(event.getTransferInfo("btText2"));
                    extraBtn2.setTag(R.id.tag_action, event.getTransferInfo("btAct2"));
                    extraBtn2.setTag(R.id.tag_event, event);
                } else {
                    extraBtn2.setVisibility(View.GONE);
                }
            } else {
                bottomLayout.setVisibility(View.GONE);
                extraButtonLayout.setVisibility(View.GONE);
            }
            addTeamBtn.setVisibility(View.GONE);
            refreshTeamBtn.setVisibility(View.GONE);
        }

    }


    /**
     * Acts only when the event has an integer "locale". A value of 1 sets language 2, and any
     * other integer sets language 1. The change is saved before SystemUtil applies it, and a
     * missing or non-integer locale leaves the language as it is.
     */
    private void configLanguage(Event event) {
        if (event.hasTransferInfo("locale")) {
            String locale = event.getTransferInfo("locale");
            if (Util.isInteger(locale)) {
                if (Integer.parseInt(locale) == 1) {
                    AppConfiguration.get().language = 2;
                    AppConfiguration.save();
                    SystemUtil.setLanguage(getActivity());
                } else {
                    AppConfiguration.get().language = 1;
                    AppConfiguration.save();
                    SystemUtil.setLanguage(getActivity());

                }
            }
        }
    }

    /**
     * Holds one team row. The event field is replaced on every bindData call, so both listeners
     * act on whichever event was bound last.
     */
    private class TeamHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView flagView;
        Event event;

        public TeamHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            flagView = (ImageView) itemView.findViewById(R.id.flag_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row is redrawn so that only the new selection shows the check. The
                    // ID-0 row posts a null selection and uses ltMenuEvent for the bottom bar,
                    // while other rows apply their locale, post themselves and configure the bar
                    // from their own transfer info.
                    currentTeamId = event.ID;
                    teamListAdapter.notifyDataSetChanged();
                    if (event.ID == 0) {
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, null));
                        configBottomButtons(ltMenuEvent);
                    } else {
                        configLanguage(event);
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, event));
                        configBottomButtons(event);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The ID-0 row offers no dialog, but the long press is still consumed by
                    // returning true.
                    if (event.ID != 0) {
                        new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                                .setTitle("Leave")
                                .setMessage("Do you want to Un-follow " + event.DeviceName + " ? ")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For homeStyle 4 with a zorroDomain, leaving confirms an
                                        // unfollow through UserProxy. Otherwise leaving sends a
                                        // command to the team. Both paths reload the list and
                                        // dismiss the dialog only when ret is 1 and the fragment
                                        // is attached.
                                        if (AppConfiguration.get().homeStyle == 4 && !TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                                            UserProxy.getInstance().confirmFollow(event.ID, false, new BaseCallback() {
                                                @Override
                                                public void callback() {
                                                    if (ret == 1 && getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadAllTeams(true);
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                    }
                                                }
                                            });
                                        } else {
                                            // The command text is ":-" followed by PROFILE_ID; for
                                            // example, PROFILE_ID 42 sends ":-42".
                                            EventProxy.getInstance().command(event.ID, ":-" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
                                                @Override
                                                public void callback() {
                                                    if (ret == 1 && getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadAllTeams(true);
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                    }
                                                }
                                            });
                                        }

                                    }
                                })
                                .setNegativeButton("Cannel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                    return true;
                }
            });
        }

        /**
         * The row label prefers ltMenuText over DeviceName. A row whose ID equals currentTeamId
         * gets the check at once. When currentTeamId is 0 and this row is not ID 0, the home
         * channel is fetched: the row whose ID equals home's ID is checked and that ID is cached
         * as the pre-team id, and any other row is unchecked.
         */
        public void bindData(Event event) {
            this.event = event;
            if (event.hasTransferInfo("ltMenuText")) {
                textView.setText(event.getTransferInfo("ltMenuText"));
            } else {
                textView.setText(event.DeviceName);
            }

            if (currentTeamId.longValue() == event.ID.longValue()) {
                flagView.setImageResource(R.mipmap.storypeoplecheck);
            } else if (currentTeamId.intValue() == 0) {
                EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
                    @Override
                    public void callback(Event ev) {
                        if (ret == 1 && ev != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Compares against the event captured for this bind call, not
                                    // against the holder's current event field.
                                    if (ev.ID.longValue() == event.ID.longValue()) {
                                        flagView.setImageResource(R.mipmap.storypeoplecheck);
                                        CacheMap.setPreTeamId(getContext(), ev.ID);
                                    } else {
                                        flagView.setImageResource(R.mipmap.uncheck);
                                    }
                                }
                            });
                        }
                    }
                });

            } else {
                flagView.setImageResource(R.mipmap.uncheck);
            }
        }
    }

    /**
     * Lists the rows built by loadAllTeams, with the placeholder or home row first.
     */
    private class TeamListAdapter extends RecyclerView.Adapter<TeamHolder> {
        List<Event> teams = new ArrayList<>();

        /**
         * Keeps the caller's list object as its own rather than copying it, then redraws every
         * row.
         */
        public void setTeams(List<Event> teams) {
            this.teams.clear();
            this.teams = teams;
            notifyDataSetChanged();
        }

        public void appendTeam(Event event) {
            teams.add(event);
            notifyDataSetChanged();
        }

        @Override
        public TeamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passes teamListView as the parent only for layout parameters; the RecyclerView
            // attaches the view itself.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.team_item_tile, teamListView, false);
            return new TeamHolder(view);
        }

        @Override
        public void onBindViewHolder(TeamHolder holder, int position) {
            holder.bindData(teams.get(position));
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }
    }
}
