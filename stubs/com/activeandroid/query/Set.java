// Stand-in for ActiveAndroid's com.activeandroid.query.Set: the SET part of an Update, run with
// its arguments as parameters.
package com.activeandroid.query;

import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Update mUpdate;
    private final String mSet;
    private final List<Object> mSetArgs;

    Set(Update update, String set, Object... args) {
        mUpdate = update;
        mSet = set;
        mSetArgs = args == null ? new ArrayList<Object>() : Arrays.asList(args);
    }

    /**
     * There is no where here, so every row is updated; ActiveAndroid's Set also takes where.
     */
    public void execute() {
        TableInfo info = Cache.getTableInfo(mUpdate.mType);
        String sql = "UPDATE " + TableInfo.quote(info.getName()) + " SET " + mSet;
        SQLiteStatement statement = Cache.openDatabase().compileStatement(sql);
        try {
            int index = 1;
            for (Object arg : mSetArgs) {
                TableInfo.bind(statement, index++, arg);
            }
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
