package com.gardatia.emm.framework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider base: subclasses write through doInsert, doUpdate and doDelete, and observers of
 * the uri hear of each change. The database helper from createDbHelper is made in onCreate.
 */
public abstract class BaseProvider extends ContentProvider {

    protected SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = createDbHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted = doInsert(uri, values);
        if (inserted != null) {
            notifyChange(uri);
        }
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = doUpdate(uri, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = doDelete(uri, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    protected abstract Uri doInsert(Uri uri, ContentValues values);

    protected abstract int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int doDelete(Uri uri, String selection, String[] selectionArgs);

    protected abstract SQLiteOpenHelper createDbHelper(Context context);
}
