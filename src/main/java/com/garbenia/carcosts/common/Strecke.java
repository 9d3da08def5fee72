/*
 * Plain holder of integer distance fields and their Anteil counterparts, all starting at zero.
 */
package com.garbenia.carcosts.common;

public class Strecke {
	
	public int gesamt = 0;
	public int autobahn = 0;
	public int stadt = 0;
	public int landstrasse = 0;
	public int abAnteil = 0;
	public int stAnteil = 0;
	public int lsAnteil = 0;
	
	public Strecke() {
		
	}
}
