/*
 * Maps one row of the posten table to public fields and back: SQL_CREATE and SQL_DROP define the
 * table, saveDS writes the fields through DBZugriff, and getDS builds a new object from a cursor
 * row. Column names appear as string literals in each of these places, so renaming or adding a
 * column means changing ALL_COLUMNS, SQL_CREATE, saveDS and getDS together. The field posten_name
 * holds the name column, and whStart and whStartMs hold wh_start and wh_start_ms.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class PostenTbl implements PostenCols {
    public static final String NAME = "posten";
    /**
     * Lists the same twenty columns as SQL_CREATE but in a different order; getDS looks each
     * column up by name, so the order here does not matter to it.
     */
    public static final String[] ALL_COLUMNS = {"_id",
            "master_kat", "name", "car",
            "notiz", "tacho_erf", "kosten",
            "wh", "wh_aktiv", "woche_tag", "monat_tag", "jahr_tag",
            "jahr_monat", "wh_start", "wh_start_ms",
            "einmal_zahlung", "mode",
            "plh0", "plh1", "plh2"};
    /**
     * name, wh and wh_start are NOT NULL with no default, so saving while posten_name, wh or
     * whStart is null breaks the constraint; notiz and the plh columns may hold null.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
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
            "plh0 TEXT," +
            "plh1 TEXT," +
            "plh2 TEXT )";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

    public long id;
    public int master_kat;
    public String posten_name;
    public int car;
    public String notiz;
    public int tacho_erf;
    public double kosten;
    public String wh;
    public int wh_aktiv;
    public int woche_tag;
    public int monat_tag;
    public int jahr_tag;
    public int jahr_monat;
    public String whStart;
    public long whStartMs;
    public int einmalZahlung;
    public String plh0;
    public String plh1;
    public String plh2;
    public int mode;

    /**
     * When id is 0 this inserts a row and returns what insertDS returns; any other id updates the
     * row whose _id equals it and returns that id unchanged. The parameter decides this, not the
     * id field, and this method does not change the field. mode and plh0 to plh2 are never
     * written, so an insert gets mode 0 and null plh columns, and an update leaves them as stored.
     */
    public long saveDS(Context ctx, long id) {

        ContentValues value = new ContentValues();
        value.put("master_kat", master_kat);
        value.put("notiz", notiz);
        value.put("tacho_erf", tacho_erf);
        value.put("kosten", kosten);
        value.put("car", car);
        value.put("name", posten_name);
        value.put("wh", wh);
        value.put("wh_aktiv", wh_aktiv);
        value.put("woche_tag", woche_tag);
        value.put("monat_tag", monat_tag);
        value.put("jahr_tag", jahr_tag);
        value.put("jahr_monat", jahr_monat);
        value.put("wh_start", whStart);
        value.put("wh_start_ms", whStartMs);
        value.put("einmal_zahlung", einmalZahlung);

        DBZugriff dbz = new DBZugriff(ctx);
        if (id == 0)
            id = dbz.insertDS(NAME, value);
        else
            dbz.updateDS(NAME, value, "_id=" + id);
        return id;
    }

    /**
     * Builds a new object from the cursor's current row and leaves this instance untouched. The
     * cursor must hold every column read below, as a query for ALL_COLUMNS does. wh_start and
     * wh_start_ms are read into whStart and whStartMs.
     */
    public PostenTbl getDS(Cursor c) {
        PostenTbl ds = new PostenTbl();

        ds.id = c.getLong(c.getColumnIndex("_id"));
        ds.master_kat = c.getInt(c.getColumnIndex("master_kat"));
        ds.kosten = c.getDouble(c.getColumnIndex("kosten"));
        ds.tacho_erf = c.getInt(c.getColumnIndex("tacho_erf"));
        ds.notiz = c.getString(c.getColumnIndex("notiz"));
        ds.posten_name = c.getString(c.getColumnIndex("name"));
        ds.car = c.getInt(c.getColumnIndex("car"));
        ds.wh = c.getString(c.getColumnIndex("wh"));
        ds.wh_aktiv = c.getInt(c.getColumnIndex("wh_aktiv"));
        ds.woche_tag = c.getInt(c.getColumnIndex("woche_tag"));
        ds.monat_tag = c.getInt(c.getColumnIndex("monat_tag"));
        ds.jahr_tag = c.getInt(c.getColumnIndex("jahr_tag"));
        ds.jahr_monat = c.getInt(c.getColumnIndex("jahr_monat"));
        ds.whStart = c.getString(c.getColumnIndex("wh_start"));
        ds.whStartMs = c.getLong(c.getColumnIndex("wh_start_ms"));
        ds.mode = c.getInt(c.getColumnIndex("mode"));
        ds.einmalZahlung = c.getInt(c.getColumnIndex("einmal_zahlung"));
        ds.plh0 = c.getString(c.getColumnIndex("plh0"));
        ds.plh1 = c.getString(c.getColumnIndex("plh1"));
        ds.plh2 = c.getString(c.getColumnIndex("plh2"));

        return ds;
    }

}
