/*
 * Shows one chat room as a scrolling message list, with a composer bar, a multi-select action bar
 * and an optional bot bar, and sends, edits, forwards and deletes messages. Each outgoing message
 * is first saved as a local Temp row and shown as a placeholder that the list later finds by minus
 * that row id. sendMessage then either posts the message at once or uploads its local file first,
 * and onSuccess and onFailure finish the job. History comes from the local store and the server in
 * loadData and loadMore, and live messages arrive as bus events in whenLiveMessage. Picker and
 * editor screens report back through onActivityResult by request code, and forwardEv and editEv
 * hold the pending action across that round trip.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.EditChatActionEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.MultiChatActionEvent;
import com.garmeren.android.events.ResumeMessageEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.events.SwitchRoomModeEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.fragments.helper.AMABotBarHelper;
import com.garmeren.android.fragments.helper.RoomActionBarHelper;
import com.garmeren.android.fragments.helper.RoomBotBarHelper;
import com.garmeren.android.fragments.helper.RoomChatBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.room.ChatListAdapter;
import com.garmeren.module.ama.AmaBotActionEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Also acts as the upload listener for its own TransferMgr and as the back handler for its host
 * activity, so both report back into this instance.
 */
public class RoomFragment extends Fragment implements TransferUploadListener,
        RoomActivity.OnBackPress {
    /**
     * LAYOUT_NORMAL inflates fragment_room with a reversed list, so position 0 holds the newest
     * item at the bottom. LAYOUT_EXTERNAL inflates fragment_official with a list in plain
     * top-to-bottom order.
     */
    private static final int LAYOUT_NORMAL = 0;
    private static final int LAYOUT_EXTERNAL = 1;
    private static final String TAG = "RoomFragment";
    /**
     * Passed to the chat bar only when non-zero. External instances never set it, so it stays 0
     * for them.
     */
    private int cashPoints;
    private TransferMgr mTransferMgr;
    private RecyclerView listView;
    private LinearLayoutManager mLayoutManager;
    private ChatListAdapter listAdapter;
    /**
     * Used only to delay the scroll to the newest message after a send.
     */
    private Handler uiHandler = new Handler();
    /**
     * Holds a forward request while the room picker is open, so the request-code 7 result can
     * reach its chats and counter.
     */
    private MultiChatActionEvent forwardEv;
    /**
     * Holds the message being edited while the text entry screen is open, and is read back for
     * request code 18.
     */
    private EditChatActionEvent editEv;
    private View mContentView;
    private Menu mMenu;
    /**
     * Loaded from cache in loadRoom. Most handlers dereference it, so they rely on loadRoom having
     * run first.
     */
    private Like room;
    private Long channelId;
    private Long roomId;
    private int layoutType = LAYOUT_NORMAL;
    private RoomActionBarHelper actionBarHelper;
    private RoomChatBarHelper chatBarHelper;
    private RoomBotBarHelper botBarHelper;
    private OnFragmentCreatedListener onFragmentCreatedListener;
    /**
     * Channel name built by configRoomCommunicateTag. It is null until then, and onResume and
     * onPause skip the join and part while it is empty.
     */
    private String ircRoom;
    /**
     * Set when loadMore starts a request and cleared when its reply is handled, so scrolling
     * cannot start a second request in between.
     */
    private boolean isLoadMore = false;

    /**
     * The factories below set plain fields rather than arguments. An instance made through this
     * constructor alone therefore has a null roomId, which makes onCreateView finish the host
     * activity.
     */
    public RoomFragment() {

    }

    /**
     * Opens a room in the reversed chat layout. A non-zero cashPoints selects the chat bar
     * constructor that takes points.
     */
    public static RoomFragment newNormalInstance(Long channelId, Long roomId, int cashPoints) {
        RoomFragment fragment = new RoomFragment();
        fragment.channelId = channelId;
        fragment.roomId = roomId;
        fragment.cashPoints = cashPoints;
        fragment.layoutType = LAYOUT_NORMAL;
        return fragment;
    }

    /**
     * Opens a room in the official layout and hands the inflated view to the listener from
     * onViewCreated.
     */
    public static RoomFragment newExternalInstance(Long channelId, Long roomId, OnFragmentCreatedListener onFragmentCreatedListener) {
        RoomFragment fragment = new RoomFragment();
        fragment.channelId = channelId;
        fragment.roomId = roomId;
        fragment.layoutType = LAYOUT_EXTERNAL;
        fragment.onFragmentCreatedListener = onFragmentCreatedListener;
        return fragment;
    }

    /**
     * Lets the host supply its menu, so loadRoom and mode switches can rebuild it before the
     * framework calls onPrepareOptionsMenu.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public View getContentView() {
        return mContentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called for this fragment at all.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (layoutType == LAYOUT_NORMAL) {
            mContentView = inflater.inflate(R.layout.fragment_room, container, false);
        } else {
            mContentView = inflater.inflate(R.layout.fragment_official, container, false);
        }
        // The chat bar must exist before loadRoom runs, because loadRoom calls setRoom on it.
        if (cashPoints == 0) {
            chatBarHelper = new RoomChatBarHelper(getActivity()).initView(mContentView.findViewById(R.id.action_bottom_bar));
        } else {
            chatBarHelper = new RoomChatBarHelper(getActivity(), cashPoints).initView(mContentView.findViewById(R.id.action_bottom_bar));
        }
        // In multi-select mode the bottom action bar reports the chosen action. The selected chats
        // are wrapped into an event and handled directly, not through the bus, and the list always
        // returns to normal mode afterwards, even when nothing was selected.
        actionBarHelper = new RoomActionBarHelper(getActivity(), new RoomActionBarHelper.OnActionListener() {
            @Override
            public void onAction(int actionType) {
                Collection<Chat> datas = listAdapter.getSelectedList();
                if (datas != null && datas.size() > 0) {
                    MultiChatActionEvent ev = new MultiChatActionEvent(actionType);
                    ev.chats.addAll(datas);
                    whenMultiChatAction(ev);
                }
                whenSwitchRoomMode(new SwitchRoomModeEvent(0));
            }
        }).initView(mContentView.findViewById(R.id.multi_bottom_bar));
        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        listAdapter = new ChatListAdapter(getActivity());
        // The third argument reverses the list in the normal layout, putting position 0 at the
        // bottom. This is why a send scrolls to position 0 to reveal the newest item.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, layoutType == LAYOUT_NORMAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        // Any touch on the list folds the chat bar's extended panel. Returning false leaves the
        // touch to the list so it can still scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chatBarHelper != null) {
                    chatBarHelper.closeBottomUp();
                }
                return false;
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging trigger. In the reversed layout the last item sits at the top, so the
                // user must be scrolling up (dy < 0) with it in view. In the plain layout it sits
                // at the bottom, so dy > 0 is needed. For a list of 30 items, reaching position 29
                // while moving that way calls loadMore unless a request is already running.
                if (layoutType == LAYOUT_NORMAL) {
                    if (mLayoutManager.findLastVisibleItemPosition() >= (mLayoutManager.getItemCount() - 1) && dy < 0 && !isLoadMore) {
                        loadMore();
                    }
                } else {
                    if (mLayoutManager.findLastVisibleItemPosition() >= (mLayoutManager.getItemCount() - 1) && dy > 0 && !isLoadMore) {
                        loadMore();
                    }
                }
            }
        });
        listAdapter.setOnItemClickListener(new ChatListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                if (chatBarHelper != null) {
                    chatBarHelper.closeBottomUp();
                }
            }
        });
        // loadRoom reads the room and builds ircRoom, so it must run before the chat bar callbacks
        // below can fire. Without a room id the host activity is finished.
        if (roomId != null) {
            loadRoom(roomId);
        } else {
            getActivity().finish();
        }
        // Registration here is paired with unregister in onDestroy, so bus events keep arriving
        // while the fragment is paused.
        EventBus.getBus().register(this);
        // Upload manager whose listener is this fragment; results come back in onSuccess and
        // onFailure.
        mTransferMgr = new TransferMgr(getContext());
        chatBarHelper.setCallback(new RoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String message) {
                // Plain text goes out as type 1, subtype 0. That combination also makes addChat
                // pass the text to the bot API once it is posted.
                addNormalTemp(1, 0, null, message, null, null, null, null, null, null, null, null);
            }

            @Override
            public void voiceCallback(String fileurl, long duration) {
                // Voice and video both take the upload path, with their duration in the points
                // slot. With no title the Temp becomes type 1.
                addUploadTemp(fileurl, null, (int) duration);
            }

            @Override
            public void stickerCallback(String imageurl) {
                addNormalTemp(1, 0, null, null, null, null, null, null, imageurl, null, null, null);
            }

            @Override
            public void videoCallback(String fileurl, long duration) {
                addUploadTemp(fileurl, null, (int) duration);
            }

            @Override
            public void rtcCallback(boolean isVoice) {
                // Calls are skipped silently without a connection. Type 22 is used for voice and
                // 23 otherwise. The peer is OriginalID when the room's absolute AccountID equals
                // the current account, else AccountID, taken as an absolute value: AccountID -5,
                // own id 5 and OriginalID 9 give 9.
                if (SystemUtil.hasInternet(getContext())) {
                    RTCActivity.call(getActivity(), null, room.FollowingID,
                            isVoice ? 22 : 23, room.ID,
                            Math.abs(Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? room.OriginalID : room.AccountID), AppConfiguration.get().ACCOUNT_ID);
                }
            }
        });
        return mContentView;
    }

    /**
     * Returns false after consuming the press, either by leaving multi-select mode or by folding
     * an extended chat bar, checked in that order. Returns true when neither applies.
     */
    @Override
    public boolean onBackPress() {
        if (listAdapter != null && listAdapter.getMode() == 1) {
            whenSwitchRoomMode(new SwitchRoomModeEvent(0));
            return false;
        }
        if (chatBarHelper != null && chatBarHelper.isExtendUp()) {
            chatBarHelper.closeBottomUp();
            return false;
        }
        return true;
    }

    /**
     * Runs after onCreateView, so the listener receives the fully wired content view. Only
     * external instances set a listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (onFragmentCreatedListener != null) {
            onFragmentCreatedListener.onFragmentCreated(mContentView);
        }
    }

    /**
     * Rejoins the channel left in onPause and, once a room is loaded, requests the next page. On
     * the first resume the join repeats the one already made in loadRoom.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(ircRoom)) {
            IMService.joinChannel(getActivity(), ircRoom);
        }
        if (room != null) {
            loadMore();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(ircRoom)) {
            IMService.partChannel(getActivity());
        }
    }

    /**
     * Unlike onPause, this leaves the channel even when ircRoom is empty. Adapter and chat bar
     * resources are released before the bus unregistration.
     */
    @Override
    public void onDestroy() {
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        if (chatBarHelper != null) {
            chatBarHelper.onDestory();
        }
        EventBus.getBus().unregister(this);
        IMService.partChannel(getContext());
        super.onDestroy();
    }

    /**
     * Each live payload is JSON for a Chat. A positive deleteTime rewrites the stored local copy
     * as a type 1 notice. A positive editTime replaces the stored copy with the payload. Types 22
     * and 23 with SubType 1 open the incoming call screen and are not listed. Anything else is
     * appended as news. Any exception, such as unparsable JSON, is printed and the event is
     * dropped.
     */
    @Subscribe
    public void whenLiveMessage(IMMessageEvent event) {
        try {
            Gson gson = new Gson();
            Chat evt = gson.fromJson(event.text, Chat.class);
            if (listAdapter != null) {
                if (evt.deleteTime > 0) {
                    ChatMessage chatMessage = LikeProxy.getInstance(
                    ).getLocalChatMessage(evt.ID);
                    gson = new Gson();
                    Chat chat = gson.fromJson(chatMessage.content, Chat.class);
                    // The stored copy is parsed and changed, rather than the payload, so the
                    // message keeps its other fields while its text becomes the deleted notice and
                    // its media links are cleared.
                    chat.Type = 1;
                    chat.Message = getResources().getString(R.string.message_be_deleted);
                    chat.FileUrl = null;
                    chat.PageUrl = null;
                    chat.AudioUrl = null;
                    chat.Title = null;
                    chatMessage.content = gson.toJson(chat);
                    chatMessage.save();
                    listAdapter.update(evt);
                } else if (evt.editTime > 0) {
                    ChatMessage chatMessage = LikeProxy.getInstance(
                    ).getLocalChatMessage(evt.ID);
                    gson = new Gson();
                    chatMessage.content = gson.toJson(evt);
                    chatMessage.save();
                    listAdapter.update(evt);
                } else if (evt.Type == 22 || evt.Type == 23) {
                    // Call messages with any other SubType are ignored here.
                    if (evt.SubType == 1) {
                        RTCActivity.receive(getActivity(), evt.getId(), room.FollowingID, evt.Type, room.ID,
                                Math.abs(Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? room.OriginalID : room.AccountID), AppConfiguration.get().ACCOUNT_ID);
                    }
                } else {
                    List<Chat> data = new ArrayList<>();
                    data.add(evt);
                    listAdapter.appendNews(data);
                    // A new message can change the latest AMA item, so the chat bar and bot bar
                    // state is recomputed.
                    checkAMACurrentState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A picked item is resent as a new message with its fields copied. Its PhotoID goes into the
     * points slot.
     */
    @Subscribe
    public void whenSelectFavorite(SelectItemEvent event) {
        if (event.item != null) {
            addNormalTemp(event.item.Type, event.item.SubType, event.item.Title, event.item.Message, event.item.Address, event.item.Lat, event.item.Log, event.item.Radius, event.item.FileUrl, event.item.PageUrl, event.item.ID, event.item.PhotoID.intValue());
        }
    }

    /**
     * Type 1 removes the chat from the list and type 0 refreshes it; other types are ignored.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 1) {
            listAdapter.delete(event.chat);
        } else if (event.type == 0) {
            listAdapter.update(event.chat);
        }
    }

    /**
     * Action 0 opens the room picker and finishes in onActivityResult with request code 7. Action
     * 1 sends each chat to a fixed target through forwardItem and records its id with CacheMap.
     * Action 2 deletes. Replies increment the shared ev.count, and the success step runs once the
     * count reaches the number of chats in the event.
     */
    @Subscribe
    public void whenMultiChatAction(final MultiChatActionEvent ev) {
        if (ev.action == 0) {
            forwardEv = ev;
            SelectRoomActivity.pickRoom(getActivity(), 7, 1);
        } else if (ev.action == 1) {
            for (final Chat chat : ev.chats) {
                final Long chatId = chat.ID;
                EventProxy.getInstance().forwardItem(138529L, chat.ID, 6, new BaseCallback() {
                    @Override
                    public void callback() {
                        CacheMap.saveFavItemId(getActivity(), chatId);
                        ev.count++;
                        if (ev.count >= ev.chats.size()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        } else if (ev.action == 2) {
            for (final Chat chat : ev.chats) {
                // Positive ids are server messages, deleted remotely. The list and local rows
                // change only after the last reply, in one batch followed by a single notify.
                if (chat.ID > 0) {
                    EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                        @Override
                        public void callback() {
                            ev.count++;
                            if (ev.count >= ev.chats.size()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (Chat deleted : ev.chats) {
                                            if (deleted.ID > 0) {
                                                new Delete().from(ChatMessage.class).where("id=?", deleted.ID).execute();
                                                listAdapter.deleteWithoutNotify(deleted);
                                            }
                                        }
                                        listAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Non-positive ids are unsent local messages whose Temp row id is the absolute
                    // value, so -42 removes Temp row 42. They are removed at once, without a
                    // server call.
                    Temp.delete(Temp.class, Math.abs(chat.ID));
                    listAdapter.delete(chat);
                }
            }
        }
    }

    /**
     * Keeps the event for the request-code 18 result and opens the text entry screen pre-filled
     * with the current message.
     */
    @Subscribe
    public void whenEditChatMessage(final EditChatActionEvent editEv) {
        this.editEv = editEv;
        ContainerActivity.goForResult(getActivity(), ContainerActivity.FRAGMENT_ENTER_TEXT, 18, getResources().getString(R.string.back), getResources().getString(R.string.tip_please_enter_text), editEv.chat.Message);
    }

    /**
     * Mode 1 is multi-select: the chat bar is folded and hidden and the action bar is shown. Mode
     * 0 reverses this. The menu is rebuilt so its cancel or option entries match the mode.
     */
    @Subscribe
    public void whenSwitchRoomMode(SwitchRoomModeEvent event) {
        listAdapter.switchMode(event.mode);
        onPrepareOptionsMenu(mMenu);
        if (chatBarHelper != null) {
            chatBarHelper.closeBottomUp();
            chatBarHelper.setVisible(event.mode == 0);
        }
        if (actionBarHelper != null) {
            actionBarHelper.setVisible(event.mode == 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Each request code builds a different kind of
        // message.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Photos arrive as a path array. Each non-empty path is uploaded as a type 1
                // message with no title.
                String[] imgs = data.getStringArrayExtra("photos");
                for (String path : imgs) {
                    if (!TextUtils.isEmpty(path)) {
                        addUploadTemp(path, null, null);
                    }
                }
            } else if (requestCode == 31) {
                // A file keeps its name as the title, which makes addUploadTemp use type 4.
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    addUploadTemp(path, new File(path).getName(), null);
                }
            } else if (requestCode == 4) {
                // A location becomes a type 8 message; missing extras default to 0.
                double lat = data.getDoubleExtra("lat", 0);
                double lng = data.getDoubleExtra("lng", 0);
                double radius = data.getDoubleExtra("radius", 0);
                addNormalTemp(8, 0, null, null, null, lat, lng, radius, null, null, null, null);
            } else if (requestCode == 17) {
                if (data.hasExtra("userids")) {
                    // Only the first picked user is sent. It goes as a type 11, subtype 1 card
                    // built from the fetched profile, with the head icon URL as the file url and
                    // the user id as the reference.
                    long[] ids = data.getLongArrayExtra("userids");
                    if (ids != null && ids.length > 0) {
                        UserProxy.getInstance().getProfile(ids[0], new EventCallback() {
                            @Override
                            public void callback(final Event user) {
                                if (ret == 1 && user != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String headUrl = FaceLoader.getHeadIconUrl(user.AccountID);
                                            addNormalTemp(11, 1, user.getAccountName(), user.Description, null, null, null, null, headUrl, null, user.ID, null);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else if (requestCode == 7) {
                // Each picked room receives every pending chat, so the request count is rooms
                // times chats. All replies share forwardEv.count, which is compared against the
                // chat count.
                long[] ids = data.getLongArrayExtra("ids");
                for (long id : ids) {
                    for (Chat chat : forwardEv.chats) {
                        List<NameValue> httpParams = generateForwardParams(chat);
                        httpParams.add(new NameValue("room", id));
                        ChatProxy.getInstance().chatApi(1037556L, null, httpParams, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                forwardEv.count++;
                                if (forwardEv.count >= forwardEv.chats.size() && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else if (requestCode == 18) {
                //编辑聊天文本
                String text = data.getStringExtra("text");
                // The edited text is posted against the original message's ids. On success the
                // stored local copy and the list item both take the chat the server returns.
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("message", text));
                ChatProxy.getInstance().chatApi(editEv.chat.FollowingID, editEv.chat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                            ChatMessage chatMessage = new Select().from(ChatMessage.class).where("id=?", editEv.chat.ID).executeSingle();
                            Gson gson = new Gson();
                            chatMessage.content = gson.toJson(chat);
                            chatMessage.save();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listAdapter.update(chat);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies the message fields so that a forward recreates the message, with referenceid pointing
     * at the source message. The position is joined as lat, log and radius, separated by commas.
     */
    private List<NameValue> generateForwardParams(Chat chat) {
        List<NameValue> httpParams = NameValue.list();
        httpParams.add(new NameValue("referenceid", chat.ID));
        httpParams.add(new NameValue("type", chat.Type));
        httpParams.add(new NameValue("subtype", chat.SubType));
        httpParams.add(new NameValue("message", chat.Message));
        httpParams.add(new NameValue("title", chat.Title));
        httpParams.add(new NameValue("fileurl", chat.FileUrl));
        httpParams.add(new NameValue("pageurl", chat.PageUrl));
        httpParams.add(new NameValue("audiourl", chat.AudioUrl));
        String geocode = chat.Lat + "," + chat.Log + "," + chat.Radius;
        httpParams.add(new NameValue("geocode", geocode));
        return httpParams;
    }

    /**
     * Pairs the subtype chosen for a new message with the latest AMA item it was derived from. The
     * item stays null outside SubType 12 rooms.
     */
    public class SubtypeItem {
        Chat item;
        int subtype;
    }

    /**
     * Outside SubType 12 rooms the requested subtype is returned unchanged. Inside, 104 and 105
     * pass through. Otherwise the owner (current account equal to the absolute AccountID) gets 102
     * after a 101, 103 after a 102 or 103, and 101 in any other case, including no item. Other
     * members get 103 after any of 101 to 103 and -1 otherwise, which checkAMACurrentState uses to
     * hide the chat bar.
     */
    private SubtypeItem getNewAMASubtype(Integer subtype) {
        SubtypeItem item = new SubtypeItem();
        if (room.SubType == 12) {
            Chat latestAMAItem = listAdapter.getLatestAMAItem();
            item.item = latestAMAItem;
            if (subtype == 105 || subtype == 104) {
                item.subtype = subtype;
            } else {
                if (latestAMAItem != null) {
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() == Math.abs(room.AccountID)) {
                        if (latestAMAItem.SubType == 101) {
                            item.subtype = 102;
                        } else if (latestAMAItem.SubType == 102 || latestAMAItem.SubType == 103) {
                            item.subtype = 103;
                        } else {
                            item.subtype = 101;
                        }
                    } else {
                        if (latestAMAItem.SubType == 101 || latestAMAItem.SubType == 102 || latestAMAItem.SubType == 103) {
                            item.subtype = 103;
                        } else {
                            item.subtype = -1;
                        }
                    }
                } else {
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() == Math.abs(room.AccountID)) {
                        item.subtype = 101;
                    } else {
                        item.subtype = -1;
                    }
                }
            }
        } else {
            item.subtype = subtype;
        }
        return item;
    }

    /**
     * Maps a bot bar action to a type 1 notice. Action 0 sends subtype 104 with points -1, action
     * 1 sends subtype 105, and anything else sends subtype 104, each with its own fixed tip text.
     */
    @Subscribe
    public void whenAMABotActionComing(AmaBotActionEvent event) {
        int subtype = 104;
        Integer points = null;
        String tip;
        if (event.action == 0) {
            points = -1;
            tip = "Question recalled";
        } else if (event.action == 1) {
            subtype = 105;
            tip = "Question is rejected";
        } else {
            tip = "Question closed";
        }
        addNormalTemp(1, subtype, null, tip, null, null, null, null, null, null, null, points);
    }

    /**
     * Builds, stores, shows and sends one outgoing message. The Temp is saved before parseChat so
     * it has a row id, and the list later finds the placeholder by minus that id. The item is
     * marked as sending until addChat replaces it or marks it failed.
     */
    private void addNormalTemp(Integer type, Integer subType, String title, String message,
                               String address, Double lat, Double lng, Double radius,
                               String fileUrl, String pageUrl, Long referenceid, Integer points) {
        SubtypeItem subtypeItem = getNewAMASubtype(subType);
        User user = UserProxy.getInstance().getHostUser();
        Temp temp = new Temp();
        temp.title = title;
        temp.message = message;
        temp.roomid = room.ID;
        temp.eventid = room.FollowingID;
        temp.type = type;
        temp.subtype = subtypeItem.subtype;
        temp.address = address;
        temp.lat = lat;
        temp.log = lng;
        temp.radius = radius;
        temp.fileurl = fileUrl;
        temp.pageurl = pageUrl;
        temp.referenceid = referenceid;
        // In SubType 12 rooms the caller's points are not stored; they only decide whether the
        // recipient is chosen below.
        if (room.SubType != 12) {
            temp.points = points != null ? points.longValue() : null;
        }
        temp.takentime = System.currentTimeMillis();
        // For subtypes above 102 with no points, the message is addressed to the other party of
        // the latest AMA item, found the same way as the room peer, and that id is also stored as
        // points. Action 0 from the bot bar passes points -1 and so skips this step.
        if (subtypeItem.subtype > 102 && points == null) {
            temp.to =
                    Math.abs(Math.abs(subtypeItem.item.AccountID) == AppConfiguration.get().ACCOUNT_ID ?
                            subtypeItem.item.OriginalID : subtypeItem.item.AccountID);
            temp.points = temp.to;
        }
        // A reply to a 101 item references that item directly. Replies to later items below 104
        // reuse that item's ReferenceID, so after a 102 whose ReferenceID is 7 the new message
        // references 7. This overrides any referenceid argument.
        if (subtypeItem.item != null) {
            if (subtypeItem.item.SubType == 101) {
                temp.referenceid = subtypeItem.item.ID;
            } else {
                if (subtypeItem.item.SubType < 104) {
                    temp.referenceid = subtypeItem.item.ReferenceID;
                }
            }
        }
        temp.save();
        Chat chat = temp.parseChat(user);
        chat.state = Entry.STATE_SENDING;
        listAdapter.appendItem(chat);
        checkAMACurrentState();
        sendMessage(temp);
        // The delay lets the list add the item before scrolling to position 0, which is the newest
        // message in the reversed layout.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * Upload counterpart of addNormalTemp. The local path is stored as both fileurl and audiourl,
     * and sendMessage uploads it before posting. The subtype is chosen as for subtype 0, and
     * points carries a media duration or null.
     */
    private void addUploadTemp(String fileUrl, String title, Integer points) {
        SubtypeItem subtypeItem = getNewAMASubtype(0);
        User user = UserProxy.getInstance().getHostUser();
        Temp temp = new Temp();
        temp.roomid = room.ID;
        temp.eventid = room.FollowingID;
        temp.type = TextUtils.isEmpty(title) ? 1 : 4;
        temp.points = points != null ? points.longValue() : null;
        temp.title = title;
        temp.subtype = subtypeItem.subtype;
        temp.fileurl = fileUrl;
        temp.audiourl = fileUrl;
        temp.takentime = System.currentTimeMillis();
        // Unlike addNormalTemp, any subtype above 102 sets the recipient here, replacing the
        // duration in points.
        if (subtypeItem.subtype > 102) {
            temp.to = Math.abs(Math.abs(subtypeItem.item.AccountID) == AppConfiguration.get().ACCOUNT_ID ? subtypeItem.item.OriginalID : subtypeItem.item.AccountID);
            temp.points = temp.to;
        }
        // Items other than 101 contribute their Points value as the reference here, not their
        // ReferenceID.
        if (subtypeItem.item != null) {
            if (subtypeItem.item.SubType == 101) {
                temp.referenceid = subtypeItem.item.ID;
            } else {
                temp.referenceid = subtypeItem.item.Points;
            }
        }
        temp.save();
        Chat chat = temp.parseChat(user);
        chat.state = Entry.STATE_SENDING;
        listAdapter.appendItem(chat);
        checkAMACurrentState();
        sendMessage(temp);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * Retries an unsent message whose event id is minus the Temp row id. sendMessage picks the
     * next step from the stored fileurl and resumes an unfinished upload if it holds a transfer
     * id.
     */
    @Subscribe
    public void resumeMessage(ResumeMessageEvent ev) {
        Temp temp = Temp.load(Temp.class, Math.abs(ev.id));
        sendMessage(temp);
    }

    /**
     * Refreshes the menu and sets the title, with a trailing dot while the IM service is
     * connected.
     */
    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent evt) {
        getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        ((DefaultActivity) getActivity()).setActionBarTitle(evt.room.Title + (IMService.isConnected() ? "." : ""));
    }

    /**
     * Any room deletion event finishes the host activity, without checking which room it names.
     */
    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent evt) {
        getActivity().finish();
    }

    /**
     * Keeps the menu for later rebuilds, but nothing is inflated until a room is loaded. The menu
     * is cleared first so repeated calls do not stack items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
        if (room != null && mMenu != null) {
            mMenu.clear();
            if (listAdapter != null && listAdapter.getMode() == 1) {
                getActivity().getMenuInflater().inflate(R.menu.menu_action_cancel, mMenu);
            } else {
                getActivity().getMenuInflater().inflate(R.menu.menu_action_option, mMenu);
            }
        }
    }

    /**
     * The order matters. The room is fetched before the helpers receive it, ircRoom is built
     * before the join at the end, and botBarHelper exists before checkAMACurrentState configures
     * it. The title gets a trailing ellipsis while the IM service is disconnected, except for
     * types 66 and 67.
     */
    public void loadRoom(Long roomId) {
        this.room = LikeProxy.getInstance().getLikeInCache(roomId);
        chatBarHelper.setRoom(this.room);
        botBarHelper = RoomBotBarHelper.getHelper(getActivity(), mContentView.findViewById(R.id.room_tag_bar), room);
        configRoomCommunicateTag();
        getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        if (mMenu != null) {
            onPrepareOptionsMenu(mMenu);
        }
        if (((DefaultActivity) getActivity()).getSupportActionBar() != null) {
            ((DefaultActivity) getActivity()).setActionBarTitle(room.Type == 66 || room.Type == 67 ? room.Title : room.Title + (IMService.isConnected() ? "" : "..."));
        }
        checkAMACurrentState();
        loadData();
        IMService.joinChannel(getActivity(), ircRoom);
    }

    /**
     * Shows local history and unsent temps at once, then asks the server for more. With local
     * chats, the request time is minus one past the last chat's ModifyTime, so 1000 gives -1001;
     * with none it is null. Successful non-empty replies are appended as news on the UI thread.
     */
    public void loadData() {
        List<Chat> chats = LikeProxy.getInstance().getLocalChatsInRoom(room.ID);
        List<Chat> tempChats = LikeProxy.getInstance().getTempChatsInRoom(room.FollowingID, room.ID);
        Long fromTime = chats.size() > 0 ? -(chats.get(chats.size() - 1).ModifyTime + 1) : null;
        listAdapter.insertData(tempChats);
        listAdapter.setData(chats);
        LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, fromTime, new ChatListCallback() {
            @Override
            public void callback(final List<Chat> chats) {
                if (ret == 1 && chats.size() > 0 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.appendNews(chats);
                            checkAMACurrentState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the channel name. Rooms of type 64, 65, 68 or 69 use g plus FromID, such as #g12.
     * Other rooms join the absolute AccountID and OriginalID with v, smaller first, so both
     * parties get the same name: AccountID -7 and OriginalID 3 give #3v7.
     */
    private void configRoomCommunicateTag() {
        ircRoom = "#";
        if (room.Type == 64 || room.Type == 65 || room.Type == 68 || room.Type == 69) {
            ircRoom += "g" + room.FromID;
        } else {
            long accOldId = Math.abs(room.AccountID);
            long accNewId = Math.abs(room.OriginalID);
            if (accOldId > accNewId) {
                ircRoom +=  accNewId + "v" + accOldId;
            } else {
                ircRoom +=  accOldId + "v" + accNewId;
            }
        }
    }

    /**
     * Only type 68 or 69 rooms with SubType 12 are affected. The owner always keeps the chat bar.
     * Another member keeps it only while getNewAMASubtype gives a non-negative subtype. An AMA bot
     * bar is also updated with the latest AMA item.
     */
    private void checkAMACurrentState() {
        if (room.Type == 69 || room.Type == 68) {
            if (room.SubType == 12) {
                SubtypeItem subtypeItem = getNewAMASubtype(0);
                if (AppConfiguration.get().ACCOUNT_ID.intValue() != Math.abs(room.AccountID)) {
                    if (subtypeItem.subtype < 0) {
                        chatBarHelper.setVisible(false);
                    } else {
                        chatBarHelper.setVisible(true);
                    }
                } else {
                    chatBarHelper.setVisible(true);
                }
                if (botBarHelper != null && (botBarHelper instanceof AMABotBarHelper)) {
                    ((AMABotBarHelper) botBarHelper).configState(subtypeItem.item);
                }
            }
        }
    }

    /**
     * Requests the page that follows the adapter's last item time; when that time is null no
     * request is made. The reply is handled only while the fragment is attached, and successful
     * non-empty pages go to appendMore.
     */
    public void loadMore() {
        isLoadMore = true;
        Long lastItemTime = listAdapter.getLastItemTime();
        if (lastItemTime != null) {
            LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, lastItemTime, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && chats != null && chats.size() > 0) {
                                    listAdapter.appendMore(chats);
                                }
                                isLoadMore = false;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Chooses the send step from fileurl. Null or an http URL means the content is ready and is
     * posted now. A value accepted by Util.validateNumber is a transfer id stored by an earlier
     * upload, and that upload is resumed. Any other value is a local path, uploaded only if the
     * file exists.
     */
    private void sendMessage(final Temp temp) {
        if (temp.fileurl == null || temp.fileurl.startsWith("http")) {
            addChat(temp);
        } else {
            if (!TextUtils.isEmpty(temp.fileurl)) {
                if (Util.validateNumber(temp.fileurl)) {
                    mTransferMgr.resume(Long.parseLong(temp.fileurl), this);
                } else {
                    File file = new File(temp.fileurl);
                    if (file.exists()) {
                        String fileName = file.getName();
                        // The img and vod endings become jpg and mp4 in the upload key. replaceAll
                        // swaps every occurrence in the name, so a.img becomes a.jpg.
                        if (fileName.endsWith("img")) {
                            fileName = fileName.replaceAll("img", "jpg");
                        } else if (fileName.endsWith("vod")) {
                            fileName = fileName.replaceAll("vod", "mp4");
                        }
                        // The key has the form file/FollowingID/account id-name, and onSuccess
                        // turns it into a public URL.
                        String ioKey = "file/" + room.FollowingID + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + fileName;
                        long transfer_id = mTransferMgr.upload(ioKey, temp.fileurl, this);
                        // Storing the transfer id in fileurl is what lets onSuccess, onFailure and
                        // a later resume find this Temp.
                        temp.fileurl = "" + transfer_id;
                        temp.save();
                    }
                }
            }
        }
    }

    /**
     * Posts the Temp's parameters as a new chat. On success the placeholder is swapped for the
     * server's chat, the Temp row is deleted, and the chat is broadcast as JSON over the IM
     * service; plain text (type 1, subtype 0, non-empty) then goes to the bot API. On failure the
     * placeholder moves to state 2 and the Temp remains for a retry.
     */
    private void addChat(final Temp temp) {
        List<NameValue> httpParams = temp.getHttpParams();
        ChatProxy.getInstance().chatApi(temp.eventid, null, httpParams, new ChatCallback() {

            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && chat != null) {
                                listAdapter.replaceTemp(-temp.getDbId(), chat);
                                temp.delete();
                                Gson gson = new Gson();
                                String message = gson.toJson(chat);
                                if (getContext() != null) {
                                    IMService.sendMessage(getContext().getApplicationContext(), message);
                                }
                                if (temp.type == 1 && temp.subtype == 0 && !TextUtils.isEmpty(temp.message)) {
                                    callBotApi(temp.message);
                                }
                            } else {
                                listAdapter.changeItemState(-temp.getDbId(), 2);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only type 68 or 69 rooms with SubType 11, 12 or 13 call the bot. For SubType 11 the room's
     * Bot_yt_q extra is appended after a space. The bot bar's tags are sent along, or an empty
     * string when there is no bar, and returned chats are appended as news.
     */
    private void callBotApi(String message) {
        if ((room.Type == 69 || room.Type == 68)
                && (room.SubType == 12 || room.SubType == 11 || room.SubType == 13)) {
            if (room.SubType == 11 && room.hasExtraInfo("Bot_yt_q")) {
                message += " " + room.getExtraInfo("Bot_yt_q");
            }
            CommonProxy.getInstance().botApi(room, botBarHelper != null ? botBarHelper.getTags() : "", message, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1 && chats != null && chats.size() > 0 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.appendNews(chats);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Finds the Temp whose fileurl still holds this transfer id, replaces it with an http URL
     * built from the bucket and key, then posts it.
     */
    @Override
    public synchronized void onSuccess(Long transferId, String tag, String key) {
        String fileUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
        Temp temp = new Select().from(Temp.class).where("fileurl=?", transferId).executeSingle();
        if (temp.fileurl != null && transferId.toString().equals(temp.fileurl)) {
            temp.fileurl = fileUrl;
        }
        temp.save();
        if (temp.fileurl == null || temp.fileurl.startsWith("http")) {
            addChat(temp);
        }
    }

    /**
     * Looks up the Temp by transfer id and marks its placeholder as failed (state 2) on the UI
     * thread.
     */
    @Override
    public void onFailure(Long transferId) {
        final Temp temp = new Select().from(Temp.class).where("fileurl=?", transferId).executeSingle();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.changeItemState(-temp.getDbId(), 2);
                }
            });
        }
    }

    /**
     * Implemented by hosts of external instances to receive the content view once it is created.
     */
    public interface OnFragmentCreatedListener {
        void onFragmentCreated(View view);
    }
}
