package com.garbenia.carcosts.common;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

/**
 * Verbrauchsberechnung und die Verbrauchsspalten der Betankungen (verlauf, kat=0):
 * entfernung0 ist die Strecke seit dem vorigen Tankeintrag des Autos, vol0 die getankte Menge.
 * Bei einer Vollbetankung sind entfernung und vol Strecke und Menge seit der vorigen
 * Vollbetankung des Autos mit demselben Sprit, Teilbetankungen dazwischen eingerechnet. Vor der
 * ersten Vollbetankung zählt der Anfangstacho nur, wenn das Auto vollgetankt übernommen wurde;
 * sonst ist entfernung 0 (erste Vollbetankung, kein Verbrauch).
 * Das optionale Boolean am Ende ist wie bei DBZugriff.updateDS: false setzt den
 * Änderungszeitstempel (plh1) nicht (Sync).
 */
public class Verbrauch {
	static final double LITER_GALUK = 4.54609;
	static final double LITER_GALUS = 3.785411784;
	static final double KM_MEILE = 1.609344;

	/**
	 * Verbrauch in der Einheit der Einstellung "verbrauch" aus Menge ("vol") und Strecke
	 * ("entfernung"); bei Strom aus kWh in MyApp.verbrBezStrom. 0, wenn Menge oder Strecke nicht positiv.
	 */
	public static double kalkVerbrauch(double vol, double dist, int sprit) {
		if (!(vol > 0) || !(dist > 0))
			return 0;
		SharedPreferences prefs = MyApp.getPrefs();
		double km = prefs.getString("entfernung", "km").equals("mi") ? dist * KM_MEILE : dist;
		double meilen = km / KM_MEILE;

		if (Helper.sprit_eh[sprit].equals(Helper.EH_STROM)) {
			if (MyApp.verbrBezStrom.equals("km/kWh"))
				return km / vol;
			if (MyApp.verbrBezStrom.equals("mpkWh"))
				return meilen / vol;
			return vol / km * 100;
		}

		String volEh = prefs.getString("vol", "l");
		double liter = vol;
		if (volEh.equals("galuk"))
			liter = vol * LITER_GALUK;
		else if (volEh.equals("galus"))
			liter = vol * LITER_GALUS;

		if (MyApp.verbrEh.equals("km/l"))
			return km / liter;
		if (MyApp.verbrEh.equals("mpguk"))
			return meilen / (liter / LITER_GALUK);
		if (MyApp.verbrEh.equals("mpgus"))
			return meilen / (liter / LITER_GALUS);
		return liter / km * 100;
	}

	/**
	 * Rechnet einen Verbrauch aus kalkVerbrauch in die Stromeinheit (MyApp.verbrBezStrom) um,
	 * mit den kWh je Liter aus Helper.convToKwh. Strom bleibt unverändert.
	 */
	public static double convToKwh(double verbrauch, int sprit) {
		if (Helper.sprit_eh[sprit].equals(Helper.EH_STROM))
			return verbrauch;
		double kwhProLiter = Helper.convToKwh[sprit];
		String eh = MyApp.getPrefs().getString("verbrauch", "l/100km");
		if (eh.equals("km/l"))
			return verbrauch / kwhProLiter;
		if (eh.equals("mpguk"))
			return verbrauch / (kwhProLiter * LITER_GALUK);
		if (eh.equals("mpgus"))
			return verbrauch / (kwhProLiter * LITER_GALUS);
		return verbrauch * kwhProLiter;
	}

