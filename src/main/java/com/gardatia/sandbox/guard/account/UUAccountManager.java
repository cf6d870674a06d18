package com.gardatia.sandbox.guard.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.R;
import com.gardatia.sandbox.guard.b.GuardPrefs;
import com.gardatia.sandbox.guard.core.UUEnv;

@Keep
public class UUAccountManager {
    private static String TAG = "UUAccountManager";

    /**
     * Seconds between periodic syncs: 2 * 60 = 120, so two minutes.
     */
    private static final int sSyncInterval = 2 * 60;
    private static String sAccountName;
    private static String sAccountType;

    /**
     * Does nothing unless the lowest bit of the stored flag is set. Any failure along the way is
     * logged and swallowed, leaving later steps unrun.
     */
    public static void addAccount() {
        try {
            boolean valid = GuardPrefs.hasFlag(1);
            if (!valid) {
                return;
            }

            Context context = UUEnv.getContext();
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            // The account type and the sync authority below come from the same string resource.
            Account account = new Account(getAccountName(), getAccountType());

            // 添加账户
            accountManager.addAccountExplicitly(account, null, null);

            // 同步设置
            ContentResolver.setIsSyncable(account, UUAccountProvider.getAuthority(), 1);
            // 设置允许同步
            ContentResolver.setSyncAutomatically(account, UUAccountProvider.getAuthority(), true);
            // 添加同步时间间隔
            ContentResolver.addPeriodicSync(
                    account,
                    UUAccountProvider.getAuthority(),
                    new Bundle(), sSyncInterval);
            // 设置自动同步
            ContentResolver.setMasterSyncAutomatically(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached after the first lookup. If the resource lookup throws, the fixed fallback name is
     * cached instead.
     */
    private static String getAccountName() {
        try {
            if (null != sAccountName) {
                return sAccountName;
            }
            sAccountName = UUEnv.getContext().getResources().getString(R.string.gardatia_sdk_guard_account_name);
        } catch (Throwable t) {
            sAccountName = "默认账户";
        }
        return sAccountName;
    }
    /**
     * If the lookup throws, the type falls back to "GardaTia", while getAuthority() may still return
     * the resource value.
     */
    private static String getAccountType() {
        try {
            if (null != sAccountType) {
                return sAccountType;
            }
            sAccountType = UUEnv.getContext().getResources().getString(R.string.gardatia_sdk_guard_authorities);
        } catch (Throwable t) {
            sAccountType = "GardaTia";
        }
        return sAccountType;
    }
}
