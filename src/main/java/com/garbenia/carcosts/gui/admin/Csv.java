/*
 * Plain field holder for numbers, two texts, a timestamp and an error flag with message.
 */
package com.garbenia.carcosts.gui.admin;

class Csv {
	public double vol = 0, kges = 0, tacho = 0, kvol = 0;
	public String datum = "", notiz = "";
	public int tb = 0;

	public boolean error = false;
	public String errMsg = "";
	public long tsm = 0;
}
