/*
 * Maps rows of the verlauf table to public fields and back, using the VerlaufCols names.
 * SQL_CREATE defines the table, saveDS inserts or updates a row through DBZugriff, getDS copies a
 * cursor row into a new object, and load fills this object from the row with a given _id. load and
 * idExists run their queries through the static DBZugriff.getCursorRaw and close their cursors
 * before returning. getDS and load read the same columns into the same fields, so any column
 * change must be made in both of them and in saveDS.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class VerlaufTbl implements VerlaufCols {
    public static final String NAME = "verlauf";
    /**
     * Holds all 26 columns of SQL_CREATE. getDS and load read each column by name, so the order
     * here can vary.
     */
    public static final String[] ALL_COLUMNS = {ID, TS, TSM,
            IS_WH, KAT, CAR,
            FAHRER, NOTIZ, TACHO,
            ENTFERNUNG, ENTFERNUNG0, KOSTEN,
            VOL, VOL0, SPRIT,
            SPRIT_SUB, TANKSTELLE, TEILBETANKUNG,
            AUTOBAHN, LANDSTRASSE, STADT, MODE, NOTIZ_TITEL, PLH0, PLH1, ORIG_CURRENCY_AMOUNT};
    /**
     * The defaults 34, 33 and 33 for autobahn, landstrasse and stadt add up to 100. They apply
     * only to inserts that leave these columns out, because saveDS always writes them. ts, tsm and
     * most numeric columns are NOT NULL with no default, so every insert must supply them.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + NAME + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TS + " TEXT NOT NULL," +
            TSM + " INTEGER NOT NULL," +
            MODE + " INTEGER NOT NULL DEFAULT 0," +
            IS_WH + " INTEGER NOT NULL DEFAULT 0," +
            KAT + " INTEGER NOT NULL," +
            FAHRER + " INTEGER NOT NULL," +
            CAR + " INTEGER NOT NULL," +
            TACHO + " REAL NOT NULL," +
            ENTFERNUNG0 + " REAL NOT NULL," +
            ENTFERNUNG + " REAL NOT NULL," +
            NOTIZ_TITEL + " TEXT," +
            NOTIZ + " TEXT," +
            KOSTEN + " REAL NOT NULL, " +
            TANKSTELLE + " INTEGER NOT NULL, " +
            SPRIT + " INTEGER NOT NULL, " +
            SPRIT_SUB + " INTEGER NOT NULL, " +
            VOL0 + " REAL NOT NULL," +
            VOL + " REAL NOT NULL," +
            TEILBETANKUNG + " INTEGER NOT NULL," +
            AUTOBAHN + " INTEGER DEFAULT 34," +
            LANDSTRASSE + " INTEGER DEFAULT 33," +
            STADT + " INTEGER DEFAULT 33," +
            PLH0 + " TEXT," +
            PLH1 + " TEXT," +
            ORIG_CURRENCY_AMOUNT + " TEXT " +
            ")";

    public static final String VERLAUF_DELETE_BY_ID = "DELETE verlauf WHERE _id = ?";
    public static final String VERLAUF_DELETE = "DELETE verlauf";

    /**
     * ts is a TEXT column, so this sorts by comparing the stored strings, not by the numeric tsm.
     */
    public static final String DEFAULT_SORT_ORDER = TS + " DESC";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

    public long id;
    public long tsm;
    public String ts;
    public long isWh;
    public int kat;
    public int fahrer;
    public int car;
    public double vol;
    public double vol0;
    public double kosten;
    public double tacho;
    public double entfernung;
    public double entfernung0;
    public String notiz;
    public String notiz_titel;
    public int teilBetankung;
    public int spritSub;
    public int sprit;
    public long tankstelle;
    public int stadt;
    public int autobahn;
    public int landstrasse;
    public String plh0;
    public String plh1;
    public String origCurrencyAmount;
    public int mode;

    /**
     * An id of 0 inserts a row and returns what insertDS returns; any id other than 0 or -1
     * updates that row and returns it unchanged. mode is never written, so new rows keep the
     * default 0. plh0 and plh1 are written only on the -1 path, so an update leaves them as
     * stored, and an insert with id 0 gets them as null.
     */
    public long saveDS(Context ctx, long id) {

        ContentValues value = new ContentValues();
        value.put(TS, ts);
        value.put(IS_WH, isWh);
        value.put(KAT, kat);
        value.put(NOTIZ, notiz);
        value.put(TACHO, tacho);
        value.put(ENTFERNUNG, entfernung);
        value.put(ENTFERNUNG0, entfernung0);
        value.put(VOL, vol);
        value.put(VOL0, vol0);

        value.put(KOSTEN, kosten);
        value.put(TSM, tsm);

        value.put(SPRIT, sprit);
        value.put(SPRIT_SUB, spritSub);

        value.put(CAR, car);
        value.put(FAHRER, fahrer);
        value.put(TEILBETANKUNG, teilBetankung);

        value.put(TANKSTELLE, tankstelle);

        value.put(AUTOBAHN, autobahn);
        value.put(STADT, stadt);
        value.put(LANDSTRASSE, landstrasse);
        value.put(NOTIZ_TITEL, notiz_titel);

        value.put(ORIG_CURRENCY_AMOUNT, origCurrencyAmount);

        // -1 means a new record whose plh0/plh1 are stamped with tsm
        if (id == -1) {

            // tsm is a long but these columns are TEXT, so SQLite stores the number as text, and
            // getDS and load read it back as a String.
            value.put(PLH0, tsm);
            value.put(PLH1, tsm);

            // Setting id to 0 sends the call into the insert branch below, so the caller gets the
            // new row id back instead of -1.
            id = 0L;
        }

        DBZugriff dbz = new DBZugriff(ctx);
        if (id == 0)
            id = dbz.insertDS(NAME, value);
        else
            dbz.updateDS(NAME, value, ID + "=" + id);
        return id;
    }

    /**
     * Returns a new object built from the cursor's current row and leaves this instance untouched.
     * The cursor must contain every column read here, and the caller is responsible for
     * positioning it and closing it.
     */
    public VerlaufTbl getDS(Cursor c) {
        VerlaufTbl ds = new VerlaufTbl();

        ds.id = c.getLong(c.getColumnIndex(ID));
        ds.ts = c.getString(c.getColumnIndex(TS));
        ds.tsm = c.getLong(c.getColumnIndex(TSM));
        ds.isWh = c.getInt(c.getColumnIndex(IS_WH));
        ds.kat = c.getInt(c.getColumnIndex(KAT));
        ds.vol = c.getDouble(c.getColumnIndex(VOL));
        ds.vol0 = c.getDouble(c.getColumnIndex(VOL0));

        ds.kosten = c.getDouble(c.getColumnIndex(KOSTEN));
        ds.tacho = c.getDouble(c.getColumnIndex(TACHO));
        ds.entfernung = c.getDouble(c.getColumnIndex(ENTFERNUNG));
        ds.entfernung0 = c.getDouble(c.getColumnIndex(ENTFERNUNG0));
        ds.notiz = c.getString(c.getColumnIndex(NOTIZ));

        ds.teilBetankung = c.getInt(c.getColumnIndex(TEILBETANKUNG));
        ds.car = c.getInt(c.getColumnIndex(CAR));
        ds.sprit = c.getInt(c.getColumnIndex(SPRIT));
        ds.spritSub = c.getInt(c.getColumnIndex(SPRIT_SUB));
        ds.fahrer = c.getInt(c.getColumnIndex(FAHRER));
        ds.tankstelle = c.getInt(c.getColumnIndex(TANKSTELLE));

        ds.autobahn = c.getInt(c.getColumnIndex(AUTOBAHN));
        ds.stadt = c.getInt(c.getColumnIndex(STADT));
        ds.landstrasse = c.getInt(c.getColumnIndex(LANDSTRASSE));

        ds.mode = c.getInt(c.getColumnIndex(MODE));
        ds.notiz_titel = c.getString(c.getColumnIndex(NOTIZ_TITEL));


        ds.plh0 = c.getString(c.getColumnIndex(PLH0));
        ds.plh1 = c.getString(c.getColumnIndex(PLH1));

        ds.origCurrencyAmount = c.getString(c.getColumnIndex(ORIG_CURRENCY_AMOUNT));
        return ds;
    }

    /**
     * Overwrites this object's fields from the row whose _id equals id. If no such row exists,
     * every field keeps its previous value, and nothing tells the caller so; idExists can check
     * first whether the row is there. The cursor is closed in both cases.
     */
    public void load(long id) {
        String q = "select * from verlauf where _id=" + id;
        Cursor c = DBZugriff.getCursorRaw(q);

        if (c.moveToFirst()) {
            this.id = c.getLong(c.getColumnIndex(ID));
            this.ts = c.getString(c.getColumnIndex(TS));
            this.tsm = c.getLong(c.getColumnIndex(TSM));
            this.isWh = c.getInt(c.getColumnIndex(IS_WH));
            this.kat = c.getInt(c.getColumnIndex(KAT));
            this.vol = c.getDouble(c.getColumnIndex(VOL));
            this.vol0 = c.getDouble(c.getColumnIndex(VOL0));

            this.kosten = c.getDouble(c.getColumnIndex(KOSTEN));
            this.tacho = c.getDouble(c.getColumnIndex(TACHO));
            this.entfernung = c.getDouble(c.getColumnIndex(ENTFERNUNG));
            this.entfernung0 = c.getDouble(c.getColumnIndex(ENTFERNUNG0));
            this.notiz = c.getString(c.getColumnIndex(NOTIZ));

            this.teilBetankung = c.getInt(c.getColumnIndex(TEILBETANKUNG));
            this.car = c.getInt(c.getColumnIndex(CAR));
            this.sprit = c.getInt(c.getColumnIndex(SPRIT));
            this.spritSub = c.getInt(c.getColumnIndex(SPRIT_SUB));
            this.fahrer = c.getInt(c.getColumnIndex(FAHRER));
            this.tankstelle = c.getInt(c.getColumnIndex(TANKSTELLE));

            this.autobahn = c.getInt(c.getColumnIndex(AUTOBAHN));
            this.stadt = c.getInt(c.getColumnIndex(STADT));
            this.landstrasse = c.getInt(c.getColumnIndex(LANDSTRASSE));

            this.mode = c.getInt(c.getColumnIndex(MODE));
            this.notiz_titel = c.getString(c.getColumnIndex(NOTIZ_TITEL));

            this.plh0 = c.getString(c.getColumnIndex(PLH0));
            this.plh1 = c.getString(c.getColumnIndex(PLH1));

            origCurrencyAmount = c.getString(c.getColumnIndex(ORIG_CURRENCY_AMOUNT));
        }
        c.close();
    }

    /**
     * Returns true when the query yields at least one row, which moveToFirst reports, and closes
     * the cursor before returning the result.
     */
    public boolean idExists(long idAkt) {
        String q = "select _id from verlauf where _id=" + idAkt;
        Cursor c = DBZugriff.getCursorRaw(q);

        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }
}
