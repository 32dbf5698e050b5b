package com.garmeren.android.broadcastreceiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;

/**
 * Receives the quiz reminders that VoteLandingPageFragment (next day) and SetNotificationFragment
 * (daily times) schedule under the action com.garmeren.livebox.BOOT_COMPLETED, and shows a
 * notification that opens the quiz channel of its "channelId".
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "quiz_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        long channelId = intent.getLongExtra("channelId", 0);
        if (channelId == 0) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.remind_me), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, ContainerActivity.class);
        open.putExtra("flag", ContainerActivity.FRAGMENT_NOTIFICATION_TYPE);
        open.putExtra("channelId", channelId);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) channelId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.remind_me))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify((int) channelId, builder.build());
    }
}
