// Stand-in for the Dropbox SDK's CreateFolderError: a folder could not be made at the path, for the
// reason its WriteError gives.
package com.dropbox.core.v2.files;

public class CreateFolderError {
	private final WriteError pathValue;

	public CreateFolderError(WriteError pathValue) {
		this.pathValue = pathValue;
	}

	public boolean isPath() {
		return pathValue != null;
	}

	public WriteError getPathValue() {
		return pathValue;
	}
}
