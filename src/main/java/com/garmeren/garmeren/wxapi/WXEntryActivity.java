/*
 * WeChat entry activity for this package; all its behaviour comes from BaseWXEntryActivity.
 */
package com.garmeren.garmeren.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
	
}
