/*
 * Shows a two-person chat conversation read from and written to a chain through ChainUtil, signed
 * with the user's stored private key. onCreateView registers the fragment on the event bus, builds
 * the chat bar and list, and loads the message history. Each send path (text, voice, video, image)
 * builds an EosHotNewsBean, serializes it with Gson, appends a Chat row to the adapter at once,
 * then sends the JSON. On success it pushes a notification through SNS and posts a PostStateEvent.
 * Media is uploaded through TransferMgr first. Incoming EosHotNewsBean bus events either reload
 * the room or raise a system notification.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.eos.adapter.ChainChatListAdapter;
import com.garmeren.module.eos.utils.ChainRoomChatBarHelper;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Keeps the conversation id, peer name and private key in fields that every send and load path
 * reads, so they must be set before the view is created.
 */
public class ChainChatRoomFragment extends Fragment {
    private Activity activity;
    private View contentView;
    private RecyclerView listView;

    private ChainChatListAdapter listAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Conversation id: passed to every ChainUtil call, written into each Chat's ExtraInfo as
     * "#onChain=<id>", and part of the video and image upload keys.
     */
    private String onChain;
    /**
     * Peer account name: the other side of every load and send, the push target in
     * notificationToTarget, and compared with incoming events to decide between reloading and
     * notifying.
     */
    private String targetName;
    /**
     * Private key loaded in initData; it is an empty string when nothing is stored, and it is
     * still passed unchanged to every ChainUtil call.
     */
    private String pvk;

    private ChainRoomChatBarHelper chatBarHelper;

    /**
     * Leaves onChain and targetName null, so whenChatRoomChanged never takes its reload branch for
     * this instance and always builds a notification instead.
     */
    public static ChainChatRoomFragment newInstance() {
        ChainChatRoomFragment fragment = new ChainChatRoomFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param onChain    clientId  与of
     * @param targetName 对方在of中的eosName
     */
    public static Fragment newInstance(String onChain, String targetName) {
        // The values are kept in fields and in the arguments bundle, so a recreated instance
        // restores the conversation and peer name.
        ChainChatRoomFragment fragment = new ChainChatRoomFragment();
        fragment.onChain = onChain;
        fragment.targetName = targetName;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("targetName", targetName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("onChain")) {
            onChain = args.getString("onChain");
            targetName = args.getString("targetName");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_chain_chat_room, container, false);
        EventBus.getBus().register(this);
        activity = getActivity();
        init();
        return contentView;
    }


    /**
     * Order matters: initView creates listView and chatBarHelper, which initData and initListener
     * both dereference.
     */
    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        View chat_bar = contentView.findViewById(R.id.action_bottom_bar);
        chatBarHelper =
                new ChainRoomChatBarHelper(getActivity())
                        .initView(chat_bar);
    }

    private void initData() {
        // Storage name and key are built from config values; with APP "x" and ACCOUNT_ID 42 this
        // reads key "_user_pvk42" from storage "eos_keys_x", falling back to "".
        pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        listAdapter = new ChainChatListAdapter(getActivity());
        // reverseLayout is true, so the list fills from the bottom edge with adapter position 0
        // drawn lowest.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);

        loadRoom();

    }

