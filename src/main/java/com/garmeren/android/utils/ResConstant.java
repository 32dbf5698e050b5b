package com.garmeren.android.utils;

import com.garmeren.android.R;

/**
 * Resources picked by number. The welcome arrays are indexed by the sign-in way of
 * LoginSwitchEvent.which: 0 sign-up, 1 ID (e-mail and password), 2 Facebook, 3 Twitter, 4 Weibo,
 * 5 WeChat, 6 SMS, 7 e-mail link, 8 Instagram, 9 Google, 10 LinkedIn, 11 OAuth.
 */
public class ResConstant {
    /**
     * The three welcome arrays must keep the same length (12) and order, since one which value
     * indexes all of them.
     */
    public static final int[] WELCOME_COLORS = new int[]{
            R.color.action_blue, R.color.action_blue, R.color.facebook_blue, R.color.chat_blue,
            R.color.live_red, R.color.icon_green, R.color.next_green, R.color.font_yellow,
            R.color.instagram_green, R.color.cupid_red, R.color.dark_blue_f5, R.color.grey
    };
    public static final int[] WELCOME_ICONS = new int[]{
            R.mipmap.edit_persion_info, R.mipmap.qrcode_person, R.mipmap.new_friends, R.mipmap.send_message,
            R.mipmap.streams, R.mipmap.home_chat, R.mipmap.phone, R.mipmap.send_message,
            R.mipmap.photolib_white, R.mipmap.search_grey, R.mipmap.poollive_friends, R.mipmap.verify
    };
    public static final int[] WELCOME_TEXTS = new int[]{
            R.string.signup, R.string.identity, R.string.facebook, R.string.twitter,
            R.string.weibo, R.string.wechat, R.string.sms, R.string.send_email,
            R.string.instagram, R.string.google, R.string.linkedin, R.string.oauth
    };

    /**
     * The emoji of stories and live comments; a comment names its emoji by the resource or by its
     * place here.
     */
    public static final int[] EMOJI_RES = new int[]{
            R.mipmap.heart, R.mipmap.admire, R.mipmap.shame, R.mipmap.coffee, R.mipmap.breakfast,
            R.mipmap.lunch, R.mipmap.dinner, R.mipmap.after_work, R.mipmap.weekends, R.mipmap.bachelordom,
            R.mipmap.on_wark, R.mipmap.diamond
    };

    /**
     * A value equal to one of the resource ids returns that id. Otherwise it is taken as a place
     * and wrapped, so 14 gives EMOJI_RES[2] (14 % 12 = 2). null gives the first emoji.
     */
    public static int getEmojiRes(Long value) {
        if (value == null) {
            return EMOJI_RES[0];
        }
        for (int res : EMOJI_RES) {
            if (res == value) {
                return res;
            }
        }
        return EMOJI_RES[(int) (Math.abs(value) % EMOJI_RES.length)];
    }
}
