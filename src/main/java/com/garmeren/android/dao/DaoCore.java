/*
 * Stores and reads cached server items in the ActiveAndroid database. A Cache row names a cached
 * list by key, and Relation rows link it to Item rows under an optional section. Items reuse the
 * stored row for the same id and type. parseRelation wraps one JSON object in an unsaved Item and
 * Relation. saveCacheItem saves a list of these under a cache key in one transaction, and
 * getCacheItem reads them back through the Relation join.
 */
package com.garmeren.android.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Face;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.SignedURL;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.StreamEntry;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DaoCore {
    public static void save(Model model) {
        // Matching by getID() and copying the stored db id makes save() target the row already
        // stored.
        Model existedModel = Model.get(model.getClass(), model.getID());
        if (existedModel != null) {
            model.setDbId(existedModel.getDbId());
        }
        model.save();
    }

    public static void saveItem(Item model) {
        // Items with a null or non-positive id skip the lookup. For an item with id 7 and type 2
        // that is already stored, the new object takes the stored row's db id, so it is saved onto
        // that row.
        if (model.id != null && model.id > 0) {
            Item existedModel = new Select().from(Item.class).where("id=? and type=?", model.id, model.type).executeSingle();
            if (existedModel != null) {
                model.setDbId(existedModel.getDbId());
            }
        }
        model.save();
    }

    public static List<Item> getCacheItem(String key, String section) {
        Cache cache = new Select().from(Cache.class).where("key=?", key)
                .executeSingle();
        return getCacheItem(cache, section);
    }

    public static List<Item> getCacheItem(Cache cache, String section) {
        From from = new Select().from(Item.class).as("i")
                .join(Relation.class).as("r").on("i.dbid=r.itemid")
                .where("r.cacheid=?", cache.getDbId());
        // A null or empty section returns items from every section of this cache.
        if (section != null && section.length() > 0) {
            from.and("r.section=?", section);
        }
        return from.execute();
    }

    public static Item getCacheItemSingle(Cache cache, String section) {
        From from = new Select().from(Item.class).as("i")
                .join(Relation.class).as("r").on("i.dbid=r.itemid")
                .where("r.cacheid=?", cache.getDbId());
        if (section != null && section.length() > 0) {
            from.and("r.section=?", section);
        }
        return from.executeSingle();
    }

    public static void saveCacheItem(String key, Cache cache,
                                     List<Relation> relationList, Long preinterval) {
        saveCacheItem(true, key, cache, relationList, preinterval);
    }

    public static void saveCacheItem(boolean clean, String key, Cache cache,
                                     List<Relation> relationList, Long preinterval) {
        if (relationList != null) {
            ActiveAndroid.beginTransaction();
            // A key with no Cache yet gets a new one. An existing Cache keeps its row, and when
            // clean is set its old Relation rows are deleted first, while the Item rows they
            // pointed to remain.
            if (cache == null) {
                cache = new Cache();
                cache.key = key;
            } else {
                if (clean) {
                    // remove current cache item relations
                    new Delete().from(Relation.class)
                            .where("cacheid=?", cache.getDbId()).execute();
                }
            }
            cache.createTime = System.currentTimeMillis();
            // With preinterval 60000 the cache expires one minute after this save.
            cache.expiredTime = System.currentTimeMillis() + preinterval;
            // The Cache is saved before the loop so that its db id exists for each relation's
            // cacheId.
            cache.save();
            try {
                for (Relation relation : relationList) {
                    relation.cacheId = cache.getDbId();
                    // The item is saved first because the relation stores the item's db id, which
                    // saveItem may have reused.
                    saveItem(relation.item);
                    relation.itemId = relation.item.getDbId();
                    relation.save();
                }
                // Reached only if every relation is saved. endTransaction in finally then commits.
                // On an exception it ends the transaction without committing, so the rows written
                // since beginTransaction are rolled back.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * The JSON must have a numeric "ID", and malformed text or a missing ID returns null. The
     * returned Relation has only its item set; saveCacheItem fills in its cacheId and itemId.
     */
    public static Relation parseRelation(int type, String content, Long preinterval) {
        try {
            JSONObject json = new JSONObject(content);
            Relation relation = new Relation();
            Item item = new Item();
            item.id = json.getLong("ID");
            item.content = json.toString();
            item.createTime = System.currentTimeMillis();
            item.expiredTime = System.currentTimeMillis() + preinterval;
            item.type = type;
            relation.item = item;
            return relation;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearCache() {
        // Empties all eight model tables, including stream, face, signed URL and chat message
        // data, not just the Cache, Relation and Item rows.
        Model.clear(Cache.class);
        Model.clear(Relation.class);
        Model.clear(Item.class);
        Model.clear(StreamEntry.class);
        Model.clear(Temp.class);
        Model.clear(Face.class);
        Model.clear(SignedURL.class);
        Model.clear(ChatMessage.class);
    }
}
