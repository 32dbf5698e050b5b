/*
 * Runs a started-only Android service that keeps one IRC chat connection and turns its traffic
 * into event-bus events. Static helpers send intents with an action and extras, and onStartCommand
 * passes each one to a handle method on the service thread; network calls run on short-lived
 * threads. Incoming lines go from ServiceCallback through ParseTool, which rebuilds chunked
 * messages, and then through postHandler to the bus, together with join, part and quit events. The
 * fields isActive, isKeepAlive, mChannel, mIRCConn, mReconnThread and mNetReceiver are shared by
 * all of these paths. A failed connect or a dropped connection while active leads back to
 * handleConnect, through either a one-second delay thread or a connectivity receiver.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.IMQuitEvent;
import com.garmeren.android.irc.IRCCallback;
import com.garmeren.android.irc.IRCConnection;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so the static getters return null or false while
     * the service is not running.
     */
    private static IMService instance = null;

    public static final String TAG = "IMService";
    private static final String ACTION_CONNECT = "com.garmeren.android.im.action.connect";
    private static final String ACTION_DISCONNECT = "com.garmeren.android.im.action.disconnect";
    private static final String ACTION_KEEPALIVE = "com.garmeren.android.im.action.keepalive";
    private static final String ACTION_JOIN = "com.garmeren.android.im.action.join";
    private static final String ACTION_PART = "com.garmeren.android.im.action.part";
    private static final String ACTION_SEND = "com.garmeren.android.im.action.send";
    private static final String EXTRA_TARGET = "com.garmeren.android.im.extra.target";
    private static final String EXTRA_KEEPALIVE_FLAG = "com.garmeren.android.im.extra.keepalive.flag";
    private static final String EXTRA_CHANNEL = "com.garmeren.android.im.extra.channel";
    private static final String EXTRA_MESSAGE = "com.garmeren.android.im.extra.message";

    /**
     * True from handleConnect until a disconnect that keep-alive does not block. It decides
     * whether a dropped connection reconnects or is disposed, and whether registration rejoins
     * mChannel.
     */
    private boolean isActive = false;
    private String userName;
    /**
     * While true, handleDisconnect and handlePart do nothing.
     */
    private boolean isKeepAlive = false;
    private IRCConnection mIRCConn;
    /**
     * The channel the service should be in. handleJoin stores it even when offline so that
     * onRegister can join it after connecting.
     */
    private String mChannel;
    /**
     * Non-null while a delayed reconnect is pending. handleConnect and handleJoin start nothing
     * new while it is set.
     */
    private ReconnectionThread mReconnThread;
    private NetworkBroadcastReceiver mNetReceiver;
    private ServiceCallback mCallback;
    private ParseTool mParseTool;

    /**
     * The what codes are 0 for a complete IMPacket, 1 for join, 2 for part and 3 for quit, and for
     * 1 to 3 the obj is the nick. The no-argument Handler binds to the looper of the thread that
     * creates the service, so events are posted there.
     */
    private Handler postHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                IMPacket packet = (IMPacket) msg.obj;
                // Segments are in index order and joined with no separator, so a chunked message
                // comes back as the text that was split.
                String content = Util.joinString(packet.segments, "");
                EventBus.getBus().post(new IMMessageEvent(content));
            } else if (msg.what == 1) {
                // 1 marks a join and -1 a part. The account id is read from the nick, so
                // "A42t9c3f1" gives 42.
                EventBus.getBus().post(new IMJoinPartEvent(1, msg.obj.toString(), parseAccountId(msg.obj.toString())));
            } else if (msg.what == 2) {
                EventBus.getBus().post(new IMJoinPartEvent(-1, msg.obj.toString(), parseAccountId(msg.obj.toString())));
            } else if (msg.what == 3) {
                EventBus.getBus().post(new IMQuitEvent(msg.obj.toString(), parseAccountId(msg.obj.toString())));
            }
        }
    };

    /**
     * Queues a disconnect intent before a connect intent. The new nickname is stored in between
     * but only takes effect when createConnection builds the next connection.
     */
    public static void reconnect(Context context) {
        disconnect(context);
        if (instance != null) {
            // The nick is "A", then the account id, then "t", then the last five characters of
            // UDID. For account 42 and a UDID ending "9c3f1" this gives "A42t9c3f1". The UDID must
            // have at least five characters or substring throws.
            instance.userName = "A" + AppConfiguration.get().ACCOUNT_ID + "t" + AppConfiguration.get().UDID.substring(AppConfiguration.get().UDID.length() - 5);
        }
        connect(context);
    }

    public static void keepAlive(Context context, boolean keepAlive) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_KEEPALIVE);
        intent.putExtra(EXTRA_KEEPALIVE_FLAG, keepAlive);
        context.startService(intent);
    }

    public static void connect(Context context) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_CONNECT);
        context.startService(intent);
    }

    public static void disconnect(Context context) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_DISCONNECT);
        context.startService(intent);
    }

    /**
     * A null context is ignored here and in partChannel.
     */
    public static void joinChannel(Context context, String name) {
        if (context != null) {
            Intent intent = new Intent(context, IMService.class);
            intent.setAction(ACTION_JOIN);
            intent.putExtra(EXTRA_CHANNEL, name);
            context.startService(intent);
        }
    }

    public static void partChannel(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, IMService.class);
            intent.setAction(ACTION_PART);
            context.startService(intent);
        }
    }

    /**
     * With no target, handleSend falls back to the current channel.
     */
    public static void sendMessage(Context context, String message) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    public static void sendMessage(Context context, String target, String message) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to the service and can only drive it through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userName = "A" + AppConfiguration.get().ACCOUNT_ID + "t" + AppConfiguration.get().UDID.substring(AppConfiguration.get().UDID.length() - 5);
        mCallback = new ServiceCallback();
        mParseTool = new ParseTool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts a sticky service after killing it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CONNECT.equals(action)) {
                handleConnect();
            } else if (ACTION_DISCONNECT.equals(action)) {
                handleDisconnect();
            } else if (ACTION_KEEPALIVE.equals(action)) {
                handleKeepAlive(intent.getBooleanExtra(EXTRA_KEEPALIVE_FLAG, false));
            } else if (ACTION_JOIN.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_CHANNEL);
                handleJoin(name);
            } else if (ACTION_PART.equals(action)) {
                handlePart();
            } else if (ACTION_SEND.equals(action)) {
                final String target = intent.getStringExtra(EXTRA_TARGET);
                final String message = intent.getStringExtra(EXTRA_MESSAGE);
                handleSend(target, message);
            }
        }
        // The default Service return value keeps the service sticky.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Keep-alive is cleared first, otherwise handleDisconnect would skip the teardown.
        isKeepAlive = false;
        handleDisconnect();
        instance = null;
        super.onDestroy();
    }

    private void handleKeepAlive(boolean keepAlive) {
        this.isKeepAlive = keepAlive;
    }

    /**
     * Marks the service active and discards an existing connection unless it is mid-connect. A new
     * one is built only for a positive account id, with no reconnect pending and no connection
     * left. So a connection still connecting is kept, and a repeated connect request does not
     * start a second one.
     */
    private void handleConnect() {
        isActive = true;
        if (mIRCConn != null && !IRCConnection.isConnecting()) {
            mIRCConn.dispose();
            mIRCConn = null;
        }
        if (AppConfiguration.get().ACCOUNT_ID != null && AppConfiguration.get().ACCOUNT_ID > 0 && mReconnThread == null && mIRCConn == null) {
            mIRCConn = createConnection();
            // Connecting does network I/O, so it runs off the service thread.
            new Thread() {
                @Override
                public void run() {
                    // Checked again on the worker thread, because another connect may have begun
                    // since the check on the service thread.
                    if (!IRCConnection.isConnecting()) {
                        mIRCConn.connect("irc.chat-service.example");
                    }
                }
            }.start();
        }
    }

    /**
     * A connected link gets quitServer and mIRCConn stays set. The later onDisonnect callback sees
     * isActive false and then disposes and clears it. The receiver and the pending reconnect are
     * cancelled so neither can reconnect.
     */
    private void handleDisconnect() {
        if (!isKeepAlive) {
            isActive = false;
            if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                mIRCConn.quitServer();
            } else if (mIRCConn != null) {
                mIRCConn.dispose();
            }
            if (mNetReceiver != null) {
                getApplicationContext().unregisterReceiver(mNetReceiver);
                mNetReceiver = null;
            }
            if (mReconnThread != null) {
                mReconnThread.interrupt();
                mReconnThread = null;
            }
        }
    }

    private void handleJoin(String name) {
        // Stored before any check so the channel is joined later by onRegister when it cannot be
        // joined now.
        this.mChannel = name;
        // While a reconnect is pending, nothing more is done, and registration after the reconnect
        // joins mChannel.
        if (mReconnThread == null) {
            if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                new Thread() {
                    @Override
                    public void run() {
                        mIRCConn.joinChannel(mChannel);
                    }
                }.start();
            } else {
                // When not connected, a connect is started, and onRegister joins mChannel once the
                // server accepts the nick.
                handleConnect();
            }
        }
    }

    private void handlePart() {
        if (!isKeepAlive) {
            if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                new Thread() {
                    @Override
                    public void run() {
                        mIRCConn.partChannel(mChannel);
                        // Cleared after parting so a later registration does not rejoin.
                        mChannel = null;
                    }
                }.start();
            }
        }
    }

    private void handleSend(String target, String message) {
        // Requires a live connection and a channel, even when an explicit target is given.
        if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting() && !TextUtils.isEmpty(mChannel)) {
            new Thread() {
                @Override
                public void run() {
                    String ID;
                    try {
                        // The message must be JSON. A non-JSON message raises JSONException and
                        // nothing is sent.
                        JSONObject json = new JSONObject(message);
                        if (json.has("ID")) {
                            ID = json.getString("ID");
                            // A JSON message with an "ID" value that holds no "[" is split into
                            // chunks. Any other message is sent whole to the target, or to the
                            // channel if there is no target.
                            if (!ID.contains("[")) {
                                sendMessagePart(ID, target, message);
                                return;
                            }
                        }
                        mIRCConn.sendMessage(TextUtils.isEmpty(target)?mChannel:target, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }.start();
        }
    }

    // Sends the message in 300-char chunks, each prefixed with "ID|count|index|"
    private void sendMessagePart(String ID, String target, String message) {
        int len = message.length();
        // Ceiling division: 650 chars gives 2 + 1 = 3 chunks, [0,300), [300,600) and [600,650),
        // headed "ID|3|0|", "ID|3|1|" and "ID|3|2|". An empty message gives 0 chunks and sends
        // nothing.
        int count = (len / 300) + (len % 300 > 0 ? 1 : 0);
        for (int i = 0; i < count; i++) {
            String part;
            if (i < count - 1) {
                part = message.substring(i * 300, (i + 1) * 300);
            } else {
                part = message.substring(i * 300);
            }
            mIRCConn.sendMessage(TextUtils.isEmpty(target)?mChannel:target, ID + "|" + count + "|" + i + "|" + part);
        }
    }

    /**
     * Nickname, ident and real name are all the generated user name, with an empty alias list, no
     * SSL and UTF-8 encoding.
     */
    private IRCConnection createConnection() {
        IRCConnection conn = new IRCConnection(mCallback);
        conn.setNickname(userName);
        conn.setAliases(new ArrayList<String>());
        conn.setIdent(userName);
        conn.setRealName(userName);
        conn.setUseSSL(false);
        try {
            conn.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * With internet, one delayed reconnect thread starts unless one is already pending. Without
     * it, a connectivity receiver waits for the network and then calls handleConnect.
     */
    private void reconnect() {
        if (SystemUtil.hasInternet(getApplicationContext())) {
            if (mReconnThread == null) {
                mReconnThread = new ReconnectionThread();
                mReconnThread.start();
            }
        } else {
            mNetReceiver = new NetworkBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(mNetReceiver, intentFilter);
            CLog.i(TAG, "Listen the network state");
        }
    }

    /**
     * Returns the number after the first "A" that is followed by digits not starting with 0, or 0
     * if there is none. "A42t9c3f1" gives 42 and "guest" gives 0.
     */
    public static Long parseAccountId(String userName) {
        Pattern p = Pattern.compile("A[1-9]\\d*");
        Matcher m = p.matcher(userName);
        while (m.find()) {
            String text = m.group();
            return Long.parseLong(text.substring(1));
        }
        return 0l;
    }

    /**
     * Returns the generated nickname, or null while the service is not running.
     */
    public static String getIMID() {
        return instance != null ? instance.userName : null;
    }

    public static boolean isConnected(){
        return (instance != null && instance.mIRCConn != null && instance.mIRCConn.isConnected());
    }

    /**
     * Rebuilds chunked messages. put is synchronized so packetMap is changed by one caller at a
     * time.
     */
    private final class ParseTool {
        public final int PACKET_SINGLE = 0;
        public final int PACKET_MULTIPLE = 1;
        /**
         * Holds partial multi-part packets by ID until every index has arrived.
         */
        Map<Long, IMPacket> packetMap = new HashMap<>();

        private ParseTool() {
        }

        public synchronized void put(String line) {
            // A line in the "digits|digits|digits|" form is a chunk, and any other line is posted
            // as a whole message.
            if (check(line) == 0) {
                IMPacket packet = parseSingle(line);
                post(packet);
            } else {
                IMPacket packet = parseMultiple(line);
                if (packet == null) {
                    return;
                }
                if (packetMap.containsKey(packet.id)) {
                    IMPacket tmp = packetMap.get(packet.id);
                    // A chunk whose total differs from the stored packet with the same ID is
                    // dropped.
                    if (tmp.total != packet.total) {
                        return;
                    }
                    tmp.parts.putAll(packet.parts);
                    packet = tmp;
                } else {
                    packetMap.put(packet.id, packet);
                }
                // count is the number of distinct indexes. A repeated index overwrites its text
                // without raising count, so a duplicate cannot complete a packet early.
                packet.count = packet.parts.size();
                if (packet.count >= packet.total) {
                    packet.segments = new String[packet.total];
                    for (Map.Entry<Integer, String> entry : packet.parts.entrySet()) {
                        packet.segments[entry.getKey()] = entry.getValue();
                    }
                    post(packet);
                }
            }
        }

        private int check(String input) {
            // Matches optional letters, then three numbers each followed by "|", then any text.
            // "17|3|0|hello" matches and "hello" does not.
            Pattern p = Pattern.compile("[a-zA-Z]*[0-9]+(\\|)[0-9]+(\\|)[0-9]+(\\|)(.*?)");
            Matcher m = p.matcher(input);
            return m.matches() ? 1 : 0;
        }

        private IMPacket parseSingle(String input) {
            IMPacket packet = new IMPacket();
            packet.id = 0;
            packet.total = 1;
            packet.index = 0;
            packet.segments = new String[]{input};
            return packet;
        }

        /**
         * Each find takes the next run of digits ending in "|", giving id, total and index in
         * turn, and the text after the third match is the payload. "17|3|2|abc" gives id 17, total
         * 3, index 2 and parts {2: "abc"}. Digit runs too large for long or int throw
         * NumberFormatException, which yields null.
         */
        private IMPacket parseMultiple(String input) {
            IMPacket packet = new IMPacket();
            Pattern p = Pattern.compile("[0-9]+(\\|)");
            Matcher m = p.matcher(input);
            try {
                m.find();
                String subinput = m.group();
                packet.id = Long.parseLong(subinput.substring(0, subinput.length() - 1));
                m.find();
                subinput = m.group();
                packet.total = Integer.parseInt(subinput.substring(0, subinput.length() - 1));
                m.find();
                subinput = m.group();
                packet.index = Integer.parseInt(subinput.substring(0, subinput.length() - 1));
            } catch (NumberFormatException e) {
                return null;
            }
            // Keeping index within 0 to total-1 keeps the segments array writes in put in range.
            if (packet.total <= 0 || packet.index < 0 || packet.index >= packet.total) {
                return null;
            }
            input = input.substring(m.end());
            packet.parts.put(packet.index, input);
            return packet;
        }

        private void post(IMPacket packet) {
            // Removes the entry so a later packet with the same ID starts fresh. Single-line
            // packets carry id 0, so posting one also removes any partial packet stored under 0.
            packetMap.remove(packet.id);
            Message msg = postHandler.obtainMessage(0, packet);
            postHandler.sendMessage(msg);
        }
    }

    /**
     * parts maps chunk index to text, count is the number of distinct parts received, and segments
     * is filled only once the packet is complete.
     */
    private final class IMPacket {
        long id;
        int total;
        int index;
        String[] segments;
        int count;
        Map<Integer, String> parts = new HashMap<>();
    }

    private class ServiceCallback implements IRCCallback {

        @Override
        public void onConnect(boolean success) {
            if (success) {
                if (mReconnThread != null) {
                    mReconnThread.interrupt();
                    mReconnThread = null;
                }
            } else {
                reconnect();
            }
        }

        @Override
        public void onRegister() {
            // Joins the stored channel once registered, which is how a join asked for while
            // offline takes effect.
            if (isActive && mChannel != null) {
                new Thread() {
                    @Override
                    public void run() {
                        mIRCConn.joinChannel(mChannel);
                    }
                }.start();
            }
        }

        @Override
        public void onDisonnect() {
            // While active, a drop reconnects. Otherwise it finishes the quit from
            // handleDisconnect by disposing and clearing the connection.
            if (isActive) {
                reconnect();
            } else if (mIRCConn != null) {
                mIRCConn.dispose();
                mIRCConn = null;
            }
        }

        @Override
        public void onQuit(String user) {
            Message msg = postHandler.obtainMessage(3, user);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onJoin(String user) {
            Message msg = postHandler.obtainMessage(1, user);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onPart(String user) {
            Message msg = postHandler.obtainMessage(2, user);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onMessage(String msg) {
            // Raw channel lines go to ParseTool, which posts through postHandler only complete
            // messages.
            mParseTool.put(msg);
        }
    }

    /**
     * Makes one attempt after a one-second pause. An interrupt during the sleep cancels it, and if
     * there is still no internet after the pause nothing further happens here.
     */
    private class ReconnectionThread extends Thread {
        @Override
        public void run() {
            if (isActive) {
                CLog.i(TAG, "Reconnection thread");
                try {
                    sleep(1000);
                    // Cleared before handleConnect, which refuses to connect while mReconnThread
                    // is set.
                    mReconnThread = null;
                    if (SystemUtil.hasInternet(getApplicationContext())) {
                        handleConnect();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On the first connectivity change that finds internet, it unregisters itself and calls
     * handleConnect. Without internet it keeps listening.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SystemUtil.hasInternet(getApplicationContext())) {
                    CLog.i(TAG, "Receive network state and reconnect");
                    if (mNetReceiver != null) {
                        getApplicationContext().unregisterReceiver(mNetReceiver);
                        mNetReceiver = null;
                    }
                    handleConnect();
                }
            }
        }
    }
}
