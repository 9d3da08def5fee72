/*
 * Lets the user choose which currencies appear in the converter, shown as a checked list over the
 * rows of the rates table. onCreate reads the base currency from the preferences and an optional
 * selected currency from the intent, and fills curNames from a resource array. It then loads the
 * rates cursor, fills the static checked map and hands the cursor to MyCurrencyAdapter. The
 * options menu closes the screen, or checks or unchecks every row through setAll. The static
 * changed flag is reset on resume, and if it is set by pause an automatic backup runs.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.HashMap;

public class CurrencyFilter extends Activity {

	/*
	 * Currencies used in the converter can be selected
	 */
	public static HashMap<Integer, Boolean> checked = new HashMap<Integer, Boolean>(); // id in cursor
	public static String baseCurrency;		// aus den Preferences
	public static String selectedCurrency;
	ListView currencyLv;
	MyCurrencyAdapter mCurAdapter;
	public static HashMap<String, String> curNames = new HashMap<String, String>();
	public static Cursor cCur = null;
	public static boolean changed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_filter);
		setTitle(getString(R.string.conv_filter));

		// Both start as the stored preference, or EUR when none is stored; an intent extra may
		// then replace only the selected currency.
		baseCurrency = selectedCurrency = MyApp.getPrefs().getString("waehrung", "EUR");

        Intent intent = getIntent();
        if (intent.hasExtra("selectedCurrency")) selectedCurrency = intent.getStringExtra("selectedCurrency");

		String[] availableCurrencies = getResources().getStringArray(R.array.prefs_cur_anzeige);
		for (int row = 0; row < availableCurrencies.length; row++){ // Text aufbereiten
			// The key is the first three characters, so an entry beginning USD is stored under USD
			// with the whole entry as its value; an entry shorter than three characters makes
			// substring throw.
			String currency = availableCurrencies[row].substring(0, 3);
			// currency/name
			curNames.put(currency, availableCurrencies[row]);
		}

        currencyLv = findViewById(R.id.currencyLv);
        currencyLv.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        cCur = DBZugriff.getCursorRaw("select _id,currency,plh0 from rates order by currency");
        checked.clear();
        while (cCur.moveToNext()) {
        	int id = cCur.getInt(0);
        	String currency = cCur.getString(cCur.getColumnIndex("currency"));
        	String field = cCur.getString(cCur.getColumnIndex("plh0"));
        	// A row starts checked when plh0 is null or it is the base or selected currency. The
        	// map is cleared first, so ids put in on earlier runs do not stay.
        	if (field == null || currency.equals(baseCurrency) || currency.equals(selectedCurrency)) checked.put(id, true);
        }
        startManagingCursor(cCur);
        mCurAdapter = new MyCurrencyAdapter(this, cCur);
        currencyLv.setAdapter(mCurAdapter);
    }

	@Override 
    public void onResume() {
		super.onResume();
        // Because the flag is cleared on every resume, onPause backs up only changes made since
        // the screen last came to the front.
        changed = false;
	}

	@Override 
    public void onPause() {
		super.onPause();
        if (changed) Datei.autoBackup();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.converter, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        switch (item.getItemId()) {
	        case R.id.menu_converter_cancel:
	            finish();
	        	return true;
	        case R.id.menu_converter_all:
		    	setAll(true);
		        return true;
	        case R.id.menu_converter_none:
		    	setAll(false);
		        return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Walks every cursor row: checking adds and saves each id, while unchecking removes and saves
	 * all rows except the base and selected currency, which stay checked as in onCreate; the list
	 * is then redrawn.
	 */
	private void setAll(boolean setTo) {
		cCur.moveToFirst();
		// Stepping back from the first row leaves the cursor before it, so the loop's first
		// moveToNext visits the first row too.
		cCur.moveToPrevious(); // zurück zur -1 = Anfang
		while (cCur.moveToNext()) {
			int id = cCur.getInt(0);
			
			if (setTo) {
				checked.put(id, true);
				MyCurrencyAdapter.saveStatus(this, id, true);
			} else {
				String currency = cCur.getString(cCur.getColumnIndex("currency"));
				if (!currency.equals(baseCurrency) && !currency.equals(selectedCurrency)) {
					checked.remove(id);
					MyCurrencyAdapter.saveStatus(this, id, false);
				}
			}
		}
		mCurAdapter.notifyDataSetChanged();
	}
}
