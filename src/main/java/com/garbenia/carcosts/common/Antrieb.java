/*
 * Integer codes for the predefined kinds, each read from an integer resource through the
 * application context when the class initializes. MyApp's context must therefore be available
 * before any constant is first used.
 */
package com.garbenia.carcosts.common;

import com.garbenia.carcosts.R;

public class Antrieb {
	
	//Vordefinierte Standard Antriebe
	public static final Integer DIESEL = MyApp.getAppCtx().getResources().getInteger(R.integer.ANTRIEB_DIESEL);
	public static final Integer BENZIN = MyApp.getAppCtx().getResources().getInteger(R.integer.ANTRIEB_BENZIN);
	public static final Integer BENZIN_LPG = MyApp.getAppCtx().getResources().getInteger(R.integer.ANTRIEB_BENZIN_LPG);
	public static final Integer STROM = MyApp.getAppCtx().getResources().getInteger(R.integer.ANTRIEB_STROM);
	public static final Integer BENZIN_STROM = MyApp.getAppCtx().getResources().getInteger(R.integer.ANTRIEB_BENZIN_STROM);
	public static final Integer DIESEL_STROM = MyApp.getAppCtx().getResources().getInteger(R.integer.ANTRIEB_DIESEL_STROM);

	

}
