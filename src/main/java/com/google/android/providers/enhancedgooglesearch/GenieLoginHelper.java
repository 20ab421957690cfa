/*
 * Finds the device's first account of the configured type that has the required feature, and
 * fetches or invalidates that account's auth token of the configured type for use as a session
 * cookie. Every public method finds the account again through getAccountValue, so nothing is
 * cached between calls and a newly added or removed account takes effect on the next call.
 * Failures from the account service are logged and become null results. If no AccountManager was
 * obtained, each method returns null or does nothing.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class GenieLoginHelper {
    private static final String TAG = "EGS:LoginHelper";
    private static final boolean DBG = false;
    /**
     * Only accounts with this feature are matched, both when listing accounts and when asking the
     * system to add one.
     */
    private static final String[] ACCOUNT_FEATURES =
            new String[] { "legacy_google" };

    // TODO: Create another way to obtain these constants.
    // The constants should not be hard-coded here.
    private static final String AUTH_TOKEN_TYPE = "SID";
    private static final String ACCOUNT_TYPE = "com.google";

    /**
     * Stays null if AccountManager.get returned null; every public method checks for that before
     * using it.
     */
    private AccountManager mAccountManager;

    public GenieLoginHelper(Context context) {
        mAccountManager = AccountManager.get(context);
        if (mAccountManager == null) {
            Log.w(TAG, "Missing account manager.");
        }
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    public void close() {}

    public String getAccount() {
        if (mAccountManager == null) {
            return null;
        }
        Account account = getAccountValue();
        return (account == null) ? null : account.name;
    }

    /**
     * Delegates to the no-argument form, so the token always comes from the first matching
     * account, whatever name is passed.
     */
    public String getSessionCookie(String account) {
        return getSessionCookie();
    }

    public String getSessionCookie() {
        if (mAccountManager == null) {
            return null;
        }
        String sessionCookie = null;
        Account account = getAccountValue();
        if (account != null) {
            try {
                // Passing false means no notification is posted when the token cannot be obtained;
                // any of the three failures caught below leaves the result null.
                sessionCookie = mAccountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE,
                        false /* notifyAuthFailure */);
            } catch (OperationCanceledException e) {
                Log.w(TAG, "Authentication error: " + e.toString());
            } catch (IOException e) {
                Log.w(TAG, "Authentication error: " + e.toString());
            } catch (AuthenticatorException e) {
                Log.w(TAG, "Authentication error: " + e.toString());
            }
        }
        return sessionCookie;
    }

    private Account getAccountValue() {
        AccountManagerFuture<Account[]> futureAccounts = null;
        Account[] accounts = null;
        Account account = null;
        try {
            // The null callback and handler make this return a future, and getResult then blocks
            // the calling thread until the account list is ready.
            futureAccounts = mAccountManager.getAccountsByTypeAndFeatures(ACCOUNT_TYPE,
                    ACCOUNT_FEATURES, null /* callback */, null /* handler */);
            accounts = futureAccounts.getResult();
            // When several accounts match, the first in the returned array is used; an empty array
            // gives null.
            account = (accounts.length == 0) ? null : accounts[0];
        } catch (OperationCanceledException e) {
            Log.w(TAG, "Authentication error: " + e.toString());
        } catch (IOException e) {
            Log.w(TAG, "Authentication error: " + e.toString());
        } catch (AuthenticatorException e) {
            Log.w(TAG, "Authentication error: " + e.toString());
        }
        return account;
    }

    public void requestAccount(Activity activity) {
        if (mAccountManager != null) {
            // With an activity supplied, the account type's add-account screens are started from
            // it; the result is not observed here.
            mAccountManager.addAccount(ACCOUNT_TYPE, AUTH_TOKEN_TYPE, ACCOUNT_FEATURES,
                    null /* addAccountOptions */, activity, null /* callback */, null /* handler */);
        }
    }

    public void invalidateSessionCookie(String sessionCookie) {
        if (mAccountManager == null || sessionCookie == null) {
            return;
        }

        Account account = getAccountValue();
        if (account != null) {
            // Removing the cached token by type and value makes the next getSessionCookie call
            // fetch a new one instead of returning the same token.
            mAccountManager.invalidateAuthToken(account.type, sessionCookie);
        }
    }
}
