// Stand-in for the Dropbox SDK's ListFolderResult: all entries of a folder of the account at once.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
	private final List<Metadata> entries;

	public ListFolderResult(List<Metadata> entries) {
		this.entries = entries;
	}

	public List<Metadata> getEntries() {
		return entries;
	}
}
