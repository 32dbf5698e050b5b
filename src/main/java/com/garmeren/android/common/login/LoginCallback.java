package com.garmeren.android.common.login;

/**
 * Result of a sign-in plug-in. onSuccess hands on the plug-in's account type, the account id
 * (for example "12345@weibo"), the display name, a profile picture or password, and one extra
 * value whose meaning depends on the plug-in. Plug-ins may call it from any thread.
 */
public interface LoginCallback {
    void onSuccess(int type, String account, String name, String image, String extra);

    /**
     * Like onSuccess, this may arrive off the main thread; post to it before touching views.
     */
    void onError(String error);
}
