package com.garmeren.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DaoCoreTest {

    /**
     * Each JSON object becomes one Relation tagged with the given section. 60000L is the same
     * value passed to saveCacheItem below.
     */
    private static List<Relation> relations(String section, String... json) {
        List<Relation> list = new ArrayList<>();
        for (String one : json) {
            Relation relation = DaoCore.parseRelation(0, one, 60000L);
            relation.section = section;
            list.add(relation);
        }
        return list;
    }

    @Test
    public void cachedListIsStoredAndReadBackByKeyAndSection() {
        // Saving with a null Cache creates the Cache row for the key.
        DaoCore.saveCacheItem("getDiscoverList:1", null,
                relations("top", "{\"ID\":7,\"Name\":\"a\"}", "{\"ID\":8,\"Name\":\"b\"}"), 60000L);
        Cache cache = new Select().from(Cache.class).where("key=?", "getDiscoverList:1").executeSingle();
        // This overload, given false and the existing Cache, adds to the list instead of replacing
        // it, so all three items read back below.
        DaoCore.saveCacheItem(false, "getDiscoverList:1", cache, relations("more", "{\"ID\":9,\"Name\":\"c\"}"), 60000L);

        Set<String> all = new HashSet<>();
        for (Item item : DaoCore.getCacheItem("getDiscoverList:1", null)) {
            all.add(item.content);
        }
        assertEquals(new HashSet<>(Arrays.asList("{\"ID\":7,\"Name\":\"a\"}", "{\"ID\":8,\"Name\":\"b\"}",
                "{\"ID\":9,\"Name\":\"c\"}")), all);
        // Filtering by section gives only that section's items: 2 of the 3.
        assertEquals(2, DaoCore.getCacheItem("getDiscoverList:1", "top").size());
        assertEquals(Long.valueOf(9), DaoCore.getCacheItemSingle(cache, "more").id);
        // An unknown key leaves no Cache row.
        assertNull(new Select().from(Cache.class).where("key=?", "getDiscoverList:2").executeSingle());
    }

    @Test
    public void refreshReplacesTheListAndReusesItemRowsOfTheSameIdAndType() {
        DaoCore.saveCacheItem("k", null, relations(null, "{\"ID\":7,\"v\":1}", "{\"ID\":8,\"v\":1}"), 60000L);
        Cache cache = new Select().from(Cache.class).where("key=?", "k").executeSingle();
        // Saving over the existing Cache with the plain overload replaces the list: only item 7
        // remains in it.
        DaoCore.saveCacheItem("k", cache, relations(null, "{\"ID\":7,\"v\":2}"), 60000L);

        // Relations saved with a null section are read back with the empty section name.
        List<Item> items = DaoCore.getCacheItem("k", "");
        assertEquals(1, items.size());
        assertEquals("{\"ID\":7,\"v\":2}", items.get(0).content);
        // item 7 was updated in place, item 8 stays as a row but is no longer in the list
        assertEquals(2, new Select().from(Item.class).execute().size());
        assertEquals(1, new Select().from(Cache.class).execute().size());

        // clearCache removes both the Item rows and the Relation rows.
        DaoCore.clearCache();
        assertEquals(0, new Select().from(Item.class).execute().size());
        assertEquals(0, new Select().from(Relation.class).execute().size());
    }
}
