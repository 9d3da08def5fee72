package com.garbenia.carcosts.gui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.gui.admin.TreeFolderProvider;
import com.garbenia.carcosts.gui.verlauf.EditContainerActivity;
import com.garbenia.carcosts.gui.verlauf.TankenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Job 5: photos and PDFs attached to an entry through the editor's thumbnails and FotoView. */
@RunWith(RobolectricTestRunner.class)
public class FotoViewTest {
	/** The folder the user picks for the app's files (SAF tree). */
	private static File basis;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the folder chosen in the settings for photos and backups
		basis = Files.createTempDirectory("saf").toFile();
		Helper.savePref("saf_dir", TreeFolderProvider.pick(basis, "root").getData().toString());
	}

	@Test
	public void attachmentsAddedRenamedAndRemoved() throws Exception {
		HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_add_zahlung);
		EditContainerActivity e = AppFlow.next(host);
		e.findViewById(999).performClick();
		FotoView fv = AppFlow.next(e);
		File bild = new File(basis, "bild.png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(bild)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}

		// gallery (photo picker), camera and document picker, each answered with a file
		knopf(fv, R.string.fotoView_selectPhotoBtn);
		AppFlow.result(fv, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bild)));
		titel("Beleg");
		knopf(fv, R.string.fotoView_takePhotoBtn);
		File kamera = AppFlow.camera(fv);
		titel("");
		File pdf = new File(basis, "rechnung.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		knopf(fv, R.string.fotoView_selectPdfBtn);
		AppFlow.result(fv, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		titel("");
		assertEquals("3", AppFlow.value("select count(*) from fotos where entry_id=0 and entry_type='verlauf'"));
		assertEquals(3, new File(basis, "root/carcosts/photos").list().length);
		assertFalse(kamera.exists());
		assertEquals("Beleg", AppFlow.value("select title from fotos where file_name like 'IMG%' order by _id limit 1"));

		// touch and hold a thumbnail: rename the first, remove the last
		menue(fv, 1, 1);
		titel("Quittung");
		assertEquals("Quittung", AppFlow.value("select title from fotos order by _id limit 1"));
		String pdfName = AppFlow.value("select file_name from fotos where file_name like 'PDF%'");
		menue(fv, 3, 2);
		assertEquals("0", AppFlow.value("select count(*) from fotos where file_name=?", pdfName));
		assertFalse(new File(basis, "root/carcosts/photos/" + pdfName).exists());

		// closed and the entry saved: the photos belong to it
		knopf(fv, R.string.fotoView_closeBtn);
		AppFlow.deliver(e, fv);
		((EditText) e.findViewById(R.id.PostenEdtKosten)).setText("10");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals("2", AppFlow.value("select count(*) from fotos f join verlauf v on v._id=f.entry_id where v.kosten=10"));
	}

	/** A camera photo that cannot be copied into the chosen folder stays in the app's folder. */
	@Test
	public void cameraPhotoKeptWhenTheFolderRefusesIt() throws Exception {
		File blocked = new File(basis, "root/carcosts/photos");
		blocked.getParentFile().mkdirs();
		Files.write(blocked.toPath(), new byte[0]); // a file where the photo folder should be
		HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_add_zahlung);
		EditContainerActivity e = AppFlow.next(host);
		e.findViewById(999).performClick();
		FotoView fv = AppFlow.next(e);
		knopf(fv, R.string.fotoView_takePhotoBtn);
		File kamera = AppFlow.camera(fv);
		titel("");
		assertEquals("1", AppFlow.value("select count(*) from fotos where file_name=?", kamera.getName()));
		assertTrue(kamera.exists());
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
