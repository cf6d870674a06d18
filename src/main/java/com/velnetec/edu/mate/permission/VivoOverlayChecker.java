package com.velnetec.edu.mate.permission;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * vivo keeps its own switch for floating windows in the i Manager's provider, beside the system's.
 */
class VivoOverlayChecker {

    private static final Uri FLOAT_WINDOW_APPS =
            Uri.parse("content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp");

    /**
     * The provider's mode for this app: 0 = allowed. Throws when the provider does not answer.
     */
    static int getPermissionState(Context context) {
        Cursor cursor = context.getContentResolver().query(FLOAT_WINDOW_APPS, null,
                "pkgname = ?", new String[]{context.getPackageName()}, null);
        if (cursor == null) {
            throw new IllegalStateException("no float window provider");
        }
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("app not listed");
            }
            return cursor.getInt(cursor.getColumnIndexOrThrow("currentlmode"));
        } finally {
            cursor.close();
        }
    }
}
