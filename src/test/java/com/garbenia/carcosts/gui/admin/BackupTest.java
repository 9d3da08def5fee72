/*
 * Robolectric tests that drive the admin screens to write a database backup and restore it. A row
 * in tankstellen serves as the marker: setUp inserts 'Saved', each test backs up, changes the row
 * to 'Later', restores, and assertRestored checks that 'Saved' is back. Backups go either through
 * a content Uri handed back the way the system document picker would, or straight into a folder
 * set through the saf_dir preference. The tests also check that files that are not databases are
 * refused, and that autoBackup removes the older dated copies.
 */
package com.garbenia.carcosts.gui.admin;

import static com.garbenia.carcosts.gui.admin.FilePicker.admin;
import static com.garbenia.carcosts.gui.admin.FilePicker.doc;
import static com.garbenia.carcosts.gui.admin.FilePicker.file;
import static com.garbenia.carcosts.gui.admin.FilePicker.message;
import static com.garbenia.carcosts.gui.admin.FilePicker.row;
import static com.garbenia.carcosts.gui.admin.FilePicker.sql;
import static com.garbenia.carcosts.gui.admin.FilePicker.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.DatabaseFileReceiver;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Job 16: local backup and restore (SelectFile, Datei, autoBackup, DatabaseFileReceiver). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * The activity started in setUp; each test uses it for getString and to reach the admin
	 * screen.
	 */
	private HostActivity host;

	/**
	 * JUnit runs this before each test. Storage is reported mounted before the app starts, and
	 * exactly one row named 'Saved' is added to tankstellen, the value assertRestored expects
	 * back.
	 */
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = AppFlow.start();
		// The marker each test overwrites with 'Later' before restoring.
		sql("insert into tankstellen (name) values ('Saved')");
	}

	/** The backup folder chosen in the settings (storage access framework), as a folder of this machine. */
	private File backupFolder() throws Exception {
		File storage = Files.createTempDirectory("storage").toFile();
		// Stores the picked tree Uri as saf_dir, so backups are expected under
		// storage/Documents/carcosts/backup. That folder is created here so a test can list it or
		// seed files into it before the app has written anything.
		Helper.savePref("saf_dir", TreeFolderProvider.pick(storage, "Documents").getData().toString());
		File dir = new File(storage, "Documents/carcosts/backup");
		dir.mkdirs();
		return dir;
	}

	/**
	 * group_concat over all rows must give exactly 'Saved', so a leftover 'Later' row or an extra
	 * row makes this fail.
	 */
	private void assertRestored() {
		assertEquals(host.getString(R.string.admin_msg_restore_complete), message());
		assertEquals("Saved", AppFlow.value("select group_concat(name) from tankstellen"));
	}

	@Test
	public void backupThroughCreateDocumentAndRestoreThroughOpenDocument() throws Exception {
		Verwaltung v = admin(host);
		// No backup folder is set in this test, so saving does not write a file itself. It starts
		// ACTION_CREATE_DOCUMENT titled with the entered name plus .db, here mine.db.
		SelectFile save = row(v, R.string.admin_backup);
		((EditText) save.findViewById(R.id.fileNameEdt)).setText("mine");
		AppFlow.menu(save, R.id.menu_verlauf_edit_save);
		Intent create = shadowOf(save).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals("mine.db", create.getStringExtra(Intent.EXTRA_TITLE));
		// The empty file is handed back as the created document. The app writes through its
		// content Uri, and isValidDatabase then reads the file on disk.
		File backup = file("mine.db", "");
		AppFlow.result(save, Activity.RESULT_OK, new Intent().setData(doc(backup)));
		assertEquals(host.getString(R.string.admin_msg_backup), message());
		assertTrue(Datei.isValidDatabase(backup.getPath()));

		// Changing the marker after the backup gives the restore something to undo.
		sql("update tankstellen set name='Later'");
		SelectFile restore = row(v, R.string.admin_restore_manual);
		restore.findViewById(R.id.fileOpenSaveBtn).performClick();
		// A file holding plain text must end with the unknown-error message. The picker is then
		// opened again for the real backup.
		AppFlow.result(restore, Activity.RESULT_OK, new Intent().setData(doc(file("notes.db", "no database"))));
		assertEquals(host.getString(R.string.admin_msg_restore_errorUnknown), message());
		restore.findViewById(R.id.fileOpenSaveBtn).performClick();
		AppFlow.result(restore, Activity.RESULT_OK, new Intent().setData(doc(backup)));
		// A restore asks for confirmation first; yes() presses the positive button.
		yes();
		assertRestored();
	}

	@Test
	public void backupFolderListsTheBackupsRefusesOtherFilesAndRestoresTheChosenOne() throws Exception {
		// With a backup folder set, saving writes mine.db into it directly and shows the backup
		// message without any document dialog.
		File dir = backupFolder();
		Verwaltung v = admin(host);
		SelectFile save = row(v, R.string.admin_backup);
		((EditText) save.findViewById(R.id.fileNameEdt)).setText("mine");
		AppFlow.menu(save, R.id.menu_verlauf_edit_save);
		assertEquals(host.getString(R.string.admin_msg_backup), message());
		File other = new File(dir, "other.db");
		Files.write(other.toPath(), "no database".getBytes());
		// other.db is made one minute newer than mine.db. The list shows it at position 0, and
		// mine.db at 1, which the clicks below rely on.
		other.setLastModified(new File(dir, "mine.db").lastModified() + 60000);
		sql("update tankstellen set name='Later'");

		SelectFile restore = row(v, R.string.admin_restore_manual);
		ListView list = restore.findViewById(R.id.fileLv);
		// Both .db files are listed, named without the extension.
		assertEquals(2, list.getCount());
		assertEquals("other", ((Map<?, ?>) list.getItemAtPosition(0)).get("name"));
		// Tapping the row that is not a database shows the nodb message. Tapping mine.db at
		// position 1 asks to restore instead.
		shadowOf(list).performItemClick(0);
		assertEquals(host.getString(R.string.admin_msg_file_nodb), message());
		shadowOf(list).performItemClick(1);
		yes();
		assertRestored();
	}

	@Test
	public void autoBackupWritesTodaysCopyAndKeepsTheFiveNewest() throws Exception {
		File dir = backupFolder();
		// Seeds ccbk-20200101.db to ccbk-20200106.db with modification times one day apart (day 1
		// is 86400000 ms after the epoch, day 6 the newest). mine.db does not follow the ccbk-
		// pattern.
		for (int day = 1; day <= 6; day++) {
			File old = new File(dir, "ccbk-2020010" + day + ".db");
			old.createNewFile();
			old.setLastModified(day * 86400000L);
		}
		new File(dir, "mine.db").createNewFile();
		// Afterwards five ccbk files must remain: the four newest seeded ones plus today's copy.
		// 20200101 and 20200102 are gone and mine.db is untouched. Sorted by name, today's stamp
		// falls after 20200106 and before mine.db.
		Datei.autoBackup();
		String today = "ccbk-" + Datum.getCurrentBackupDatestamp() + ".db";
		String[] left = dir.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("ccbk-20200103.db", "ccbk-20200104.db", "ccbk-20200105.db", "ccbk-20200106.db", today,
				"mine.db"), Arrays.asList(left));
		// Today's copy must be a real database, not an empty file.
		assertTrue(Datei.isValidDatabase(new File(dir, today).getPath()));
	}

	@Test
	public void sharedDatabaseFileOpensTheRestoreAndOtherFilesAreRefused() throws Exception {
		backupFolder();
		// Called before carcosts.db is copied byte for byte, so the shared copy is expected to
		// hold the 'Saved' row.
		Helper.flushWalInDB();
		File shared = file("shared.db", "");
		Files.copy(host.getDatabasePath("carcosts.db").toPath(), shared.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		sql("update tankstellen set name='Later'");
		// Opening the copy through ACTION_VIEW makes the receiver finish at once and start the
		// restore, which asks to confirm.
		DatabaseFileReceiver receiver = AppFlow.launch(DatabaseFileReceiver.class, new Intent(Intent.ACTION_VIEW, doc(shared)));
		assertTrue(receiver.isFinishing());
		AppFlow.next(receiver);
		yes();
		assertRestored();

		// A text file opened the same way starts no activity and only shows a toast ending with
		// the nodb message.
		receiver = AppFlow.launch(DatabaseFileReceiver.class, new Intent(Intent.ACTION_VIEW, doc(file("text.db", "text"))));
		assertNull(shadowOf(receiver).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(host.getString(R.string.admin_msg_file_nodb)));
	}
}
