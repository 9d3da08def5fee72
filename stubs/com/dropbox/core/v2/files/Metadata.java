// Stand-in for the Dropbox SDK's Metadata: an entry of the account folder by name; folders are plain
// Metadata, files are FileMetadata.
package com.dropbox.core.v2.files;

public class Metadata {
	private final String name;

	public Metadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
