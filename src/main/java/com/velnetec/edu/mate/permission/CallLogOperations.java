package com.velnetec.edu.mate.permission;

import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.util.FileUtils;
import com.velnetec.edu.mate.util.IoUtils;
import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.io.FileWriter;

/**
 * Operations that exercise call-log and storage access.
 */
public class CallLogOperations {

    public static void triggerCallLogQuery() {
        try {
            Cursor cursor = AppEnvUtils.getAppContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            ZLog.d("OperationPermissions", e.toString());
        }
    }

    /**
     * Writes a timestamp string to a fresh text file under the app log dir, reads it back,
     * compares the two, and deletes the file.
     */
    public static boolean verifyFileWriteRead() {
        String contextStamp = String.valueOf(System.currentTimeMillis());
        File file = new File(StorageDirs.getAppLogDir(), contextStamp + ".txt");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(contextStamp);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(writer);
        }

        String readBack = FileUtils.readText(file);
        file.delete();
        return TextUtils.equals(contextStamp, readBack);
    }
}
