/*
 * Proxy sends cancel() as a one-way transaction that carries only the interface token.
 * Stub.onTransact checks that token and calls cancel on the local object, which CancelToken's
 * Transport turns into a cancel of its token. In the serving process, asInterface returns the Stub
 * itself, so there cancel is a direct call.
 */
package com.gardatia.emm.framework.flux;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Cancels a store request from another process, in the AIDL form. CancelToken creates the local side.
 */
public interface CancelBinders extends IInterface {

    void cancel() throws RemoteException;

    abstract class Stub extends Binder implements CancelBinders {
        private static final String DESCRIPTOR = "com.gardatia.emm.framework.flux.CancelBinders";
        /**
         * The only transaction code; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_cancel = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CancelBinders asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CancelBinders) {
                return (CancelBinders) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes, such as the framework's interface queries, go to Binder's default
            // handling.
            if (code != TRANSACTION_cancel) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // No arguments are read, because the Parcel holds nothing after the token.
            cancel();
            return true;
        }

        private static class Proxy implements CancelBinders {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way, so this returns without waiting for the remote cancel to run, and
                    // no reply Parcel is used.
                    remote.transact(TRANSACTION_cancel, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
