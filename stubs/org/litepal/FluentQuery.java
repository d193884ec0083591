// Stand-in for LitePal 3.x's FluentQuery (org.litepal): limit/offset, then find(Class), rows in
// the order they were saved.
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FluentQuery {
    private int limit = -1;
    private int offset = 0;

    public FluentQuery limit(int value) {
        limit = value;
        return this;
    }

    public FluentQuery offset(int value) {
        offset = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        // The rows are always sorted by id. LitePal adds ORDER BY only when order() is set, and
        // otherwise leaves the row order to SQLite.
        String sql = "SELECT * FROM " + LitePal.table(modelClass) + " ORDER BY id LIMIT ? OFFSET ?";
        try (Cursor c = LitePal.db(modelClass).rawQuery(sql, new String[]{String.valueOf(limit), String.valueOf(offset)})) {
            while (c.moveToNext()) list.add(LitePal.fromCursor(modelClass, c));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
