package com.garbenia.carcosts.gui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.gui.verlauf.EditContainerActivity;
import com.garbenia.carcosts.gui.verlauf.TankenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Job 5: photos and PDFs attached to an entry through the editor's thumbnails and FotoView. */
@RunWith(RobolectricTestRunner.class)
public class FotoViewTest {
	/** The folder the user picks for the app's files (SAF tree): a directory of this test behind a documents provider. */
	public static class Ordner extends ContentProvider {
		static final String AUTH = "test.documents";
		static File basis;

		static Uri install() throws Exception {
			basis = Files.createTempDirectory("saf").toFile();
			new File(basis, "root").mkdir();
			Robolectric.setupContentProvider(Ordner.class, AUTH);
			return DocumentsContract.buildTreeDocumentUri(AUTH, "root");
		}

		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			String id = DocumentsContract.getDocumentId(uri);
			MatrixCursor c = new MatrixCursor(p != null ? p : new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
			String[] namen = uri.getPath().endsWith("/children") ? new File(basis, id).list() : new String[] {null};
			for (int i = 0; namen != null && i < namen.length; i++) {
				String d = namen[i] == null ? id : id + "/" + namen[i];
				File f = new File(basis, d);
				if (!f.exists())
					continue;
				streams(uri, d);
				MatrixCursor.RowBuilder r = c.newRow();
				r.add(Document.COLUMN_DOCUMENT_ID, d);
				r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
				r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpg");
				r.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE);
				r.add(Document.COLUMN_SIZE, f.length());
			}
			return c;
		}

		@Override public Bundle call(String method, String arg, Bundle in) {
			Uri uri = in.getParcelable("uri");
			File f = new File(basis, DocumentsContract.getDocumentId(uri));
			Bundle out = new Bundle();
			if (method.equals("android:deleteDocument"))
				f.delete();
			else if (method.equals("android:createDocument")) {
				String name = in.getString(Document.COLUMN_DISPLAY_NAME);
				try {
					if (Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? new File(f, name).mkdir() : new File(f, name).createNewFile())
						out.putParcelable("uri", streams(uri, DocumentsContract.getDocumentId(uri) + "/" + name));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return out;
		}

		/** A document's file opened through the resolver's stream registry (file descriptors need JDK module access here). */
		Uri streams(Uri tree, String id) {
			Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, id);
			File f = new File(basis, id);
			ShadowContentResolver r = shadowOf(getContext().getContentResolver());
			r.registerInputStreamSupplier(doc, () -> { try { return new FileInputStream(f); } catch (IOException e) { return null; } });
			r.registerOutputStreamSupplier(doc, () -> { try { return new FileOutputStream(f); } catch (IOException e) { return null; } });
			return doc;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the folder chosen in the settings for photos and backups
		Helper.savePref("saf_dir", Ordner.install().toString());
	}

	@Test
	public void attachmentsAddedRenamedAndRemoved() throws Exception {
		HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_add_zahlung);
		EditContainerActivity e = AppFlow.next(host);
		e.findViewById(999).performClick();
		FotoView fv = AppFlow.next(e);
		File bild = new File(Ordner.basis, "bild.png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(bild)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}

		// gallery (photo picker), camera and document picker, each answered with a file
		knopf(fv, R.string.fotoView_selectPhotoBtn);
		AppFlow.result(fv, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bild)));
		titel("Beleg");
		knopf(fv, R.string.fotoView_takePhotoBtn);
		Uri ziel = shadowOf(fv).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File kamera = new File(fv.getExternalFilesDir(null), ziel.getLastPathSegment());
		Files.copy(bild.toPath(), kamera.toPath(), StandardCopyOption.REPLACE_EXISTING);
		AppFlow.result(fv, Activity.RESULT_OK, null);
		titel("");
		File pdf = new File(Ordner.basis, "rechnung.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		knopf(fv, R.string.fotoView_selectPdfBtn);
		AppFlow.result(fv, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		titel("");
		assertEquals("3", AppFlow.value("select count(*) from fotos where entry_id=0 and entry_type='verlauf'"));
		assertEquals(3, new File(Ordner.basis, "root/carcosts/photos").list().length);
		assertFalse(kamera.exists());
		assertEquals("Beleg", AppFlow.value("select title from fotos where file_name like 'IMG%' order by _id limit 1"));

		// touch and hold a thumbnail: rename the first, remove the last
		menue(fv, 1, 1);
		titel("Quittung");
		assertEquals("Quittung", AppFlow.value("select title from fotos order by _id limit 1"));
		String pdfName = AppFlow.value("select file_name from fotos where file_name like 'PDF%'");
		menue(fv, 3, 2);
		assertEquals("0", AppFlow.value("select count(*) from fotos where file_name=?", pdfName));
		assertFalse(new File(Ordner.basis, "root/carcosts/photos/" + pdfName).exists());

		// closed and the entry saved: the photos belong to it
		knopf(fv, R.string.fotoView_closeBtn);
		AppFlow.deliver(e, fv);
		((EditText) e.findViewById(R.id.PostenEdtKosten)).setText("10");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals("2", AppFlow.value("select count(*) from fotos f join verlauf v on v._id=f.entry_id where v.kosten=10"));
	}

	private static void knopf(Activity a, int text) {
		TankenTest.find(a.getWindow().getDecorView(), Button.class, a.getString(text)).performClick();
		AppFlow.idle();
	}

	/** Answers the title dialog that follows each added attachment. */
	private static void titel(String t) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TankenTest.find(d.getWindow().getDecorView(), EditText.class, null).setText(t);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}

	/** Touch and hold thumbnail n, then pick an item of its menu. */
	private static void menue(FotoView fv, int n, int item) {
		fv.findViewById(n).performLongClick();
		AppFlow.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		AppFlow.idle();
	}
}
