/*
 * Manages one endpoint's subscription to a single SNS topic through a filter policy keyed on the
 * "publisher" message attribute, and publishes messages that carry that attribute. subscribe finds
 * or creates the endpoint's subscription, then merges tags and a "receiver-<accountName>" value
 * into the policy array. unsubscribe removes tags and deletes the subscription once the array is
 * empty. push and pushToChatRoom wrap a news message in a JSON-structured notification and set the
 * attribute to a tag or a receiver value, so SNS delivers it only to subscriptions whose policy
 * lists that value. Every request goes through snsClient, which only create() assigns, so create()
 * must run before anything else.
 */
package com.garmeren.module.sns;

import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Subscription;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.model.NotificationBean;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.module.baidu.BaiduPushMessageReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SNS {
    /**
     * Stays null until create() runs; every request method uses it.
     */
    private AmazonSNS snsClient;
    private Gson gson = new Gson();
    private String topic;
    /**
     * Both the message attribute name and the filter-policy key; the array under this key holds
     * every tag and receiver value a subscription accepts.
     */
    private String keyword = "publisher";
    /**
     * Joined with "-" and an account name to form a per-account value such as
     * "receiver-<accountName>", which targets one account's subscriptions.
     */
    private String receiver =  "receiver";

    public SNS(String topicArn){
        this.topic = topicArn;
    }
    /**
     * Pages through the topic's subscriptions, passing each NextToken back until it comes back
     * null. Returns the ARN of the first subscription whose endpoint equals the argument, or null
     * when no page has one.
     */
    private String getSubscribeArn(String endpoint){
        String token = null;
        do {
            ListSubscriptionsByTopicRequest listSubscriptionsByTopicRequest = new ListSubscriptionsByTopicRequest(topic);
            if (token!= null){
                listSubscriptionsByTopicRequest.setNextToken(token);
            }
            ListSubscriptionsByTopicResult result = snsClient.listSubscriptionsByTopic(listSubscriptionsByTopicRequest);
            token = result.getNextToken();
            for(Subscription subscription: result.getSubscriptions()){
                if(subscription.getEndpoint().equals(endpoint)){
                    return subscription.getSubscriptionArn();
                }
            }

        } while (token!= null);
        return null;
    }

    /**
     * Reuses an existing subscription or creates one with protocol "application". The new ARN is
     * then found by listing the topic again; if that lookup finds nothing, the policy is left
     * unchanged.
     */
    public void subscribe(String endpoint, String tag, String accountName){
        String tester = getSubscribeArn(endpoint);
        if (tester == null) {

            SubscribeRequest subscribeRequest = new SubscribeRequest(topic, "application", endpoint);
            snsClient.subscribe(subscribeRequest);

            String arn = getSubscribeArn(endpoint);
            if (arn!= null){
                sendSubscribe(arn, endpoint, tag, accountName);
            }
        } else {
            sendSubscribe(tester, endpoint, tag, accountName);
        }

    }
    /**
     * Reads the subscription attributes and starts from {"publisher": []} when no policy exists.
     * It adds each tag and the receiver value, then writes the whole policy back. Example: tag
     * "a,b", stored array ["b"] and account "x" give ["b","a","receiver-x"].
     */
    private void sendSubscribe(String arn, String endPoint, String tag, String accountName){

        GetSubscriptionAttributesResult result = snsClient.getSubscriptionAttributes(arn);
        Map<String, String> xattrs = result.getAttributes();
        if (!xattrs.containsKey("FilterPolicy")) {
            xattrs.put("FilterPolicy", String.format("{\"%s\": []}", keyword));
        }
        String filterPolicy = xattrs.get("FilterPolicy");

        JsonObject filter = gson.fromJson(filterPolicy, JsonObject.class);
        // The array is changed in place, so filter.toString() below includes the additions.
        JsonArray array = filter.get(keyword).getAsJsonArray();
        if (!TextUtils.isEmpty(tag)) {
            if (tag.contains(",")) {
                for (String tagItem : tag.split(",")) {
                    // Duplicates are checked by exact value, so an item already in the array is
                    // not added again.
                    if (!array.contains(new JsonPrimitive(tagItem))) {
                        array.add(tagItem);
                    }
                }
            } else {
                if (!array.contains(new JsonPrimitive(tag))) {
                    array.add(tag);
                }
            }
        }
        // This is added whatever the tag, so a null or empty tag still leaves the account's
        // receiver value in the policy.
        if (!array.contains(new JsonPrimitive(receiver+"-"+accountName))) {
            array.add(receiver+"-"+accountName);
        }
        SetSubscriptionAttributesRequest requestSub = new SetSubscriptionAttributesRequest(arn,
                "FilterPolicy", filter.toString());
        snsClient.setSubscriptionAttributes(requestSub);
    }

    /**
     * A comma-separated tag removes each piece, as subscribe adds each one. A subscription with no
     * policy is left unchanged.
     */
    public void unsubscribe(String endpoint, String tag){
        String arn = getSubscribeArn(endpoint);
        if (arn == null){
            return;
        }
        GetSubscriptionAttributesResult result = snsClient.getSubscriptionAttributes(arn);
        Map<String, String> xattrs = result.getAttributes();
        String filterPolicy = xattrs.get("FilterPolicy");
        if (!TextUtils.isEmpty(filterPolicy)) {
            JsonObject filter = gson.fromJson(filterPolicy, JsonObject.class);
            JsonArray array = filter.get(keyword).getAsJsonArray();
            // Walks from the end, so removing at i moves no element that is still to be checked.
            for (int i = array.size() - 1; i >= 0; i--) {
                JsonElement ele = array.get(i);
                // A null tag removes nothing. Example: tag "a,b" with array ["a","c"] leaves
                // ["c"].
                if (tag != null && Arrays.asList(tag.split(",")).contains(ele.getAsString())) {
                    array.remove(i);
                }
            }
            // The receiver value is removed only if the tag names it, so ["a","receiver-x"] with
            // tag "a" keeps the subscription with ["receiver-x"].
            if (array.size() == 0) {
                snsClient.unsubscribe(arn);
            } else {
                SetSubscriptionAttributesRequest requestSub = new SetSubscriptionAttributesRequest(arn,
                        "FilterPolicy", filter.toString());
                snsClient.setSubscriptionAttributes(requestSub);
            }
        }
    }

    /**
     * Deletes the endpoint's whole subscription without reading its policy.
     */
    private void unsubscribeTopic(String endpoint, String tag){
        String arn = getSubscribeArn(endpoint);
        if (arn == null){
            return;
        }

        snsClient.unsubscribe(arn);

    }


    /**
     * Builds the client once, with credentials from TransferConfig and the US West 2 region. Later
     * calls return the same instance.
     */
    public AmazonSNS create() throws IOException {
        if (snsClient == null) {
            AWSCredentials credentials = new BasicAWSCredentials(TransferConfig.get().getAccessKey(false), TransferConfig.get().getSecretKey(false));
            snsClient = new AmazonSNSClient(credentials);
            snsClient.setRegion(Region.getRegion(Regions.US_WEST_2));

            return snsClient;
        }
        return snsClient;
    }

    /**
     * key becomes the platform application ARN. Other platforms pass the token through unchanged.
     */
    public CreatePlatformEndpointResult createPlatformEndpoint(BaiduPushMessageReceiver.Platform platform, String customData, String token, String key){
        CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();

        platformEndpointRequest.setCustomUserData(customData);

        if (platform == BaiduPushMessageReceiver.Platform.BAIDU) {
            // A BAIDU token must look like "channelId|userId". For "123|456", the token and
            // ChannelId become "123" and UserId becomes "456".
            String[] idarray = token.split("\\|");
            token = idarray[0];
            String userId = idarray[1];
            Map<String, String> attrs = new HashMap<>();
            attrs.put("UserId", userId);
            attrs.put("ChannelId", token);
            platformEndpointRequest.setAttributes(attrs);

        }

        platformEndpointRequest.setToken(token);
        platformEndpointRequest.setPlatformApplicationArn(key);
        return snsClient.createPlatformEndpoint(platformEndpointRequest);
    }

    /**
     * The badge fills both APNS entries, the description becomes the default text, and the raw
     * message goes under BAIDU. The "json" structure lets SNS pick the entry for each protocol.
     * The attribute value is the tag, so it reaches subscriptions whose policy lists that tag.
     */
    public void push(String message, String badge, String tag, String accountName){
        Gson gson =  new Gson();

        EosHotNewsBean newsBean = gson.fromJson(message, EosHotNewsBean.class);
        NotificationBean sign = new NotificationBean();
        sign.setAPNS(badge);
        sign.setAPNS_SANDBOX(badge);
        sign.setDefaultX(newsBean.getDescription());
        sign.setBAIDU(message);

        String bsign = gson.toJson(sign);
        PublishRequest publishRequest = new PublishRequest(topic, bsign).addMessageAttributesEntry(keyword, new MessageAttributeValue().withDataType("String").withStringValue(tag));
        publishRequest.setMessageStructure("json");
        snsClient.publish(publishRequest);
    }

    /**
     * Targets a single account by using "receiver-<accountName>" as the attribute value. The
     * default text falls back from description to video URL, then image URL, then "default".
     */
    private void pushToChatRoom(String message, String badge, String tag, String accountName){
        Gson gson =  new Gson();

        EosHotNewsBean newsBean = gson.fromJson(message, EosHotNewsBean.class);
        NotificationBean sign = new NotificationBean();
        sign.setAPNS(badge);
        sign.setAPNS_SANDBOX(badge);
        if (!TextUtils.isEmpty(newsBean.getDescription())) {
            sign.setDefaultX(newsBean.getDescription());
        } else if (!TextUtils.isEmpty(newsBean.getVideo_url())) {
            sign.setDefaultX(newsBean.getVideo_url());
        } else if (!TextUtils.isEmpty(newsBean.getImage_url())) {
            sign.setDefaultX(newsBean.getImage_url());
        } else {
            sign.setDefaultX("default");
        }
        sign.setBAIDU(message);

        String bsign = gson.toJson(sign);
        MessageAttributeValue attr = new MessageAttributeValue();
        attr.setStringValue(receiver+"-"+accountName);
        attr.setDataType("String");
        PublishRequest publishRequest = new PublishRequest(topic, bsign).addMessageAttributesEntry(keyword, attr);
        publishRequest.setMessageStructure("json");
        snsClient.publish(publishRequest);
    }


    /**
     * Binds an endpoint, tag and account name to its own SNS for the given topic. getSNS exposes
     * it so create() can be called before use.
     */
    public static class Account {
        private String tag;
        private String endPoint;
        private String myAccountName;
        private SNS sns;

        public Account(String tag, String arn, String topic, String accountName) {
            this.tag = tag;
            this.endPoint = arn;
            this.myAccountName = accountName;

            sns = new SNS(topic);
        }

        /**
         * Uses the other account's tag and name on this account's endpoint, so this endpoint
         * receives what that account publishes under those values.
         */
        public void subscribe(Account account) {
            sns.subscribe(endPoint, account.tag, account.myAccountName);
        }

        /**
         * Removes the other account's tag from this endpoint's policy.
         */
        public void unsubscribe(Account account) {
            sns.unsubscribe(endPoint, account.tag);
        }

        /**
         * Publishes under this account's own tag.
         */
        public void push(String message, String badge, String accountName) {
            sns.push(message, badge, tag, accountName);
        }

        public void pushToChatRoom(String message, String badge, String accountName) {
            sns.pushToChatRoom(message, badge, tag, accountName);
        }

        public SNS getSNS() {
            return sns;
        }

        public void unsubscribeTopic(Account account) {
            // Drops this endpoint's whole subscription, whatever tags it held.
            sns.unsubscribeTopic(endPoint, account.tag);
        }
    }

}
