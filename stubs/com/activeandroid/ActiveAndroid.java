// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (the app's database layer): the
// entry point and transactions over the one SQLite database that Cache opens.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Optional: the database opens on first use with the running application's context.
     */
    public static void initialize(Context context) {
        // Only keeps the context; ActiveAndroid's initialize also opens the database.
        Cache.initialize(context);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
