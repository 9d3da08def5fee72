// Stand-in for the Dropbox SDK's base exception (com.dropbox.core.DbxException): every failure of
// the Dropbox stand-in in stubs/ is one of these or a subclass.
package com.dropbox.core;

public class DbxException extends Exception {
	public DbxException(String message) {
		super(message);
	}

	public DbxException(String message, Throwable cause) {
		super(message, cause);
	}
}
