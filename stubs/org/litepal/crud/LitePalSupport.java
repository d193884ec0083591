// Stand-in for LitePal 3.x's LitePalSupport (org.litepal.crud): the base of stored models;
// save() inserts the object (or updates its row once saved) through org.litepal.LitePal.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

public class LitePalSupport {
    private transient long baseObjId;

    public boolean save() {
        SQLiteDatabase db = LitePal.db(getClass());
        ContentValues values = LitePal.values(this);
        String table = LitePal.table(getClass());
        if (baseObjId > 0) {
            return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insert(table, null, values);
        if (id > 0) baseObjId = id;
        return id > 0;
    }
}
