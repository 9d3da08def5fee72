/*
 * Serves the external-storage documents authority for tests from a real folder: a document id is
 * "primary:" plus a path below the static base, and query, create and delete act directly on the
 * files there. pick registers the provider and builds the tree URI the folder picker would return.
 * Each row that query returns and each document that call creates gets stream suppliers registered
 * with the shadow content resolver, and only then can the app open that document. Because base is
 * static, changing it moves all later requests to another folder.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test stand-in for the system's storage provider behind the folder picker (ACTION_OPEN_DOCUMENT_TREE):
 * the documents are the files below a folder of this machine, with ids "primary:<path below it>". It answers
 * the document requests DocumentFile makes (query of a document or its children, create, delete) and opens
 * their files.
 */
public class TreeFolderProvider extends ContentProvider {
	/**
	 * The system's own external-storage authority, so tree URIs look like those a real picker
	 * returns.
	 */
	static final String AUTHORITY = "com.android.externalstorage.documents";
	/**
	 * Root that every document id is resolved against; it stays null until pick or a test sets it.
	 */
	static File base;

	/** Serves {@code folder} and returns the picker's answer for its sub-folder {@code name}. */
	public static Intent pick(File folder, String name) {
		base = folder;
		// Creates the sub-folder so that a query on the tree root finds an existing file.
		new File(folder, name).mkdirs();
		Robolectric.buildContentProvider(TreeFolderProvider.class).create(AUTHORITY);
		return new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + name))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * Drops the "primary:" prefix; for example "primary:Docs/carcosts" maps to base/Docs/carcosts.
	 * For a children URI the id is that of the parent folder.
	 */
	private static File file(Uri uri) {
		return new File(base, DocumentsContract.getDocumentId(uri).substring("primary:".length()));
	}

	/** Opens a document's file through the resolver's stream registry (its file descriptors need JDK module access). */
	private void serve(Uri tree, String id, File f) {
		Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, id);
		ShadowContentResolver r = Shadows.shadowOf(getContext().getContentResolver());
		r.registerInputStreamSupplier(doc, () -> {
			// Each open gets a new stream. A missing file throws FileNotFoundException, an
			// IOException, so the supplier returns null.
			try {
				return new FileInputStream(f);
			} catch (IOException e) {
				return null;
			}
		});
		r.registerOutputStreamSupplier(doc, () -> {
			try {
				// Opening for output creates the file or truncates it.
				return new FileOutputStream(f);
			} catch (IOException e) {
				return null;
			}
		});
	}

	private void row(MatrixCursor c, String[] cols, Uri tree, File f) {
		// For base /t/a and the folder /t/a/Docs/carcosts, the relative path is "Docs/carcosts/"
		// because folder URIs end with a slash; the slash is removed, giving
		// "primary:Docs/carcosts".
		String id = "primary:" + base.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
		// Each listed document gets streams, so the app can open anything it found by listing.
		serve(tree, id, f);
		boolean dir = f.isDirectory();
		Object[] r = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			switch (cols[i]) {
				case Document.COLUMN_DOCUMENT_ID: r[i] = id; break;
				case Document.COLUMN_DISPLAY_NAME: r[i] = f.getName(); break;
				// Every file that is not a folder is reported as image/jpg, whatever its name.
				case Document.COLUMN_MIME_TYPE: r[i] = dir ? Document.MIME_TYPE_DIR : "image/jpg"; break;
				case Document.COLUMN_FLAGS: r[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
						| (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0); break;
				case Document.COLUMN_SIZE: r[i] = f.length(); break;
				case Document.COLUMN_LAST_MODIFIED: r[i] = f.lastModified(); break;
				// Any other requested column is null.
				default: r[i] = null;
			}
		}
		c.addRow(r);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Used when the caller asks for no projection.
		String[] cols = projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
				Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
		MatrixCursor c = new MatrixCursor(cols);
		File f = file(uri);
		// A children query lists the folder; listFiles gives null for a non-folder, which yields
		// an empty cursor.
		if (uri.getPath().endsWith("/children")) {
			File[] children = f.listFiles();
			if (children != null)
				for (File child : children) row(c, cols, uri, child);
		} else if (f.exists()) {
			row(c, cols, uri, f);
		}
		return c;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The DocumentsContract calls pass the target document's URI in the extras under "uri".
		Uri uri = extras.getParcelable("uri");
		File f = file(uri);
		Bundle out = new Bundle();
		if (method.equals("android:createDocument")) {
			File n = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
			try {
				// Returns null if the folder or file already exists, or if it cannot be made.
				if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !n.mkdir() : !n.createNewFile())
					return null;
			} catch (IOException e) {
				return null;
			}
			// The new id is the parent's id plus "/" and the name, the same form row builds.
			String id = DocumentsContract.getDocumentId(uri) + "/" + n.getName();
			serve(uri, id, n);
			out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id));
		} else if (method.equals("android:deleteDocument")) {
			// The result of delete is ignored, and an empty bundle is returned either way.
			f.delete();
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// Gives the same MIME type as the rows from query.
		return file(uri).isDirectory() ? Document.MIME_TYPE_DIR : "image/jpg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
