/*
 * Robolectric tests for the car list and car editor reached from the admin screen: adding,
 * editing, photo handling, validation rules and deletion, checked against the cars, verlauf, fotos
 * and posten tables. The static helpers are also used by CarGroupsListTest. fillUp inserts history
 * rows directly, so tests control time, odometer, fuel and volume. message reads the newest
 * dialog's text and dismisses that dialog.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: cars, from Verwaltung (CarList, CarEdt). */
@RunWith(RobolectricTestRunner.class)
public class CarListTest {
	/**
	 * One hour in milliseconds, used to space fill-up timestamps.
	 */
	static final long HOUR = 3600 * 1000L;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void addEditWithFuelChangeAndPhotoThenDeleteCar() throws Exception {
		Verwaltung v = admin();
		java.io.File dir = java.nio.file.Files.createTempDirectory("car").toFile();
		Helper.savePref("saf_dir", TreeFolderProvider.pick(dir, "Daten").getData().toString()); // the app's folder (settings)
		CarList list = open(v, R.string.admin_cars);
		AppFlow.menu(list, R.id.menu_list_add);
		CarEdt e = AppFlow.next(list);
		// Saving without a name shows the name message and keeps the editor open.
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals(e.getString(R.string.cars_msg_name), message());
		assertFalse(e.isFinishing());
		text(e, R.id.CarEdtName, "Golf");
		text(e, R.id.CarEdtTank, "50");
		text(e, R.id.CarEdtTacho, "1000");
		((Spinner) e.findViewById(R.id.CarSpritSpinner)).setSelection(0); // Diesel
		((CheckBox) e.findViewById(R.id.CarTankVollChk)).setChecked(true);
		// GregorianCalendar months start at 0, so month 2 is March, matching kaufdatum like
		// '2024-03-01%'.
		AppFlow.pickDate(e, R.id.CarPickDateBtn, new java.util.GregorianCalendar(2024, 2, 1));
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertTrue(e.isFinishing());
		// The query matches only if every entered value was stored.
		String id = AppFlow.value("select _id from cars where carname='Golf' and sprit=0 and tankinhalt=50 and tacho_anfang=1000 and kaufdatum like '2024-03-01%'");
		long now = System.currentTimeMillis();
		// Three fill-ups, 3, 2 and 1 hours ago, at odometer 1500, 2000 and 2500, with fuel 0 and
		// volume 40.
		for (int k = 1; k <= 3; k++)
			fillUp(Integer.parseInt(id), now - (4 - k) * HOUR, 1000 + k * 500, 0, 40);

		list = open(v, R.string.admin_cars);
		e = edit(list, id);
		assertEquals("1000.0", ((EditText) e.findViewById(R.id.CarEdtTacho)).getText().toString());
		// Raising the start odometer to 1200 gives distances 1500-1200=300, 2000-1500=500 and
		// 2500-2000=500. The assertion below expects these, together with the new fuel value 1 on
		// every entry.
		text(e, R.id.CarEdtTacho, "1200");
		((Spinner) e.findViewById(R.id.CarSpritSpinner)).setSelection(1); // Petrol
		photo(e, dir, "golf.png");
		assertEquals(View.VISIBLE, e.findViewById(R.id.carsFotoLl).getVisibility());
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertTrue(e.isFinishing());
		// fotos records the file name for this car, and the file itself must lie under the saf
		// folder's carcosts/photos.
		String foto = AppFlow.value("select file_name from fotos where entry_type='car' and entry_id=?", id);
		assertTrue(new java.io.File(dir, "Daten/carcosts/photos/" + foto).isFile());
		assertEquals("1:300.0:40.0,1:500.0:40.0,1:500.0:40.0",
				AppFlow.value("select group_concat(sprit||':'||entfernung||':'||vol) from (select * from verlauf where car=? order by tsm)", id));

		list = open(v, R.string.admin_cars);
		// After reopening, CarList's static bitmapFilenames maps the car id to the same file name.
		assertEquals(foto, CarList.bitmapFilenames.get(Integer.parseInt(id)));
		e = edit(list, id);
		// Delete asks for confirmation. After the positive button, the car and all its verlauf
		// rows are gone.
		AppFlow.menu(e, R.id.menu_verlauf_edit_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertTrue(e.isFinishing());
		assertEquals("0", AppFlow.value("select count(*) from cars where _id=?", id));
		assertEquals("0", AppFlow.value("select count(*) from verlauf where car=?", id));

		// a new car saved with a photo gets the photo under its own id
		AppFlow.menu(list, R.id.menu_list_add);
		e = AppFlow.next(list);
		text(e, R.id.CarEdtName, "Polo");
		text(e, R.id.CarEdtTank, "45");
		text(e, R.id.CarEdtTacho, "10");
		photo(e, dir, "polo.png");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertTrue(e.isFinishing());
		assertEquals("1", AppFlow.value("select count(*) from fotos f join cars c on f.entry_id=c._id where f.entry_type='car' and c.carname='Polo'"));
	}

	/** A camera photo that cannot be copied into the chosen folder stays where the camera put it. */
	@Test
	public void cameraPhotoKeptWhenTheFolderRefusesIt() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("car").toFile();
		Helper.savePref("saf_dir", TreeFolderProvider.pick(dir, "Daten").getData().toString());
		java.io.File blocked = new java.io.File(dir, "Daten/carcosts/photos");
		blocked.getParentFile().mkdirs();
		assertTrue(blocked.createNewFile()); // a file where the photo folder should be
		// Opens car 1, which exists in the fresh data.
		CarEdt e = edit(open(admin(), R.string.admin_cars), "1");
		e.findViewById(R.id.carsAddFotoBtn).performClick();
		AppFlow.idle();
		// Item 0 of the photo dialog takes a camera photo; photo() uses item 1 instead to pick a
		// file.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // take a photo
		// AppFlow.camera(e) gives the file the camera wrote, which must still exist.
		assertTrue(AppFlow.camera(e).exists());
	}

