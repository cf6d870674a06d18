/*
 * Stub is the receiving end and Proxy the sending end. A process hands out a Stub's binder, and
 * the other side's asInterface wraps it in a Proxy. The Proxy writes each call into a Parcel and
 * sends it one-way, and Stub.onTransact unpacks it and calls onResult or onFailure. Both sides
 * encode the Bundle the same way, as an int flag followed by the Bundle, so a null Bundle arrives
 * as null.
 */
package com.gardatia.emm.framework.flux;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reply channel of one store request, in the AIDL form so it can cross processes. Results and
 * progress both arrive through onResult (CallbackWrapper marks progress); failures through onFailure.
 */
public interface Callback extends IInterface {

    void onResult(Bundle bundle) throws RemoteException;

    void onFailure(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements Callback {
        /**
         * Interface token that Proxy writes and enforceInterface in onTransact checks. Both sides
         * must use the same string, or the transaction is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.gardatia.emm.framework.flux.Callback";
        /**
         * Transaction codes shared by Proxy and onTransact: onResult is FIRST_CALL_TRANSACTION and
         * onFailure is the next code, so the two sides must agree on this order.
         */
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFailure = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process yields the Stub itself, so calls
         * stay plain Java calls with no Parcel. Any other binder is wrapped in a Proxy.
         */
        public static Callback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof Callback) {
                return (Callback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than the two, such as the framework's own interface queries, go to
            // Binder's default handling.
            if (code != TRANSACTION_onResult && code != TRANSACTION_onFailure) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Flag 0 means the sender had a null Bundle; this mirrors the 1 or 0 prefix that
            // Proxy.transact writes.
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            if (code == TRANSACTION_onResult) {
                onResult(bundle);
            } else {
                onFailure(bundle);
            }
            return true;
        }

        private static class Proxy implements Callback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                transact(TRANSACTION_onResult, bundle);
            }

            @Override
            public void onFailure(Bundle bundle) throws RemoteException {
                transact(TRANSACTION_onFailure, bundle);
            }

            private void transact(int code, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, hence
                    // the null reply Parcel. The sender cannot tell whether onResult or onFailure
                    // has run on the other side.
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
