package com.gardatia.sandbox.guard.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.core.DebugLog;

/**
 * Bound service that gives the account framework the authenticator for the guard account type.
 */
@Keep
public class UUAuthService extends Service {
    private static String TAG = "UUAuthService";

    private Authenticator mAuthenticator;

    @Override
    public IBinder onBind(final Intent intent) {
        // mAuthenticator is created in onCreate, which the framework runs before any bind.
        return mAuthenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        DebugLog.info(TAG, "UUAuthService ");
        mAuthenticator = new Authenticator(this);
    }

    /**
     * Every callback returns null and sends nothing through the response. The account itself is
     * added by UUAccountManager through addAccountExplicitly.
     */
    class Authenticator extends AbstractAccountAuthenticator {
        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                         Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                                  String[] features) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            return null;
        }
    }
}
