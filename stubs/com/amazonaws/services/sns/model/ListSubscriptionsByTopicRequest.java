// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest.
package com.amazonaws.services.sns.model;

public class ListSubscriptionsByTopicRequest {
    private final String mTopicArn;
    private String mNextToken;

    public ListSubscriptionsByTopicRequest(String topicArn) {
        mTopicArn = topicArn;
    }

    public String getTopicArn() {
        return mTopicArn;
    }

    /**
     * The token is stored but never read; the client here always answers with a single page.
     */
    public void setNextToken(String nextToken) {
        mNextToken = nextToken;
    }
}
