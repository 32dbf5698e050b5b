package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;

/**
 * Shares an entry: through its service's share plug-in (entry.plugin, a PluginManager share id),
 * or, for the system id (PLUGIN_SYSTEM) or a service without a plug-in, through the system's
 * share sheet with the title, text and link (and the picture when there is one).
 */
public class ShareHelper {
    private static final String TAG = "ShareHelper";

    public static void sendShare(Activity activity, ShareEntry entry) {
        if (activity == null || entry == null) {
            return;
        }
        // Only ids inside PLUGINS_SHARE are looked up. Any other id, or a plug-in that is not a
        // ShareCore, falls through to the system share sheet.
        if (entry.plugin != PluginManager.PLUGIN_SYSTEM && entry.plugin >= 0
                && entry.plugin < PluginManager.PLUGINS_SHARE.length) {
            Object plugin = PluginManager.pluginShare(entry.plugin);
            if (plugin instanceof ShareCore) {
                ((ShareCore) plugin).sendShare(activity, entry);
                return;
            }
        }
        // Boolean.TRUE.equals treats a null isSharePhoto as false.
        if (Boolean.TRUE.equals(entry.isSharePhoto)) {
            shareImage(activity, entry);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(entry.title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, entry.title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text(entry));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Shares the entry's picture (its bitmap, or the local file) through the system's share sheet;
     * without a picture, as text.
     */
    public static void shareImage(Activity activity, ShareEntry entry) {
        Bitmap bitmap = entry.icon;
        if (bitmap == null && !TextUtils.isEmpty(entry.localImage)) {
            bitmap = BitmapFactory.decodeFile(entry.localImage);
        }
        if (bitmap == null) {
            // The flag is cleared before calling back so sendShare does not send the entry into
            // shareImage again. The caller's entry keeps the change.
            entry.isSharePhoto = false;
            sendShare(activity, entry);
            return;
        }
        // The picture is written to the gallery to get a URI another app can open. Without a title
        // it is named "share".
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
                TextUtils.isEmpty(entry.title) ? "share" : entry.title, entry.content);
        // null means the picture could not be stored, and then nothing is shared.
        if (path == null) {
            CLog.e(TAG, "cannot keep the picture to share");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        intent.putExtra(Intent.EXTRA_TEXT, text(entry));
        // Lets the app that receives the share read the stored picture.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Content comes before title, and the link follows after a space: content "Hi" and url "u"
     * give "Hi u". With everything empty the result is "".
     */
    private static String text(ShareEntry entry) {
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(entry.content)) {
            text.append(entry.content);
        } else if (!TextUtils.isEmpty(entry.title)) {
            text.append(entry.title);
        }
        if (!TextUtils.isEmpty(entry.url)) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(entry.url);
        }
        return text.toString();
    }
}
