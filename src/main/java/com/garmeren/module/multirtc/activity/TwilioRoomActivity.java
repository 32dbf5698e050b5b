package com.garmeren.module.multirtc.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.TwilioUserDataEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.holder.ItemUserInterviewViewHolder;
import com.garmeren.module.multirtc.holder.ItemUserVideoViewHolder;
import com.garmeren.module.multirtc.service.RTCPopWindowService;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * A video room of a channel (vroom): the channel's owner opens it (and announces it to the
 * channel as a type 26 entry carrying "#trID=<channel>-<owner>"), the others join it by that id.
 * Each member has a tile; who is in the room is known through the room's IRC channel (joins and
 * leaves, and each member telling the newcomers it is there), the media goes through the RTC
 * core. The interview form has two tiles (host and guest); an audio room starts with the camera
 * off. The small window button floats the room over other apps (RTCPopWindowService).
 */
public class TwilioRoomActivity extends DefaultActivity {
    private static final String EXTRA_TR_ID = "trID";
    private static final String EXTRA_CHANNEL_ID = "channelId";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_HOST = "host";
    private static final String EXTRA_INTERVIEW = "interview";
    private static final String EXTRA_AUDIO = "audio";
    /** Type of the room's entries and presence messages. */
    static final int TYPE_ROOM = 26;

    private String trID;
    private Long channelId;
    private boolean isHost;
    private boolean interview;
    private String myId;
    private RTCCore rtcCore;
    private final List<Chat> slots = new ArrayList<>();
    private RecyclerView listView;
    private RoomAdapter adapter;
    private int tileWidth;
    private RTCPopWindowService.RTCBinder popBinder;
    private boolean popBound = false;

    /** The channel's room; its owner hosts it. */
    public static void goActivity(Activity activity, Event channel) {
        // Host only when the channel's account id, taken as absolute, is this user's; a channel
        // with no account id is joined as a guest.
        boolean owner = channel.getAccountId() != null
                && Math.abs(channel.getAccountId()) == AppConfiguration.get().ACCOUNT_ID.longValue();
        start(activity, roomId(channel), channel.getId(), channel.getTitle(), owner, false, false);
    }

    /** The channel's room; mode 1 hosts it. */
    public static void goActivity(Activity activity, Event channel, int mode) {
        // Any mode other than 1 joins as a guest.
        start(activity, roomId(channel), channel.getId(), channel.getTitle(), mode == 1, false, false);
    }

    /** An interview in the channel's room, for the tab channel tabId; host when asked to. */
    public static void goActivity(Activity activity, Event channel, String tabId, boolean host) {
        // A room of its own for each tab: channel 12 owned by 34 with tab 56 gives "12-34-56".
        // Interview rooms are never announced.
        start(activity, roomId(channel) + "-" + tabId, channel.getId(), channel.getTitle(), host, true, false);
    }

    /** Joins the room a room entry announced. */
    public static void go(Activity activity, Chat chat, String trID) {
        // The channel is the chat's FollowingID taken as absolute.
        start(activity, trID, Math.abs(chat.FollowingID), chat.getTitle(), false, false, false);
    }

    /** Joins the room of a chat in the channel: mode 1 with sound only, 2 with video. */
    public static void go(Activity activity, Event channel, Chat chat, int mode) {
        // The room id the entry carries in its "trID" extra info, else the chat's own id.
        String id = chat.hasExtraInfo("trID") ? chat.getExtraInfo("trID") : String.valueOf(chat.getId());
        boolean owner = chat.getAccountId() != null
                && Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID.longValue();
        start(activity, id, channel != null ? channel.getId() : Math.abs(chat.FollowingID),
                chat.getTitle(), owner, false, mode == 1);
    }

    /**
     * "<channel id>-<owner>": channel 12 owned by account -34 gives "12-34"; with no owner,
     * "12-0".
     */
    static String roomId(Event channel) {
        return channel.getId() + "-" + (channel.getAccountId() == null ? 0 : Math.abs(channel.getAccountId()));
    }

