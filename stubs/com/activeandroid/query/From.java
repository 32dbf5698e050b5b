// Stand-in for ActiveAndroid's com.activeandroid.query.From: the FROM, JOIN, WHERE and ORDER BY
// parts of a Select or Delete, run on the database with the where arguments as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ActiveAndroid's From also has groupBy, having, limit and offset; this stub has none of them.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final TableInfo mInfo;
    private final Object mQuery;
    private String mAlias;
    private final List<Join> mJoins = new ArrayList<>();
    private String mWhere;
    private final List<Object> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> table, Object query) {
        mType = table;
        mInfo = Cache.getTableInfo(table);
        mQuery = query;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        Join join = new Join(this, table);
        mJoins.add(join);
        return join;
    }

    public From where(String where, Object... args) {
        return and(where, args);
    }

    public From and(String where, Object... args) {
        mWhere = mWhere == null ? where : "(" + mWhere + ") AND (" + where + ")";
        if (args != null) {
            mArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    boolean hasJoins() {
        return !mJoins.isEmpty();
    }

    String getReference() {
        return mAlias != null ? mAlias : TableInfo.quote(mInfo.getName());
    }

    /**
     * The rows of a Select; a Delete deletes them and gives an empty list.
     */
    public <T extends Model> List<T> execute() {
        // A Delete gives an empty list here; ActiveAndroid returns null.
        if (mQuery instanceof Delete) {
            delete();
            return new ArrayList<>();
        }
        return query(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String tail(String limit) {
        StringBuilder sql = new StringBuilder("FROM ").append(TableInfo.quote(mInfo.getName())).append(' ');
        if (mAlias != null) {
            sql.append("AS ").append(mAlias).append(' ');
        }
        for (Join join : mJoins) {
            sql.append(join.toSql());
        }
        if (mWhere != null) {
            sql.append("WHERE ").append(mWhere).append(' ');
        }
        if (mOrderBy != null) {
            sql.append("ORDER BY ").append(mOrderBy).append(' ');
        }
        if (limit != null) {
            sql.append("LIMIT ").append(limit);
        }
        return sql.toString().trim();
    }

    private <T extends Model> List<T> query(String limit) {
        String sql = ((Select) mQuery).toSql(this) + tail(limit);
        SQLiteDatabase db = Cache.openDatabase();
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < mArgs.size(); i++) {
                    TableInfo.bind(query, i + 1, mArgs.get(i));
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<T> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                rows.add(mInfo.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private void delete() {
        SQLiteStatement statement = Cache.openDatabase().compileStatement("DELETE " + tail(null));
        try {
            for (int i = 0; i < mArgs.size(); i++) {
                TableInfo.bind(statement, i + 1, mArgs.get(i));
            }
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
