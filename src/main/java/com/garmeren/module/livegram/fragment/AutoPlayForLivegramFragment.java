/*
 * Shows a swipeable pager of posts found near the device's current location. The posts come from a
 * chain query for the given contract name, and each page is a playback, gift or ad fragment picked
 * by the post's type. A page-change listener pauses every live page and starts the selected one.
 * Play-state callbacks pass progress to an overlay UI fragment and move to the next page when
 * playback finishes. The overlay can also open a popup grid of the video posts, and tapping a tile
 * opens that post in the HLS player.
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
import com.garmeren.module.eos.activity.ShortVideoAndVoiceActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//直播间通过滑动查看其他正在直播中的直播间，然后点击跳入到相应的直播间
public class AutoPlayForLivegramFragment extends Fragment {

    private static final String TAG = "AutoPlayForLivegram";
    private ViewPager pagerView;
    private AutoPlayAdapter pagerAdapter;
    private AutoPlayUIFragment uiFragment;
    private long[] originalDatas;
    public Long sectionId;
    public Long tabId;
    /**
     * Passed unchanged to every media and gift page; nothing shown here changes it from 0.
     */
    private Long nagId = 0L;
    private Button bt_addvideo;
    private PopupWindow popupWindow;
    /**
     * Collects each batch of posts from the location query. The adapter is seeded from it at
     * creation, while it is still empty, and later fed from the callback's list instead.
     */
    private List<Chat> mchats = new ArrayList<>();
    private String mContractName;
    /**
     * 当前这个界面主要是通过滑动，查看身边正在直播的该合约的间
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {

        // Keeps the display awake while pages play; the flag goes on the host activity's window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.fragment_auto_playforlivegram, container, false);

        // The overlay is added to the activity's fragment manager rather than a child manager. It
        // is handed uiCallback, so the overlay's grid action reaches showGridLayout.
        uiFragment = AutoPlayUIFragment.newInstance(uiCallback);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.ui_fragment_layout, uiFragment, "ui").show(uiFragment).commit();

        pagerView = (ViewPager) view.findViewById(R.id.pager_view);
        // Keeps up to five pages on each side alive, so more fragments stay in fragmentMap and can
        // be paused and restarted on page change instead of being rebuilt.
        pagerView.setOffscreenPageLimit(5);
        pagerView.addOnPageChangeListener(new AutoPlayListener());

        pagerAdapter = new AutoPlayAdapter(getActivity().getSupportFragmentManager());
        bt_addvideo = (Button)view. findViewById(R.id.bt_addvideo);
        bt_addvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortVideoAndVoiceActivity.go(getActivity(), sectionId,2);
            }
        });
        // getInstance stores no TAB_EVENT_ID, so Bundle.getLong yields 0 for fragments built by
        // it. The button listener reads sectionId when clicked, so it sees the value set here.
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        mContractName = getArguments().getString("ContractName");
        pagerAdapter.setData(mchats);
        pagerView.setAdapter(pagerAdapter);



        // Registration lets whenFullScreen and whenExit receive bus events; onDestroy unregisters.
        EventBus.getBus().register(this);

        initData();
        return view;
    }

    private void initData(){
        // Looks up the private key stored for this app and account; the default is an empty string
        // when none is saved.
        String privateKeyString =   PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID , "");

        // Asks the chain for posts near the current lat and lng, passing "60" and 15000.0 through
        // as given. Each result list is appended both to mchats and to the adapter.
        ChainUtil.getPostsbyLocation(mContractName, "getPostsbyLocation", privateKeyString, true, "60", AppConfiguration.get().lat, AppConfiguration.get().lng, 15000.0, new ChainListCallback() {
            @Override
            public void callback(boolean b, List<Chat> chats) {
                mchats.addAll(chats);
                // the adapter keeps its own copy of the list
                pagerAdapter.setData(chats);
                // Makes the pager re-read getCount and build pages for the newly appended posts.
                pagerAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Only the section id and contract name are put in the arguments; onCreateView reads them
     * back.
     */
    public static AutoPlayForLivegramFragment getInstance(Long sectionID, String mContactName) {
        AutoPlayForLivegramFragment replayFragment = new AutoPlayForLivegramFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionID);
        args.putString("ContractName", mContactName);
        replayFragment.setArguments(args);
        return replayFragment;
    }

    /**
     * Waits one second, then starts page 0, but only if posts have arrived and that page's
     * fragment already exists. The Handler binds to the calling thread's Looper, so this must be
     * called on a thread that has one.
     */
    public void onPostCreate() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (pagerAdapter.chatList.size() > 0) {
                    AbstractAutoplayFragment abstractAutoplayFragment = pagerAdapter.getFragment(0);
                    if (abstractAutoplayFragment != null) {
                        abstractAutoplayFragment.start();
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both fields are set in onCreateView, so the guard skips the restart if this runs before
        // the view exists.
        if (pagerAdapter != null && uiFragment != null) {
            // Returns null when the current page has not been instantiated, for example while the
            // list is still empty.
            AbstractAutoplayFragment newFragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (newFragment != null) {
                newFragment.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Disposes every page still held in fragmentMap before leaving the bus, so no page keeps
        // playing after this fragment is gone.
        for (Iterator<AbstractAutoplayFragment> iter = pagerAdapter.fragmentMap.values().iterator(); iter.hasNext(); ) {
            AbstractAutoplayFragment fragment = iter.next();
            fragment.dispose();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
        // Each FullScreenEvent flips the overlay between hidden and shown.
        if (uiFragment.isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(uiFragment).commit();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().show(uiFragment).commit();
        }
    }

    @Subscribe
    public void whenExit(ExitEvent event) {
        this.getActivity().finish();
    }

    private class AutoPlayListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Every live page is paused first, including the newly selected one. After start, only
            // page i is playing.
            for (Iterator<AbstractAutoplayFragment> iter = pagerAdapter.fragmentMap.values().iterator(); iter.hasNext(); ) {
                AbstractAutoplayFragment itemFragment = iter.next();
                itemFragment.pause();
            }

            pagerAdapter.getFragment(i).start();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    private class AutoPlayAdapter extends FragmentPagerAdapter {
        /**
         * Positions in this list are the pager positions.
         */
        private List<Chat> chatList = new ArrayList<>();
        /**
         * Live page fragments keyed by position. instantiateItem fills it and destroyItem removes
         * entries, so it holds only pages the pager currently keeps.
         */
        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<Integer, AbstractAutoplayFragment>();
        private final FragmentManager fragmentManager;

        public AutoPlayAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        /**
         * Appends rather than replaces, so passing the same posts twice adds them twice. At
         * creation it is called with the still-empty mchats and adds nothing.
         */
        public void setData(List<Chat> data) {
            for (Chat chat : data) {
                chatList.add(chat);
            }
        }

        @Override
        public int getCount() {
            return chatList.size();
        }


        public AbstractAutoplayFragment getFragment(int pos) {
            return fragmentMap.get(pos);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment already in the manager for this position or builds
            // one through getItem. The cast holds because getItem only returns
            // AbstractAutoplayFragment subclasses.
            Object ret = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) ret);
            return ret;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Integer.valueOf makes the call use the Object-key remove so it matches the map's
            // keys. The removed page is disposed to release its playback.
            AbstractAutoplayFragment fragment = fragmentMap.remove(Integer.valueOf(position));
            if (fragment != null) {
                fragment.dispose();
            }
            // The disposed page is removed from the manager so that getItem builds a new one.
            fragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
        }

        @Override
        public Fragment getItem(int position) {

            AbstractAutoplayFragment itemFragment = null;
            Chat chat = chatList.get(position);
            if (chat != null) {
                // A post whose Type is 14, 11, 51 or 70 gets a media page. Type 1 with positive
                // CashPoints gets a gift page, and anything else gets an ad page. Example: Type 1
                // with CashPoints 0 falls through to an ad page.
                if (chat.Type == 14 || chat.Type == 11|| chat.Type == 51|| chat.Type == 70) {
                    itemFragment = AutoplayMediaFragment.newInstance(nagId, chat);
                } else if (chat.Type == 1 && chat.CashPoints > 0) {
                    itemFragment = AutoplayGiftFragment.newInstance(nagId, chat);
                } else {
                    itemFragment = AutoplayADFragment.newInstance();
                }
            } else {
                // A null post gets an ad page without the state callback, so that page never
                // reports progress or completion here.
                return AutoplayADFragment.newInstance();
            }
            itemFragment.setPlayStateCallback(stateCallback);
            return itemFragment;
        }
    }

    /**
     * Moves one page forward or finishes the activity at the last page. Example: with 3 posts and
     * current item 2, the condition 2 < 2 fails, so the activity finishes.
     */
    public void nextItem() {
        if (pagerView.getCurrentItem() < pagerAdapter.getCount() - 1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        } else {
            getActivity().finish();
        }
    }

    public AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(final int progress) {
            // Posted to the UI thread so the overlay's views are updated there, whatever thread
            // reports progress.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiFragment.updateProgress(progress);
                }
            });
        }

        @Override
        public void onFinished() {
            // Completion of a page advances the pager, which chains pages one after another.
            nextItem();
        }
    };
    public AutoPlayUIFragment.AutoplayUICallback uiCallback = new AutoPlayUIFragment.AutoplayUICallback() {
        @Override
        public void showGridLayout() {
            // Keeps only non-null posts of the same four types that get media pages. The popup
            // opens only if at least one such post is found.
            if (pagerAdapter.chatList != null) {
                List<Chat> videoChats = new ArrayList<>();
                for (Chat c : pagerAdapter.chatList) {
                    if (c == null) {
                        continue;
                    }

                    if (c.Type == 14 || c.Type == 11|| c.Type == 51|| c.Type == 70) {
                        videoChats.add(c);
                    }
                }

                if (videoChats.size() > 0) {
                    popupChatGridWindow(videoChats);
                }
            }
        }
    };
    public void popupChatGridWindow(List<Chat> chatItems) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_play_grid_list, null, false);
        ((TextView) (contentView.findViewById(R.id.title_view))).setText(chatItems.size() + " Streams");

        // Closing dismisses the popup and clears the field, so a later tap on a tile does not
        // reuse it.
        View closeBtn = contentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.list_view);

        int orientation = getResources().getConfiguration().orientation;

        // Two columns in portrait and three in landscape. Each tile is screen width divided by the
        // span, e.g. 1080 / 3 = 360 px.
        int spanCount = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 3;
        }

        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(manager);
        ChatItemListAdapter adapter = new ChatItemListAdapter(chatItems, SystemUtil.getScreenWidth(getActivity()) / spanCount);
        recyclerView.setAdapter(adapter);

        // A full-screen popup. Focusable plus a background drawable with outside-touchable lets
        // touches outside the content, and the back key, dismiss it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the activity's decor view and centred, so it covers the whole window.
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public class ChatItemListAdapter extends RecyclerView.Adapter<ChatItemViewHolder> {
        /**
         * Holds the caller's list itself; the grid reflects that list.
         */
        private List<Chat> items;
        private int width;

        public ChatItemListAdapter(List<Chat> items, int width) {
            this.items = items;
            this.width = width;
        }

        @Override
        public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each tile receives the column width so it can size itself square.
            return new ChatItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.chat_tile_brief, parent, false), width);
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
        private int width;
        /**
         * Set by bindData and read by the click listener, so a tap opens whichever post the
         * recycled holder shows now.
         */
        private Chat item;

        public ChatItemViewHolder(View itemView, int width) {
            super(itemView);
            this.width = width;
            maskView = itemView.findViewById(R.id.mask_view);
            nameView = (TextView) itemView.findViewById(R.id.user_name_view);
            actionView = (TextView) itemView.findViewById(R.id.action_view);
            distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
            viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);
            themeView = (ImageView) itemView.findViewById(R.id.theme_view);
            distanceIcon = (ImageView) itemView.findViewById(R.id.location_distance_icon);
            viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);

            // The tile is made square at the column width, with the mask covering its top or
            // bottom half depending on layout.
            itemView.getLayoutParams().height = width;
            maskView.getLayoutParams().height = width / 2;


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the post in the HLS player using its FollowingID and ID, then closes
                    // and forgets the popup.
                    HLSPlayerActivity.play(getActivity(),item.FollowingID,item.ID,null,null,null);

                    popupWindow.dismiss();
                    popupWindow = null;
                }
            });
        }

        public void bindData(Chat item) {
            this.item = item;
            // With a file URL, the image is loaded from its signed form, resized to a
            // width-by-width square, centre-cropped, and animated once loaded. Without one, a face
            // tile is drawn from the account id, the name's initials and a colour derived from the
            // account id.
            if (item.FileUrl != null && item.FileUrl.length() > 0) {
                Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(item.FileUrl)).resize(width, width).centerCrop().into(themeView, new Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(themeView).start();
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                FaceLoader.load(getActivity(), this.item.AccountID, Util.getShortName(this.item.m_FirstName, this.item.m_LastName), Util.getBackgroundColor(this.item.AccountID), width, themeView);
            }

            nameView.setText(item.getAccountName());
            // Distance from the device's lat and lng is shown only for a valid location. Otherwise
            // the text is set to the unknown label but the view and its icon are hidden.
            if (Util.validateLocation(item.Lat, item.Log)) {
                Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, item.Lat, item.Log);
                distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
                distanceView.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.VISIBLE);
            } else {
                distanceView.setText(R.string.unknow_planet);
                distanceView.setVisibility(View.GONE);
                distanceIcon.setVisibility(View.GONE);
            }

            // A null or zero viewer count hides both the count and its icon.
            if (item.ViewerCount != null && item.ViewerCount > 0) {
                viewerView.setText("" + item.ViewerCount);
                viewerView.setVisibility(View.VISIBLE);
                viewerIcon.setVisibility(View.VISIBLE);
            } else {
                viewerView.setVisibility(View.GONE);
                viewerIcon.setVisibility(View.GONE);
            }

            // The action label is always hidden in this grid.
            actionView.setVisibility(View.GONE);
        }
    }
}
