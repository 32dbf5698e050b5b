// Stand-in for the AWS SDK's com.amazonaws.services.sns.AmazonSNSClient: the SNS service can't be
// reached here, so this keeps the platform endpoints, topic subscriptions and their attributes in
// memory for the process (shared by every client); a publish reaches no device.
package com.amazonaws.services.sns;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient implements AmazonSNS {
    private static final Map<String, String> sEndpoints = new HashMap<>();
    private static final Map<String, Subscription> sSubscriptions = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> sAttributes = new HashMap<>();

    private Region mRegion;

    /**
     * The credentials are ignored; the real client signs every request with them.
     */
    public AmazonSNSClient(AWSCredentials credentials) {
    }

    @Override
    public void setRegion(Region region) {
        mRegion = region;
    }

    /**
     * One endpoint a platform application and token: asking again gives the same ARN.
     */
    @Override
    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        synchronized (AmazonSNSClient.class) {
            String key = request.getPlatformApplicationArn() + "|" + request.getToken();
            String arn = sEndpoints.get(key);
            if (arn == null) {
                arn = String.valueOf(request.getPlatformApplicationArn()).replaceFirst(":app/", ":endpoint/")
                        + "/" + UUID.randomUUID();
                sEndpoints.put(key, arn);
            }
            return new CreatePlatformEndpointResult(arn);
        }
    }

    @Override
    public ListSubscriptionsByTopicResult listSubscriptionsByTopic(ListSubscriptionsByTopicRequest request) {
        synchronized (AmazonSNSClient.class) {
            List<Subscription> list = new ArrayList<>();
            for (Subscription subscription : sSubscriptions.values()) {
                if (subscription.getTopicArn().equals(request.getTopicArn())) {
                    list.add(subscription);
                }
            }
            // Every match comes in one page with no next token; real SNS pages these, at most 100
            // at a time.
            return new ListSubscriptionsByTopicResult(list, null);
        }
    }

    @Override
    public void subscribe(SubscribeRequest request) {
        synchronized (AmazonSNSClient.class) {
            for (Subscription subscription : sSubscriptions.values()) {
                if (subscription.getTopicArn().equals(request.getTopicArn())
                        && subscription.getEndpoint().equals(request.getEndpoint())) {
                    return;
                }
            }
            String arn = request.getTopicArn() + ":" + UUID.randomUUID();
            sSubscriptions.put(arn, new Subscription(arn, request.getTopicArn(), request.getProtocol(), request.getEndpoint()));
            Map<String, String> attributes = new HashMap<>();
            attributes.put("SubscriptionArn", arn);
            attributes.put("TopicArn", request.getTopicArn());
            attributes.put("Protocol", request.getProtocol());
            attributes.put("Endpoint", request.getEndpoint());
            sAttributes.put(arn, attributes);
        }
    }

    @Override
    public GetSubscriptionAttributesResult getSubscriptionAttributes(String subscriptionArn) {
        synchronized (AmazonSNSClient.class) {
            Map<String, String> attributes = sAttributes.get(subscriptionArn);
            if (attributes == null) {
                throw new AmazonServiceException("Subscription does not exist");
            }
            return new GetSubscriptionAttributesResult(new HashMap<>(attributes));
        }
    }

    @Override
    public void setSubscriptionAttributes(SetSubscriptionAttributesRequest request) {
        synchronized (AmazonSNSClient.class) {
            Map<String, String> attributes = sAttributes.get(request.getSubscriptionArn());
            if (attributes == null) {
                throw new AmazonServiceException("Subscription does not exist");
            }
            attributes.put(request.getAttributeName(), request.getAttributeValue());
        }
    }

    @Override
    public void unsubscribe(String subscriptionArn) {
        synchronized (AmazonSNSClient.class) {
            sSubscriptions.remove(subscriptionArn);
            sAttributes.remove(subscriptionArn);
        }
    }

    /**
     * The message is dropped; the real client sends it to the topic's subscribers.
     */
    @Override
    public void publish(PublishRequest request) {
    }
}
