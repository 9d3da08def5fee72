/*
 * Turns stored number-style preferences into DecimalFormat patterns for each statistics category,
 * such as costs, consumption, distance, fuel price and fuel amount. A preference string is a count
 * of decimal places, optionally marked with "T" for thousands grouping or "E1"/"E2" for scientific
 * notation. The two loaders fill the same public fields, either with display patterns or with
 * plain input patterns, so whichever ran last decides what the fields hold. The chart getters keep
 * only the notation and drop the decimals.
 */
package com.garbenia.carcosts.common;

import android.content.SharedPreferences;

import com.garbenia.carcosts.gui.admin.Einstellungen;

import java.text.DecimalFormat;

public class MyDecimalFormat {
    public DecimalFormat statDfKosten;
	public DecimalFormat statDfKostenStrecke;
	public DecimalFormat statDfKostenTank;
	public DecimalFormat statDfKostenMonatlich;
    public DecimalFormat statDfVerbr;
    public DecimalFormat statDfStrecke;
    public DecimalFormat statDfSpritpreis;
    public DecimalFormat statDfSpritmenge;
    
    /**
     * Fallback strings for preference keys that have never been stored; they follow the same
     * grammar that getFormat and getInputFormat parse.
     */
    private final String defStatDfVerbr = "1";
    private final String defStatDfStrecke = "0T";
    private final String defStatDfSpritmenge = "1";
    private final String defStatDfKosten = "0T";
    private final String defStatDfKostenMonatlich = "1T";
    private final String defStatDfKostenStrecke = "2T";
    private final String defStatDfKostenTank = "2T";
    private final String defStatDfSpritpreis = "3T";

    /**
     * Rebuilds every public field for display, keeping grouping and exponent markers; the
     * application context from MyApp must already exist.
     */
    public void getPrefFormats() {
    	
    	SharedPreferences p = Einstellungen.getPreferences(MyApp.getAppCtx());
        statDfVerbr = new DecimalFormat(getFormat(p.getString("statDfVerbr", defStatDfVerbr)));
        statDfStrecke = new DecimalFormat(getFormat(p.getString("statDfStrecke", defStatDfStrecke)));
        statDfSpritmenge = new DecimalFormat(getFormat(p.getString("statDfSpritmenge", defStatDfSpritmenge)));
        
        statDfKosten = new DecimalFormat(getFormat(p.getString("statDfKosten", this.defStatDfKosten)));
        statDfKostenMonatlich = new DecimalFormat(getFormat(p.getString("statDfKostenMonatlich", this.defStatDfKostenMonatlich)));
        statDfKostenStrecke = new DecimalFormat(getFormat(p.getString("statDfKostenStrecke", this.defStatDfKostenStrecke)));
        statDfKostenTank = new DecimalFormat(getFormat(p.getString("statDfKostenTank", this.defStatDfKostenTank)));
        statDfSpritpreis = new DecimalFormat(getFormat(p.getString("statDfSpritpreis", this.defStatDfSpritpreis)));
    }
    
    /**
     * Rebuilds the same public fields for input, so patterns never group or use exponents; it
     * replaces whatever getPrefFormats set before.
     */
    public void getInputPrefFormats() {
    	
    	SharedPreferences p = Einstellungen.getPreferences(MyApp.getAppCtx());
        statDfVerbr = new DecimalFormat(getInputFormat(p.getString("statDfVerbr", defStatDfVerbr)));
        statDfStrecke = new DecimalFormat(getInputFormat(p.getString("statDfStrecke", defStatDfStrecke)));
        statDfSpritmenge = new DecimalFormat(getInputFormat(p.getString("statDfSpritmenge", defStatDfSpritmenge)));
        
        statDfKosten = new DecimalFormat(getInputFormat(p.getString("statDfKosten", this.defStatDfKosten)));
        statDfKostenMonatlich = new DecimalFormat(getInputFormat(p.getString("statDfKostenMonatlich", this.defStatDfKostenMonatlich)));
        statDfKostenStrecke = new DecimalFormat(getInputFormat(p.getString("statDfKostenStrecke", this.defStatDfKostenStrecke)));
        statDfKostenTank = new DecimalFormat(getInputFormat(p.getString("statDfKostenTank", this.defStatDfKostenTank)));
        statDfSpritpreis = new DecimalFormat(getInputFormat(p.getString("statDfSpritpreis", this.defStatDfSpritpreis)));
    }
    
