// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.MessageAttributeValue.
package com.amazonaws.services.sns.model;

public class MessageAttributeValue {
    private String mDataType;
    private String mStringValue;

    public void setDataType(String dataType) {
        mDataType = dataType;
    }

    public void setStringValue(String stringValue) {
        mStringValue = stringValue;
    }

    public MessageAttributeValue withDataType(String dataType) {
        mDataType = dataType;
        return this;
    }

    public MessageAttributeValue withStringValue(String stringValue) {
        mStringValue = stringValue;
        return this;
    }
}
