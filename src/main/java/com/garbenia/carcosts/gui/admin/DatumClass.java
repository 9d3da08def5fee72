/*
 * Plain holder for one date's year, month, day, error, pattern and timestamps; numbers start
 * zeroed.
 */
package com.garbenia.carcosts.gui.admin;

import java.util.Calendar;

/*
 * Vereinheitlichung des Datums/Time fuer alle Formate
 */

class DatumClass {
	int jahr, monat, tag;
	int error;
	String pattern;
	long tsm;
	String ts;
	Calendar cal;

	DatumClass() {
		jahr = 0;
		monat = 0;
		tag = 0;
		error = 0;
		pattern = "";
		tsm = 0;
	}

}
