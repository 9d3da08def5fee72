/*
 * Column names for a table of cost items: amount, car, repeat settings and day, month or year
 * fields. PLH0 and PLH1 match the plh0 and plh1 columns that DBZugriff.insertDS and updateDS fill
 * with creation and update timestamps.
 */
package com.garbenia.carcosts.db;

import android.provider.BaseColumns;

public interface PostenCols {
    String ID = BaseColumns._ID;
    String TACHO_ERF = "tacho_erf";
    String WOCHE_TAG = "woche_tag";
    String MONAT_TAG = "monat_tag";
    String JAHR_MONAT = "jahr_monat";
    String JAHR_TAG = "jahr_tag";
    String WH = "wh";
    String CAR = "car";
    String WH_AKTIV = "wh_aktiv";
    String WH_START = "wh_start";
    String WH_START_MS = "wh_start_ms";
    String MASTER_KAT = "master_kat";

    String EINMAL_ZAHLUNG = "einmal_zahlung";
    String PLH0 = "plh0";
    String PLH1 = "plh1";

    String MODE = "mode";
    String POSTEN_NAME = "name";
    String NOTIZ = "notiz";
    String PLH2 = "plh2";
    String KOSTEN = "kosten";
}
