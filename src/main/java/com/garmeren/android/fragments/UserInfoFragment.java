/*
 * Shows a user's profile as a single RecyclerView list: a head row, a story bar or separator,
 * failed and on-chain stories, menu options, personal options and a verify entry. refresh fetches
 * the profile, and loadStories then gets stories by one of three routes. Each route ends in
 * loadOptions for the menu and, when the profile is the signed-in account's own, for the personal
 * options. Every options load passes through loadChatOptionsforPersonage to showList, and the
 * loaded and loadMax counters let showList build the list only after the expected loads have
 * reported. Between onCreate and onDestroy the fragment listens on the app event bus, rebuilding
 * on story events and playing radio streams through MediaPlayer or IjkVideoView on ZorroEvent.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.StoryResendSuccess;
import com.garmeren.android.events.TipFailedEosStoryEvent;
import com.garmeren.android.events.broadcast.RadioStationEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.fragments.helper.UserInfoHeadHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.StyleHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.ChatEosHotHolder;
import com.garmeren.android.view.timeline.CommentEosStoryHolder;
import com.garmeren.android.view.timeline.StoryBarView;
import com.garmeren.android.view.timeline.UserKmenuViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaActivity;
import com.garmeren.module.ibaa.holder.RadioStationHolder;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Implements EventFragment by exposing the loaded profile through getCurrentEvent.
 */
public class UserInfoFragment extends Fragment implements EventFragment {
    /**
     * Account whose profile is shown. newInstance sets it, onCreate restores it from ACCOUNT_ID,
     * and refresh compares it with the signed-in ACCOUNT_ID to choose loadMax.
     */
    public Long accountId;
    /**
     * Filled from the profileMenuId load. Like staticOptions and eosStoryOptions, it is only
     * overwritten on success, so a failed load keeps the previous refresh's entries.
     */
    private List<Entry> moduleOptions;
    /**
     * Personal options from the profileMeId load, with PROFILE_ID items added by
     * loadChatOptionsforPersonage when the profile is the signed-in account's own.
     */
    private List<Entry> staticOptions;
    /**
     * On-chain stories from ChainUtil.getList, placed after the failed stories in showList.
     */
    private List<Entry> eosStoryOptions;
    private ImageView settingImage;
    private RecyclerView listView;
    private RelativeLayout actionLayout;
    private View mContentView;
    /**
     * Set by refresh from a successful profile load. The list builders, the adapter, the click
     * handler and several bus handlers read it, and getCurrentEvent returns it.
     */
    private Event profile;
    private UserInfoActivity.LoadUserCallback loadUserCallback;
    private OptionAdapter listAdapter;
    private UserInfoHeadHelper userInfoHelper;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Number of loadOptions callbacks showList waits for: 2 on the signed-in account's own profile
     * (menu and personal), 1 otherwise.
     */
    int loadMax = 0;
    /**
     * Reset to 0 by refresh and raised once per loadOptions callback, whether or not that load
     * succeeded.
     */
    private int loaded = 0;
    private MediaPlayer player;
    private View errorLayout, errorBtn;
    /**
     * Flag of the last ZorroEvent that reached the playback branches; -1 there selects
     * MediaPlayer, other values the IjkVideoView.
     */
    int flag = 0;
    /**
     * First photo path returned to onActivityResult, handed to the head helper as the new cover.
     */
    private String path;
    /**
     * Passed on to UserInfoHeadHelper when the head row is created.
     */
    private boolean isToBack = false;
    private IjkVideoView mVideoView;

