// Stand-in for the Dropbox SDK's NetworkIOException: the stand-in throws it when reading or writing
// the folder that plays the Dropbox account fails, as a broken connection does with Dropbox.
package com.dropbox.core;

import java.io.IOException;

public class NetworkIOException extends DbxException {
	public NetworkIOException(IOException cause) {
		super(cause.toString(), cause);
	}
}