	/**
	 * Setzt entfernung0 des nächsten Tankeintrags des Autos nach tsm auf die Strecke ab tacho.
	 */
	public static void setNextFuelStop(long tsm, int car, double tacho, Boolean... plh1) {
		Datenbank dbh = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("select _id,tacho from verlauf where kat=0 and car=? and tsm>? order by tsm limit 1",
					new String[] {"" + car, "" + tsm});
			if (c.moveToFirst()) {
				ContentValues cv = new ContentValues();
				cv.put("entfernung0", c.getDouble(1) - tacho);
				update(db, c.getLong(0), cv, plh1);
			}
			c.close();
		} finally {
			db.close();
			dbh.close();
		}
	}

	/**
	 * Rechnet entfernung und vol des Eintrags neu, wenn er eine Vollbetankung ist.
	 */
	public static void setVollBetankung(long verlaufId, Boolean... plh1) {
		Datenbank dbh = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("select v.car,v.sprit,v.tsm,v.tacho,v.vol0,c.vollgetankt,c.tacho_anfang"
					+ " from verlauf v left join cars c on c._id=v.car where v._id=? and v.kat=0 and v.teilbetankung=0",
					new String[] {"" + verlaufId});
			if (c.moveToFirst())
				kalkVollBetankung(db, verlaufId, c.getLong(0), c.getInt(1), c.getLong(2), c.getDouble(3), c.getDouble(4),
						c.getInt(5), c.getDouble(6), plh1);
			c.close();
		} finally {
			db.close();
			dbh.close();
		}
	}

	/**
	 * Rechnet die nächste Vollbetankung des Autos mit diesem Sprit nach tsm neu.
	 */
	public static void setNextVollBetankung(long tsm, int car, int sprit, Boolean... plh1) {
		Datenbank dbh = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("select v._id,v.tsm,v.tacho,v.vol0,c.vollgetankt,c.tacho_anfang"
					+ " from verlauf v left join cars c on c._id=v.car"
					+ " where v.kat=0 and v.teilbetankung=0 and v.car=? and v.sprit=? and v.tsm>? order by v.tsm limit 1",
					new String[] {"" + car, "" + sprit, "" + tsm});
			if (c.moveToFirst())
				kalkVollBetankung(db, c.getLong(0), car, sprit, c.getLong(1), c.getDouble(2), c.getDouble(3),
						c.getInt(4), c.getDouble(5), plh1);
			c.close();
		} finally {
			db.close();
			dbh.close();
		}
	}

	/**
	 * Rechnet die erste Vollbetankung des Autos mit diesem Sprit neu, mit den Anfangswerten des Autos.
	 */
	public static void setFirstBetankung(long car, int vollgetankt, double tachoAnfang, int sprit) {
		Datenbank dbh = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("select _id,tsm,tacho,vol0 from verlauf"
					+ " where kat=0 and teilbetankung=0 and car=? and sprit=? order by tsm limit 1",
					new String[] {"" + car, "" + sprit});
			if (c.moveToFirst())
				kalkVollBetankung(db, c.getLong(0), car, sprit, c.getLong(1), c.getDouble(2), c.getDouble(3),
						vollgetankt, tachoAnfang);
			c.close();
		} finally {
			db.close();
			dbh.close();
		}
	}

	/**
	 * Rechnet alle Vollbetankungen des Autos neu (nach einem Wechsel auf einen einzigen Sprit).
	 */
	public static void setAllEntries(int car, int vollgetankt, double tachoAnfang) {
		Datenbank dbh = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("select _id,sprit,tsm,tacho,vol0 from verlauf"
					+ " where kat=0 and teilbetankung=0 and car=? order by tsm",
					new String[] {"" + car});
			while (c.moveToNext())
				kalkVollBetankung(db, c.getLong(0), car, c.getInt(1), c.getLong(2), c.getDouble(3), c.getDouble(4),
						vollgetankt, tachoAnfang);
			c.close();
		} finally {
			db.close();
			dbh.close();
		}
	}

	/**
	 * Gibt es Vollbetankungen mit Strecke, aus denen sich ein Verbrauch ergibt?
	 */
	public static boolean testVerbrauchDaten(int carId) {
		return vorhanden("verlauf", Cars.getCarWhere(carId, null, "car") + " AND kat=0 AND teilbetankung=0 AND entfernung>0");
	}

	/**
	 * Gibt es überhaupt Betankungen?
	 */
	public static boolean testTankenDaten(int carId) {
		return vorhanden("verlauf", Cars.getCarWhere(carId, null, "car") + " AND kat=0");
	}

	/**
	 * Hat ein Auto der Auswahl einen Tankinhalt (für die Reichweite)?
	 */
	public static boolean testReichweiteDaten(int carId) {
		return vorhanden("cars", Cars.getCarWhere(carId, null, "_id") + " AND (tankinhalt>0 OR lpg_tankinhalt>0)");
	}

	private static boolean vorhanden(String tabelle, String where) {
		Cursor c = DBZugriff.getCursor(tabelle, false, new String[] {"_id"}, where, null, "1");
		boolean ret = c.moveToFirst();
		c.close();
		return ret;
	}

	private static void kalkVollBetankung(SQLiteDatabase db, long id, long car, int sprit, long tsm, double tacho,
			double vol0, int vollgetankt, double tachoAnfang, Boolean... plh1) {
		double entfernung, vol;
		// vorige Vollbetankung mit demselben Sprit
		Cursor c = db.rawQuery("select tacho,tsm from verlauf"
				+ " where kat=0 and teilbetankung=0 and car=? and sprit=? and tsm<? and _id!=? order by tsm desc limit 1",
				new String[] {"" + car, "" + sprit, "" + tsm, "" + id});
		if (c.moveToFirst()) {
			entfernung = tacho - c.getDouble(0);
			vol = summeVol0(db, car, sprit, c.getLong(1), tsm);
		} else if (vollgetankt == 1) {
			entfernung = tacho - tachoAnfang;
			vol = summeVol0(db, car, sprit, Long.MIN_VALUE, tsm);
		} else {
			entfernung = 0;
			vol = vol0;
		}
		c.close();

		ContentValues cv = new ContentValues();
		cv.put("entfernung", entfernung);
		cv.put("vol", vol);
		update(db, id, cv, plh1);
	}

	// getankte Menge des Autos mit dem Sprit nach von bis einschließlich bis
	private static double summeVol0(SQLiteDatabase db, long car, int sprit, long von, long bis) {
		Cursor c = db.rawQuery("select sum(vol0) from verlauf where kat=0 and car=? and sprit=? and tsm>? and tsm<=?",
				new String[] {"" + car, "" + sprit, "" + von, "" + bis});
		double sum = c.moveToFirst() ? c.getDouble(0) : 0;
		c.close();
		return sum;
	}

	private static void update(SQLiteDatabase db, long id, ContentValues cv, Boolean... plh1) {
		if (plh1 == null || plh1.length <= 0 || plh1[0])
			cv.put("plh1", System.currentTimeMillis());
		db.update("verlauf", cv, "_id=?", new String[] {"" + id});
	}
}
