// Stand-in for the Dropbox SDK's upload builder (client.files().uploadBuilder(path)): withMode takes
// the write mode, uploadAndFinish stores the stream's contents in the account folder.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {
	private final DbxUserFilesRequests files;
	private final String path;

	UploadBuilder(DbxUserFilesRequests files, String path) {
		this.files = files;
		this.path = path;
	}

	/** OVERWRITE is the only mode there is, and the one every upload follows. */
	public UploadBuilder withMode(WriteMode mode) {
		return this;
	}

	public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
		return files.upload(path, in);
	}
}
