// Stand-in for LitePal 3.x (org.litepal): an object store on Android's SQLite. One table per
// class (its simple name), one column per declared non-static, non-transient field, an
// autoincrement "id"; tables are created on first use. Database file: litepal.db.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a table per model class, named by its lower-cased simple name, with an autoincrement id
 * and a lower-cased column for each storable field, created with CREATE TABLE IF NOT EXISTS on the
 * first db call for that class since initialize. Unlike LitePal, which reads litepal.xml, this
 * stub reads no configuration, so the name litepal.db and version 1 are fixed.
 */
public class LitePal {
    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = new HashSet<>();

    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        helper = null;
        created.clear();
    }

    public static FluentQuery limit(int value) {
        return new FluentQuery().limit(value);
    }

    public static FluentQuery offset(int value) {
        return new FluentQuery().offset(value);
    }

    public static int count(Class<?> modelClass) {
        try (Cursor c = db(modelClass).rawQuery("SELECT COUNT(*) FROM " + table(modelClass), null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery().find(modelClass);
    }

    /** conditions[0] is the where clause with ? placeholders, the rest its values. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return db(modelClass).delete(table(modelClass), where, args);
    }

    // --- shared with LitePalSupport and FluentQuery (not LitePal API) ---

    public static synchronized SQLiteDatabase db(Class<?> modelClass) {
        if (context == null) throw new IllegalStateException("LitePal.initialize(context) was not called");
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // An existing table is never altered, so columns added to a model later are not created,
        // unlike LitePal, which upgrades tables when the version in litepal.xml rises.
        if (created.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(modelClass)) sql.append(", ").append(f.getName().toLowerCase()).append(' ').append(sqlType(f.getType()));
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    public static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Fields of other types, such as Date, are left out in this stub, while LitePal
                // stores Date fields.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null
                        || f.getName().equalsIgnoreCase("id")) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) return "INTEGER";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        return null;
    }

    public static ContentValues values(Object model) {
        ContentValues v = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                Object o = f.get(model);
                String col = f.getName().toLowerCase();
                if (o == null) v.putNull(col);
                else if (o instanceof Boolean) v.put(col, (Boolean) o ? 1 : 0);
                else if (o instanceof Number) {
                    if (o instanceof Float || o instanceof Double) v.put(col, ((Number) o).doubleValue());
                    else v.put(col, ((Number) o).longValue());
                } else v.put(col, o.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return v;
    }

    static <T> T fromCursor(Class<T> modelClass, Cursor c) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> ctor = modelClass.getDeclaredConstructor();
        ctor.setAccessible(true);
        T model = ctor.newInstance();
        for (Field f : fields(modelClass)) {
            int i = c.getColumnIndex(f.getName().toLowerCase());
            if (i < 0 || c.isNull(i)) continue;
            Class<?> t = f.getType();
            Object o;
            if (t == String.class) o = c.getString(i);
            else if (t == char.class || t == Character.class) o = c.getString(i).charAt(0);
            else if (t == int.class || t == Integer.class) o = c.getInt(i);
            else if (t == long.class || t == Long.class) o = c.getLong(i);
            else if (t == short.class || t == Short.class) o = c.getShort(i);
            else if (t == byte.class || t == Byte.class) o = (byte) c.getInt(i);
            else if (t == boolean.class || t == Boolean.class) o = c.getInt(i) != 0;
            else if (t == float.class || t == Float.class) o = c.getFloat(i);
            else o = c.getDouble(i);
            f.set(model, o);
        }
        Field id = LitePalSupport.class.getDeclaredField("baseObjId");
        id.setAccessible(true);
        if (model instanceof LitePalSupport) id.set(model, c.getLong(c.getColumnIndexOrThrow("id")));
        return model;
    }
}
