// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.BaseResponse: the result of a share
// (errCode 0 success, 1 cancelled, 2 failed).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
