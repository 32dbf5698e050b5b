// Stand-in for ActiveAndroid's com.activeandroid.query.Join: an inner JOIN in a From.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Join {
    private final From mFrom;
    private final String mTable;
    private String mAlias;
    private String mOn;

    Join(From from, Class<? extends Model> table) {
        mFrom = from;
        mTable = Cache.getTableInfo(table).getName();
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    public From on(String on) {
        mOn = on;
        return mFrom;
    }

    String toSql() {
        // Always a plain JOIN, unlike ActiveAndroid's LEFT, OUTER and CROSS joins.
        StringBuilder sql = new StringBuilder("JOIN ").append(TableInfo.quote(mTable)).append(' ');
        if (mAlias != null) {
            sql.append("AS ").append(mAlias).append(' ');
        }
        if (mOn != null) {
            sql.append("ON ").append(mOn).append(' ');
        }
        return sql.toString();
    }
}
