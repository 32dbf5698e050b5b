/*
 * Shows a swipeable pager of chat and item entries and runs per-item actions on them. Entries are
 * loaded by id from local database rows (ChatMessage, Item, Temp) and parsed with Gson, either
 * right away or after a channel Event is fetched. The inner adapter creates one fragment per
 * entry, chosen by the entry's type codes, and keeps a list of live fragments so that Otto bus
 * events and activity results can reach the page on screen. The options menu and dialogs send
 * delete, stick, share, report, forward and notification requests through the proxy singletons.
 * Their callbacks can arrive off the UI thread, so view work is moved back with runOnUiThread, and
 * the static instance field points at this activity between onCreate and onDestroy.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FinishPagerEvent;
import com.garmeren.android.events.ToDeleteChatItemEvent;
import com.garmeren.android.events.ToFavChatItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.APPItemFragment;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.fragments.MatchItemFragment;
import com.garmeren.android.fragments.MonsterDetailFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Apps;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.module.forum.ForumItemFragment;
import com.garmeren.module.job.JobItemFragment;
import com.garmeren.module.market.MarketPlaceItemFragment;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ItemActivity extends DefaultActivity {
    private ActionBar actionBar;
    private ViewPager mViewPager;
    private ItemPagerAdapter pagerAdapter;
    private static final String TAG = "ItemActivity";
    /**
     * Channel fetched by loadChannel. It stays null when the activity is started without a
     * channelId extra, and in that case fragments get no root channel and most channel-based
     * entries of the options dialog are left out.
     */
    private Event mChannel;
    /**
     * Becomes true only after the group-membership check in loadDiagnoseGroup reports ret 1. It
     * adds the diagnose entry to the options dialog.
     */
    private boolean canDiagnose = false;
    /**
     * Holds the notification dialog opened by option 9, so the send callback can dismiss it.
     * Inside the DialogInterface listeners, a parameter named dialog hides this field.
     */
    private AlertDialog dialog;
    /**
     * Read from the intent and 0 when the extra is absent. When it is nonzero and APP matches the
     * literal checked below, deletes target this id instead of the displayed chat, and the
     * activity then simply finishes.
     */
    private Long linkChatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        actionBar = getSupportActionBar();
        // Published here so other code can reach the live activity. onDestroy clears it again.
        instance = this;
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            // getLongExtra returns the default 0 when the extra is missing. The value is autoboxed
            // into the Long field, and the later comparisons with 0 unbox it.
            linkChatId = intent.getLongExtra("linkChatId",0);
        }

        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);
        // The adapter also listens for page changes, so its onPageSelected keeps the action bar
        // title in step with the visible entry.
        mViewPager.addOnPageChangeListener(pagerAdapter);

        // The membership check runs alongside the item load. It only affects the menu, which it
        // invalidates once it succeeds.
        loadDiagnoseGroup();

        // With a channel id, items load only inside the channel callback, after mChannel is set,
        // so that getItem can pass the channel to each fragment. Otherwise they load immediately
        // on the UI thread. In both paths loadItems reads the itemIds and itemTypes extras and
        // indexes them, so a launcher must supply both.
        if (getIntent().hasExtra("channelId")) {
            loadChannel(getIntent().getLongExtra("channelId", 0));
        } else {
            loadItems(getIntent().getLongExtra("initId", 0), getIntent().getLongArrayExtra("itemIds"), getIntent().getIntArrayExtra("itemTypes"));
        }
        // Registration comes last in onCreate. Bus events posted before this point do not reach
        // this activity.
        EventBus.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops bus events from arriving while the activity
        // is being torn down.
        EventBus.getBus().unregister(this);
        super.onDestroy();
        instance = null;
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        // Type 1 drops the chat's page and type 0 pushes the new chat data into the fragment of
        // the current page. Any other type is ignored.
        if (event.type == 1) {
            pagerAdapter.delete(event.chat);
            // Removing the last page closes the activity. Otherwise the title is refreshed for
            // whichever page is current after the removal.
            if (pagerAdapter.getCount() == 0) {
                finish();
            } else {
                setActionBarTitle(formatString(pagerAdapter.entrys.get(mViewPager.getCurrentItem()).getTitle()));
            }
        } else if (event.type == 0) {
            pagerAdapter.getFragment(mViewPager.getCurrentItem()).setData(event.chat);
        }
    }

    @Subscribe
    public void toDeleteChatItem(ToDeleteChatItemEvent event) {
        // Two delete paths. With the matching APP value and a nonzero linkChatId, the linked item
        // is deleted and the activity finishes. Otherwise the event's chat is deleted, and the
        // cleanup in the UI-thread block follows.
        if ("poollive".equals(AppConfiguration.get().APP) && linkChatId != 0){
            EventProxy.getInstance().deleteItem(linkChatId, 6, new BaseCallback() {
                @Override
                public void callback() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        }else {
            // The anonymous callback reads event, so event must stay effectively final.
            EventProxy.getInstance().deleteItem(event.chat.ID, 6, new BaseCallback() {
                @Override
                public void callback() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both steps run on the UI thread because the ChatChangedEvent of type
                            // 1 reaches whenChatChanged, which edits the adapter and the pager.
                            ChatProxy.getInstance().removeLocalChat(event.chat.ID);
                            EventBus.getBus().post(new ChatChangedEvent(1, event.chat));
                        }
                    });
                }
            });
        }
    }

    @Subscribe
    public void toFavChatItem(ToFavChatItemEvent event) {
        // Copies the chat's fields into a new request, with referenceid pointing back to the
        // original chat. Type 14 is kept as is and every other type is sent as 11.
        final Chat chat = event.chat;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", chat.Address));
        params.add(new NameValue("points", chat.Points));
        params.add(new NameValue("radius", chat.Radius));
        params.add(new NameValue("audiourl", chat.AudioUrl));
        params.add(new NameValue("fileurl", chat.FileUrl));
        // geocode joins latitude, longitude and radius with commas. For example, Lat 1.5, Log 2.0
        // and Radius 100 give "1.5,2.0,100".
        params.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("pageurl", chat.PageUrl));
        params.add(new NameValue("photoid", chat.PhotoID));
        params.add(new NameValue("referenceid", chat.ID));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("extrainfo", chat.ExtraInfo));
        if (chat.Type == 14)
            params.add(new NameValue("type", 14));
        else
            params.add(new NameValue("type", 11));

        // The request goes to a fixed target id. The callback records the original chat id through
        // CacheMap as a favourite and then shows a success snackbar on the UI thread.
        ChatProxy.getInstance().chatApi(138529L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat share) {
                CacheMap.saveFavItemId(ItemActivity.this, event.chat.ID);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Subscribe
    public void finishPager(FinishPagerEvent event) {
        // Every FinishPagerEvent closes this activity, whatever the event holds.
        finish();
    }

    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event) {
        // The like is forwarded only when the event says liked and the fragment of the current
        // page is still live. getFragment returns null for a page that has not been created.
        BaseItemFragment fragment = pagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null && event.liked) {
            fragment.likeItem();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK results are handled, and all of them act on the entry of the current
        // page. Codes 5 to 8 come from the pickers in the forward submenu of option 7, code 49
        // removes the current chat and closes the activity, and any other code is passed on to the
        // current fragment.
        if (resultCode == RESULT_OK) {
            Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
            if (requestCode == 5) {
                long[] ids = intent.getLongArrayExtra("ids");
                // Only the first picked channel is used, so the picker is expected to return a
                // non-empty "ids" array.
                forward2Channel(ids[0], entry);
            } else if (requestCode == 6) {
                long[] ids = intent.getLongArrayExtra("ids");
                top2Channel(ids[0], entry);
            } else if (requestCode == 7) {
                long[] ids = intent.getLongArrayExtra("ids");
                // Unlike the other picker results, the whole id array is passed on, and each
                // picked room gets its own forward.
                forward2Room(ids, entry);
            } else if (requestCode == 8) {
                long[] ids = intent.getLongArrayExtra("ids");
                top2Room(ids[0], entry);
            } else if (requestCode == 49) {
                // This branch assumes the current entry is a Chat. Posting type 1 lets any other
                // subscriber drop the chat as well before this activity finishes.
                Chat chat = (Chat) entry;
                EventBus.getBus().post(new ChatChangedEvent(1, chat));
                finish();
            } else {
                BaseItemFragment fragment = pagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, intent);
                }
            }

        }
    }

    /**
     * Builds the common forward request from a Chat: the title comes from getTitle, subtype is
     * always 6 and referenceid links to the original. The returned list is new for each call, so
     * forward2Room can append a room parameter to its own copy.
     */
    private List<NameValue> generateForwardParams(Entry entry) {
        Chat chat = (Chat) entry;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", chat.getTitle()));
        params.add(new NameValue("fileurl", chat.FileUrl));
        params.add(new NameValue("pageurl", chat.PageUrl));
        params.add(new NameValue("audiourl", chat.AudioUrl));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("subtype", 6));
        params.add(new NameValue("referenceid", chat.ID));
        params.add(new NameValue("followingid", chat.FollowingID));
        params.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        return params;
    }

    /**
     * Posts the forward to the picked channel. A success snackbar is shown on the UI thread only
     * when the proxy reports ret 1.
     */
    private void forward2Channel(Long channelId, final Entry entry) {
        ChatProxy.getInstance().chatApi(channelId, null, generateForwardParams(entry), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(mViewPager, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void top2Channel(Long channelId, final Entry entry) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", "chat://" + entry.getId()));
        EventProxy.getInstance().eventApi(channelId, params, new EventCallback() {
            @Override
            public void callback(Event msg) {
                if (ret == 1) {

                    Snackbar.make(mViewPager, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Handles each picked room separately. It first loads the Like record for the room id and then
     * posts the forward to that like's FollowingID, with "room" set to the like's ID. The requests
     * do not depend on each other, and none of them reports back to the user.
     */
    private void forward2Room(long[] ids, final Entry entry) {
        for (long id : ids) {
            LikeProxy.getInstance().getLike(id, new LikeCallback() {
                @Override
                public void callback(final Like like) {
                    if (ret == 1) {
                        List<NameValue> params = generateForwardParams(entry);
                        params.add(new NameValue("room", like.ID));
                        ChatProxy.getInstance().chatApi(like.FollowingID, null, params, new ChatCallback() {
                            @Override
                            public void callback(Chat msg, List<Comment> comments) {

                            }
                        });
                    }
                }
            });
        }
    }

    private void top2Room(Long likeId, final Entry entry) {
        LikeProxy.getInstance().getLike(likeId, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                if (ret == 1 && like != null) {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("address", "chat://" + entry.getId()));
                    LikeProxy.getInstance().likeApi(like.FollowingID, like.ID, params, new LikeCallback() {
                        @Override
                        public void callback(Like msg) {
                            if (ret == 1) {
                                Snackbar.make(mViewPager, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On success this stores the channel, invalidates the menu so the channel-based options can
     * appear, and then loads the items. If the channel request fails, no items load and the pager
     * stays empty.
     */
    private void loadChannel(Long eventId) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event msg) {
                if (ret == 1 && msg != null) {
                    mChannel = msg;
                    ItemActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ItemActivity.this.getWindow().invalidatePanelMenu(0);
                        }
                    });
                    // Runs on the thread that delivers the proxy callback, which is why loadItems
                    // posts its pager updates to the UI thread.
                    loadItems(getIntent().getLongExtra("initId", 0), getIntent().getLongArrayExtra("itemIds"), getIntent().getIntArrayExtra("itemTypes"));
                }
            }
        });
    }

    /**
     * Reads the group id from the config parameter DIAGNOSE_GROUP_ID and checks membership only
     * when that value parses as a long. The result is checked on the UI thread, because it sets
     * canDiagnose and rebuilds the menu.
     */
    private void loadDiagnoseGroup() {
        String idStr = SystemUtil.getConfigParameter(this, "DIAGNOSE_GROUP_ID");
        if (Util.isLong(idStr)) {
            ActivityHelper.isInGroup(this, Long.parseLong(idStr), new BaseCallback() {
                @Override
                public void callback() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                canDiagnose = true;
                                getWindow().invalidatePanelMenu(0);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Resolves each id in order. A non-negative id first looks for a ChatMessage row parsed as a
     * Chat, then for an Item row with the matching entry of types. A negative id looks for a Temp
     * row. Ids with no row are skipped, so the loaded list can be shorter than ids.
     */
    private void loadItems(long initId, long[] ids, int[] types) {
        Gson gson = new Gson();
        User host = UserProxy.getInstance().getHostUser();
        int position = 0;
        final List<Entry> loaded = new ArrayList<>();
        for(int i = 0; i < ids.length; i ++) {
            long id = ids[i];
            // Taking loaded.size() before the entry is added gives the index the entry will get.
            // For example, with ids {5, 9, 12}, initId 12 and no row for 9, position becomes 1,
            // which is exactly where entry 12 lands.
            if (initId == id) {
                position = loaded.size();
            }
            if (id >= 0) {
                Entry entry = null;
                // ActiveAndroid's Select runs the query synchronously on the calling thread.
                ChatMessage message = new Select().from(ChatMessage.class).where("id=?", id).executeSingle();
                if (message != null) {
                    entry = gson.fromJson(message.content, Chat.class);
                }
                if (entry == null) {
                    // Reached only when no ChatMessage row exists. The lookup reads an Item row
                    // with this id and type when one is stored, and item.type picks the class from
                    // Item.ITEM_CLASS.
                    Item item = new Select().from(Item.class).where("id=? and type=?", id, types[i]).executeSingle();
                    if (item != null)
                        entry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type]);
                }
                if (entry != null)
                    loaded.add(entry);
            } else {
                // Negative ids point to locally stored temp items
                Temp temp = Temp.load(Temp.class, Math.abs(id));
                if (temp != null) {
                    // The temp row is turned into a Chat for the host user fetched once above, so
                    // temp entries always appear as chats.
                    Chat chat = temp.parseChat(host);
                    loaded.add(chat);
                }
            }
        }

        // This runs on whatever thread calls loadItems, which is the network callback thread when
        // loadChannel is used. The entries and pager updates are therefore posted to the UI thread,
        // and the position is copied into a final local so the lambda can capture it.
        final int finalPosition = Math.max(0, Math.min(position, loaded.size() - 1));
        runOnUiThread(() -> {
            // Appends to whatever the adapter already holds, and notifyDataSetChanged then makes
            // the pager rebuild its pages.
            pagerAdapter.entrys.addAll(loaded);
            pagerAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(finalPosition);
            getWindow().invalidatePanelMenu(0);
            // The check guards the lookup at finalPosition, because finalPosition is 0 even when
            // the list is empty.
            if (!pagerAdapter.entrys.isEmpty()) {
                setActionBarTitle(formatString(pagerAdapter.entrys.get(finalPosition).getTitle()));
            }
        });
        
    }

    /**
     * Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged drops and
     * recreates all pages. That rebuild is how delete and update take effect. The adapter also
     * serves as the pager's page change listener.
     */
    private class ItemPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
        private ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        List<Entry> entrys = new ArrayList<>();
        /**
         * Fragments are removed again when the adapter destroys them, so getFragment returns the
         * live one for an id.
         */
        List<BaseItemFragment> mFrags = new ArrayList<>();

        /**
         * Removes only the first entry whose id equals the given one, comparing long values rather
         * than Long references. It does nothing when no entry matches.
         */
        public void delete(Entry item) {
            for (int i = 0; i < entrys.size(); i++) {
                if (entrys.get(i).getId().longValue() == item.getId().longValue()) {
                    entrys.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        /**
         * Replaces the first entry with the same id by the new object, matched the same way as in
         * delete. When no entry matches, the list is left unchanged.
         */
        public void update(Entry newData) {
            int i = 0;
            for (Entry entry : entrys) {
                if (entry.getId().longValue() == newData.getId().longValue()) {
                    entrys.set(i, newData);
                    notifyDataSetChanged();
                    return;
                }
                i++;
            }
        }


        /**
         * Chooses the fragment class from Chat.Type: 29 and 79 both give the forum fragment, and
         * unknown types fall back to ChatItemFragment. The bar-hiding side effects run whenever
         * the pager creates that page, which can happen before the page is selected.
         */
        @Override
        public Fragment getItem(int position) {
            BaseItemFragment fragment;
            Entry entry = entrys.get(position);
            if (entry instanceof Chat) {
                Chat chat = (Chat) entry;
                if (chat.Type == 29) {
                    fragment = ForumItemFragment.newInstance(entry);
                }else if(chat.Type == 28){
                    fragment = JobItemFragment.newInstance(entry);
                }else if(chat.Type == 30){
                    fragment = MarketPlaceItemFragment.newInstance(entry);
                }else if (chat.Type == 78) {
                    fragment = MonsterDetailFragment.newInstance(entry);
                } else if (chat.Type == 40) {
                    fragment = APPItemFragment.newInstance(entry);
                } else if (chat.Type == 34) {
                    fragment = MatchItemFragment.newInstance(entry);
                } else if (chat.Type == 79) {
                    fragment = ForumItemFragment.newInstance(entry);
                } else if(chat.Type == 81 && chat.SubType == 24){
                    // Type 81 with SubType 24 hides both the action bar and the system status bar.
                    // Nothing here shows them again.
                    actionBar.hide();
                    SystemUtil.hideSystemStatusBar(ItemActivity.this);
                    fragment = ChatItemFragment.newInstance(entry);
                } else {
                    fragment = ChatItemFragment.newInstance(entry);
                }
            } else {
                // Non-Chat entries always get ChatItemFragment, and the action bar is hidden when
                // homeStyle is 302.
                if (AppConfiguration.get().homeStyle.intValue() == 302){
                    actionBar.hide();
                }
                fragment = ChatItemFragment.newInstance(entry);
            }

            // A fragment receives the root channel only if the channel had arrived when the page
            // was created.
            if(mChannel != null) {
                fragment.setRootChannel(mChannel);
            }

            // Every created fragment is tracked here until destroyItem removes it.
            mFrags.add(fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFrags.remove(object);
            super.destroyItem(container, position, object);
        }

        /**
         * Looks the fragment up by the id of its item, not by position, so it stays correct after
         * the list changes. It returns null when that page is not currently created.
         */
        private BaseItemFragment getFragment(int position) {
            Entry entry = entrys.get(position);
            for (BaseItemFragment fragment : mFrags) {
                if (fragment.mItem.getId().longValue() == entry.getId().longValue()) {
                    return fragment;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return entrys.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Gives a one-based counter, for example "2/5" for the second of five entries.
            return (position + 1) + "/" + entrys.size();
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every branch sets the same URL-decoded title of the selected entry.
            if (entrys.get(position) instanceof Chat) {
                if (((Chat) entrys.get(position)).SubType == 16) {
                    setActionBarTitle(formatString(entrys.get(position).getTitle()));
                } else {
                    setActionBarTitle(formatString(entrys.get(position).getTitle()));
                }
            } else {
                setActionBarTitle(formatString(entrys.get(position).getTitle()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so each invalidatePanelMenu call above
        // brings it up to date with the current entry and with canDiagnose.
        menu.clear();
        if ("poollive".equals(AppConfiguration.get().APP)) {
            // The entries load asynchronously, so the list can still be empty here. The current
            // entry is assumed to be a Chat.
            if (pagerAdapter.entrys.isEmpty()) return super.onPrepareOptionsMenu(menu);
            Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
            Chat chat = (Chat) entry;
            // Account ids are compared by absolute value against the configured ACCOUNT_ID, here
            // and in the options dialog. Only the owner of the current chat gets this menu.
            long accountId = Math.abs(chat.getAccountId());
            if (accountId == AppConfiguration.get().ACCOUNT_ID) {
                getMenuInflater().inflate(R.menu.menu_action_option_p, menu);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_action_option, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_option && pagerAdapter.entrys.get(mViewPager.getCurrentItem()) instanceof Chat) {
            Chat chat = (Chat)pagerAdapter.entrys.get(mViewPager.getCurrentItem());
            if (chat.Type == 81){
                showZodiacStatus(chat);
            }else {
                showOptionDialog(chat);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a single text entry. The status is breeding when PhotoID is positive and TakenTime
     * has passed, otherwise single, and it is followed by the time left until TakenTime. The value
     * -1 and the empty listener make the dialog display-only.
     */
    private void showZodiacStatus(Chat chat) {
        List<NameValue> options = NameValue.list();
        String message = getString(R.string.status) + ": ";
        if (chat.PhotoID > 0 && chat.TakenTime < System.currentTimeMillis()) {
            message += getString(R.string.breeding);
        } else {
            message += getString(R.string.single);
        }
        message = message + "\n\n";

        long duration = chat.TakenTime - System.currentTimeMillis();
        if (duration > 0) {
            // Milliseconds are converted to seconds before formatting. For example, a TakenTime
            // 90,000 ms ahead passes 90 seconds.
            message = message + DateUtil.getDurationTime(duration / 1000, "hr", "min", "sec");
        } else {
            message = message + "0 ' 0 ' 0";
        }
        options.add(new NameValue(message, -1));

        OptionListDialog.show(this, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
            }
        });
    }


    /**
     * Collects the options as label and value pairs, where the value is a number that the
     * listener's branches compare against. Which options appear depends on the app value,
     * canDiagnose, mChannel's kind and owner, and the chat's owner, type and subtype.
     */
    private void showOptionDialog(final Chat chat) {
        List<NameValue> options = NameValue.list();
        String device = "Web";
        // DeviceFrom 64 shows IOS, 65 shows Android, and null or any other value shows Web. The
        // null checks come before the comparisons, which unbox DeviceFrom.
        if (chat.DeviceFrom != null && chat.DeviceFrom == 64) {
            device = "IOS";
        } else if (chat.DeviceFrom != null && chat.DeviceFrom == 65) {
            device = "Android";
        }
        // Header line with the id and source device. Its value -1 matches no branch of the
        // listener.
        options.add(new NameValue("ID:" + chat.ID + "\n" + getString(R.string.come_from_device, device), -1));
        if (!"poollive".equals(AppConfiguration.get().APP)){
            options.add(new NameValue(getString(R.string.copy_to_clipboard), 0));
        }
        if (canDiagnose) {
            options.add(new NameValue(getString(R.string.diagnose), 1));
        }

        // Stick to top is offered only to the owner of a market or forum channel. The label
        // switches to cancel when the chat's SubType is already 100.
        if (mChannel != null && Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID && (mChannel.isMarket() || mChannel.isForum())){
            if (chat.SubType == 100){
                options.add(new NameValue(getString(R.string.cancel_stick_top), 2));
            }else {
                options.add(new NameValue(getString(R.string.stick_top), 2));
            }
        }
        // For these channel kinds, the owner of the item or of the channel gets edit, delete and
        // share, plus report when they own the channel. Everyone else gets share and report.
        if (mChannel != null && (mChannel.isMarket() || mChannel.isForum() || mChannel.isJob() || mChannel.isMatchPost() || mChannel.isAllApps() || mChannel.isIBAA() || mChannel.isBroadcast())){
            if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID){
                options.add(new NameValue(getString(R.string.edit), 6));
                options.add(new NameValue(getString(R.string.delete), 3));
                options.add(new NameValue(getString(R.string.share), 4));
                if (Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID){
                    options.add(new NameValue(getString(R.string.report), 5));
                }
            }else {
                options.add(new NameValue(getString(R.string.share), 4));
                options.add(new NameValue(getString(R.string.report), 5));
            }
            // With the matching APP value, the item's owner also gets forward for Type 34 items,
            // and finish live broadcast unless SubType is already 22.
            if ("poollive".equals(AppConfiguration.get().APP)){
                if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
                    if (chat.Type == 34){
                        options.add(new NameValue(getString(R.string.forward), 7));
                    }
                }
            }
            if ("poollive".equals(AppConfiguration.get().APP)){
                if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
                    if (chat.SubType != 22){
                        options.add(new NameValue(getString(R.string.finish_live_broadcast), 8));
                    }
                }
            }

            // Type 34 items give the notification option to the owner of the item or of the
            // channel.
            if (chat.Type == 34){
                if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                    options.add(new NameValue(getString(R.string.notification_info), 9));
                }
            }

        }

        OptionListDialog.show(this, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
                if (position == 0) {
                    // Copies the title followed by the cover and host photo URLs for an Event, or
                    // by the file and page URLs for a Chat, with each part separated by a blank
                    // line.
                    Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    String content = entry.getTitle() + "\n\n";
                    if (entry instanceof Event) {
                        Event event = (Event) entry;
                        content = content + event.CoverUrl + "\n\n" + event.HostPhotoUrl;
                    } else if (entry instanceof Chat) {
                        Chat c = (Chat) entry;
                        content = content + c.FileUrl + "\n\n" + c.PageUrl;
                    }
                    SystemUtil.copy2Clipboard(ItemActivity.this, R.string.copied, content);
                } else if (position == 1) {
                    Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    if (entry instanceof Chat) {
                        // Diagnose opens the chat read-only and applies only to Chat entries.
                        EditChatActivity.goActivityReadOnly(ItemActivity.this, entry.getId());
                    }
                }else if (position == 2){
                    final Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    final Chat selected = (Chat) entry;

                    List<NameValue> params = NameValue.list();
                    // Toggles stick-to-top on the server: SubType 100 is sent back as 0 and
                    // anything else as 100.
                    if (selected.SubType == 100) {
                        params.add(new NameValue("subtype", 0));
                    } else {
                        params.add(new NameValue("subtype", 100));
                    }

                    ChatProxy.getInstance().chatApi(mChannel.ID, entry.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat msg, List<Comment> comments) {
                            if (ret == 1) {
                                // The local SubType is flipped only after a successful reply, so
                                // the next time the dialog opens it shows the matching stick or
                                // cancel label. The visible page is not rebuilt.
                                selected.SubType = selected.SubType == 100 ? 0 : 100;
                            }
                        }
                    });


                } else if (position == 3){
                    final Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    final Chat selected = (Chat) entry;
                    // Only positive ids reach the server delete. Negative ids are local temp
                    // entries, and nothing happens for them.
                    if(entry.getId() > 0){
                        new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog).setTitle(R.string.delete).setMessage(R.string.delete_this_comment).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // These are the same two delete paths as in toDeleteChatItem, run
                                // here after the user confirms.
                                if ("poollive".equals(AppConfiguration.get().APP) && linkChatId != 0){
                                    EventProxy.getInstance().deleteItem(linkChatId, 6, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                                }else {
                                    EventProxy.getInstance().deleteItem(selected.ID, 6, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ChatProxy.getInstance().removeLocalChat(selected.ID);
                                                    EventBus.getBus().post(new ChatChangedEvent(1, selected));
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }else if (position == 4){
                    final Chat selected = (Chat)pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    // Creates a share record under a fixed id and then builds the ShareEntry from
                    // the reply. The title falls back to the message when empty, and the file URL
                    // is passed through TransferMgr.signUrl only when one exists.
                    ChatProxy.getInstance().newShareItem(1470426L, selected.ID, selected.Title, selected.Message, 6, new ChatCallback() {
                        @Override
                        public void callback(final Chat share, List<Comment> comments) {
                            if (ret == 1) {
                                if (share != null) {
                                    final ShareEntry shareEntry = new ShareEntry(5, "From " + share.getAccountName() + " (" + getResources().getString(R.string.app_name) + ")",
                                            !TextUtils.isEmpty(selected.Title) ? selected.Title : selected.Message, share.getShareUrl(), !TextUtils.isEmpty(selected.FileUrl) ? TransferMgr.signUrl(selected.FileUrl) : null,
                                            share.getAccountName(), "", selected);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShareHelper.sendShare(ItemActivity.this, shareEntry);
                                        }
                                    });

                                }
                            }
                        }
                    });
                }else if (position == 5){
                    final Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog).setTitle(R.string.report).setMessage(R.string.tip_report_this_item).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The report is created in the configured reportEventId with readable
                            // text. For example, item 42 gives "Report item ID:(42)".
                            ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, entry.getId(), "Report item ID:(" + entry.getId() + ")", "Title:(" + entry.getTitle() + ") from user : " + entry.getAccountName(), 6, new ChatCallback() {
                                @Override
                                public void callback(Chat msg, List<Comment> comments) {
                                    if (ret == 1) {
                                        Snackbar.make(mViewPager, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // The confirm dialog closes right away and does not wait for the
                            // report request.
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else if (position == 6){
                    Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    // Only positive ids can be edited. All-apps and IBAA channels open
                    // AllAppsActivity with mode 1, and every other channel opens EditChatActivity.
                    if (entry.getId() > 0){
                        if (mChannel.isAllApps() || mChannel.isIBAA()){
                            AllAppsActivity.goActivity(ItemActivity.this,entry.getId(),1);
                        }else {
                            EditChatActivity.goActivity(ItemActivity.this, entry.getId());
                        }
                    }
                } else if (position == 7){
                    // The forward submenu works with the chat captured when the options dialog was
                    // built. Its picker results are handled in onActivityResult, which reads the
                    // page that is current at that later moment.
                    if (chat.ID > 0){
                        List<NameValue> others = NameValue.list();
                        others.add(new NameValue(getResources().getString(R.string.forward_channel), 0));
                        others.add(new NameValue(getResources().getString(R.string.forward_friend_group), 1));
                        others.add(new NameValue(getResources().getString(R.string.forward_channel_briefcase_top), 2));
                        others.add(new NameValue(getResources().getString(R.string.forward_room_top), 3));
                        others.add(new NameValue(getResources().getString(R.string.copy_url), 4));
                        others.add(new NameValue(getResources().getString(R.string.copy_internal_url), 5));

                        OptionListDialog.show(ItemActivity.this, others, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int pos) {
                                switch (pos){
                                    case 0:
                                        // Submenu choices 0 to 3 launch pickers with request codes
                                        // 5, 7, 6 and 8, which onActivityResult maps to
                                        // forward2Channel, forward2Room, top2Channel and top2Room.
                                        SelectEventActivity.pickEvent(ItemActivity.this, 5);
                                        break;
                                    case 1:
                                        SelectRoomActivity.pickRoom(ItemActivity.this, 7);
                                        break;
                                    case 2:
                                        SelectEventActivity.pickEvent(ItemActivity.this, 6);
                                        break;
                                    case 3:
                                        SelectRoomActivity.pickRoom(ItemActivity.this, 8);
                                        break;
                                    case 4:
                                        // Creates the same kind of share record as option 4, but
                                        // only copies its public share URL to the clipboard.
                                        ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                            @Override
                                            public void callback(final Chat share, List<Comment> comments) {
                                                if (ret == 1) {
                                                    if (share != null) {
                                                        SystemUtil.copy2Clipboard(ItemActivity.this, R.string.copied, share.getShareUrl());
                                                    }
                                                }
                                            }
                                        });
                                        break;
                                    case 5:
                                        String chatUrl = "chat://" + chat.ID;
                                        SystemUtil.copy2Clipboard(ItemActivity.this, R.string.copied, chatUrl);
                                        break;
                                }
                            }
                        });
                    }
                }else if (position == 8){
                    new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog).setMessage(R.string.info_sure_reserve1).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Chat item = (Chat) pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                            List<NameValue> params = new ArrayList<>();
                            // Type 14 items are also marked with subtype 22. This is the same
                            // value that hides the finish option for an item the next time the
                            // dialog is built.
                            if (item.Type == 14){
                                params.add(new NameValue("subtype", 22));
                            }
                            // The replay page URL is made from the channel's replay domain, a
                            // fixed path segment, the item's PageUrl passed through Apps.getStr,
                            // and a "-vod.m3u8" suffix.
                            params.add(new NameValue("pageurl", "http://" + mChannel.getRtmpReplayDomain() +"/poollive1000/"+ Apps.getStr(item.PageUrl) + "-vod.m3u8"));
                            ChatProxy.getInstance().chatApi(null, item.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(Chat msg, List<Comment> comments) {
                                    // Here dialog is the onClick parameter, and it is dismissed
                                    // from the request callback.
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else if (position == 9){
                    final Chat selected = (Chat)pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    View view = LayoutInflater.from(ItemActivity.this).inflate(R.layout.notification_send_dialog, null);
                    FontEditText info_notification = (FontEditText) view.findViewById(R.id.notification_edit);
                    TextView send_notification = (TextView) view.findViewById(R.id.send_notification);
                    send_notification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty or blank-only input is refused with a hint. Otherwise the
                            // trimmed text goes out as a comment on the selected item, with the
                            // codes 6 and 80.
                            if (!TextUtils.isEmpty(info_notification.getText().toString().trim())){
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("message", info_notification.getText().toString().trim()));
                                CommentProxy.getInstance().sendComment(selected.getFollowingId(), selected.getId(), 6, 80, params, new CommentCallback() {
                                    @Override
                                    public void callback(Comment comment) {
                                        ItemActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Success closes the dialog stored in the activity
                                                // field, and both the result check and the toasts
                                                // run on the UI thread.
                                                if (ret == 1){
                                                    dialog.dismiss();
                                                    Toast.makeText(ItemActivity.this, R.string.send_notification_succeed, Toast.LENGTH_SHORT).show();
                                                }else {
                                                    Toast.makeText(ItemActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                });
                            }else {
                                Toast.makeText(ItemActivity.this, getString(R.string.edit_info), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog);
                    builder.setView(view);
                    builder.create();
                    // The dialog is kept in the field so that the send callback above can dismiss
                    // it.
                    dialog = builder.show();
                }
            }
        });
    }

    /**
     * ids and types are parallel arrays, and loadItems reads types[i] for each id, so types must
     * be at least as long as ids.
     */
    public static void goActivity(Context ctx, long initId, long[] ids, int[] types) {
        Intent goItem = new Intent(ctx, ItemActivity.class);
        goItem.putExtra("initId", initId);
        goItem.putExtra("itemIds", ids);
        goItem.putExtra("itemTypes", types);
        ctx.startActivity(goItem);
    }

    /**
     * Opens a single item with no channel, so mChannel stays null and the channel-based options
     * are left out.
     */
    public static void goActivity(Context ctx, long id) {
        goActivity(ctx, null, id);
    }
    /**
     * Opens a single item with type code 2. A channelId is added only when one is given, and it
     * triggers loadChannel.
     */
    public static void goActivity(Context ctx, final Long channelId, final Long id) {
        Intent goItem = new Intent(ctx, ItemActivity.class);
        if(channelId != null) {
            goItem.putExtra("channelId", channelId);
        }
        goItem.putExtra("initId", id);
        goItem.putExtra("itemIds", new long[]{id});
        goItem.putExtra("itemTypes", new int[]{2});
        ctx.startActivity(goItem);
    }
    /**
     * Same as the single-item launcher, but it also passes linkChatId, which redirects deletes as
     * described at the linkChatId field.
     */
    public static void goActivity(Context ctx, final Long channelId, final Long id, final Long linkChatId) {
        Intent goItem = new Intent(ctx, ItemActivity.class);
        if(channelId != null) {
            goItem.putExtra("channelId", channelId);
        }
        goItem.putExtra("initId", id);
        goItem.putExtra("linkChatId", linkChatId);
        goItem.putExtra("itemIds", new long[]{id});
        goItem.putExtra("itemTypes", new int[]{2});
        ctx.startActivity(goItem);
    }

    /**
     * Same as the single-item launcher, but with type code 0 for the Item lookup.
     */
    public static void goEventItem(Context ctx, final Long channelId, final Long id) {
        Intent goItem = new Intent(ctx, ItemActivity.class);
        if(channelId != null) {
            goItem.putExtra("channelId", channelId);
        }
        goItem.putExtra("initId", id);
        goItem.putExtra("itemIds", new long[]{id});
        goItem.putExtra("itemTypes", new int[]{0});
        ctx.startActivity(goItem);
    }

    /**
     * Decodes URL-encoded titles as UTF-8, so "a%20b" and "a+b" both become "a b". Null or empty
     * text is returned as it is, and malformed input such as "%zz" throws
     * IllegalArgumentException, which is caught, and the text is returned undecoded.
     */
    private String formatString(String text){
        if (text != null && text.length() > 0){
            try {
                text = URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Refers to the running activity only between onCreate and onDestroy, and is null at all other
     * times.
     */
    public static ItemActivity instance = null;
}
