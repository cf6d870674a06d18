/*
 * Holds the value unpacked from the latest non-null result bundle in a volatile field. It has no
 * binder and ignores failures.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.IBinder;

class LocalRemoteCallback implements Callback {

    volatile Object state;

    @Override
    public void onResult(Bundle bundle) {
        if (bundle != null) {
            state = BundleUtils.getValue(bundle);
        }

    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onFailure(Bundle bundle) {

    }
}
