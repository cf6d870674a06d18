package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The requester's side of Flux.handleForCallback: the store's progress and result arrive in
 * onProgress and onSuccess, on the thread that delivers them; getCancelToken().cancel() cancels the
 * request.
 */
public abstract class BinderCallback {

    private final CancelToken cancelToken = new CancelToken();

    private final Callback callback = new Callback.Stub() {
        @Override
        public void onResult(Bundle bundle) {
            Object value = BundleUtils.getValue(bundle);
            if (bundle != null && bundle.getBoolean(CallbackWrapper.KEY_PROGRESS)) {
                onProgress(value);
            } else {
                onSuccess(value);
            }
        }

        @Override
        public void onFailure(Bundle bundle) {
            Object value = BundleUtils.getValue(bundle);
            onError(value instanceof Throwable ? (Throwable) value : new StoreException(null));
        }
    };

    public Callback getCallback() {
        return callback;
    }

    public CancelToken getCancelToken() {
        return cancelToken;
    }

    /**
     * Watches the serving process through its binder: if it dies, onError gets a DeadObjectException.
     */
    public void attach(IBinder binder) {
        try {
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    onError(new DeadObjectException());
                }
            }, 0);
        } catch (RemoteException e) {
            onError(e);
        }
    }

    public abstract void onSuccess(Object result);

    public abstract void onError(Throwable throwable);

    public void onProgress(Object progress) {
    }
}