    /**
     * Sets fields directly on the instance, not through an arguments bundle. onSaveInstanceState
     * stores only accountId, so a recreated fragment has no loadUserCallback and isToBack is
     * false.
     */
    public static UserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }

    public static UserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback, boolean isToBack) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        fragment.isToBack = isToBack;
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
        EventBus.getBus().register(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_userinfo, container, false);
        settingImage = (ImageView) mContentView.findViewById(R.id.setting_btn);
        actionLayout = (RelativeLayout) mContentView.findViewById(R.id.action_layout);
        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        mVideoView = (IjkVideoView) mContentView.findViewById(R.id.zorro_videoView);
        // The error button, made visible when refresh gets error "99", logs out locally. The host
        // activity is finished unless it is MainActivity, which stays open.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.logoutLocal(getActivity());
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh reloads with force true; the first load from onViewCreated passes false.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listAdapter = new OptionAdapter();
        listView.setAdapter(listAdapter);
        settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_MORE);
            }
        });
        // Style 302 shows the action bar and puts the content card below it with 10dp side and
        // bottom margins and a 16dp radius. The padding of 16 on the content layout is raw pixels,
        // not converted with dip2px. The same style drops separators in showList and adds margins
        // to option rows.
        if (AppConfiguration.get().homeStyle == 302) {
            actionLayout.setVisibility(View.VISIBLE);
            int padding = Util.dip2px(getActivity(), 10);
            CardView cardLayout = mContentView.findViewById(R.id.card_layout);
            cardLayout.setRadius(Util.dip2px(getActivity(), 16));
            cardLayout.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70_1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(padding, 0, padding, padding);
            params.addRule(RelativeLayout.BELOW, R.id.action_layout);
            cardLayout.setLayoutParams(params);
            View contantLayout = mContentView.findViewById(R.id.contant_layout);
            contantLayout.setPadding(0, 16, 0, 16);
            contantLayout.setBackgroundResource(R.drawable.rounder_corners_rectangle_write_70);
        } else {
            mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));
        }
        return mContentView;
    }

    /**
     * putLong unboxes accountId, so it must be non-null whenever state is saved.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("ACCOUNT_ID", accountId);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresh(false);
    }

    /**
     * Starts a full reload: profile, then stories, then options, ending in showList. loadMax
     * depends on whether accountId is the signed-in account. Example: viewing your own account
     * gives loadMax 2, so the list is built only after both the menu and personal loads have
     * counted.
     */
    public void refresh(final boolean force) {
        loaded = 0;
        if (accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            loadMax = 2;
        } else {
            loadMax = 1;
        }
        UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
            @Override
            public void callback(Event event) {
                // On success it stores the profile, starts the story load and reports the profile
                // to loadUserCallback if one was given. Error "99" swaps the list for the error
                // layout. Any other failure only stops the spinner and leaves the current list.
                // View changes go through runOnUiThread and are skipped while no activity is
                // attached.
                if (ret == 1 && event != null) {
                    profile = event;
                    loadStories(force);
                    if (loadUserCallback != null) {
                        loadUserCallback.callback(profile);
                    }
                } else if ("99".equals(error)) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes the first route that applies: the profileStoryId command, then the on-chain contract
     * list, then none. Every route that runs to its end calls loadOptions for the menu and, on the
     * signed-in account's own profile, for the personal options.
     */
    private void loadStories(final boolean force) {
        // Stories go into the adapter only when ret is 1. The options load runs either way, so a
        // failed story load does not stop the list from being built.
        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@" + accountId, null, null, force, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        listAdapter.setStories(chats);
                    }
                    loadOptions(AppConfiguration.get().profileMenuId, force);
                    if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                        loadOptions(AppConfiguration.get().profileMeId, force);
                    }
                }
            });
        } else if(!TextUtils.isEmpty(AppConfiguration.get().profileContractId) && AppConfiguration.get().freeClaimType != 100) {
            // On-chain route, taken when profileContractId is set and freeClaimType is not 100. If
            // no activity is attached it returns before any options load, so loaded never reaches
            // loadMax and this refresh leaves the list as it was.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The single uid is profile.Info unless Info is empty or a number (per
                    // Util.isLong), in which case LastName is used. Example: Info "alice" gives
                    // ["alice"]; Info "12345" gives [LastName].
                    JSONArray uidsArray = new JSONArray();
                    uidsArray.put(TextUtils.isEmpty(profile.Info) || Util.isLong(profile.Info) ? profile.LastName : profile.Info);
                    // Reads the signing key stored per app under the signed-in ACCOUNT_ID,
                    // defaulting to an empty string.
                    String keyItems = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // A profile Radius of 0 is sent as 7, the same default whenStoryFailed uses.
                    ChainUtil.getList(AppConfiguration.get().EOS_ACCOUNT_NAME, uidsArray.toString(), keyItems,
                            AppConfiguration.get().profileContractId, profile.StartUp,
                            profile.Radius == 0 ? 7 : profile.Radius, 0, "", force, "60", "0", 999,
                            new ChainListCallback() {
                                @Override
                                public void callback(boolean result, List<Chat> chats) {
                                    // eosStoryOptions is replaced only when the chain call
                                    // succeeds; on failure the previous list stays in place.
                                    if (result) {
                                        eosStoryOptions = new ArrayList<>();
                                        eosStoryOptions.addAll(chats);
                                    }
                                    loadOptions(AppConfiguration.get().profileMenuId, force);
                                    if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                        loadOptions(AppConfiguration.get().profileMeId, force);
                                    }
                                }
                            });
                }
            });
        } else {
            // Neither story source is configured, so it goes straight to the options loads.
            loadOptions(AppConfiguration.get().profileMenuId, force);
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                loadOptions(AppConfiguration.get().profileMeId, force);
            }
        }
    }

    /**
     * HeadObject, BlankObject and StoryObject are marker entries. getItemViewType maps them to
     * view types 0, 1 and 2 respectively.
     */
    private class HeadObject extends ExtraObject {
    }

    private class BlankObject extends ExtraObject {
    }

    private class StoryObject extends ExtraObject {
    }

    /**
     * Runs the ":" command for one options event. The callback counts toward loaded even on
     * failure, so one failed load cannot keep showList waiting. It stores getAll() in
     * moduleOptions or staticOptions by matching eventId against profileMenuId or profileMeId.
     */
    private void loadOptions(final Long eventId, boolean force) {
        EventProxy.getInstance().command(eventId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                loaded++;
                if (ret == 1) {
                    if (eventId.longValue() == AppConfiguration.get().profileMenuId.longValue()) {
                        moduleOptions = getAll();
                    } else if (eventId.longValue() == AppConfiguration.get().profileMeId.longValue()) {
                        staticOptions = getAll();
                    }
                }

                // Each options chain continues through the PROFILE_ID load and ends in showList.
                loadChatOptionsforPersonage(eventId);
            }
        });
    }

    /**
     * Always forced. Its results are added to staticOptions only when the chain began with the
     * profileMeId load and the profile is the signed-in account's own; the menu chain just passes
     * through to showList.
     */
    private void loadChatOptionsforPersonage(final Long eventId) {
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && eventId.longValue() == AppConfiguration.get().profileMeId.longValue()
                        && profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    if (staticOptions == null) {
                        staticOptions = getAll();
                    } else {
                        staticOptions.addAll(getAll());
                    }
                }

                showList();
            }
        });
    }

    /**
     * Builds the rows in a fixed order: head; story bar, or a separator when there are no stories;
     * failed stories; on-chain stories; menu options plus separator; personal options plus
     * separator; verify entry plus separator. Style 302 omits every separator. Example: no
     * stories, three menu options, no personal options, style not 302 gives [Head, Blank, m1, m2,
     * m3, Blank], six rows.
     */
    private void showList() {
        // Every options chain calls this method. Only a call made when loaded equals loadMax
        // builds the list; earlier calls do nothing.
        if (loaded == loadMax) {
            final List<Entry> allList = new ArrayList<>();
            allList.add(new HeadObject());
            if (listAdapter.stories != null && listAdapter.stories.size() > 0) {
                allList.add(new StoryObject());
            } else {
                if (AppConfiguration.get().homeStyle != 302) {
                    allList.add(new BlankObject());
                }
            }
            if (listAdapter.failedStories != null && listAdapter.failedStories.size() > 0) {
                allList.addAll(listAdapter.failedStories);
            }

            if (eosStoryOptions != null && eosStoryOptions.size() > 0) {
                allList.addAll(eosStoryOptions);
            }

            if (moduleOptions != null && moduleOptions.size() > 0) {
                allList.addAll(moduleOptions);
                if (AppConfiguration.get().homeStyle != 302) {
                    allList.add(new BlankObject());
                }
            }
            if (staticOptions != null && staticOptions.size() > 0) {
                allList.addAll(staticOptions);
                if (AppConfiguration.get().homeStyle != 302) {
                    allList.add(new BlankObject());
                }
            }

            // The verify row is a synthetic Event with ID verifyId and a title from resources. It
            // is added only on the signed-in account's own profile when verifyId is positive, and
            // the row click handler recognises it by that ID.
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0) {
                Event event = new Event();
                event.ID = AppConfiguration.get().verifyId;
                event.DeviceName = getResources().getString(R.string.verify);
                allList.add(event);
                if (AppConfiguration.get().homeStyle != 302) {
                    allList.add(new BlankObject());
                }
            }

            // The adapter is replaced on the UI thread, together with stopping the spinner, and
            // only while an activity is attached.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
                        if(listAdapter != null) listAdapter.setData(allList);
                    }
                });
            }
        }
    }

    /**
     * Null until the first successful profile load.
     */
    @Override
    public Event getCurrentEvent() {
        return profile;
    }

    @Subscribe
    public void whenHeadIconChanged(final ChangedHeadIconEvent event) {
        if (userInfoHelper != null) userInfoHelper.refreshHeadIcon();
    }

    /**
     * Pops the host activity's fragment back stack.
     */
    @Subscribe
    public void ForBackToHomePager(final BackToHomePager pager){
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void whenStoryCreated(final StoryCreateEvent event) {
        refresh(true);
    }

    /**
     * The failed entry is removed before the forced refresh, so the rebuilt list no longer shows
     * it. List.remove matches it by equals.
     */
    @Subscribe
    public void whenResendStorySuccess(final StoryResendSuccess event) {
        listAdapter.removeFailedItem(event.chat);
        refresh(true);
    }

    /**
     * Acts only when hosted by MainActivity. It turns the failure into a placeholder Chat of Type
     * 404: URLs ending in jpg or m4a go to FileUrl, any other URL to PageUrl. It then adds the
     * Chat to the adapter's failed list and rebuilds.
     */
    @Subscribe
    public void whenStoryFailed(final TipFailedEosStoryEvent event) {
        if (getActivity() instanceof MainActivity) {
            Chat story = new Chat();
            story.m_FirstName = event.accountName;
            // getItemViewType gives on-chain layouts only to Chats with an onChain extra and
            // Radius 7. Example: profile Radius 0 gives 7 and an on-chain row; profile Radius 3
            // gives 3, so the row falls through to the later type checks.
            story.Radius = profile.Radius == 0 ? 7 : profile.Radius;

            if (!TextUtils.isEmpty(event.url)) {
                if (event.url.endsWith("jpg") || event.url.endsWith("m4a")) {
                    story.FileUrl = event.url;
                } else {
                    story.PageUrl = event.url;
                }
            }
            story.ExtraInfo = "#onChain=" + event.onChain;
            story.Message = event.message;
            story.Type = 404;
            listAdapter.setFailedEosStories(story);
            refresh(false);
        }
    }

    /**
     * Handles play and stop requests for radio items. Stop requests, and requests aimed elsewhere,
     * reset play state and post a not-playing RadioStationEvent. Otherwise flag -1 plays ev.url on
     * the shared MediaPlayer, and any other flag plays it on the IjkVideoView and sends a
     * broadcast.
     */
    @Subscribe
    public void playzorrolive(final ZorroEvent ev) {
        // Stop branch: taken when followID is 0, or when it differs from this profile's ID while
        // flag is -1. It clears the state of Type 14 Chats and redraws. For followID 0 it also
        // clears the global isPlayingID.
        if ((ev.followID != profile.ID && ev.flag == -1) || ev.followID == 0) {
            // Skipped if staticOptions is still null because the profileMeId load never ran or
            // failed.
            for (int i = 0; staticOptions != null && i < staticOptions.size(); i++) {
                if (staticOptions.get(i) instanceof Chat) {
                    if (((Chat) staticOptions.get(i)).Type == 14) {
                        ((Chat) staticOptions.get(i)).state = 0;
                    }
                }
            }
            if (0 == ev.followID) {
                AppConfiguration.get().isPlayingID = 0L;
            }
            listAdapter.notifyDataSetChanged();
            if(player != null) {
                if (player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
            }
            EventBus.getBus().post(new RadioStationEvent(false, ev.followID));
            return;
        }
        // Recorded only for events that reach a playback branch; events handled by the stop branch
        // above leave it as it was.
        flag = ev.flag;
        if (ev.flag == -1) {
            if (player == null) {
                player = new MediaPlayer();
            }
            // Any stream already playing is stopped and reset before the new request is handled.
            if (player.isPlaying()) {
                player.stop();
                player.reset();
            }
            if (ev.isPlay) {
                try {
                    // reset returns the player to the idle state, which MediaPlayer requires
                    // before setDataSource. prepareAsync does not block, so start and the playing
                    // RadioStationEvent wait for onPrepared.
                    player.reset();
                    player.setDataSource(ev.url);
                    player.prepareAsync();
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            player.start();
                            EventBus.getBus().post(new RadioStationEvent(true, ev.followID));
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // A pause request for this item stops and resets the player and reports not
                // playing.
                player.stop();
                player.reset();
                EventBus.getBus().post(new RadioStationEvent(false, ev.followID));
            }
            if(player != null) {
                // When a stream ends naturally, the listener clears isPlayingID, redraws the rows,
                // resets the player and reports not playing for that followID.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppConfiguration.get().isPlayingID = 0L;
                        listAdapter.notifyDataSetChanged();
                        player.stop();
                        player.reset();
                        EventBus.getBus().post(new RadioStationEvent(false, ev.followID));
                    }
                });
            }
        } else {
            // Any current video playback is stopped and released before the new path is loaded.
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
                mVideoView.release(true);
            }
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            mVideoView.setVideoPath(ev.url);
            // Returning true marks the error as handled, so the view does not go on to its own
            // error handling.
            mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    return true;
                }
            });
            // Broadcast with action "sendBroad". FLAG_INCLUDE_STOPPED_PACKAGES lets it reach apps
            // in the stopped state too. Its "name" extra is the stream URL when playing and the
            // literal "name" when stopping.
            Intent intent = new Intent();
            intent.setAction("sendBroad");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if (ev.isPlay) {
                // URLs containing ".mp3" use the Android player backend; all others use the ijk
                // backend.
                if (ev.url.contains(".mp3")) {
                    mVideoView.setAndroidPlayer();
                } else {
                    mVideoView.setIjkPlayer();
                }
                mVideoView.start();
                intent.putExtra("name", ev.url);
            } else { //停止
                mVideoView.stopPlayback();
                mVideoView.release(true);
                intent.putExtra("name", "name");
            }
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * entries drives the rows and is replaced as a whole by setData. stories feeds the story bar.
     * failedStories collects failed chain stories until a resend success removes them, and it
     * survives refreshes because showList re-adds it each time.
     */
    public class OptionAdapter extends RecyclerView.Adapter {
        public List<Entry> entries = new ArrayList<>();
        public List<Chat> stories = new ArrayList<>();
        public List<Chat> failedStories = new ArrayList<>();

        /**
         * Keeps the given reference, which may be null; showList checks for null and empty before
         * using it.
         */
        public void setStories(List<Chat> chats) {
            this.stories = chats;
        }

        public void setFailedEosStories(Chat chat) {
            failedStories.add(chat);
        }

        public void removeFailedItem(Chat chat) {
            failedStories.remove(chat);
        }

        /**
         * Copies into the adapter's own list and redraws every row.
         */
        public void setData(List<Entry> entries) {
            this.entries.clear();
            this.entries.addAll(entries);
            notifyDataSetChanged();
        }

        /**
         * Each new head row replaces the userInfoHelper field, which onBindViewHolder and
         * OptionHolder.bindData then use. Type 12 binds the current profile at creation.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View headView = LayoutInflater.from(getContext()).inflate(R.layout.user_info_head, listView, false);
                if (isToBack){
                    userInfoHelper = new UserInfoHeadHelper(getActivity(),headView,isToBack);
                }else {
                    userInfoHelper = new UserInfoHeadHelper(getActivity(),headView);
                }
                userInfoHelper.initView();
                return new HeadHolder(headView);
            }
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.seperator, listView, false);
                return new BlankHolder(view);
            }
            // The story bar gets the stories when it is created; onBindViewHolder sets them again,
            // so a reused bar shows the current list.
            if (viewType == 2) {
                StoryBarView barView = new StoryBarView(getActivity());
                barView.getContentView();
                barView.setStyle(3);
                barView.setData(stories);
                StoryHolder holder = new StoryHolder(barView.getContentView());
                holder.setBarView(barView);
                return holder;
            }
            if (viewType == 5) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_radiostation_ui, parent, false);
                // Every radio row shares radioStationIDList and this adapter.
                BaseViewHolder<Chat> holder = new RadioStationHolder(view, radioStationIDList, getActivity());
                holder.setActivity(getActivity());
                holder.setAdapter(listAdapter);
                return holder;
            }

            if (viewType == 6) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.chat_tile_eos_hot, parent, false);
                BaseViewHolder<Chat> chatHolder = new ChatEosHotHolder(view);
                chatHolder.setActivity(getActivity());
                return chatHolder;
            }
            if (viewType == 12) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_userkmenu_ui, parent, false);
                UserKmenuViewHolder holder = new UserKmenuViewHolder(view, profile, getActivity());
                return holder;
            }
            if (viewType == 7) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.comment_eos_story_item, parent, false);
                BaseViewHolder<Chat> chatHolder = new CommentEosStoryHolder(view);
                chatHolder.setActivity(getActivity());
                return chatHolder;
            }
            // Type 3, and any type not handled above, uses the option menu row.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.profile_option_menu, listView, false);
            return new OptionHolder(view);
        }

        /**
         * Position 0 is always the head and is bound from profile through userInfoHelper. Position
         * 1 binds the kMenu row when that rule applies, but does not return there.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                userInfoHelper.bindData(profile);
                return;
            } else if (position == 1 && profile.hasTransferInfo("kMenu") && AppConfiguration.get().APP.equals("cloudradio")) {
                ((UserKmenuViewHolder) holder).bindData(profile);
            }
            if (holder instanceof StoryHolder) {
                ((StoryHolder) holder).barView.setData(stories);
                return;
            }
            // Each holder type casts the entry its own way: OptionHolder to Event, the Chat
            // holders to Chat. The view type chosen in getItemViewType therefore decides which
            // cast runs.
            Entry entry = entries.get(position);
            if (holder instanceof UserInfoFragment.OptionHolder) {
                ((UserInfoFragment.OptionHolder) holder).bindData((Event) entry);
            }

            if (holder instanceof ChatEosHotHolder) {
                // On-chain tiles are given the full screen width before binding.
                int screenWidth = SystemUtil.getScreenWidth(getActivity());
                ChatEosHotHolder eosHotHolder = (ChatEosHotHolder) holder;
                eosHotHolder.setTileWidth(screenWidth);
                eosHotHolder.bindData((Chat) entry);
            }
            if (holder instanceof CommentEosStoryHolder) {
                int screenWidth = SystemUtil.getScreenWidth(getActivity());
                CommentEosStoryHolder eosStoryHolder = (CommentEosStoryHolder) holder;
                eosStoryHolder.setTileWidth(screenWidth);
                eosStoryHolder.bindData((Chat) entry);
            }

            if (holder instanceof RadioStationHolder) {
                ((RadioStationHolder) holder).bindData((Chat) entry);
            }
        }

        public int getItemCount() {
            return entries.size();
        }

        /**
         * The order of checks matters. The head comes first. The position-1 kMenu rule, for the
         * "cloudradio" app and a profile with kMenu transfer info, comes before the separator and
         * story checks, so it takes over whatever row sits at position 1.
         */
        public int getItemViewType(int position) {
            Entry entry = entries.get(position);
            if (entry instanceof HeadObject) {
                return 0;
            }
            if (position == 1 && profile.hasTransferInfo("kMenu") && AppConfiguration.get().APP.equals("cloudradio")) {
                return 12;
            }
            if (entry instanceof BlankObject) {
                return 1;
            }
            if (entry instanceof StoryObject) {
                return 2;
            }

            // On-chain Chats with Radius 7 get type 7 only when both Address and Message are
            // non-empty; otherwise they get type 6. Example: Address set, Message empty gives 6;
            // no Address at all also gives 6.
            if (entry instanceof Chat) {
                if (((Chat) entry).hasExtraInfo("onChain") && ((Chat) entry).Radius == 7) {
                    if (!TextUtils.isEmpty(((Chat) entry).Address)) {
                        if (TextUtils.isEmpty(((Chat) entry).Message)) {
                            return 6;
                        } else {
                            return 7;
                        }
                    }
                    return 6;
                }
            }

            // Type 14 Chats in the "cloudradio" app become radio rows. Every remaining entry falls
            // back to type 3, the option row.
            if (entry instanceof Chat && ((Chat) entry).Type == 14 && AppConfiguration.get().APP.equals("cloudradio")) {
                return 5;
            }
            return 3;
        }

    }

    /**
     * Option row. option keeps the bound Event so clickListener can route by its ID, Rank and
     * StartUp.
     */
    public class OptionHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView countView;
        public ImageView iconView;
        public ImageView currencyView;
        public CardView card;
        private Event option;

        OptionHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            countView = (TextView) itemView.findViewById(R.id.count_view);
            card = itemView.findViewById(R.id.card_user_info);
            currencyView = (ImageView) itemView.findViewById(R.id.currency_view);

            // clickListener is a field initializer, and those run before this constructor body, so
            // it is already set here.
            itemView.setOnClickListener(clickListener);

            // Under style 302 the row gets 8dp margins (4dp at the bottom) and an 8dp card radius.
            if (AppConfiguration.get().homeStyle == 302) {
                int padding = Util.dip2px(getActivity(), 8);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding, padding, padding, padding / 2);
                itemView.setLayoutParams(params);
                card.setRadius(Util.dip2px(getActivity(), 8));
            }
        }

        /**
         * First passes the row to userInfoHelper.bindData1. StyleHelper then decides the icon: a
         * negative iconRes means use HostPhotoUrl signed through TransferMgr, otherwise the local
         * resource.
         */
        public void bindData(Event info) {
            option = info;
            userInfoHelper.bindData1(info);
            StyleHelper styleHelper = StyleHelper.getStyle(info, profile);
            if (styleHelper.iconRes < 0) {
                bindData(TransferMgr.signUrl(info.HostPhotoUrl), info.DeviceName, styleHelper.count, styleHelper.isAction, styleHelper.secondIconRes);
            } else {
                bindData(styleHelper.iconRes, info.DeviceName, styleHelper.count, styleHelper.isAction, styleHelper.secondIconRes);
            }
        }

        private void bindData(String photoUrl, String title, Integer nums, boolean isAction, int currencyIcon) {
            // With an empty URL the icon view is left as it is.
            if (!TextUtils.isEmpty(photoUrl)) {
                // Loads the photo at the icon's layout size, center-cropped, and shows the askme
                // image if loading fails.
                Picasso.with(getContext()).load(photoUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).centerCrop().error(R.mipmap.askme).into(iconView);
            }
            bindData(title, nums, isAction, currencyIcon);
        }

        private void bindData(int iconRes, String title, Integer nums, boolean isAction, int currencyIcon) {
            iconView.setImageResource(iconRes);
            bindData(title, nums, isAction, currencyIcon);
        }

        private void bindData(String title, Integer nums, boolean isAction, int currencyIcon) {
            titleView.setText(title);
            // The count is shown only when non-null, and the currency icon only for a positive
            // resource id.
            if (nums != null) {
                countView.setText("" + nums);
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
            }

            if (currencyIcon > 0) {
                currencyView.setImageResource(currencyIcon);
                currencyView.setVisibility(View.VISIBLE);
            } else {
                currencyView.setVisibility(View.GONE);
            }
        }

        /**
         * Routes by the first rule that matches: fixed option IDs 16, 19 and 18, then the verify
         * ID, then virtual options by Rank, then StartUp values, and finally the generic timeline.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (option.ID == 16) {
                    AmaActivity.goActivity(getContext(), 16L, profile.AccountID);
                    return;
                }

                if (option.ID == 19) {
                    PaymentActivity.goPay(getContext());
                    return;
                }

                if (option.ID == 18) {
                    // Builds the query from UDID and GID and signs it with CodeUtil against
                    // protocol + webDomain + "/trans".
                    String path = "udid=" + AppConfiguration.get().UDID + "&gid=" + AppConfiguration.get().GID;
                    String url = AppConfiguration.get().getProtocol()+AppConfiguration.get().webDomain+"/trans";
                    String signUrl = CodeUtil.getSigatureUrl(url,path);
                    BrowserActivity.goActivity(getContext(), getString(R.string.income), signUrl);
                    return;
                }

                if (AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId.longValue() == option.ID.longValue()) {
                    VerifyCenterActivity.goCenter(getContext());
                    return;
                }

                if (option.isVirtual()) {
                    if (option.Rank == 70) {
                        // On your own account, opens UserInfoActivity for the profile. Otherwise
                        // it fetches a forced list for accountId with 7 and opens the first result
                        // in the cupid profile container; nothing opens if the list is empty or
                        // the call fails.
                        if (accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                            UserInfoActivity.goActivity(getActivity(), profile.AccountID, false);
                        } else {
                            EventProxy.getInstance().getList(accountId+"", 7, true, new EventCallback() {
                                @Override
                                public void callback(List<Event> events) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1 && events.size() > 0) {
                                                ContainerActivity.go(getActivity(), ContainerActivity.FRAGMENT_OTHERS_CUPID_PROFILE, events.get(0).getId(),events.get(0).getAccountName());
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    } else if (option.Rank == 37) {
                        // Shows DeviceName and Description in a dialog. Outside touches do not
                        // close it; only the cancel text dismisses it.
                        final View extraDetailInfo = LayoutInflater.from(getActivity()).inflate(R.layout.detail_extra_info, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
                        TextView titleTv = extraDetailInfo.findViewById(R.id.text_title);
                        TextView detailTv = extraDetailInfo.findViewById(R.id.text_detail);
                        titleTv.setText(option.DeviceName);
                        detailTv.setText(option.Description);
                        builder.setView(extraDetailInfo);
                        builder.create();
                        final AlertDialog dialog = builder.show();
                        dialog.setCanceledOnTouchOutside(false);
                        extraDetailInfo.findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        ActivityHelper.goEvent(getActivity(), option);
                    }
                } else if (option.StartUp == 78 || option.StartUp == 79|| option.StartUp == 81|| option.StartUp == 14) {
                    EventTimelineActivity.goActivity(getActivity(), option.ID, option.DeviceName, ":");
                } else {
                    // The command prefix is the iCMD transfer info, or ":@" if there is none,
                    // followed by the profile's AccountID unless it is your own. Example: viewing
                    // account 42 from another account without iCMD gives ":@42"; your own profile
                    // gives ":@".
                    String cmdPrefix = option.hasTransferInfo("iCMD") ? option.getTransferInfo("iCMD") : ":@";
                    EventTimelineActivity.goActivity(getActivity(), option.ID, option.DeviceName, cmdPrefix + (AppConfiguration.get().ACCOUNT_ID.longValue() == profile.AccountID.longValue() ? "" : profile.AccountID));
                }
            }
        };
    }

    public class BlankHolder extends RecyclerView.ViewHolder {

        public BlankHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeadHolder extends RecyclerView.ViewHolder {

        public HeadHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the StoryBarView so onBindViewHolder can push new stories into it.
     */
    public class StoryHolder extends RecyclerView.ViewHolder {
        private StoryBarView barView;

        public StoryHolder(View itemView) {
            super(itemView);
        }

        public void setBarView(StoryBarView barView) {
            this.barView = barView;
        }
    }

    /**
     * One list shared by every RadioStationHolder the adapter creates.
     */
    public List<Long> radioStationIDList = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 30 with RESULT_OK, the first returned photo becomes the new cover through
        // the head helper, followed by a forced refresh. An empty photo array changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 30) {
            String[] backgrounds = data.getStringArrayExtra("photos");
            if (backgrounds.length > 0) {
                path = backgrounds[0];
                userInfoHelper.uploadNewCover(path);
                refresh(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ends the bus registration made in onCreate.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
