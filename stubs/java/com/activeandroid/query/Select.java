// Stand-in for ActiveAndroid's query builder (com.activeandroid.query.Select):
// new Select().from(Class).where(clause, args).orderBy(order).execute() / executeSingle().
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class Select {
    private Class<? extends Model> type;
    private String where;
    private String[] args;
    private String orderBy;

    public Select from(Class<? extends Model> table) {
        type = table;
        return this;
    }

    /**
     * The clause uses ? placeholders; the args are bound as parameters.
     */
    public Select where(String clause, Object... args) {
        where = clause;
        // A second where call replaces clause and args here, whereas ActiveAndroid ANDs chained
        // clauses; a Boolean binds as "true" or "false" here, but as 1 or 0 in ActiveAndroid.
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = args[i] == null ? null : args[i].toString();
        }
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) query(null);
    }

    /**
     * The first matching row, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<Model> rows = query("1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<Model> query(String limit) {
        String table = Model.openTable(type);
        List<Model> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                Model row = type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
