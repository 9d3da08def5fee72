/*
 * Checks Verbrauch and Werte against this test's own database and preferences. It covers
 * consumption and kWh conversion per unit setting, and the entfernung0, entfernung and vol columns
 * as fill-ups are added, back-dated and deleted. It also checks that a sync recalculation keeps
 * plh1, plus number parsing and formatting.
 */
package com.garbenia.carcosts.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.admin.Einstellungen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Consumption in each unit, the fill-up bookkeeping of the verlauf columns and input parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class VerbrauchTest {
	static final int CAR = 1;
	static final long TAG = 24L * 3600 * 1000;
	static final long T0 = 1700000000000L;
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// DBZugriff keeps a static connection: point it at this test's database
		new DBZugriff(app).reloadDatabase();
		// Each test starts in litres, kilometres and l/100km; consumptionInEachUnit switches units
		// as it goes.
		einheiten("l", "km", "l/100km");
	}

	void einheiten(String vol, String entf, String verbr) {
		Einstellungen.getPreferences(app).edit().putString("vol", vol).putString("entfernung", entf)
				.putString("verbrauch", verbr).commit();
	}

	@Test
	public void consumptionInEachUnit() {
		int benzin = Sprit.BENZIN, strom = Sprit.STROM;
		// 30 l over 500 km gives 30 / 500 × 100 = 6 l/100km.
		assertEquals(6.0, Verbrauch.kalkVerbrauch(30, 500, benzin), 1e-9);
		assertEquals(0.0, Verbrauch.kalkVerbrauch(0, 500, benzin), 0);
		assertEquals(0.0, Verbrauch.kalkVerbrauch(30, 0, benzin), 0);
		// For petrol, convToKwh multiplies l/100km by Helper.convToKwh, and this expects that
		// factor to be 8.9.
		assertEquals(6.0 * 8.9, Verbrauch.convToKwh(6.0, benzin), 1e-9);
		assertEquals(15.0, Verbrauch.kalkVerbrauch(15, 100, strom), 1e-9);

		einheiten("l", "km", "km/l");
		assertEquals(500.0 / 30, Verbrauch.kalkVerbrauch(30, 500, benzin), 1e-9);
		assertEquals(100.0 / 15, Verbrauch.kalkVerbrauch(15, 100, strom), 1e-9);

		einheiten("galuk", "mi", "mpguk");
		// 400 mi becomes 643.74 km and then 400 mi again, while 10 UK gal become 45.46 l and then
		// 10 gal, so 400 / 10 = 40.
		assertEquals(40.0, Verbrauch.kalkVerbrauch(10, 400, benzin), 1e-9);
		assertEquals(4.0, Verbrauch.kalkVerbrauch(25, 100, strom), 1e-9);   // miles per kWh

		einheiten("l", "km", "mpgus");
		// 500 km = 310.686 mi, 30 l = 7.925 US gal
		assertEquals(39.2024, Verbrauch.kalkVerbrauch(30, 500, benzin), 1e-4);
		assertEquals(39.2024 / (8.9 * 3.785411784), Verbrauch.convToKwh(39.2024, benzin), 1e-9);
	}

	long tanken(long tsm, double tachoVorher, double tacho, double vol, int teil) {
		// as TankenFragment.saveDatensatz stores a fill-up and keeps the columns right
		VerlaufTbl v = new VerlaufTbl();
		v.tsm = tsm;
		v.ts = Datum.getIntTimestampFromMs(tsm);
		v.car = CAR;
		v.sprit = Sprit.BENZIN;
		v.spritSub = 1;
		v.fahrer = 1;
		v.teilBetankung = teil;
		v.tacho = tacho;
		v.entfernung0 = v.entfernung = tacho - tachoVorher;
		v.vol = v.vol0 = vol;
		v.kosten = vol * 1.8;
		long id = v.saveDS(app, 0);
		// The order a saved fill-up needs: the next stop's entfernung0, then this entry, then the
		// next full one, then the car's first full one.
		Verbrauch.setNextFuelStop(tsm, CAR, tacho);
		Verbrauch.setVollBetankung(id);
		Verbrauch.setNextVollBetankung(tsm, CAR, Sprit.BENZIN);
		Verbrauch.setFirstBetankung(CAR, 0, 1000, Sprit.BENZIN);
		return id;
	}

	// entfernung0, entfernung, vol
	double[] spalten(long id) {
		Cursor c = DBZugriff.getCursorRaw("select entfernung0,entfernung,vol from verlauf where _id=" + id);
		c.moveToFirst();
		double[] r = {c.getDouble(0), c.getDouble(1), c.getDouble(2)};
		c.close();
		return r;
	}

	@Test
	public void fullAndPartialFillUps() {
		SQLiteDatabase db = new Datenbank(app).getWritableDatabase();
		// Start odometer 1000 and not bought full, matching what tanken passes to
		// setFirstBetankung.
		db.execSQL("update cars set tacho_anfang=1000, vollgetankt=0, sprit=1 where _id=1");
		db.close();

		long a = tanken(T0, 1000, 1500, 40, 0);
		long b = tanken(T0 + 2 * TAG, 1500, 1800, 15, 1);
		long c = tanken(T0 + 3 * TAG, 1800, 2100, 20, 0);
		// first full fill-up of a car not bought full: no consumption
		assertArrayEquals(new double[] {500, 0, 40}, spalten(a));
		// distance and volume since the previous full one, the partial included
		assertArrayEquals(new double[] {300, 600, 35}, spalten(c));

		// a back-dated full fill-up between a and b splits the span
		long d = tanken(T0 + TAG, 1500, 1650, 8, 0);
		// d is full at 1650, right after a at 1500: 150 km and its own 8 l.
		assertArrayEquals(new double[] {150, 150, 8}, spalten(d));
		// b's stretch now starts at d's 1650 instead of a's 1500.
		assertEquals(150, spalten(b)[0], 0);
		// c now counts from d: 2100 − 1650 = 450 km, with b's 15 l plus its own 20 l = 35.
		assertArrayEquals(new double[] {300, 450, 35}, spalten(c));
		// a has entfernung 0 and drops out: (8 + 35) l over (150 + 450) km.
		assertEquals(43.0 / 600 * 100, StatCalc.ubersichtVerbrauch("", CAR, Sprit.BENZIN, 0, Long.MAX_VALUE).avg, 1e-9);

		// deleting it again, as TankenFragment.deleteEintrag does
		DBZugriff.deleteDS(app, "verlauf", "_id=" + d);
		// The delete recalculates nothing; these calls, given d's time and the odometer before it,
		// make b and c span from a again.
		Verbrauch.setNextFuelStop(T0 + TAG, CAR, 1500);
		Verbrauch.setNextVollBetankung(T0 + TAG, CAR, Sprit.BENZIN);
		assertEquals(300, spalten(b)[0], 0);
		assertArrayEquals(new double[] {300, 600, 35}, spalten(c));

		// a car bought with a full tank counts from its start odometer
		Verbrauch.setFirstBetankung(CAR, 1, 1000, Sprit.BENZIN);
		// With vollgetankt 1, a gets 1500 − 1000 km and the sum of every vol0 up to it, here only
		// its own 40.
		assertArrayEquals(new double[] {500, 500, 40}, spalten(a));
	}

	@Test
	public void syncRecalculationKeepsUpdateStamp() {
		tanken(T0, 0, 500, 40, 0);
		long c = tanken(T0 + TAG, 500, 1000, 30, 0);
		SQLiteDatabase db = new Datenbank(app).getWritableDatabase();
		// plh1 gets a known value and entfernung is zeroed, so one check shows both the
		// recomputation and the kept stamp.
		db.execSQL("update verlauf set plh1='1', entfernung=0 where _id=" + c);
		db.close();
		// Sync recalculates with false: values right, update stamp untouched
		Verbrauch.setVollBetankung(c, false);
		Cursor cu = DBZugriff.getCursorRaw("select plh1,entfernung from verlauf where _id=" + c);
		cu.moveToFirst();
		assertEquals("1", cu.getString(0));
		assertEquals(500, cu.getDouble(1), 0);
		cu.close();
	}

	@Test
	public void inputParsing() {
		assertEquals(12.5, Werte.StringToDouble("12,5"), 0);
		assertEquals(12.5, Werte.StringToDouble(" 12.5 "), 0);
		assertEquals(0.0, Werte.StringToDouble(""), 0);
		assertEquals(0.0, Werte.StringToDouble("12a"), 0);
		Locale vorher = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals("1,0", Werte.DoubleToString(1.0, "0.0"));
		} finally {
			Locale.setDefault(vorher);
		}
		assertEquals(13.0, Werte.round(12.5, 0), 0);
		// 2.346 × 100 = 234.6 rounds to 235, which divided back gives 2.35.
		assertEquals(2.35, Werte.round(2.346, 2), 1e-12);
	}

	static void assertArrayEquals(double[] erwartet, double[] ist) {
		org.junit.Assert.assertArrayEquals(erwartet, ist, 1e-9);
	}
}