    private static void start(Activity activity, String trID, Long channelId, String title, boolean host, boolean interview, boolean audio) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra(EXTRA_TR_ID, trID);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_INTERVIEW, interview);
        intent.putExtra(EXTRA_AUDIO, audio);
        activity.startActivity(intent);
    }

    /**
     * First bind: once connected, the floating window opens and the task goes to the back.
     */
    private final ServiceConnection popConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            popBinder = (RTCPopWindowService.RTCBinder) service;
            popBinder.popup();
            moveTaskToBack(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            popBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_twilio_room);

        Intent intent = getIntent();
        // Without a room id there is nothing to join; the floating window brings this screen back
        // this way.
        if (!intent.hasExtra(EXTRA_TR_ID)) {
            // brought back by the floating window while the room is on: the room is this screen
            finish();
            return;
        }
        trID = intent.getStringExtra(EXTRA_TR_ID);
        // 0 when missing; a channel id of 0 or less means no announcement below.
        channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, 0L);
        isHost = intent.getBooleanExtra(EXTRA_HOST, false);
        interview = intent.getBooleanExtra(EXTRA_INTERVIEW, false);
        myId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);

        ((TextView) findViewById(R.id.title_view)).setText(intent.getStringExtra(EXTRA_TITLE));
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission to float windows the button does nothing.
                if (SystemUtil.canFloatWindow(TwilioRoomActivity.this)) {
                    // Already bound: the window opens at once; otherwise it opens in
                    // onServiceConnected.
                    if (popBinder != null) {
                        popBinder.popup();
                        moveTaskToBack(true);
                    } else {
                        popBound = bindService(new Intent(TwilioRoomActivity.this, RTCPopWindowService.class), popConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        });

        // Two columns of tiles, 2 for an interview and 4 otherwise. More members add tiles
        // (addMember). On a 1080 px wide screen each tile is 540 px.
        int columns = 2;
        int count = interview ? 2 : 4;
        for (int i = 0; i < count; i++) {
            slots.add(emptySlot());
        }
        tileWidth = SystemUtil.getScreenWidth(this) / columns;
        listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new GridLayoutManager(this, columns));
        adapter = new RoomAdapter();
        listView.setAdapter(adapter);

        rtcCore = RTCProxy.newInstance(this);
        // An audio room turns the camera off before joining.
        if (intent.getBooleanExtra(EXTRA_AUDIO, false)) {
            rtcCore.changeVideo(false);
        }
        // Registered before joining the IRC channel, so its join events reach whenJoinPart.
        EventBus.getBus().register(this);
        IMService.keepAlive(this, true);
        IMService.joinChannel(this, ircChannel());
        // The member's identity in the room is its account id; 1 joins as host, 0 as guest.
        rtcCore.joinRoom(trID, myId, isHost ? 1 : 0, false, new RTCCore.RoomListener() {
            @Override
            public void onParticipantJoined(final String identity) {
                // RTC callbacks are moved to the UI thread before slots and adapter are touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addMember(identity);
                    }
                });
            }

            @Override
            public void onParticipantLeft(final String identity) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeMember(identity);
                    }
                });
            }

            @Override
            public void onTracksChanged(String identity) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Only the host of a channel's ordinary room announces it; interview rooms and rooms
        // without a channel are not announced.
        if (isHost && channelId > 0 && !interview) {
            announceRoom();
        }
    }

    /**
     * IRC channel of the room: the room id with only the characters a channel name may hold.
     */
    String ircChannel() {
        // Everything but letters, digits, "_" and "-" is dropped: "12-34" gives "#TR12-34",
        // "12-34-a.b" gives "#TR12-34-ab".
        return "#TR" + trID.replaceAll("[^A-Za-z0-9_-]", "");
    }

    private static Chat emptySlot() {
        Chat chat = new Chat();
        // The string "null" marks a free tile; identities are account ids, so none is "null".
        chat.Message = "null";
        return chat;
    }

    /**
     * Tells the channel the room is open: the entry others join the room from.
     */
    private void announceRoom() {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("type", TYPE_ROOM));
        nvs.add(new NameValue("subtype", 0));
        nvs.add(new NameValue("title", getIntent().getStringExtra(EXTRA_TITLE)));
        // The host's own account id.
        nvs.add(new NameValue("message", myId));
        // e.g. "#trID=12-34"; the "trID" extra info is what go(activity, channel, chat, mode)
        // joins the room by.
        nvs.add(new NameValue("extrainfo", "#trID=" + trID));
        ChatProxy.getInstance().chatApi(channelId, null, nvs, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
            }
        });
    }

    /**
     * Tells the room's members that this member is here.
     */
    private void sendPresence() {
        Chat presence = new Chat();
        presence.Type = TYPE_ROOM;
        // Subtype 2 is presence; whenMessage adds a member only for type 26 with subtype 2.
        presence.SubType = 2;
        presence.Message = myId;
        presence.AccountID = AppConfiguration.get().ACCOUNT_ID;
        IMService.sendMessage(this, new Gson().toJson(presence));
    }

    void addMember(String identity) {
        // Ignores empty ids, "0" and members already shown, so RTC joins, IRC joins and repeated
        // presence add a member once.
        if (TextUtils.isEmpty(identity) || "0".equals(identity) || indexOf(identity) >= 0) {
            return;
        }
        // The first free tile is reused; with none free the grid grows by one tile.
        int free = indexOf("null");
        if (free < 0) {
            slots.add(emptySlot());
            free = slots.size() - 1;
        }
        slots.get(free).Message = identity;
        adapter.notifyDataSetChanged();
    }

    void removeMember(String identity) {
        int at = indexOf(identity);
        // This member's own tile is never freed.
        if (at >= 0 && !identity.equals(myId)) {
            slots.get(at).Message = "null";
            adapter.notifyDataSetChanged();
        }
    }

    private int indexOf(String identity) {
        for (int i = 0; i < slots.size(); i++) {
            // identity must not be null.
            if (identity.equals(slots.get(i).Message)) {
                return i;
            }
        }
        return -1;
    }

    @Subscribe
    public void whenJoinPart(IMJoinPartEvent event) {
        // Null or non-positive account ids are ignored.
        if (event.accountId == null || event.accountId <= 0) {
            return;
        }
        String identity = String.valueOf(event.accountId);
        // Action 1 is a join; any other action is a leave.
        if (event.action == 1) {
            // This member's own join only takes its tile; no presence is sent.
            if (identity.equals(myId)) {
                addMember(myId);
            } else {
                addMember(identity);
                // the newcomer doesn't know who was here before it
                sendPresence();
            }
        } else {
            removeMember(identity);
        }
    }

    @Subscribe
    public void whenMessage(IMMessageEvent event) {
        try {
            // Every IM message is parsed; text that is not JSON throws a RuntimeException and is
            // ignored below.
            Chat chat = new Gson().fromJson(event.text, Chat.class);
            if (chat != null && chat.Type != null && chat.Type == TYPE_ROOM && chat.SubType != null && chat.SubType == 2) {
                addMember(chat.Message);
            }
        } catch (RuntimeException e) {
            // not a room message
        }
    }

    @Subscribe
    public void whenUserData(TwilioUserDataEvent event) {
        // The message is taken as an account id; anything else does nothing.
        if (event.chat != null && Util.isLong(event.chat.Message)) {
            ActivityHelper.goProfile(this, Long.valueOf(event.chat.Message));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen closes the floating window.
        if (popBinder != null) {
            popBinder.dispopup();
        }
    }

    @Override
    protected void onDestroy() {
        // rtcCore is null when onCreate finished early; the bus was never registered then, and
        // Otto throws when unregistering a subscriber that was never registered.
        if (rtcCore != null) {
            rtcCore.leaveRoom();
            rtcCore.destory();
            EventBus.getBus().unregister(this);
            IMService.partChannel(this);
            IMService.keepAlive(this, false);
        }
        // Unbinds only if bindService reported success.
        if (popBound) {
            if (popBinder != null) {
                popBinder.dispopup();
            }
            unbindService(popConnection);
            popBound = false;
        }
        super.onDestroy();
    }

    private class RoomAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            BaseViewHolder holder;
            // One tile type for the whole room: interview tiles or video tiles.
            if (interview) {
                holder = new ItemUserInterviewViewHolder(inflater.inflate(R.layout.item_user_interview, parent, false), rtcCore, isHost);
            } else {
                holder = new ItemUserVideoViewHolder(inflater.inflate(R.layout.item_user_video, parent, false), rtcCore, isHost);
            }
            holder.setActivity(TwilioRoomActivity.this);
            holder.setTileWidth(tileWidth);
            return holder;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // An empty tile is bound with the slot whose Message is "null".
            holder.bindData(slots.get(position));
        }

        @Override
        public int getItemCount() {
            return slots.size();
        }
    }
}
