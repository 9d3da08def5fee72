/*
 * Tests backup to Google Drive and restore from it, using a LocalDriveServer that serves a
 * temporary "drive" folder; the app finds it through the carcosts.drive.url system property. Each
 * test starts the app, chooses a storage folder, then signs in on GdriveBackup. It waits until the
 * backup shows up as files under CarCosts_ folders, and then checks what a restore does. The
 * helpers open, signIn and restore drive the screens in that order, and await polls for work that
 * finishes in the background. setUp and tearDown create and remove the server and property for
 * each test, so no test sees another's backups.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import localdrive.LocalDriveServer;

/** Job 21: back up the database and photos to Google Drive and restore them. */
@RunWith(RobolectricTestRunner.class)
public class GdriveBackupTest {
	/**
	 * Gives each test fresh "drive" and "storage" folders, which are deleted after the test, so
	 * backup folders from earlier tests never count.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private LocalDriveServer server;
	private File drive;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		drive = tmp.newFolder("drive");
		// Port 0 lets the server pick a free port, and getRootUrl then reports the address it
		// really uses.
		server = LocalDriveServer.start(0, drive);
		System.setProperty("carcosts.drive.url", server.getRootUrl());
	}

	@After
	public void tearDown() {
		// Stops the server and clears the property so later test classes do not reach a stopped
		// server through a stale URL.
		server.stop();
		System.clearProperty("carcosts.drive.url");
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, and calls AppFlow.idle
	 * after each sleep. The final assertTrue fails the test if the condition never became true.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		// The condition is checked before the first sleep, so a condition that already holds costs
		// no waiting.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppFlow.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A file in the first backup folder on Drive (CarCosts_<ms>). */
	private File backup(String path) {
		// The names are CarCosts_ followed by a millisecond count, so a plain string sort puts the
		// oldest first when the counts have equal length; for example, CarCosts_1700000000000
		// sorts before CarCosts_1700000000002.
		String[] roots = drive.list((d, n) -> n.startsWith("CarCosts_"));
		java.util.Arrays.sort(roots);
		// With no backup folder yet, the result points at drive/none, which does not exist:
		// exists() is false and length() is 0, so an await on it keeps waiting.
		return new File(drive, roots.length == 0 ? "none" : roots[0] + "/" + path);
	}

