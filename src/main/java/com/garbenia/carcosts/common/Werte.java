package com.garbenia.carcosts.common;

import java.text.DecimalFormat;

/**
 * Ergebnis einer Berechnung oder Prüfung (Statistik, Eingabetests der Editoren) und
 * Umwandlung von Zahlen aus Eingaben und Dateien.
 */
public class Werte {
	public int error = 0;
	public int anzahl = 0;
	public double entfernung = 0;
	public double min = 0;
	public double max = 0;
	public double avg = 0;
	public double sum1 = 0;
	public double monthly = 0;
	public double yearly = 0;
	public String datum = "";
	// Name des Tendenz-Bildes (<tendenz>.png), auch wenn kein Trend ermittelt wurde
	public String tendenz = "neutral";
	public String bezeichnung = "";

	/**
	 * Liest eine Zahl aus einer Eingabe; Komma oder Punkt als Dezimaltrenner.
	 * Leer oder nicht lesbar ergibt 0.
	 */
	public static double StringToDouble(String s) {
		if (s == null)
			return 0;
		s = s.trim().replace(',', '.');
		if (s.length() == 0)
			return 0;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Formatiert mit dem Muster im Standard-Gebietsschema, z.B. 1.0 mit "0.0" ergibt "1,0" im Deutschen.
	 */
	public static String DoubleToString(double d, String pattern) {
		return new DecimalFormat(pattern).format(d);
	}

	public static double round(double d, int stellen) {
		double f = Math.pow(10, stellen);
		return Math.round(d * f) / f;
	}
}
