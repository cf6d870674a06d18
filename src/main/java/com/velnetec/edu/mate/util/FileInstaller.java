package com.velnetec.edu.mate.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.platform.log.ZLog;

import java.io.File;

/**
 * Hands a downloaded APK to the system package installer.
 */
public class FileInstaller {

    public static void install(String path) {
        Context context = AppEnvUtils.getAppContext();
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri uri;
            // From Android N on a file:// uri may not leave the app; the manifest's FileProvider
            // serves the download directory (res/xml/download_paths.xml) instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            ZLog.d("FileInstaller", e.toString());
        }
    }
}
