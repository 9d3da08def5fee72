/*
 * Maps rows of the tankstellen table to public fields: SQL_CREATE builds the table from the
 * TankstelleCols names, saveDS stores a record through DBZugriff, and getDS copies a cursor row
 * into a new object.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TankstelleTbl implements TankstelleCols {
    public static final String NAME = "tankstellen";
    public static final String[] ALL_COLUMNS = {ID, TAST_NAME, DISPLAY, ORT, LAENGE, BREITE, PLH0, PLH1, PLH2};
    public static final String SQL_CREATE = "CREATE TABLE " + NAME + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TAST_NAME + " TEXT, " +
            DISPLAY + " INTEGER NOT NULL DEFAULT 1," +
            ORT + " TEXT," +
            LAENGE + " REAL NOT NULL DEFAULT 0," +
            BREITE + " REAL NOT NULL DEFAULT 0," +
            PLH0 + " TEXT," +
            PLH1 + " TEXT," +
            PLH2 + " TEXT )";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;


    public long id;
    public String tastName;
    public int display;
    public String ort;
    public double laenge;
    public double breite;

    public String plh0;
    public String plh1;
    public String plh2;

    /**
     * Only the name column is written. An insert (id 0) therefore takes display 1, laenge and
     * breite 0, and null ort and plh columns from the table defaults. An update with any other id
     * changes only the name and returns that id.
     */
    public long saveDS(Context ctx, long id) {
        ContentValues value = new ContentValues();
        value.put(TAST_NAME, tastName);

        DBZugriff dbz = new DBZugriff(ctx);
        if (id == 0)
            id = dbz.insertDS(NAME, value);
        else
            dbz.updateDS(NAME, value, ID + "=" + id);
        return id;
    }

    public TankstelleTbl getDS(Cursor c) {
        TankstelleTbl ts = new TankstelleTbl();

        int nameIdx = c.getColumnIndex(TAST_NAME);

        // Reads _id by position 0 rather than by name, so _id must be the cursor's first column,
        // as it is in ALL_COLUMNS.
        ts.id = c.getLong(0);
        ts.tastName = c.getString(nameIdx);
        ts.display = c.getInt(c.getColumnIndex(DISPLAY));

        ts.ort = c.getString(c.getColumnIndex(ORT));

        ts.laenge = c.getDouble(c.getColumnIndex(LAENGE));
        ts.breite = c.getDouble(c.getColumnIndex(BREITE));

        ts.plh0 = c.getString(c.getColumnIndex(PLH0));
        ts.plh1 = c.getString(c.getColumnIndex(PLH1));
        ts.plh2 = c.getString(c.getColumnIndex(PLH2));

        return ts;
    }

}
