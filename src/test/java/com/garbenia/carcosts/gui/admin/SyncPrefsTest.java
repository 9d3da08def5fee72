/*
 * Runs two data sets of the app through one sync folder, taken from the carcosts.dropbox.dir
 * property, and checks how they merge; dropbox.db in that folder is read as the remote copy. Each
 * test connects on the sync screen and picks a mode, then syncs. swap copies the current database
 * file aside and restarts the app on another database and photo folder, so one process plays both
 * devices in turn. waitSync polls MyApp.syncRunning while draining the main looper, then closes
 * the test's own handle so later queries reopen the file a sync may have replaced.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Job 20: two copies of the app merge their data through the Dropbox folder. */
@RunWith(RobolectricTestRunner.class)
public class SyncPrefsTest {
	/**
	 * Each test gets fresh folders for the remote copy, both photo storages and the saved database
	 * files, and they are removed afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File dropbox;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		app = RuntimeEnvironment.getApplication();
		dropbox = tmp.newFolder("dropbox");
		// Pointing the property at this test's own folder keeps remote data from one test out of
		// the next; the last test later points it at a plain file to make the connection fail.
		System.setProperty("carcosts.dropbox.dir", dropbox.getPath());
	}

	/** Picks the data folder in the settings (sdk 35 keeps photos there). */
	static void chooseFolder(HostActivity host, File storage) throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_prefs);
		Einstellungen e = AppFlow.next(host);
		Preference p = e.findPreference("saf_dir");
		// Calls the click listener directly instead of clicking through the preference list.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// Takes the picker's intent off the queue of started activities; the picker itself never
		// runs.
		Shadows.shadowOf(e).getNextStartedActivity(); // the system's folder picker
		// pick serves storage and answers with the tree URI of its Docs sub-folder, handed back as
		// a RESULT_OK result.
		AppFlow.result(e, Activity.RESULT_OK, TreeFolderProvider.pick(storage, "Docs"));
		e.finish();
	}

	static long note(String title) {
		// Builds a history row for car 1 with title and note text both set to title. The time is
		// kept in milliseconds (tsm) and in Datum's int form (ts), and the id saveDS returns is
		// passed back.
		VerlaufTbl v = new VerlaufTbl();
		v.kat = -2;
		v.car = 1;
		v.tsm = System.currentTimeMillis();
		v.ts = Datum.getIntTimestamp(new Date(v.tsm));
		v.notiz_titel = v.notiz = title;
		return v.saveDS(RuntimeEnvironment.getApplication(), 0);
	}

	/** A photo file in the data folder, attached to the entry. */
	static void photo(long entry, String name, File storage) throws Exception {
		// The file goes under Docs/carcosts/photos of the picked tree. Its content is its own
		// name, so a synced copy can be compared byte for byte.
		File f = new File(storage, "Docs/carcosts/photos/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), name.getBytes());
		FotoTbl t = new FotoTbl();
		t.entryType = "verlauf";
		// The cast keeps only the low 32 bits, so ids must fit an int.
		t.entryId = (int) entry;
		t.fileName = name;
		t.save();
	}

	private static void waitSync() throws Exception {
		// Waits at most 400 rounds of 50 ms, about 20 seconds, and lets queued main-looper work
		// run between rounds.
		for (int i = 0; i < 400 && MyApp.syncRunning; i++) {
			Thread.sleep(50);
			AppFlow.idle();
		}
		// Fails the test if the sync is still flagged as running after the limit.
		assertFalse(MyApp.syncRunning);
		AppFlow.db().close(); // a sync may have replaced the database file
	}

	/** Connects on the sync screen (reached from the history's menu) and picks a sync mode. */
	private static SyncPrefs connect(HostActivity host, int mode) throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_sync);
		SyncPrefs sp = AppFlow.next(host);
		// The connection is checked after the resume below, not right after this click.
		sp.findViewById(R.id.syncDbConnectBtn).performClick();
		AppFlow.pauseResume(sp); // back from the Dropbox sign-in
		// The connection counts as made only if the status view shows exactly the
		// sync_dropboxConnStatus text.
		assertEquals(sp.getString(R.string.sync_dropboxConnStatus), ((TextView) sp.findViewById(R.id.syncDropboxStatusTv)).getText().toString());
		((Spinner) sp.findViewById(R.id.syncModeSp)).setSelection(mode);
		// Lets the mode spinner's selection be handled before the caller goes on.
		AppFlow.idle();
		return sp;
	}

	/** Syncs from the history's menu. */
	private static void sync(HostActivity host) throws Exception {
		// From the history's menu this item starts a sync rather than only opening the screen, as
		// sync relies on.
		AppFlow.menu(host, R.id.menu_verlauf_sync);
		// Advances the main looper by one second, so the sync has started before waitSync checks
		// the running flag.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitSync();
	}

	/** Closes this data set (its database kept in {@code keep}) and starts the app on another one. */
	private HostActivity swap(File keep, File other, File storage) throws Exception {
		// Flushes the write-ahead log and closes the app's and the test's connections before
		// copying, so the copied file holds every change.
		Helper.flushWalInDB();
		new DBZugriff(app).closeDatabase();
		AppFlow.db().close();
		File db = app.getDatabasePath("carcosts.db");
		// The data set being left is saved to keep, overwriting its earlier copy.
		Files.copy(db.toPath(), keep.toPath(), StandardCopyOption.REPLACE_EXISTING);
		app.deleteDatabase("carcosts.db");
		// If other does not exist yet (B's first start), the app starts on a new, empty database.
		if (other.exists()) Files.copy(other.toPath(), db.toPath());
		// base is static, so every document request from now on resolves below the new data set's
		// storage.
		TreeFolderProvider.base = storage;
		// Docs must exist because it is the tree root that chooseFolder picked.
		new File(storage, "Docs").mkdirs();
		AppFlow.reset();
		return AppFlow.start();
	}

	private String remote(String sql) {
		// Opens the remote database read-only and returns the first column of the first row, or
		// null when the query yields no row; both handles are closed by try-with-resources.
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(dropbox, "dropbox.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void twoDataSetsSyncEntriesDeletionsAndPhotos() throws Exception {
		File storageA = tmp.newFolder("a"), storageB = tmp.newFolder("b");
		File dbA = new File(tmp.getRoot(), "a.db"), dbB = new File(tmp.getRoot(), "b.db");
		HostActivity host = AppFlow.start();
		chooseFolder(host, storageA);
		long a1 = note("from A");
		photo(a1, "IMG_A.jpg", storageA);
		// Mode 2 is the manual mode, so nothing syncs until Sync now is clicked.
		SyncPrefs sp = connect(host, 2); // manual
		sp.findViewById(R.id.syncNowBtn).performClick();
		waitSync();
		sp.finish();

		// the second data set takes the first one's data on its first sync
		host = swap(dbA, dbB, storageB);
		sync(host);
		// B's first sync fetched A's note under the same id and also its photo row and file.
		assertEquals("from A", AppFlow.value("select notiz_titel from verlauf where _id=?", "" + a1));
		assertEquals("IMG_A.jpg", AppFlow.value("select file_name from fotos where entry_id=?", "" + a1));
		assertTrue(new File(storageB, "Docs/carcosts/photos/IMG_A.jpg").exists());
		// then adds an entry with a photo and deletes the first one's entry
		long b1 = note("from B");
		photo(b1, "IMG_B.jpg", storageB);
		// Deleting A's entry on B must carry over to A on the next round.
		DBZugriff.deleteDS(app, "verlauf", "_id=" + a1);
		sync(host);

		host = swap(dbB, dbA, storageA);
		sync(host);
		// group_concat over car 1 returns only "from B", which proves A's note was removed and B's
		// was added.
		assertEquals("from B", AppFlow.value("select group_concat(notiz_titel) from verlauf where car=1"));
		assertEquals("" + b1, AppFlow.value("select entry_id from fotos where file_name='IMG_B.jpg'"));
		// Same bytes as written by photo on B, so the file was copied, not just listed.
		assertArrayEquals("IMG_B.jpg".getBytes(), Files.readAllBytes(new File(storageA, "Docs/carcosts/photos/IMG_B.jpg").toPath()));
	}

	/** Merge rules: the newer edit wins; a local entry whose id the other side took moves, photo included. */
	@Test
	public void mergeTakesNewerEditsAndMovesClashingIds() throws Exception {
		File storageA = tmp.newFolder("a"), storageB = tmp.newFolder("b");
		File dbA = new File(tmp.getRoot(), "a.db"), dbB = new File(tmp.getRoot(), "b.db");
		HostActivity host = AppFlow.start();
		chooseFolder(host, storageA);
		SyncPrefs sp = connect(host, 2);
		sp.findViewById(R.id.syncNowBtn).performClick();
		waitSync();
		sp.finish();
		host = swap(dbA, dbB, storageB);
		// B's first sync takes A's data, so both sides start from the same state.
		sync(host);
		long b1 = note("from B");
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("notiz_titel", "edited on B");
		// Edits the title of the rows matching kat=-2 and car=0 on B; the check at 197 expects
		// this newer edit to win on A.
		new DBZugriff(app).updateDS("verlauf", cv, "kat=-2 and car=0");
		sync(host);

		host = swap(dbB, dbA, storageA);
		long a1 = note("from A");
		// A has not seen b1 yet, so its next id equals B's, which sets up the id clash.
		assertEquals(b1, a1);
		photo(a1, "IMG_A.jpg", storageA);
		sync(host);
		assertEquals("edited on B", AppFlow.value("select notiz_titel from verlauf where car=0"));
		// After the merge, b1 belongs to B's entry.
		assertEquals("from B", AppFlow.value("select notiz_titel from verlauf where _id=?", "" + b1));
		// A's own note was moved to a new id; its photo row must point at that new id.
		String moved = AppFlow.value("select _id from verlauf where notiz_titel='from A'");
		assertEquals(moved, AppFlow.value("select entry_id from fotos where file_name='IMG_A.jpg'"));

		host = swap(dbA, dbB, storageB);
		sync(host);
		// The moved id stays the same on B, so both sides agree on it.
		assertEquals(moved, AppFlow.value("select _id from verlauf where notiz_titel='from A'"));
		assertTrue(new File(storageB, "Docs/carcosts/photos/IMG_A.jpg").exists());
	}

	/** Mode "on start and on leaving": leaving syncs and renews a refused token; a start without connection says so. */
	@Test
	public void startAndLeaveSyncRenewTokenAndReportNoConnection() throws Exception {
		HostActivity host = AppFlow.start();
		// Mode 0 syncs on start and on leaving; opening and closing the sync screen must not count
		// as leaving.
		connect(host, 0).finish();
		AppFlow.pauseResume(host); // to the sync screen and back: no sync
		assertFalse(new File(dropbox, "dropbox.db").exists());

		note("one");
		String token = app.getSharedPreferences("dropbox_prefs", 0).getString("access-token", null);
		// Revokes the stored token with the Dropbox client, so the next sync's first request is
		// refused.
		new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), token).auth().tokenRevoke();
		// Pausing the host is the "leaving" that triggers the sync.
		AppFlow.pauseResume(host);
		waitSync();
		assertEquals("one", remote("select notiz_titel from verlauf where car=1"));
		// The sync got through with a new token and stored it in place of the revoked one.
		assertNotEquals(token, app.getSharedPreferences("dropbox_prefs", 0).getString("access-token", null));

		note("two");
		// The property now names a plain file, not a folder, so the start sync cannot connect.
		System.setProperty("carcosts.dropbox.dir", tmp.newFile("unreachable").getPath());
		String lastSync = AppFlow.value("select last_sync from sync");
		AppFlow.reset();
		// A fresh start in this mode runs a sync.
		AppFlow.start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitSync();
		assertEquals(app.getString(R.string.sync_noConMsg), ShadowToast.getTextOfLatestToast());
		// A failed sync leaves last_sync unchanged, and the remote keeps only the one note ("two"
		// never arrived).
		assertEquals(lastSync, AppFlow.value("select last_sync from sync"));
		assertEquals("1", remote("select count(*) from verlauf where car=1"));
	}
}
