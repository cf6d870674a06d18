/*
 * Downloads a file for each String URL request through the platform Downloader and reports back to
 * the requesting callback. Progress goes to the oldest waiting caller, success answers 1 and
 * installs the file, and failure answers -2. Callers are matched to completion broadcasts by queue
 * position, not by download key. The broadcast receiver is registered on the first request and
 * unregistered once the queue is empty.
 */
package com.velnetec.edu.mate.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardatia.emm.framework.flux.CallbackWrapper;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.velnetec.edu.mate.config.AppEnvUtils;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.util.FileInstaller;
import com.velnetec.platform.common.scheduler.Scheduler;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.network.download.Downloader;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

public class DownloadStore extends FluxStore {
    // 下载回调
    private BroadcastReceiver downloadReceiver;
    // one per download, in the order the Downloader runs them
    private final Queue<CallbackWrapper> pendingCallbacks = new ArrayDeque<>();

    public DownloadStore(Flux flux) {
        super(flux);

    }

    @Override
    protected void markInitialized() {
        super.markInitialized();
    }

    @Override
    public void handleRequest(CallbackWrapper cw, Object data, int flags) {
        super.handleRequest(cw, data, flags);

        if (data instanceof String) {

            // The callback is queued before the task is enqueued, so it is in place before any
            // broadcast for that task.
            pendingCallbacks.add(cw);

            registerReceiver();

            Downloader downLoader = Downloader.getInstance(AppEnvUtils.getAppContext());
            String url = (String) data;
            Downloader.Task task = new Downloader.Task(url);

            String savePath = StorageDirs.getDownloadDir() + File.separator + new File(url).getName();

            task.setSavePath(savePath);
            // The key is set to the save path; installFile is later called with the
            // extra_download_key value from the success broadcast.
            task.setKey(savePath);

            downLoader.enqueue(task);
        }
    }

    private void registerReceiver() {

        // Only one receiver is registered, however many downloads are queued.
        if (downloadReceiver != null) {
            return;
        }

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (TextUtils.isEmpty(action)) {
                    return;
                }

                Bundle args = intent.getExtras();
                ZLog.log("DownloadStore", action);

                switch (action) {

                    case "com.velnetec.platform.networkDOWNLOAD_CHANGE":
                        if (args != null) {
                            int progress = args.getInt("progress");
                            ZLog.log("DownloadStore", "progress:" + progress);
                            // Posting to the handler keeps every access to the callback queue on
                            // the handler thread.
                            handler.post(() -> updateProgress(progress));
                        }
                        break;
                    case "com.velnetec.platform.networkDOWNLOAD_SUCCEED":

                        if (args != null) {
                            String key = args.getString("extra_download_key");
                            // Installation runs on the UI thread only when the broadcast carries
                            // extras, while the caller is answered in either case.
                            Scheduler.getInstance().runOnUi(() -> {
                                installFile(key);
                            });
                        }

                        handler.post(() -> onDownloadSucceeded());

                        break;
                    case "com.velnetec.platform.networkDOWNLOAD_FAILURE":
                        handler.post(() -> onDownloadFailed());
                        break;
                }
            }

            private void updateProgress(int progress) {
                // peek leaves the head in place, because progress does not finish a download.
                CallbackWrapper pendingCallback = pendingCallbacks.peek();
                if (pendingCallback != null) {
                    ZLog.log("DownloadStore", "isCanceled:" + pendingCallback.isCancelled());
                    pendingCallback.publishProgress(progress);
                }
            }

            private void onDownloadFailed() {
                // poll removes the head caller; a broadcast arriving with an empty queue answers
                // no one.
                CallbackWrapper pendingCallback = pendingCallbacks.poll();
                if (pendingCallback != null) {
                    sendBackResult(pendingCallback, -2);
                }

                // Once no callers remain, the receiver is dropped, and the next request registers
                // a new one.
                if (pendingCallbacks.isEmpty()) {
                    unregisterReceiver();
                }
            }

            private void installFile(String key) {
                FileInstaller.install(key);
            }

            private void onDownloadSucceeded() {
                CallbackWrapper pendingCallback = pendingCallbacks.poll();
                if (pendingCallback != null) {
                    sendBackResult(pendingCallback, 1);
                }

                if (pendingCallbacks.isEmpty()) {
                    unregisterReceiver();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnetec.platform.networkDOWNLOAD_FAILURE");
        filter.addAction("com.velnetec.platform.networkDOWNLOAD_SUCCEED");
        filter.addAction("com.velnetec.platform.networkDOWNLOAD_CHANGE");
        // The receiver is registered with the Downloader instance rather than with a Context.
        Downloader.getInstance(AppEnvUtils.getAppContext()).registerReceiver(downloadReceiver, filter);
    }


    private void unregisterReceiver() {
        if (downloadReceiver != null) {
            Downloader.getInstance(AppEnvUtils.getAppContext()).unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }
}