    /**
     * Picks only the notation from the costs preference and never adds decimals: "2T" gives
     * "#,##0", "E2" gives "0.00E0", and a plain "1" gives "0".
     */
    public DecimalFormat getChartCostsFormat() {
    	SharedPreferences p = Einstellungen.getPreferences(MyApp.getAppCtx());
    	String costsPref = p.getString("statDfKosten", this.defStatDfKosten);
    	String chartPref = null;
    	if (costsPref.contains("T"))
    		chartPref = "#,##0";
    	else if (costsPref.contains("E2"))
    		chartPref = "0.00E0";
    	else if (costsPref.contains("E1"))
    		chartPref = "0.0E0";
    	else
    		chartPref = "0";
    	return new DecimalFormat(chartPref);
    }
    
    /**
     * Uses the same notation-only rule as getChartCostsFormat, applied to the distance preference.
     */
    public DecimalFormat getChartDistanceFormat() {
    	SharedPreferences p = Einstellungen.getPreferences(MyApp.getAppCtx());
    	String streckePref = p.getString("statDfStrecke", this.defStatDfStrecke);
    	String chartPref = null;
    	if (streckePref.contains("T"))
    		chartPref = "#,##0";
    	else if (streckePref.contains("E2"))
    		chartPref = "0.00E0";
    	else if (streckePref.contains("E1"))
    		chartPref = "0.0E0";
    	else
    		chartPref = "0";
    	return new DecimalFormat(chartPref);
    }
	
    /**
     * Example: "2T" loses its marker and starts as "#,##0", then gets two decimals and becomes
     * "#,##0.00". "1" stays ungrouped and becomes "0.0". The markers are checked in order T, E2,
     * E1, and only the first one found is applied.
     */
    private String getFormat(String val) {
		
		String s = "0";
		
		// Format
		if (val.contains("T")) {
			val = val.replace("T", "");
			s = "#,##0";
		}
		else if (val.contains("E2")) {
			val = val.replace("E2", "");
			s = "0.00E0";
		}
		else if (val.contains("E1")) {
			val = val.replace("E1", "");
			s = "0.0E0";
		}
			
		// A remainder that is empty (such as "T" or "E2") appends no decimals. A remainder that
		// does not parse prints the stack trace, leaves digits at 0 and returns the base pattern.
		if (val.length() > 0) {
			int digits = 0;
			try {
				digits = Integer.valueOf(val);
			}
			catch (Exception e) { e.printStackTrace(); }
			if (digits > 0) {
				s += ".";
				for (int i=1; i<=digits; i++)
					s += "0";
			}
    	}
		return s;	
	}	
    
    /**
     * Input patterns ignore grouping: "2T" becomes "0.00". Any string containing "E" is forced to
     * "0", so scientific settings allow no decimals in input.
     */
    private String getInputFormat(String val) {
		
		String s = "0";
		
		// Format
		if (val.contains("T"))
			val = val.replace("T", "");
		else if (val.contains("E"))
			val = "0";
			
		if (val.length() > 0) {
			int digits = 0;
			try {
				digits = Integer.valueOf(val);
			}
			catch (Exception e) { e.printStackTrace(); }
			if (digits > 0) {
				s = "0.";
				for (int i=1; i<=digits; i++)
					s += "0";
			}
    	}
		return s;	
	}	
	
	/**
	 * Reads the whole string as a plain digit count with no markers; a value that does not parse,
	 * such as "2T", yields "0".
	 */
	private String getFormat_old(String val) {
		
		String s = "0";
		
		int digits = 0;
		try {
			digits = Integer.valueOf(val);
		}
		catch (Exception e) {}
		
		if (digits > 0) {
			s = "0.";
			for (int i=1; i<=digits; i++)
				s += "0";
		}
		return s;	
	}
}
