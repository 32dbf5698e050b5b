package com.garmeren.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device: screen, network, language, permissions, system bars, keyboard, clipboard, metadata
 * of the manifest, and the device id kept across sign-ins.
 */
public class SystemUtil {
    private static final String TAG = "SystemUtil";
    private static final String PREFS = "system";

    // screen

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The screen's diagonal in inches.
     */
    public static double getScreenInch(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * The frame size of live video, long side first.
     */
    public static int[] getLiveVideoCameraSize() {
        return new int[]{AppConfiguration.get().videoSize[1], AppConfiguration.get().videoSize[0]};
    }

    /**
     * The frame size of a short video: the given size, long side first.
     */
    public static int[] getShortVideoCameraSize(int width, int height) {
        return new int[]{Math.max(width, height), Math.min(width, height)};
    }

    // system bars and keyboard

    public static void hideSystemStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showSystemStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideSystemNavBar(Activity activity) {
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the navigation bar again, restoring the flags saved before it was hidden.
     */
    public static void showSystemNavBar(Activity activity, int visibility) {
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility
                & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void hideSoftKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // network

    public static boolean hasInternet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * This device's first IPv4 address that is not the loopback, or "127.0.0.1".
     */
    public static String getIPAddress(Context context) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "getIPAddress: " + e);
        }
        return "127.0.0.1";
    }

    /**
     * Hands a file to the system's downloader, saved under the public folder dirName.
     */
    public static void downloadFile(Context context, String dirName, String url) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(dirName, uri.getLastPathSegment());
        manager.enqueue(request);
    }

    public static long getAvailableStorage() {
        StatFs stat = new StatFs(FileUtil.getRoot().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Whether the CPU runs the native players and encoders (an ARM CPU).
     */
    public static boolean checkCpuArchInfo() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    // language

    /**
     * The app's language tag as the server takes it, e.g. "en-US" or "zh-CN"; the language picked
     * in the drawer (1 English, 2 Chinese) wins over the device's.
     */
    public static String getLanguage(Context context) {
        Locale locale = getLocale(context);
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static boolean isChinese(Context context) {
        return "zh".equals(getLocale(context).getLanguage());
    }

    /**
     * Puts the language picked in the drawer (and the font scale) on the activity's resources.
     */
    public static void setLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(getLocale(context));
        configuration.fontScale = AppConfiguration.get().font;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static Locale getLocale(Context context) {
        int language = AppConfiguration.get().language;
        if (language == 1) {
            return Locale.US;
        } else if (language == 2) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        if (context != null) {
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale != null) {
                return locale;
            }
        }
        return Locale.getDefault();
    }

    // the app itself

    public static boolean isDebuggable(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A meta-data value of the <application> in the manifest, or "" when there is none.
     */
    public static String getApplicationMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return metaData(info.metaData, name);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A meta-data value of the activity's own entry in the manifest, or "" when there is none.
     */
    public static String getActivityMetaData(Activity activity, String name) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getClass()), PackageManager.GET_META_DATA);
            return metaData(info.metaData, name);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A setting of the app: its meta-data of that name.
     */
    public static String getConfigParameter(Context context, String name) {
        return getApplicationMetaData(context, name);
    }

    private static String metaData(Bundle metaData, String name) {
        if (metaData == null || !metaData.containsKey(name)) {
            return "";
        }
        Object value = metaData.get(name);
        return value == null ? "" : value.toString();
    }

    /**
     * The device id kept outside the settings, so that it stays when the settings are cleared.
     */
    public static void saveUDID(Context context, String udid) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("udid", udid).apply();
    }

    public static String loadUDID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("udid", "");
    }

    public static void copy2Clipboard(Context context, int toastRes, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
        }
    }

    public static void callPhone(Activity activity, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    // permissions: each returns true when already granted, and asks for it otherwise

    /**
     * Asks for the permissions the app needs from the start (location, camera, microphone,
     * storage) with request code 11; the answer starts the location service.
     */
    public static boolean requestInitPermission(Activity activity) {
        return request(activity, 11, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean requestRecordPermission(Activity activity) {
        return request(activity, 13, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean requestCallPhonePermission(Activity activity) {
        return request(activity, 14, Manifest.permission.CALL_PHONE);
    }

    public static boolean requestContactPermission(Activity activity) {
        return request(activity, 15, Manifest.permission.READ_CONTACTS);
    }

    public static boolean canFloatWindow(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system setting for drawing over other apps when that is not allowed yet.
     */
    public static boolean requestFloatWindowPermission(Activity activity) {
        if (canFloatWindow(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 16);
        return false;
    }

    private static boolean request(Activity activity, int requestCode, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return granted;
    }
}
