/*
 * Serves a content provider whose only working entry point is call: a method name starting with
 * "store" goes to StoreIpc.dispatch with its arg and extras, and any other name goes to the base
 * class. Insert, update, delete, query and getType return null or zero, and no database helper is
 * created.
 */
package com.velnetec.edu.mate.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.gardatia.emm.framework.provider.BaseProvider;
import com.gardatia.emm.framework.flux.StoreIpc;

/**
 * @ClassName EduClientProvider
 * @Description 将以 store 开头的调用转交给 StoreIpc 处理
 */
public class EduClientProvider extends BaseProvider {
    public static final Uri CONTENT_URI
            = Uri.parse("content://com.velnetec.edu.mate.provider");

    @Override
    protected Uri doInsert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    protected int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    protected int doDelete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    protected SQLiteOpenHelper createDbHelper(Context context) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A null method name throws NullPointerException here. The match is case-sensitive, so
        // "storeGet" is forwarded but "StoreGet" is not.
        if (method.startsWith("store")) {
            return StoreIpc.dispatch(method, arg, extras);
        }
        return super.call(method, arg, extras);
    }
}
