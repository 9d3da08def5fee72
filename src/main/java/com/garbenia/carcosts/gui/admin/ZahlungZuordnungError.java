/*
 * Holder pairing an integer code, default 0, with a message, default empty.
 */
package com.garbenia.carcosts.gui.admin;

class ZahlungZuordnungError {
    public int code=0;
    public String msg="";
}
