/*
 * insert, update and delete forward their arguments unchanged to doInsert, doUpdate and doDelete.
 * A subclass therefore supplies those, createDbHelper, and ContentProvider's own abstract query
 * and getType. dbHelper is shared by all of them once onCreate has set it.
 */
package com.gardatia.emm.framework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider base: subclasses write through doInsert, doUpdate and doDelete. The database
 * helper from createDbHelper is made in onCreate.
 */
public abstract class BaseProvider extends ContentProvider {

    protected SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // dbHelper stays null until the provider's onCreate runs. SQLiteOpenHelper opens the
        // database only on its first getReadableDatabase or getWritableDatabase call.
        dbHelper = createDbHelper(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return doInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return doUpdate(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return doDelete(uri, selection, selectionArgs);
    }

    protected abstract Uri doInsert(Uri uri, ContentValues values);

    protected abstract int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int doDelete(Uri uri, String selection, String[] selectionArgs);

    protected abstract SQLiteOpenHelper createDbHelper(Context context);
}
