package com.garbenia.carcosts.common;

import android.content.Context;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.VerlaufTbl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. The "Int" variants use fixed yyyy-MM-dd / yyyy-MM-dd HH:mm patterns for stored
 * values. The others follow the user's preferred formats.
 */
public class Datum {
    /**
     * monat is 1-based and Calendar months are 0-based, hence monat-1. Seconds are zeroed, but the
     * milliseconds keep whatever getInstance picked up.
     */
    public static long getMillis(int jahr, int monat, int tag, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.set(jahr, monat-1, tag, hour, min, 0);
        return cal.getTimeInMillis();
    }

    public static String getIntTimestamp(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return df.format(date);
    }
    public static String getTimestamp(Date date) {
    	String datePattern;
    	String timePattern;
    	SimpleDateFormat df;

    	// The patterns are cached in MyApp. An empty string means not loaded yet, so preferences
    	// are read only on first use.
    	datePattern = MyApp.datePattern;
    	timePattern = MyApp.timePattern;
    	
    	if (datePattern.equals("")) {
    		datePattern = Helper.getPrefDateFormat();
    		MyApp.datePattern = datePattern;
    	}
    	if (timePattern.equals("")) {
    		timePattern = Helper.getPrefTimeFormat();
    		MyApp.timePattern = timePattern;
    	}
    	
    	String fmtPattern;
    	// "notime" is a preference value meaning the time part is left out entirely.
    	if (timePattern.equals("notime")) {
    		fmtPattern = datePattern;
    	} else {
    		fmtPattern = datePattern + " " + timePattern;
    	}
    	
		// SimpleDateFormat throws on an invalid pattern. Falling back to the storage pattern keeps
		// this method from throwing on a bad preference.
		try {
			df = new SimpleDateFormat(fmtPattern);
		} catch (Exception e) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
		
		// The day-period markers "vorm."/"nachm." are rewritten so the output shows am/pm instead.
		return df.format(date).replace("vorm.", "am").replace("nachm.", "pm");
    }

    public static String getDatestamp(Date date) {
        String dateFormat = Helper.getPrefDateFormat();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(date);
    }

    public static String getIntDatestamp(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(date);
    }

    public static String getCurrentBackupDatestamp() {
    	Calendar cal;
    	cal = Calendar.getInstance();
    	int iJahr = cal.get(Calendar.YEAR);
    	int iMonat = cal.get(Calendar.MONTH) + 1;
    	int iTag = cal.get(Calendar.DAY_OF_MONTH);
		// Year is space-padded to width 4, month and day are zero-padded to 2, so four-digit years
		// give eight characters.
		return String.format("%4d%02d%02d", iJahr, iMonat, iTag);
    }
    
    private static long cutMillis (long millis) {
    	//Abschneiden der Millis auf Sekunden
    	return ((millis / 1000) * 1000);
    }
    /**
     * Makes tsm unique in verlauf. It is truncated to whole seconds, then raised 1 ms at a time
     * until no row holds that value.
     */
    private static long cutMillisSave (long millis) {
    	//Abschneiden der Millis auf Sekunden
    	millis = ((millis / 1000) * 1000);
    	// Check ob schon vorhanden
    	while (millisInDb(millis)) {
    		millis++;
    	}
    	return millis;
    }
    private static boolean millisInDb(long millis) {
    	boolean exists;
    	String where;
    	Cursor cur;
    	
    	where = "tsm=" + millis;
    	cur = DBZugriff.getCursor("verlauf", false, new String[]{"tsm"}, where, null, null);
    	exists = cur.moveToFirst();
    	cur.close();

    	return exists;
    }
    
