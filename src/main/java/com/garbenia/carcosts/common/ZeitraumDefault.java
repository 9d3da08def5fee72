/*
 * Stores one default period per category, car and subcategory in the period_default table and
 * resolves it into a ZeitraumParam. save writes a row and gives it a priority. It first deletes
 * narrower rows that a wider default replaces. load picks the best row for a car and subcategory,
 * where ALLCARS_VALUE and SUBCAT_DEFAULT act as wildcards in car_id and subCategory.
 * setZeitraumParam builds an all-car Zeitraum to map the period key to a spinner position. Both
 * load and save overwrite the instance fields with the values they use.
 */
package com.garbenia.carcosts.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

public class ZeitraumDefault {

    /**
     * Stored subcategory value meaning "applies to every subcategory".
     */
    public static final String SUBCAT_DEFAULT = "-";

    /**
     * Stored car_id meaning "applies to every car". Being negative, it sorts below any real car
     * id.
     */
    public static final int ALLCARS_VALUE = -9999;

    public static final String TBL_NAME = "period_default";
    public static final String C_ID = "_id";
    public static final String C_CAR_ID = "car_id";
    public static final String C_CATEGORY = "category";
    public static final String C_SUBCAT = "subCategory";
    public static final String C_PERIOD = "period";
    public static final String C_MSFROM = "msFrom";
    public static final String C_MSTO = "msTo";
    public static final String C_PRIORITY = "priority";
    public static final String C_PLH0 = "plh0";
    public static final String C_PLH1 = "plh1";
    public static final String C_PLH2 = "plh2";
    public static final String C_PLH3 = "plh4";
    public static final String C_PLH4 = "plh5";

    public static final String SQL_CREATE = "CREATE TABLE " +TBL_NAME+ " ("+
            C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            C_CAR_ID + " INTEGER NOT NULL DEFAULT 0,"+
            C_CATEGORY + " TEXT NOT NULL,"+
            C_SUBCAT + " TEXT NOT NULL,"+
            C_PERIOD + " TEXT NOT NULL,"+
            C_MSFROM + " INTEGER NOT NULL DEFAULT 0,"+
            C_MSTO + " INTEGER NT NULL DEFAULT 0,"+
            C_PRIORITY + " INTEGER NOT NULL DEFAULT 0,"+
            C_PLH0 + " TEXT,"+
            C_PLH1 + " TEXT,"+
            C_PLH2 + " TEXT,"+
            C_PLH3 + " TEXT,"+
            C_PLH4 + " TEXT )";


    /**
     * These fields hold the values of the last load or save call. setZeitraumParam reads them.
     */
    public long id = 0;
    public long carId = 0;
    public String category = Categories.history.toString();
    public String subcat = SUBCAT_DEFAULT;
    public String period = Zeitraum.P_ALL;
    public long msFrom = 0;
    public long msTo = 0;


    public enum Categories {history, statistic, chart}


    public ZeitraumDefault () {
    }

    /**
     * An empty subcat keeps the current field value, which starts out as the wildcard.
     */
    public ZeitraumParam load(long carId, String category, String subcat) {
        this.carId = carId;
        this.category = category;
        if (subcat != null  &&  subcat.length() > 0 ) {
            this.subcat = subcat;
        }

        // Reset first so that, if no row matches, the result is the whole period with no range.
        period = Zeitraum.P_ALL;
        msFrom = 0;
        msTo = 0;
        // Matches rows for this car or all cars, and for this subcategory or the wildcard. Sorting
        // car_id descending ranks a specific car above the wildcard before priority is considered.
        // Example: for car 5 and subcategory "x", a row (5, "-", priority 1) beats a row
        // (ALLCARS_VALUE, "x", priority 2).
        String sql = "SELECT * FROM " + TBL_NAME + " WHERE " +
                C_CATEGORY + "='" + this.category + "' AND " +
                "(" + C_CAR_ID + "=" + this.carId + " OR " + C_CAR_ID + "=" + ALLCARS_VALUE+ ") AND " +
                "(" + C_SUBCAT + "='" + this.subcat + "' OR " + C_SUBCAT + "='" + SUBCAT_DEFAULT + "') " +
                " ORDER BY car_id desc, priority desc limit 1";
        Cursor c = DBZugriff.getCursorRaw(sql);
        if (c.moveToFirst()) {
            period = c.getString(c.getColumnIndex(C_PERIOD));
            msFrom = c.getLong(c.getColumnIndex(C_MSFROM));
            msTo = c.getLong(c.getColumnIndex(C_MSTO));
        }
        c.close();

        return setZeitraumParam();
    }