	/** Chooses a new picture as the car's photo, handed back as the system's photo picker does. */
	private static void photo(CarEdt e, java.io.File dir, String name) throws Exception {
		e.findViewById(R.id.carsAddFotoBtn).performClick();
		AppFlow.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // choose a photo
		java.io.File png = new java.io.File(dir, name);
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(png)) {
			// A 40 by 30 PNG gives the editor a real image to decode and copy.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The file Uri is handed back as the picker's result.
		AppFlow.result(e, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	/** Editor checks (odometer against history, second tank, sale), a hybrid change, delete from the list. */
	@Test
	public void editorRulesHybridChangeAndListDelete() throws Exception {
		android.database.sqlite.SQLiteDatabase db = AppFlow.db();
		db.execSQL("update cars set sprit=2, tankinhalt=40, lpg_tankinhalt=30 where _id=1"); // petrol + LPG
		db.execSQL("insert into cars (carname,kaufdatum,kaufdatum_ms,tacho_anfang,vollgetankt,kaufpreis,sprit,spritsub) values ('Zweit','2020-01-01',0,0,0,0,1,0)");
		long now = System.currentTimeMillis();
		// Two future fill-ups: odometer 500 with fuel 1, then 600 with fuel 2.
		fillUp(1, now + HOUR, 500, 1, 40);
		fillUp(1, now + 2 * HOUR, 600, 2, 30);
		Verwaltung v = admin();
		CarEdt e = edit(open(v, R.string.admin_cars), "1");
		text(e, R.id.CarEdtTacho, "700");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		// A start odometer of 700 is refused. The message carries 500.0, the earlier of the two
		// readings.
		assertTrue(message().startsWith(e.getString(R.string.tanken_msg_tachozugross) + " 500.0"));
		text(e, R.id.CarEdtTacho, "100");
		((Spinner) e.findViewById(R.id.CarSpritSpinner)).setSelection(4); // petrol + electric
		// With the second tank size left empty, saving shows cars_msg_lpgtank.
		text(e, R.id.CarEdtLpgTank, "");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals(e.getString(R.string.cars_msg_lpgtank), message());
		text(e, R.id.CarEdtLpgTank, "12");
		((CheckBox) e.findViewById(R.id.CarSoldCb)).setChecked(true);
		text(e, R.id.carTachoEndeEdt, "50");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals(e.getString(R.string.cars_msg_tachoEnde), message());
		((CheckBox) e.findViewById(R.id.CarSoldCb)).setChecked(false);
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertTrue(e.isFinishing());
		// Ordered by time, the two fill-ups now carry fuel 1 and 3 where they had 1 and 2.
		assertEquals("1,3", AppFlow.value("select group_concat(sprit) from (select sprit from verlauf where car=1 order by tsm)"));

		CarList list = open(v, R.string.admin_cars);
		ListView lv = list.findViewById(R.id.carList);
		// Long-pressing car 1's row opens its context menu; item 1 deletes after a confirmation.
		lv.getChildAt(position(lv, "1")).showContextMenu();
		AppFlow.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Delete
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		// Only Zweit remains. The posten check also requires no row with wh other than 'none' or
		// with wh_aktiv set.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("0", AppFlow.value("select count(*) from verlauf where car=1"));
		assertEquals("0", AppFlow.value("select count(*) from posten where car=1 or wh!='none' or wh_aktiv!=0"));
	}

	/**
	 * Starts the app and opens the admin screen from the history menu.
	 */
	static Verwaltung admin() throws Exception {
		com.garbenia.carcosts.gui.common.HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		return AppFlow.next(host);
	}

	/** Taps the row of Verwaltung (or any screen) that shows the text and returns the screen it opens. */
	static <T extends Activity> T open(Activity a, int text) throws Exception {
		((View) find(a.getWindow().getDecorView(), a.getString(text)).getParent()).performClick();
		// The click is handled on the looper, so it is run before the started screen is fetched.
		AppFlow.idle();
		return AppFlow.next(a);
	}

	/**
	 * Depth-first search for the first TextView whose text equals text; null if there is none.
	 * open clicks that view's parent, the row.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null) return r;
		}
		return null;
	}

	/**
	 * Row index whose adapter id equals the given id; fails the test if there is none.
	 */
	static int position(ListView lv, String id) {
		for (int k = 0; k < lv.getAdapter().getCount(); k++)
			if (lv.getAdapter().getItemId(k) == Long.parseLong(id)) return k;
		throw new AssertionError("row " + id + " not listed");
	}

	/**
	 * Taps the car's row and returns the editor it starts.
	 */
	static CarEdt edit(CarList list, String id) throws Exception {
		ListView lv = list.findViewById(R.id.carList);
		shadowOf(lv).performItemClick(position(lv, id));
		return AppFlow.next(list);
	}

	static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * The dialog is dismissed after reading, so it no longer covers the screen for the next step.
	 */
	static String message() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String m = shadowOf(d).getMessage().toString();
		d.dismiss();
		return m;
	}

	/**
	 * Inserts one history row without the UI. ts is derived from tsm through
	 * Datum.getIntTimestamp, cost is 50, and both distances start at 0. Distances appear only
	 * after the editor save recalculates them, as the first test shows.
	 */
	static void fillUp(int car, long tsm, double tacho, int sprit, double vol) {
		ContentValues v = new ContentValues();
		v.put("ts", com.garbenia.carcosts.common.Datum.getIntTimestamp(new java.util.Date(tsm)));
		v.put("tsm", tsm); v.put("kat", 0); v.put("fahrer", 0); v.put("car", car); v.put("tacho", tacho);
		v.put("entfernung0", 0); v.put("entfernung", 0); v.put("kosten", 50); v.put("tankstelle", 0);
		v.put("sprit", sprit); v.put("sprit_sub", 0); v.put("vol0", vol); v.put("vol", vol); v.put("teilbetankung", 0);
		AppFlow.db().insertOrThrow("verlauf", null, v);
	}
}
