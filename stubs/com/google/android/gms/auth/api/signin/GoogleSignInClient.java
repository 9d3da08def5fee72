/*
 * Stand-in for Google sign-in's client (play-services-auth GoogleSignInClient), see GoogleSignIn:
 * its sign-in intent names the account signed in last, else the account of this machine's user
 * (<user.name>@localhost), with the options asked for; sign-out forgets the account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String accountName = GoogleSignIn.sLastAccount != null
                ? GoogleSignIn.sLastAccount.getAccount().name
                : System.getProperty("user.name") + "@localhost";
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(GoogleSignIn.EXTRA_EMAIL_REQUESTED, mOptions.email);
        String[] scopes = new String[mOptions.scopes.size()];
        for (int i = 0; i < scopes.length; i++)
            scopes[i] = mOptions.scopes.get(i).getScopeUri();
        intent.putExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastAccount = null;
        return Tasks.forResult(null);
    }
}
