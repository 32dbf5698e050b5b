/*
 * Shows a pager of posts requested from a chain contract with the user's current coordinates,
 * playing each page in turn and moving on when playback finishes. onCreateView builds the pager,
 * adds an AutoPlayUIFragment overlay to the activity's fragment manager and registers on the event
 * bus; initData then fetches posts asynchronously and appends them to the adapter. The adapter
 * builds a media, gift or ad page for each post type and records each live page by position, so
 * lifecycle, page-change and progress callbacks can start, pause or dispose it. The overlay can
 * open a full-screen grid of the media posts, where a tap opens the player activity.
 */
package com.garmeren.module.livegram.fragment;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoPlayUIFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auto Playback fragment class
 * used to display a playlist of Livegrams.
 */
public class LiveFragment extends Fragment {
    private static final String TAG = "AutoPlayForLivegram";
    private ViewPager pagerView;
    private AutoPlayAdapter pagerAdapter;
    private PopupWindow popupWindow;
    private AutoPlayUIFragment uiFragment;
    /**
     * Passed unchanged to every media and gift page that getItem builds; nothing shown here
     * changes it from 0.
     */
    private Long nagId = 0L;
    private Button bt_addlive;
    public Long sectionId;
    public Long tabId;

    /**
     * Read from the arguments in onCreateView and handed to the chain query in initData.
     */
    private String mContractName;

    private long[] originalDatas;

    /**
     * Every post list returned by the chain query is appended here; it is still empty when
     * onCreateView first passes it to the adapter, so that call adds nothing.
     */
    private List<Chat> mchats = new ArrayList<Chat>();


    public LiveFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Set on the host activity's window so the screen stays on while pages play.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.fragment_auto_living, container, false);

