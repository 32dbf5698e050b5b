package com.garmeren.android.plugin.wechat;

/**
 * The screen WeChat opens in an app's "wxapi" package with the result of a payment. The WeChat
 * SDK is not in this build and the WeChat pay plug-in answers every payment unpaid without calling
 * WeChat, so a result that still arrives is only logged and the screen closes.
 */
public class BaseWXPayEntryActivity extends BaseWXEntryActivity {
}
