/*
 * Places a WeChat pay entry activity here; every behaviour comes from BaseWXPayEntryActivity.
 */
package com.garmeren.beartv.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
    
}
