/*
 * This package's WeChat entry activity; its empty body leaves BaseWXEntryActivity's behaviour
 * untouched.
 */
package com.garmeren.cmoon.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
	
}
