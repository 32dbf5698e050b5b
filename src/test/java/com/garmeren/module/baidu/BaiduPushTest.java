package com.garmeren.module.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.Subscription;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.module.sns.SNS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Baidu push: a pushed message that reaches the app's receiver (registered in the manifest for the
 * push service's broadcast) becomes a notification, opening the sender's profile when it names an
 * account; and the device's push endpoint is registered with SNS and subscribed to what its user
 * follows, as onBind does once the followed accounts are read.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduPushTest {

    @Test
    public void pushedMessagesBecomeNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        deliver(app, "Server maintenance at noon");
        deliver(app, "{\"type\":2,\"account_id\":42,\"title\":\"Ann\",\"description\":\"posted a story\"}");
        deliver(app, "{\"type\":2,\"account_id\":43,\"title\":\"Bob\",\"description\":\"posted a story\"}");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification plain = notifications.getNotification(120);
        assertNotNull(plain);
        assertEquals("Server maintenance at noon", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification fromAnn = notifications.getNotification(42);
        assertNotNull(fromAnn);
        assertEquals("Ann", fromAnn.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ShadowPendingIntent open = shadowOf(fromAnn.contentIntent);
        assertEquals(UserInfoActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
        assertEquals(42L, open.getSavedIntent().getLongExtra("account_id", 0));
        assertEquals(43L, shadowOf(notifications.getNotification(43).contentIntent).getSavedIntent().getLongExtra("account_id", 0));
    }

    @Test
    public void aMessageFromAnAccountPastTheIntRangeIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        deliver(app, "{\"type\":2,\"account_id\":5000000000,\"title\":\"Dan\",\"description\":\"posted a story\"}");
        shadowOf(Looper.getMainLooper()).idle();

        Notification fromDan = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) 5000000000L);
        assertNotNull(fromDan);
        assertEquals(5000000000L, shadowOf(fromDan.contentIntent).getSavedIntent().getLongExtra("account_id", 0));
    }

    @Test
    public void theEndpointIsSubscribedToTheFollowedAccounts() throws Exception {
        String topic = "arn:aws:sns:us-west-2:000000000000:news";
        String endpoint = caraFollowing(topic, "user-7", "ann,bob");

        String policy = filterPolicy(topic, endpoint);
        assertTrue(policy, policy.contains("\"ann\"") && policy.contains("\"bob\"") && policy.contains("\"receiver-cara\""));
    }

    @Test
    public void unsubscribingTheFollowedAccountsRemovesEachOfThem() throws Exception {
        String topic = "arn:aws:sns:us-west-2:000000000000:follows";
        String endpoint = caraFollowing(topic, "user-8", "ann,bob");
        SNS.Account account = new SNS.Account("ann,bob", endpoint, topic, "cara");
        account.getSNS().create();
        account.unsubscribe(account);

        assertEquals("{\"publisher\":[\"receiver-cara\"]}", filterPolicy(topic, endpoint));
    }

    /**
     * Registers the device's endpoint and subscribes it, as "cara", to the followed accounts
     * joined by commas, as onBind does; gives the endpoint.
     */
    private static String caraFollowing(String topic, String user, String tag) throws Exception {
        SNS sns = new SNS(topic);
        sns.create();
        CreatePlatformEndpointResult endpoint = sns.createPlatformEndpoint(BaiduPushMessageReceiver.Platform.BAIDU,
                user, "channel-3|" + user, "arn:aws:sns:us-west-2:000000000000:app/BAIDU/garmeren");
        SNS.Account account = new SNS.Account(tag, endpoint.getEndpointArn(), topic, "cara");
        account.getSNS().create();
        account.subscribe(account);
        return endpoint.getEndpointArn();
    }

    private static String filterPolicy(String topic, String endpoint) {
        AmazonSNSClient client = new AmazonSNSClient(new com.amazonaws.auth.BasicAWSCredentials("test", "test"));
        String arn = null;
        for (Subscription subscription : client.listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(topic)).getSubscriptions()) {
            if (subscription.getEndpoint().equals(endpoint)) {
                arn = subscription.getSubscriptionArn();
            }
        }
        assertNotNull(arn);
        return client.getSubscriptionAttributes(arn).getAttributes().get("FilterPolicy");
    }

    private static void deliver(Context context, String message) {
        Intent push = new Intent(PushMessageReceiver.ACTION_MESSAGE).setClass(context, BaiduPushMessageReceiver.class)
                .putExtra("message_string", message);
        context.sendBroadcast(push);
    }
}
