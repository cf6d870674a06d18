/*
 * register records, per Messenger, a Uri and whether changes below it also count. notifyChange
 * first notifies through the ContentResolver. It then sends a Message to each registered Messenger
 * whose registration matches the changed Uri. Registrations are keyed by Messenger, so registering
 * the same Messenger again replaces its earlier Uri.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.velnetec.platform.log.ZLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells observers that a store's state changed, like ContentResolver's observers: local
 * ContentObservers through the ContentResolver, observers of other processes through their
 * Messenger (a Message whose data holds "uri" and the state as a BundleUtils value).
 */
class StateHolder {

    private final Context context;
    /**
     * Guarded by this; register, unregister and the copy in notifyChange all lock it.
     */
    private final Map<Messenger, Registration> observers = new HashMap<>();

    StateHolder(Context context) {
        this.context = context;
    }

    synchronized void register(Uri uri, boolean notifyForDescendants, Messenger messenger) {
        observers.put(messenger, new Registration(uri, notifyForDescendants));
    }

    synchronized void unregister(Messenger messenger) {
        observers.remove(messenger);
    }

    void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork, Object state) {
        context.getContentResolver().notifyChange(uri, observer, syncToNetwork);
        Map<Messenger, Registration> targets;
        synchronized (this) {
            // Looping over a copy means the lock is not held while sending. It also lets
            // unregister after a failed send change the map without disturbing the loop.
            targets = new HashMap<>(observers);
        }
        for (Map.Entry<Messenger, Registration> entry : targets.entrySet()) {
            if (!entry.getValue().matches(uri)) {
                continue;
            }
            Bundle data = new Bundle();
            data.putParcelable("uri", uri);
            try {
                BundleUtils.putValue(data, state);
            } catch (UnsupportedOperationException e) {
                ZLog.warn("flux", "state not sent: " + state);
            }
            Message message = Message.obtain();
            message.setData(data);
            try {
                entry.getKey().send(message);
            } catch (RemoteException e) {
                // A failed send drops that Messenger, so later changes are not sent to it.
                unregister(entry.getKey());
            }
        }
    }

    private static class Registration {
        final String uri;
        final boolean descendants;

        Registration(Uri uri, boolean descendants) {
            this.uri = uri.toString();
            this.descendants = descendants;
        }

        boolean matches(Uri changed) {
            String value = changed.toString();
            return value.equals(uri) || (descendants && value.startsWith(uri + "/"));
        }
    }
}
