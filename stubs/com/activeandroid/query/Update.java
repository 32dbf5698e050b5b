// Stand-in for ActiveAndroid's com.activeandroid.query.Update: UPDATE of a Model table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set, Object... args) {
        return new Set(this, set, args);
    }
}
