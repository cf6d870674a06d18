/*
 * setResult and publishProgress both reach the requester through Callback.onResult. send marks
 * progress with KEY_PROGRESS, which BinderCallback reads to call onProgress instead of onSuccess.
 * Cancellation is read from the CancelToken passed in, which may be null.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;

import com.velnetec.platform.log.ZLog;

/**
 * A store's handle on one request: it sends progress and the result back to the requester and tells
 * whether the requester canceled.
 */
public class CallbackWrapper {

    static final String KEY_PROGRESS = "k_progress";

    private final Callback callback;
    private final CancelToken cancelToken;

    public CallbackWrapper(Callback callback, CancelToken cancelToken) {
        this.callback = callback;
        this.cancelToken = cancelToken;
    }

    public void setResult(Object result) {
        send(result, false);
    }

    public void publishProgress(Object progress) {
        send(progress, true);
    }

    public boolean isCancelled() {
        // Without a token, the request counts as never canceled.
        return cancelToken != null && cancelToken.isCancelled();
    }

    public void setOnCancelListener(CancellationSignal.OnCancelListener listener) {
        // With no token, the listener is dropped and never called.
        if (cancelToken != null) {
            cancelToken.setOnCancelListener(listener);
        }
    }

    private void send(Object value, boolean progress) {
        Bundle bundle = new Bundle();
        BundleUtils.putValue(bundle, value);
        if (progress) {
            bundle.putBoolean(KEY_PROGRESS, true);
        }
        try {
            callback.onResult(bundle);
        } catch (RemoteException e) {
            ZLog.warn("flux", "callback gone: " + e);
        }
    }
}
