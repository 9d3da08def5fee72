// Stand-in for the Dropbox SDK's DbxRequestConfig: only the client name given to newBuilder is kept;
// the Dropbox stand-in needs no other request settings.
package com.dropbox.core;

public class DbxRequestConfig {
	private final String clientIdentifier;

	private DbxRequestConfig(String clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public static Builder newBuilder(String clientIdentifier) {
		return new Builder(clientIdentifier);
	}

	public static class Builder {
		private final String clientIdentifier;

		private Builder(String clientIdentifier) {
			this.clientIdentifier = clientIdentifier;
		}

		public DbxRequestConfig build() {
			return new DbxRequestConfig(clientIdentifier);
		}
	}
}
