/*
 * Declares this package's WeChat entry activity, inheriting BaseWXEntryActivity with nothing
 * added.
 */
package com.garmeren.cybchain.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
	
}
