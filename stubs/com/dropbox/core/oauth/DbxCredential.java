// Stand-in for the Dropbox SDK's DbxCredential: access token, expiry (epoch milliseconds), refresh
// token and app key. refresh() plays Dropbox's token service: with a refresh token it hands out a
// new access token that expires after four hours.
package com.dropbox.core.oauth;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import java.util.UUID;

public class DbxCredential {
	private static final long TOKEN_LIFETIME = 4 * 3600 * 1000L;

	private String accessToken;
	private Long expiresAt;
	private final String refreshToken;
	private final String appKey;

	public DbxCredential(String accessToken, Long expiresAt, String refreshToken, String appKey) {
		this.accessToken = accessToken;
		this.expiresAt = expiresAt;
		this.refreshToken = refreshToken;
		this.appKey = appKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Long getExpiresAt() {
		return expiresAt;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void refresh(DbxRequestConfig config) throws DbxException {
		if (refreshToken == null) {
			throw new DbxException("invalid_grant: no refresh token");
		}
		accessToken = UUID.randomUUID().toString();
		expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;
	}
}
