// Stand-in for the Dropbox SDK's FileMetadata: a file's name, size in bytes and rev; the stand-in's
// rev is taken from the file's contents, so it changes whenever they do.
package com.dropbox.core.v2.files;

public class FileMetadata extends Metadata {
	private final long size;
	private final String rev;

	public FileMetadata(String name, long size, String rev) {
		super(name);
		this.size = size;
		this.rev = rev;
	}

	public long getSize() {
		return size;
	}

	public String getRev() {
		return rev;
	}
}
