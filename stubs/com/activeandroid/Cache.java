// Stand-in for ActiveAndroid's com.activeandroid.Cache: holds the application context, the open
// SQLite database (android.database.sqlite) and the table of each Model class, creating the
// table from the class's @Column fields the first time the class is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Cache {
    public static final String DATABASE_NAME = "Application.db";
    private static final int DATABASE_VERSION = 1;

    private static volatile Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;
    private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<>();
    private static final Set<Class<?>> sCreatedTables = new HashSet<>();

    private Cache() {
    }

    static void initialize(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }

    /**
     * The running application (or the context given to ActiveAndroid.initialize when there is
     * none). Asked outside Cache's lock: the host may hold its own lock while it makes the
     * application, whose onCreate initializes Cache.
     */
    public static Context getContext() {
        Context app = currentApplication();
        return app != null ? app : sContext;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the database of the current application; a new application (a new test) gets its own
     * database, and its tables are made again as they are used.
     */
    public static SQLiteDatabase openDatabase() {
        return openDatabase(getContext());
    }

    private static synchronized SQLiteDatabase openDatabase(Context context) {
        if (context == null) {
            throw new IllegalStateException("ActiveAndroid: no application context");
        }
        // A new context gets a new helper and new tables; ActiveAndroid keeps the one database
        // opened by initialize.
        if (sHelper == null || sHelperContext != context) {
            sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are made as each Model class is first used
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            sHelperContext = context;
            sCreatedTables.clear();
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * The table of a Model class, made in the database if it isn't there yet.
     */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info;
        SQLiteDatabase db;
        Context context = getContext();
        synchronized (Cache.class) {
            info = sTableInfos.get(type);
            if (info == null) {
                info = new TableInfo(type);
                sTableInfos.put(type, info);
            }
            db = openDatabase(context);
            if (sCreatedTables.contains(type)) {
                return info;
            }
        }
        // outside the lock: another thread may hold the database in a transaction
        db.execSQL(info.getCreateSql());
        synchronized (Cache.class) {
            sCreatedTables.add(type);
        }
        return info;
    }
}
