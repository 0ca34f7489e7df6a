// Stand-in for ActiveAndroid's Model (com.activeandroid.Model): a row of the table named by @Table,
// stored from the @Column fields (String, float and long) with an "Id" primary key.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private static final String ID_COLUMN = "Id";

    private Long mId;

    /**
     * Inserts the row when it has no id yet, else updates the row with its id. Returns the id.
     */
    public final Long save() {
        String table = openTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                String column = field.getAnnotation(Column.class).name();
                Class<?> type = field.getType();
                if (type == String.class) {
                    values.put(column, (String) field.get(this));
                } else if (type == float.class) {
                    values.put(column, field.getFloat(this));
                } else {
                    values.put(column, field.getLong(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null) {
            mId = db.insertOrThrow(table, null, values);
        } else {
            db.update(table, values, quote(ID_COLUMN) + " = ?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    /**
     * Deletes the row with this model's id.
     */
    public final void delete() {
        if (mId == null) {
            return;
        }
        String table = openTable(getClass());
        ActiveAndroid.getDatabase().delete(table, quote(ID_COLUMN) + " = ?", new String[]{String.valueOf(mId)});
    }

    /**
     * Fills the id and the @Column fields from the cursor's current row. Used by Select.
     */
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN));
        try {
            for (Field field : columnFields(getClass())) {
                int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(this, cursor.isNull(i) ? null : cursor.getString(i));
                } else if (type == float.class) {
                    field.setFloat(this, cursor.getFloat(i));
                } else {
                    field.setLong(this, cursor.getLong(i));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the table name of the model class, creating the table and the indexes its columns
     * ask for when missing. Used by Select.
     */
    public static String openTable(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        String name = table.name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name))
                .append(" (").append(quote(ID_COLUMN)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexed = new ArrayList<>();
        for (Field field : columnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(quote(column.name())).append(' ').append(field.getType() == String.class ? "TEXT" : field.getType() == float.class ? "REAL" : "INTEGER");
            if (column.index()) {
                indexed.add(column.name());
            }
        }
        sql.append(')');
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.execSQL(sql.toString());
        for (String column : indexed) {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + name + "_" + column) + " ON " + quote(name) + " (" + quote(column) + ")");
        }
        return name;
    }

    // The @Column fields declared by the model class; only String, float and long are stored.
    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.getAnnotation(Column.class) == null) {
                continue;
            }
            Class<?> fieldType = field.getType();
            if (fieldType != String.class && fieldType != float.class && fieldType != long.class) {
                throw new IllegalArgumentException("unsupported column type " + fieldType + " of " + field);
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
