/*
 * Keeps the fotos table, which links image file names to entries by entry type and entry id. Each
 * method opens its own Datenbank helper and connection and closes both before returning. Rows with
 * entry_id 0 are temporary: setIdToTmp assigns them to an entry, and deleteAllTmp removes them.
 * The deleting methods first copy each nonzero creation timestamp into the deleted table.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.MyApp;

import java.io.File;
import java.util.HashMap;

public class FotoTbl implements Cols {
	/**
	 * Filled by load, in the same order as the array that load returns.
	 */
	public String[] allTitles;
	public long _id;
	public String path;
	public String fileName;
	public int entryId;
	public int order;
	public String entryType;
	public String pathType;
	public String title;
	public String plh0, plh1, plh2;

	/**
	 * Despite its local name, the returned array holds the stored file names, not full paths,
	 * sorted by foto_order. allTitles[i] is the title of the row at fullPaths[i]. If no row
	 * matches, both arrays have length 0.
	 */
	public String[] load(String entryType, int entryId) {
		Datenbank db = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase dbRdCon = db.getReadableDatabase();

		// entryId is formatted into the SQL as a number, while entryType is bound as a parameter.
		Cursor cursor = dbRdCon.rawQuery(String.format("select * from fotos where %s=? and %s=%d order by %s",
						Cols.ENTRY_TYPE, Cols.ENTRY_ID, entryId, Cols.ORDER), new String[]{entryType});

		int idx = 0;
		String[] fullPaths = new String[cursor.getCount()];
		allTitles = new String[cursor.getCount()];
		while (cursor.moveToNext()) {
			int pathIndex = cursor.getColumnIndex(FILE_NAME);
			String path = cursor.getString(pathIndex);

			int titleIndex = cursor.getColumnIndex(TITLE);
			String title = cursor.getString(titleIndex);

			fullPaths[idx] = path;
			allTitles[idx] = title;

			idx++;
		}

		cursor.close();

		dbRdCon.close();
		db.close();
		return fullPaths;
	}

	/**
	 * The full path is first reduced to its file name. Lookup is by that name alone, so the title
	 * of the first matching row is returned. The result is null when fullPath is null or when no
	 * row has that name.
	 */
	public String loadTitle(String fullPath) {
		String titel = null;

		if (fullPath != null) {
			String fileName = Datei.getImageFileNameFromPath(fullPath);

			Datenbank db = new Datenbank(MyApp.getAppCtx());
			SQLiteDatabase dbRdCon = db.getReadableDatabase();

			Cursor cursor = dbRdCon.rawQuery(String.format("select %s from fotos where %s=?",
							TITLE, FILE_NAME), new String[]{fileName});

			if (cursor.moveToFirst())
				titel = cursor.getString(0);

			cursor.close();

			dbRdCon.close();
			db.close();
		}

		return titel;
	}

	/**
	 * Builds a map from car entry id to file name. If one car has several rows, a later row
	 * overwrites an earlier one, and because the query has no ORDER BY, which row wins is not
	 * defined.
	 */
	public HashMap<Integer, String> loadCarBitmaps() {
		HashMap<Integer, String> fullPaths = new HashMap<Integer, String>();

		Datenbank db = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase dbRdCon = db.getReadableDatabase();

		Cursor cursor = dbRdCon.rawQuery(String.format("select * from fotos where %s='%s'",
						ENTRY_TYPE, "car"), null);

		while (cursor.moveToNext()) {
			int pathIndex = cursor.getColumnIndex(FILE_NAME);
			String path = cursor.getString(pathIndex);
			int entryIdIndex = cursor.getColumnIndex(ENTRY_ID);
			int idAuto = cursor.getInt(entryIdIndex);

			fullPaths.put(idAuto, path);
		}

		cursor.close();

		dbRdCon.close();
		db.close();

		return fullPaths;
	}

	/**
	 * Only the entry id, entry type, file name and the two timestamps are written; the title can
	 * be set later with updateTitle. SQLiteDatabase.insert returns -1 instead of throwing when the
	 * insert fails, and that value is returned as is.
	 */
	public long save() {
		ContentValues cv = new ContentValues();
		cv.put(Cols.ENTRY_ID, entryId);
		cv.put(Cols.ENTRY_TYPE, entryType);
		cv.put(Cols.FILE_NAME, fileName);

		long creationTS = System.currentTimeMillis();
		cv.put(Cols.CREATION_TS, creationTS);
		cv.put(Cols.UPDATE_TS, creationTS);

		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		long retId = dbWriteCon.insert("fotos", null, cv);
		dbWriteCon.close();
		db.close();

		Datei.autoBackup();
		return retId;
	}

	/**
	 * Updates every car row with this entry id to the new file name and stamps plh1. If no such
	 * row exists, nothing is changed and no row is inserted.
	 */
	public void replaceCarFoto(long entryId, String fileName) {
		Datenbank fotoDb = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = fotoDb.getWritableDatabase();
		long updateTS = System.currentTimeMillis();
		dbWriteCon.execSQL(String.format("update fotos set %s=?,%s=%d where %s='%s' and %s=%d",
						FILE_NAME, UPDATE_TS, updateTS, ENTRY_TYPE, "car", ENTRY_ID, entryId), new Object[]{fileName});

		dbWriteCon.close();
		fotoDb.close();
		Datei.autoBackup();
	}

	/**
	 * Removes every row with the same file name, not just one row. The select runs before the
	 * delete so that the creation timestamps can still be written to the deleted table. A row
	 * whose plh0 is NULL reads as 0 and is not logged.
	 */
	public void delete(String fullPath) {
		String fileName = Datei.getImageFileNameFromPath(fullPath);

		Datenbank fotoDb = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = fotoDb.getWritableDatabase();

		Cursor cursor = dbWriteCon.rawQuery(String.format("select %s from fotos where %s=?",
						CREATION_TS, FILE_NAME), new String[]{fileName});

		while (cursor.moveToNext()) {
			long creationTS = cursor.getLong(0);
			if (creationTS != 0) // geloeschte Datensaetze mit Erstellungszeit vermerken
				dbWriteCon.execSQL("insert into deleted (table_name,creation_ts) values ('fotos'," + creationTS + ")");
		}
		cursor.close();

		dbWriteCon.execSQL(String.format("delete from fotos where %s=?", FILE_NAME), new Object[]{fileName});

		dbWriteCon.close();
		fotoDb.close();
		Datei.autoBackup();
	}

	/**
	 * Deletes the image files of the verlauf rows with entry id 0, then the database rows. The
	 * files are deleted through java.io.File when getSafDirAsString returns "0", and otherwise
	 * through the storage access framework directory. The final delete removes every row with
	 * entry_id 0, whatever its type.
	 */
	public void deleteAllTmp() {
		String[] fullPaths = load("verlauf", 0);
		String appFotoDir = Datei.getSafDirAsString();

		if (appFotoDir.equals("0")) {
			appFotoDir = Datei.getPhotoPath();

			for (String file : fullPaths) {
				File f = new File(appFotoDir + file);
				f.delete();
			}
		} else {
			DocumentFile appDir = Datei.getSafDirAsDocumentFile(appFotoDir, MyApp.SAF_PHOTO_DIR, false);
			if (appDir != null) {
				for (String file : fullPaths) {
					DocumentFile docFile = appDir.findFile(file);
					if (docFile != null) {
						docFile.getUri().toString();
						docFile.delete();
					}
				}
			}
		}

		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		// The existence check means autoBackup runs only when there were temporary rows to delete.
		Cursor cursor = dbWriteCon.rawQuery("select _id from fotos where entry_id=0", null);
		boolean found = cursor.moveToFirst();
		cursor.close();

		if (found)
			dbWriteCon.execSQL(String.format("delete from fotos where entry_id=0"));

		dbWriteCon.close();
		db.close();
		if (found)
			Datei.autoBackup();
	}

	/**
	 * Removes the rows of every entry type with this id and logs their nonzero creation
	 * timestamps. It deletes no files and does not trigger a backup.
	 */
	public void deleteAllWithId(int entryId) {
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		Cursor cursor = dbWriteCon.rawQuery(String.format("select %s from fotos where entry_id=%d",
				CREATION_TS, entryId), null);

		while (cursor.moveToNext()) {
			long creationTS = cursor.getLong(0);
			if (creationTS != 0) // geloeschte Datensaetze mit Erstellungszeit vermerken
				dbWriteCon.execSQL("insert into deleted (table_name,creation_ts) values ('fotos'," + creationTS + ")");
		}
		cursor.close();

		dbWriteCon.execSQL(String.format("delete from fotos where entry_id=%d", entryId));

		dbWriteCon.close();
		db.close();
	}

	/**
	 * Applies to rows of every entry type, and changes neither plh1 nor triggers a backup.
	 */
	public void setIdToTmp(int entryId) {
		// temporaere Fotos (entry_id=0) dem Eintrag zuordnen
		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = db.getWritableDatabase();

		dbWriteCon.execSQL(String.format("update fotos set entry_id=%d where entry_id=0", entryId));

		dbWriteCon.close();
		db.close();
	}

	/**
	 * Apostrophes are stripped even though the title is bound as a parameter, so "driver's seat"
	 * is stored as "drivers seat". Every row with that file name gets the title, and plh1 is left
	 * untouched.
	 */
	public void updateTitle(String fullPath, String newTitle) {
		String title = newTitle.replace("'", "");
		String fileName = Datei.getImageFileNameFromPath(fullPath);

		Datenbank fotoDb = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbWriteCon = fotoDb.getWritableDatabase();
		dbWriteCon.execSQL(String.format("update fotos set %s=? where %s=?", TITLE, FILE_NAME), new Object[]{title, fileName});

		dbWriteCon.close();
		fotoDb.close();
		Datei.autoBackup();
	}

}
