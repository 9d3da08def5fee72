// Stand-in for the Dropbox SDK's downloader (the result of client.files().download(path, rev)): it
// holds the file's contents as read from the account folder and writes them to the caller's stream.
package com.dropbox.core.v2;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.IOException;
import java.io.OutputStream;

public class DbxDownloader {
	private final FileMetadata metadata;
	private final byte[] content;

	DbxDownloader(FileMetadata metadata, byte[] content) {
		this.metadata = metadata;
		this.content = content;
	}

	public FileMetadata download(OutputStream out) throws IOException {
		out.write(content);
		out.flush();
		return metadata;
	}
}
