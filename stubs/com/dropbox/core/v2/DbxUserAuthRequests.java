// Stand-in for the Dropbox SDK's auth requests (client.auth()): tokenRevoke makes the client's
// token unusable for further calls in this process.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;

public class DbxUserAuthRequests {
	private final String accessToken;

	DbxUserAuthRequests(String accessToken) {
		this.accessToken = accessToken;
	}

	public void tokenRevoke() throws DbxException {
		DbxClientV2.checkToken(accessToken);
		DbxClientV2.revoke(accessToken);
	}
}
