// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.SetSubscriptionAttributesRequest.
package com.amazonaws.services.sns.model;

public class SetSubscriptionAttributesRequest {
    private final String mSubscriptionArn;
    private final String mAttributeName;
    private final String mAttributeValue;

    public SetSubscriptionAttributesRequest(String subscriptionArn, String attributeName, String attributeValue) {
        mSubscriptionArn = subscriptionArn;
        mAttributeName = attributeName;
        mAttributeValue = attributeValue;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }

    public String getAttributeName() {
        return mAttributeName;
    }

    public String getAttributeValue() {
        return mAttributeValue;
    }
}
