/*
 * Logs, checks, edits and deletes fill-ups through the editor opened from the history menu, with
 * helpers shared by the other editor tests. neu opens an empty fill-up form and fills three
 * fields, speichern saves and returns null or the error shown, and zurueck hands the closed editor
 * back to the host so the list reloads. spalten reads the distance and volume columns of a
 * fill-up, which change when a partial fill-up before it is changed or deleted. pos, zeile,
 * oeffnen, waehrungen, text and find search the history list and view trees.
 */
package com.garbenia.carcosts.gui.verlauf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/** Job 3: log, edit and delete fill-ups from the history menu. */
@RunWith(RobolectricTestRunner.class)
public class TankenTest {
	/**
	 * Started fresh for each test in setUp.
	 */
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		// the rates download finds no server; background tasks run at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = AppFlow.start();
	}

	@Test
	public void fillUpsSavedCheckedEditedAndDeleted() throws Exception {
		// A distance reminder for car 1 due at 1400, which the first fill-up at 1500 passes.
		AppFlow.db().execSQL("insert into alarms (car,active,type,title,distance_sched,interval_distance) values (1,1,'distance','Service',1400,5000)");

		EditContainerActivity e = neu("1500", "40", "70");
		e.findViewById(R.id.PickTankstelleBtn).performClick();
		Tankstellen t = AppFlow.next(e);
		find(t.getWindow().getDecorView(), EditText.class, null).setText("Aral");
		find(t.getWindow().getDecorView(), Button.class, "OK").performClick();
		AppFlow.deliver(e, t);
		Calendar vor = Calendar.getInstance();
		vor.add(Calendar.DAY_OF_MONTH, -10);
		// The date is set ten days back, and the stored tsm must fall on that day of the year in
		// local time.
		AppFlow.pickDate(e, R.id.TankenPickDateBtn, vor);
		e.findViewById(R.id.tankenAbPlusBtn).performClick();
		assertNull(speichern(e));
		// autobahn 35 and stadt+landstrasse 65 are read after one press of the plus button.
		assertEquals("1500.0|Aral|35|65|" + vor.get(Calendar.DAY_OF_YEAR), AppFlow.value("select tacho||'|'||t.name||'|'||autobahn||'|'||(stadt+landstrasse)"
				+ "||'|'||(strftime('%j',v.tsm/1000,'unixepoch','localtime')+0) from verlauf v join tankstellen t on t._id=v.tankstelle where kat=0"));
		// the distance reminder at 1400 fell due
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// Passing the due reading marks the reminder done and posts one notification.
		assertEquals("1", AppFlow.value("select done from alarms where distance_sched=1400"));

		e = neu("1800", "15", "27");
		((CheckBox) e.findViewById(R.id.TankenChkTeilweise)).setChecked(true);
		assertNull(speichern(e));
		assertNull(speichern(neu("2100", "20", "36")));
		// Worked: 2100 follows the partial fill-up at 1800, so entfernung0 is 2100-1800 = 300,
		// while entfernung runs back to the full one at 1500 (600) and vol adds the partial 15 to
		// 20 (35).
		assertEquals("300.0|600.0|35.0", spalten(2100));
		ListView list = host.findViewById(R.id.VerlaufList);
		// Consumption is worked out from 35 over 600 with the row's fuel type and must appear in
		// the list row with its unit.
		double verbrauch = Verbrauch.kalkVerbrauch(35, 600, Integer.parseInt(AppFlow.value("select sprit from verlauf where tacho=2100")));
		assertTrue(zeile(list, "tacho=2100").contains(VerlaufFragment.dfVerbr.format(verbrauch) + " " + MyApp.verbrBez));

		// refused: an odometer below the last one, no volume
		e = neu("2000", "10", "20");
		// The message ends with the last reading, 2100.0; text from " (" on is cut off.
		assertEquals(host.getString(R.string.tanken_msg_tachozuklein) + " 2100.0", speichern(e).split(" \\(")[0]);
		((EditText) e.findViewById(R.id.TankenEdtTacho)).setText("2500");
		((EditText) e.findViewById(R.id.TankenEdtVol)).setText("");
		assertEquals(host.getString(R.string.tanken_msg_spritdaten0), speichern(e));
		AppFlow.menu(e, R.id.menu_verlauf_edit_cancel);
		zurueck(e);
		// The refused entry was cancelled, so the count stays at three.
		assertEquals("3", AppFlow.value("select count(*) from verlauf where kat=0"));

		// the partial one made full: the last one counts from it
		e = oeffnen(host, "tacho=1800");
		((CheckBox) e.findViewById(R.id.TankenChkTeilweise)).setChecked(false);
		assertNull(speichern(e));
		// With 1800 now full, the last fill-up counts only from it: 300 distance, 20 volume.
		assertEquals("300.0|300.0|20.0", spalten(2100));
		// deleted again: the last one counts from the first
		e = oeffnen(host, "tacho=1800");
		AppFlow.menu(e, R.id.menu_verlauf_edit_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		zurueck(e);
		assertEquals("2", AppFlow.value("select count(*) from verlauf where kat=0"));
		// With 1800 deleted, the distance runs back to 1500 (600) and the volume stays 20, since
		// 1500 was full.
		assertEquals("600.0|600.0|20.0", spalten(2100));
	}

	@Test
	public void costAndDistanceInputModesAndForeignCurrency() throws Exception {
		assertNull(speichern(neu("1000", "10", "20")));
		// volume and unit price typed: the total follows
		EditContainerActivity e = neu("1400", "40", "");
		// Mode 1 takes volume and unit price: 40 × 1.5 = 60.00 fills the total.
		eingabe(e, 1);
		((EditText) e.findViewById(R.id.tankenEdtVolKosten)).setText("1.5");
		assertEquals("60.00", ((EditText) e.findViewById(R.id.TankenEdtKosten)).getText().toString());
		assertNull(speichern(e));
		// total and unit price typed, the distance instead of the odometer, paid in CHF
		AppFlow.db().execSQL("insert into rates (currency,rate) values ('USD',1.0708),('CHF',0.9555)");
		e = neu("", "", "30");
		// Mode 2 takes total and unit price: 30 / 1.5 = 20.00 fills the volume.
		eingabe(e, 2);
		((EditText) e.findViewById(R.id.tankenEdtVolKosten)).setText("1.5");
		assertEquals("20.00", ((EditText) e.findViewById(R.id.TankenEdtVol)).getText().toString());
		// Switches from the odometer to the distance field; 300 after the reading of 1400 is
		// stored as tacho 1700.
		e.findViewById(R.id.tankenEdtTachoBtn).performClick();
		((EditText) e.findViewById(R.id.tankenEdtStrecke)).setText("300");
		e.findViewById(R.id.tankenPickCurrencyGesBtn).performClick();
		PickCurrency p = AppFlow.next(e);
		waehrungen(p, "CHF");
		AppFlow.deliver(e, p);
		assertNull(speichern(e));
		assertEquals("1400.0|60.0|40.0", AppFlow.value("select tacho||'|'||kosten||'|'||vol from verlauf where tacho=1400"));
		assertEquals("1700.0|300.0|20.0|30.00 CHF", AppFlow.value("select tacho||'|'||entfernung0||'|'||vol||'|'||plh2 from verlauf where tacho=1700"));
		// The 30 paid in CHF is stored as 30 × 1.0708 / 0.9555.
		assertEquals(String.format(java.util.Locale.US, "%.9f", 30 * 1.0708 / 0.9555), AppFlow.value("select printf('%.9f', kosten) from verlauf where tacho=1700"));
	}

	@Test
	public void odometerCheckedAgainstEarlierAndLaterReadings() {
		// petrol (1) at 1000 and 4000, gas (3) at 3000 in between, on days 1, 4 and 3
		for (int[] r : new int[][] {{1, 1, 1000}, {4, 1, 4000}, {3, 3, 3000}}) {
			// Rows are saved directly with saveDS; ts is only a label that comes back in the error
			// text.
			VerlaufTbl v = new VerlaufTbl();
			v.car = 1;
			v.sprit = r[1];
			v.tsm = r[0] * 24L * 3600 * 1000;
			v.ts = "day " + r[0];
			v.tacho = r[2];
			v.saveDS(host, 0);
		}
		// Day 2 lies between 1000 on day 1 and 3000 on day 3, so 2000 passes.
		assertEquals("0", pruefe(2, 1, 2000));
		assertEquals("5 1000.0 day 1", pruefe(2, 1, 1000));   // not above the earlier petrol reading
		assertEquals("2 3000.0 day 3", pruefe(2, 1, 3500));   // above the later gas reading
		assertEquals("6 4000.0 day 4", pruefe(2, 1, 4000));   // not below the later petrol reading
		assertEquals("1 3000.0 day 3", pruefe(3.5, 1, 2500)); // below the earlier gas reading
		// Day 5 comes after every reading and 4500 is above them all. Across the cases, the other
		// fuel's readings give codes 1 and 2, the same fuel's give 5 and 6, and the same fuel also
		// refuses an equal reading.
		assertEquals("0", pruefe(5, 3, 4500));
	}

	private static String pruefe(double tag, int sprit, double tacho) {
		// The day is turned into milliseconds; the result is "0" or the code with the reading and
		// label that clashed.
		Werte w = Datum.testTachostand(0, (long) (tag * 24 * 3600 * 1000), 1, tacho, sprit);
		return w.error == 0 ? "0" : w.error + " " + w.entfernung + " " + w.datum;
	}

	/** Chooses how costs are typed, from the menu of the selector button. */
	private static void eingabe(EditContainerActivity e, int art) {
		// The selector shows a dialog; the item index picks the input mode.
		e.findViewById(R.id.tankenEingabeSelectorIb).performClick();
		AppFlow.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(art);
		AppFlow.idle();
	}

	private EditContainerActivity neu(String tacho, String vol, String kosten) throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_add_tanken);
		EditContainerActivity e = AppFlow.next(host);
		((EditText) e.findViewById(R.id.TankenEdtTacho)).setText(tacho);
		((EditText) e.findViewById(R.id.TankenEdtVol)).setText(vol);
		((EditText) e.findViewById(R.id.TankenEdtKosten)).setText(kosten);
		return e;
	}

	/** The history row of the entry found by where: its texts, or it opened with a tap. */
	static int pos(ListView list, String where) {
		// Looks up the entry's _id, then walks the positions until the item id matches it.
		long id = Long.parseLong(AppFlow.value("select _id from verlauf where " + where));
		int pos = 0;
		while (list.getItemIdAtPosition(pos) != id)
			pos++;
		return pos;
	}

	static String zeile(ListView list, String where) {
		// The row view is built fresh from the adapter and all its texts are joined.
		return text(list.getAdapter().getView(pos(list, where), null, list));
	}

	static EditContainerActivity oeffnen(HostActivity host, String where) throws Exception {
		ListView list = host.findViewById(R.id.VerlaufList);
		int pos = pos(list, where);
		// The click goes through the list with no row view, as a tap on that position would, and
		// opens the editor.
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
		return AppFlow.next(host);
	}

	/** The entries of the currency list, one a line; picks the one of code, if given. */
	static String waehrungen(PickCurrency p, String code) {
		RadioGroup g = find(p.getWindow().getDecorView(), RadioGroup.class, null);
		String s = "";
		for (int i = 0; i < g.getChildCount(); i++) {
			RadioButton r = (RadioButton) g.getChildAt(i);
			s += r.getText() + "\n";
			// Labels start with the currency code, so a prefix match picks the button.
			if (code != null && r.getText().toString().startsWith(code))
				r.performClick();
		}
		return s;
	}

	/** Saves; null when the editor closed, else the error shown. */
	private String speichern(EditContainerActivity e) {
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		// A finishing editor means the save was accepted; otherwise the latest dialog holds the
		// error.
		if (e.isFinishing()) {
			zurueck(e);
			return null;
		}
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Closed before its message is read, so the editor can be used again.
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	/** Back from a closed editor, as Android resumes the host. */
	private void zurueck(EditContainerActivity e) {
		AppFlow.deliver(host, e);
		AppFlow.pauseResume(host);
	}

	private static String spalten(int tacho) {
		// entfernung0, entfernung and vol joined by bars.
		return AppFlow.value("select entfernung0||'|'||entfernung||'|'||vol from verlauf where kat=0 and tacho=" + tacho);
	}

	/**
	 * Walks the tree depth first and gives each TextView's text followed by a space, buttons and
	 * edit fields included.
	 */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The first view of a type (with that text, if given) below v. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View v, Class<T> cls, String text) {
		// Checks the node before its children, so the first match in depth-first order wins; the
		// text must match exactly, and null comes back when nothing matches.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls, text);
			if (t != null)
				return t;
		}
		return null;
	}
}
