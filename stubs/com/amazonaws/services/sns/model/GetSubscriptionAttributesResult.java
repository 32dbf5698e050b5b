// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.GetSubscriptionAttributesResult.
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetSubscriptionAttributesResult {
    private final Map<String, String> mAttributes;

    public GetSubscriptionAttributesResult(Map<String, String> attributes) {
        mAttributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