    /**
     * Empty category, subcat or period fall back to history, the wildcard and P_ALL. allSubcats
     * forces the wildcard subcategory.
     */
    public void save(long carId, String category, String subcat, String period, long msFrom, long msTo,
                     boolean allCars, boolean allSubcats) {
        this.carId = carId;
        this.category = Categories.history.toString();
        if (category != null  &&  category.length() > 0 ) {
            this.category = category;
        }
        this.subcat = SUBCAT_DEFAULT;
        if (subcat != null  &&  subcat.length() > 0  &&  ! allSubcats) {
            this.subcat = subcat;
        }
        this.period = Zeitraum.P_ALL;
        if (period != null  &&  period.length() > 0  ) {
            this.period = period;
        }
        // Only a custom period keeps its millisecond range. All other periods store 0 for both
        // ends.
        if (!this.period.equals(Zeitraum.P_CUSTOM)) {
            msFrom = 0;
            msTo = 0;
        }
        this.msFrom = msFrom;
        this.msTo = msTo;

        // Priority is 1 for a specific car plus 2 for a specific subcategory, so it ranges from 0
        // to 3.
        int prio = 0;
        if (allCars) {
            this.carId = ALLCARS_VALUE;
        } else {
            prio++;
        }
        if (allSubcats) {
            this.subcat = SUBCAT_DEFAULT;
        }
        if (!this.subcat.equals(SUBCAT_DEFAULT)) {
            prio += 2;
        }


        String sql;
        // delete others with higher prio
        if (allCars  &&  allSubcats) {
            sql = C_CATEGORY + "='" + this.category + "'";

            DBZugriff.deleteDS(MyApp.getAppCtx(), TBL_NAME, sql);

        } else if (allCars) {
            sql = C_CATEGORY + "='" + this.category + "' AND " +
                    C_SUBCAT + "='" + this.subcat + "' AND " +
                    C_CAR_ID + "!=" + ALLCARS_VALUE;
            DBZugriff.deleteDS(MyApp.getAppCtx(), TBL_NAME, sql);

        } else if (allSubcats) {
            sql = C_CATEGORY + "='" + this.category + "' AND " +
                    C_CAR_ID + "=" + this.carId + " AND " +
                    C_SUBCAT + "!='" + SUBCAT_DEFAULT + "'";
            DBZugriff.deleteDS(MyApp.getAppCtx(), TBL_NAME, sql);
        }

        // Looks for an exact row for this car, category and subcategory so it is updated in place
        // rather than duplicated.
        sql = "SELECT " + C_ID + " FROM " + TBL_NAME + " WHERE " + C_CAR_ID + "=" + this.carId + " AND " +
                C_CATEGORY + "='" + this.category + "' AND " +
                C_SUBCAT + "='" + this.subcat + "'";
        int lId = 0;
        Cursor c = DBZugriff.getCursorRaw(sql);
        if (c.moveToFirst()) {
            lId = c.getInt(0);
        }
        c.close();
        ContentValues cv = new ContentValues();
        cv.put(C_CAR_ID, this.carId);
        cv.put(C_CATEGORY, this.category);
        cv.put(C_SUBCAT, this.subcat);
        cv.put(C_PERIOD, this.period);
        cv.put(C_MSFROM, this.msFrom);
        cv.put(C_MSTO, this.msTo);
        cv.put(C_PRIORITY, prio);
        DBZugriff dbZ = new DBZugriff(MyApp.getAppCtx());
        // lId 0 means nothing was found, which relies on autoincrement ids starting above 0.
        if (lId == 0) {
            // noch kein Eintrag, also insert
            dbZ.insertDS(TBL_NAME, cv);
        } else {
            // Eintrag gefunden, also update
            dbZ.updateDS(TBL_NAME, cv, C_ID + "=" + lId);
        }
    }

    /**
     * Returns -1 when the stored key is not in a freshly built list, for example a year key older
     * than the current start year. Each call runs the two database queries in fill.
     */
    public int getSelectedPosition() {
        // get position from period
        Zeitraum zr = new Zeitraum();
        zr.fill(0);

        return zr.zeitraumWerte.indexOf(period);
    }


    public ZeitraumParam setZeitraumParam() {
        // set position by period
        Zeitraum zr = new Zeitraum();
        zr.fill(0);

        // An unknown key, such as a year that has dropped out of the list, falls back to P_ALL at
        // position 0.
        int pos = zr.zeitraumWerte.indexOf(period);
        if (pos < 0) {
            period = Zeitraum.P_ALL;
            pos = 0;
        }

        // The "kostenLinien" chart always uses the whole period, whatever default is stored.
        if (category.equals(Categories.chart.toString()) && subcat.equals("kostenLinien")) {
            period = Zeitraum.P_ALL;
            pos = 0;
        }

        ZeitraumParam zeitraumParam = new ZeitraumParam();
        zeitraumParam.isSet = true;
        zeitraumParam.period = period;
        zeitraumParam.msFrom = msFrom;
        zeitraumParam.msTo = msTo;
        zeitraumParam.selectedPosition = pos;
        // The lists are handed over by reference, so the returned object and this Zeitraum share
        // them.
        zeitraumParam.zeitraumWerte = zr.zeitraumWerte;
        zeitraumParam.zeitraumAnzeige = zr.zeitraumAnzeige;
        zeitraumParam.zeitraumAnzeigeVerlauf = zr.zeitraumAnzeigeVerlauf;

        return zeitraumParam;
    }


    private void debug() {
        String sql = "SELECT * FROM " + TBL_NAME + " WHERE " +
                C_CATEGORY + "='" + this.category + "'";
        Cursor c = DBZugriff.getCursorRaw(sql);
        while (c.moveToNext()) {
            String txt = "ID=\t" + c.getInt(c.getColumnIndex(C_ID)) + ",\t";
            txt += "carID=\t" + c.getInt(c.getColumnIndex(C_CAR_ID)) + ",\t";
            txt += "categ=\t" + c.getString(c.getColumnIndex(C_CATEGORY)) + ",\t";
            txt += "subcat=\t" + c.getString(c.getColumnIndex(C_SUBCAT)) + ",\t";
            txt += "period=\t" + c.getString(c.getColumnIndex(C_PERIOD)) + ",\t";
            txt += "msFrom=\t" + c.getInt(c.getColumnIndex(C_MSFROM)) + ",\t";
            txt += "msTo=\t" + c.getInt(c.getColumnIndex(C_MSTO)) + ",\t";
            txt += "prio=\t" + c.getInt(c.getColumnIndex(C_PRIORITY));
        }
        c.close();
    }
}
