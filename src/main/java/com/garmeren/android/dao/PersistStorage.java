/*
 * Keeps a small key-value store as one JSON object per file in a "storage" location. getStorage
 * loads the file into memory once, and the typed getters read from that object. The put and remove
 * methods change only the in-memory copy until commit writes the whole object back as text. An
 * instance made with the no-argument constructor has no data or file, so getStorage is the way to
 * obtain a usable one.
 */
package com.garmeren.android.dao;

import android.text.TextUtils;

import com.garmeren.android.utils.FileUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistStorage {
    public static final String ETHEREUM = "ethereum";
    private JSONObject mData;
    private File mFile;

    public PersistStorage() {

    }

    /**
     * Returns def when the key is missing or its value can't be read as an int. The same rule
     * holds for getLong and getString.
     */
    public int getInt(String key, int def) {
        if (mData.has(key)) {
            try {
                return mData.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * Returns this so that puts can be chained before one commit, as in putInt("a",
     * 1).putLong("b", 2L).commit().
     */
    public PersistStorage putInt(String key, int value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public Long getLong(String key, long def) {
        if (mData.has(key)) {
            try {
                return mData.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    public PersistStorage putLong(String key, long value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getString(String key, String def) {
        if (mData.has(key)) {
            try {
                return mData.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * In org.json, putting a null value removes the key rather than storing null.
     */
    public PersistStorage putString(String key, String value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Nothing reaches the file until this call, and it writes every key held in memory, not just
     * the changed ones.
     */
    public void commit() {
        FileUtil.writeStringToFile(mData.toString(), mFile, false);
    }

    public PersistStorage remove(String key) {
        if (mData.has(key)) {
            mData.remove(key);
        }
        return this;
    }

    public static PersistStorage getStorage(String path) {
        File file = FileUtil.getFile("storage", path);
        FileUtil.createFile(file.getAbsolutePath());
        PersistStorage instance = new PersistStorage();
        instance.mFile = file;
        String content = FileUtil.readAllText(file);
        // An empty file, including one just created, starts from an empty object, and so does text
        // that doesn't parse as a JSON object.
        if (TextUtils.isEmpty(content)) {
            instance.mData = new JSONObject();
        } else {
            try {
                instance.mData = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
                instance.mData = new JSONObject();
            }
        }
        return instance;
    }
}