        // The overlay goes into the activity's fragment manager, not a child manager, and carries
        // uiCallback so its grid action reaches showGridLayout.
        uiFragment = AutoPlayUIFragment.newInstance(this.uiCallback);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.ui_fragment_layout, uiFragment, "ui").show(uiFragment).commit();

        pagerView = (ViewPager) view.findViewById(R.id.pager_view);
        // Up to five pages on each side of the current one stay instantiated, so fragmentMap can
        // hold up to eleven live pages at once.
        pagerView.setOffscreenPageLimit(5);
        pagerView.addOnPageChangeListener(new AutoPlayListener());

        // Built on the activity's fragment manager too; destroyItem removes disposed pages through
        // this same manager.
        pagerAdapter = new AutoPlayAdapter(getActivity().getSupportFragmentManager());

        bt_addlive = (Button) view.findViewById(R.id.bt_addlive);

        bt_addlive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sectionId is read when the button is clicked, by which time it has been filled
                // from the arguments below.
                HLSRecorderActivity.goActivity(getActivity(), sectionId, null, 0);

            }
        });
        Bundle bundle = getArguments();
        sectionId = bundle.getLong("SECTION_EVENT_ID");
        // Bundle.getLong yields 0 for a missing key, and getInstance never sets TAB_EVENT_ID, so
        // instances built there get a tabId of 0.
        tabId = bundle.getLong("TAB_EVENT_ID");

        mContractName = bundle.getString("ContractName");
        pagerAdapter.setData(mchats);

        pagerView.setAdapter(pagerAdapter);

        // Lets whenFullScreen and whenExit receive Otto events until onDestroy unregisters.
        EventBus.getBus().register(this);

        // Runs after the adapter is attached to the pager, so query results can be appended and
        // shown through notifyDataSetChanged.
        initData();
        return view;
    }


    private void initData() {

        // The private key is stored per app under a per-account entry; an empty string is passed
        // when none is saved.
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        ChainUtil.getPostsbyLocation(mContractName, "getPostsbyLocation",
            pvk, true, "60",
            AppConfiguration.get().lat, AppConfiguration.get().lng, 15000.0, new ChainListCallback() {

                @Override
                public void callback(boolean success, List<Chat> chats) {

                    // Both lists receive the same posts, because the adapter keeps its own
                    // chatList and setData appends into it.
                    mchats.addAll(chats);
                    pagerAdapter.setData(chats);
                    // Makes the pager read getCount again and build pages for the new posts.
                    pagerAdapter.notifyDataSetChanged();

                }
            });

    }
    /**
     * Packs the values that onCreateView later reads back into the fragment arguments.
     */
    public static LiveFragment getInstance(Long sectionId,String ContractName) {
        LiveFragment instance = new LiveFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("SECTION_EVENT_ID", sectionId);
        bundle.putString("ContractName", ContractName);
        instance.setArguments(bundle);
        return instance;
    }

    public void onPostCreate() {
        // Created on the calling thread's looper; after the one-second delay below it starts page
        // 0, but only if that page is already instantiated and recorded in fragmentMap.
        Handler handler = new Handler() {
            @Override
                public void handleMessage(Message msg) {
                    if(pagerAdapter.chatList.size() > 0) {
                        AbstractAutoplayFragment fragment = pagerAdapter.getFragment(0);
                        if (fragment != null) {
                            fragment.start();
                        }
                    }
                }
            };
        handler.sendEmptyMessageDelayed(0,1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the current page when the fragment returns to the foreground; getFragment
        // returns null if that page has not been instantiated yet.
        if(pagerAdapter != null && uiFragment != null) {
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (fragment != null) {
                fragment.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Destroy fragment and release resources.
     */
    @Override
    public void onDestroy() {
        // Disposes every page still recorded; pages dropped earlier were already disposed in
        // destroyItem and removed from the map.
        for(AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
            fragment.dispose();
        }

        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    public AutoPlayUIFragment.AutoplayUICallback uiCallback = new AutoPlayUIFragment.AutoplayUICallback() {
        @Override
        public void showGridLayout() {
            // Collects only the media post types; the grid is not opened when none are present.
            if(pagerAdapter.chatList != null) {
                List<Chat> datas = new ArrayList<>();
                for(Chat chat : pagerAdapter.chatList) {
                    // Only these types are shown in the grid; they match the types that getItem
                    // turns into AutoplayMediaFragment pages.
                    if(chat != null && (chat.Type == 14 || chat.Type == 11 || chat.Type == 51 || chat.Type == 70)) {
                        datas.add(chat);
                    }
                }
                if(datas.size() > 0) {
                    popupChatGridWindow(datas);
                }
            }
        }
    };

    /**
     * getItem attaches this to every page it builds for a non-null post; a page built for a null
     * post gets no callback.
     */
    public AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(final int progress) {
            // Progress is posted to the UI thread because the overlay's views may only be touched
            // there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiFragment.updateProgress(progress);
                }
            });
        }

        @Override
        public void onFinished() {
            // Moving the pager here triggers onPageSelected, which pauses the other pages and
            // starts the next one.
            nextItem();
        }
    };

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
        // Each full-screen event toggles the overlay: it is hidden if visible and shown otherwise.
        if(uiFragment.isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(uiFragment).commit();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().show(uiFragment).commit();
        }
    }

    @Subscribe
    public void whenExit(ExitEvent event) {
        getActivity().finish();
    }

    /**
     * go to next item in playlist.
     */
    public void nextItem() {
        // Example: with 4 posts, finishing page 2 moves to page 3, while finishing page 3 closes
        // the activity.
        if(pagerView.getCurrentItem() < pagerAdapter.getCount()-1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Auto Playback Adapter class
     * used to manage playlist fragments.
     */
    private class AutoPlayAdapter extends FragmentPagerAdapter {
        /**
         * Only grows, because setData appends and never clears, so a second result list would
         * follow the first.
         */
        private List<Chat> chatList = new ArrayList<>();
        /**
         * Maps pager position to its live page fragment; instantiateItem fills it and destroyItem
         * empties it.
         */
        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();
        private final FragmentManager fragmentManager;

        public AutoPlayAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        public void setData(List<Chat> chats) {
            for(Chat chat: chats) {
                chatList.add(chat);
            }
        }

        public int getCount() {
            return chatList.size();
        }

        public AbstractAutoplayFragment getFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the manager already holds or a new one from getItem;
            // recording it makes the page reachable by position for start, pause and dispose.
            Object obj = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            AbstractAutoplayFragment fragment = fragmentMap.remove(position);
            if(fragment != null) {
                fragment.dispose();
            }
            // The disposed page is removed from the manager so that getItem builds a new one.
            fragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
        }

        public Fragment getItem(int position) {
            Chat chat = chatList.get(position);
            if (chat != null) {
                AbstractAutoplayFragment fragment = null;
                // Types 14, 11, 51 and 70 become media pages, type 1 with positive CashPoints
                // becomes a gift page, and any other post becomes an ad page; for example, type 1
                // with 0 CashPoints falls through to an ad page.
                if (chat.Type == 14 || chat.Type == 11 || chat.Type == 51 || chat.Type == 70)
                    fragment = AutoplayMediaFragment.newInstance(nagId, chat);
                else if (chat.Type == 1 && chat.CashPoints > 0)
                    fragment = AutoplayGiftFragment.newInstance(nagId, chat);
                else
                    fragment = AutoplayADFragment.newInstance();
                fragment.setPlayStateCallback(stateCallback);
                return fragment;
            } else
                return AutoplayADFragment.newInstance();
        }
    }

    /**
     * Pager page change listener.
     */
    private class AutoPlayListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // All live pages are paused first, so only the newly selected page plays.
            for(AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
                fragment.pause();
            }
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(position);
            fragment.start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public void popupChatGridWindow(List<Chat> datas) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_play_grid_list, null, false);

        ((TextView)view.findViewById(R.id.title_view)).setText(datas.size() + " Streams");
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field records that no grid is open.
                if(popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_view);
        GridLayoutManager layoutManager;

        // Landscape uses three columns and portrait uses two.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(getActivity(), 3);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }

        listView.setLayoutManager(layoutManager);
        // Each tile's width is the screen width divided by the column count; for example, 1080 px
        // in portrait gives 540 px tiles.
        listView.setAdapter(new ChatItemListAdapter(datas, SystemUtil.getScreenWidth(getActivity())/layoutManager.getSpanCount()));

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set because older PopupWindow versions only dismiss on outside
        // touches when one is present.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }


    /**
     * Binds the filtered media posts into tiles of the width worked out in popupChatGridWindow.
     */
    public class ChatItemListAdapter extends RecyclerView.Adapter<ChatItemViewHolder> {
        private List<Chat> items;
        private int width;

        public ChatItemListAdapter(List<Chat> items, int width) {
            this.items = items;
            this.width = width;
        }

        @Override
        public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_tile_brief,parent, false);
            return new ChatItemViewHolder(view, width);
        }

        @Override
        public void onBindViewHolder(ChatItemViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class ChatItemViewHolder extends RecyclerView.ViewHolder {
        private View maskView;
        private TextView nameView;
        private TextView actionView;
        private TextView distanceView;
        private TextView viewerView;
        private ImageView themeView;
        private ImageView distanceIcon;
        private ImageView viewerIcon;
        private View actionLayout;
        private Chat item;
        private int width;

        public ChatItemViewHolder(View view, int width) {
            super(view);

            this.width = width;
            this.maskView = view.findViewById(R.id.mask_view);
            this.nameView = (TextView) view.findViewById(R.id.user_name_view);
            this.actionView = (TextView) view.findViewById(R.id.action_view);
            this.distanceView = (TextView) view.findViewById(R.id.location_distance_view);
            this.viewerView = (TextView) view.findViewById(R.id.viewer_count_view);

            this.themeView = (ImageView) view.findViewById(R.id.theme_view);

            this.distanceIcon = (ImageView) view.findViewById(R.id.location_distance_icon);
            this.viewerIcon = (ImageView) view.findViewById(R.id.viewer_count_icon);

            {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // The tile is made square by matching its height to the column width.
                params.height = width;
            }

            {
                ViewGroup.LayoutParams params = this.maskView.getLayoutParams();
                // The mask view takes half the tile height, for example 270 px on a 540 px tile.
                params.height = width/2;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // item is the post last bound by bindData, so the click plays whatever the
                    // tile currently shows.
                    HLSPlayerActivity.play(getActivity(), item.FollowingID, item.ID,null,null,null);

                    // The popup is closed and cleared after playback starts, as the close button
                    // does.
                    popupWindow.dismiss();
                    popupWindow = null;

                }
            });
        }

        public void bindData(Chat item) {
            this.item = item;

            // Posts with a file URL show a signed thumbnail; others fall back to a face image
            // built from the account's initials and colour.
            if(item.FileUrl != null && item.FileUrl.length() > 0) {
                // Resizing to width by width matches the square tile, and centerCrop fills it
                // without stretching.
                Picasso.with(this.themeView.getContext())
                    .load(TransferMgr.signUrl(item.FileUrl)).resize(this.width, this.width).centerCrop()
                    .into(this.themeView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The scale animation runs only after a successful load; a failed load
                            // leaves the view as it was.
                            new ImageScaleAnimation(themeView).start();
                        }

                        @Override
                        public void onError() {
                        }
                    });
            } else {
                FaceLoader.load(getActivity(),
                    this.item.AccountID,
                    Util.getShortName(this.item.m_FirstName, this.item.m_LastName),
                    Util.getBackgroundColor(this.item.AccountID), this.width, this.themeView);
            }

            this.nameView.setText(item.getAccountName());

            if(Util.validateLocation(item.Lat, item.Log)) {
                // Distance is measured from the app's stored coordinates to the post's location;
                // posts without a valid location hide both the text and its icon.
                Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, item.Lat,item.Log);
                this.distanceView.setText(Util.convertDistance(this.distanceView.getContext(), distance));
                this.distanceView.setVisibility(View.VISIBLE);
                this.distanceIcon.setVisibility(View.VISIBLE);
            } else {
                this.distanceView.setText(R.string.unknow_planet);
                this.distanceView.setVisibility(View.GONE);
                this.distanceIcon.setVisibility(View.GONE);
            }

            // A null or zero viewer count hides the counter and its icon.
            if(item.ViewerCount != null && item.ViewerCount > 0) {
                this.viewerView.setText("" + item.ViewerCount);
                this.viewerView.setVisibility(View.VISIBLE);
                this.viewerIcon.setVisibility(View.VISIBLE);
            } else {
                this.viewerView.setVisibility(View.GONE);
                this.viewerIcon.setVisibility(View.GONE);
            }

            // The action label is hidden on every grid tile.
            this.actionView.setVisibility(View.GONE);
        }
    }
}
