/*
 * Exposes the fuel type codes as integers read from app resources when the class first loads, so
 * MyApp's context must already exist then.
 */
package com.garbenia.carcosts.common;

import com.garbenia.carcosts.R;

public class Sprit {
	public static final Integer DIESEL = MyApp.getAppCtx().getResources().getInteger(R.integer.SPRIT_DIESEL);
	public static final Integer BENZIN = MyApp.getAppCtx().getResources().getInteger(R.integer.SPRIT_BENZIN);
	public static final Integer LPG = MyApp.getAppCtx().getResources().getInteger(R.integer.SPRIT_LPG);
	public static final Integer STROM = MyApp.getAppCtx().getResources().getInteger(R.integer.SPRIT_STROM);
}
