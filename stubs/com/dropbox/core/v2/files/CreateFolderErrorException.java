// Stand-in for the Dropbox SDK's CreateFolderErrorException: createFolder's failure, with the error
// in errorValue (a path conflict when the folder or a file is already there).
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class CreateFolderErrorException extends DbxException {
	public final CreateFolderError errorValue;

	public CreateFolderErrorException(String path, CreateFolderError errorValue) {
		super("Exception in 2/files/create_folder: path/" + errorValue.getPathValue() + " (" + path + ")");
		this.errorValue = errorValue;
	}
}
