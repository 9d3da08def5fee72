/*
 * Computes car statistics from the "verlauf" entry table and the "cars" table. The figures are
 * consumption with a trend marker, range, gaps between entries in odometer and time, fuel price,
 * amount and cost per entry, category costs spread over months and years, driven distance, and
 * road-type shares. Each method builds a car filter with Cars.getCarWhere and appends conditions
 * on kat, sprit and the tsm range. It queries through DBZugriff, closes every cursor it opens, and
 * returns a Werte, a Strecke or a double. entfernung falls back to entfernung_old, and both
 * streckeAnteile variants call entfernung to fix the autobahn part.
 */
package com.garbenia.carcosts.common;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.text.DecimalFormat;

public class StatCalc {

    static DecimalFormat df = new DecimalFormat("0.00");
    public static String col1, col2, col3, col4;

	/**
	 * Averages consumption over the period from summed vol and entfernung. It then compares the
	 * newest few qualifying rows against that average to set w.tendenz.
	 */
	public static Werte verbrauch(ZeitraumParam zParam,int carId, int sprit) {
		SharedPreferences prefs = MyApp.getPrefs();
		StartStopMillis ssm = new StartStopMillis();
		// Fills ssm.start and ssm.stop from zParam for this car; every query below needs them for
		// its tsm range.
		ssm.getStartStopMillis(zParam,carId);
		Werte w = new Werte();


		// The unit preference, "l/100km" by default, decides which direction of change counts as
		// better in the trend step.
		String vEh = prefs.getString("verbrauch", "l/100km");

		String selection = Cars.getCarWhere(carId,null,"car");
		Cursor cg = DBZugriff.getCursor("verlauf", false, 
				new String[] {"sum(vol),sum(entfernung)"}, 
				selection+" AND entfernung>0 AND kat=0 AND teilbetankung=0 AND sprit="+sprit+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop, 
				null, null);
		if (cg.moveToFirst()) {
			double vMMax = cg.getDouble(0);
			double eMMax = cg.getDouble(1);
			w.avg = Verbrauch.kalkVerbrauch(vMMax, eMMax, sprit);
		}
		cg.close();
		Cursor cursor = DBZugriff.getCursor("verlauf", false, 
				new String[] {"_id"},
				selection+" AND entfernung>0 AND kat=0 AND teilbetankung=0 AND sprit="+sprit+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop, 
				"","");
		int cGes = cursor.getCount();
		cursor.close();
		// Trend sample size is half the qualifying rows, capped at 3. For example, 5 rows give 2,
		// 10 rows give 3 and 1 row gives 0. With 0 rows the trend block is skipped and w.tendenz
		// keeps its default.
		cGes = cGes/2;
		if (cGes>3) cGes = 3;
		if (cGes>0) {
			// The newest cGes rows by tsm; the limit is passed as a string.
			cursor = DBZugriff.getCursor("verlauf", false, 
					new String[] {"vol","entfernung"}, 
					selection+" AND entfernung>0 AND kat=0 AND teilbetankung=0 AND sprit="+sprit+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop,
					"tsm desc",""+cGes);
			double vMMax = 0, eMMax = 0;
			while (cursor.moveToNext()) {
				vMMax+=cursor.getDouble(0);
				eMMax+=cursor.getDouble(1);
			}
			cursor.close();

			double letzter = Verbrauch.kalkVerbrauch(vMMax, eMMax, sprit);

			// mpg and km/l: higher values are better; otherwise lower values are better
			double tendenz;
			if (vEh.startsWith("mpg") || vEh.equals("km/l")) {
				// Percent deviation of the recent value from the average. For example, avg 40 and
				// letzter 42 give (42-40)/40*100 = 5, which yields "up_green". Values within ±3 %
				// set no marker.
				tendenz = ((letzter-w.avg)/w.avg)*100;
				if (tendenz > 3.0)
					w.tendenz = "up_green";
				else if (tendenz < -3.0)
					w.tendenz = "down_red";
			}
			else {
				// The sign is reversed for the other units. For example, avg 7.0 and letzter 6.5
				// give (7.0-6.5)/7.0*100 ≈ 7.1, which yields "down_green".
				tendenz = ((w.avg-letzter)/w.avg)*100;
				if (tendenz > 3.0)
					w.tendenz = "down_green";
				else if (tendenz < -3.0)
					w.tendenz = "up_red";
			}
		}

		return w;
	}
	