	/** A value from the database backed up on Drive, null while it cannot be read. */
	private String onDrive(String sql) {
		// Opens the file read-only so the check cannot change the backup. A missing, half-written
		// or non-database file throws a RuntimeException, and that becomes null.
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(backup("db/gdrive.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery(sql, null)) {
			// Returns the first column of the first row, or null when the query finds no row.
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Administration, backup group, Google Drive. */
	private static GdriveBackup open(HostActivity host) throws Exception {
		// Opens the administration screen from the host's menu. AppFlow.next returns the activity
		// this started.
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		Verwaltung v = AppFlow.next(host);
		((View) v.findViewById(0).getParent()).performClick(); // the backup group's header
		// Clicks the entry with view id 2 after the group header has been clicked. The activity it
		// starts is returned as GdriveBackup through AppFlow.next's generic type.
		v.findViewById(2).performClick();
		return AppFlow.next(v);
	}

	private static GdriveBackup signIn(HostActivity host) throws Exception {
		GdriveBackup g = open(host);
		g.findViewById(R.id.gdrive_signin_btn).performClick();
		// Reads the intent that the sign-in button started for a result, without removing it, and
		// hands that same intent back as the result data.
		Intent signIn = shadowOf(g).peekNextStartedActivityForResult().intent;
		AppFlow.result(g, Activity.RESULT_OK, signIn); // Google's sign-in screen answers with the account
		return g;
	}

	/** Restore, then "yes" in the confirmation; returns the message shown at the end. */
	private static String restore(GdriveBackup g) throws Exception {
		g.findViewById(R.id.gdrive_restore_btn).performClick();
		// Restore may open its dialog only after background work, so the test waits until a dialog
		// is actually showing.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dialog with a negative button is taken as the confirmation and answered "yes". A
		// dialog with one button is already the final message and is left as it is.
		if (confirm.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		// Reads the message of the newest alert dialog, which is either the completion text or an
		// error.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInBackUpAndRestore() throws Exception {
		File storage = tmp.newFolder("storage");
		HostActivity host = AppFlow.start();
		SyncPrefsTest.chooseFolder(host, storage);
		long e = SyncPrefsTest.note("kept on Drive");
		SyncPrefsTest.photo(e, "IMG_1.jpg", storage);

		GdriveBackup g = signIn(host);
		// Waits for both the photo and a non-empty database file, so the backup made at sign-in
		// holds both.
		await(() -> backup("photos/IMG_1.jpg").exists() && backup("db/gdrive.db").length() > 0);

		// Removes the note row and its photo locally, so only the restore can bring them back.
		DBZugriff.deleteDS(RuntimeEnvironment.getApplication(), "verlauf", "_id=" + e);
		File photo = new File(storage, "Docs/carcosts/photos/IMG_1.jpg");
		assertTrue(photo.delete());

		assertEquals(g.getString(R.string.admin_msg_restore_complete), restore(g));
		// The photo may arrive after the completion message, so the test waits for it separately.
		await(photo::exists);
		AppFlow.db().close(); // the restore replaced the database file
		assertEquals("kept on Drive", AppFlow.value("select notiz_titel from verlauf where _id=?", "" + e));
		// The restored file must hold exactly the bytes of "IMG_1.jpg", so an empty or truncated
		// copy fails.
		assertArrayEquals("IMG_1.jpg".getBytes(), Files.readAllBytes(photo.toPath()));
	}

	/** A change after sign-in is backed up; a new install restores that backup from the list of other folders. */
	@Test
	public void newInstallRestoresAnotherBackupFolder() throws Exception {
		File storage = tmp.newFolder("storage");
		HostActivity host = AppFlow.start();
		SyncPrefsTest.chooseFolder(host, storage);
		// The screen is closed right after sign-in, so the later backup of the new note can only
		// come from the automatic backup.
		signIn(host).finish();
		await(() -> backup("db/gdrive.db").length() > 0);
		long e = SyncPrefsTest.note("old phone");
		SyncPrefsTest.photo(e, "IMG_1.jpg", storage); // saving the photo runs the automatic backup
		// Waits until the backed-up database really contains the note, not just until some
		// database file exists.
		await(() -> backup("photos/IMG_1.jpg").exists() && "old phone".equals(onDrive("select notiz_titel from verlauf where _id=" + e)));

		// Clearing the preferences, deleting the local database and resetting AppFlow act like a
		// new install. The drive folder with the old backup is kept.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		RuntimeEnvironment.getApplication().deleteDatabase("carcosts.db");
		AppFlow.reset();
		Thread.sleep(2); // the new backup folder gets a name of its own
		host = AppFlow.start();
		File storage2 = tmp.newFolder("storage2");
		SyncPrefsTest.chooseFolder(host, storage2);
		signIn(host).finish();
		// The second install writes a backup folder of its own, so two CarCosts_ folders must
		// exist.
		await(() -> drive.list((d, n) -> n.startsWith("CarCosts_")).length == 2);
		assertNull(AppFlow.value("select _id from verlauf where notiz_titel='old phone'"));

		GdriveBackup g = open(host);
		// The restore choices appear only when the radio group is visible, so the test waits for
		// it before choosing the other-folder option.
		await(() -> g.findViewById(R.id.gdrive_restore_rg).getVisibility() == View.VISIBLE);
		((RadioButton) g.findViewById(R.id.gdrive_restore_other_rb)).setChecked(true);
		Spinner folders = g.findViewById(R.id.gdrive_backup_folder_sp);
		// Only one folder is listed, the old install's folder and not this install's own.
		// backup("") names the oldest folder, and its name starts the spinner text.
		assertEquals(1, folders.getCount());
		assertTrue(folders.getSelectedItem().toString().startsWith(backup("").getName()));
		assertEquals(g.getString(R.string.admin_msg_restore_complete), restore(g));
		File photo = new File(storage2, "Docs/carcosts/photos/IMG_1.jpg");
		await(photo::exists);
		AppFlow.db().close();
		// The restored row keeps the _id it had on the old install.
		assertEquals("" + e, AppFlow.value("select _id from verlauf where notiz_titel='old phone'"));
	}

	@Test
	public void backupThatIsNoDatabaseIsRefused() throws Exception {
		HostActivity host = AppFlow.start();
		SyncPrefsTest.chooseFolder(host, tmp.newFolder("storage"));
		GdriveBackup g = signIn(host);
		await(() -> backup("db/gdrive.db").length() > 0);
		// Overwrites the backed-up database with plain text, so restore finds a file that is not a
		// database.
		Files.write(backup("db/gdrive.db").toPath(), "not a database".getBytes());
		// A note added after the backup; it must survive the refused restore.
		long e = SyncPrefsTest.note("local");

		assertEquals(g.getString(R.string.admin_msg_file_nodb), restore(g));
		assertEquals("" + e, AppFlow.value("select _id from verlauf where notiz_titel='local'"));
	}
}