    /**
     * Only delegates to loadData; both the initial load and the bus-triggered reload go through
     * here.
     */
    private void loadRoom() {
        loadData();
    }
    private void loadData(){
        // Requests the message list between this user's chain name and targetName for the
        // conversation, passing the private key for the call.
        ChainUtil.getChatMessageList(onChain,AppConfiguration.get().EOS_ACCOUNT_NAME, targetName, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> lstData) {
                // A failed, null or empty result leaves the adapter untouched, so a reload that
                // returns nothing never clears messages already shown.
                if (success&&lstData!=null&&lstData.size()>0) {
                    listAdapter.setData(lstData);
                }
            }
        });
    }

    private void initListener() {
        chatBarHelper.setCallback(new ChainRoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String input) {
                // Empty text is not sent; the user only sees a toast.
                if (!TextUtils.isEmpty(input)) {
                    postTextResource(input);
                } else {
                    Toast.makeText(activity, "message is null", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void voiceCallback(final String input, final String iscribe, final long duration) {
                // A recorded file takes priority; when there is no file but a transcription
                // exists, the transcription is sent as a plain text message. If both are empty
                // nothing happens.
                if (!TextUtils.isEmpty(input)) {
                    // Only the bare file name goes into the upload key; the full path stays the
                    // upload source.
                    final String fileName = new File(input).getName();
                    postShortVoiceResource(fileName, duration, input, iscribe);
                } else if (!TextUtils.isEmpty(iscribe)) {
                    postTextResource(iscribe);
                }
            }

            @Override
            public void stickerCallback(final String input) {

            }

            @Override
            public void videoCallback(String input, long duration) {
                if (!TextUtils.isEmpty(input)) {
                    // Only paths ending in "vod" are sent. replaceAll changes every occurrence in
                    // the name, so "clipvod.vod" becomes "clipmp4.mp4".
                    if (input.endsWith("vod")) {
                        final String fileName = new File(input).getName().replaceAll("vod", "mp4");
                        postShortVideoResource(fileName, duration, input);
                    }
                }
            }

            @Override
            public void rtcCallback(boolean audio) {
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
            }
        });


        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the message list closes the chat bar's bottom panel.
                if (chatBarHelper != null) {
                    chatBarHelper.closeBottomUp();
                }
                // Returning false leaves the touch to the RecyclerView, so scrolling still works.
                return false;
            }
        });
    }
    /**
     * Uploads the recording, then sends a message carrying its URL. With currentTimeMillis 5000,
     * ACCOUNT_ID 42 and file "a.amr", the key is "flash/5/42-a.amr".
     */
    private void postShortVoiceResource(final String fileName, final long duration, final String url, final String iscribe) {
        TransferMgr transferMgr = new TransferMgr(getActivity());
        final String key = "flash/" + (System.currentTimeMillis() / 1000) + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + fileName;
        transferMgr.enqueue(System.currentTimeMillis(), key, url, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onSuccess(String id, final String fileK, final String key, Long length) {
                // The local recording is removed only after a successful upload; on failure it
                // stays on disk.
                File file = new File(url);
                if (file.exists()) {
                    file.delete();
                }
                // If the fragment has been detached by the time the upload finishes, the message
                // is dropped: nothing is appended or sent.
                final Activity hostActivity = getActivity();
                if (hostActivity == null) return;
                // The adapter is changed inside, so the work is moved to the UI thread from the
                // upload callback.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The public URL is the bucket host plus the same key used for the upload.
                        String awsUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        eosHotNewsBean.setDuration(duration);
                        eosHotNewsBean.setAudio_url(awsUrl);
                        // The transcription becomes the description, which notificationToTarget
                        // later uses as the push alert text.
                        if (!TextUtils.isEmpty(iscribe)) {
                            eosHotNewsBean.setDescription(iscribe);
                        }
                        final Gson gson = new Gson();
                        final String chainChatMessage = gson.toJson(eosHotNewsBean);

                        final Chat chat = new Chat();
                        chat.m_LastName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                        chat.Message = chainChatMessage;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = targetName;
                        // CreateTime is in seconds, derived from the bean's millisecond time, e.g.
                        // 5123 ms gives 5.
                        chat.CreateTime = eosHotNewsBean.getCreate_time() / 1000;
                        // The row is appended before the send result is known, so it appears even
                        // if sending fails; the later PostStateEvent carries the same JSON string
                        // as chat.Message.
                        listAdapter.appendItem(chat);
                        ChainUtil.sendChatComment(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, targetName, chainChatMessage, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                // Only a successful send triggers the push to the peer; a failure
                                // posts a false PostStateEvent.
                                if (success && listAdapter != null) {
                                    notificationToTarget(gson, eosHotNewsBean);
                                    EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                                }else{
                                    EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure() {
                // On upload failure only a toast is shown; no chat row is added and the local file
                // is kept.
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int position, int total) {

            }
        });
    }

    /**
     * Text needs no upload, so the bean is built, appended and sent directly on the chat bar's
     * callback thread.
     */
    private void postTextResource(final String iscribe) {
        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
        eosHotNewsBean.setDescription(iscribe);
        final Gson gson = new Gson();
        final String chainChatMessage = gson.toJson(eosHotNewsBean);

        final Chat chat = new Chat();
        chat.m_LastName = AppConfiguration.get().EOS_ACCOUNT_NAME;
        chat.Message = chainChatMessage;
        chat.ExtraInfo = "#onChain=" + onChain;
        chat.tag_Action = targetName;
        // Same millisecond-to-second conversion as the media paths, so text and media rows share
        // one time unit.
        chat.CreateTime = eosHotNewsBean.getCreate_time() / 1000;
        listAdapter.appendItem(chat);
        ChainUtil.sendChatComment(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, targetName, chainChatMessage, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                if (success && listAdapter != null) {
                    notificationToTarget(gson, eosHotNewsBean);
                    EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                }else{
                    EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                }
            }
        });


    }

    private void postShortVideoResource(final String fileName, final long duration, final String url) {
        TransferMgr transferMgr = new TransferMgr(getActivity());
        // Video keys group by conversation first: onChain "abc", ACCOUNT_ID 42, 5 seconds and
        // "c.mp4" give "flash/abc/42/5-c.mp4".
        final String key = "flash/" + onChain + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + (System.currentTimeMillis() / 1000) + "-" + fileName;
        transferMgr.enqueue(System.currentTimeMillis(), key, url, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onSuccess(String id, final String fileK, final String key, Long length) {
                // As with voice, the local video is deleted only after a successful upload.
                File file = new File(url);
                if (file.exists()) {
                    file.delete();
                }

                final Activity hostActivity = getActivity();
                if (hostActivity == null) return;
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String awsUrl = "http://" + TransferConfig.get().getTrueS3Bucket() + "/" + key;
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        eosHotNewsBean.setDuration(duration);
                        // The video URL is copied into the push payload by notificationToTarget
                        // because getVideo_url is non-empty.
                        eosHotNewsBean.setVideo_url(awsUrl);

                        final Gson gson = new Gson();
                        final String chainChatMessage = gson.toJson(eosHotNewsBean);

                        final Chat chat = new Chat();
                        chat.m_LastName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                        chat.Message = chainChatMessage;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = targetName;
                        chat.CreateTime = eosHotNewsBean.getCreate_time() / 1000;
                        listAdapter.appendItem(chat);
                        ChainUtil.sendChatComment(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, targetName, chainChatMessage, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                if (success && listAdapter != null) {
                                    notificationToTarget(gson, eosHotNewsBean);
                                    EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                                }else{
                                    EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure() {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int position, int total) {

            }
        });
    }

    /**
     * Fetches the sender's own profile, fills title and account name from it (or from the chain
     * name when the profile event is null), then pushes both the bean JSON and an APNs-style block
     * to targetName through SNS. Any IOException is only printed, so a failed push does not affect
     * the already-sent message.
     */
    private void notificationToTarget(final Gson gson, final EosHotNewsBean eosHotNewsBean) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                try {
                    SNS.Account account = new SNS.Account(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                    SNS sns = account.getSNS();
                    Apns apns = new Apns();
                    Apns.ApsBean aps = new Apns.ApsBean();

                    // The bean is changed after its chain message JSON was built, so these fields
                    // reach only the push payload, not the stored chat message.
                    eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                    // Type 1 is the value whenChatRoomChanged checks to open a chat room from the
                    // notification.
                    eosHotNewsBean.setType(1);

                    // A null profile result falls back to the chain account name for title,
                    // account name and sender.
                    if (event != null) {
                        eosHotNewsBean.setTitle(event.FirstName);
                        eosHotNewsBean.setAccountName(event.LastName);
                        aps.setFrom(event.FirstName);

                    } else {
                        eosHotNewsBean.setTitle(AppConfiguration.get().EOS_ACCOUNT_NAME);
                        eosHotNewsBean.setAccountName(AppConfiguration.get().EOS_ACCOUNT_NAME);
                        aps.setFrom(AppConfiguration.get().EOS_ACCOUNT_NAME);
                    }

                    // Serialized after title, account name and type are set, so the receiver can
                    // match the event's account name against its own targetName.
                    final String greenHotMessage = gson.toJson(eosHotNewsBean);
                    aps.setAccount_id(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    // Image and video messages never set a description, so their alert is the
                    // unset value; only text and transcribed voice carry alert text.
                    aps.setAlert(eosHotNewsBean.getDescription());
                    aps.setBadge("1");
                    aps.setCategory("myNotificationCategory");
                    // Media URLs are copied only when present; the audio URL is never copied into
                    // the aps block.
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) aps.setImage_url(eosHotNewsBean.getImage_url());
                    if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) aps.setVideo_url(eosHotNewsBean.getVideo_url());
                    aps.setMutablecontent(1);
                    aps.setSound("default");
                    apns.setAps(aps);
                    String apnsJson = gson.toJson(apns);
                    // The SNS client is created before pushing on each call.
                    sns.create();
                    account.pushToChatRoom(greenHotMessage, apnsJson,targetName);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    String[] arr = data.getStringArrayExtra("photos");
                    for (String url : arr) {
                        if (!TextUtils.isEmpty(url)) {
                            addUploadImage(url);
                        }
                    }
            }
        }
    }

    /**
     * Paths that do not exist are ignored silently. With ACCOUNT_ID 42, onChain "abc" and millis
     * 5000 the key is "flash/42/scabc-5000.jpg".
     */
    private void addUploadImage(final String url) {
        File file = new File(url);
        if (file.exists()) {
            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/"
                    + "sc" + onChain + "-"
                    + System.currentTimeMillis() + ".jpg";
            TransferMgr transferMgr = new TransferMgr(activity);
            // Images use a single upload call rather than the queue, and their URL below is built
            // from getS3Domain instead of the bucket used for voice and video.
            transferMgr.upload(key, url, new TransferUploadListener() {
                @Override
                public void onSuccess(Long id, final String uploadedPath, final String key) {
                    // The picked file is deleted only after the upload succeeds.
                    File file = new File(url);
                    if (file.exists()) {
                        file.delete();
                    }
                    // A detached fragment drops the image message in the same way as the voice and
                    // video paths.
                    final Activity hostActivity = getActivity();
                    if (hostActivity == null) return;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String awsUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                            final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                            eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                            eosHotNewsBean.setImage_url(awsUrl);
                            final Gson gson = new Gson();
                            final String chainChatMessage = gson.toJson(eosHotNewsBean);
                            final Chat chat = new Chat();
                            chat.m_LastName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                            chat.Message = chainChatMessage;
                            chat.ExtraInfo = "#onChain=" + onChain;
                            chat.tag_Action = targetName;
                            chat.CreateTime = eosHotNewsBean.getCreate_time() / 1000;
                            // Appended before sending, as in the other paths, with success or
                            // failure reported through PostStateEvent.
                            listAdapter.appendItem(chat);
                            ChainUtil.sendChatComment(onChain, AppConfiguration.get().EOS_ACCOUNT_NAME, targetName, chainChatMessage, pvk, new StateCallback() {
                                @Override
                                public void callback(boolean success) {
                                    if (success && listAdapter != null) {
                                        notificationToTarget(gson, eosHotNewsBean);
                                        EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                                    }else{
                                        EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                                    }
                                }
                            });
                        }
                    });

                }

                @Override
                public void onFailure(Long id) {
                    // A failed image upload only shows a toast; no row is added.
                    Toast.makeText(getActivity(), "send failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Subscribe
    public void whenChatRoomChanged(EosHotNewsBean event) {//收到新的greenhot更新ui
        if (!TextUtils.isEmpty(targetName) && !TextUtils.isEmpty(onChain)
                && !AppConfiguration.get().ACCOUNT_ID.equals(event.getAccount_id())
                && targetName.equals(event.getAccountName())) {
            loadRoom();
        } else {
            NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = null;
            Long sender = event.getAccount_id();
            // A positive sender id opens either the chat room (type 1 with a configured
            // profileChatId) or the sender's profile; a missing or non-positive id opens the main
            // screen.
            if (sender != null && sender > 0) {//有account_id 逻辑为user profile detail
                if (event.getType() == 1 && !TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {//聊天
                    intent = new Intent(activity, ChainChatRoomActivity.class);
                    intent.putExtra("flag", ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM);
                    intent.putExtra("onChain", AppConfiguration.get().profileChatId);
                    intent.putExtra("title", event.getAccountName());
                } else {
                    intent = new Intent(activity, UserInfoActivity.class);
                    intent.putExtra("account_id", sender);
                    intent.putExtra("profile_normal", true);
                }

            } else {//没有则主push页面
                intent = new Intent(activity, MainActivity.class);
            }

            // Reuses an existing instance of the target activity on top of the stack instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification.Builder builder;
            // Android O and later need a channel; one channel id per APP value is used, and
            // creating it again with the same id does not reset its importance.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                String channelId = "news_id_" + AppConfiguration.get().APP;
                String channelName = "news_name_" + AppConfiguration.get().APP;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                if (mNotificationManager != null) mNotificationManager.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(activity, channelId);
            } else {
                builder = new Notification.Builder(activity);
            }

            if (!TextUtils.isEmpty(event.getTitle())) {
                builder.setContentTitle(event.getTitle());
            }

            if (!TextUtils.isEmpty(event.getDescription())) {
                // Descriptions longer than 50 characters are cut to the first 50 plus "...", so a
                // 60-character text shows as 53 characters.
                if (event.getDescription().length() > 50) {
                    builder.setContentText(event.getDescription().substring(0, 50) + "...");  //内容
                } else {
                    builder.setContentText(event.getDescription());
                }
            }
            // The small icon is always the launcher icon, set before any branch posts the
            // notification.
            builder.setSmallIcon(R.mipmap.ic_launcher);  //小图标

            // With an image, the notification is posted only from the Picasso callback; for a
            // comma-separated list only the first entry is loaded, so "a.jpg,b.jpg" loads "a.jpg".
            if (!TextUtils.isEmpty(event.getImage_url())) {
                //获取通知大图标
                String bipMapUrl = event.getImage_url();
                if (event.getImage_url().contains(",")) {
                    bipMapUrl = event.getImage_url().split(",")[0];
                }
                final Notification.Builder mBuilder = builder;
                Picasso.with(activity).load(bipMapUrl).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // A null bitmap posts nothing at all.
                        if (bitmap != null) {
                            mBuilder.setLargeIcon(bitmap)  //大图标
                                    .setWhen(System.currentTimeMillis())//设置通知时间
                                    .setShowWhen(true)//设置通知时间是否显示
                                    .setDefaults(Notification.DEFAULT_SOUND)//设置通知的提醒方式：默认铃声
                                    .setContentIntent(pendingIntent);//设置通知的点击事件

                            if (mNotificationManager != null) {//创建通知
                                // Notification id is the sender id, so a newer notification from
                                // the same sender replaces the older one; intValue keeps only the
                                // low 32 bits of larger ids. Events without a sender all share id
                                // 10.
                                if (event.getAccount_id() != null && event.getAccount_id() > 0) {
                                    mNotificationManager.notify(event.getAccount_id().intValue(), mBuilder.build());//发起通知
                                } else {
                                    mNotificationManager.notify(10, mBuilder.build());//发起通知
                                }
                            }

                        }
                    }


                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // A failed image load still posts the notification, just without a large
                        // icon.
                        mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);
                        if (mNotificationManager != null) {
                            if (event.getAccount_id() != null && event.getAccount_id() > 0) {
                                mNotificationManager.notify(event.getAccount_id().intValue(), mBuilder.build());//发起通知
                            } else {
                                mNotificationManager.notify(10, mBuilder.build());//发起通知
                            }
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else { //没有图片时

                // Without an image the notification is posted immediately with the same sound and
                // click intent.
                builder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

                if (mNotificationManager != null) {
                    if (event.getAccount_id() != null && event.getAccount_id() > 0) {
                        mNotificationManager.notify(event.getAccount_id().intValue(), builder.build());//发起通知
                    } else {
                        mNotificationManager.notify(10, builder.build());//发起通知
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (listAdapter != null) listAdapter.onDestroy();
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
