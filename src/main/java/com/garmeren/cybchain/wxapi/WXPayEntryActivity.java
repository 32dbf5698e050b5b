/*
 * Declares this package's WeChat pay entry activity, inheriting BaseWXPayEntryActivity with
 * nothing added.
 */
package com.garmeren.cybchain.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
	
}
