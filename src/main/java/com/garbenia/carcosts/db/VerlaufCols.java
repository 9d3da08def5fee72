/*
 * Column names of the verlauf table. Two constants differ from the column they name: IS_WH is the
 * master_kat column and ORIG_CURRENCY_AMOUNT is the plh2 column, so SQL built from these constants
 * uses those column names.
 */
package com.garbenia.carcosts.db;

public interface VerlaufCols {
    String ID = "_id";
    String IS_WH = "master_kat";
    String KAT = "kat";
    String FAHRER = "fahrer";
    String KOSTEN = "kosten";
    String VOL = "vol";
    String VOL0 = "vol0";
    String TACHO = "tacho";
    String ENTFERNUNG0 = "entfernung0";
    String ENTFERNUNG = "entfernung";
    String NOTIZ = "notiz";
    String NOTIZ_TITEL = "notiz_titel";
    String TS = "ts";
    String TSM = "tsm";
    String CAR = "car";
    String TEILBETANKUNG = "teilbetankung";
    String TANKSTELLE= "tankstelle";
    String SPRIT = "sprit";
    String SPRIT_SUB = "sprit_sub";
    String AUTOBAHN = "autobahn";
    String STADT = "stadt";
    String LANDSTRASSE = "landstrasse";
    String MODE = "mode";
    String PLH0 = "plh0";
    String PLH1 = "plh1";
    String ORIG_CURRENCY_AMOUNT = "plh2";
}
