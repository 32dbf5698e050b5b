// Stand-in for ActiveAndroid's com.activeandroid.query.Select: SELECT of the given columns (all of
// the from table when none are given).
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * No distinct or all here, unlike ActiveAndroid's Select.
 */
public final class Select {
    private final String[] mColumns;

    public Select(String... columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    String toSql(From from) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (mColumns == null || mColumns.length == 0) {
            sql.append(from.hasJoins() ? from.getReference() + ".*" : "*");
        } else {
            for (int i = 0; i < mColumns.length; i++) {
                sql.append(i > 0 ? ", " : "").append(mColumns[i]);
            }
        }
        return sql.append(' ').toString();
    }
}
