/*
 * Stand-in for Google sign-in (play-services-auth, com.google.android.gms.auth.api.signin.GoogleSignIn)
 * as this app calls it; Google's account service cannot be had here. The sign-in intent of
 * GoogleSignInClient names the account to sign in with (AccountManager.KEY_ACCOUNT_NAME); the
 * sign-in screen (a test, or whoever runs the app) returns it as the result Intent, and
 * getSignedInAccountFromIntent turns that Intent into the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL_REQUESTED = "email_requested";
    static final String EXTRA_SCOPES = "scopes";

    // the account signed in last; GoogleSignInClient.signOut() forgets it
    static GoogleSignInAccount sLastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Succeeds with the account the result Intent names, fails with SIGN_IN_REQUIRED without one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null || accountName.isEmpty())
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        sLastAccount = new GoogleSignInAccount(accountName, data.getBooleanExtra(EXTRA_EMAIL_REQUESTED, false));
        return Tasks.forResult(sLastAccount);
    }
}
