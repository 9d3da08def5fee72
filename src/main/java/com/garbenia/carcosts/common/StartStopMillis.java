/*
 * Turns a period setting into a start and stop time in milliseconds plus the period length in
 * months, for one car or all cars. The car and entry tables supply the earliest purchase date, the
 * first and last entry and the largest spritsub value, which the code uses as the sale date. Each
 * period code sets start, stop and zr, then shared steps clamp and round the results. zrKauf
 * separately holds the months since purchase. setFutureDatePossible must be called before
 * getStartStopMillis for it to have any effect.
 */
package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class StartStopMillis {
	
	public long start = 0;
	public long stop = 0;
	/**
	 * Period length in months, counted as whole days divided by 30.42 and never below 1 after a
	 * calculation.
	 */
	public double zr = 0;
	public double zrKauf = 0; // Monate seit dem Kaufdatum
	public boolean futureDatePossible = false;
	
	/**
	 * The flag can only be switched on; passing false leaves it as it was.
	 */
	public void setFutureDatePossible(boolean val) {
		if (val == true)
			futureDatePossible = val;
	}
	
	public void getStartStopMillis(ZeitraumParam param, int carId) {
		
		long minKaufdatum = 0, minTsm = 0, maxVKdatum = 0, maxTsm = 0;
		String id = "_id>0";
		String car = "car>0";
		boolean carCurrently = true;
		
		// A carId of 0 or less keeps the "_id>0" and "car>0" filters, so all cars are included.
		if (carId > 0) {
			id = "_id="+carId;
			car = "car="+carId;
		}
		
		Cursor c = DBZugriff.getCursor("cars", false, new String[]{"min(kaufdatum_ms)", "max(spritsub)"}, id, null, null);
		if (c.moveToFirst()) {
			minKaufdatum = c.getLong(0);
			maxVKdatum = c.getLong(1);
		}	
		c.close();
		
		c = DBZugriff.getCursor("verlauf", false, new String[]{"min(tsm)"}, car, null, null);
        if (c.moveToFirst()) {
            minTsm = c.getLong(0);
        }
        c.close();
        // A car with no entries starts at its purchase date instead.
        if (minTsm == 0)
        	minTsm = minKaufdatum;
        
        // The filter is true if at least one matching car has spritsub = 0.
        c = DBZugriff.getCursor("cars", false, new String[]{"_id"}, id+" AND spritsub = 0", null, null);
        if (c.moveToFirst()) {
        	carCurrently = true;
        }
        else
        	carCurrently = false;
        c.close();
        
        // Aktuelles Datum, Standard (bei einem derzeitig genutzten Auto)
        Calendar cal = Calendar.getInstance();
        // 5 ms serves as the open lower bound; later steps never let start fall below it.
        start = 5;
        maxTsm = cal.getTimeInMillis();
        long now = maxTsm;
        // Höchstes Datum: 10 Jahre in der Zukunft
        long maxFuture = now + TimeUnit.DAYS.toMillis(365) * 10;
        stop = now;
        
        // Kein derzeitig benutztes Auto? Dann Ende = letzter Eintrag bzw. Verkaufsdatum
        if (carCurrently == false) {
        	c = DBZugriff.getCursor("verlauf", false, new String[]{"max(tsm)"}, car, null, null);
	        if (c.moveToFirst()) {
	            maxTsm = c.getLong(0);
	        }
	        else
	        	maxTsm = 0;
	        c.close();
	        if (maxVKdatum > maxTsm)
        		maxTsm = maxVKdatum;
        }
        
        if (param.period.equals("12m")) {
    		cal.add(Calendar.MONTH, -12);
    		start = cal.getTimeInMillis();
    		zr = 12;
    	}
    	else if (param.period.equals("6m")) {
    		cal.add(Calendar.MONTH, -6);
    		start = cal.getTimeInMillis();
    		zr = 6;
    	}
    	else if (param.period.equals("3m")) {
    		cal.add(Calendar.MONTH, -3);
    		start = cal.getTimeInMillis();
    		zr = 3;
    	}
    	else if (param.period.equals("lastYear")) {
    		int y = cal.get(Calendar.YEAR) - 1;
    		cal.set(y, 0, 1, 0, 0, 0);
    		start = cal.getTimeInMillis();
    		cal.set(y, 11, 31, 23, 59, 59);
    		stop = cal.getTimeInMillis();
    		zr = 12;
    	}
    	else if (param.period.equals("curYear")) {
    		cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
    		start = cal.getTimeInMillis();
    		// The division by 1000/3600/24 is on longs, so only whole days count. For example, 61
    		// days gives 61/30.42, about 2.005 months.
    		zr = (stop - start) / 1000 / 3600 / 24 / 30.42;
    	}
    	else if (param.period.equals("curMonth")) {
    		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
    		start = cal.getTimeInMillis();
    		zr = (stop - start) / 1000 / 3600 / 24 / 30.42;
    	}
    	else if (param.period.equals("lastMonth")) {
    		int y = cal.get(Calendar.YEAR);
    		// In January m becomes -1, so the range wraps to December of the previous year.
    		int m = cal.get(Calendar.MONTH) - 1;
    		if (m < 0) {
    			y--;
    			m = 11;
    		}
    		cal.set(y, m, 1, 0, 0, 0);
    		start = cal.getTimeInMillis();
    		int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    		cal.set(y, m, maxDay, 23, 59, 59);
    		stop = cal.getTimeInMillis();
    		zr = 1;
    	}
    	else if (param.period.equals("gesamt")) {
    		// zr covers the first entry up to now or the last entry or sale date, but the returned
    		// range itself stays open from 5 ms to now, or to ten years ahead when future dates
    		// are allowed.
    		start = minTsm;
    		stop = maxTsm;
    		zr = (stop - start) / 1000 / 3600 / 24 / 30.42;
    		start = 5;
    		stop = now;
    		if (futureDatePossible == true)
    			stop = maxFuture;
    	}
    	else if (param.period.equals("custom")) {
    		// A 0 in msFrom or msTo means an open end: zr is computed from the data bounds, then
    		// the open side is reset to 5 ms or to now.
    		if (param.msFrom == 0)
    			start = minTsm;
    		else
    			start = param.msFrom;
    		if (param.msTo == 0)
    			stop = maxTsm;
    		else
    			stop = param.msTo;
    		zr = (stop - start) / 1000 / 3600 / 24 / 30.42;
    		if (param.msFrom == 0)
    			start = 5;
    		if (param.msTo == 0)
    			stop = now;
    	}
    	else if (param.period.startsWith("y")) {
    		// For a code like "y2020", the year is counted as a full 12 months unless its end lies
    		// after stop. In that case zr counts only up to stop, yet stop is still moved to 31
    		// December.
    		int y = Integer.valueOf(param.period.replace("y", ""));
    		cal.set(y, 0, 1, 0, 0, 0);
    		start = cal.getTimeInMillis();
    		cal.set(y, 11, 31, 23, 59, 59);
    		if (cal.getTimeInMillis() > stop)
    			zr = (stop - start) / 1000 / 3600 / 24 / 30.42;
    		else
    			zr = 12;
    		stop = cal.getTimeInMillis();
    		// Setting minTsm to start keeps the purchase-date clamp below from moving a year
    		// period.
    		minTsm = start;
    	}	
    		
    	// Start, wenn nicht Custom:   nicht älter als Kaufdatum
    	if (param.period.equals("custom") == false && param.period.equals("gesamt") == false) {
    		// Fixed periods never start before the first entry or purchase date, and zr is
    		// shortened to match.
    		if (minTsm > start) {
		        start = minTsm;
		        zr = (stop - minTsm) / 1000 / 3600 / 24 / 30.42;
		    }
    	}
    	
    	// Stop darf nie vor Start liegen
    	if (start > stop) {
    		start = stop;
    		zr = 1;
    	}
    	else {
    		// Drops the milliseconds, which Calendar.set leaves at the current time's value.
    		start = start/1000*1000;
    		
    		// Start darf nie kleiner sein als 5 ms
    		if (start < 5)
    			start = 5;
    	}
    	
    	if (zr < 1)
    		zr = 1;
    	
    	
    	// Monate zwischen Kauf und heute (bzw. Verkauf, wenn kein derzeitig genutztes Auto)
    	if (carCurrently == true) {
	    	// Counts whole days divided by 30.42, up to now for a car still in use or up to the
	    	// sale date otherwise.
	    	zrKauf = (now - minKaufdatum) / 1000 / 3600 / 24 / 30.42;
    	}
    	else {
    		zrKauf = (maxVKdatum - minKaufdatum) / 1000 / 3600 / 24 / 30.42;
    	}
	}
}
