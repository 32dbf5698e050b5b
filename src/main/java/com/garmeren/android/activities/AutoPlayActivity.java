package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoPlayUIFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.ChatBriefHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a list of items one after another: each id is loaded as a chat and shown as a page
 * (media, gift or ad); a page that ends moves the pager on, and the last one closes the screen.
 * The overlay (AutoPlayUIFragment) shows the progress, opens a grid of the media items (a tile
 * plays one) and closes the screen through ExitEvent.
 */
public class AutoPlayActivity extends DefaultActivity {
    private static final String EXTRA_IDS = "ids";
    private static final String EXTRA_NAG_ID = "nagId";

    private ViewPager pagerView;
    private AutoPlayAdapter pagerAdapter;
    private AutoPlayUIFragment uiFragment;
    private long[] ids;
    private Long nagId;
    private final Handler uiHandler = new Handler();

    public static void goPlay(Context context, long[] ids) {
        goPlay(context, ids, 0L);
    }

    public static void goPlay(Context context, long[] ids, Long nagId) {
        Intent intent = new Intent(context, AutoPlayActivity.class);
        intent.putExtra(EXTRA_IDS, ids);
        intent.putExtra(EXTRA_NAG_ID, nagId == null ? 0L : nagId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_autoplay);

        ids = getIntent().getLongArrayExtra(EXTRA_IDS);
        nagId = getIntent().getLongExtra(EXTRA_NAG_ID, 0L);
        if (ids == null) {
            ids = new long[0];
        }

        uiFragment = AutoPlayUIFragment.newInstance(new AutoPlayUIFragment.AutoplayUICallback() {
            @Override
            public void showGridLayout() {
                // as LiveFragment does: a grid of the media items, a tap plays one
                final List<Chat> datas = new ArrayList<>();
                for (Chat chat : pagerAdapter.chatList) {
                    if (chat.Type == 14 || chat.Type == 11 || chat.Type == 51 || chat.Type == 70) {
                        datas.add(chat);
                    }
                }
                if (datas.size() > 0) {
                    popupChatGridWindow(datas);
                }
            }
        });
        getSupportFragmentManager().beginTransaction().add(R.id.ui_fragment_layout, uiFragment, "ui").show(uiFragment).commit();

        pagerView = (ViewPager) findViewById(R.id.pager_view);
        pagerView.setOffscreenPageLimit(1);
        pagerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
                    fragment.pause();
                }
                AbstractAutoplayFragment fragment = pagerAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.start();
                }
            }
        });
        pagerAdapter = new AutoPlayAdapter(getSupportFragmentManager());
        pagerView.setAdapter(pagerAdapter);

        EventBus.getBus().register(this);
        loadChats(new ArrayList<Chat>(), 0);
    }

    /**
     * Loads the chats one by one, in the order of the ids; ids that can't be loaded are left out.
     */
    private void loadChats(final List<Chat> chats, final int index) {
        if (index >= ids.length) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChats(chats);
                }
            });
            return;
        }
        ChatProxy.getInstance().getChat(ids[index], new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1 && chat != null) {
                    chats.add(chat);
                }
                loadChats(chats, index + 1);
            }
        });
    }

    private void showChats(List<Chat> chats) {
        if (isFinishing()) {
            return;
        }
        if (chats.isEmpty()) {
            finish();
            return;
        }
        pagerAdapter.setData(chats);
        pagerAdapter.notifyDataSetChanged();
        // the pager creates its pages on its next layout; the first one starts once it exists
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
                if (fragment != null && fragment.isAdded()) {
                    fragment.start();
                } else if (!isFinishing()) {
                    uiHandler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pagerAdapter != null) {
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (fragment != null && fragment.isAdded()) {
                fragment.start();
            }
        }
    }

    @Override
    protected void onPause() {
        if (pagerAdapter != null) {
            for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
                fragment.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
            fragment.dispose();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
        if (uiFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(uiFragment).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().show(uiFragment).commitAllowingStateLoss();
        }
    }

    @Subscribe
    public void whenExit(ExitEvent event) {
        finish();
    }

    public void nextItem() {
        if (pagerView.getCurrentItem() < pagerAdapter.getCount() - 1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    private void popupChatGridWindow(final List<Chat> datas) {
        View view = LayoutInflater.from(this).inflate(R.layout.auto_play_grid_list, null, false);
        ((TextView) view.findViewById(R.id.title_view)).setText(datas.size() + " Streams");
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        final int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new GridLayoutManager(this, spanCount));
        listView.setAdapter(new RecyclerView.Adapter<ChatBriefHolder>() {
            @Override
            public ChatBriefHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ChatBriefHolder holder = new ChatBriefHolder(LayoutInflater.from(AutoPlayActivity.this).inflate(R.layout.chat_tile_brief, parent, false)) {
                    @Override
                    public void onSingleClicked() {
                        HLSPlayerActivity.play(AutoPlayActivity.this, chat.FollowingID, chat.ID, null, null, null);
                        popupWindow.dismiss();
                    }
                };
                holder.setActivity(AutoPlayActivity.this);
                return holder;
            }

            @Override
            public void onBindViewHolder(ChatBriefHolder holder, int position) {
                holder.setTileWidth(SystemUtil.getScreenWidth(AutoPlayActivity.this) / spanCount);
                holder.bindData(datas.get(position));
            }

            @Override
            public int getItemCount() {
                return datas.size();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private final AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uiFragment.getView() != null) {
                        uiFragment.updateProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        nextItem();
                    }
                }
            });
        }
    };

    private class AutoPlayAdapter extends FragmentPagerAdapter {
        private final List<Chat> chatList = new ArrayList<>();
        private final Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();
        private final FragmentManager fragmentManager;

        AutoPlayAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        void setData(List<Chat> data) {
            chatList.addAll(data);
        }

        AbstractAutoplayFragment getFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) ret);
            return ret;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            AbstractAutoplayFragment fragment = fragmentMap.remove(position);
            if (fragment != null) {
                fragment.dispose();
            }
            // The disposed page is removed from the manager so that getItem builds a new one.
            fragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
        }

        @Override
        public Fragment getItem(int position) {
            Chat chat = chatList.get(position);
            AbstractAutoplayFragment fragment;
            if (chat.Type == 14 || chat.Type == 11 || chat.Type == 51 || chat.Type == 70) {
                fragment = AutoplayMediaFragment.newInstance(nagId, chat);
            } else if (chat.Type == 1 && chat.CashPoints > 0) {
                fragment = AutoplayGiftFragment.newInstance(nagId, chat);
            } else {
                fragment = AutoplayADFragment.newInstance();
            }
            fragment.setPlayStateCallback(stateCallback);
            return fragment;
        }
    }
}
