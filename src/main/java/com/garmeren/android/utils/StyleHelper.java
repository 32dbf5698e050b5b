package com.garmeren.android.utils;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * How a channel shows as a row of the user's menu: its icon (negative when the channel's own
 * picture is to be loaded), the number beside it (null for none), whether it is an action of the
 * app (a virtual channel) and the icon of the number's currency (0 for none). Numbers come from
 * the user's profile for the rows that stand for it (followers, following, points, wallet).
 */
public class StyleHelper {
    public int iconRes;
    public Integer count;
    public boolean isAction;
    public int secondIconRes;

    public static StyleHelper getStyle(Event info, Event profile) {
        StyleHelper style = new StyleHelper();
        style.isAction = info.isVirtual();
        // -1 tells the row to load HostPhotoUrl instead of a bundled icon.
        style.iconRes = TextUtils.isEmpty(info.HostPhotoUrl) ? iconOf(info) : -1;
        Long id = info.ID;
        AppConfiguration config = AppConfiguration.get();
        // A count needs both a profile and a channel id. The checks run in order, so a follower
        // channel with Rank 100 still shows followers.
        if (profile != null && id != null) {
            // Compared through longValue because == on two Long objects compares identity, not
            // value.
            if (config.followerId != null && id.longValue() == config.followerId.longValue()) {
                style.count = profile.TotalFollower;
            } else if (config.followingId != null && id.longValue() == config.followingId.longValue()) {
                style.count = profile.TotalFollowing;
            } else if (info.Rank != null && (info.Rank == 100 || info.Rank == 101)) {
                style.count = profile.Points;
                style.secondIconRes = R.mipmap.coins;
            } else if (info.Rank != null && (info.Rank == 102 || info.Rank == 83)) {
                style.count = profile.CashPoints;
                style.secondIconRes = R.mipmap.diamond;
            }
        }
        return style;
    }

    /**
     * The icon of a virtual channel by its Rank (31 me, 32 scan, 33 my room, 36 new friends,
     * 100/101 wallet, 102/83 chain account); a plain channel gets the general one.
     */
    private static int iconOf(Event info) {
        // A null Rank counts as 0 and falls to the default.
        int rank = info.Rank == null ? 0 : info.Rank;
        switch (rank) {
            case 31:
                return R.mipmap.edit_persion_info;
            case 32:
                return R.mipmap.qrcode_person;
            case 33:
                return R.mipmap.home_chat;
            case 36:
                return R.mipmap.new_friends;
            case 100:
            case 101:
                return R.mipmap.coins;
            case 102:
            case 83:
                return R.mipmap.diamond;
            default:
                return info.isVirtual() ? R.mipmap.setting : R.mipmap.streams;
        }
    }
}
