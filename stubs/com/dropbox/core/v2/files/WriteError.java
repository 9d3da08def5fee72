// Stand-in for the Dropbox SDK's WriteError: the reason a write to a path failed ("conflict" when
// something already exists there).
package com.dropbox.core.v2.files;

public class WriteError {
	private final String tag;

	public WriteError(String tag) {
		this.tag = tag;
	}

	public boolean isConflict() {
		return tag.equals("conflict");
	}

	@Override
	public String toString() {
		return tag;
	}
}
