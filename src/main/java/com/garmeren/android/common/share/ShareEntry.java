/*
 * Holds the data for one share action as public fields: the plugin code, text, links, image paths,
 * an optional Chat and an optional icon bitmap.
 */
package com.garmeren.android.common.share;

import android.graphics.Bitmap;

import com.garmeren.android.model.Chat;

public class ShareEntry {
    public int plugin;
    public String title;
    public String image;
    public String url;
    public String name;
    public String localImage;
    public String content;
    public String thing;
    public Bitmap icon;
    public Boolean isSharePhoto = false;
    public Chat mChat;

    public ShareEntry() {
    }

    public ShareEntry(int plugin, String title, String content, String url,
                      String image, String name, String localImage,
                      Chat chat) {
        this.plugin = plugin;
        this.title = title;
        this.content = content;
        this.url = url;
        this.image = image;
        this.name = name;
        this.localImage = localImage;
        this.mChat = chat;
    }

    /**
     * Same as the eight-argument constructor but also sets icon. Neither constructor sets thing or
     * isSharePhoto, so isSharePhoto keeps its false default.
     */
    public ShareEntry(int plugin, String title, String content, String url,
                      String image, String name, String localImage,
                      Chat chat, Bitmap bitmap) {
        this.plugin = plugin;
        this.title = title;
        this.content = content;
        this.url = url;
        this.image = image;
        this.name = name;
        this.localImage = localImage;
        this.mChat = chat;
        this.icon = bitmap;
    }

    @Override
    public String toString() {
        // Lists only the text fields and leaves out plugin, thing, icon, isSharePhoto and mChat.
        return "title : " + title + "\ncontent : " + content + "\nurl : " + url
                + "\nimage : " + image + "\nname : " + name + "\nlocalImage : "
                + localImage;
    }
}
