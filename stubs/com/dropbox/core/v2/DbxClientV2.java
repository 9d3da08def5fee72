// Stand-in for the Dropbox SDK's client (com.dropbox.core.v2.DbxClientV2): files() works on a folder
// of this machine that plays the Dropbox account (see DbxUserFilesRequests), auth() revokes the
// token. Any token is accepted until it is revoked in this process; a missing token is refused.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DbxClientV2 {
	private static final Set<String> revokedTokens = Collections.synchronizedSet(new HashSet<String>());

	private final DbxRequestConfig config;
	private final String accessToken;

	public DbxClientV2(DbxRequestConfig config, String accessToken) {
		this.config = config;
		this.accessToken = accessToken;
	}

	public DbxUserFilesRequests files() {
		return new DbxUserFilesRequests(accessToken);
	}

	public DbxUserAuthRequests auth() {
		return new DbxUserAuthRequests(accessToken);
	}

	static void checkToken(String token) throws InvalidAccessTokenException {
		if (token == null || revokedTokens.contains(token)) {
			throw new InvalidAccessTokenException("invalid_access_token");
		}
	}

	static void revoke(String token) {
		revokedTokens.add(token);
	}
}
