/*
 * Shows a profile screen for one account: a header built from the account's profile Event,
 * followed by that profile's chats, each drawn with a layout chosen from its "style" extra info.
 * refresh loads the profile through UserProxy and places it at the head of the adapter. It then
 * fetches the chats for the profile's ID and appends them sorted, posting list changes to the UI
 * thread. Pull-to-refresh, the two bus events and a saved cover upload all run refresh again.
 * accountId must be set through newInstance or restored from saved state before the view is
 * created, because refresh reads it.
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

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.fragments.helper.UserInfoHeadHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.holder.WeproProfileBioHolder;
import com.garmeren.module.wepro.holder.WeproProfileInterestHolder;
import com.garmeren.module.wepro.holder.WeproProfileLinkHolder;
import com.garmeren.module.wepro.holder.WeproProfileMeetHolder;
import com.garmeren.module.wepro.holder.WeproProfileNormalHolder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeproProfileFragment extends Fragment {
    /**
     * Public so newInstance can set it directly; it is not put in the fragment arguments, so it
     * survives recreation only through the "ACCOUNT_ID" entry written in onSaveInstanceState.
     */
    public Long accountId;
    /**
     * Last profile stored by a successful refresh; the header binding and uploadNewCover both read
     * it, so a cover upload needs a loaded profile for profile.ID.
     */
    private Event profile;
    private View mContentView;
    private RecyclerView listView;
    private ProfileAdapter listAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Captured in onCreateView; the network callbacks use it to post work to the UI thread and
     * skip that work when it is null.
     */
    private Activity mActivity;
    /**
     * Replaced whenever the header row's view is created; onBindViewHolder binds the profile
     * through this helper rather than through the header's holder.
     */
    private UserInfoHeadHelper userInfoHelper;

    private View errorLayout;
    private View errorBtn;

    public static WeproProfileFragment newInstance(Long accountId){
        WeproProfileFragment fragment = new WeproProfileFragment();
        fragment.accountId = accountId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in onSaveInstanceState, otherwise the id from
        // newInstance is lost on recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_userinfo, container, false);
        mContentView.setBackgroundColor(getResources().getColor(R.color.grey));
        mActivity = getActivity();
        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        // The error button logs the user out locally; outside MainActivity it also finishes the
        // host activity.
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
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(llm);
        listAdapter = new ProfileAdapter();
        listView.setAdapter(listAdapter);
        // Registered here and unregistered in onDestroyView, so the @Subscribe handlers refresh
        // only while the view exists.
        EventBus.getBus().register(this);
        refresh(true);
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    private void refresh(boolean fromNetwork) {
        // fromNetwork is passed straight to getProfile; every caller in this class passes true.
        UserProxy.getInstance().getProfile(accountId, fromNetwork, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Success needs both ret equal to 1 and a non-null event; anything else goes to
                // the error handling below.
                if (ret == 1 && event != null) {
                    profile = event;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setHeader clears the entries without notifying the adapter; the
                                // list redraws when setData calls notifyDataSetChanged after the
                                // chats arrive.
                                listAdapter.setHeader(profile);
                            }
                        });
                    }
                    // Chats are requested by the loaded profile's id, not by accountId.
                    ChatProxy.getInstance().getList(profile.getId(), null, null, true, new ChatListCallback() {
                        public void callback(final List<Chat> chats) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner is stopped whether or not the chat fetch
                                        // succeeded.
                                        if (mSwipeRefreshLayout != null) {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                        // Sorting happens only on success with a non-empty list;
                                        // for example, PhotoIDs 7, 3, 5 end up as 3, 5, 7 below
                                        // the header.
                                        if (ret == 1) {
                                            if (chats.size() > 0) {
                                                Collections.sort(chats, new Comparator<Chat>() {
                                                    @Override
                                                    public int compare(Chat lhs, Chat rhs) {
                                                        // This sorts by PhotoID ascending.
                                                        return lhs.PhotoID.compareTo(rhs.PhotoID);
                                                    }
                                                });
                                            }
                                        }
                                        // setData also runs when ret is not 1; in that case the
                                        // chats keep the order they arrived in.
                                        listAdapter.setData(chats);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Only error "99" switches to the error layout, which hides the list. Any
                    // other failure leaves the screen as it was and stops the swipe spinner.
                    if ("99".equals(error) && getActivity() != null) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    mSwipeRefreshLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 30 with RESULT_OK is the photo-pick result; only the first returned path is
        // used as the cover.
        if (resultCode == Activity.RESULT_OK && requestCode == 30) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos.length > 0) {
                uploadNewCover(photos[0]);
                // This refresh runs at once, before the upload finishes; the upload's save
                // callback refreshes again after coverurl is stored.
                refresh(true);
            }
        }
    }

    /**
     * Uploads the picked file and deletes the local copy on success. It then saves the file's
     * public URL as the profile's "coverurl" through eventApi, which in turn triggers a refresh.
     */
    public void uploadNewCover(String photoPath) {
        TransferMgr tmgr = new TransferMgr(getActivity());
        // The modulo binds tighter than the string concatenation, so the key ends with a number
        // from 0 to 9999; for example, ID 42 at millis ...012345 gives "cover/c42-2345.jpg", and
        // leading zeros are dropped.
        tmgr.upload("cover/c" + profile.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg", photoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long taskId, String localPath, String remoteKey) {
                // The file at the local path is removed only after a successful upload.
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("coverurl", "http://"+TransferConfig.get().getS3Domain()+"/" + remoteKey));
                EventProxy.getInstance().eventApi(profile.ID, nameValues, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            // The callback refreshes through getActivity(); if the fragment is no
                            // longer attached when the save returns, no refresh runs.
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh(true);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long taskId) {

            }
        });
    }

    /**
     * A head icon change reloads the profile and chats from the network so the header shows the
     * new icon.
     */
    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent event) {
        refresh(true);
    }

    /**
     * Posting WeprofileNeedRefreshEvent anywhere on the bus reloads this screen from the network.
     */
    @Subscribe
    public void whenProfileChanged(WeprofileNeedRefreshEvent event) {
        refresh(true);
    }

    /**
     * entries holds the profile Event at index 0 and Chat items after it; position 0 is always
     * treated as the header and every other position is cast to Chat.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final static int ITEMVIEWTYPE_HEAD_PROFILE = 0;
        private final static int ITEMVIEWTYPE_COTENT_NORMAL = 1;
        private final static int ITEMVIEWTYPE_COTENT_FAVORITE = 2;
        private final static int ITEMVIEWTYPE_COTENT_LINK = 3;
        private final static int ITEMVIEWTYPE_COTENT_INTEREST = 4;
        private final static int ITEMVIEWTYPE_COTENT_BIO = 5;


        List<Entry> entries = new ArrayList<>();

        /**
         * Clearing here is what makes each refresh rebuild the list: the header goes in first and
         * setData replaces any chats after it with the new ones.
         */
        void setHeader(Event profile){
            entries.clear();
            entries.add(profile);
        }

        /**
         * Keeps index 0 and replaces everything after it, so it relies on setHeader having put the
         * header there first; an empty list leaves only the header.
         */
        public void setData(List<Chat> dataArray) {
            if (entries.size() > 1) {
                entries.subList(1, entries.size()).clear();
            }
            if (dataArray.size() > 0) {
                entries.addAll(dataArray);
            }
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder;
            View view;
            switch (viewType) {
                case ITEMVIEWTYPE_HEAD_PROFILE:
                    // Inflating the header also builds a fresh UserInfoHeadHelper; the next header
                    // bind uses whichever helper was created last.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.user_info_head, listView, false);
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), view);
                    userInfoHelper.initView();
                    viewHolder = new HeadHolder(view);
                    break;
                case ITEMVIEWTYPE_COTENT_NORMAL:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_normal, parent, false);
                    viewHolder = new WeproProfileNormalHolder(view);
                    break;
                case ITEMVIEWTYPE_COTENT_FAVORITE:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_meet, parent, false);
                    viewHolder = new WeproProfileMeetHolder(view);
                    break;
                case ITEMVIEWTYPE_COTENT_LINK:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_link, parent, false);
                    viewHolder = new WeproProfileLinkHolder(view);
                    break;
                case ITEMVIEWTYPE_COTENT_INTEREST:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_interest, parent, false);
                    viewHolder = new WeproProfileInterestHolder(view);
                    break;
                case ITEMVIEWTYPE_COTENT_BIO:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_bio, parent, false);
                    viewHolder = new WeproProfileBioHolder(view);
                    break;
                // Any view type outside the list above falls back to the normal layout.
                default:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_normal, parent, false);
                    viewHolder = new WeproProfileNormalHolder(view);
                    break;
            }
            // Every holder, the header included, receives the current activity.
            viewHolder.setActivity(getActivity());
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The header is bound from the fragment's profile field through userInfoHelper, since
            // HeadHolder.bindData does nothing.
            if (position == 0) {
                userInfoHelper.bindData(profile);
            } else {
                Chat chat = (Chat) entries.get(position);
                holder.bindData(chat);
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        /**
         * The "style" extra is parsed as an integer; a missing style counts as 0 and gets the
         * normal layout, "3" gives the link layout, and a non-numeric value makes parseInt throw.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEMVIEWTYPE_HEAD_PROFILE;
            }

            Chat chat = (Chat) entries.get(position);
            int style = 0;
            if (chat.hasExtraInfo("style")) {
                style = Integer.parseInt(chat.getExtraInfo("style"));
            }
            int type = 0;
            if (style == 1) {
                type = ITEMVIEWTYPE_COTENT_NORMAL;
            } else if (style == 2) {
                type = ITEMVIEWTYPE_COTENT_FAVORITE;
            } else if (style == 3) {
                type = ITEMVIEWTYPE_COTENT_LINK;
            } else if (style == 4) {
                type = ITEMVIEWTYPE_COTENT_INTEREST;
            } else if (style == 5) {
                type = ITEMVIEWTYPE_COTENT_BIO;
            } else {
                type = ITEMVIEWTYPE_COTENT_NORMAL;
            }
            return type;
        }
    }

    /**
     * Holder for the header row only; the header's content is filled by userInfoHelper, so both
     * overrides are intentionally empty.
     */
    private class HeadHolder extends BaseViewHolder {
        private HeadHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(Entry entry) {
        }

        @Override
        public void setTileWidth(int screenWidth) {
        }
    }
}
