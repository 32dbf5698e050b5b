package com.garmeren.android.utils;

import android.text.TextUtils;

import com.garmeren.android.model.Fortune;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bundled fortune data: an object of signs, each with its fortune (or a list of them),
 * or a list of fortunes. With a sign given, only that sign's fortunes come back.
 */
public class FortuneJsonUtil {

    public List<Fortune> getFortuneList(String json, String sign) {
        List<Fortune> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        Gson gson = new Gson();
        JsonElement root = new JsonParser().parse(json);
        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            for (String key : object.keySet()) {
                if (TextUtils.isEmpty(sign) || key.equalsIgnoreCase(sign)) {
                    add(gson, object.get(key), key, list);
                }
            }
        } else if (root.isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray()) {
                Fortune fortune = gson.fromJson(element, Fortune.class);
                if (TextUtils.isEmpty(sign) || sign.equalsIgnoreCase(fortune.title)) {
                    list.add(fortune);
                }
            }
        }
        return list;
    }

    private void add(Gson gson, JsonElement element, String key, List<Fortune> list) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement each : array) {
                add(gson, each, key, list);
            }
        } else if (element.isJsonObject()) {
            Fortune fortune = gson.fromJson(element, Fortune.class);
            if (fortune.title == null) {
                fortune.title = key;
            }
            list.add(fortune);
        }
    }
}
