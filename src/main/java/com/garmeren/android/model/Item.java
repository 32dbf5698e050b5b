/*
 * Stores cached items through ActiveAndroid, with each row holding an id, content, type, and
 * creation and expiry times. The ITEM_TYPE constants 0 to 6 index ITEM_CATEGORY and ITEM_CLASS in
 * step, so a type maps to a category name and a model class.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Item extends Model {
    public static final int ITEM_TYPE_EVENT = 0;
    public static final int ITEM_TYPE_PHOTO = 1;
    public static final int ITEM_TYPE_CHAT = 2;
    public static final int ITEM_TYPE_GEO = 3;
    public static final int ITEM_TYPE_QUIZ = 4;
    public static final int ITEM_TYPE_LIKE = 5;
    public static final int ITEM_TYPE_COMMENT = 6;
    public static final int ITEM_TYPE_CHANNEL = 7;
    public static final int ITEM_TYPE_NAG = 100;

    /**
     * This order must stay aligned with the ITEM_TYPE constants and with ITEM_CLASS.
     */
    public static final String[] ITEM_CATEGORY = new String[]{
            "location", "photo", "chat", "map", "quiz", "like", "comment"
    };

    public static final Class[] ITEM_CLASS = new Class[]{
            Event.class, Photo.class, Chat.class, Geo.class, Quiz.class, Like.class, Comment.class
    };

    public static final int STATE_COMPLETED = 0;
    public static final int STATE_NO_SUBMIT = 1;

    @Column(name = "id")
    public Long id;

    @Column(name = "content")
    public String content;

    @Column(name = "type")
    public Integer type;

    @Column(name = "createtime")
    public Long createTime;

    @Column(name = "expiredtime")
    public Long expiredTime;

    /**
     * Case-insensitive lookup of the category index. Unknown or null names fall back to
     * ITEM_TYPE_CHANNEL, which has no slot in the arrays. Example: "PHOTO" gives 1, "map" gives 3
     * and "video" gives 7.
     */
    public static int getItemTypeByName(String name) {
        for (int i = 0; i < ITEM_CATEGORY.length; i++) {
            String item_name = ITEM_CATEGORY[i];
            if (item_name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return ITEM_TYPE_CHANNEL;
    }

    /**
     * Returns the id column, not the getDbId value that toString also prints.
     */
    @Override
    public Long getID() {
        return id;
    }

    @Override
    public String toString() {
        return "Item : id=" + id + " , dbid=" + getDbId() + " , type=" + type +" , expiredtime=" + expiredTime;
    }
}
