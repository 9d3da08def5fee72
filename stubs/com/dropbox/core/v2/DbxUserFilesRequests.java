// Stand-in for the Dropbox SDK's file requests (client.files()). A folder of this machine plays the
// Dropbox account: the system property carcosts.dropbox.dir names it, by default
// <java.io.tmpdir>/carcosts-dropbox. The Dropbox path "/a/b" is the file a/b below that folder, so
// copies of the app that use the same folder share one account. A file's rev is taken from its
// contents. An unknown path fails with a DbxException whose text holds "path/not_found"; I/O
// failures on the folder are NetworkIOExceptions.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbxUserFilesRequests {
	/** An upload is written to a file with this prefix beside the target, then moved over it. */
	private static final String UPLOAD_PREFIX = ".upload-";

	private final String accessToken;

	DbxUserFilesRequests(String accessToken) {
		this.accessToken = accessToken;
	}

	private File file(String path) throws DbxException {
		DbxClientV2.checkToken(accessToken);
		File account = new File(System.getProperty("carcosts.dropbox.dir",
				new File(System.getProperty("java.io.tmpdir"), "carcosts-dropbox").getPath()));
		account.mkdirs();
		return new File(account, path);
	}

	private static DbxException pathError(String route, String error, String path) {
		return new DbxException("Exception in 2/files/" + route + ": path/" + error + " (" + path + ")");
	}

	private static byte[] read(File f, String route, String path) throws DbxException {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (NoSuchFileException e) {
			throw pathError(route, "not_found", path);
		} catch (IOException e) {
			throw new NetworkIOException(e);
		}
	}

	private static FileMetadata fileMetadata(String name, byte[] content) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(content);
			String rev = String.format("%064x", new BigInteger(1, hash)).substring(0, 16);
			return new FileMetadata(name, content.length, rev);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public Metadata getMetadata(String path) throws DbxException {
		File f = file(path);
		if (f.isDirectory()) {
			return new Metadata(f.getName());
		}
		return fileMetadata(f.getName(), read(f, "get_metadata", path));
	}

	/** rev is not used: the folder keeps only the latest version (the app passes null). */
	public DbxDownloader download(String path, String rev) throws DbxException {
		File f = file(path);
		if (f.isDirectory()) {
			throw pathError("download", "not_file", path);
		}
		byte[] content = read(f, "download", path);
		return new DbxDownloader(fileMetadata(f.getName(), content), content);
	}

	public UploadBuilder uploadBuilder(String path) {
		return new UploadBuilder(this, path);
	}

	/**
	 * Replaces the file with what in holds (OVERWRITE, the only write mode the app uses); missing
	 * folders on the way are created. A failure leaves the old file as it was.
	 */
	FileMetadata upload(String path, InputStream in) throws DbxException, IOException {
		File f = file(path);
		byte[] content = in.readAllBytes();
		File dir = f.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw pathError("upload", "conflict", path);
		}
		File tmp = null;
		try {
			tmp = File.createTempFile(UPLOAD_PREFIX, ".tmp", dir);
			Files.write(tmp.toPath(), content);
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new NetworkIOException(e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
		return fileMetadata(f.getName(), content);
	}

	public Metadata createFolder(String path) throws DbxException {
		File f = file(path);
		if (f.exists()) {
			throw new CreateFolderErrorException(path, new CreateFolderError(new WriteError("conflict")));
		}
		if (!f.mkdirs()) {
			throw new NetworkIOException(new IOException("could not create " + f));
		}
		return new Metadata(f.getName());
	}

	/** All entries at once, sorted by name: files as FileMetadata, folders as plain Metadata. */
	public ListFolderResult listFolder(String path) throws DbxException {
		File f = file(path);
		File[] children = f.listFiles();
		if (children == null) {
			throw pathError("list_folder", f.exists() ? "not_folder" : "not_found", path);
		}
		Arrays.sort(children);
		List<Metadata> entries = new ArrayList<>();
		for (File c : children) {
			if (c.isDirectory()) {
				entries.add(new Metadata(c.getName()));
			} else if (!c.getName().startsWith(UPLOAD_PREFIX)) {
				entries.add(fileMetadata(c.getName(), read(c, "list_folder", path)));
			}
		}
		return new ListFolderResult(entries);
	}
}
