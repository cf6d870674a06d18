/*
 * Copies files bundled in the app's assets into the file system. Both export overloads follow one
 * flow: build the target path as outDir plus the asset name, ask the listener's onExportStart
 * whether to go ahead, hand the copy to exportAsset, and call onExportEnd only when that returned
 * 0. Failures reach the listener as -10 (the copy failed) or -9 (anything else thrown), and the
 * same code is returned. update2Local instead copies straight to a given path and throws on
 * failure. Both export methods are static synchronized, so two exports never run at once.
 */
package com.gardatia.sandbox.guard.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@Keep
public class AssetsExporter {

    public interface ExportListener {
        boolean onExportStart(String asset, String out);
        void onExportEnd(String asset, String out);

        void onError(int code, Throwable t);
    }

    /**
     * Creates the parent directory, streams the asset into the target through the caller's buffer,
     * then makes the file readable by all users. Any throwable is reported to the listener as -10
     * and returned. Both streams are closed either way. The listener is used without a null check,
     * which both callers guarantee.
     */
    private static int exportAsset(String asset, String out, AssetManager am, byte[] buffer, ExportListener listener) {
        int ret = 0;
        InputStream is = null;
        OutputStream os = null;
        try {
            File outFile = new File(out);
            EngineUtils.mkdirsByFile(outFile, false);
            is = new BufferedInputStream(am.open(asset));
            os = new BufferedOutputStream(new FileOutputStream(outFile));
            EngineUtils.copyStream(os, is, buffer);
            outFile.setReadable(true, false);

        } catch (Throwable e) {
            ret = -10;
            listener.onError(-10, e);
        } finally {
            UUEnv.closeQuietly(is);
            UUEnv.closeQuietly(os);
        }
        return ret;
    }

    public static synchronized int export(Context context, String asset, String outDir, ExportListener listener) {
        if (TextUtils.isEmpty(asset) || TextUtils.isEmpty(outDir) || listener == null) {
            throw new RuntimeException("invalid arguments");
        }

        int ret = 0;
        try {
            // One 4 KB buffer per call, reused by exportAsset.
            byte[] buffer = new byte[4096];
            AssetManager am = context.getAssets();
            // The asset name is appended as-is, so an asset "lib/x" goes to outDir/lib/x, and
            // exportAsset creates the lib directory.
            String out = outDir + File.separator + asset;
            if (listener.onExportStart(asset, out)) {
                ret = exportAsset(asset, out, am, buffer, listener);
                if (ret == 0) {
                    listener.onExportEnd(asset, out);
                }
            }
        } catch (Throwable ex) {
            ret = -9;
            ex.printStackTrace();
            listener.onError(-9, ex);
        }

        return ret;
    }

    /**
     * Exports each asset in list order with one shared buffer. A failed asset does not stop the
     * loop, so the result is that of the last asset whose onExportStart returned true, or 0 if
     * none did. For example, if a fails with -10 and b succeeds, the method returns 0. An
     * exception thrown outside exportAsset, such as one from the listener, ends the loop and
     * returns -9.
     */
    public static synchronized int export(Context context, List<String> assets, String outDir, ExportListener listener) {
        if (assets == null || assets.size() <= 0 ||
                TextUtils.isEmpty(outDir) || listener == null) {
            throw new RuntimeException("invalid arguments");
        }

        int ret = 0;
        try {
            byte[] buffer = new byte[4096];
            AssetManager am = context.getAssets();

            for (String asset : assets) {
                String out = outDir + File.separator + asset;
                if (listener.onExportStart(asset, out)) {
                    ret = exportAsset(asset, out, am, buffer, listener);
                    if (ret == 0) {
                        listener.onExportEnd(asset, out);
                    }
                }
            }
        } catch (Throwable ex) {
            ret = -9;
            ex.printStackTrace();
            listener.onError(-9, ex);
        }

        return ret;
    }

    /**
     * Overwrites destPath with the asset's bytes without creating parent directories. Both streams
     * are closed, and then any failure is rethrown wrapped in a RuntimeException.
     */
    public static void update2Local(Context context, String asset, String destPath) {
        InputStream is = null;
        OutputStream os = null;

        try {
            AssetManager am = context.getAssets();
            byte[] buffer = new byte[4096];
            is = am.open(asset);
            File destFile = new File(destPath);
            os = new FileOutputStream(destFile, false);
            write2file(os, is, buffer);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            UUEnv.closeQuietly(is);
            UUEnv.closeQuietly(os);
        }
    }

    /**
     * Copies until read reports no bytes, then flushes; neither stream is closed here.
     */
    private static void write2file(OutputStream os, InputStream is, byte[] buffer) throws IOException {
        int nLen = 0;
        while ((nLen = is.read(buffer)) > 0) {
            os.write(buffer, 0, nLen);
        }

        os.flush();
    }
}
