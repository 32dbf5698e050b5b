// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.SubscribeRequest.
package com.amazonaws.services.sns.model;

public class SubscribeRequest {
    private final String mTopicArn;
    private final String mProtocol;
    private final String mEndpoint;

    public SubscribeRequest(String topicArn, String protocol, String endpoint) {
        mTopicArn = topicArn;
        mProtocol = protocol;
        mEndpoint = endpoint;
    }

    public String getTopicArn() {
        return mTopicArn;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getEndpoint() {
        return mEndpoint;
    }
}
