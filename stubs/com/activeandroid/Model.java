// Stand-in for ActiveAndroid's com.activeandroid.Model: a row of the table named after the
// subclass, with one column for each @Column field and the row id in the column "dbid".
package com.activeandroid;

import android.database.sqlite.SQLiteStatement;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

public abstract class Model {
    private Long mDbId;

    public Model() {
    }

    public Long getDbId() {
        return mDbId;
    }

    public void setDbId(Long dbId) {
        mDbId = dbId;
    }

    /**
     * The identity Model.get looks up; subclasses with a server id return it.
     */
    public Long getID() {
        return mDbId;
    }

    /**
     * Inserts the row, or replaces the row of this dbId; returns the row id.
     */
    public Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteStatement statement = Cache.openDatabase().compileStatement(info.getSaveSql());
        try {
            info.bindSave(statement, this);
            // ActiveAndroid inserts when the id is null and otherwise updates; this stub always
            // runs INSERT OR REPLACE.
            mDbId = statement.executeInsert();
        } finally {
            statement.close();
        }
        return mDbId;
    }

    public void delete() {
        new Delete().from(getClass()).where(TableInfo.ID_COLUMN + "=?", mDbId).execute();
    }

    /**
     * The row whose "id" column (the row id where the table has none) equals id, or null.
     */
    public static <T extends Model> T get(Class<? extends Model> type, Long id) {
        String column = Cache.getTableInfo(type).hasColumn("id") ? "id" : TableInfo.ID_COLUMN;
        return new Select().from(type).where(column + "=?", id).executeSingle();
    }

    /**
     * The row of this dbId, or null.
     */
    public static <T extends Model> T load(Class<T> type, long dbId) {
        return new Select().from(type).where(TableInfo.ID_COLUMN + "=?", dbId).executeSingle();
    }

    public static void delete(Class<? extends Model> type, long dbId) {
        new Delete().from(type).where(TableInfo.ID_COLUMN + "=?", dbId).execute();
    }

    public static void clear(Class<? extends Model> type) {
        new Delete().from(type).execute();
    }
}
