// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.PublishRequest.
package com.amazonaws.services.sns.model;

import java.util.HashMap;
import java.util.Map;

public class PublishRequest {
    private final String mTopicArn;
    private final String mMessage;
    private final Map<String, MessageAttributeValue> mAttributes = new HashMap<>();
    private String mMessageStructure;

    public PublishRequest(String topicArn, String message) {
        mTopicArn = topicArn;
        mMessage = message;
    }

    public PublishRequest addMessageAttributesEntry(String key, MessageAttributeValue value) {
        mAttributes.put(key, value);
        return this;
    }

    public void setMessageStructure(String messageStructure) {
        mMessageStructure = messageStructure;
    }
}
