/*
 * Holds shared string keys plus two static helpers: one docks a dialog's window to the bottom of
 * the screen at full screen width, and one pulls route/ID fragments out of a URL-like string with
 * a regex. The helpers keep no state and do not depend on each other or on the constants.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Apps {

    public final static String SHENGXIAO = "shengxiao";
    public final static String LIVECUPID = "livecupid";
    public final static String LIVEMEMO = "livememo";
    public final static String CLOUDRADIO = "cloudradio";
    public final static String LINGLONGCAT = "linglongcat";
    public final static String ETHERDOGS = "etherdogs";
    public final static String LIVE360 = "live360";
    public final static String YUUTOOL = "yuutool";
    public final static String CYBEDGE = "cybedge";
    public final static String POOLLIVE = "poollive";
    public final static String WEPRO = "wepro";
    public final static String LIVEZORRO = "livezorro";
    public final static String FUNDUS = "livefundus";
    public final static String GARRITV = "garritv";
    public final static String dilinke = "dilinke";


    /**
     * The context must be an Activity, since it is cast to one to read the screen width, and the
     * dialog must already have a window. The edited attributes are written back so the gravity and
     * width take effect.
     */
    public static void setBottomDialog(Dialog dialog, Context context) {
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.BOTTOM;//设置在底部显示弹出框
        lp.width = SystemUtil.getScreenWidth((Activity) context);
        w.setAttributes(lp);
    }


    /**
     * 从url中提取出 short的id部分
     * 即可以 routeid/shortID 的格式输入,也可以完整url的格式输入
    * */
    public static String getStr (String text) {
        String tmp = "";
        if (text != null && text.length() > 0) {
            // Every match is appended in order: an optional slash, lowercase letters, a slash,
            // digits or hyphens, and any trailing question marks. For example "/route/123?"
            // matches whole and, once the first character is dropped below, yields "route/123?".
            Pattern p2 = Pattern.compile("[/]?[a-z]{0,}/[0-9-]{1,}\\?{0,}");
            Matcher m = p2.matcher(text);
            while (m.find()) {
                tmp = tmp + m.group();
            }
        }
        // Null, empty or non-matching input returns the empty string.
        return tmp.isEmpty() ? tmp : tmp.substring(1,tmp.length());
    }

}
