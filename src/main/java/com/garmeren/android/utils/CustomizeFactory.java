package com.garmeren.android.utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.KMenuView;

import java.lang.reflect.Constructor;

/**
 * Menus and list tiles of an app's customize package (meta-data "customize_package"), made by
 * class name: a KMenuView with an (Activity) constructor, a BaseViewHolder with an (Activity,
 * ViewGroup) constructor.
 */
public class CustomizeFactory {
    private static final String TAG = "CustomizeFactory";

    /**
     * The customized menu; the app's own CategoryView when the class is not in this build.
     */
    public static KMenuView createKMenu(Activity activity, String className) {
        try {
            // Only a public constructor with exactly this signature is found.
            Constructor<?> constructor = Class.forName(className).getConstructor(Activity.class);
            return (KMenuView) constructor.newInstance(activity);
        } catch (Exception e) {
            CLog.w(TAG, "no menu " + className + ": " + e);
            return new CategoryView(activity);
        }
    }

    /**
     * The customized tile, or null when the class is not in this build.
     */
    public static BaseViewHolder createViewHolder(Activity activity, String className, ViewGroup parent) {
        try {
            Constructor<?> constructor = Class.forName(className).getConstructor(Activity.class, ViewGroup.class);
            return (BaseViewHolder) constructor.newInstance(activity, parent);
        } catch (Exception e) {
            CLog.w(TAG, "no tile " + className + ": " + e);
            return null;
        }
    }
}
