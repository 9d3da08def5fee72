// Stand-in for the Dropbox SDK's Android sign-in (com.dropbox.core.android.Auth): no browser and no
// Dropbox login. startOAuth2PKCE records a finished sign-in at once (a new refresh token and a first
// access token), and getDbxCredential hands that credential out until the next sign-in; null before
// any sign-in.
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.UUID;

public class Auth {
	private static volatile DbxCredential sCredential = null;

	public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config) {
		DbxCredential credential = new DbxCredential(null, 0L, UUID.randomUUID().toString(), appKey);
		try {
			credential.refresh(config);
			sCredential = credential;
		} catch (DbxException e) {
			// the sign-in did not finish; getDbxCredential keeps its last answer
		}
	}

	public static DbxCredential getDbxCredential() {
		return sCredential;
	}
}
