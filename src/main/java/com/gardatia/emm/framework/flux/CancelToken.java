package com.gardatia.emm.framework.flux;

import android.os.CancellationSignal;
import android.os.RemoteException;

/**
 * Cancellation of one store request. The serving side creates the binder (create) and wraps it back
 * into its token (wrap); the requesting side's token forwards cancel() to that binder
 * (setCancelBinder).
 */
public final class CancelToken {

    private boolean canceled;
    private CancellationSignal.OnCancelListener listener;
    private CancelBinders cancelBinder;

    public boolean isCancelled() {
        synchronized (this) {
            return canceled;
        }
    }

    public void cancel() {
        final CancellationSignal.OnCancelListener cancelListener;
        final CancelBinders binder;
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            cancelListener = listener;
            binder = cancelBinder;
        }
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        cancelRemote(binder);
    }

    /**
     * Called at once if the token is already canceled.
     */
    public void setOnCancelListener(CancellationSignal.OnCancelListener cancelListener) {
        synchronized (this) {
            listener = cancelListener;
            if (!canceled || cancelListener == null) {
                return;
            }
        }
        cancelListener.onCancel();
    }

    public void setCancelBinder(CancelBinders binder) {
        synchronized (this) {
            cancelBinder = binder;
            if (!canceled) {
                return;
            }
        }
        cancelRemote(binder);
    }

    private static void cancelRemote(CancelBinders binder) {
        if (binder == null) {
            return;
        }
        try {
            binder.cancel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static CancelBinders create() {
        return new Transport();
    }

    /**
     * The token behind a binder made by create in this process; null for any other.
     */
    public static CancelToken wrap(CancelBinders binder) {
        return binder instanceof Transport ? ((Transport) binder).token : null;
    }

    private static final class Transport extends CancelBinders.Stub {
        final CancelToken token = new CancelToken();

        @Override
        public void cancel() {
            token.cancel();
        }
    }
}
