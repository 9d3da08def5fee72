// Stand-in for the Dropbox SDK's InvalidAccessTokenException: a call made with no token or with a
// revoked one fails with it (Sync recognises it by its name).
package com.dropbox.core;

public class InvalidAccessTokenException extends DbxException {
	public InvalidAccessTokenException(String message) {
		super(message);
	}
}
