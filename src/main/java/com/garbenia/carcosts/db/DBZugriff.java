package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.common.MyApp;

/**
 * Both fields are static, so all instances share one helper and one read connection for the whole
 * process.
 */
public class DBZugriff {
	static Datenbank db;
	static SQLiteDatabase dbReadCon;

	/**
	 * The helper is built from MyApp's app context, not from appCtx. Each construction replaces
	 * the static helper but keeps an already open read connection.
	 */
	public DBZugriff(Context appCtx) {
		db = new Datenbank(MyApp.getAppCtx());
		if (dbReadCon == null)
			dbReadCon = db.getReadableDatabase(); // bleibt bis zum Schliessen der App offen
	}

	private DBZugriff() {
	}

	public int dbVersion() {
		if (dbReadCon == null)
			dbReadCon = db.getReadableDatabase();

		return dbReadCon.getVersion();
	}

	/**
	 * Closes the shared read connection, opens a new one from a fresh helper, and sets
	 * MyApp.databaseChanged.
	 */
	public void reloadDatabase() {

		if (dbReadCon != null)
			dbReadCon.close();

		db = new Datenbank(MyApp.getAppCtx());
		dbReadCon = db.getReadableDatabase(); // bleibt bis zum Schliessen der App offen

		MyApp.databaseChanged = true;
	}

	public void closeDatabase() {

		if (dbReadCon != null) {
			dbReadCon.close();
			dbReadCon = null;
		}

	}

	public Cursor getCursor(String tabelle, String[] cols, String where, String orderBy) {
		if (dbReadCon == null)
			dbReadCon = db.getReadableDatabase(); // bleibt bis zum Schliessen der App offen

		return dbReadCon.query(tabelle,cols,where,null,null,null,orderBy);
	}

	/**
	 * The static variants may run before any instance exists, so they also create the helper if it
	 * is null.
	 */
	public static Cursor getCursor(String tabelle, boolean distinct, String[] cols, String where, String orderBy, String limit) {
		if (dbReadCon == null) {
			if (db == null)
				db = new Datenbank(MyApp.getAppCtx());

			dbReadCon = db.getReadableDatabase(); // bleibt bis zum Schliessen der App offen
		}

		return dbReadCon.query(distinct, tabelle, cols, where, null, null, null, orderBy, limit);
	}

	public static Cursor getCursorRaw(String query) {
		if (dbReadCon == null) {
			if (db == null)
				db = new Datenbank(MyApp.getAppCtx());

			dbReadCon = db.getReadableDatabase(); // bleibt bis zum Schliessen der App offen
		}

		return dbReadCon.rawQuery(query, null);
	}

	/**
	 * Timestamps are added only when the caller supplied no plh0, so a caller-supplied plh0 is
	 * kept and plh1 is not touched. The write connection is closed even when insertOrThrow throws,
	 * unless it is the shared read connection.
	 */
	public long insertDS(String tabelle, ContentValues values) {
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		if (!values.containsKey(Cols.CREATION_TS)) {
			long creationTS = System.currentTimeMillis();
			values.put(Cols.CREATION_TS, creationTS);
			values.put(Cols.UPDATE_TS, creationTS);
		}

		long ret;
		try {
			ret = dbWriteCon.insertOrThrow(tabelle, null, values);
		} finally {
			if (dbWriteCon != dbReadCon)
				dbWriteCon.close();
		}

		return ret;
	}

	/**
	 * If the flag is omitted or true, plh1 is set to the current time; false keeps plh1 as given
	 * in values. The where clause is used without arguments.
	 */
	public void updateDS(String tabelle, ContentValues values, String where, Boolean... plh1) {
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		long updateTS = System.currentTimeMillis();
		if (plh1 == null || plh1.length <= 0 || plh1[0])	// Update-Zeitstempel nur setzen, wenn nicht ausdruecklich abgeschaltet
			values.put(Cols.UPDATE_TS, updateTS);

		try {
			dbWriteCon.update(tabelle, values, where, null);
		} finally {
			if (dbWriteCon != dbReadCon)
				dbWriteCon.close();
		}
	}

	/**
	 * Before deleting, every matching row with a nonzero plh0 is logged in "deleted" with its
	 * table name and creation time. Rows whose plh0 is 0 or NULL are not logged.
	 */
	public void deleteDS(String tabelle, String where) {
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		Cursor cursor = dbWriteCon.query(false, tabelle, new String[]{Cols.CREATION_TS}, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			long creationTS = cursor.getLong(0);
			if (creationTS != 0) // geloeschte Datensaetze mit Erstellungszeit vermerken
				dbWriteCon.execSQL("insert into deleted (table_name,creation_ts) values (?," + creationTS + ")", new Object[]{tabelle});
		}
		cursor.close();

		try {
			dbWriteCon.delete(tabelle, where, null);
		} finally {
			if (dbWriteCon != dbReadCon)
				dbWriteCon.close();

		}
	}

	/**
	 * Same as the instance method, but it uses a new helper built from the given context instead
	 * of the shared one.
	 */
	public static void deleteDS(Context context, String tabelle, String where) {
		Datenbank dbHelper = new Datenbank(context);
		SQLiteDatabase dbWriteCon = dbHelper.getWritableDatabase();

		Cursor cursor = dbWriteCon.query(false, tabelle, new String[]{Cols.CREATION_TS}, where, null, null, null, null, null);
		while (cursor.moveToNext()) {
			long creationTS = cursor.getLong(0);
			if (creationTS != 0) // geloeschte Datensaetze mit Erstellungszeit vermerken
				dbWriteCon.execSQL("insert into deleted (table_name,creation_ts) values (?," + creationTS + ")", new Object[]{tabelle});
		}
		cursor.close();

		try {
			dbWriteCon.delete(tabelle, where, null);
		} finally {
			dbWriteCon.close();
		}
	}
}
