/*
 * Empty subclass giving this package a WeChat entry activity from BaseWXEntryActivity.
 */
package com.garmeren.cybcoin.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
	
}
