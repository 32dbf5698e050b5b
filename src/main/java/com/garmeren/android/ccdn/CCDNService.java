/*
 * Shares a local web folder over HTTP by mapping a router TCP port to this device through UPnP and
 * running an AndServer on that port. Binder calls and a connectivity receiver drive it: openUPNP
 * finds or creates the mapping and sets localPort, then startHTTP serves webFolder and can pass
 * /flash* requests to a VideoDownloader. An event comment and one comment per finished video carry
 * page URLs built from localPort. The event comment's channel and comment IDs are stored in the
 * "ccdn_status" preferences so closeServer can delete it later. httpServer being null is how every
 * path tells that no server exists.
 */
package com.garmeren.android.ccdn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpserver.FileRequestHandler;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.upnp.MiniupnpWrapper;
import com.garmeren.android.upnp.UpnpEntry;
import com.garmeren.android.upnp.UpnpInfo;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.website.StorageWebsite;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CCDNService extends Service {
    /**
     * The port search runs from CCDN_PORT_MIN up to but not including CCDN_PORT_MAX, so candidates
     * are 51000 to 57999.
     */
    private final static int CCDN_PORT_MIN = 51000;
    private final static int CCDN_PORT_MAX = 58000;
    private static final String TAG = "CCDNService";

    private CCDNBinder mBinder;
    private MiniupnpWrapper upnpWrapper = new MiniupnpWrapper();
    /**
     * Set in onCreate to the configured APP value with "_ccdn" appended; router entries carrying
     * this description and this device's IP are treated as this service's mapping.
     */
    private String upnpDesc;
    private String localIP;
    /**
     * Kept as a string between calls; closeUPNP uses the last known value or looks it up again on
     * the router when it is empty.
     */
    private String localPort;
    /**
     * Every listener callback in this class checks for null, so the service runs without a
     * listener attached.
     */
    private ServiceListener mListener;
    private BroadcastReceiver mWifiReceiver;
    private VideoDownloader videoDowloader;
    /**
     * Null means no server exists; the Wi-Fi receiver and startHTTP both branch on this.
     */
    private Server httpServer;
    private File webFolder;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new CCDNBinder();
        upnpDesc = AppConfiguration.get().APP + "_ccdn";
        localIP = SystemUtil.getIPAddress(this);
        webFolder = FileUtil.getDirectory("web");
        makeWebFolder();

        // Each video that finishes downloading is announced with its own comment pointing at the
        // served file.
        videoDowloader = new VideoDownloader(this, webFolder, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(Chat chat) {
                addCommentToItem(chat);
            }
        });

        mWifiReceiver = new WifiBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver is unregistered in onDestroy.
        registerReceiver(mWifiReceiver, mIntentFilter);
    }

    @Override
    public void onDestroy() {
        // Only the server is stopped here; the router mapping, stored comment IDs and web folder
        // are left as they are.
        if (httpServer != null)
            httpServer.stop();

        if (mWifiReceiver != null)
            unregisterReceiver(mWifiReceiver);
        super.onDestroy();
    }

    /**
     * startup follows the configured ccdnStat, open forces a start that reports onOpened, and
     * close removes the mapping, server and folder.
     */
    public class CCDNBinder extends Binder {
        public void startup() {
            toggleServer();
        }

        public void open() {
            openUPNP(true);
        }

        public void start(Event event, List<Chat> chatList) {
            startDownload(event, chatList);
        }

        public void close() {
            closeUPNP();
        }

        public void setListener(ServiceListener listener) {
            mListener = listener;
        }
    }

    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SystemUtil.isWifi(context)) {
                    // Reconnecting to wifi restarts sharing only when it is enabled in
                    // configuration and no server currently exists in this service.
                    if (AppConfiguration.get().ccdnStat == 1 && httpServer == null) {
                        openUPNP(false);
                    }
                } else {
                    // Any connectivity change that leaves the device off Wi-Fi stops the server
                    // and deletes the stored event comment, but keeps the router mapping.
                    closeServer();
                }
            }
        }
    }

    /**
     * Refreshes the IP and folder, then reuses or creates the UPnP mapping before starting HTTP;
     * each failure reports an error and stops without touching the server.
     */
    private void openUPNP(final boolean isOpen) {
        if (!SystemUtil.isWifi(this)) {
            reportError("Need wifi");
            return;
        }
        localIP = SystemUtil.getIPAddress(this);
        makeWebFolder();
        // A null result means no UPnP router answered, so no port can be mapped.
        UpnpInfo upnpInfo = upnpWrapper.getInfo();
        if (upnpInfo == null) {
            reportError("Can't open UPNP Service");
            return;
        }

        // All exported ports are collected so a new mapping avoids ports the router already uses;
        // when several entries match this device, the last one wins.
        Set<Integer> exportedPort = new HashSet<>();
        UpnpEntry ccdnEntry = null;
        for (UpnpEntry upnpEntry : upnpInfo.entries) {
            exportedPort.add(new Integer(upnpEntry.export));
            if (upnpDesc.equalsIgnoreCase(upnpEntry.desc) && localIP.equals(upnpEntry.address)) {
                localPort = upnpEntry.export;
                ccdnEntry = upnpEntry;
            }
        }
        // For example, if the router already exports 51000 and 51001, localPort becomes "51002";
        // if every port in the range is taken, the loop leaves localPort unchanged.
        if (ccdnEntry == null) {
            // pick the first port in range that the router has not mapped yet
            for (int i = CCDN_PORT_MIN; i < CCDN_PORT_MAX; i++) {
                if (!exportedPort.contains(new Integer(i))) {
                    localPort = "" + i;
                    break;
                }
            }
            // The external and internal ports are the same number, so the HTTP server can listen
            // on localPort directly.
            int result = upnpWrapper.addRedirect(localIP, localPort, localPort, "TCP", upnpDesc);
            if (result != 0) {
                reportError("Can't open UPNP port.");
                return;
            }
        }

        CLog.i(TAG, "UPNP Info: TCP " + localIP + ":" + localPort);
        startHTTP(isOpen);
    }

    /**
     * A placeholder index page is written so the website root has content; openUPNP calls this
     * again when closeUPNP has deleted the folder.
     */
    private void makeWebFolder() {
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        File index = new File(webFolder, "index.html");
        if (!index.exists()) {
            FileUtil.writeStringToFile("GARMEREN CCDN SERVICE", index, false);
        }
    }

    private void startHTTP(final boolean isOpen) {
        // The server is built with the port known at that moment; later calls only restart
        // it until closeServer clears it.
        if (httpServer == null) {
            // FileRequestHandler reports a request path through needDownLoad; only a path that
            // Util.isLong accepts is taken as a chat ID and looked up.
            FileRequestHandler fileRequestHandler = new FileRequestHandler(webFolder.getAbsolutePath(), new FileRequestHandler.NeedDownloadCallback() {
                @Override
                public void needDownLoad(String uri) {
                    if (Util.isLong(uri)) {
                        ChatProxy.getInstance().getChat(Long.parseLong(uri), new ChatCallback() {
                            @Override
                            public void callback(Chat chat) {
                                // The download starts only when the lookup reports ret 1 and
                                // returns a chat.
                                if (ret == 1 && chat != null) {
                                    videoDowloader.download(chat);
                                }
                            }
                        });
                    }
                }
            });

            httpServer = new AndServer.Build()
                    .port(Integer.parseInt(localPort))
                    .timeout(10 * 1000)
                    .registerHandler("/flash*", fileRequestHandler)
                    .website(new StorageWebsite(webFolder.getAbsolutePath()))
                    .listener(new Server.Listener() {
                        @Override
                        public void onStarted() {
                            CLog.i(TAG, "-----HTTP Server Startup-----");
                            // onOpened fires only for the binder's open path; startup and Wi-Fi
                            // reconnects pass false.
                            if (isOpen && mListener != null) {
                                mListener.onOpened();
                            }
                        }

                        @Override
                        public void onStopped() {
                            CLog.i(TAG, "-----HTTP Server Stop-----");
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            reportError("Can't open HTTP server");
                        }
                    })
                    .build()
                    .createServer();
        }

        // start runs on every call, including when a server built earlier already exists.
        httpServer.start();
    }

    private void closeServer() {
        // The reference is cleared so the next startHTTP builds a server on the current port.
        // Missing stored IDs are read as 0, and the delete request is still sent with them.
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
            Long channelID = getCCDNChannelAndRemove();
            Long commentID = getCCDNCommentAndRemove();

            CommentProxy.getInstance().deleteComment(channelID, commentID, new BaseCallback() {
                @Override
                public void callback() {
                }
            });
        }
    }

    private void closeUPNP() {
        // An empty port, for example after the service was recreated, is looked up on the router
        // with the same description and IP test that openUPNP uses.
        if (TextUtils.isEmpty(localPort)) {
            localIP = SystemUtil.getIPAddress(this);
            UpnpInfo upnpInfo = upnpWrapper.getInfo();
            if (upnpInfo != null) {
                for (UpnpEntry upnpEntry : upnpInfo.entries) {
                    if (upnpDesc.equalsIgnoreCase(upnpEntry.desc) && localIP.equals(upnpEntry.address)) {
                        localPort = upnpEntry.export;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(localPort)) {
            upnpWrapper.removeRedirect(localPort, "TCP");
        }

        // The server stops before the folder is deleted.
        closeServer();

        // The whole web folder, including downloaded videos and index.html, is deleted when
        // sharing is closed; openUPNP recreates it when sharing is opened again.
        FileUtil.deleteDirectory(webFolder);

        if (mListener != null) {
            mListener.onClosed();
        }
    }

    /**
     * The event comment is sent first; each chat then gets its own comment only after its download
     * finishes.
     */
    private void startDownload(final Event event, List<Chat> chatList) {
        addCommentToItem(event);
        videoDowloader.download(chatList);
    }

    /**
     * A ccdnStat of 1 opens sharing without reporting onOpened; any other value stops the server.
     */
    private void toggleServer() {
        if (AppConfiguration.get().ccdnStat == 1) {
            openUPNP(false);
        } else {
            closeServer();
        }
    }

    private void reportError(String error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }

    /**
     * Builds and sends a comment for an Event (itemType 1, URL at the server root) or a Chat
     * (itemType 6, URL under /flash/GID/); any other entry is ignored. For example, with port
     * 51002 and chat ID 42 the URL ends in ":51002/flash/" + GID + "/42.mp4", matching the file
     * VideoDownloader writes.
     */
    private void addCommentToItem(final Entry entry) {
        Long FollowingId;
        String message;
        String pageUrl;
        Long itemId;
        Integer itemType;

        List<NameValue> tags = NameValue.list();
        // Only the account name is read from the profile, to build the message.
        Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        if (entry instanceof Event) {
            Event event = (Event) entry;

            FollowingId = event.ID;
            itemId = event.ID;
            itemType = 1;
            message = profile.getAccountName() + " shared ccdn Node";
            // The host comes from the configured st_ip, not from localIP.
            pageUrl = "http://" + AppConfiguration.get().st_ip + ":" + localPort;
        } else if (entry instanceof Chat) {
            Chat item = (Chat) entry;
            FollowingId = item.FollowingID;
            itemId = item.ID;
            itemType = 6;
            message = profile.getAccountName() + " shared " + item.Title + " video";
            // The suffix test is the same one VideoDownloader uses to choose a playlist or a
            // single-file task, so the URL names the file that task writes.
            if (item.PageUrl.endsWith(".m3u8")) {
                pageUrl = "http://" + AppConfiguration.get().st_ip + ":" + localPort + "/flash/" + AppConfiguration.get().GID + "/" + item.ID + ".m3u8";
            } else {
                pageUrl = "http://" + AppConfiguration.get().st_ip + ":" + localPort + "/flash/" + AppConfiguration.get().GID + "/" + item.ID + ".mp4";
            }
        } else {
            return;
        }

        tags.add(new NameValue("referenceid", AppConfiguration.get().GID));
        tags.add(new NameValue("message", message));
        tags.add(new NameValue("pageurl", pageUrl));

        CommentProxy.getInstance().sendComment(FollowingId, itemId, itemType, 90, tags, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                // Only event comments have their IDs stored, so closeServer deletes only the event
                // comment and leaves video comments in place.
                if (ret == 1 && comment != null && entry instanceof Event) {
                    saveCCDNChannel(entry.getId());
                    saveCCDNComment(comment.getId());
                }
            }
        });
    }

    /**
     * commit writes synchronously, so closeServer reads the value even right after it is saved.
     */
    private void saveCCDNComment(Long id) {
        SharedPreferences preferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("comment_id", id);
        editor.commit();
    }

    private synchronized void saveCCDNChannel(Long id) {
        SharedPreferences preferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("channel_id", id);
        editor.commit();
    }

    /**
     * Reads the ID, defaulting to 0, and removes the key so a later close does not delete the same
     * comment twice.
     */
    private Long getCCDNChannelAndRemove() {
        SharedPreferences preferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        Long id = preferences.getLong("channel_id", 0);

        preferences.edit().remove("channel_id").commit();
        return id;
    }

    private Long getCCDNCommentAndRemove() {
        SharedPreferences preferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        Long id = preferences.getLong("comment_id", 0);

        preferences.edit().remove("comment_id").commit();
        return id;
    }

    private Long getCCDNComment() {
        SharedPreferences preferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        Long id = preferences.getLong("comment_id", 0);

        return id;
    }

    public interface ServiceListener {
        void onOpened();

        void onClosed();

        void onError(String error);
    }
}
