/*
 * Pages through a channel's entries one at a time in an HVViewPager, and when the adapter reaches
 * the end it moves on to the next category in a loop. Data arrives on the Otto bus:
 * SetListDataEvent carries a default list or a category to play, and SetCategoryEntriesEvent
 * carries the category list. Both are filtered by channel id, and the latest of each is kept so
 * either can be replayed when the other arrives. Playing a category fetches its chats through
 * EventProxy or LikeProxy and feeds them back as a new SetListDataEvent on the UI thread. Adapter
 * playback starts only while isShowOnScreen is true and pauses on onPause or when the fragment is
 * hidden.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.split.SelectCateroyEvent;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.HVViewPager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry的pager显示
 */
public class EntryPagerFragment extends Fragment implements ShowEntryListFragment {
    private static final String TAG = "EntryPagerFragment";
    /**
     * Saved as a Serializable argument and restored in onCreate; every bus event is matched
     * against it.
     */
    private Long mChannelId;

    private HVViewPager mPagerView;
    private EntryPageAdapter mPageAdapter;

    //进来之后第一次应该展示的东西
    private SetListDataEvent firstDefault;
    /**
     * firstDefault and firstCategory keep the latest event of each kind for this channel, so each
     * handler can hand over to the other.
     */
    private SetCategoryEntriesEvent firstCategory;

//  无限循环tv
    private List<Entry> categories = new ArrayList<>();

    private boolean isShowOnScreen = false;
    /**
     * The category whose chats are in the pager; it stays null until the first playCategory.
     */
    private Entry currentCategory = null;

    public static EntryPagerFragment newInstance(Long cid) {
        EntryPagerFragment fragment = new EntryPagerFragment();
        fragment.mChannelId = cid;
        Bundle args = new Bundle();
        args.putSerializable("channel_id", cid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Before onCreateView there is no adapter yet, so only the flag is stored; onResume or the
     * next event then acts on it.
     */
    public void setShowOnScreen(boolean showOnScreen) {
        isShowOnScreen = showOnScreen;
        if (mPageAdapter != null) {
            if (isShowOnScreen) {
                mPageAdapter.start(mPagerView.getCurrentItem());
            } else {
                mPageAdapter.pause();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChannelId = (Long) getArguments().getSerializable("channel_id");
        }
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_simple, container, false);

        mPagerView = (HVViewPager) view.findViewById(R.id.pager_view);
        mPagerView.setSwipeOrient(1);

        mPageAdapter = new EntryPageAdapter(getActivity(), mChannelId);
        mPageAdapter.setPagerRef(mPagerView);
        mPagerView.setAdapter(mPageAdapter);
        // Keeps three pages on each side of the current one alive.
        mPagerView.setOffscreenPageLimit(3);

        mPagerView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page starts adapter playback at that position.
                mPageAdapter.start(position);
            }
        });

