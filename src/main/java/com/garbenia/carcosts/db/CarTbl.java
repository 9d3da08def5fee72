/*
 * Maps one row of the cars table to public fields and back. SQL_CREATE defines the schema. saveDS
 * writes the fields through DBZugriff, inserting a new row or updating an existing one by id.
 * getDS copies the current cursor row into a new instance and leaves the calling instance
 * unchanged.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class CarTbl implements CarCols {
	public static final String NAME = "cars";

	/**
	 * _id comes first here, and getDS relies on that because it reads the id from column index 0
	 * rather than by name.
	 */
	public static final String[] ALL_COLUMNS = {
			ID, KAUFDATUM, KAUFDATUM_MS, BAUJAHR, TACHO_ANFANG,
			TACHO_ENDE, TANKINHALT, LPG_TANKINHALT, VOLLGETANKT, CARNAME, MARKE, MODELL, PS, SPRIT,
			VERKAUF_DATUM_MS, FAHRGESTELL, WINTERREIFEN, SOMMERREIFEN, KAUFPREIS, NOTIZ,
			PLH0, PLH1, PLH2, VERKAUF_PREIS, WERTVERLUST
	};

	public long id;

	public String carName;
	public String marke;
	public String modell;
	public String kaufdatum;
	public long kaufdatumMS;
	public int baujahr;
	public double tachoAnfang;
	public int tachoEnde;
	public double tankinhalt;
	public double lpg_tankinhalt;
	public int vollgetankt;
	public int ps;
	public int sprit;
	public long verkaufDatumMs;
	public String fahrgestell;
	public String winterreifen;
	public String sommerreifen;
	public String plh0, plh1, plh2;
	public double kaufpreis;
	public double verkaufsPreis;
	public int wertverlust;
	public String notiz;

	/**
	 * plh0 and plh1 are the same column names that DBZugriff fills with creation and update
	 * timestamps. Because saveDS never supplies plh0, each insert gets both stamped. carname and
	 * kaufdatum are NOT NULL and are written from String fields, so a null carName or kaufdatum
	 * makes insertOrThrow throw. The numeric fields are primitives and are always written with a
	 * value.
	 */
	public static final String SQL_CREATE =
					"CREATE TABLE " + NAME + " (" +
							ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
							CARNAME + " TEXT NOT NULL, " +
							MARKE + " TEXT, " +
							MODELL + " TEXT, " +
							KAUFDATUM + " TEXT NOT NULL," +
							KAUFDATUM_MS + " INTEGER," +
							BAUJAHR + " INTEGER, " +
							TACHO_ANFANG + " REAL NOT NULL," +
							TACHO_ENDE + " INTEGER NOT NULL DEFAULT 1," +
							TANKINHALT + " REAL NOT NULL DEFAULT 0," +
							LPG_TANKINHALT + " REAL NOT NULL DEFAULT 0," +
							VOLLGETANKT + " INTEGER NOT NULL," +
							KAUFPREIS + " REAL NOT NULL, " +
							VERKAUF_PREIS + " REAL NOT NULL DEFAULT 0," +
							WERTVERLUST + " REAL NOT NULL DEFAULT 0," +
							PS + " INTEGER, " +
							SPRIT + " INTEGER NOT NULL, " +
							VERKAUF_DATUM_MS + " INTEGER NOT NULL," +
							FAHRGESTELL + " TEXT, " +
							SOMMERREIFEN + " TEXT," +
							WINTERREIFEN + " TEXT," +
							NOTIZ + " TEXT" +
							",plh0 TEXT," +
							"plh1 TEXT," +
							"plh2 TEXT" +
							")";

	public static final String CARS_DELETE = "DELETE FROM " + NAME + " ";

	public static final String VERLAUF_DELETE_BY_ID = "DELETE FROM verlauf WHERE _id = ?";

	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

	/**
	 * A carRowID of 0 marks a new car: insertDS returns the new row id, and that id is returned,
	 * for example 7. Any other value updates the row with that _id and is returned unchanged, so
	 * saveDS(ctx, 7) updates row 7 and returns 7. If no row has that id, nothing changes and the
	 * id is still returned. updateDS is called without its flag, so the update also refreshes
	 * plh1.
	 */
	public long saveDS(Context context, long carRowID) {
		ContentValues cv = new ContentValues();
		cv.put(CarCols.CARNAME, carName);
		cv.put(CarCols.MARKE, marke);
		cv.put(CarCols.MODELL, modell);
		cv.put(CarCols.KAUFDATUM, kaufdatum);
		cv.put(CarCols.KAUFDATUM_MS, kaufdatumMS);
		cv.put(CarCols.BAUJAHR, baujahr);
		cv.put(CarCols.TACHO_ANFANG, tachoAnfang);
		cv.put(CarCols.TANKINHALT, tankinhalt);
		cv.put(CarCols.LPG_TANKINHALT, lpg_tankinhalt);
		cv.put(CarCols.TACHO_ENDE, tachoEnde);
		cv.put(CarCols.VOLLGETANKT, vollgetankt);
		cv.put(CarCols.PS, ps);
		cv.put(CarCols.SPRIT, sprit);
		cv.put(CarCols.VERKAUF_DATUM_MS, verkaufDatumMs);
		cv.put(CarCols.FAHRGESTELL, fahrgestell);
		cv.put(CarCols.WINTERREIFEN, winterreifen);
		cv.put(CarCols.SOMMERREIFEN, sommerreifen);
		cv.put(CarCols.KAUFPREIS, kaufpreis);
		cv.put(CarCols.NOTIZ, notiz);
		cv.put(CarCols.VERKAUF_PREIS, verkaufsPreis);

		// The DBZugriff constructor builds its helper from MyApp's application context rather than
		// from the context passed here. It also opens the shared read connection if that
		// connection is not open yet.
		DBZugriff db = new DBZugriff(context);
		if (carRowID == 0) {
			carRowID = db.insertDS(NAME, cv);
		} else
			db.updateDS(NAME, cv, CarCols.ID + "=" + carRowID);

		return carRowID;
	}

	/**
	 * The cursor must already be positioned on a row and must contain every column read below.
	 * getColumnIndex returns -1 for a column the query did not select.
	 */
	public CarTbl getDS(Cursor cursor) {
		CarTbl dsClone = new CarTbl();
		int kaufdatumIndex = cursor.getColumnIndex(CarCols.KAUFDATUM);
		int kaufdatumMsIndex = cursor.getColumnIndex(CarCols.KAUFDATUM_MS);
		int tachoAnfangIndex = cursor.getColumnIndex(CarCols.TACHO_ANFANG);
		int tachoEndeIndex = cursor.getColumnIndex(CarCols.TACHO_ENDE);
		int carNameIndex = cursor.getColumnIndex(CarCols.CARNAME);
		int markeIndex = cursor.getColumnIndex(CarCols.MARKE);
		int modellIndex = cursor.getColumnIndex(CarCols.MODELL);
		int spritIndex = cursor.getColumnIndex(CarCols.SPRIT);
		int verkaufDatumMsIndex = cursor.getColumnIndex(CarCols.VERKAUF_DATUM_MS);
		int kaufpreisIndex = cursor.getColumnIndex(CarCols.KAUFPREIS);
		int notizIndex = cursor.getColumnIndex(CarCols.NOTIZ);
		int psIndex = cursor.getColumnIndex(CarCols.PS);
		int baujahrIndex = cursor.getColumnIndex(CarCols.BAUJAHR);

		// This reads the id by position, so the query must place _id first, as ALL_COLUMNS does.
		dsClone.id = cursor.getLong(0);
		dsClone.kaufdatum = cursor.getString(kaufdatumIndex);
		dsClone.kaufdatumMS = cursor.getLong(kaufdatumMsIndex);
		dsClone.tachoAnfang = cursor.getDouble(tachoAnfangIndex);
		dsClone.tachoEnde = cursor.getInt(tachoEndeIndex);
		dsClone.carName = cursor.getString(carNameIndex);
		dsClone.marke = cursor.getString(markeIndex);
		dsClone.modell = cursor.getString(modellIndex);
		// baujahr and ps are nullable columns. A NULL value reads as 0 through getInt.
		dsClone.baujahr = cursor.getInt(baujahrIndex);
		dsClone.sprit = cursor.getInt(spritIndex);
		dsClone.verkaufDatumMs = cursor.getLong(verkaufDatumMsIndex);
		dsClone.ps = cursor.getInt(psIndex);
		dsClone.kaufpreis = cursor.getDouble(kaufpreisIndex);
		dsClone.notiz = cursor.getString(notizIndex);

		dsClone.vollgetankt = cursor.getInt(cursor.getColumnIndex(VOLLGETANKT));
		dsClone.tankinhalt = cursor.getDouble(cursor.getColumnIndex(TANKINHALT));
		dsClone.lpg_tankinhalt = cursor.getDouble(cursor.getColumnIndex(LPG_TANKINHALT));
		dsClone.fahrgestell = cursor.getString(cursor.getColumnIndex(FAHRGESTELL));
		dsClone.winterreifen = cursor.getString(cursor.getColumnIndex(WINTERREIFEN));
		dsClone.sommerreifen = cursor.getString(cursor.getColumnIndex(SOMMERREIFEN));
		dsClone.plh0 = cursor.getString(cursor.getColumnIndex(PLH0));
		dsClone.plh1 = cursor.getString(cursor.getColumnIndex(PLH1));
		dsClone.plh2 = cursor.getString(cursor.getColumnIndex(PLH2));
		dsClone.verkaufsPreis = cursor.getDouble(cursor.getColumnIndex(VERKAUF_PREIS));
		// The column is declared REAL but is read as an int, so a stored 12.7 comes back as 12.
		dsClone.wertverlust = cursor.getInt(cursor.getColumnIndex(WERTVERLUST));

		return dsClone;
	}
}
