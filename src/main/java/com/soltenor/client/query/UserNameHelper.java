package com.soltenor.client.query;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Suggests a username from the device's accounts: the part before the "@" of the first account
 * named by an email address.
 */
public class UserNameHelper {

    /**
     * Returns null when no account is named by an email address.
     */
    public static String getUsername(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (account.name.contains("@")) {
                // split keeps only the part before the first "@", so a name that starts with "@"
                // gives an empty string rather than null.
                return account.name.split("@")[0];
            }
        }
        return null;
    }
}
