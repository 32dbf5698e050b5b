/*
 * WeChat pay entry activity for this package; all its behaviour comes from BaseWXPayEntryActivity.
 */
package com.garmeren.garmeren.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
    
}
