/*
 * Stand-in for the Google account credential of google-api-client-android
 * (com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential), which
 * gets OAuth 2.0 tokens from Google Play services; those cannot be had here. It signs each request
 * with a Bearer token of its own making from the selected account and the scopes, which the local
 * Drive stand-in (localdrive.LocalDriveServer) accepts. Without a selected account no request is made.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final String mScope;
    private String mAccountName;

    private GoogleAccountCredential(String scope) {
        mScope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential("oauth2: " + String.join(" ", scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        mAccountName = account == null ? null : account.name;
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        mAccountName = accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        if (mAccountName == null || mAccountName.isEmpty())
            throw new GoogleAuthIOException("No account selected: the name must not be empty");
        String token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((mAccountName + "\n" + mScope).getBytes(StandardCharsets.UTF_8));
        request.getHeaders().setAuthorization("Bearer " + token);
    }
}
