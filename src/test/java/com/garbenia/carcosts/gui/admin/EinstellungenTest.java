/*
 * Robolectric tests of the settings screen opened from the history menu. click finds a
 * preference's row in the list adapter and taps it, and choose then picks a value in the dialog
 * that opens. After the choices, MyApp.getPrefs is called again so the static fields the app reads
 * can be checked. The tests also cover the folder picker for saf_dir, the restart on a new theme,
 * a dependent checkbox, and a standard car that no longer exists.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: settings, from the history menu; the app reads what is chosen. */
@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	/** Taps a row of the settings list. */
	private static void click(Einstellungen e, String key) {
		// Rows are matched by identity with the Preference object, since the adapter items are the
		// preferences themselves.
		Preference p = e.findPreference(key);
		ListAdapter a = e.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p) {
				e.getListView().performItemClick(null, i, 0);
				AppFlow.idle();
				return;
			}
		throw new AssertionError("no row " + key);
	}

	/** Opens a list setting and taps the entry with that value. */
	private static void choose(Einstellungen e, String key, String value) {
		click(e, key);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// findIndexOfValue turns the value into the dialog's item index.
		shadowOf(d).clickOnItem(((ListPreference) e.findPreference(key)).findIndexOfValue(value));
		AppFlow.idle();
	}

	private static Einstellungen open() throws Exception {
		HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_prefs);
		return AppFlow.next(host);
	}

	@Test
	public void chosenUnitsCurrencyCarThemeAndBackupFolderAreStoredAndRead() throws Exception {
		Einstellungen e = open();
		// Id of the car in the fresh data, used as the standard car's value.
		String car = AppFlow.value("select _id from cars");
		MyApp.getPrefs();
		assertEquals("USD", MyApp.waehrung); // the defaults for the US locale
		choose(e, "entfernung", "km");
		choose(e, "vol", "l");
		choose(e, "verbrauch", "km/l");
		choose(e, "waehrung", "CHF");
		choose(e, "stdCar", car);
		assertEquals("CHF - Swiss franc", e.findPreference("waehrung").getSummary().toString());
		MyApp.getPrefs();
		assertEquals("km", MyApp.entfEh);
		assertEquals("l", MyApp.volBez);
		// Choosing km/l for consumption also gives km/kWh for electric consumption.
		assertEquals("km/kWh", MyApp.verbrBezStrom);
		assertEquals("CHF", MyApp.waehrung);
		assertEquals(Integer.parseInt(car), MyApp.selectedCarId);

		// the backup folder comes from the system's folder picker
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMyBackups");
		// Tapping saf_dir starts ACTION_OPEN_DOCUMENT_TREE. The returned tree is stored,
		// summarised as internal storage plus /MyBackups, and kept as a persisted permission.
		click(e, "saf_dir");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(e).peekNextStartedActivityForResult().intent.getAction());
		AppFlow.result(e, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), Datei.getSafDirAsString());
		assertEquals(e.getString(R.string.admin_storage_internal) + "/MyBackups", e.findPreference("saf_dir").getSummary().toString());
		assertEquals(tree, e.getContentResolver().getPersistedUriPermissions().get(0).getUri());

		// a new theme restarts the app with it
		choose(e, "themes", "dark");
		// Choosing dark starts a new HostActivity whose theme is CustomTheme.
		HostActivity restarted = AppFlow.next(e);
		assertEquals(R.style.CustomTheme, (int) shadowOf(restarted).callGetThemeResId());
	}

	@Test
	public void folderInsideAndroidDataOrTheAppsOwnFoldersIsRefused() throws Exception {
		Einstellungen e = open();
		// Pairs of a percent-encoded tree path and the message it must show. The first is a folder
		// inside Android/data; the second is the app's own backup folder under carcosts.
		String[][] refused = {{"primary%3AAndroid%2Fdata%2Fx", e.getString(R.string.prefs_error_saf_androiddata)},
				{"primary%3Acarcosts%2F" + MyApp.SAF_BACKUP_DIR, e.getString(R.string.prefs_error_saf_carcosts)}};
		for (String[] dir : refused) {
			click(e, "saf_dir");
			AppFlow.result(e, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/" + dir[0])));
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(dir[1], shadowOf(d).getMessage().toString());
			d.dismiss();
		}
		// After both refusals the preference stays "0" and no permission is kept.
		assertEquals("0", Datei.getSafDirAsString());
		assertTrue(e.getContentResolver().getPersistedUriPermissions().isEmpty());
	}

	@Test
	public void fuelDetailsOffUnchecksAndLocksItsSubOptions() throws Exception {
		Einstellungen e = open();
		// One tap on fuel details must also untick and disable history_showTacho. It must store
		// false, even though the default passed to getPref is true.
		click(e, "history_showFuelDetails");
		CheckBoxPreference tacho = (CheckBoxPreference) e.findPreference("history_showTacho");
		assertFalse(tacho.isChecked());
		assertFalse(tacho.isEnabled());
		assertFalse(Helper.getPref(MyApp.PREFS_SHOW_TACHO, true));
	}

	@Test
	public void standardCarThatNoLongerExistsFallsBackToAllCars() throws Exception {
		HostActivity host = AppFlow.start();
		// Stores an id that no car has before the settings open; the screen must fall back to "0"
		// and the all-cars summary.
		Helper.savePref("stdCar", "4711");
		AppFlow.menu(host, R.id.menu_verlauf_prefs);
		Einstellungen e = AppFlow.next(host);
		ListPreference std = (ListPreference) e.findPreference("stdCar");
		assertEquals("0", std.getValue());
		assertEquals(e.getString(R.string.carspinner_all), std.getSummary().toString());
	}
}
