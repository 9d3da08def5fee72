/*
 * Builds the choices for the period spinners and the summary lines that describe a current
 * selection of car, category and period. fill reads the earliest history timestamp and the
 * earliest purchase date from the database. fill2 then appends seven fixed period entries and one
 * entry per year to three index-aligned lists, so one position means the same entry in each list.
 * The static methods turn a position, or a ZeitraumParam, into display text. They also read
 * `MyApp.selectedCarId` and reset it to 0 ("all cars") when the id is not in the given car arrays.
 */
package com.garbenia.carcosts.common;

import android.content.res.Resources;
import android.database.Cursor;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Zeitraum {

    /**
     * Spinner labels. Index i here always pairs with index i in zeitraumWerte.
     */
    public ArrayList<String> zeitraumAnzeige = new ArrayList<>();
    /**
     * Filled with the same labels as zeitraumAnzeige. It is the list verlaufAuswahlString reads.
     */
    public ArrayList<String> zeitraumAnzeigeVerlauf = new ArrayList<>();
    /**
     * Keys stored and compared instead of labels: the seven P_* keys at positions 0 to 6, then "y"
     * plus a year for each year entry.
     */
    public ArrayList<String> zeitraumWerte = new ArrayList<>();

    /**
     * The order in which fill2 adds these keys fixes their positions, so P_ALL is always position
     * 0 and P_CUSTOM is position 1.
     */
    public static final String P_ALL = "gesamt";
    public static final String P_CUSTOM = "custom";
    public static final String P_12_MONTH = "12m";
    public static final String P_6_MONTH = "6m";
    public static final String P_3_MONTH = "3m";
    public static final String P_CURRENT_MONTH = "curMonth";
    public static final String P_LAST_MONTH = "lastMonth";
    public static final String P_CURRENT_YEAR = "curYear";
    public static final String P_LAST_YEAR = "lastYear";


    /**
     * A car_id of 0 or less means all cars, expressed as a positive-id filter rather than no
     * filter.
     */
    public void fill(int car_id) {
        long st = 0l;
        long kt = 0l;

        String where1;
        String where2;

        if (car_id > 0) {
            where1 = "_id="+car_id;
            where2 = "car="+car_id;
        } else {
            where1 = "_id>0";
            where2 = "car>0";
        }

        // Earliest history timestamp. st stays 0 if the cursor returns no row.
        Cursor c = DBZugriff.getCursor("verlauf", false,
                new String[]{"min(tsm)"}, where2, null, null);
        if(c.moveToFirst()) {
            st = c.getLong(0);
        }
        c.close();

        // Earliest purchase date, which can be before the first history entry.
        c = DBZugriff.getCursor("cars", false,
                new String[]{"min(kaufdatum_ms)"}, where1, null, null);
        if(c.moveToFirst()) {
            kt = c.getLong(0);
        }
        c.close();

        fill2(st, kt);
    }

    /**
     * The lists are appended to and never cleared, so calling this twice on one instance
     * duplicates every entry.
     */
    public void fill2(long st, long kt) {
        final int YearGap = 2;


        String object_name;

        // Takes the earlier of the two times. A zero purchase date also wins here, so st becomes 0
        // and the year list falls back to the default gap.
        if (kt < st) {
            st = kt;
        }

        Resources r = MyApp.appCtx.getResources();

        // Zeitraumfelder hinzufügen
        Calendar cal = Calendar.getInstance();

        int curYear = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(st);
        // Example: if st is 0 and the current year is Y, startyear is Y-2, giving year entries Y,
        // Y-1 and Y-2. If st lies in a later year than the current one, the year loop adds
        // nothing.
        int startyear = st > 0 ? cal.get(Calendar.YEAR) : curYear - YearGap;

        // These seven labels must stay in the same order as the keys added below, or positions
        // would map to the wrong key.
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_all_verlauf));
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_custom));
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_12m));
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_6m));
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_3m));
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_curMonth));
        zeitraumAnzeige.add(r.getString(R.string.zrspinner_lastMonth));

        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_all_verlauf));
        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_custom));
        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_12m));
        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_6m));
        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_3m));
        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_curMonth));
        zeitraumAnzeigeVerlauf.add(r.getString(R.string.zrspinner_lastMonth));

        zeitraumWerte.add(P_ALL);
        zeitraumWerte.add(P_CUSTOM);
        zeitraumWerte.add(P_12_MONTH);
        zeitraumWerte.add(P_6_MONTH);
        zeitraumWerte.add(P_3_MONTH);
        zeitraumWerte.add(P_CURRENT_MONTH);
        zeitraumWerte.add(P_LAST_MONTH);

        //von akt.Jahr bis Startjahr
        for(int i=curYear; i>=startyear; i--) {
            object_name = "y"+i;
            zeitraumWerte.add(object_name);

            object_name = ""+i;
            zeitraumAnzeige.add(object_name);
            zeitraumAnzeigeVerlauf.add(object_name);
        }
    }

    /**
     * Reads the period position and custom range from the global MyApp fields and writes a
     * corrected position back to them. The result has the form "car / period".
     */
    public static String datenAuswahlString_old(int car_ids[], String car_names[], ArrayList<String> zeitraumWerte, ArrayList<String> zeitraumAnzeige) {
        boolean okflag;
        String car_name = "";

        // Looks up the car name in the parallel id and name arrays. An id that is not found is
        // reset globally to 0, which the next check turns into the "all cars" label.
        if (MyApp.selectedCarId != 0) {
            okflag = false;
            for (int i = 0; i < car_ids.length; i++) {
                if (car_ids[i] == MyApp.selectedCarId) {
                    car_name = car_names[i];
                    okflag = true;
                    break;
                }
            }
            if (!okflag) {
                MyApp.selectedCarId = 0;
            }
        }
        if (MyApp.selectedCarId == 0) {
            car_name = MyApp.getAppCtx().getString(R.string.carspinner_all);
        }

        String zr_name = "";

        // An out-of-range position is clamped to 0 ("all") and stored back in MyApp.
        if(MyApp.selectedZrPos >= zeitraumWerte.size()  ||  MyApp.selectedZrPos < 0) {
            MyApp.selectedZrPos = 0;
        }
        if(MyApp.selectedZrPos == 0) {
            zr_name = MyApp.getAppCtx().getString(R.string.zrspinner_gesamt);
        } else {
            // A custom range renders as "from until to". A 0 at either end stands for "from the
            // beginning" or "today" rather than for a real date.
            if(zeitraumWerte.get(MyApp.selectedZrPos).equals(Zeitraum.P_CUSTOM)) {
                if(MyApp.fromMs == 0) {
                    zr_name = MyApp.getAppCtx().getString(R.string.ds_vonanfang);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(MyApp.fromMs);
                    zr_name = Datum.getDatestamp(cal.getTime());
                }
                zr_name += " "+
                        MyApp.getAppCtx().getString(R.string.ds_bis) +" ";
                if(MyApp.toMs == 0) {
                    zr_name += MyApp.getAppCtx().getString(R.string.ds_heute);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(MyApp.toMs);
                    zr_name += Datum.getDatestamp(cal.getTime());
                }
            } else {
                zr_name = zeitraumAnzeige.get(MyApp.selectedZrPos);
            }
        }

        return car_name + " / " + zr_name;
    }

    /**
     * Same text as the older variant, but the period comes from zrParam, and the clamped position
     * stays local.
     */
    public static String datenAuswahlString(int car_ids[], String car_names[], ZeitraumParam zrParam, String subCategory) {
        boolean okflag;
        String car_name = "";
        String zr_name = "";
        long fromMs = 0;
        long toMs = 0;
        int pos = 0;

        // A null or empty subcategory is replaced by the wildcard. This keeps the equals check
        // below safe.
        if(subCategory == null  ||  subCategory.length() == 0) {
            subCategory = ZeitraumDefault.SUBCAT_DEFAULT;
        }

        if (MyApp.selectedCarId != 0) {
            okflag = false;
            for (int i = 0; i < car_ids.length; i++) {
                if (car_ids[i] == MyApp.selectedCarId) {
                    car_name = car_names[i];
                    okflag = true;
                    break;
                }
            }
            if (!okflag) {
                MyApp.selectedCarId = 0;
            }
        }
        if (MyApp.selectedCarId == 0) {
            car_name = MyApp.getAppCtx().getString(R.string.carspinner_all);
        }

        pos = zrParam.selectedPosition;
        // The custom range is taken only when zrParam.period is custom. Otherwise both ends stay
        // 0, and a custom list entry would read as "beginning until today".
        if(zrParam.period.equals(Zeitraum.P_CUSTOM)) {
            fromMs = zrParam.msFrom;
            toMs = zrParam.msTo;
        }

        if(pos >= zrParam.zeitraumWerte.size()  ||  pos < 0) {
            pos = 0;
        }
        // The "kostenLinien" view always shows the whole period, matching the override in
        // ZeitraumDefault.setZeitraumParam.
        if (subCategory.equals("kostenLinien")) {
            pos = 0;
        }
        if(pos == 0) {
            zr_name = MyApp.getAppCtx().getString(R.string.zrspinner_gesamt);
        } else {
            if(zrParam.zeitraumWerte.get(pos).equals(Zeitraum.P_CUSTOM)) {
                if(fromMs == 0) {
                    zr_name = MyApp.getAppCtx().getString(R.string.ds_vonanfang);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(fromMs);
                    zr_name = Datum.getDatestamp(cal.getTime());
                }
                zr_name += " "+
                        MyApp.getAppCtx().getString(R.string.ds_bis) +" ";
                if(toMs == 0) {
                    zr_name += MyApp.getAppCtx().getString(R.string.ds_heute);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(toMs);
                    zr_name += Datum.getDatestamp(cal.getTime());
                }
            } else {
                zr_name = zrParam.zeitraumAnzeige.get(pos);
            }
        }

        return car_name + " / " + zr_name;
    }


    /**
     * Produces up to three lines: "car / category", then the period, then an optional search line.
     * sucheText must not be null because its length is read.
     */
    public static String verlaufAuswahlString(int car_ids[], String car_names[], HashMap<Integer, String> kategorielist,
                                              int kategorie_index, int kategorie_id, String sucheText, ZeitraumParam zrParam) {
        boolean okflag;
        String car_name = "";
        String kat_name = "";
        String zr_name = "";
        String auswahl = "";

        if (MyApp.selectedCarId != 0) {
            okflag = false;
            for (int i = 0; i < car_ids.length; i++) {
                if (car_ids[i] == MyApp.selectedCarId) {
                    car_name = car_names[i];
                    okflag = true;
                    break;
                }
            }
            if (!okflag) {
                MyApp.selectedCarId = 0;
            }
        }

        if (MyApp.selectedCarId == 0) {
            car_name = MyApp.getAppCtx().getString(R.string.carspinner_all);
        }

        String m_kategorien_anzeige[] = MyApp.getAppCtx().getResources().getStringArray(R.array.master_kat_anzeige);

        // A positive category id is looked up in kategorielist. Otherwise kategorie_index picks
        // the label: -1 means all, 0 means refuelling, 1 to n means m_kategorien_anzeige[index-1],
        // and anything beyond n means note. Example: index 3 gives element 2 of the array.
        if (kategorie_id > 0) {
            kat_name = kategorielist.get(kategorie_id);
        } else {
            if (kategorie_index == -1) {
                kat_name = MyApp.getAppCtx().getString(R.string.katspinner_all);
            } else {
                if (kategorie_index == 0) {
                    kat_name = MyApp.getAppCtx().getString(R.string.katspinner_tanken);
                } else {
                    if (kategorie_index > m_kategorien_anzeige.length) {
                        kat_name = MyApp.getAppCtx().getString(R.string.katspinner_notiz);
                    } else {
                        kat_name = m_kategorien_anzeige[kategorie_index - 1];
                    }
                }
            }
        }

        // Unlike datenAuswahlString, this uses zrParam.selectedPosition as given, with no
        // clamping. It decides "custom" from zrParam.period rather than from the key list.
        if(zrParam.selectedPosition == 0) {
            zr_name = MyApp.getAppCtx().getString(R.string.zrspinner_gesamt);
        } else {
            if(zrParam.period.equals(Zeitraum.P_CUSTOM)) {
                if(zrParam.msFrom == 0) {
                    zr_name = MyApp.getAppCtx().getString(R.string.ds_vonanfang);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(zrParam.msFrom);
                    zr_name = Datum.getDatestamp(cal.getTime());
                }
                zr_name += " "+
                        MyApp.getAppCtx().getString(R.string.ds_bis) +" ";
                if(zrParam.msTo == 0) {
                    zr_name += MyApp.getAppCtx().getString(R.string.ds_heute);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(zrParam.msTo);
                    zr_name += Datum.getDatestamp(cal.getTime());
                }
            } else {
                // The label comes from the history variant of the label list.
                zr_name = zrParam.zeitraumAnzeigeVerlauf.get(zrParam.selectedPosition);
            }
        }

        auswahl = car_name + " / " + kat_name + "\n" + zr_name;

        if (sucheText.length() > 0) {
            auswahl += "\n" + MyApp.getAppCtx().getString(R.string.ds_textsucheAnzeige) + ": " + "\"" + sucheText + "\"";
        }

        return auswahl;
    }
}
