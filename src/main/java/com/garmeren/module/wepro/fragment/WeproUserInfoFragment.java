/*
 * Shows one account's profile as a vertical list: a header, a story bar or a blank separator, the
 * profile's option entries sorted by PhotoID, and an extra verify row on the user's own profile.
 * Every load runs as a chain of callbacks: refresh fetches the profile, loadStories may fetch
 * stories, and loadOptions fetches and filters the options before showList rebuilds the adapter
 * rows. The three steps share the fields profile, moduleOptions, the adapter's stories, and the
 * loaded/loadMax counters. Bus events, pull-to-refresh and a returned cover photo all re-enter
 * through refresh(true), which restarts the chain.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChangedHeadIconEvent;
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
import com.garmeren.android.view.timeline.StoryBarView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.holder.WeproProfileBioHolder;
import com.garmeren.module.wepro.holder.WeproProfileInterestHolder;
import com.garmeren.module.wepro.holder.WeproProfileLinkHolder;
import com.garmeren.module.wepro.holder.WeproProfileMeetHolder;
import com.garmeren.module.wepro.holder.WeproProfileNormalHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Create instances through newInstance so that accountId and the load callback are set before
 * onCreate runs.
 */
public class WeproUserInfoFragment extends Fragment {
    /**
     * Account whose profile is shown. It is saved to and restored from the state bundle under
     * "ACCOUNT_ID", so it must be non-null when onSaveInstanceState unboxes it.
     */
    public Long accountId;
    private UserInfoActivity.LoadUserCallback loadUserCallback;
    private View errorLayout;
    private View errorBtn;
    private RecyclerView listView;
    private OptionAdapter listAdapter;
    /**
     * Profile event from the last successful getProfile call. loadStories, loadOptions and the
     * header binding read it, so it must be set before any of them runs.
     */
    private Event profile;
    /**
     * Assigned only when the adapter creates the header view holder (view type 0). The bus
     * handlers and onActivityResult use that same instance.
     */
    private UserInfoHeadHelper userInfoHelper;
    private View mContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Option entries of the current profile, already filtered and sorted. They are cleared only
     * after a successful options load, so a failed load leaves the previous entries to be shown
     * again.
     */
    private List<Entry> moduleOptions = new ArrayList<Entry>();
    private String path;

    /**
     * loadMax is the number of loadOptions callbacks that must arrive before showList builds rows,
     * and loaded counts them. refresh resets loaded to 0.
     */
    int loadMax = 0;
    private int loaded = 0;
    /**
     * Chooses which UserInfoHeadHelper constructor builds the header. Only the three-argument
     * newInstance sets it.
     */
    private boolean isToBack = false;

