// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.Subscription.
package com.amazonaws.services.sns.model;

public class Subscription {
    private final String mSubscriptionArn;
    private final String mTopicArn;
    private final String mProtocol;
    private final String mEndpoint;

    public Subscription(String subscriptionArn, String topicArn, String protocol, String endpoint) {
        mSubscriptionArn = subscriptionArn;
        mTopicArn = topicArn;
        mProtocol = protocol;
        mEndpoint = endpoint;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }

    public String getTopicArn() {
        return mTopicArn;
    }

    public String getEndpoint() {
        return mEndpoint;
    }
}
