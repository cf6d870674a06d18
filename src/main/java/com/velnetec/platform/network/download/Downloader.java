/*
 * Queues download tasks on one single-thread executor, so they run in submission order; each task
 * streams the HTTP body to savePath and broadcasts progress and outcome to receivers in this app
 * only. registerReceiver and unregisterReceiver go through the same application context the
 * broadcasts are sent from.
 */
package com.velnetec.platform.network.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another on its own thread and reports by broadcast: DOWNLOAD_CHANGE
 * with "progress" (percent) while the body arrives, then DOWNLOAD_SUCCEED or DOWNLOAD_FAILURE with
 * "extra_download_key" (the task's key).
 */
public class Downloader {
    public static final String ACTION_DOWNLOAD_CHANGE = "com.velnetec.platform.networkDOWNLOAD_CHANGE";
    public static final String ACTION_DOWNLOAD_SUCCEED = "com.velnetec.platform.networkDOWNLOAD_SUCCEED";
    public static final String ACTION_DOWNLOAD_FAILURE = "com.velnetec.platform.networkDOWNLOAD_FAILURE";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_DOWNLOAD_KEY = "extra_download_key";

    private static final int TIMEOUT_MS = 60 * 1000;
    private static Downloader instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Downloader(Context context) {
        // The application context is kept, so the singleton does not hold on to the first caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader(context);
        }
        return instance;
    }

    /**
     * Returns at once; the task waits behind any earlier ones.
     */
    public void enqueue(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private void download(Task task) {
        File file = new File(task.savePath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status but 200 goes to the failure path, the same as an I/O error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length; progress then stays 0.
            long total = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with a total of 200000 bytes, progress after 8192 bytes is 4; a
                    // change broadcast is only sent when the percent changes.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        send(new Intent(ACTION_DOWNLOAD_CHANGE).putExtra(EXTRA_PROGRESS, progress));
                    }
                }
            }
            // Success is broadcast only after the try-with-resources has closed the file.
            send(new Intent(ACTION_DOWNLOAD_SUCCEED).putExtra(EXTRA_DOWNLOAD_KEY, task.key));
        } catch (IOException e) {
            // The file at savePath is deleted on failure, including any part already written.
            file.delete();
            send(new Intent(ACTION_DOWNLOAD_FAILURE).putExtra(EXTRA_DOWNLOAD_KEY, task.key));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent intent) {
        // Setting the package limits delivery to this app's receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * url is fixed; savePath must be set before the task runs, and key is the value echoed back in
     * the success or failure broadcast.
     */
    public static class Task {
        private final String url;
        private String savePath;
        private String key;

        public Task(String url) {
            this.url = url;
        }

        public void setSavePath(String savePath) {
            this.savePath = savePath;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
