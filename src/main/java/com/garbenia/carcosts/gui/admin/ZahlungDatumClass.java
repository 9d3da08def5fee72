/*
 * Holder of date parts, an error code, a pattern and timestamp fields; cal and ts start null.
 */
package com.garbenia.carcosts.gui.admin;

import java.util.Calendar;

class ZahlungDatumClass {
    int jahr=0;
    int monat=0;
    int tag=0;
    int error=0;
    String pattern="";
    long tsm=0;
    Calendar cal;
    String ts;
}
