/*
 * Stand-in for a signed-in Google account (play-services-auth GoogleSignInAccount), see GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String mAccountName;
    private final boolean mEmailGranted;

    GoogleSignInAccount(String accountName, boolean emailGranted) {
        mAccountName = accountName;
        mEmailGranted = emailGranted;
    }

    /** The email address, if the sign-in asked for it (GoogleSignInOptions.Builder.requestEmail). */
    public String getEmail() {
        return mEmailGranted ? mAccountName : null;
    }

    public Account getAccount() {
        return new Account(mAccountName, "com.google");
    }
}
