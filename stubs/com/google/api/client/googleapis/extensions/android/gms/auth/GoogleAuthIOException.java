/*
 * Stand-in for the exception of google-api-client-android that wraps a failed Google sign-in token
 * request (com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException).
 * The credential stand-in (GoogleAccountCredential) throws it when no account is selected.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class GoogleAuthIOException extends IOException {
    public GoogleAuthIOException(String message) {
        super(message);
    }
}
