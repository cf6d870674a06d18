/*
 * Records in a SQLite table which stores exist and their lifecycle states, so that stores left
 * from an earlier run can be cleaned later. Each row holds a class name, a state code and, for the
 * LifeCycle row only, an optional serialized context. The database is opened lazily through
 * dbHolder, and restoreState checks for the file first so that it never creates the database just
 * to read it. restoreAll walks the rows in insertion order, cleans the store each row names
 * through the owning StoreManager, and deletes the row. restoreState can therefore read the
 * LifeCycle row only before restoreAll runs.
 */
package com.gardatia.emm.framework.flux;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.util.IoUtils;
import com.velnetec.edu.mate.util.Lazy;
import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class StoreJournal {

    private static final String TABLE_NAME = "store";

    private static final String ROW_ID = "_id";

    private static final String ROW_CLASS_NAME = "cn";

    private static final String ROW_STATE = "ss";

    private static final String ROW_DATA = "dd";

    private static final String DB_NAME = "flux_journal.db";

    /**
     * Version 1 databases lack the data column, and onUpgrade adds it.
     */
    private static final int DB_VERSION = 2;

    private final StoreManager manager;

    /**
     * Only a path. Opening the database through the helper would create the file.
     */
    private File dbFile;

    StoreJournal(StoreManager manager) {
        this.manager = manager;

        Context context = AppEnvUtils.getAppContext();
        dbFile = context.getDatabasePath(DB_NAME);
    }

    /**
     * All inserts share one transaction. Any exception rolls back every row and returns false.
     * Each row records the store's class name and its current lifecycle state, with no data column.
     */
    public boolean persistStores(List<FluxStore> stores) {
        SQLiteDatabase db = dbHolder.get().getWritableDatabase();
        db.beginTransaction();
        boolean ret = true;
        try {
            ContentValues values;
            for (FluxStore store : stores) {
                values = new ContentValues();
                values.put(ROW_CLASS_NAME, store.getClass().getName());
                // The lifecycle code is 0, 1 or 2, as set by StoreManager.transitionStore.
                values.put(ROW_STATE, store.lifecycleState);

                // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing,
                // so such a row does not trigger the rollback.
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ZLog.d("flux", e.getMessage());
            ret = false;
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable ignore) {
                // If ending the transaction itself throws, the database is closed, and the result
                // computed above is still returned.
                db.close();
            }
        }

        return ret;
    }

    void saveState(LifeCycle lifeCycle, int state, Object context) {
        SQLiteDatabase db = dbHolder.get().getWritableDatabase();
        // Every row is deleted first, including store rows written by persistStores, so afterwards
        // the table holds only this LifeCycle row. No transaction is used here.
        db.delete(TABLE_NAME, null, null);
        ContentValues values;
        values = new ContentValues();
        values.put(ROW_CLASS_NAME, lifeCycle.getClass().getName());
        values.put(ROW_STATE, state);
        // The data column is written only when a context is given. A null context leaves the
        // column NULL, which restoreState reads as "no context".
        if (context != null) {
            values.put(ROW_DATA, LifeCycle.getLifeCallback().serialize(context));
        }

        db.insert(TABLE_NAME, null, values);
    }

    void restoreState(LifeCycle lifeCycle) {
        if (!dbFile.exists()) {
            return;
        }

        SQLiteDatabase db = dbHolder.get().getWritableDatabase();
        // Only the oldest matching row is read. When there is none, stateCode and savedContext
        // keep their current values.
        Cursor cursor = db.query(TABLE_NAME, null, "cn=?", new String[]{lifeCycle.getClass().getName()}, null, null, ROW_ID + " ASC");
        try {
            if (cursor != null && cursor.moveToNext()) {
                lifeCycle.stateCode = cursor.getInt(cursor.getColumnIndex(ROW_STATE));
                String data = cursor.getString(cursor.getColumnIndex(ROW_DATA));
                // An empty string and a NULL column both mean that no context was saved.
                if (!TextUtils.isEmpty(data)) {
                    lifeCycle.savedContext = LifeCycle.getLifeCallback().deserialize(data);
                } else {
                    lifeCycle.savedContext = null;
                }
            }
        } finally {
            IoUtils.close(cursor);
        }
    }

    public boolean removeStores(List<FluxStore> stores) {
        SQLiteDatabase db = dbHolder.get().getWritableDatabase();
        db.beginTransaction();
        boolean ret = true;
        try {
            for (FluxStore store : stores) {
                // Deletes every row for the class, and all of them roll back together if any
                // delete throws.
                db.delete(TABLE_NAME, "cn=?", new String[]{store.getClass().getName()});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable ignore) {

            }
        }

        return ret;
    }

    /**
     * Returns the number of rows the query found, or 0 when the table is empty.
     */
    int restoreAll() {
        List<String> storeNames = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db;
        int count;
        try {
            db = dbHolder.get().getWritableDatabase();
            cursor = db.query(TABLE_NAME, null, null, null, null, null, ROW_ID + " ASC");
            if (cursor == null || cursor.getCount() == 0) {
                return 0;
            }
            while (cursor.moveToNext()) {
                String clzName = null;
                try {
                    clzName = cursor.getString(cursor.getColumnIndex(ROW_CLASS_NAME));
                    Class clz = Class.forName(clzName);
                    storeNames.add(clz.getSimpleName());
                    // The LifeCycle row is not cleaned, but the finally block still deletes it.
                    if (clz == LifeCycle.class) {
                        continue;
                    }
                    // getStore looks only in this manager's own map, plus the LifeCycle redirect,
                    // so a class held by a nested manager is skipped here.
                    FluxStore store = manager.getStore(clz);
                    if (store != null) {
                        store.clean();
                    }

                } catch (Throwable tx) {
                    // A row that fails, because its class can't be loaded or its clean throws, is
                    // logged and does not stop the loop.
                    ZLog.d("flux", tx.getMessage());
                } finally {
                    // The row is deleted even after a failure, as long as its name was read, so a
                    // failing store is not retried on the next run.
                    if (!TextUtils.isEmpty(clzName)) {
                        db.delete(TABLE_NAME, "cn=?", new String[]{clzName});
                    }
                }
            }
            count = cursor.getCount();
        } finally {
            IoUtils.close(cursor);
        }
        ZLog.info("flux", "restoreStoreState:" + storeNames);
        return count;
    }

    private final Lazy<JournalDbHelper> dbHolder = new Lazy<JournalDbHelper>() {
        @Override
        protected JournalDbHelper create() {
            // Built from the application context when the journal first touches the database.
            return new JournalDbHelper(AppEnvUtils.getAppContext(), DB_NAME, null, DB_VERSION);
        }
    };

    private static class JournalDbHelper extends SQLiteOpenHelper {

        JournalDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The _id column, declared INTEGER PRIMARY KEY, aliases the rowid, which gives the
            // ascending order used by the reads.
            final String sql = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY, " +
                            "%s TEXT, " +
                            "%s INTEGER, " +
                            "%s TEXT)", // optional
                    TABLE_NAME, ROW_ID, ROW_CLASS_NAME, ROW_STATE, ROW_DATA);
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Version 1 is the only upgrade path handled.
            if (oldVersion == 1) {
                addColumn(db, TABLE_NAME, ROW_DATA, "TEXT");
            }
        }

        private static void addColumn(SQLiteDatabase db, String table, String columnName, String columnType) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columnName + " " + columnType);
        }

    }
}
