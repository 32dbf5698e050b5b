// Part of the ActiveAndroid stand-in (com.activeandroid): the table of one Model class, its
// @Column fields, and the moves between field values and SQLite rows.
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TableInfo {
    /**
     * ActiveAndroid names the row id column "Id" by default; here it is "dbid".
     */
    public static final String ID_COLUMN = "dbid";

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                mFields.add(field);
                mColumns.add(column.name().length() > 0 ? column.name() : field.getName());
            }
        }
    }

    public String getName() {
        return mName;
    }

    public boolean hasColumn(String column) {
        return mColumns.contains(column);
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mName))
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            sql.append(", ").append(quote(mColumns.get(i))).append(' ')
                    .append(sqlType(mFields.get(i).getType()));
        }
        return sql.append(')').toString();
    }

    /**
     * INSERT OR REPLACE of all columns, the row id first (null makes a new row).
     */
    String getSaveSql() {
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(quote(mName))
                .append(" (").append(ID_COLUMN);
        StringBuilder values = new StringBuilder("?");
        for (String column : mColumns) {
            sql.append(", ").append(quote(column));
            values.append(", ?");
        }
        return sql.append(") VALUES (").append(values).append(')').toString();
    }

    void bindSave(SQLiteProgram program, Model model) {
        bind(program, 1, model.getDbId());
        for (int i = 0; i < mFields.size(); i++) {
            try {
                bind(program, i + 2, mFields.get(i).get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Binds a where or set argument by its type (numbers, booleans, text, blobs, dates, enums).
     */
    public static void bind(SQLiteProgram program, int index, Object value) {
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        } else if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        }
        DatabaseUtils.bindObjectToProgram(program, index, value);
    }

    public <T extends Model> T load(Cursor cursor) {
        T model = newInstance();
        int idIndex = cursor.getColumnIndex(ID_COLUMN);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            model.setDbId(cursor.getLong(idIndex));
        }
        for (int i = 0; i < mFields.size(); i++) {
            int index = cursor.getColumnIndex(mColumns.get(i));
            if (index < 0) {
                continue;
            }
            Field field = mFields.get(i);
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (type.isPrimitive()) {
                    continue;
                }
                set(field, model, null);
                continue;
            }
            set(field, model, read(cursor, index, type));
        }
        return model;
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> T newInstance() {
        try {
            Constructor<?> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(mType.getName() + " needs a constructor without arguments", e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == Long.class || type == long.class) {
            return cursor.getLong(index);
        } else if (type == Integer.class || type == int.class) {
            return cursor.getInt(index);
        } else if (type == Short.class || type == short.class) {
            return cursor.getShort(index);
        } else if (type == Byte.class || type == byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == Boolean.class || type == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == Double.class || type == double.class) {
            return cursor.getDouble(index);
        } else if (type == Float.class || type == float.class) {
            return cursor.getFloat(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        }
        throw new IllegalArgumentException("ActiveAndroid: no column type for " + type.getName());
    }

    private static String sqlType(Class<?> type) {
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        } else if (type == String.class || type.isEnum()) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        } else if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Short.class || type == short.class || type == Byte.class || type == byte.class
                || type == Boolean.class || type == boolean.class || type == Date.class) {
            return "INTEGER";
        }
        // A Model-typed field throws here, unlike ActiveAndroid, which stores it as the related
        // row's id.
        throw new IllegalArgumentException("ActiveAndroid: no column type for " + type.getName());
    }

    public static String quote(String name) {
        return "\"" + name + "\"";
    }
}
