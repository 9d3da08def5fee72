package com.garbenia.carcosts.gui.admin;

/**
 * Holder pairing an integer code, default 0, with a message, default empty.
 */
class ZuordnungError {
    public int code=0;
    public String msg="";
}
