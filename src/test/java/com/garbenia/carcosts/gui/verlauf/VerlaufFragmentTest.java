/*
 * Robolectric tests of the history screen. setUp resets the app, copies the car row into a second
 * car named Van, saves three history entries at fixed distances before now, and resumes the host
 * so the list reloads them. filter drives the selection screen and hands its result back to the
 * host; list and row read the list view's cursor adapter. The second test books a weekly payment
 * under a zone west of UTC and checks that resuming twice books it only once.
 */
package com.garbenia.carcosts.gui.verlauf;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** Job 2: browse and filter the history, delete one entry. */
@RunWith(RobolectricTestRunner.class)
public class VerlaufFragmentTest {
	/**
	 * Entries are placed relative to now, so the six-month period filter sorts them the same way
	 * on any day the tests run.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		host = AppFlow.start();
		android.database.sqlite.SQLiteDatabase db = AppFlow.db();
		// Setting _id to null lets SQLite assign a new id on insert, so the copied row does not
		// clash with the original's key; entry(2, …) relies on the Van getting id 2.
		db.execSQL("create temp table van as select * from cars");
		db.execSQL("update van set _id=null, carname='Van', sprit=0");
		db.execSQL("insert into cars select * from van");
		long now = System.currentTimeMillis();
		entry(1, 0, now - 2 * DAY, "Full tank", 60);                 // fill-up, car 1
		entry(2, insurance(), now - 200 * DAY, "Ölwechsel dabei", 300); // cost item, car 2, older
		entry(2, 0, now - DAY, "Diesel", 80);                         // fill-up, car 2
		// Pause and resume so the fragment reloads the list with the rows just saved.
		AppFlow.pauseResume(host);
	}

	@Test
	public void listFiltersAndDelete() throws Exception {
		// the welcome note (today) and the three entries, newest first
		assertEquals(4, list().getCount());
		// Newest first, so position 0 is today's note and position 1 is Diesel, one day old.
		assertEquals("Diesel", row(1).notiz);

		filter("Van", 0, null, "");
		assertEquals(3, list().getCount());               // its two entries and the note for all cars
		filter("Van", 1, null, "");                       // fill-ups only
		assertEquals(1, list().getCount());
		// With car null the car spinner keeps what the selection screen opens with.
		filter(null, 0, host.getString(R.string.zrspinner_6m), "");
		assertEquals(2, list().getCount());               // the Van's 200-day-old entry is out of the period
		filter(null, 0, host.getString(R.string.zrspinner_all_verlauf), "öl");
		assertEquals(1, list().getCount());               // case of the umlaut folded
		assertEquals("Ölwechsel dabei", row(0).notiz);

		filter(host.getString(R.string.carspinner_all), 0, null, "");
		// With all cars shown again, position 1 is Diesel; its _id is put into the menu info so
		// the delete targets that row.
		int id = (int) row(1).id;
		RoboMenuItem delete = new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, id);
			}
		};
		verlauf().onContextItemSelected(delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Let pending work finish so the deletion is done before counting.
		AppFlow.idle();
		// Four rows (the note and three entries) minus the deleted one.
		assertEquals("3", AppFlow.value("select count(*) from verlauf"));
		assertEquals("0", AppFlow.value("select count(*) from verlauf where _id=" + id));
	}

	/** West of UTC too, a weekly payment is booked once however often the history is shown. */
	@Test
	public void weeklyPaymentBookedOnceWestOfUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Local midnight here falls hours after UTC midnight, so a day taken in local time and one
		// taken in UTC can differ.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Calendar weekAgo = Calendar.getInstance();
			weekAgo.add(Calendar.DATE, -7);
			// Truncates to local midnight seven days ago; MILLISECOND is left as getInstance set
			// it.
			weekAgo.set(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DATE), 0, 0, 0);
			// woche_tag is the weekday of that day, so the weekly payment is due both a week ago
			// and today.
			AppFlow.db().execSQL("insert into posten (name,master_kat,kosten,car,tacho_erf,wh,woche_tag,monat_tag,jahr_tag,"
					+ "jahr_monat,wh_start,wh_start_ms) values ('Wochenkarte',1,5,1,0,'weekly',?,0,0,0,'',0)",
					new Object[] {weekAgo.get(Calendar.DAY_OF_WEEK)});
			VerlaufTbl v = new VerlaufTbl(); // the payment booked a week ago
			v.car = 1;
			v.kat = Integer.parseInt(AppFlow.value("select _id from posten where name='Wochenkarte'"));
			v.tsm = weekAgo.getTimeInMillis();
			v.ts = com.garbenia.carcosts.common.Datum.getIntTimestamp(weekAgo.getTime());
			v.isWh = com.garbenia.carcosts.common.Datum.getUTCMillis(weekAgo);
			v.kosten = 5;
			v.saveDS(RuntimeEnvironment.getApplication(), 0);
			// Each resume may book due payments; the second must find today's already booked.
			AppFlow.pauseResume(host);
			AppFlow.pauseResume(host);
			// a week ago and today, each once
			assertEquals("2:2", AppFlow.value("select count(distinct master_kat)||':'||count(*) from verlauf where kat=" + v.kat));
		} finally {
			// Restore the default zone so later tests run in their usual zone.
			TimeZone.setDefault(zone);
		}
	}

	private void filter(String car, int katPos, String period, String search) throws Exception {
		verlauf().getView().findViewById(R.id.verlaufSelectBtn).performClick();
		// The selection activity started by the button click.
		VerlaufAuswahl a = AppFlow.next(host);
		if (car != null) pick(a.findViewById(R.id.datenCarSp), car);
		((Spinner) a.findViewById(R.id.datenKgSp)).setSelection(katPos);
		if (period != null) pick(a.findViewById(R.id.datenZeitraumSp), period);
		((EditText) a.findViewById(R.id.datenSearchTextEdt)).setText(search);
		// Let spinner listeners run before OK reads the choices.
		AppFlow.idle();
		a.findViewById(R.id.datenOkBtn).performClick();
		AppFlow.deliver(host, a);
		AppFlow.pauseResume(host); // back on the history screen
	}

	/**
	 * Fails with the missing text instead of silently keeping the old choice.
	 */
	private static void pick(Spinner sp, String text) {
		for (int i = 0; i < sp.getCount(); i++)
			if (text.equals(sp.getItemAtPosition(i))) { sp.setSelection(i); AppFlow.idle(); return; }
		throw new AssertionError(text + " not offered");
	}

	private VerlaufFragment verlauf() {
		return (VerlaufFragment) host.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag("VerlaufContainerFragment");
	}

	private ListView list() {
		return verlauf().getView().findViewById(R.id.VerlaufList);
	}

	private VerlaufTbl row(int pos) {
		// The adapter's item is its cursor moved to that position; getDS reads the row from it.
		return new VerlaufTbl().getDS((android.database.Cursor) list().getAdapter().getItem(pos));
	}

	private static int insurance() {
		return Integer.parseInt(AppFlow.value("select _id from posten where master_kat=3 limit 1"));
	}

	private static void entry(int car, int kat, long tsm, String notiz, double kosten) {
		VerlaufTbl v = new VerlaufTbl();
		v.car = car;
		v.kat = kat;
		v.tsm = tsm;
		// ts is derived from tsm so both timestamps name the same moment.
		v.ts = com.garbenia.carcosts.common.Datum.getIntTimestamp(new java.util.Date(tsm));
		v.notiz = notiz;
		v.kosten = kosten;
		v.saveDS(RuntimeEnvironment.getApplication(), 0);
	}
}
