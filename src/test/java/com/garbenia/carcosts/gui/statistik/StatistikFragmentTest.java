/*
 * Fills the verlauf, cars and car_groups tables directly, then reads the statistics tab through
 * its HTML (mHtml), the DatenAuswahl picker and the print screen. row writes a fill-up or cost row
 * with the columns the editors set, and openStatistics switches to tab 1 and returns its fragment.
 * The last three tests call StatCalc and StartStopMillis directly, with values worked out from the
 * inserted rows.
 */
package com.garbenia.carcosts.gui.statistik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.gui.common.DatenAuswahl;
import com.garbenia.carcosts.gui.common.Help;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.common.PrintActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Job 7: statistics (tab 1) for the car or group and period chosen in DatenAuswahl, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class StatistikFragmentTest {
	/**
	 * One day in milliseconds, used to place rows a given number of days before now.
	 */
	static final long DAY = TimeUnit.DAYS.toMillis(1);
	/**
	 * JUnit creates a new instance for each test, so every test gets its own now.
	 */
	long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	/** A verlauf row (kat 0: a full petrol fill-up) as the editors store it. */
	public static void row(SQLiteDatabase db, int car, int kat, long tsm, double tacho, double entf, double vol, double kosten) {
		// Raw and computed columns (entfernung0 and entfernung, vol0 and vol) get the same value,
		// and ts comes from tsm through Datum, so the two time columns agree.
		ContentValues v = new ContentValues();
		v.put("ts", Datum.getIntTimestamp(new Date(tsm)));
		v.put("tsm", tsm);
		v.put("kat", kat);
		v.put("fahrer", 0);
		v.put("car", car);
		v.put("tacho", tacho);
		v.put("entfernung0", entf);
		v.put("entfernung", entf);
		v.put("kosten", kosten);
		v.put("tankstelle", 0);
		v.put("sprit", 1);
		v.put("sprit_sub", 0);
		v.put("vol0", vol);
		v.put("vol", vol);
		v.put("teilbetankung", 0);
		db.insertOrThrow("verlauf", null, v);
	}

	/** Opens tab 1 after the delayed menus of the start have run, as a user would. */
	static StatistikFragment openStatistics(HostActivity host) {
		// Selecting the tab and then idling the main looper for one second lets delayed work
		// posted at start run before the fragment is looked up.
		host.getActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The fragment is found by type among those the support manager holds; an AssertionError
		// reports that none is there.
		for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments())
			if (f instanceof StatistikFragment) return (StatistikFragment) f;
		throw new AssertionError("no statistics page");
	}

	@Test
	public void summaryFuelAndCostsFollowTheChosenGroupAndPeriodAndPrint() throws Exception {
		HostActivity host = AppFlow.start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SQLiteDatabase db = AppFlow.db();
		// Both new cars copy the purchase date of car 1, so every car has data from the same
		// start.
		for (String name : new String[] {"Zweit", "Dritt"})
			db.execSQL("insert into cars (carname,kaufdatum,kaufdatum_ms,tacho_anfang,vollgetankt,kaufpreis,sprit,spritsub)"
					+ " select ?,kaufdatum,kaufdatum_ms,0,0,0,1,0 from cars where _id=1", new Object[] {name});
		// The group Paar holds cars 1 and 2, so the rows of car 3 must be left out.
		db.execSQL("insert into car_groups (title,members) values ('Paar','1,2')");
		row(db, 1, 0, now - 300 * DAY, 500, 0, 40, 60); // before the period
		row(db, 1, 0, now - 60 * DAY, 1000, 500, 40, 60);
		row(db, 1, 0, now - 40 * DAY, 1500, 500, 30, 45);
		row(db, 1, 0, now - 20 * DAY, 2000, 500, 35, 52.5);
		row(db, 2, 0, now - 30 * DAY, 500, 0, 20, 30);
		row(db, 2, 0, now - 10 * DAY, 900, 400, 20, 30);
		row(db, 3, 0, now - 10 * DAY, 100, 0, 20, 999); // not in the group
		// A cost of 240 with the posten whose master_kat is 3, dated inside the period.
		row(db, 1, Integer.parseInt(AppFlow.value("select _id from posten where master_kat=3")), now - 30 * DAY, 0, 0, 0, 240);

		// Pausing and resuming the host stands for returning after the data was entered.
		AppFlow.pauseResume(host); // back from entering the data
		StatistikFragment f = openStatistics(host);
		f.getView().findViewById(R.id.statAuswahlTv).performClick();
		DatenAuswahl pick = AppFlow.next(host);
		((Spinner) pick.findViewById(R.id.datenCarSp)).setSelection(4); // all, 3 cars, group "Paar"
		AppFlow.idle();
		((Spinner) pick.findViewById(R.id.datenZeitraumSp)).setSelection(3); // last 6 months
		AppFlow.idle();
		pick.findViewById(R.id.datenOkBtn).performClick();
		// Hands the picker's result back to the host, as Android does when the picker finishes.
		AppFlow.deliver(host, pick);
		AppFlow.pauseResume(host);
		AppFlow.menu(host, R.id.menu_statistik_summary); // the category chosen last is kept

		assertEquals("Paar / Last 6 months", ((TextView) f.getView().findViewById(R.id.statAuswahlTv)).getText().toString());
		// fuel 157.5 + 60 over 1500 + 400 mi; the two latest full fill-ups use less than the average
		assertTrue(f.mHtml, f.mHtml.contains(">218<") && f.mHtml.contains(">240<") && f.mHtml.contains(">1,900<"));
		assertTrue(f.mHtml.contains("up_green.png"));
		assertFalse(f.mHtml.contains("999"));

		AppFlow.menu(host, R.id.menu_statistik_tanken);
		// Five fill-ups fall in the period for the group: three of car 1 and two of car 2.
		assertTrue(f.mHtml, f.mHtml.contains("(5 refuels)"));
		AppFlow.menu(host, R.id.menu_statistik_kosten);
		// 0.13 matches the 240 spread over the group's 1,900 mi (240 / 1900 ≈ 0.126).
		assertTrue(f.mHtml, f.mHtml.contains("Insurance</td><td style=\"width:20%;text-align:right;\">0.13<"));

		AppFlow.menu(host, R.id.menu_statistik_print);
		PrintActivity print = AppFlow.next(host);
		String html = print.getIntent().getStringExtra("html");
		assertTrue(html.contains("Paar / Last 6 months</h3>") && html.contains("Insurance"));
		// The print page gets a real heading in place of the placeholder tag.
		assertFalse(html.contains("<PrintHeaderPlaceholder/>"));
	}

	@Test
	public void withoutFillUpsTheMessageAndItsHelpShow() throws Exception {
		HostActivity host = AppFlow.start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		StatistikFragment f = openStatistics(host);
		// A new database has no fill-ups, so the consumption view shows its message button.
		View msgBtn = f.getView().findViewById(R.id.statErrorMsgBtn);
		assertEquals(View.VISIBLE, msgBtn.getVisibility());
		msgBtn.performClick();
		Help help = AppFlow.next(host);
		// The help text opened by the button carries the consumption message.
		assertTrue(help.getIntent().getStringExtra("content").contains(host.getString(R.string.stat_msg_verbrauch)));

		AppFlow.menu(host, R.id.menu_statistik_kosten); // the cost view checks nothing
		assertEquals(View.GONE, msgBtn.getVisibility());
	}

	@Test
	public void repeatsAreSpreadByTheirIntervalAndOneOffsCappedAtTheirSum() {
		SQLiteDatabase db = AppFlow.db();
		// Three payments of 30 in kat 50, made 30, 60 and 90 days back.
		for (int i = 1; i <= 3; i++) row(db, 1, 50, now - i * 30 * DAY, 0, 0, 0, 30);
		long from = now - 365 * DAY;
		Werte w = StatCalc.kostenSubKat(from, now, 1, 50, "monthly", 0, 12);
		// Monthly repeats of 30 give 30 a month and 12 × 30 = 360 a year; quarterly gives 4 × 30 =
		// 120 a year.
		assertEquals(30, w.monthly, 1e-9);
		assertEquals(360, w.yearly, 1e-9);
		assertEquals(120, StatCalc.kostenSubKat(from, now, 1, 50, "quarterly", 0, 12).yearly, 1e-9);
		// Weekly: 30 every 7 days, over a month of 30 days, gives 30 × 30 / 7 ≈ 128.57.
		assertEquals(30 * 30 / 7.0, StatCalc.kostenSubKat(from, now, 1, 50, "weekly", 0, 12).monthly, 1e-9);

		row(db, 1, 50, now - DAY, 0, 0, 0, 60); // differing amounts: spread over the period
		w = StatCalc.kostenSubKat(from, now, 1, 50, "monthly", 0, 3);
		// The sum 3×30 + 60 = 150 is divided by the last argument, 3, giving 50 a month.
		assertEquals(150 / 3.0, w.monthly, 1e-9);

		row(db, 1, 60, now - DAY, 0, 0, 0, 500); // one-off: a year never shows more than was paid
		assertEquals(500, StatCalc.kostenSubKat(from, now, 1, 60, "none", 1, 2).yearly, 1e-9);
		row(db, 1, 70, now - DAY, 0, 0, 0, -120); // income
		assertEquals(-120, StatCalc.kostenSubKat(from, now, 1, 70, "none", 1, 2).yearly, 1e-9);
	}

	@Test
	public void periodsStartNoEarlierThanTheDataAndLastAtLeastAMonth() {
		SQLiteDatabase db = AppFlow.db();
		// The car was bought 90 days back, while its first fill-up is 61 days back.
		db.execSQL("update cars set kaufdatum_ms=?", new Object[] {now - 90 * DAY});
		row(db, 1, 0, now - 61 * DAY, 1000, 0, 40, 60);
		ZeitraumParam p = new ZeitraumParam();
		StartStopMillis s = new StartStopMillis();

		p.period = "12m";
		s.getStartStopMillis(p, 1);
		// The twelve-month period starts at the first fill-up rather than a year back, cut to
		// whole seconds; 61 / 30.42 ≈ 2.0 months.
		assertEquals((now - 61 * DAY) / 1000 * 1000, s.start);
		assertEquals(2.0, s.zr, 0.05);

		p.period = "custom";
		p.msFrom = now - 10 * DAY;
		p.msTo = now - 20 * DAY; // reversed bounds collapse to one point
		s.getStartStopMillis(p, 1);
		assertEquals(s.stop, s.start);
		assertEquals(1.0, s.zr, 0);
		// zrKauf counts months since purchase: 90 / 30.42 ≈ 2.96.
		assertEquals(90 / 30.42, s.zrKauf, 0.05);
	}
}
