/*
 * Column-name constants for the car_groups table and the cars table, which CarTbl implements to
 * build its schema and its reads and writes. Several constants are stored under a different column
 * name than their own name suggests, such as TACHO_ENDE as "use_tacho" and VERKAUF_PREIS as
 * "neuwert". SQL should therefore use the constants rather than literal names.
 */
package com.garbenia.carcosts.db;

import android.provider.BaseColumns;

public interface CarCols {
	String GROUP_TABLE_NAME = "car_groups";
	String GROUP_ID = BaseColumns._ID;
	String GROUP_TITLE = "title";			/* Gruppenname */
	String GROUP_MEMBERS = "members";

	String LPG_TANKINHALT = "lpg_tankinhalt";
	String TACHO_ENDE = "use_tacho";

	String VOLLGETANKT = "vollgetankt";
	String CARNAME = "carname";
	String MARKE = "marke";
	String MODELL = "modell";
	String BAUJAHR = "baujahr";
	String PS = "ps";
	String TACHO_ANFANG = "tacho_anfang";
	String TANKINHALT = "tankinhalt";
	String FAHRGESTELL = "fahrgestell";
	String WINTERREIFEN = "winterreifen";
	String SOMMERREIFEN = "sommerreifen";
	String KAUFDATUM = "kaufdatum";
	String KAUFDATUM_MS = "kaufdatum_ms";
	String KAUFPREIS = "kaufpreis";
	String VERKAUF_PREIS = "neuwert";
	String WERTVERLUST = "wertverlust";
	String SPRIT = "sprit";
	String VERKAUF_DATUM_MS = "spritsub";	/* Verkaufsdatum liegt in der Spalte "spritsub" */
	String NOTIZ = "notiz";
	String PLH0 = "plh0";
	String PLH1 = "plh1";
	String PLH2 = "plh2";

	String ID = BaseColumns._ID;
}
