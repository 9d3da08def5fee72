/*
 * Holder of public numeric and text fields that default to zero or empty, plus an error flag and
 * message.
 */
package com.garbenia.carcosts.gui.admin;

class ZahlungCsv {
    public double vol=0;
    public double kges=0;
    public double tacho=0;
    public String datum="";
    public double kvol=0;
    public String notiz="";
    public int tb=0;
    public boolean error=false;
    public String errMsg="";
    public long tsm=0;
}