	/**
	 * Returns the period average from summed volume and distance. min and max come from the single
	 * rows with the lowest and highest vol/entfernung ratio under the same filter.
	 */
	public static Werte ubersichtVerbrauch(String title, int carId, int sprit, long start, long stop) {
		Werte w=new Werte();

		String where = Cars.getCarWhere(carId,null,"car")+" AND kat=0 AND teilbetankung=0 AND entfernung>0 AND sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop;
		Cursor cg = DBZugriff.getCursor("verlauf", false, 
				new String[] {"sum(vol)","sum(entfernung)"}, 
				where,null,null);
		if (cg.moveToFirst()) {
			w.avg = Verbrauch.kalkVerbrauch(cg.getDouble(0), cg.getDouble(1), sprit);
		}
		cg.close();
		
		cg = DBZugriff.getCursor("verlauf", false, 
				new String[] {"vol","entfernung"},
				where+" and vol/entfernung=(select min(vol/entfernung) from verlauf where "+ where+")",null,null);
		if (cg.moveToFirst()) {
			w.min = Verbrauch.kalkVerbrauch(cg.getDouble(0), cg.getDouble(1), sprit);
		}
		cg.close();
		
		cg = DBZugriff.getCursor("verlauf", false, 
				new String[] {"vol","entfernung"}, 
				where+" and vol/entfernung=(select max(vol/entfernung) from verlauf where "+ where+")",null,null);
		if (cg.moveToFirst()) {
			w.max = Verbrauch.kalkVerbrauch(cg.getDouble(0), cg.getDouble(1), sprit);
		}
		cg.close();

		// Reads the unit from MyApp.verbrEh rather than the preference. For mpg or km/l the
		// results are swapped, so min comes from the highest-ratio row and max from the
		// lowest-ratio row.
		if (MyApp.verbrEh.startsWith("mpg") || MyApp.verbrEh.equals("km/l")) {
			double z = w.min;
			w.min = w.max;
			w.max = z;
		}
		return w;
	}
	
