/*
 * Empty subclass giving this package a WeChat pay activity from BaseWXPayEntryActivity.
 */
package com.garmeren.cybcoin.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
    
}
