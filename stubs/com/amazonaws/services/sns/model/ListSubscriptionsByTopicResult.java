// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult.
package com.amazonaws.services.sns.model;

import java.util.List;

public class ListSubscriptionsByTopicResult {
    private final List<Subscription> mSubscriptions;
    private final String mNextToken;

    public ListSubscriptionsByTopicResult(List<Subscription> subscriptions, String nextToken) {
        mSubscriptions = subscriptions;
        mNextToken = nextToken;
    }

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    public String getNextToken() {
        return mNextToken;
    }
}