	/**
	 * Range is a car's tank capacity divided by its vol/entfernung ratio. max uses the smallest
	 * ratio, min the largest, and avg the mean over cars of capacity/(sum vol/sum entfernung). For
	 * example, capacity 50 with 60 volume over 1000 distance gives 50/0.06 ≈ 833.
	 */
	public static Werte reichweite(String title, int carId, int sprit, long start, long stop) {
		Werte w=new Werte();
		Cursor cvon = null;
		boolean ok = false;

		String carWhere = Cars.getCarWhere(carId, null, "_id");
		// These are sentinels that no real range reaches. The checks after the loop turn them into 0 when no
		// car contributes.
		w.min=Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double, so any positive range replaces it.
		w.max=Double.MIN_VALUE;

		if (sprit==Sprit.LPG) {
			cvon = DBZugriff.getCursor("cars", false, 
					new String[] {"_id","lpg_tankinhalt"}, 
					carWhere+" AND sprit="+sprit,null,null);
		}
		else if (sprit==Sprit.DIESEL) {
			cvon = DBZugriff.getCursor("cars", false,
					new String[] {"_id","tankinhalt"},
					carWhere+" AND (sprit=0 or sprit=5)",null,null);
		} else if (sprit==Sprit.BENZIN) {
			cvon = DBZugriff.getCursor("cars", false,
					new String[] {"_id","tankinhalt"},
					carWhere+" AND (sprit=1 or sprit=2 or sprit=4)",null,null);
		} else if (sprit==Sprit.STROM) {
			// The union reads tankinhalt for sprit 3 cars and lpg_tankinhalt for sprit 4 or 5 cars
			// under one column. Identical (_id, value) pairs collapse into one row.
			cvon = DBZugriff.getCursorRaw("select _id,tankinhalt from cars where "+
					carWhere+" and sprit=3 union select _id,lpg_tankinhalt from cars where "+carWhere+" and (sprit=4 or sprit=5)");
		}
		// Any other sprit value falls back to cars with exactly that sprit and their tankinhalt.
		if (cvon==null) {
			cvon = DBZugriff.getCursor("cars", false, 
				new String[] {"_id","tankinhalt"}, 
				carWhere+" AND sprit="+sprit,null,null);
		}
		double sum = 0;
		int c = 0;
		while (cvon.moveToNext()) {
			double tI = cvon.getDouble(1);
			// ok records that at least one matched car has a positive capacity; without one,
			// w.error is set to 1.
			if (tI>0) ok = true;
			Cursor curs = DBZugriff.getCursor("verlauf", false, 
					new String[] {"min(vol/entfernung)","avg(vol/entfernung)","max(vol/entfernung)","sum(vol)","sum(entfernung)"}, 
					"kat=0 AND entfernung>0 AND teilbetankung=0 AND car="+cvon.getLong(0)+" AND sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop,null,null);
			if (curs.moveToFirst()) {
				if (curs.getDouble(0)>0 && tI/curs.getDouble(0)>w.max) w.max = tI/curs.getDouble(0);
				if (curs.getDouble(4)>0) {
					sum+=tI/(curs.getDouble(3)/curs.getDouble(4));
					c++;
				}
				if (curs.getDouble(2)>0 && tI/curs.getDouble(2)<w.min) w.min = tI/curs.getDouble(2);
			}
			curs.close();

		}
		cvon.close();

		// The mean divides by the number of cars with a positive distance sum, not by the number
		// of cars read.
		if (c>0) w.avg = sum/c;
		if (w.min == Double.MAX_VALUE) w.min = 0.0;
		if (w.max == Double.MIN_VALUE) w.max = 0.0;
		if (!ok) w.error=1;
		return w;
	}
	
	/**
	 * Sorts kat=0 rows by tacho and takes differences between consecutive readings. For example,
	 * 1000, 1450 and 1900 give gaps 450 and 450, so avg = min = max = 450. One row or none yields
	 * avg 0, min 0 and max 0.
	 */
	public static Werte entfernungBetankung(String title, int carId, int sprit, long start, long stop) {
		Werte w=new Werte();
		// 1000000 acts as a "no gap yet" sentinel and becomes 0 after the loop when no gap was found.
		w.min=1000000;
		w.max=0;
		double sum = 0;

		String carWhere = Cars.getCarWhere(carId, null, "car");
		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"tacho"},
				carWhere+" AND kat=0 AND sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop,
				"tacho",null);
		int c = 0;
		if (cursor.moveToFirst()) {
			double tacho = cursor.getDouble(0);
			while (cursor.moveToNext()) {
				double tacho1 = cursor.getDouble(0);
				double ent = tacho1 - tacho;
				sum += ent;
				c++;
				if (ent>w.max) w.max = ent;
				if (ent<w.min) w.min = ent;
				tacho = tacho1;
			}
		}
		cursor.close();
		if (c>0) w.avg = sum/c;
		else w.avg = 0;
		if (w.min == 1000000) w.min = 0;
		return w;
	}
	
	public static Werte spritPreis(String title, int carId, int sprit, long start, long stop) {
		Werte w=new Werte();
		String carWhere = Cars.getCarWhere(carId, null, "car");

		// The SQL average is taken over per-row kosten/vol0 ratios, not total cost over total
		// volume.
		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"avg(kosten/vol0)","min(kosten/vol0)","max(kosten/vol0)"},
				carWhere+" AND kat=0 AND sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop,
				null,null);

		if (cursor.moveToFirst()) {
			w.avg = cursor.getDouble(0);
			w.min = cursor.getDouble(1);
			w.max = cursor.getDouble(2);
		}
		cursor.close();

		return w;
	}
	
	/**
	 * Time gaps between consecutive tsm values, converted with Datum.msZuTagen. Entries at days 0,
	 * 10 and 30 give a gap sum of 30 days over c-1 = 2 gaps, so avg is 15 days.
	 */
	public static Werte abstandBetankung(String title, int carId, int sprit, long start, long stop) {
		Werte w=new Werte();
		String carWhere = Cars.getCarWhere(carId, null, "car");
		long sum = 0, min = Long.MAX_VALUE, max = Long.MIN_VALUE, diff;

		Cursor cursor = DBZugriff.getCursor("verlauf", false, 
				new String[] {"tsm"}, 
				carWhere+" AND kat=0 AND sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop,
				"tsm",null);
		int c = cursor.getCount();

		// At least two rows are needed for one gap; otherwise avg, min and max keep their
		// defaults.
		if ((c>1)  && cursor.moveToFirst()) {
			long tsm = cursor.getLong(0);
			while (cursor.moveToNext()) {
				diff = cursor.getLong(0)-tsm;
				if (diff < min) min = diff;
				if (diff > max) max = diff;
				tsm = cursor.getLong(0);
				sum += diff;
			}
			// sum/(c-1) is long division, so sub-millisecond remainders are dropped before
			// conversion.
			w.avg = Datum.msZuTagen(sum/(c-1));
			w.min = Datum.msZuTagen(min);
			w.max = Datum.msZuTagen(max);
		}
		cursor.close();

		return w;
	}
	
	public static Werte mengeBetankung(String title, int carId, int sprit, long start, long stop) {
		Werte w=new Werte();
		String carWhere = Cars.getCarWhere(carId, null, "car");

		// vol0>0 keeps zero-volume rows out of the average and the minimum.
		Cursor cursor = DBZugriff.getCursor("verlauf", false, 
				new String[] {"avg(vol0)","min(vol0)","max(vol0)"},
				carWhere+" AND kat=0 AND vol0>0 AND sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop,
				null,null);
		if (cursor.moveToFirst()) {
			w.avg = cursor.getDouble(0);
			w.min = cursor.getDouble(1);
			w.max = cursor.getDouble(2);
		}
		cursor.close();

		return w;
	}
	
	public static Werte kostenBetankung(String title, int carId, int sprit, long start, long stop) {
		String carWhere = Cars.getCarWhere(carId, null, "car");
		Werte w=new Werte();

		// Unlike mengeBetankung, no volume condition applies, so every kat=0 row of that sprit
		// counts.
		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"avg(kosten)","min(kosten)","max(kosten)"},
				carWhere+" AND kat=0 AND "+
				" sprit="+sprit+" AND tsm>="+start+" AND tsm<="+stop,
				null,null);
		if (cursor.moveToFirst()) {
			w.avg = cursor.getDouble(0);
			w.min = cursor.getDouble(1);
			w.max = cursor.getDouble(2);
		}
		cursor.close();

		return w;
	}

	/**
	 * sum1 is the category total in the period. monthly and yearly come either from spreading sum1
	 * over div, or from the average amount scaled by the interval.
	 */
	public static Werte kostenSubKat(long start,long stop, int carId, int sub_kat, String intervall, int anz, double div) {
		Werte w = new Werte();
		String carWhere = Cars.getCarWhere(carId, "verlauf", "car");

		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"sum(verlauf.kosten)"},
				carWhere+" AND kat="+sub_kat+" AND tsm>="+start+" AND tsm<="+stop,
				null, null);
		if (cursor.moveToFirst()) {
			w.sum1 = cursor.getDouble(0);
		}
		cursor.close();

		String durchsch_month = "0";
		// differing amounts: no fixed interval, spread the sum over the period instead
		if (!intervall.equals("none")) {
			// Counts distinct amounts over all time for this category and car, without the tsm
			// range. More than one distinct amount switches to "none".
			cursor = DBZugriff.getCursorRaw("select count(distinct kosten)" +
					" from verlauf where kat="+sub_kat+" and "+carWhere);
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0)>1) {
					intervall = "none";
				}
			}
			cursor.close();
		}

		if (intervall.equals("none")) {
			// div divides the sum into a monthly figure. For example, sum1 600 and div 12 give
			// monthly 50 and yearly 600.
			w.monthly = w.sum1/div;
			w.yearly = w.monthly*12;
			// With anz>0, a positive sum caps yearly at sum1, and a zero or negative sum raises
			// yearly to sum1. For example, sum1 300 and div 3 give monthly 100 and yearly 1200,
			// which is capped to 300.
			if (anz>0) {
				if (w.sum1>0) {
					if (w.yearly>w.sum1) w.yearly = w.sum1;
				}
				else if (w.yearly<w.sum1) w.yearly = w.sum1;
			}
		}
		else {
			cursor = DBZugriff.getCursor("verlauf", false,
					new String[] {"avg(verlauf.kosten)"},
					carWhere+" AND kat="+sub_kat+" AND tsm>="+start+" AND tsm<="+stop,
					null, null);
			if (cursor.moveToFirst()) {
				// The average amount passes through a string and is parsed back in each branch
				// below. If the cursor has no row, it stays "0".
				durchsch_month = cursor.getDouble(0)+"";
			}
			cursor.close();

			if (intervall.equals("weekly")) {
				// A weekly amount scales to months by 30/7; for example, 70 weekly gives 300
				// monthly and 3600 yearly.
				w.monthly = (Double.parseDouble(durchsch_month))*30/7;
				w.yearly = w.monthly*12;
			}
			else if (intervall.equals("monthly")) {
				w.monthly = Double.parseDouble(durchsch_month);
				w.yearly = w.monthly*12;
			}
			else if (intervall.equals("yearly")) {
				w.yearly = Double.parseDouble(durchsch_month);
				w.monthly = w.yearly/12;
			}
			else if (intervall.equals("halfyearly")) {
				// Half-yearly, quarterly, two-month and four-month amounts become yearly by ×2,
				// ×4, ×6 and ×3. An unlisted interval string leaves monthly and yearly at their
				// defaults.
				w.yearly = Double.parseDouble(durchsch_month)*2;
				w.monthly = w.yearly/12;
			}
			else if (intervall.equals("quarterly")) {
				w.yearly = Double.parseDouble(durchsch_month)*4;
				w.monthly = w.yearly/12;
			}
			else if (intervall.equals("2month")) {
				w.yearly = Double.parseDouble(durchsch_month)*6;
				w.monthly = w.yearly/12;
			}
			else if (intervall.equals("4month")) {
				w.yearly = Double.parseDouble(durchsch_month)*3;
				w.monthly = w.yearly/12;
			}
		}

		return w;		
	}
	
	public static double ubersichtKatSpritKosten(long start,long stop, int carId, int sprit) {
		String carWhere = Cars.getCarWhere(carId, "verlauf", "car");
		// sprit -1 selects every row with sprit>=0.
		String sSprit = sprit == -1 ? "verlauf.sprit>=0" : "verlauf.sprit="+sprit;

		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"sum(kosten)"},
				carWhere+" AND "+sSprit+" AND kat=0 AND tsm>="+start+" AND tsm<="+stop,
				null, null);
		double sum = 0;
		if (cursor.moveToFirst()) {
			sum = cursor.getDouble(0);
		}
		cursor.close();

		return sum;
	}

	/**
	 * Sums entfernung0 over kat=0 rows in the period for the cars matched by carId.
	 */
	public static double entfernung_old(long start, long stop, int carId) {
		String carWhere = Cars.getCarWhere(carId, "verlauf", "car");

		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"sum(entfernung0)"},
				carWhere+" AND kat=0 AND tsm>="+start+" AND tsm<="+stop,
				null, null);
		double sum = 0;
		if (cursor.moveToFirst()) {
			sum = cursor.getDouble(0);
		}
		cursor.close();

		return sum;
	}
	
	/**
	 * For a car with vollgetankt>0 for which Helper.isHybridCar is true, distance is max minus min
	 * tacho in the period, with min lowered to tacho_anfang when smaller. Every other car falls
	 * back to entfernung_old.
	 */
	public static double entfernung(long start, long stop, int carId) {
		String carWhere = Cars.getCarWhere(carId, null, "_id");

		Cursor cursor = DBZugriff.getCursor("cars", false,
				new String[] {"_id","tacho_anfang","vollgetankt","sprit"},
				carWhere,
				null, null);
		double sum = 0;
		while (cursor.moveToNext()) {
			double ta = cursor.getDouble(1);
			boolean volgb = cursor.getInt(2)>0;
			if (volgb && Helper.isHybridCar(cursor.getInt(0))) {
				Cursor cg = DBZugriff.getCursor("verlauf", false,
					new String[] {"max(tacho)","min(tacho)"},
					"car="+cursor.getInt(0)+" AND kat=0 and tsm>="+start+" and tsm<="+stop,
					null, null);
				double max = 0;
				double min = 0;
				if (cg.moveToFirst()) {
					max = cg.getDouble(0);
					min = cg.getDouble(1);
				}
				cg.close();
				// For example, readings from 12000 to 15000 with tacho_anfang 11500 give
				// 15000-11500 = 3500.
				if (ta<min && volgb) min = ta;
				sum +=max-min;
			}
			else {
				sum += entfernung_old(start,stop,cursor.getInt(0));
			}
		}
		cursor.close();
		
		return sum;
	}

	/**
	 * Divides the summed kaufpreis by the summed distance beyond tacho_anfang, using each car's
	 * all-time highest tacho. For example, price 20000 with tacho_anfang 10000 and max tacho 50000
	 * gives 0.5. A car whose max is not above tacho_anfang adds its price but no distance, and 0
	 * is returned when no distance exists.
	 */
	public static double kaufpreisKmKosten(int carId) {
		String carWhere = Cars.getCarWhere(carId, null, "_id");

		Cursor cursor = DBZugriff.getCursor("cars", false,
				new String[] {"_id","kaufpreis","tacho_anfang"},
				carWhere,
				null, null);
		double ges = 0;
		double sumKp = 0;
		while (cursor.moveToNext()) {
			Cursor cg = DBZugriff.getCursor("verlauf", false,
				new String[] {"max(tacho)"},
				"car="+cursor.getLong(0)+" AND kat=0",
				null, null);
			double t = 0;
			if (cg.moveToFirst()) {
				t = cg.getDouble(0);
			}
			cg.close();
			sumKp += cursor.getDouble(1);
			if (t>cursor.getDouble(2)) {
				ges += t-cursor.getDouble(2);
			}
		}
		cursor.close();
		if (ges>0) return sumKp/ges;
		else return 0;
	}

	/**
	 * Per car, adds max minus min tacho in the period. Only cars with tacho_anfang>0 are added.
	 */
	public static double streckeGesamt(int carId, long von, long bis) {
		String carWhere = Cars.getCarWhere(carId, null, "_id");

		Cursor cursor = DBZugriff.getCursor("cars", false,
				new String[] {"_id","tacho_anfang","use_tacho","kaufdatum_ms","spritsub"},
				carWhere,
				null, null);
		double ges = 0;
		while (cursor.moveToNext()) {
			double ta = cursor.getDouble(1);
			double ut = cursor.getDouble(2);
			long km = cursor.getLong(3);
			long ss = cursor.getLong(4);
			Cursor cg = DBZugriff.getCursor("verlauf", false,
				new String[] {"max(tacho)","min(tacho)"},
				"car="+cursor.getLong(0)+" AND kat=0 and tsm>="+von+" and tsm<="+bis,
				null, null);
			double t = 0;
			double t_min = 0;
			if (cg.moveToFirst()) {
				t = cg.getDouble(0);
				t_min = cg.getDouble(1);
			}
			cg.close();
			// use_tacho raises the maximum only when the spritsub value is not later than bis.
			if (ut>t && ss<=bis) t = ut;
			// tacho_anfang lowers the minimum only when kaufdatum_ms is not before von.
			if (ta<t_min && km>=von) t_min = ta;
			if (ta>0) ges += t-t_min;
		}
		cursor.close();

		return ges;
	}

	/**
	 * All-time distance per car: the larger of the highest tacho and use_tacho, minus
	 * tacho_anfang, counted only when positive.
	 */
	public static double kmKostenStrecke(int carId) {
		String carWhere = Cars.getCarWhere(carId, null, "_id");

		Cursor cursor = DBZugriff.getCursor("cars", false,
				new String[] {"_id","tacho_anfang","use_tacho"},
				carWhere,
				null, null);
		double ges = 0;
		while (cursor.moveToNext()) {
			double ta = cursor.getDouble(1);
			double ut = cursor.getDouble(2);
			Cursor cg = DBZugriff.getCursor("verlauf", false,
				new String[] {"max(tacho)"},
				"car="+cursor.getLong(0)+" AND kat=0",
				null, null);
			double t = 0;
			if (cg.moveToFirst()) {
				t = cg.getDouble(0);
			}
			cg.close();
			if (ut>t) t = ut;
			if (t>ta) {
				ges += t-ta;
			}
		}
		cursor.close();

		return ges;
	}

	public static Strecke streckeAnteile_old(long start, long stop, int carId) {
		Strecke s = new Strecke();
		String carWhere = Cars.getCarWhere(carId, "verlauf", "car");

		// Weights each row's entfernung0 by its autobahn, stadt and landstrasse percentages.
		Cursor cursor = DBZugriff.getCursor("verlauf", false, 
				new String[] {"sum(entfernung0*autobahn/100),sum(entfernung0*stadt/100),"+
						"sum(entfernung0*landstrasse/100)"},
						carWhere+" AND kat=0 AND tsm>="+start+" AND tsm<="+stop,
						null, null);
		if (cursor.moveToFirst()) {
			s.autobahn = (int) cursor.getDouble(0);
			s.stadt = (int) cursor.getDouble(1);
			s.landstrasse = (int) cursor.getDouble(2);
		}
		cursor.close();

		s.gesamt = s.autobahn + s.stadt + s.landstrasse;
		// Shares are truncated percents, and the rounding remainder goes to the autobahn share.
		// When gesamt is 0 the divisions give NaN, which the int cast turns into 0, so abAnteil
		// becomes 100.
		s.abAnteil = (int) (((double)s.autobahn / (double)s.gesamt)*100);
		s.stAnteil = (int) (((double)s.stadt / (double)s.gesamt)*100);
		s.lsAnteil = (int) (((double)s.landstrasse / (double)s.gesamt)*100);
		s.abAnteil += 100-s.abAnteil-s.stAnteil-s.lsAnteil;
		s.stadt = (int) Werte.round((double)s.gesamt*(double)s.stAnteil/100,0);
		s.landstrasse = (int) Werte.round((double)s.gesamt*(double)s.lsAnteil/100,0);
		// autobahn takes whatever distance entfernung reports beyond stadt and landstrasse, so the
		// three parts add up to that total. For example, parts 500/300/200 with shares 50/30/20
		// and entfernung 1100 give autobahn 1100-300-200 = 600.
		s.autobahn = (int) entfernung(start,stop,carId) - s.stadt-s.landstrasse;

		return s;
	}
	
	public static Strecke streckeAnteile(long start, long stop, int carId) {
		Strecke s = new Strecke();
		String carWhere = Cars.getCarWhere(carId, "cars", "_id");

		Cursor cursor = DBZugriff.getCursor("cars", false,
				new String[] {"_id","tacho_anfang","vollgetankt","sprit"},
				carWhere,
				null, null);
		while (cursor.moveToNext()) {
			long carId1 = cursor.getLong(0);
			boolean volgb = cursor.getInt(cursor.getColumnIndex("vollgetankt"))>0;
			cursor.getInt(cursor.getColumnIndex("sprit"));
			// Hybrid cars with vollgetankt>0 only count rows where entfernung0 plus tacho_anfang
			// is below tacho. Other cars use -1.0 in that place.
			String sum_old_where = Helper.isHybridCar((int)carId1)&&volgb ? " and entfernung0+"+cursor.getDouble(cursor.getColumnIndex("tacho_anfang"))+"<tacho":" and entfernung0+-1.0<tacho";
			sum_old_where = "car="+carId1+" AND kat=0 AND tsm>="+start+" AND tsm<="+stop+sum_old_where;
			Cursor sum_cursor = DBZugriff.getCursor("verlauf", false, 
					new String[] {"sum(entfernung0*autobahn/100),sum(entfernung0*stadt/100),"+
						"sum(entfernung0*landstrasse/100)"},sum_old_where,
						null, null);
			if (sum_cursor.moveToFirst()) {
				// Each car's sums are truncated to int before being added, so fractions are lost
				// per car.
				s.autobahn += (int) sum_cursor.getDouble(0);
				s.stadt += (int) sum_cursor.getDouble(1);
				s.landstrasse += (int) sum_cursor.getDouble(2);
			}
			sum_cursor.close();
		}
		cursor.close();
		
		s.gesamt = s.autobahn + s.stadt + s.landstrasse;
		// Shares, rounding remainder and the autobahn rebalance follow the same steps as
		// streckeAnteile_old.
		s.abAnteil = (int) (((double)s.autobahn / (double)s.gesamt)*100);
		s.stAnteil = (int) (((double)s.stadt / (double)s.gesamt)*100);
		s.lsAnteil = (int) (((double)s.landstrasse / (double)s.gesamt)*100);
		s.abAnteil += 100-s.abAnteil-s.stAnteil-s.lsAnteil;
		s.stadt = (int) Werte.round((double)s.gesamt*(double)s.stAnteil/100,0);
		s.landstrasse = (int) Werte.round((double)s.gesamt*(double)s.lsAnteil/100,0);
		s.autobahn = (int) entfernung(start,stop,carId) - s.stadt-s.landstrasse;

		return s;
	}

	/**
	 * Counts entries at station ts and divides total cost by total vol0, giving a volume-weighted
	 * price. For example, 100 for 60 and 50 for 40 give 150/100 = 1.5.
	 */
	public static Werte tankstellen(int ts, long start, long stop, 
			int carId, int sprit) {
		Werte w=new Werte();
		String carWhere = Cars.getCarWhere(carId, "verlauf", "car");

		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"count(*)","sum(kosten)","sum(vol0)"},
				carWhere+
				" AND kat=0 AND tankstelle="+ts+
				" AND sprit="+sprit+
				" AND tsm>="+start+" AND tsm<="+stop,
				null,null);
		if (cursor.moveToFirst()) {
			w.anzahl = cursor.getInt(0);
			w.avg = cursor.getDouble(1)/cursor.getDouble(2);
		}
		cursor.close();

		return w;
	}

}