    /**
     * Sets fields directly rather than through arguments, so after the system recreates the
     * fragment only accountId comes back from the saved state. The callback is null and isToBack
     * is false.
     */
    public static WeproUserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }

    /**
     * Same as the two-argument factory, but it also passes isToBack on to the header helper.
     */
    public static WeproUserInfoFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback loadUserCallback, boolean isToBack) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.accountId = accountId;
        fragment.loadUserCallback = loadUserCallback;
        fragment.isToBack = isToBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment takes the account id from the saved state and replaces any value
        // set by newInstance.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ACCOUNT_ID")) {
                accountId = savedInstanceState.getLong("ACCOUNT_ID");
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_userinfo, container, false);

        mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));

        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        // The error button logs out locally and then finishes the host activity, unless that
        // activity is MainActivity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ActivityHelper.logoutLocal(getActivity());
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        // Pulling down forces a reload of the profile, stories and options.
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

        // Registered on every view creation and unregistered in onDestroyView, so a view made
        // again registers anew.
        EventBus.getBus().register(this);
        return mContentView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Unboxes accountId, so this must only run after accountId has been set.
        outState.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The first load is not forced. Later reloads from pull-down, bus events and the photo
        // result pass true.
        refresh(false);
    }

    /**
     * Starts the load chain. force is passed unchanged to getProfile and to both command requests
     * that follow. Rows appear only when showList finds loaded equal to loadMax.
     */
    public void refresh(final boolean force) {
        loaded = 0;
        // Only loadOptions increments loaded, once per refresh, on the own profile as on any
        // other, so showList waits for that one load either way.
        if (accountId == AppConfiguration.get().ACCOUNT_ID) {
            loadMax = 1;
        } else {
            loadMax = 1;
        }
        // ret, error, chats and getAll() used in these callbacks come from the callback classes.
        // Here, ret == 1 is treated as success.
        UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
            @Override
            public void callback(Event event) {
                // On success the profile is stored first, because loadStories and loadUserCallback
                // both need it. The callback is reported before stories and options finish.
                if (ret == 1 && event != null) {
                    profile = event;

                    loadStories(force);

                    if (loadUserCallback != null) {
                        loadUserCallback.callback(profile);
                    }
                } else if ("99".equals(error)) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                            }
                        });

                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Stories load before options, so showList sees the new stories. If profileStoryId is null or
     * not above 0, for example null, the code skips straight to loadOptions and the previous story
     * list stays in the adapter.
     */
    private void loadStories(final boolean force) {
        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            EventProxy.getInstance()
                    .command(AppConfiguration.get().profileStoryId, ":@" + accountId, null, null, force,
                            new CommandCallback() {
                                @Override
                                public void callback() {
                                    // A failed story request keeps the earlier stories but still
                                    // continues to loadOptions, so the list is rebuilt either way.
                                    if (ret == 1) {
                                        listAdapter.setStories(chats);
                                    }
                                    loadOptions(profile.getId(), force);
                                }
                            });
        } else {
            loadOptions(profile.getId(), force);
        }
    }

    /**
     * Requests the entries under the profile event's id. It counts the callback whether or not it
     * succeeds, so showList always gets a chance to run.
     */
    private void loadOptions(Long eventId, final boolean force) {
        EventProxy.getInstance().command(eventId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                loaded += 1;
                if (ret == 1) {
                    List<Entry> optionList = getAll();
                    // Keeps only entries whose Type is 82. Every entry is cast to Chat for that
                    // check.
                    moduleOptions.clear();
                    for (int i = 0; i < optionList.size(); i++) {
                        if (((Chat) optionList.get(i)).Type == 82) {
                            moduleOptions.add(optionList.get(i));
                        }
                    }
                    if (moduleOptions.size() > 0) {
                        // 排序
                        Collections.sort(moduleOptions, new Comparator<Entry>() {
                            @Override
                            public int compare(Entry lhs, Entry rhs) {
                                // Orders the options by ascending PhotoID. For example, PhotoIDs
                                // 8, 1, 2 become 1, 2, 8, which shows interest, then bio, then
                                // links.
                                if (((Chat) lhs).PhotoID.longValue() > ((Chat) rhs).PhotoID.longValue()) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            }
                        });
                    }
                }

                showList();
            }
        });
    }

    /**
     * Rebuilds every row from scratch. The header and story-or-blank rows always come first, and a
     * blank follows the options only when there are some. For example, an own profile with
     * stories, three options and a verifyId gives Head, Story, three options, Blank, verify,
     * Blank: eight rows. Another user's profile with no stories and no options gives Head and
     * Blank: two rows.
     */
    private void showList() {
        // Rows are built only once the expected number of option loads has arrived.
        if (loaded == loadMax) {
            final List<Entry> allList = new ArrayList<>();
            allList.add(new HeadObject());
            if (listAdapter.stories != null && listAdapter.stories.size() > 0) {
                allList.add(new StoryObject());
            } else {
                allList.add(new BlankObject());
            }
            if (moduleOptions != null && moduleOptions.size() > 0) {
                allList.addAll(moduleOptions);
                allList.add(new BlankObject());
            }
            // The verify entry is a synthetic Event carrying only ID and DeviceName. It is not a
            // Chat, so it falls to NORMAL_TYPE, and onBindViewHolder does not bind it as a Chat.
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                    && AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0) {
                Event verifyEvent = new Event();
                verifyEvent.ID = AppConfiguration.get().verifyId;
                verifyEvent.DeviceName = getResources().getString(R.string.verify);
                allList.add(verifyEvent);
                allList.add(new BlankObject());
            }

            // If the fragment is no longer attached, the built rows are dropped and the spinner is
            // left as it is.
            if (getActivity() != null) {

                // View changes are posted with runOnUiThread, because the code does not assume
                // this callback runs on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        if (listAdapter != null) {
                            listAdapter.setData(allList);
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes the header icon through the helper created for the header row.
     */
    @Subscribe
    public void whenHeadIconChanged(final ChangedHeadIconEvent e) {
        userInfoHelper.refreshHeadIcon();
    }

    /**
     * Pops the host activity's fragment back stack.
     */
    @Subscribe
    public void ForBackToHomePager(BackToHomePager e) {
        getActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * Creating a story forces a full reload so that the story bar picks it up.
     */
    @Subscribe
    public void whenStoryCreated(final StoryCreateEvent e) {
        refresh(true);
    }

    /**
     * Maps each Entry to a row. Marker objects give types 0 (head), 1 (blank) and 2 (story), and
     * Chat options get a type from their PhotoID.
     */
    private class OptionAdapter extends RecyclerView.Adapter {
        /**
         * Row types for Chat options. The values 3 to 7 must not collide with the marker types 0,
         * 1 and 2.
         */
        private static final int BIO_TYPE = 4;
        private static final int INTEREST_TYPE = 3;
        private static final int LINKS_TYPE = 7;
        private static final int MEET_TYPE = 6;
        private static final int NORMAL_TYPE = 5;

        /**
         * Row list, replaced as a whole by setData. Its positions are the adapter positions.
         */
        public List<Entry> entries = new ArrayList<>();
        /**
         * Story chats shown by the story bar. setStories only swaps the reference, so the bar
         * changes when the rows are rebuilt or rebound.
         */
        public List<Chat> stories = new ArrayList<>();

        public void setStories(final List<Chat> stories) {
            this.stories = stories;
        }

        /**
         * Copies the given rows into its own list and redraws everything, so later changes to the
         * caller's list do not affect the adapter.
         */
        public void setData(final List<Entry> entries) {
            this.entries.clear();
            this.entries.addAll(entries);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Creating the header holder also replaces the fragment's userInfoHelper, so the
            // helper always belongs to the latest header view.
            if (viewType == 0) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.user_info_head, listView, false);
                if (isToBack) {
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), v, isToBack);
                } else {
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), v);
                }
                userInfoHelper.initView();
                return new HeadHolder(v);
            } else if (viewType == 1) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.seperator, listView, false);
                return new BlankHolder(v);
            } else if (viewType == 2) {
                // The bar view builds its own content view. The holder keeps the bar so that
                // binding can hand it fresh stories.
                StoryBarView barView = new StoryBarView(getActivity());
                barView.getContentView();
                barView.setStyle(3);
                barView.setData(stories);
                StoryHolder holder = new StoryHolder(barView.getContentView());
                holder.setBarView(barView);
                return holder;
            } else if (viewType == INTEREST_TYPE) {
                BaseViewHolder<Chat> holder = new WeproProfileInterestHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_interest, listView, false));
                holder.setActivity(getActivity());
                return holder;
            } else if (viewType == BIO_TYPE) {
                BaseViewHolder<Chat> holder = new WeproProfileBioHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_bio, listView, false));
                holder.setActivity(getActivity());
                return holder;
            } else if (viewType == NORMAL_TYPE) {
                BaseViewHolder<Chat> holder = new WeproProfileNormalHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_normal, listView, false));
                holder.setActivity(getActivity());
                return holder;
            } else if (viewType == MEET_TYPE) {
                BaseViewHolder<Chat> holder = new WeproProfileMeetHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_meet, listView, false));
                holder.setActivity(getActivity());
                return holder;
            } else if (viewType == LINKS_TYPE) {
                BaseViewHolder<Chat> holder = new WeproProfileLinkHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_link, listView, false));
                holder.setActivity(getActivity());
                return holder;
            } else {
                BaseViewHolder<Chat> holder = new WeproProfileNormalHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_normal, listView, false));
                holder.setActivity(getActivity());
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // This relies on showList always putting the head row at position 0.
            if (position == 0) {
                userInfoHelper.bindData(profile);
            } else if (holder instanceof StoryHolder) {
                ((StoryHolder) holder).barView.setData(stories);
            } else {
                // Blank rows match none of the holder checks below, so nothing is bound for them.
                final Entry entry = entries.get(position);
                if (holder instanceof WeproProfileInterestHolder) {
                    ((WeproProfileInterestHolder) holder).bindData((Chat) entry);
                }
                if (holder instanceof WeproProfileBioHolder) {
                    ((WeproProfileBioHolder) holder).bindData((Chat) entry);
                }
                // The extra instanceof Chat check lets a non-Chat entry land in a normal holder
                // without being cast.
                if (holder instanceof WeproProfileNormalHolder && entry instanceof Chat) {
                    ((WeproProfileNormalHolder) holder).bindData((Chat) entry);
                }
                if (holder instanceof WeproProfileMeetHolder) {
                    ((WeproProfileMeetHolder) holder).bindData((Chat) entry);
                }
                if (holder instanceof WeproProfileLinkHolder) {
                    ((WeproProfileLinkHolder) holder).bindData((Chat) entry);
                }
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = entries.get(position);
            if (entry instanceof HeadObject) {
                return 0;
            } else if (entry instanceof BlankObject) {
                return 1;
            } else if (entry instanceof StoryObject) {
                return 2;
            } else if (entry instanceof Chat) {
                Chat chat = (Chat) entry;
                // PhotoID 1 gives interest, 2 gives bio, 4 gives meet and 8 gives links. Every
                // other PhotoID, including 3, 5, 6 and 7, gives the normal layout. For example,
                // PhotoID 6 gives NORMAL_TYPE.
                if (chat.PhotoID == 1L) {
                    return INTEREST_TYPE;
                } else if (chat.PhotoID == 2L) {
                    return BIO_TYPE;
                } else if (chat.PhotoID == 3L) {
                    return NORMAL_TYPE;
                } else if (chat.PhotoID == 4L) {
                    return MEET_TYPE;
                } else if (chat.PhotoID == 5L) {
                    return NORMAL_TYPE;
                } else if (chat.PhotoID == 6L) {
                    return NORMAL_TYPE;
                } else if (chat.PhotoID == 7L) {
                    return NORMAL_TYPE;
                } else if (chat.PhotoID == 8L) {
                    return LINKS_TYPE;
                } else {
                    return NORMAL_TYPE;
                }
            } else {
                return NORMAL_TYPE;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30) {
                String[] paths = data.getStringArrayExtra("photos");
                // Only the first returned path is used. The cover upload starts, and then a forced
                // refresh reloads the list.
                if (paths.length > 0) {
                    path = paths[0];
                    userInfoHelper.uploadNewCover(path);
                    refresh(true);
                }
            }
        }
    }

    /**
     * Holds the separator layout and binds no data.
     */
    private class BlankHolder extends RecyclerView.ViewHolder {
        BlankHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Marker entry that getItemViewType maps to a blank separator row.
     */
    private class BlankObject extends ExtraObject {
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        HeadHolder(final View ownerView) {
            super(ownerView);
        }
    }

    /**
     * Marker entry for the header row. showList always places it first.
     */
    private class HeadObject extends ExtraObject {
    }

    /**
     * Keeps the StoryBarView next to its content view so that onBindViewHolder can push fresh
     * stories into it.
     */
    private class StoryHolder extends RecyclerView.ViewHolder {
        private StoryBarView barView;

        StoryHolder(final View ownerView) {
            super(ownerView);
        }

        void setBarView(final StoryBarView barView) {
            this.barView = barView;
        }
    }

    /**
     * Marker entry added only when the adapter holds at least one story.
     */
    private class StoryObject extends ExtraObject {
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView, so bus events stop reaching this fragment
        // once its view is gone.
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A profile change forces the same full reload as pull-to-refresh.
     */
    @Subscribe
    public void whenProfileChanged(final WeprofileNeedRefreshEvent e) {
        refresh(true);
    }
}
