/*
 * Builds a car picker list as two parallel arrays of ids and titles, and turns a picked id back
 * into an SQL condition. loadData reads the cars table and may put an "all" entry with id 0 in
 * front. It may also append the rows of car_groups under negated ids, followed by two fixed
 * entries with ids -999 and -1000. getCarWhere reads the same id convention: 0 means all cars, a
 * positive id means one car and a negative id means a group. The public fields hold only what the
 * last loadData call left there, so read them after calling it.
 */
package com.garbenia.carcosts.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;

import java.util.ArrayList;

public class Cars {
    /**
     * Same length and index order as titles. Entry i holds a car id (positive), 0 for "all" or a
     * negative group id.
     */
    public int[] ids;
    public String[] titles;
    /**
     * Index of the entry whose id equals loadData's cur argument. It keeps its old value when no
     * entry matches, so a fresh instance stays at -1.
     */
    public int selectedPosition=-1;

    /**
     * Fills the lists in display order: "all" first, then cars in query order, then groups, then
     * the two fixed groups. It copies them into the arrays and notes the position of cur. For
     * example, with addAll and cars 5 and 7, cur=7 gives ids {0,5,7} and selectedPosition 2.
     */
    public void loadData(boolean addAll, boolean addGroups, int cur) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> titles = new ArrayList<String>();
        Datenbank MyDB = new Datenbank(MyApp.getAppCtx());
        SQLiteDatabase mDb = MyDB.getReadableDatabase();

        // The fields are cleared before any query runs, so an exception below leaves them null
        // rather than holding the previous list.
        this.ids = null;
        this.titles = null;

        if(addAll) {
            ids.add(0);
            titles.add(MyApp.getAppCtx().getString(R.string.carspinner_all));
        }
        Cursor cur1 = mDb.rawQuery(String.format("select %s, %s from %s", "_id", "carname", "cars"),null);
        while(cur1.moveToNext()) {
            ids.add(cur1.getInt(0));
            titles.add(cur1.getString(1));
        }
        cur1.close();
        if(addGroups) {
            Cursor grcur = mDb.rawQuery(String.format("select %s, %s from %s", "_id", "title", "car_groups"),null);
            while(grcur.moveToNext()) {
                // Group 3 is stored as -3, which getCarWhere takes as a group and turns back into
                // 3 for its lookup.
                ids.add(grcur.getInt(0)*-1);
                titles.add(grcur.getString(1));
            }
            grcur.close();
            // -999 and -1000 are not rows in car_groups; getCarWhere builds their car lists from
            // the spritsub column instead.
            ids.add(-999); // Gruppe: aktuelle Autos
            titles.add(MyApp.getAppCtx().getString(R.string.cars_carGroups_autoCurrent));
            ids.add(-1000); // Gruppe: verkaufte Autos
            titles.add(MyApp.getAppCtx().getString(R.string.cars_carGroups_autoSold));
        }

        this.ids = new int[ids.size()];
        this.titles = new String[ids.size()];
        for(int i=0; i<ids.size(); i++) {
            this.ids[i] = ids.get(i);
            this.titles[i] = titles.get(i);
            // The match is by id, not by position, so cur=-3 selects the entry for group 3
            // wherever it ends up in the list.
            if(cur==this.ids[i])
                this.selectedPosition = i;
        }

        mDb.close();
        MyDB.close();
    }

    /**
     * Erzeugt eine Where-Bedingung für ein Auto oder eine Gruppe.
     * @param carId 0: alle Autos, >0: ein bestimmtes Auto, <0: eine Gruppe.
     * @param refPrefix Optionaler Tabellenprefix.
     * @param refColumn Spaltenname, Standard ist "car".
     * @return Ergibt z.B. "(car=2)" oder bei Gruppen "(car in (2,3,4))".
     */
    public static String getCarWhere(int carId, String refPrefix, String refColumn) {
        // A non-empty prefix gets a dot, so "p" becomes "p." and a column reference reads "p.car".
        String ret = "";
        if(refPrefix==null || refPrefix.length()==0)
            refPrefix = "";
        else
            refPrefix += ".";
        if(refColumn==null || refColumn.length()==0)
            refColumn = "car";

        if(carId==0) // Irgendein Auto mit id>0
            ret = String.format("%s%s>0", refPrefix, refColumn);
        else if(carId>0) // Ein spezieller Wagen
            ret = String.format("%s%s=%d", refPrefix, refColumn, carId);
        else if(carId<0) { // Es muss eine Gruppe sein (id negativ)...
            // Only group ids reach the database; 0 and positive ids are formatted directly.
            Datenbank MyDB = new Datenbank(MyApp.getAppCtx());
            SQLiteDatabase mDB = MyDB.getReadableDatabase();
            // group_concat joins the matching ids into one comma string such as "10,8,23", which
            // is placed inside "in (...)". -999 takes cars with spritsub equal to 0, and -1000
            // below takes those greater than 0.
            if(carId==-999) { // Gruppe "aktuelle Autos"
                // Ergibt z.B. (10,8,23,11).
                Cursor csprit = mDB.rawQuery(String.format("select %s from %s where %s=%d",
                        "group_concat(_id, ',')",
                        "cars", "spritsub", 0),null);
                if(csprit.moveToFirst()) {
                    ret = String.format("%s%s in (%s)", refPrefix, refColumn, csprit.getString(0));
                } else
                    ret = "car>0";
                csprit.close();
            } else if(carId==-1000) { // Gruppe "verkauft"
                // Ergibt z.B. (10,8,23,11).
                Cursor csprit = mDB.rawQuery(String.format("select %s from %s where %s>%d",
                        "group_concat(_id, ',')",
                        "cars", "spritsub", 0),null);
                if(csprit.moveToFirst()) {
                    ret = String.format("%s%s in (%s)", refPrefix, refColumn, csprit.getString(0));
                } else
                    ret = "car>0";
                csprit.close();
            } else {
                // The members column is put into the in-list as stored, so it must hold a
                // comma-separated list of car ids. For example, members "2,3" with carId -4 and
                // prefix "p" gives "(p.car in (2,3))".
                Cursor gcur = mDB.rawQuery(String.format("select %s from %s where %s=%d", "members",
                        "car_groups", "_id", carId * -1), null);
                if (gcur.moveToFirst()) {
                    ret = String.format("%s%s in (%s)", refPrefix, refColumn, gcur.getString(0));
                } else
                    ret = String.format("%s%s>0", refPrefix, refColumn);
                gcur.close();
            }
            mDB.close();
            MyDB.close();
        }
        // The outer parentheses let callers join the result with AND or OR without precedence
        // surprises.
        ret = "("+ret+")";
        return ret;
    }
}
