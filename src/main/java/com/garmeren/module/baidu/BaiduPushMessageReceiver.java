/*
 * Handles Baidu push callbacks for the app. After a successful bind it tags the device with the
 * configured EOS account name and fetches the accounts this user follows. It then, on a new
 * thread, creates an SNS platform endpoint, saves its ARN in AppConfiguration and subscribes it
 * with the followed names. Empty or non-JSON pass-through messages become a plain notification
 * that opens MainActivity. JSON messages are parsed into EosHotNewsBean and either posted on the
 * EventBus, when a type 1 message arrives while the chat room is in front, or shown as a
 * notification whose large icon Picasso may load first. isBackground and getTopActivity supply the
 * foreground checks for that choice.
 */
package com.garmeren.module.baidu;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.util.Log;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
    public static final String TAG = "BaiduPushMessageReceiver";

    // Strong references to pending image targets until their load completes.
    private static final List<Target> sTargets = new ArrayList<>();

    /**
     * Push platforms an SNS endpoint can be created for; in this receiver only BAIDU is passed, to
     * sns.createPlatformEndpoint.
     */
    public enum Platform {
        APNS,
        APNS_SANDBOX,
        ADM,// Amazon Device Messaging
        GCM,// Google Cloud Messaging
        BAIDU,// Baidu Push
        WNS,// Windows Push Notification Service
        MPNS// Microsoft Push Notification Service
    }

    /**
     * 调用PushManager.startWork后，sdk将对push
     * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
     * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id。errorCode非0时为null
     * @param userId    应用user id。errorCode非0时为null
     * @param channelId 应用channel id。errorCode非0时为null
     * @param requestId 向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, final String channelId, String requestId) {
        // Registration runs only on a successful bind with both ids present; a failed bind changes
        // neither the tags nor the stored endpoint.
        if (errorCode == 0
                && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(channelId)) {
            //设置标签
            List<String> listTags = new ArrayList<>();
            listTags.add(AppConfiguration.get().EOS_ACCOUNT_NAME);
            // PushManager.setTags reports its result asynchronously through onSetTags below.
            PushManager.setTags(context, listTags);
            // Each successful bind starts one fetch of followed accounts; the callback gets a
            // success flag and the followed entries, and the SNS work is moved onto its own
            // thread.
            ChainUtil.getFollowing(AppConfiguration.get().EOS_ACCOUNT_NAME, AppConfiguration.get().profileFollowCotractId, 8, 5, true, "60", new ChainListCallback() {
                @Override
                public void callback(final boolean ret, final List<Chat> chats) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SNS sns = new SNS(AppConfiguration.get().awstopic);
                                sns.create();
                                // The endpoint is created from the user id and the string
                                // channelId + "|" + userId, e.g. channel 123 and user 456 give
                                // "123|456". Its ARN is then stored and saved so the subscription
                                // below reads it from AppConfiguration.
                                CreatePlatformEndpointResult createPlatformEndpointResult = sns.createPlatformEndpoint(Platform.BAIDU, userId, channelId + "|" + userId, AppConfiguration.get().snsAndroidAppArn);
                                AppConfiguration.get().endpoint = createPlatformEndpointResult.getEndpointArn();
                                AppConfiguration.save();

                                // On a successful fetch the entries' m_LastName values are joined
                                // with commas, e.g. alice and bob give "alice,bob". An empty first
                                // name leaves tag empty, so the next name starts it without a
                                // leading comma.
                                if (ret && chats.size() > 0) {
                                    String tag = null;
                                    for (Chat chat : chats) {
                                        if (TextUtils.isEmpty(tag)) {
                                            tag = chat.m_LastName;
                                        } else {
                                            tag += "," + chat.m_LastName;
                                        }
                                    }
                                    try {
                                        // An IOException from creating or subscribing the account
                                        // is only printed.
                                        SNS.Account account = new SNS.Account(tag, AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                        account.getSNS().create();
                                        account.subscribe(account);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A successful fetch with no followed accounts still
                                    // subscribes, with an empty tag string. A failed fetch
                                    // subscribes nothing, although the endpoint was already
                                    // created and saved above.
                                    if (ret) {//无关注
                                        SNS.Account account = new SNS.Account("", AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, AppConfiguration.get().EOS_ACCOUNT_NAME);
                                        account.getSNS().create();
                                        account.subscribe(account);
                                    }
                                }
                            } catch (Exception e) {
                                // Any other failure, including endpoint creation, is printed and
                                // ends the registration on this thread.
                                e.printStackTrace();
                            }
                        }
                    };
                    new Thread(runnable).start();
                }
            });
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {

        // Empty or non-JSON payloads are shown verbatim as the text of an untitled notification
        // under the fixed id 120, so each such message replaces the previous one.
        if (TextUtils.isEmpty(message) || !ChainUtil.isJson(message)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent openIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and removes
            // activities above it instead of stacking a new copy.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 without an update flag means every plain notification shares one
            // PendingIntent. FLAG_IMMUTABLE is added only from API 23, where the platform defines
            // it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            Notification.Builder builder = null;
            // From API 26 a notification must be posted on a channel. Creating a channel whose id
            // already exists is allowed and keeps that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel("notification_id_" + AppConfiguration.get().APP,
                        "notification_id_name" + AppConfiguration.get().APP, NotificationManager.IMPORTANCE_HIGH);
                if (manager != null) {
                    manager.createNotificationChannel(chan);
                }
                builder = new Notification.Builder(context, "notification_id_" + AppConfiguration.get().APP);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setContentText(message);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent);
            if (manager != null) {
                manager.notify(120, builder.build());
            }
        } else {
            // Only text that ChainUtil.isJson accepted reaches this parse; the JSON is mapped onto
            // EosHotNewsBean.
            EosHotNewsBean mEosHotNewsBean = new Gson().fromJson(message, EosHotNewsBean.class);
            if (mEosHotNewsBean != null) {
                String topActivity = getTopActivity(context);
                // A type 1 message goes to the EventBus instead of a notification only when the
                // app process is foreground and the top activity's class name equals this literal
                // name. If the chat room class is renamed, these messages fall back to
                // notifications.
                if (mEosHotNewsBean.getType() == 1 && !isBackground(context) && topActivity != null && topActivity.equals("com.garmeren.module.eos.activity.ChainChatRoomActivity")) {
                    EventBus.getBus().post(mEosHotNewsBean);
                } else {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    final Long account_id = mEosHotNewsBean.getAccount_id();
                    Intent openIntent;
                    // With a positive account id, a type 1 message opens the friends chat room
                    // when a profile chat id is set. Any other type, or no chat id, opens that
                    // account's UserInfoActivity. A missing or non-positive id opens MainActivity.
                    if (account_id != null && account_id > 0) {
                        if (mEosHotNewsBean.getType() == 1 && !TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                            openIntent = new Intent(context, ChainChatRoomActivity.class);
                            openIntent.putExtra("flag", ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM);
                            openIntent.putExtra("onChain", AppConfiguration.get().profileChatId);
                            openIntent.putExtra("title", mEosHotNewsBean.getAccountName());
                        } else {
                            openIntent = new Intent(context, UserInfoActivity.class);
                            openIntent.putExtra("account_id", account_id);
                            openIntent.putExtra("profile_normal", true);
                        }
                    } else {
                        openIntent = new Intent(context, MainActivity.class);
                    }
                    // The same single-top and clear-top flags as above apply to whichever activity
                    // was chosen.
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The request code is the account id, as the notification id is, so each
                    // account's notification keeps its own PendingIntent and target.
                    final PendingIntent intent = PendingIntent.getActivity(context, account_id != null ? account_id.intValue() : 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                    final Notification.Builder mBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel chan = new NotificationChannel("news_id_" + AppConfiguration.get().APP,
                                "news_name_" + AppConfiguration.get().APP, NotificationManager.IMPORTANCE_HIGH);
                        if (manager != null) {
                            manager.createNotificationChannel(chan);
                        }
                        mBuilder = new Notification.Builder(context, "news_id_" + AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(context);
                    }
                    // Title and text are set only when present. Descriptions over 50 characters
                    // are cut to the first 50 plus "...", so a 60-character description shows 53
                    // characters.
                    if (!TextUtils.isEmpty(mEosHotNewsBean.getTitle())) {
                        mBuilder.setContentTitle(mEosHotNewsBean.getTitle());
                    }
                    if (!TextUtils.isEmpty(mEosHotNewsBean.getDescription())) {
                        if (mEosHotNewsBean.getDescription().length() > 50) {
                            mBuilder.setContentText(mEosHotNewsBean.getDescription().substring(0, 50) + "...");
                        } else {
                            mBuilder.setContentText(mEosHotNewsBean.getDescription());
                        }
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);

                    if (!TextUtils.isEmpty(mEosHotNewsBean.getImage_url())) {
                        // Only the first entry of a comma-separated image list is loaded, e.g.
                        // "a.jpg,b.jpg" loads a.jpg.
                        String imageUrl = mEosHotNewsBean.getImage_url().contains(",") ? mEosHotNewsBean.getImage_url().split(",")[0] : mEosHotNewsBean.getImage_url();
                        // Posting waits for the image: whichever of onBitmapLoaded and
                        // onBitmapFailed runs finishes the builder and notifies. These callbacks
                        // share mBuilder, intent and manager with this method through the final
                        // locals.
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Removing the target releases the strong reference once Picasso
                                // has delivered a result.
                                sTargets.remove(this);
                                if (bitmap != null) {
                                    mBuilder.setLargeIcon(bitmap)
                                            .setWhen(System.currentTimeMillis()) //通知时间
                                            .setShowWhen(true)
                                            .setDefaults(Notification.DEFAULT_SOUND)
                                            .setContentIntent(intent);
                                    if (manager != null) {
                                        if (mEosHotNewsBean.getAccount_id() != null && mEosHotNewsBean.getAccount_id() > 0) {
                                            // The account id is used as the notification id so
                                            // there is one notification per account; ids beyond
                                            // the int range are truncated to an int.
                                            manager.notify(mEosHotNewsBean.getAccount_id().intValue(), mBuilder.build());
                                        } else {
                                            manager.notify(10, mBuilder.build());
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                // A failed load still posts the notification, only without a large
                                // icon.
                                sTargets.remove(this);
                                mBuilder
                                        .setWhen(System.currentTimeMillis()) //通知时间
                                        .setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(intent);
                                if (manager != null) {
                                    if (mEosHotNewsBean.getAccount_id() != null && mEosHotNewsBean.getAccount_id() > 0) {
                                        manager.notify(mEosHotNewsBean.getAccount_id().intValue(), mBuilder.build());
                                    } else {
                                        // Messages without a positive account id share id 10, so
                                        // each replaces the previous one.
                                        manager.notify(10, mBuilder.build());
                                    }
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        // The target is registered before the load starts so it stays reachable
                        // while Picasso works. A memory-cached image can call back inside into()
                        // itself.
                        sTargets.add(target);
                        Picasso.with(context).load(imageUrl).into(target);
                    } else {
                        // Without an image the notification is posted at once, with the same
                        // settings and id rule as the image callbacks.
                        mBuilder
                                .setWhen(System.currentTimeMillis()) //通知时间
                                .setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(intent);
                        if (manager != null) {
                            if (mEosHotNewsBean.getAccount_id() != null && mEosHotNewsBean.getAccount_id() > 0) {
                                manager.notify(mEosHotNewsBean.getAccount_id().intValue(), mBuilder.build());
                            } else {
                                manager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context      上下文
     * @param errorCode    错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param successTags  设置成功的tag
     * @param failTags     设置失败的tag
     * @param requestId    分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " successTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;

    }

    /**
     * delTags() 的回调函数。
     *
     * @param context      上下文
     * @param errorCode    错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param successTags  成功删除的tag
     * @param failTags     删除失败的tag
     * @param requestId    分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " successTags=" + successTags + " failTags=" + failTags
                + " requestId=" + requestId;

    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;

    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "通知到达 onNotificationArrived  title=\"" + title
                + "\" description=\"" + description + "\" customContent="
                + customContentString;
    }

    // 用来判断app是否处于后台，后台为 true ， 前台为 false
    public static boolean isBackground(Context context) {
        // Finds the running process named after the package and reads its importance. Anything
        // other than IMPORTANCE_FOREGROUND counts as background, so a visible but unfocused
        // process returns true. If the process is not listed, or the manager or its list is null,
        // the result is false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null manager or a null process list becomes an empty list, so the loop does not run
        // and the method returns false.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager != null && activityManager.getRunningAppProcesses() != null ?
                activityManager.getRunningAppProcesses() : new ArrayList();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * @return 当前的activity
     */
    public static String getTopActivity(Context context) {
        // Returns the class name of the top activity of the most recent task, or null when there
        // is no ActivityManager or the app has no task (a push received in the background).
        String currentActivity = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // getRunningTasks(1) requests only the most recent task. On recent platforms it
            // reports only the caller's own tasks.
            List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
            if (!taskInfos.isEmpty()) {
                currentActivity = taskInfos.get(0).topActivity.getClassName();
            }
        }
        return currentActivity;
    }
}
