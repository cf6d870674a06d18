package com.gardatia.sandbox.guard.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.R;
import com.gardatia.sandbox.guard.core.DebugLog;
import com.gardatia.sandbox.guard.core.UUEnv;

/**
 * Sync authority for the guard account. Every data operation returns 0 or null and stores nothing.
 */
@Keep
public class UUAccountProvider extends ContentProvider {

    private static String TAG = UUAccountManager.class.getSimpleName();

    private static final String TABLE_NAME = "data";

    private static String sAuthorities;
    /**
     * Lazily cached. It stays null if the resource lookup throws, so later calls retry.
     */
    public static String getAuthority() {
        try {
            if (null == sAuthorities) {
                sAuthorities = UUEnv.getContext().getResources().getString(R.string.gardatia_sdk_guard_authorities);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return sAuthorities;
    }

    private static Uri sContentUri;
    public static Uri getContentUri() {
        try {
            if (null == sContentUri) {
                String uri = "content://" + getAuthority();
                sContentUri = Uri.parse(uri + "/" + TABLE_NAME);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return sContentUri;
    }

    @Override
    public boolean onCreate() {
        DebugLog.info(TAG, "UUAccountProvider ...");
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return new String();
    }
}
