// Stand-in for the AWS SDK's com.amazonaws.services.sns.model.CreatePlatformEndpointRequest.
package com.amazonaws.services.sns.model;

import java.util.Map;

public class CreatePlatformEndpointRequest {
    private String mPlatformApplicationArn;
    private String mToken;
    private String mCustomUserData;
    private Map<String, String> mAttributes;

    public void setPlatformApplicationArn(String arn) {
        mPlatformApplicationArn = arn;
    }

    public String getPlatformApplicationArn() {
        return mPlatformApplicationArn;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public void setCustomUserData(String customUserData) {
        mCustomUserData = customUserData;
    }

    public void setAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
    }
}