    /**
     * Books one entry at monat/tag 00:00:00 for every year from cal's date up to now, inclusive.
     * The same verlauf object is overwritten and saved on each pass. If the date in cal's year
     * lies before cal, the first booking is the following year.
     */
    public static void insertPostenYearly(Context context, VerlaufTbl verlauf, Calendar cal, int monat, int tag) {
    	Calendar now;
    	Calendar ins;
    	
    	now = Calendar.getInstance();
    	// Verwende d.MM.yyyy 00:00 (0 sec) als Datum
    	ins = Calendar.getInstance();
		ins.set(cal.get(Calendar.YEAR), monat-1, tag, 0, 0, 0);
		if (ins.before(cal)) {
			ins.add(Calendar.YEAR, 1);
		}
		// Nothing is booked when the first occurrence is still in the future.
		while (ins.before(now) || ins.equals(now)) {
			verlauf.ts = Datum.getIntTimestamp(ins.getTime());
			verlauf.tsm = ins.getTimeInMillis();
			verlauf.isWh = Datum.getUTCMillis(ins);
			verlauf.saveDS(context, 0);
			ins.add(Calendar.YEAR, 1);
		}
	}
    /**
     * monat is moved in steps of 3, first down to the first month of its cycle, then up toward
     * cal's month, never leaving 1..12. This keeps it on the same quarterly cycle. Example: monat
     * 11, cal month 1 gives 11→8→5→2. A tag past a month's end is clamped to its last day.
     */
    public static void insertPostenQuarterly(Context context, VerlaufTbl verlauf, Calendar cal, int monat, int tag) {
    	Calendar now;
    	Calendar ins;
    	int bezugsMonat;
    	
    	now = Calendar.getInstance();    	
    	ins = Calendar.getInstance();
    	bezugsMonat = cal.get(Calendar.MONTH) + 1;
    	// Reduziere in -3er auf den ersten Monat des Zyklus (solange Monat-3 > 0)
    	while ((monat-3) > 0) {
    		monat -= 3;
    	}
    	// Wenn Monat < Bezugsmonat erhöhe in 3er, bis Monat >= Bezugsmonat oder größer 12
    	while (monat < bezugsMonat && (monat+3) <= 12) {
    		monat += 3;
    	}
    	
    	ins.set(cal.get(Calendar.YEAR), monat-1, 1, 0, 0, 0);
    	addMonate(ins, 0, tag);
		while (ins.before(now) || ins.equals(now)) {
			// Occurrences before cal are not booked, but the loop still steps through them so
			// later dates stay on the cycle.
			if (cal.before(ins) || cal.equals(ins)) {			
				verlauf.ts = Datum.getIntTimestamp(ins.getTime());
				verlauf.tsm = ins.getTimeInMillis();
				verlauf.isWh = Datum.getUTCMillis(ins);
				verlauf.saveDS(context, 0);
			}
			addMonate(ins, 3, tag);
		}
	}
    /**
     * Same scheme as the quarterly variant with a step of 4 months.
     */
    public static void insertPosten4month(Context context, VerlaufTbl verlauf, Calendar cal, int monat, int tag) {
    	Calendar now;
    	Calendar ins;
    	int bezugsMonat;
    	
    	now = Calendar.getInstance();    	
    	ins = Calendar.getInstance();
    	bezugsMonat = cal.get(Calendar.MONTH) + 1;
    	// Reduziere in -4er auf den ersten Monat des Zyklus (solange Monat-4 > 0)
    	while ((monat-4) > 0) {
    		monat -= 4;
    	}
    	// Wenn Monat < Bezugsmonat erhöhe in 4er, bis Monat >= Bezugsmonat oder größer 12
    	while (monat < bezugsMonat && (monat+4) <= 12) {
    		monat += 4;
    	}
    	
    	ins.set(cal.get(Calendar.YEAR), monat-1, 1, 0, 0, 0);
    	addMonate(ins, 0, tag);
		while (ins.before(now) || ins.equals(now)) {
			if (cal.before(ins) || cal.equals(ins)) {			
				verlauf.ts = Datum.getIntTimestamp(ins.getTime());
				verlauf.tsm = ins.getTimeInMillis();
				verlauf.isWh = Datum.getUTCMillis(ins);
				verlauf.saveDS(context, 0);
			}
			addMonate(ins, 4, tag);
		}
	}
    /**
     * Same scheme as the quarterly variant with a step of 2 months.
     */
    public static void insertPosten2month(Context context, VerlaufTbl verlauf, Calendar cal, int monat, int tag) {
    	Calendar now;
    	Calendar ins;
    	int bezugsMonat;
    	
    	now = Calendar.getInstance();    	
    	ins = Calendar.getInstance();
    	bezugsMonat = cal.get(Calendar.MONTH) + 1;
    	// Reduziere in -2er auf den ersten Monat des Zyklus (solange Monat-2 > 0)
    	while ((monat-2) > 0) {
    		monat -= 2;
    	}
    	// Wenn Monat < Bezugsmonat erhöhe in 2er, solange Monat+4 nicht größer 12
    	while (monat < bezugsMonat && (monat+4) <= 12) {
    		monat += 2;
    	}
    	
    	ins.set(cal.get(Calendar.YEAR), monat-1, 1, 0, 0, 0);
    	addMonate(ins, 0, tag);
		while (ins.before(now) || ins.equals(now)) {
			if (cal.before(ins) || cal.equals(ins)) {			
				verlauf.ts = Datum.getIntTimestamp(ins.getTime());
				verlauf.tsm = ins.getTimeInMillis();
				verlauf.isWh = Datum.getUTCMillis(ins);
				verlauf.saveDS(context, 0);
			}
			addMonate(ins, 2, tag);
		}
	}
	/**
	 * Same scheme as the quarterly variant with a step of 6 months.
	 */
	public static void insertPostenHalfYearly(Context context, VerlaufTbl verlauf, Calendar cal, int monat, int tag) {
    	Calendar now;
    	Calendar ins;
    	int bezugsMonat;

    	now = Calendar.getInstance();    	
    	ins = Calendar.getInstance();
    	bezugsMonat = cal.get(Calendar.MONTH) + 1;
    	// Reduziere in -6er auf den ersten Monat des Zyklus (solange Monat-6 > 0)
    	while ((monat-6) > 0) {
    		monat -= 6;
    	}
    	// Wenn Monat < Bezugsmonat erhöhe in 6er, bis Monat >= Bezugsmonat oder größer 12
    	while (monat < bezugsMonat && (monat+6) <= 12) {
    		monat += 6;
    	}
    	
    	ins.set(cal.get(Calendar.YEAR), monat-1, 1, 0, 0, 0);
    	addMonate(ins, 0, tag);
		while (ins.before(now) || ins.equals(now)) {
			if (cal.before(ins) || cal.equals(ins)) {			
				verlauf.ts = Datum.getIntTimestamp(ins.getTime());
				verlauf.tsm = ins.getTimeInMillis();
				verlauf.isWh = getUTCMillis(ins);
				verlauf.saveDS(context, 0);
			}
			addMonate(ins, 6, tag);
		}
	}
	/**
	 * Books day tag of each month from cal's month up to now. A tag past the month's end is
	 * clamped to that month's last day, and each later month starts again from tag.
	 */
	public static void insertPostenMonthly(Context context, VerlaufTbl verlauf, Calendar cal, int tag) {
    	Calendar now;
    	Calendar ins;

    	now = Calendar.getInstance();    	
    	ins = Calendar.getInstance();

    	ins.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
    	addMonate(ins, 0, tag);
		if (ins.before(cal)) {
			addMonate(ins, 1, tag);
		}
		while (ins.before(now) || ins.equals(now)) {
			verlauf.ts = Datum.getIntTimestamp(ins.getTime());
			verlauf.tsm = ins.getTimeInMillis();
			verlauf.isWh = Datum.getUTCMillis(ins);
			verlauf.saveDS(context, 0);
			addMonate(ins, 1, tag);
		}
	}
	/** Geht monate Monate weiter auf Tag tag, höchstens auf den letzten Tag des Monats. */
	private static void addMonate(Calendar ins, int monate, int tag) {
		ins.set(Calendar.DAY_OF_MONTH, 1);
		ins.add(Calendar.MONTH, monate);
		ins.set(Calendar.DAY_OF_MONTH, Math.min(tag, ins.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}
    /**
     * This changes the caller's cal. It advances cal to the next dayOfWeek (Calendar numbering,
     * Sunday = 1), or keeps it if cal already falls on that day. It then books every 7 days up to
     * now. Example: cal on weekday 6 and dayOfWeek 2 gives 2 + (7 - 6) = 3 days ahead.
     */
    public static void insertPostenWeekly(Context context, VerlaufTbl verlauf, Calendar cal, int dayOfWeek) {
    	Calendar now;
    	int nowDOW;
    	
    	now = Calendar.getInstance();    	
		// nowDOW is taken from cal, not from the current date.
		nowDOW = cal.get(Calendar.DAY_OF_WEEK);
		if (nowDOW <= dayOfWeek) {
			cal.add(Calendar.DAY_OF_MONTH, (dayOfWeek - nowDOW));
		} else {
			cal.add(Calendar.DAY_OF_MONTH, dayOfWeek + (7 - nowDOW));
		}
		
		while (cal.before(now) || cal.equals(now)) {
			verlauf.ts = Datum.getIntTimestamp(cal.getTime());
			verlauf.tsm = cal.getTimeInMillis();
			verlauf.isWh = Datum.getUTCMillis(cal);
			verlauf.saveDS(context, 0);
			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
	}

    /**
     * Counts months inclusively between two "year-month-..." strings. Example: month 11 of year Y
     * to month 2 of Y+1 gives 12-11+2 = 3, plus 0 full years, plus 1 = 4.
     */
    public static int monatDiff(String isTsm, String vondes) {
        // Zuerst wird das Jahr getrennt,, da div bzw. mod bei Rechnen mit negativen Zahlen immer Rest +1 liefert
        String[] isTsmSP = isTsm.split("-");
        String[] vondesSP = vondes.split("-");
        // Each string needs at least one "-". With none, split yields one element and index 1
        // throws. Empty year or month parts return 0.
        if (isTsmSP[0].equals("") || isTsmSP[1].equals("") || vondesSP[0].equals("") || vondesSP[1].equals("")) {
            return 0; // Fehler sind dann Null
        }
        int isJahr = Integer.valueOf(isTsmSP[0]);
        int isMonat = Integer.valueOf(isTsmSP[1]);
        int vonJahr = Integer.valueOf(vondesSP[0]);
        int vonMonat = Integer.valueOf(vondesSP[1]);
        int res = 0;

        if (vonJahr > isJahr) {
            res += 12 - isMonat + vonMonat; // Monate bis Anfangs-Jahresende
            res += (vonJahr-isJahr-1)*12; // Ganze Monate in vollen Jahren
        } else {
            res += vonMonat - isMonat;
        }
        return res+1;
    }

    /**
     * Unlike the String variant, this has no +1. Month 11 to month 2 of the next year gives 3.
     */
    public static int monatDiff(int isJahr, int isMonat, String vondes) {
        // Zuerst wird das Jahr getrennt,, da div bzw. mod bei Rechnen mit negativen Zahlen immer Rest +1 liefert
        String[] vondesSP = vondes.split("-");
        int vonJahr = Integer.valueOf(vondesSP[0]);
        int vonMonat = Integer.valueOf(vondesSP[1]);
        int res = 0;

        if (vonJahr > isJahr) {
            res += 12 - isMonat + vonMonat; // Monate bis Anfangs-Jahresende
            res += (vonJahr-isJahr-1)*12; // Ganze Monate in vollen Jahren
        } else {
            res += vonMonat - isMonat;
        }
        return res;
    }

    public static double msZuTagen(long millis){
        // Integer division truncates before the conversion to double, so 129600000 ms (1.5 days)
        // gives 1.0.
        return (millis / 1000) / 3600 / 24; // auf ganze Tage kürzen und in Tagen ausgeben.
    }

    /**
     * Checks the odometer value for time tsm against neighbouring kat=0 rows of the same car,
     * excluding row id. A missing neighbour becomes 0 or Double.MAX_VALUE, so its check passes.
     * Codes: 1 = below an earlier reading, 2 = above a later one, 5 = not above an earlier
     * same-fuel reading, 6 = not below a later same-fuel reading.
     */
    public static Werte testTachostand(long id, long tsm, int car, double tacho, int sprit){
        // kat=0 damit nur die durchsuchen werden, die Entfernung auch erhöhen
        double minSpritTacho, minTacho, maxSpritTacho, maxTacho;
        String minSpritTachoDate, minTachoDate, maxSpritTachoDate, maxTachoDate;
        Cursor cursor;
        Werte ret = new Werte();
        String where; 
        //Nächster späterer Tacho mit gleicher Spritart
        where = "_id!=" + id + " AND tsm>" + tsm + " AND kat=0 AND car=" + car + " AND sprit=" +sprit;
        cursor = DBZugriff.getCursor("verlauf", false, new String[] {"tacho", "ts"}, where, "tsm", "1");
        if (cursor.moveToFirst()) {
            minSpritTacho = cursor.getDouble(0);
            minSpritTachoDate = cursor.getString(1);
        } else {
            minSpritTacho = Double.MAX_VALUE;
            minSpritTachoDate = "";
        }
        cursor.close();
        //Nächster späterer Tacho beliebiger Spritart
        where = "_id!=" + id + " AND tsm>" + tsm + " AND kat=0 AND car=" + car;
        cursor = DBZugriff.getCursor("verlauf", false, new String[] {"tacho", "ts"}, where, "tsm", "1");
        if (cursor.moveToFirst()) {
            minTacho = cursor.getDouble(0);
            minTachoDate = cursor.getString(1);
        } else {
            minTacho = Double.MAX_VALUE;
            minTachoDate = "";
        }
        cursor.close();
        //Letzter früherer Tacho mit gleicher Spritart
        where = "_id!=" + id + " AND tsm<=" + tsm + " AND kat=0 AND car=" + car + " AND sprit=" +sprit;
        cursor = DBZugriff.getCursor("verlauf", false, new String[] {"tacho", "ts"}, where, "tsm desc", "1");
        if (cursor.moveToFirst()) {
            maxSpritTacho = cursor.getDouble(0);
            maxSpritTachoDate = cursor.getString(1);
        } else {
            maxSpritTacho = 0;
            maxSpritTachoDate = "";
        }
        cursor.close();
        //Letzter früherer Tacho beliebiger Spritart
        where = "_id!=" + id + " AND tsm<=" + tsm + " AND kat=0 AND car=" + car;
        cursor = DBZugriff.getCursor("verlauf", false, new String[] {"tacho", "ts"}, where, "tsm desc", "1");
        if (cursor.moveToFirst()) {
            maxTacho = cursor.getDouble(0);
            maxTachoDate = cursor.getString(1);
        } else {
            maxTacho = 0;
            maxTachoDate = "";
        }
        cursor.close();

        if (tacho < maxTacho) {
            ret.error = 1;
            ret.entfernung = maxTacho;
            ret.datum = maxTachoDate;
        } else if (tacho > minTacho) {
            ret.error = 2;
            ret.entfernung = minTacho;
            ret.datum = minTachoDate;
        }
        //Test gegen Tacho gleicher Spritart: früherer nicht niedriger, späterer nicht höher
        if (tacho <= maxSpritTacho) {
            ret.error = 5;
            ret.entfernung = maxSpritTacho;
            ret.datum = maxSpritTachoDate;
        } else if (tacho >= minSpritTacho) {
            ret.error = 6;
            ret.entfernung = minSpritTacho;
            ret.datum = minSpritTachoDate;
        }

        return ret;
    }
    /**
     * Returns error 2 when the starting odometer exceeds the car's earliest kat=0 reading.
     */
    public static Werte testTachoAnfang(long id, int car, double tacho){
        // kat=0 damit nur die durchsuchen werden, die Entfernung auch erhöhen
        Cursor cursor;
        Werte ret = new Werte();

        //Test ob der erste Tacho niedriger als der Anfangstacho ist
        String where = "kat=0 AND car=" + car;
        cursor = DBZugriff.getCursor("verlauf", false, new String[] {"tacho", "ts"}, where, "tsm", "1");
        if (cursor.moveToFirst()) {
            if (tacho > cursor.getDouble(0)) {
                ret.error = 2;
                ret.entfernung = cursor.getDouble(0);
                ret.datum = cursor.getString(1);
            }
        }
        cursor.close();
        return ret;
    }

    public static String getDatestampFromMs(long millis) {
        Calendar greg = Calendar.getInstance();
        greg.setTimeInMillis(millis);

        return Datum.getDatestamp(greg.getTime());
    }
    public static String getIntDatestampFromMs(long millis) {
        Calendar greg = Calendar.getInstance();
        greg.setTimeInMillis(millis);

        return Datum.getIntDatestamp(greg.getTime());
    }
    public static String getTimestampFromMs(long millis) {
        Calendar greg = Calendar.getInstance();
        greg.setTimeInMillis(millis);

        return Datum.getTimestamp(greg.getTime());
    }
    public static String getIntTimestampFromMs(long millis) {
        Calendar greg = Calendar.getInstance();
        greg.setTimeInMillis(millis);

        return Datum.getIntTimestamp(greg.getTime());
    }

    /**
     * Keeps only the local calendar date and returns midnight UTC for it, so the value depends on
     * the date alone, not on the device time zone. set does not clear milliseconds, so cutMillis
     * strips them.
     */
    public static long getUTCMillis(Calendar cal) {
        Calendar gregReihe;
        // Nur Datum verwenden, auf Beginn des Tages legen und in UTC transformieren
        gregReihe = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        gregReihe.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return (cutMillis(gregReihe.getTimeInMillis()));
    }
}
