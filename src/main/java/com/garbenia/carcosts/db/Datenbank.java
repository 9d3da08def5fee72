/*
 * Creates, upgrades and seeds the app's SQLite database through Android's SQLiteOpenHelper. On a
 * fresh install, onCreate builds verlauf, cars, tankstellen and posten and inserts one welcome
 * entry, one car and fourteen cost items. It then runs the same table builders that onUpgrade
 * uses, followed by sync seeding and the period defaults. onUpgrade rebuilds the four oldest
 * tables by copying them aside, recreating them and reinserting each row with its old _id, then
 * adds the later tables according to the old version. Each builder checks sqlite_master first, so
 * it can be called on either path. Call order matters because initSync writes to tables made by
 * createReminders and createSyncTables, and the period defaults read verlauf and cars.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;

import java.util.Calendar;
import java.util.Date;

public class Datenbank extends SQLiteOpenHelper {

	/**
	 * Log tag used only by onCreate and onUpgrade; the helper methods log under their own literal
	 * tags.
	 */
	public static final String TAG = "TotalCarCosts";

	/**
	 * File name handed to SQLiteOpenHelper, which creates or opens this file in the app's database
	 * directory.
	 */
	public static final String NAME = "carcosts.db";

	/**
	 * Schema version stored in the database file; when it is higher than the stored value,
	 * SQLiteOpenHelper calls onUpgrade with the old number. Raising it needs a matching
	 * version-gated step in onUpgrade and the same table in onCreate, or fresh installs and
	 * upgraded installs will differ.
	 */
	private static final int VERSION = 28;

	/**
	 * Only records name and version; SQLiteOpenHelper does not open the file, or call onCreate or
	 * onUpgrade, until a readable or writable database is first requested.
	 */
	public Datenbank(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w(TAG,"Creating database");
		// The three route-share defaults 34, 33 and 33 add up to 100; plh0 to plh2 are free text
		// slots, and initSync fills plh0 and plh1.
		String sql = "CREATE TABLE verlauf " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"ts TEXT NOT NULL," +
				"tsm INTEGER NOT NULL," +
				"mode INTEGER NOT NULL DEFAULT 0," +
				"master_kat INTEGER NOT NULL DEFAULT 0," +
				"kat INTEGER NOT NULL," +
				"fahrer INTEGER NOT NULL," +
				"car INTEGER NOT NULL," +
				"tacho REAL NOT NULL," +
				"entfernung0 REAL NOT NULL," +
				"entfernung REAL NOT NULL," +
				"notiz_titel TEXT," +
				"notiz TEXT," +
				"kosten REAL NOT NULL, " +
				"tankstelle INTEGER NOT NULL, " +
				"sprit INTEGER NOT NULL, " +
				"sprit_sub INTEGER NOT NULL, " +
				"vol0 REAL NOT NULL,"  +
				"vol REAL NOT NULL,"  +
				"teilbetankung INTEGER NOT NULL,"  +
				"autobahn INTEGER DEFAULT 34,"  +
				"landstrasse INTEGER DEFAULT 33,"  +
				"stadt INTEGER DEFAULT 33,"  +
				"plh0 TEXT,plh1 TEXT,plh2 TEXT " +
				")";

		db.execSQL(sql);

		// Columns marked NOT NULL without a default must be supplied by every insert, as initCars
		// and convCars do.
		sql =	"CREATE TABLE cars " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"carname TEXT NOT NULL, " + 
				"marke TEXT, " + 
				"modell TEXT, " + 
				"kaufdatum TEXT NOT NULL," +
				"kaufdatum_ms INTEGER," +
				"baujahr INTEGER, " +
				"tacho_anfang REAL NOT NULL," +
				"use_tacho INTEGER NOT NULL DEFAULT 1,"+
				"tankinhalt REAL NOT NULL DEFAULT 0," +
				"lpg_tankinhalt REAL NOT NULL DEFAULT 0," +
				"vollgetankt INTEGER NOT NULL," +
				"kaufpreis REAL NOT NULL, "+ 
				"neuwert REAL NOT NULL DEFAULT 0," +
				"wertverlust REAL NOT NULL DEFAULT 0," +
				"ps INTEGER, " +
				"sprit INTEGER NOT NULL, " +
				"spritsub INTEGER NOT NULL," +
				"fahrgestell TEXT, " +
				"sommerreifen TEXT," +
				"winterreifen TEXT," +
				"notiz TEXT," +	
				"plh0 TEXT,plh1 TEXT,plh2 TEXT" +
				")";
		db.execSQL(sql);
		
		sql = 	"CREATE TABLE tankstellen " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT, " +
				"display INTEGER NOT NULL DEFAULT 1," +			// 1 = show tankstation	0 = hide tankstation
				"ort TEXT," +
				"laenge REAL NOT NULL DEFAULT 0," +
				"breite REAL NOT NULL DEFAULT 0," +
				"plh0 TEXT,plh1 TEXT,plh2 TEXT " +	
				")";
		db.execSQL(sql);

		// tacho_erf and einmal_zahlung are separate flags here; convPosten moves the older meaning
		// of tacho_erf into einmal_zahlung.
		sql = 	"CREATE TABLE posten " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"master_kat INTEGER NOT NULL DEFAULT 0," +		
				"name TEXT NOT NULL," +
				"mode INTEGER NOT NULL DEFAULT 0,"+
				"kosten REAL NOT NULL, " +
				"car INTEGER NOT NULL," +
				"tacho_erf INTEGER NOT NULL," +		// is treated as a bool (0, 1)
				"wh TEXT NOT NULL," +
				"wh_aktiv INTEGER NOT NULL DEFAULT 1," +
				"woche_tag INTEGER NOT NULL,"+
				"monat_tag INTEGER NOT NULL,"+
				"jahr_tag INTEGER NOT NULL,"+
				"jahr_monat INTEGER NOT NULL,"+
				"wh_start TEXT NOT NULL,"+
				"wh_start_ms INTEGER NOT NULL,"+
				"einmal_zahlung INTEGER NOT NULL DEFAULT 0," +
				"notiz TEXT,"+	
				"plh0 TEXT,plh1 TEXT,plh2 TEXT " +
				")";	
		db.execSQL(sql);
		// Seed order follows the tables: the cost items point to car 1, which is the _id the first
		// row of a fresh AUTOINCREMENT cars table receives.
		initVerlauf(db);
		initCars(db);
		initPosten(db);
		// Must come before initSync, which updates reminders and alarms and would fail with an
		// SQLite error if either table were missing.
		createReminders(db);
		createSyncTables(db);
		initSync(db);
		createConverterTable(db);
		createFotoTable(db);
		createCarGroupTable(db);
		// Last, because it reads the seeded verlauf and cars rows to set up the period list.
		createAndInitPeriodDefaultTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		// All four table rebuilds run for any version up to 18; inside them only version 18 gets
		// the extra column moves, and older versions get a plain copy.
		if (oldVersion <= 18 ) {	// upgrade major db changes
			convVerlauf(db, oldVersion, newVersion);
			convPosten(db, oldVersion, newVersion);
			convCars(db, oldVersion, newVersion);
			convTankstellen(db);
		}
		// createReminders skips tables that already exist, so a database that got here through the
		// earlier branch is not affected twice.
		if (oldVersion <= 20)
			createReminders(db);

		// Each later step runs only when the upgrade crosses its version. For example, 25 to 28
		// creates fotos, car_groups and period_default but not sync, while 21 to 28 also creates
		// and seeds sync.
		if ((newVersion >= 22) && (oldVersion < 22)) {
			// Tables rebuilt by the conversions above leave plh columns null; initSync then copies
			// the _id into plh0 and plh1 for rows that existed before the sync step.
			createSyncTables(db);
			initSync(db);
		}

		if ((newVersion >= 23) && (oldVersion < 23))
			createConverterTable(db);

		if ((newVersion >= 26) && (oldVersion < 26))
			createFotoTable(db);

		if ((newVersion >= 27) && (oldVersion < 27))
			createCarGroupTable(db);

		if ((newVersion >= 28) && (oldVersion < 28))
			createAndInitPeriodDefaultTable(db);

	}

	// fills plh0 and plh1 of every entry with its _id for the sync
	private void initSync(SQLiteDatabase db) {
		// Only these six tables are stamped; rates, fotos, car_groups and period_default are not.
		db.execSQL("update verlauf set plh0=_id,plh1=_id");
		db.execSQL("update cars set plh0=_id,plh1=_id");
		db.execSQL("update posten set plh0=_id,plh1=_id");
		db.execSQL("update tankstellen set plh0=_id,plh1=_id");
		db.execSQL("update alarms set plh0=_id,plh1=_id");
		db.execSQL("update reminders set plh0=_id,plh1=_id");
		// Adds one sync row with last_sync 0 on each call, so a second call would leave two rows.
		db.execSQL("insert into sync (last_sync) values(0)");
	}

	// puts the first element to view in verlauf table to inform the user
	private void initVerlauf(SQLiteDatabase db) {
		// Text comes from the app's string resources, so the welcome note is stored in whatever
		// language is active when the database is created.
		Resources res=MyApp.getInstance().getResources();
		Calendar now = Calendar.getInstance();
		// tsm keeps the same moment in milliseconds, alongside the text form in ts.
		long touch = now.getTimeInMillis();
		Date date = now.getTime();
		String timestamp = Datum.getIntTimestamp(date);

		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		// kat -2 marks a note entry; convVerlauf splits title and text only for rows with this
		// value.
		values.put("kat", 	-2);
		values.put("tsm", touch);
		values.put("ts", timestamp);
		// car 0 keeps this row out of the minimum-date query in createAndInitPeriodDefaultTable,
		// which only looks at car>0.
		values.put("car", 0);
		values.put("notiz_titel", res.getString(R.string.db_welcome_title));
		values.put("notiz", res.getString(R.string.db_welcome_txt));
		// The zeros satisfy the NOT NULL columns that have no default; mode, master_kat and the
		// route shares take their table defaults.
		values.put("fahrer", 0);
		values.put("tacho", 0);
		values.put("entfernung0", 0);
		values.put("entfernung", 0);
		values.put("kosten", 0);
		values.put("tankstelle", 0);
		values.put("sprit", 0);
		values.put("sprit_sub", 0);
		values.put("vol0", 0);
		values.put("vol", 0);
		values.put("teilbetankung", 0);

		// insertOrThrow raises SQLException on failure instead of returning -1, which aborts the
		// surrounding onCreate transaction.
		db.insertOrThrow("verlauf", null, values);
	}

	// creates the first car in cars table
	private void initCars(SQLiteDatabase db) {
		Resources res=MyApp.getInstance().getResources();
		Calendar now = Calendar.getInstance();
		Date date = now.getTime();
		// kaufdatum holds the text date and kaufdatum_ms the same moment in milliseconds; later
		// code reads the millisecond column for the earliest purchase date.
		String actualDate = Datum.getIntDatestamp(date);

		ContentValues values = new ContentValues();
		values.put("carname", 	res.getString(R.string.db_stdcar));
		values.put("marke", "");
		values.put("modell", "");
		values.put("kaufdatum", 	actualDate);
		values.put("kaufdatum_ms", now.getTimeInMillis());
		// The literal 0000 is an int equal to 0.
		values.put("baujahr", 0000);
		values.put("tacho_anfang", 0);
		values.put("vollgetankt", 0);
		values.put("kaufpreis", 0);
		values.put("ps", 0);
		// Only the required columns are set; use_tacho takes its default 1, and tankinhalt,
		// lpg_tankinhalt, neuwert and wertverlust default to 0.
		values.put("sprit", 1);
		values.put("spritsub", 0);
		values.put("notiz", "");

		db.insertOrThrow("cars", null, values);
	}

	// creates a couple of default expenses in posten table
	private void initPosten(SQLiteDatabase db) {
		Resources res=MyApp.getInstance().getResources();
		Calendar now = Calendar.getInstance();
		Date date = now.getTime();
		// One date, and one Calendar for its milliseconds, is shared by all fourteen items, so
		// every item has the same wh_start.
		String actualDate = Datum.getIntDatestamp(date);


		ContentValues values = new ContentValues();
		// The fourteen inserts below differ only in master_kat and the name resource. Each uses wh
		// "none" and wh_aktiv 0, so none starts as an active repeating cost; mode and
		// einmal_zahlung take their default 0.
		values.put("master_kat", 		3);
		values.put("name", 	res.getString(R.string.db_versicherung));
		values.put("kosten", 		0);
		// car 1 is the car created by initCars on the same empty table.
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		4);
		values.put("name", 	res.getString(R.string.db_wartung));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		4);
		values.put("name", 	res.getString(R.string.db_reparatur));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		4);
		values.put("name", 	res.getString(R.string.db_reifenwechsel));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		2);
		values.put("name", 	res.getString(R.string.db_steuer));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		8);
		values.put("name", 	res.getString(R.string.db_erstattung));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		2);
		values.put("name", 	res.getString(R.string.db_parken));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		1);
		values.put("name", 	res.getString(R.string.db_kredit));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		1);
		values.put("name", 	res.getString(R.string.db_leasing));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		5);
		values.put("name", 	res.getString(R.string.db_aussenreinigung));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		5);
		values.put("name", 	res.getString(R.string.db_innenreinigung));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		5);
		values.put("name", 	res.getString(R.string.db_lack));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat", 		6);
		values.put("name", 	res.getString(R.string.db_zubehoer));
		values.put("kosten", 		0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);

		values = new ContentValues();
		values.put("master_kat",		6);
		values.put("name", 				res.getString(R.string.db_tuning));
		values.put("kosten", 			0);
		values.put("car", 				1);
		values.put("tacho_erf", 		0);
		values.put("wh", 				"none");
		values.put("wh_aktiv", 			0);
		values.put("woche_tag",			1);
		values.put("monat_tag",			1);
		values.put("jahr_tag",			1);
		values.put("jahr_monat",		0);
		values.put("wh_start", 			actualDate);
		values.put("wh_start_ms", 		now.getTimeInMillis());
		values.put("notiz", 			"");

		db.insertOrThrow("posten", null, values);
	}

	private void convVerlauf(SQLiteDatabase db, int oldVersion, int newVersion) {
		// count() over sqlite_master for this name gives 1 when the table exists and 0 otherwise,
		// so the rebuild is skipped on a database that never had verlauf.
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='verlauf'",null,null,null,"","");
		if (c.moveToFirst()) {
			Log.d( "DEBUG-carcosts","Table verlauf exists: "+c.getInt(0));

			if (c.getInt(0) == 1) { // ONLY UPGRADE IF TABLE EXISTS

			// Clears a leftover copy from an interrupted run so the CREATE ... AS below does not
			// fail.
			db.execSQL("DROP TABLE IF EXISTS\tverlauf_tmp");
			// CREATE TABLE AS copies the data but not the primary key, AUTOINCREMENT or NOT NULL
			// rules, which is why verlauf is dropped and recreated from the full definition.
			db.execSQL("CREATE TABLE verlauf_tmp as select * from verlauf");
			db.execSQL("DROP TABLE IF EXISTS\tverlauf");

			String sql = "CREATE TABLE verlauf " +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"ts TEXT NOT NULL," +
					"tsm INTEGER NOT NULL," +
					"mode INTEGER NOT NULL DEFAULT 0," +
					"master_kat INTEGER NOT NULL DEFAULT 0," +
					"kat INTEGER NOT NULL," +
					"fahrer INTEGER NOT NULL," +
					"car INTEGER NOT NULL," +
					"tacho REAL NOT NULL," +
					"entfernung0 REAL NOT NULL," +
					"entfernung REAL NOT NULL," +
					"notiz_titel TEXT," +
					"notiz TEXT," +
					"kosten REAL NOT NULL, " +
					"tankstelle INTEGER NOT NULL, " +
					"sprit INTEGER NOT NULL, " +
					"sprit_sub INTEGER NOT NULL, " +
					"vol0 REAL NOT NULL,"  +
					"vol REAL NOT NULL,"  +
					"teilbetankung INTEGER NOT NULL,"  +
					"autobahn INTEGER DEFAULT 34,"  +
					"landstrasse INTEGER DEFAULT 33,"  +
					"stadt INTEGER DEFAULT 33,"  +
					"plh0 TEXT,plh1 TEXT,plh2 TEXT " +
					")";

			db.execSQL(sql);

			// One ContentValues is reused for every row; this works because each key is either
			// written on every iteration or depends only on which columns the old table has, which
			// is the same for all rows.
			ContentValues values = new ContentValues();
			// Rows are read in _id order and reinserted with their original _id, so other tables
			// that refer to these ids still match.
			Cursor cv = db.query(false, "verlauf_tmp",new String[]{"*"}, "", null, null, null, "_id", "");

			while (cv.moveToNext()) {
				values.put("_id", cv.getInt(cv.getColumnIndex("_id")));
				values.put("ts",cv.getString(cv.getColumnIndex("ts")));
				values.put("tsm",cv.getLong(cv.getColumnIndex("tsm")));
				values.put("master_kat",cv.getInt(cv.getColumnIndex("master_kat")));
				values.put("kat",cv.getInt(cv.getColumnIndex("kat")));
				values.put("fahrer",cv.getInt(cv.getColumnIndex("fahrer")));
				values.put("car",cv.getInt(cv.getColumnIndex("car")));
				values.put("tacho",cv.getDouble(cv.getColumnIndex("tacho")));
				values.put("entfernung",cv.getDouble(cv.getColumnIndex("entfernung")));
				values.put("kosten",cv.getDouble(cv.getColumnIndex("kosten")));
				values.put("tankstelle",cv.getInt(cv.getColumnIndex("tankstelle")));
				values.put("sprit",cv.getInt(cv.getColumnIndex("sprit")));
				values.put("sprit_sub",cv.getInt(cv.getColumnIndex("sprit_sub")));
				values.put("vol",cv.getDouble(cv.getColumnIndex("vol")));
				values.put("teilbetankung",cv.getInt(cv.getColumnIndex("teilbetankung")));
				// Older tables may not have the route-share columns; when one is missing, the key
				// is never put and the new column takes its default (34, 33 or 33).
				if (cv.getColumnIndex("autobahn") != -1)
					values.put("autobahn",cv.getInt(cv.getColumnIndex("autobahn")));
				if (cv.getColumnIndex("landstrasse") != -1)
					values.put("landstrasse",cv.getInt(cv.getColumnIndex("landstrasse")));
				if (cv.getColumnIndex("stadt") != -1)
					values.put("stadt",cv.getInt(cv.getColumnIndex("stadt")));

				// Rows from a table without entfernung0 or vol0 copy the current value. For
				// example, entfernung 120.5 with no entfernung0 column gives entfernung0 = 120.5.
				if (cv.getColumnIndex("entfernung0") !=-1 )
					values.put("entfernung0",cv.getDouble(cv.getColumnIndex("entfernung0")));
				else
					values.put("entfernung0",cv.getDouble(cv.getColumnIndex("entfernung")));
				if (cv.getColumnIndex("vol0") !=-1)
					values.put("vol0",cv.getDouble(cv.getColumnIndex("vol0")));
				else
					values.put("vol0",cv.getDouble(cv.getColumnIndex("vol")));

				// Set on every row so a title split from an earlier note cannot carry over to the
				// next row through the reused values.
				values.put("notiz_titel","");  // no title for old verlauf entries necessary
				if (oldVersion == 18) {
					// notes stored title and text in one column, separated by a marker
					if (-2 == cv.getInt(cv.getColumnIndex("kat"))) {
						// Example: "Oil<__-- ENDE TITEL --__>Changed" gives title "Oil" and text
						// "Changed". Without the marker, the whole string becomes the title and
						// the text is empty.
						String[] sarray = cv.getString(cv.getColumnIndex("notiz")).split("<__-- ENDE TITEL --__>");
						String title;
						if (sarray.length > 0)
							title = sarray[0];
						else
							title = "";
						String text;
						if (sarray.length > 1)
							text = sarray[1];
						else
							text = "";
						values.put("notiz_titel",title);
						values.put("notiz",text);
					} else
						values.put("notiz",cv.getString(cv.getColumnIndex("notiz")));
				} else
					values.put("notiz",cv.getString(cv.getColumnIndex("notiz")));

				// mode, plh0, plh1 and plh2 are never put, so rebuilt rows get mode 0 and null plh
				// columns.
				db.insertOrThrow("verlauf",null,values);
			}

			cv.close();

			// The copy is dropped only after every row has been reinserted.
			db.execSQL("DROP TABLE IF EXISTS verlauf_tmp");

			}
		}
		c.close();

	}

	private void convPosten(SQLiteDatabase db, int oldVersion, int newVersion) {
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='posten'",null,null,null,"","");
		if (c.moveToFirst()) {
			Log.d("DEBUG-carcosts", "Table posten exists: " + c.getInt(0));

			// Same copy, drop, recreate and reinsert sequence as convVerlauf, again keeping each
			// _id.
			if (c.getInt(0) == 1) { // ONLY UPGRADE IF TABLE EXISTS

				db.execSQL("DROP TABLE IF EXISTS\tposten_tmp");
				db.execSQL("CREATE TABLE posten_tmp as select * from posten");
				db.execSQL("DROP TABLE IF EXISTS\tposten");

				String sql = "CREATE TABLE posten " +
						"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"master_kat INTEGER NOT NULL DEFAULT 0," +
						"name TEXT NOT NULL," +
						"mode INTEGER NOT NULL DEFAULT 0," +
						"kosten REAL NOT NULL, " +
						"car INTEGER NOT NULL," +
						"tacho_erf INTEGER NOT NULL," +
						"wh TEXT NOT NULL," +
						"wh_aktiv INTEGER NOT NULL DEFAULT 1," +
						"woche_tag INTEGER NOT NULL," +
						"monat_tag INTEGER NOT NULL," +
						"jahr_tag INTEGER NOT NULL," +
						"jahr_monat INTEGER NOT NULL," +
						"wh_start TEXT NOT NULL," +
						"wh_start_ms INTEGER NOT NULL," +
						"einmal_zahlung INTEGER NOT NULL DEFAULT 0," +
						"notiz TEXT," +
						"plh0 TEXT,plh1 TEXT,plh2 TEXT " +
						")";

				db.execSQL(sql);

				ContentValues values = new ContentValues();
				Cursor cv = db.query(false, "posten_tmp",new String[]{"*"}, "", null, null, null, "_id", "");

				while (cv.moveToNext()) {
					values.put("_id",cv.getInt(cv.getColumnIndex("_id")));
					values.put("master_kat",cv.getInt(cv.getColumnIndex("master_kat")));
					values.put("name",cv.getString(cv.getColumnIndex("name")));
					values.put("kosten",cv.getDouble(cv.getColumnIndex("kosten")));
					values.put("car",cv.getInt(cv.getColumnIndex("car")));
					values.put("wh",cv.getString(cv.getColumnIndex("wh")));
					values.put("wh_aktiv",cv.getInt(cv.getColumnIndex("wh_aktiv")));
					values.put("woche_tag",cv.getInt(cv.getColumnIndex("woche_tag")));
					values.put("monat_tag",cv.getInt(cv.getColumnIndex("monat_tag")));
					values.put("jahr_tag",cv.getInt(cv.getColumnIndex("jahr_tag")));
					values.put("jahr_monat",cv.getInt(cv.getColumnIndex("jahr_monat")));
					values.put("wh_start",cv.getString(cv.getColumnIndex("wh_start")));
					values.put("wh_start_ms",cv.getLong(cv.getColumnIndex("wh_start_ms")));
					values.put("notiz",cv.getString(cv.getColumnIndex("notiz")));

					// In version 18 tacho_erf held the one-time payment flag. Its value moves to
					// einmal_zahlung, and tacho_erf restarts as 0 for its new yes/no meaning.
					if (oldVersion == 18) { // tacho-erf is changed to einmal_zahlung
						values.put("einmal_zahlung",cv.getInt(cv.getColumnIndex("tacho_erf")));
						values.put("tacho_erf", 0);    // new tacho_erf will now be a boolean
					} else
						values.put("tacho_erf", 0);

					// mode is not copied, so every rebuilt item gets mode 0.
					db.insertOrThrow("posten",null,values);
				}

				cv.close();

				db.execSQL("DROP TABLE IF EXISTS posten_tmp");
			}
		}
		c.close();

	}

	private void convCars(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='cars'",null,null,null,"","");
		if (c.moveToFirst()) {
			if (c.getInt(0) == 1) { // ONLY UPGRADE IF TABLE EXISTS

				// Same rebuild pattern as the other conversions; unlike them, it writes no debug
				// log of the existence count.
				db.execSQL("DROP TABLE IF EXISTS cars_tmp");
				db.execSQL("CREATE TABLE cars_tmp as select * from cars");
				db.execSQL("DROP TABLE IF EXISTS cars");

				String sql =	"CREATE TABLE cars " +
						"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"carname TEXT NOT NULL, " +
						"marke TEXT, " +
						"modell TEXT, " +
						"kaufdatum TEXT NOT NULL," +
						"kaufdatum_ms INTEGER," +
						"baujahr INTEGER, " +
						"tacho_anfang REAL NOT NULL," +
						"use_tacho INTEGER NOT NULL DEFAULT 1,"+
						"tankinhalt REAL NOT NULL DEFAULT 0," +
						"lpg_tankinhalt REAL NOT NULL DEFAULT 0," +
						"vollgetankt INTEGER NOT NULL," +
						"kaufpreis REAL NOT NULL, "  +
						"neuwert REAL NOT NULL DEFAULT 0," +
						"wertverlust REAL NOT NULL DEFAULT 0," +
						"ps INTEGER, " +
						"sprit INTEGER NOT NULL, " +
						"spritsub INTEGER NOT NULL," +
						"fahrgestell TEXT, " +
						"sommerreifen TEXT," +
						"winterreifen TEXT," +
						"notiz TEXT," +
						"plh0 TEXT,plh1 TEXT,plh2 TEXT" +
						")";

				db.execSQL(sql);

				ContentValues values = new ContentValues();

				Cursor cv = db.query(false, "cars_tmp",new String[]{"*"}, "", null, null, null, "_id", "");

				while (cv.moveToNext()) {
					values.put("_id",cv.getInt(cv.getColumnIndex("_id")));
					values.put("carname",cv.getString(cv.getColumnIndex("carname")));
					values.put("marke",cv.getString(cv.getColumnIndex("marke")));
					values.put("modell",cv.getString(cv.getColumnIndex("modell")));
					values.put("kaufdatum",cv.getString(cv.getColumnIndex("kaufdatum")));
					values.put("kaufdatum_ms",cv.getLong(cv.getColumnIndex("kaufdatum_ms")));
					values.put("baujahr",cv.getInt(cv.getColumnIndex("baujahr")));
					values.put("tacho_anfang",cv.getDouble(cv.getColumnIndex("tacho_anfang")));
					values.put("vollgetankt",cv.getInt(cv.getColumnIndex("vollgetankt")));
					values.put("kaufpreis",cv.getDouble(cv.getColumnIndex("kaufpreis")));
					values.put("ps",cv.getInt(cv.getColumnIndex("ps")));
					values.put("sprit",cv.getInt(cv.getColumnIndex("sprit")));
					values.put("spritsub",cv.getInt(cv.getColumnIndex("spritsub")));
					values.put("notiz",cv.getString(cv.getColumnIndex("notiz")));

					// When the old table lacks tankinhalt, the key is never put and the column
					// defaults to 0. use_tacho, neuwert and wertverlust always take their defaults
					// here.
					if (cv.getColumnIndex("tankinhalt") !=-1 )
						values.put("tankinhalt",cv.getDouble(cv.getColumnIndex("tankinhalt")));

					// For version 18 the value held in spritsub is moved to lpg_tankinhalt. It is
					// read with getInt, so a fractional stored value loses its fraction, and
					// spritsub is reset to 0.
					if (oldVersion == 18) {
						values.put("lpg_tankinhalt",cv.getInt(cv.getColumnIndex("spritsub")));
						values.put("spritsub", 0);
					}

					db.insertOrThrow("cars",null,values);
				}

				cv.close();

				db.execSQL("DROP TABLE IF EXISTS cars_tmp");
			}
		}
		c.close();

	}

	private void convTankstellen(SQLiteDatabase db) {
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='tankstellen'",null,null,null,"","");
		if (c.moveToFirst()) {
			Log.d("DEBUG-carcosts", "Table tankstellen exists: " + c.getInt(0));

			if (c.getInt(0) == 1) { // ONLY UPGRADE IF TABLE EXISTS

				db.execSQL("DROP TABLE IF EXISTS\ttankstellen_tmp");
				db.execSQL("CREATE TABLE tankstellen_tmp as select * from tankstellen");
				db.execSQL("DROP TABLE IF EXISTS\ttankstellen");

				String sql = "CREATE TABLE tankstellen " +
						"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"name TEXT, " +
						"display INTEGER NOT NULL DEFAULT 1," +
						"ort TEXT," +
						"laenge REAL NOT NULL DEFAULT 0," +
						"breite REAL NOT NULL DEFAULT 0," +
						"plh0 TEXT,plh1 TEXT,plh2 TEXT " +
						")";

				db.execSQL(sql);

				ContentValues values = new ContentValues();
				Cursor cv = db.query(false, "tankstellen_tmp", new String[]{"*"}, "", null, null, null, "_id", "");

				// Only _id, name and display are carried over; ort stays null and laenge and
				// breite take their default 0.
				while (cv.moveToNext()) {
					values.put("_id", cv.getInt(cv.getColumnIndex("_id")));
					values.put("name", cv.getString(cv.getColumnIndex("name")));
					values.put("display", cv.getInt(cv.getColumnIndex("display")));

					db.insertOrThrow("tankstellen", null, values);
				}

				cv.close();

				db.execSQL("DROP TABLE IF EXISTS tankstellen_tmp");
			}
			c.close();
		}
	}

	private void createReminders(SQLiteDatabase db) {
		// The two flags are filled from separate sqlite_master counts, so either table can be
		// created while the other is kept.
		boolean exists1 =false, exists2=false;
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='reminders'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists1=true;
		c.close();

		c = db.query(false,"sqlite_master",new String[]{"count()"},"name='alarms'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists2=true;
		c.close();

		// Skipping an existing table lets this run from both onCreate and onUpgrade without a
		// "table already exists" error.
		if (!exists1) {
			Log.w("CarCostsComplete","Creating table reminders");
			String sql = "CREATE TABLE reminders (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"type TEXT," +
				"car INTEGER NOT NULL DEFAULT 0," +
				"active INTEGER NOT NULL DEFAULT 0," +
				"time_active INTEGER NOT NULL DEFAULT 0," +
				"distance_active INTEGER NOT NULL DEFAULT 0," +

				"title TEXT," +
				"message TEXT," +
				"start_timeMs INTEGER NOT NULL DEFAULT 0," +		// store date of first reminder
				"start_timeStr TEXT," +
				"start_distance INTEGER NOT NULL DEFAULT 0," +
				"interval_month INTEGER NOT NULL DEFAULT 0," +
				"interval_years INTEGER NOT NULL DEFAULT 0," +
				"interval_ms INTEGER NOT NULL DEFAULT 0," +
				"interval_distance INTEGER NOT NULL DEFAULT 0," +	// store interval for distance

				"sound INTEGER," +
				"led INTEGER NOT NULL DEFAULT 0," +
				"plh0 TEXT,plh1 TEXT,plh2 TEXT)";

			db.execSQL(sql);
			} else
				Log.w("CarCostsComplete","Table reminders already exists!");

		// alarms rows refer to reminders through reminder_id; no foreign key is declared, so
		// SQLite does not check that link.
		if (!exists2) {
			Log.w("CarCostsComplete","Creating table alarms");
			String sql = "CREATE TABLE alarms (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"reminder_id INTEGER NOT NULL DEFAULT 0," +		// store id from table reminder
				"car INTEGER NOT NULL DEFAULT 0," +
				"active INTEGER NOT NULL DEFAULT 0," +
				"done INTEGER NOT NULL DEFAULT 0," +
				"snooze INTEGER NOT NULL DEFAULT 0," +
				"type TEXT," +
				"title TEXT," +
				"message TEXT," +
				"timeMs_sched INTEGER NOT NULL DEFAULT 0," +        // store the original time of the event
				"timeMs_next INTEGER NOT NULL DEFAULT 0," +        // store next time of the event (original + interval)
				"intervalMs INTEGER NOT NULL DEFAULT 0," +
				"distance_sched INTEGER NOT NULL DEFAULT 0," +
				"distance_next INTEGER NOT NULL DEFAULT 0," +
				"interval_distance INTEGER NOT NULL DEFAULT 0," +    // store interval for distance

				"sound INTEGER," +
				"led INTEGER NOT NULL DEFAULT 0," +
				"plh0 TEXT,plh1 TEXT,plh2 TEXT)";

			db.execSQL(sql);
			} else
				Log.w("CarCostsComplete","Table alarms already exists!");
	}

	private void createSyncTables(SQLiteDatabase db) {
		boolean exists1 =false, exists2=false;
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='sync'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists1=true;
		c.close();

		c = db.query(false,"sqlite_master",new String[]{"count()"},"name='deleted'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists2=true;
		c.close();

		// Each sync table is checked and created on its own; seeding the sync row is left to
		// initSync.
		if (!exists1) {
			String sql = "CREATE TABLE sync (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"last_sync INTEGER NOT NULL DEFAULT 0," + // Timestamp of Sync
					"last_update INTEGER NOT NULL DEFAULT 0," + // Timestamp of time-update into database
					"plh0 INTEGER NOT NULL DEFAULT 0," +
					"plh1 TEXT," +
					"plh2 TEXT," +
					"plh3 TEXT" +
					")";

			db.execSQL(sql);
			Log.w("Carcosts", "creating table sync");
		}

		if (!exists2) {
			String sql = "CREATE TABLE deleted (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"table_name TEXT," + // name of table, from which the entry has to be deleted
					"creation_ts INTEGER NOT NULL DEFAULT 0," +
					"plh0 INTEGER NOT NULL DEFAULT 0," +
					"plh1 TEXT," +
					"plh2 TEXT," +
					"plh3 TEXT" +
					")";

			db.execSQL(sql);
			Log.w("Carcosts", "creating table deleted");
		}
	}

	private void createConverterTable(SQLiteDatabase db) {
		boolean exists=false;
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='rates'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists=true;
		c.close();

		// The table is seeded only when it is created, so an existing rates table keeps its rows
		// and gets no second EUR row.
		if (!exists) {
			String sql = "CREATE TABLE rates (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"currency TEXT NOT NULL DEFAULT 'XXX'," +
					"rate REAL NOT NULL DEFAULT 0," + // rate is referred to EURO being 1
					"ts TEXT NOT NULL DEFAULT '0000-00-00 00:00:00'," + // Timestamp of changing rate
					"tsm INTEGER NOT NULL DEFAULT 0," + // Timestamp of changing rate
					"date_XML TEXT NOT NULL DEFAULT '0000-00-00'," + // RateDate from received XML
					"plh0 INTEGER," +
					"plh1 REAL," +
					"plh2 TEXT," +
					"plh3 TEXT," +
					"plh4 TEXT" +
					")";

			Log.w("Carcosts", "creating table rates");
			db.execSQL(sql);
			// Only currency and rate are given; ts, tsm and date_XML take their placeholder
			// defaults.
			db.execSQL("insert into rates (currency,rate) values('EUR',1)");
		}
	}

	private void createFotoTable(SQLiteDatabase db) {
		boolean exists=false;
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='fotos'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists=true;
		c.close();

		// No seed rows; fotos are linked to entries only through the entry_type and entry_id
		// values.
		if (!exists) {
			String sql = "CREATE TABLE fotos (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"entry_type TEXT," +
					"entry_id INTEGER NOT NULL DEFAULT 0," +
					"path_type TEXT," +
					"path TEXT," +
					"file_name TEXT," +
					"foto_order INTEGER NOT NULL DEFAULT 0," + // order of fotos
					"title TEXT," +
					"plh0 TEXT," +
					"plh1 TEXT," +
					"plh2 TEXT" +
					")";

			Log.w("Carcosts", "creating table fotos");
			db.execSQL(sql);
		}
	}

	private void createCarGroupTable(SQLiteDatabase db) {
		boolean exists=false;
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='car_groups'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 1)
				exists=true;
		c.close();

		// Created empty; members is a single text column, and nothing in this class sets its
		// format.
		if (!exists) {
			String sql = "CREATE TABLE car_groups (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"title TEXT," +
					"members TEXT," +
					"plh0 TEXT," +
					"plh1 TEXT," +
					"plh2 TEXT," +
					"plh3 TEXT," +
					"plh4 TEXT," +
					"plh5 TEXT," +
					"plh6 TEXT," +
					"plh7 TEXT," +
					"plh8 TEXT," +
					"plh9 TEXT" +
					")";

			db.execSQL(sql);
			Log.w("Carcosts", "creating table car_groups");
		}
	}

	private void createAndInitPeriodDefaultTable(SQLiteDatabase db) {

		// The check is reversed from the other builders: missing becomes true only on a count of
		// 0, so the table is built and filled only when it does not exist.
		boolean missing=false;
		Cursor c = db.query(false,"sqlite_master",new String[]{"count()"},"name='period_default'",null,null,null,"","");
		if (c.moveToFirst())
			if (c.getInt(0) == 0)
				missing=true;
		c.close();

		if (missing) {
			String sql = "CREATE TABLE period_default (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"car_id INTEGER NOT NULL DEFAULT 0," + 			// -9999 for all
					"category TEXT NOT NULL," + 					// history, statistic, chart
					"subCategory TEXT NOT NULL," +
					"period TEXT NOT NULL," +
					"msFrom INTEGER NOT NULL DEFAULT 0," +
					"msTo INTEGER NT NULL DEFAULT 0," +
					"priority INTEGER NOT NULL DEFAULT 0," +
					"plh0 TEXT," +
					"plh1 TEXT," +
					"plh2 TEXT," +
					"plh4 TEXT," +
					"plh5 TEXT" +
					")";

			db.execSQL(sql);
			Log.w("Carcosts", "creating table period_default");

			// collect values from preferences for init period_default
			// Start with verlauf
				ContentValues values = new ContentValues();
				Cursor vc;
				long minDate1=0L,minDate2=0L;
				// An aggregate without GROUP BY always returns one row; car>0 leaves out the
				// welcome note seeded with car 0.
				vc = db.rawQuery("select min(tsm) from verlauf where car>0", null);
				if (vc.moveToFirst()) {
					minDate1=vc.getLong(0);
				}
				vc.close();

				// The earliest purchase time over all cars, read alongside the earliest entry time
				// as the two inputs for the period list.
				vc = db.rawQuery("select min(kaufdatum_ms) from cars where _id>0", null);
				if (vc.moveToFirst())
					minDate2=vc.getLong(0);
			vc.close();

			Zeitraum zeitraum = new Zeitraum();
			// zeitraum.zeitraumWerte is filled from the two minimums, and the stored preference
			// indexes below are looked up in that list.
			zeitraum.fill2(minDate1, minDate2);

			SharedPreferences prefs=MyApp.getPrefs();
			int defWert;
			long fromMS, toMS;

			// handle verlauf
				defWert=prefs.getInt("verlaufDefaultPeriod", 0);
				fromMS=prefs.getLong("verlaufFromMs", 0);
				toMS=prefs.getLong("verlaufToMs", 0);
				if ((defWert < 0) || (defWert > (zeitraum.zeitraumWerte.size() - 1))) defWert = 0;
				if (defWert > 0){
					// Each row applies to all cars through the shared ALLCARS_VALUE rather than a
					// single car id.
					values.put("car_id", ZeitraumDefault.ALLCARS_VALUE);
					values.put("category", ZeitraumDefault.Categories.history.toString());
					values.put("subCategory","-");
					values.put("period", zeitraum.zeitraumWerte.get(defWert));
					// Only index 1 copies the stored from and to milliseconds; every other index
					// leaves msFrom and msTo at their default 0.
					if (defWert == 1) {
						values.put("msFrom", fromMS);
						values.put("msTo", toMS);
					}
					// A failed insert is printed and skipped, so table creation and the remaining
					// default rows still go ahead.
					try {
					db.insertOrThrow("period_default", null, values);} catch (Exception e) { e.printStackTrace();}
				}

			// handle statistics
				defWert = prefs.getInt("defaultPeriod", 0);
				fromMS = prefs.getLong("fromMs", 0L);
				toMS = prefs.getLong("toMs", 0L);
				if ((defWert < 0) || (defWert > (zeitraum.zeitraumWerte.size() - 1)))
					defWert = 0;
				if (defWert > 0) {
					// Fresh ContentValues per row, so keys left from the history row, such as
					// msFrom, cannot leak into this one.
					values = new ContentValues();
					values.put("car_id", ZeitraumDefault.ALLCARS_VALUE);
					values.put("category", ZeitraumDefault.Categories.statistic.toString());
					values.put("subCategory", "-");
					values.put("period", zeitraum.zeitraumWerte.get(defWert));
					if (defWert == 1) {
						values.put("msFrom", fromMS);
						values.put("msTo", toMS);
					}
					try {
						db.insertOrThrow("period_default", null, values);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A separate object again keeps the chart row independent of the statistic row
					// that was just inserted.
					values = new ContentValues();
					values.put("car_id", ZeitraumDefault.ALLCARS_VALUE);
					values.put("category", ZeitraumDefault.Categories.chart.toString());
					values.put("subCategory", "-");
					values.put("period", zeitraum.zeitraumWerte.get(defWert));
					if (defWert == 1) {
						values.put("msFrom", fromMS);
						values.put("msTo", toMS);
					}
					try {
						db.insertOrThrow("period_default", null, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
	}
}
