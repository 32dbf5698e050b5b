package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * The app listing form was filled in: AllAppsActivity submits it. imagePath holds the main image
 * and the comment image; chat is the listing being edited (or null); id the channels posted to,
 * str their app types.
 */
public class AppEvent {
    public String appName;
    public int appType;
    /**
     * Boxed so that a listing without a position can leave these null.
     */
    public Double lat;
    public Double lng;
    public String appInfo;
    public String iosPath;
    public String androidPath;
    public String webPath;
    /**
     * Holds both the main image and the comment image.
     */
    public List<String> imagePath;
    public int flag;
    /**
     * null when a new listing is being made rather than one being edited.
     */
    public Chat chat;
    public List<Long> id;
    /**
     * Read together with id: these are the app types of the channels listed there.
     */
    public List<String> str;

    public AppEvent(String appName, int appType, Double lat, Double lng, String appInfo, String iosPath, String androidPath, String webPath,
                    List<String> imagePath, int flag, Chat chat, List<Long> id, List<String> str) {
        this.appName = appName;
        this.appType = appType;
        this.lat = lat;
        this.lng = lng;
        this.appInfo = appInfo;
        this.iosPath = iosPath;
        this.androidPath = androidPath;
        this.webPath = webPath;
        this.imagePath = imagePath;
        this.flag = flag;
        this.chat = chat;
        this.id = id;
        this.str = str;
    }
}