        mPageAdapter.setTobeEndListener(new EntryPageAdapter.OnPlayToEndListener() {
            @Override
            public void toBeEnd() {
                // The adapter reports that it has played to the end of its list, and the fragment
                // then advances to the next category.
                playInCategories();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only if the fragment is meant to be visible, at the page the pager is
        // on.
        if (mPageAdapter != null && isShowOnScreen) {
            mPageAdapter.start(mPagerView.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setDatas(List<Entry> datas) {

    }

    private void startFirst() {
        // The start is delayed by one second. isShowOnScreen is checked again when the delay ends,
        // so a fragment hidden in the meantime does not start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null && isShowOnScreen) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent event) {
        // Compares with longValue because == on two Long objects compares references, not values.
        if (event.relativeChannelId.longValue() == mChannelId.longValue()) {
            firstDefault = event;
            // An event that names a category plays that category instead of its own list.
            if (event.category != null) {
                playCategory(event.category);
            } else {
                if (firstDefault.datas.size() > 0) {
                    mPageAdapter.setData(event.datas);
                    mPagerView.setCurrentItem(0);
                    if (event.datas != null && event.datas.size() > 0) {
                        startFirst();
                    }
                    // After the list is handed to the adapter, the stored event's list is replaced
                    // with an empty one. A later whenCategoryEntries then starts the category
                    // rotation instead of replaying the same list.
                    event.datas = new ArrayList<>();
                } else {
                    if (firstCategory != null) {
                        // An empty default list falls back to the stored category event, which
                        // advances to the next category.
                        whenCategoryEntries(firstCategory);
                    }
                }
            }
        }
    }

    @Subscribe
    public void whenCategoryEntries(SetCategoryEntriesEvent event) {
        if (event.relativeChannelId.longValue() == mChannelId.longValue()) {
            firstCategory = event;
//            如果 firstdefault中有数据，则把default传过去
            if (firstDefault != null && firstDefault.datas.size() > 0) {
                whenSetListData(firstDefault);
            } else {
                // The category list is replaced as a whole, never merged, so duplicates come only
                // from the event itself.
                categories.clear();
                categories.addAll(event.datas);
                playInCategories();
            }
        }
    }

//  切换到下一个category
    private void playInCategories() {
        // 当前category为null，并且列表内部有数据，则默认展示list中的第一个
        if (currentCategory == null && categories.size() > 0) {
            // With no current category the rotation starts at index 0. An empty list with a null
            // current falls into the loop, which runs zero times.
            playCategory(categories.get(0));
        } else {
            // Finds the current category by id and plays the one after it. Example: with 3
            // categories and the current one at index 2, i + 1 == 3 wraps back to index 0. If the
            // current id is not in the list, nothing is played.
            for (int i = 0; i < categories.size(); i++) {
                // 如果当前category的id等于页面上展示的cate，则将切换到category list中的下一个
                if (categories.get(i).getId().longValue() == currentCategory.getId().longValue()) {
                    // 如果category已经是list中的最后一个，则再次显示第一个
                    if (i + 1 == categories.size()) {
                        playCategory(categories.get(0));
                    } else {
                        playCategory(categories.get(i + 1));
                    }
                    break;
                }
            }
        }
    }

//  播放
    private void playCategory(final Entry category) {
        // Set before the fetch, so that playInCategories advances from this category even while
        // its request is still running.
        currentCategory = category;

        if (category instanceof Event) {
            EventProxy.getInstance().command(category.getId(), ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    // Chats from an Event category get the negated category id as their room id,
                    // so id 12 becomes -12; Like categories below keep the id as it is.
                    handleItemInCategory(ret, chats, -category.getId(), error);
                }
            });
        } else if (category instanceof Like) {
            LikeProxy.getInstance().getSpecialChats(category.getId(), 21, 0, new ChatCallback() {
                @Override
                public void callback(List<Chat> list) {
                    handleItemInCategory(ret, list, category.getId(), error);
                }
            });
        }
        // 发送 SelectCateroyEvent
        EventBus.getBus().post(new SelectCateroyEvent(mChannelId, category));
    }

    /**
     * Proxy callbacks may arrive off the UI thread, so the work is posted to it, and skipped if
     * the fragment is no longer attached. err == 1 means success: playback pauses, each chat is
     * tagged with tId and copied into an Entry list, and that list goes back through
     * whenSetListData as if it had come from the bus.
     */
    private void handleItemInCategory(final int err, final List<Chat> list, final Long tId, final String resp) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
//                    获取成功
                    if (err == 1) {
                        mPageAdapter.pause();
                        List<Entry> entryList = new ArrayList<>();
                        for (Chat chat : list) {
                            chat.t_RoomId = tId;
                            entryList.add(chat);
                        }
                        // Clears the callback's list after copying; entryList still holds the same
                        // chat objects.
                        list.clear();
                        whenSetListData(new SetListDataEvent(mChannelId, entryList));
                    } else {
                        // Concatenating with "" turns a null message into the text "null" instead
                        // of passing null to the Toast.
                        Toast.makeText(getActivity(), "" + resp, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
