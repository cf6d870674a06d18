package com.gardatia.sandbox.guard.account;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.b.GuardPrefs;
import com.gardatia.sandbox.guard.core.Utils;

@Keep
public class UUSyncService extends Service {
    private static String TAG = "UUSyncService";

    /**
     * Static so a single adapter, created once, serves every bind for the life of the process.
     */
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * Also starts the guard service when the lowest flag bit is set, so a sync-triggered start
     * brings the guard up too.
     */
    @Override
    public void onCreate() {
        try {
            // 开启守护
            boolean valid = GuardPrefs.hasFlag(1);
            if (valid) {
                Utils.startGuardService();
            }
            if (null == sSyncAdapter) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static class SyncAdapter extends AbstractThreadedSyncAdapter {

        public SyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onPerformSync(Account account, Bundle bundle, String s,
                                  ContentProviderClient contentProviderClient, SyncResult syncResult) {
            try {
                // No data is transferred. The sync only posts a change on the provider URI, with
                // no follow-up sync requested (last argument false).
                getContext().getContentResolver().notifyChange(UUAccountProvider.getContentUri(), null, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
