/*
 * A dialog-themed screen where the user picks the filter for the history list: car, period,
 * category, item and search text. On create it loads the stored period default for the current
 * car, and extras from the starting intent can then replace the period, category, item and search
 * text. Spinner listeners keep the period, the visibility of the date rows and the item spinner in
 * step with each other. The two date buttons open a date picker whose answer arrives in
 * onActivityResult and sets fromMs or toMs. OK writes the range to MyApp fields and preferences,
 * optionally saves the period default, and returns every choice through setResult.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.common.DateTimePicker;

import java.util.ArrayList;
import java.util.Calendar;

public class VerlaufAuswahl extends Activity {
	
	/**
	 * Labels and keys of the period spinner, kept as parallel lists so a spinner position indexes
	 * both; both are replaced by the lists held in zeitraumParam before the adapter is built.
	 */
	ArrayList<String> zeitraumAnzeige = new ArrayList<String>();
	ArrayList<String> zeitraumWerte = new ArrayList<String>();
	/**
	 * Index into zeitraumWerte, clamped to 0 when out of range before it is first used for a
	 * selection or a lookup.
	 */
	private int selectedZrPos = 0;
	/**
	 * A value of 0 means an open start (fromMs) or end (toMs), shown as the ds_anfang and ds_heute
	 * labels.
	 */
	private long fromMs = 0;
	private long toMs = 0;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * two pickers apart.
	 */
	static final int DATEPICKER_FROM = 1;
	static final int DATEPICKER_TO = 2;
	
	private Spinner katSp;
	private Spinner postenSp;
	
	/**
	 * Category from the extras: -1 maps to spinner position 0, -2 maps to the last position, and
	 * any other id maps to id + 1.
	 */
	private int selKatId = -1;
	private int selKatPos = 0;
	/**
	 * Item id to preselect; setPostenSpinner searches postenIds for it and falls back to index 0
	 * ("all").
	 */
	private int selPostenId = 0;
	/**
	 * Rebuilt on every call to setPostenSpinner, with index 0 always holding -1 for "all"; OK
	 * indexes postenIds by the item spinner position.
	 */
	private int[] postenIds;
	private String[] postenNames;
	private String searchText = "";

	private ZeitraumParam zeitraumParam = new ZeitraumParam();
	/**
	 * Set to true after the initial load so the car spinner callback that fires during setup does
	 * not reload the default; that callback resets it to false, so later car picks do reload it.
	 */
	private boolean zeitraumLoaded = false;
	
	public void onCreate(Bundle myBundle) {
		// The theme must be set before super.onCreate and setContentView so that the dialog style
		// is applied.
		setTheme(Helper.getCustomDialogTheme());
		super.onCreate(myBundle);
        setContentView(R.layout.verlauf_auswahl);
    
        // Start from the app-wide range, which is replaced below whenever the stored or passed
        // period is custom.
        fromMs = MyApp.verlaufFromMs;
        toMs = MyApp.verlaufToMs;

        /*
         * Zeitraum-Defaults für das gewählte Auto laden
         */ 
        ZeitraumDefault zrDef = new ZeitraumDefault();
		zeitraumParam = zrDef.load(MyApp.selectedCarId, ZeitraumDefault.Categories.history.toString(),"-");
		selectedZrPos = zeitraumParam.selectedPosition;
		if (zeitraumParam.period.equals("custom")) {
			// Aussuchen muss auf Basis dieser Daten passieren
			fromMs = zeitraumParam.msFrom;
			toMs = zeitraumParam.msTo;
		}
		
		zeitraumLoaded = true;

		// Spinner zeitraum
		Spinner zeitSp;
		zeitSp = (Spinner) findViewById(R.id.datenZeitraumSp);
		final Spinner datenCarSp;
		datenCarSp = (Spinner) findViewById(R.id.datenCarSp);
		katSp = (Spinner) findViewById(R.id.datenKgSp);
		postenSp = (Spinner) findViewById(R.id.datenPostenSp);

		Button ok = (Button) findViewById(R.id.datenOkBtn);
		Button cancel = (Button) findViewById(R.id.datenCancelBtn);
		Button fromDate = (Button) findViewById(R.id.datenFromDateBtn);
		Button toDate = (Button) findViewById(R.id.datenToDateBtn);
		ImageButton fromAll = (ImageButton) findViewById(R.id.datenAnfangBtn);
		ImageButton toAll = (ImageButton) findViewById(R.id.datenEndeBtn);
		final CheckBox saveZr = (CheckBox) findViewById(R.id.datenSaveZrCb);
		final CheckBox saveZrAll = (CheckBox) findViewById(R.id.datenSaveZrAllCb);
		final EditText searchTextEdt = (EditText) findViewById(R.id.datenSearchTextEdt);
		ImageButton settingsBtn = (ImageButton) findViewById(R.id.datenSettingsIb);
		ClearEdt.add(this,R.id.datenSearchTextEdt);

		// Extras are applied after the stored default, so the values from the calling screen take
		// precedence.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			selKatId = b.getInt("katId",-1);
			selPostenId = b.getInt("postenId",-1);
			// Example: katId -1 gives position 0 ("all"), katId 0 gives position 1 (fuel), and
			// katId 3 gives position 4; OK reverses this by subtracting 1.
			if (selKatId == -1) {
				selKatPos = 0;
			} else if (selKatId == -2) {
				// This yields the last position, after "all", fuel and the master categories, not
				// the position katId + 1.
				selKatPos = getResources().getStringArray(R.array.master_kat_anzeige).length + 2;
			} else {
				selKatPos = selKatId + 1;
			}
			
			searchText = b.getString("searchText");
			searchTextEdt.setText(searchText);
			
			zeitraumParam.period = b.getString("period");
			zeitraumParam.selectedPosition = b.getInt("periodPos",0);
			zeitraumParam.msFrom = b.getLong("fromMs", 0);
			zeitraumParam.msTo = b.getLong("toMs", 0);
			selectedZrPos = zeitraumParam.selectedPosition;
		}

		// This check is repeated because the extras above may have replaced the period loaded from
		// the default.
		if (zeitraumParam.period.equals("custom")) {
			// Aussuchen muss auf Basis dieser Daten passieren
			fromMs = zeitraumParam.msFrom;
			toMs = zeitraumParam.msTo;
		}
        
		/*
		 * Erst wenn der Haken gesetzt ist, wird angeboten, die Auswahl
		 * auch für alle Autos zu speichern, bei denen die gleiche
		 * Auswahl gewählt ist.
		 */
		saveZr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					saveZrAll.setVisibility(View.VISIBLE);
				} else {
					saveZrAll.setVisibility(View.GONE);
				}
				
			}
		});
		
		final String[] kats;
		// The size is the master category count + 3, covering "all", fuel, the master categories
		// and the note entry; with 5 master categories there are 8 entries, and the note sits at
		// position 7.
		kats = new String[getResources().getStringArray(R.array.master_kat_anzeige).length+3];
		kats[0] = getString(R.string.katspinner_all);
		kats[1] = getString(R.string.katspinner_tanken);
		int kn = 2;
		for (String s:getResources().getStringArray(R.array.master_kat_anzeige)) {
			kats[kn++] = s;
		}
		kats[kn++] = getString(R.string.katspinner_notiz);

		ArrayAdapter<String> a = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,kats);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		katSp.setAdapter(a);
		katSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				/*
				 * Nur wenn eine Kategorie gewählt ist, darf man den Posten
				 * auswählen. Dabei sind die ersten beiden Auswahlpunkte gar nicht verfügbar
				 */
				if (arg2 > 1 && arg2 < kats.length-1) { //vor der Notiz
					setPostenSpinner();
					postenSp.setVisibility(View.VISIBLE);
				} else {
					// Resetting to index 0 makes OK return postenId -1 whenever the category has
					// no item list.
					postenSp.setSelection(0);
					postenSp.setVisibility(View.GONE);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Building the item list now means postenIds holds at least the "all" entry before any
		// selection callback fires; at this point the category spinner is still at position 0, so
		// only "all" is added.
		setPostenSpinner();
		katSp.setSelection(selKatPos, true);
		// Positions 0 and 1 ("all" and fuel) have no items to choose from.
		if (selKatPos < 2) {
			postenSp.setVisibility(View.GONE);
			postenSp.setSelection(0);
		}

		zeitraumWerte = zeitraumParam.zeitraumWerte;
		zeitraumAnzeige = zeitraumParam.zeitraumAnzeigeVerlauf;

		// Spinner-Inhalt auch als ArrayAdapter darstellen
		// Drop-Down-Liste über ein weiteres Layout charakterisieren
		ArrayAdapter<String> zas = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,zeitraumAnzeige);
		zas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zeitSp.setAdapter(zas);
		
		// A stored position beyond the current period list, or a negative one, falls back to the
		// first period.
		if (selectedZrPos >= zas.getCount() || selectedZrPos < 0) selectedZrPos = 0;
		// Position 0 is already selected after setAdapter; position 1 is the custom period, so its
		// buttons get labelled with fromMs and toMs.
		if (selectedZrPos > 0){
			zeitSp.setSelection(selectedZrPos);
			if (selectedZrPos == 1) { //custom
				// Button mit Inhalt versehen
				setDateButtons();
			}
		}
		setDateButtonsVisibility();
		
		/* Auto-Spinner aufbauen */
		final Cars cars = new Cars();
		cars.loadData(true, true, MyApp.selectedCarId);
		// ids and titles are parallel, so a car spinner position indexes carIds directly.
		final int[] carIds = cars.ids;
		final String[] carTitles = cars.titles;
		int selectedCarIndex = cars.selectedPosition;
		
		ArrayAdapter<String> ca = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,carTitles);
		ca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		datenCarSp.setAdapter(ca);
		if (MyApp.selectedCarId != 0 && selectedCarIndex > 0) {
			datenCarSp.setSelection(selectedCarIndex);
		}
		
		/* Listeners */
		zeitSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				selectedZrPos = arg2;
				// Storing the key and position lets OK compute the range for the chosen period
				// through StartStopMillis.
				zeitraumParam.period = zeitraumWerte.get(arg2);
				zeitraumParam.selectedPosition = arg2;
				setDateButtons();
				setDateButtonsVisibility();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
		datenCarSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				/*
				 * Der Path über das erste Setzen des zeitraumLoaded ist leidlich eigenartig. 
				 * irgendwie wird die Event-Routine auch unglücklich aufgerufen, wenn die Activity aufgesetzt wird
				 */
				if (!zeitraumLoaded) {
					// When the user changes the car, the period default of that car is loaded, and
					// the period spinner is moved to its position, which in turn fires the period
					// listener.
					zeitraumParam = zrDef.load(carIds[arg2], ZeitraumDefault.Categories.history.toString(),"-");
					selectedZrPos = zeitraumParam.selectedPosition;
					if (zeitraumParam.period.equals("custom")) {
						// Auswahl schon hier setzen
						fromMs = zeitraumParam.msFrom;
						toMs = zeitraumParam.msTo;
					} 
					zeitSp.setSelection(selectedZrPos);
				}
				zeitraumLoaded = false;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		fromDate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent dp = new Intent(VerlaufAuswahl.this, DateTimePicker.class);
				// Without a start date, the picker opens at the smaller of the earliest car
				// purchase date and the earliest history timestamp; for example, a purchase at
				// 1000 and a first entry at 800 give 800.
				long ms = fromMs;
				if (ms == 0) {
					// erster überhaupt erfasster Posten
					Cursor c = DBZugriff.getCursor("cars", false, new String[] { "min(kaufdatum_ms)" },
						"", null, null);
					if (c.moveToFirst()) ms = c.getLong(0);
					else ms = 0;
					c.close();
					c = DBZugriff.getCursor("verlauf", false, new String[] { "min(tsm)" },
						"", null, null);
					long ms2 = 0;
					if (c.moveToFirst()) ms2 = c.getLong(0);
					c.close();
					if (ms >= ms2) {
						ms = ms2;
					}
				}
				// Calendar.MONTH is 0-based, and onActivityResult passes the returned "monat"
				// straight into Calendar.set, so the same 0-based month travels both ways.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ms); 
				dp.putExtra("dateOnly", true);
				dp.putExtra("tag",cal.get(Calendar.DAY_OF_MONTH));
				dp.putExtra("monat",cal.get(Calendar.MONTH));
				dp.putExtra("jahr",cal.get(Calendar.YEAR));
				startActivityForResult(dp, DATEPICKER_FROM);	
			}
		});
		
		toDate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// DateTimePicker mit vorh. Enddatum aufrufen...
				Intent dp = new Intent(VerlaufAuswahl.this, DateTimePicker.class);
				long ms = toMs;
				// Without an end date, the picker opens at the stop time that StartStopMillis
				// computes for a fresh ZeitraumParam and car 0.
				if (ms == 0) {
					StartStopMillis ssm = new StartStopMillis();
					ssm.getStartStopMillis(new ZeitraumParam(), 0);
					ms = ssm.stop;
				}
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ms); 
				dp.putExtra("dateOnly", true);
				dp.putExtra("tag",cal.get(Calendar.DAY_OF_MONTH));
				dp.putExtra("monat",cal.get(Calendar.MONTH));
				dp.putExtra("jahr",cal.get(Calendar.YEAR));
				startActivityForResult(dp, DATEPICKER_TO);
			}
		});
		
		fromAll.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				fromMs = 0;
				fromDate.setText(getString(R.string.ds_anfang));
			}
		});
		
		toAll.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				toMs = 0;
				toDate.setText(getString(R.string.ds_heute));
			}
		});
		
		/*
		 * Einstellungen aufrufen
		 */
		
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(VerlaufAuswahl.this, Einstellungen.class);
				in.putExtra("mode","verlauf"); 
				startActivity(in);
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			// Work off the selection to return to the callling activity
			// CarId, fromDate, toDate
			public void onClick(View v) {
				// The comparison must happen before MyApp.selectedCarId is overwritten on the next
				// line.
				if (carIds[datenCarSp.getSelectedItemPosition()] != MyApp.selectedCarId) {
					// Statistikdaten als nicht aktuell markieren, wenn das Auto gewechselt hat.
					MyApp.statistikZeitraumLoaded = false;
				}
				MyApp.selectedCarId = carIds[datenCarSp.getSelectedItemPosition()];
				MyApp.verlaufSelectedZrPos = zeitSp.getSelectedItemPosition();
				// For every period except position 1, the range is computed from the period key,
				// with future dates allowed; the custom period keeps the dates from the picker.
				if (zeitSp.getSelectedItemPosition() != 1) { // custom
					StartStopMillis ssm2 = new StartStopMillis();
					ssm2.setFutureDatePossible(true);
					ssm2.getStartStopMillis(zeitraumParam,MyApp.selectedCarId);
					fromMs = ssm2.start;
					toMs = ssm2.stop;
				} 
				MyApp.verlaufFromMs = fromMs;
				MyApp.verlaufToMs = toMs;

				searchText = searchTextEdt.getText().toString();
				
				// Zeitraum in Preferences speichern
				SharedPreferences.Editor prefsEdit = MyApp.getPrefs().edit();
				// The range is always written, but the default period position only when the save
				// box is checked; commit writes synchronously before the screen closes.
				prefsEdit.putLong("verlaufFromMs", fromMs);
				prefsEdit.putLong("verlaufToMs", toMs);
				if (saveZr.isChecked()) {
					prefsEdit.putInt("verlaufDefaultPeriod",MyApp.verlaufSelectedZrPos);
				}
				prefsEdit.commit();
					
				/*
				 * Zeitraum-Default für kontinuierliche Anzeige speichern
				 */
				if (saveZr.isChecked()) {
					zrDef.save(carIds[datenCarSp.getSelectedItemPosition()],
							ZeitraumDefault.Categories.history.toString(), "-", 
							zeitraumWerte.get(zeitSp.getSelectedItemPosition()),
							fromMs, toMs, saveZrAll.isChecked(), false);
				}

				/*
				 *  Standard-Auto setzen
				 */
				Helper.saveStdCar(); 
				
				// This intent has no action or data; it only carries the extras back to the
				// caller.
				Intent result = new Intent((String) null, null);
				result.putExtra("carId", carIds[datenCarSp.getSelectedItemPosition()]);
				// Example: position 0 ("all") returns -1 and position 1 (fuel) returns 0; the note
				// entry returns length - 2, so the -2 input mapping is not reproduced here.
				result.putExtra("katId", katSp.getSelectedItemPosition()-1); // Auswahl ist immer um 1 Position verschoben
				// The item spinner position indexes postenIds, so "all" returns -1.
				result.putExtra("postenId", postenIds[postenSp.getSelectedItemPosition()]);
				result.putExtra("periodPos", zeitSp.getSelectedItemPosition());
				result.putExtra("period", zeitraumWerte.get(zeitSp.getSelectedItemPosition()));
				result.putExtra("fromMs", fromMs);
				result.putExtra("toMs", toMs);
				result.putExtra("searchText", searchText);
				setResult(RESULT_OK, result);
				finish();
				
			}
    	});
    	
    	cancel.setOnClickListener(new View.OnClickListener() {
			// Kill this Activity
			public void onClick(View v) {
				finish();
			}
		});
	} 

	/**
	 * Handhabt die Rückgabe des DateTimePickers
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Calendar cal = null;
		Button b;
		int tag, monat, jahr;

		// Only a RESULT_OK answer changes the dates; a cancelled picker keeps the previous fromMs
		// or toMs.
		switch (requestCode) {
		case DATEPICKER_FROM:
			if (resultCode == RESULT_OK) {
				tag   = data.getIntExtra("tag", 1);
				monat = data.getIntExtra("monat", 1);
				jahr  = data.getIntExtra("jahr", 1);
				b = (Button) findViewById(R.id.datenFromDateBtn);
				cal = Calendar.getInstance();
				// The start is set to 00:00:00 of the chosen day and the end to 23:59:59, so the
				// chosen end day is included in full.
				cal.set(jahr, monat, tag,0,0,0);
				fromMs = cal.getTimeInMillis();
				b.setText(Datum.getDatestamp(cal.getTime()));
			}
			break;
		case DATEPICKER_TO:
			if (resultCode == RESULT_OK) {
				tag   = data.getIntExtra("tag", 1);
				monat = data.getIntExtra("monat", 1);
				jahr  = data.getIntExtra("jahr", 1);
				b = (Button) findViewById(R.id.datenToDateBtn);
				cal = Calendar.getInstance();
				cal.set(jahr, monat, tag,23,59,59);
				toMs = cal.getTimeInMillis();
				b.setText(Datum.getDatestamp(cal.getTime()));
			}
			break;
		}
	}

	/**
	 * Datums-Buttons beschriften
	 */
	void setDateButtons() {
		String dsFrom;
		String dsTo;
		Button fromDate = (Button) findViewById(R.id.datenFromDateBtn);
		Button toDate = (Button) findViewById(R.id.datenToDateBtn);
		
		dsFrom = getString(R.string.ds_anfang);
		dsTo = getString(R.string.ds_heute);
		// A value of 0 keeps the "beginning" or "today" label; any other value is formatted with
		// Datum.getDatestamp.
		if (fromMs > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(fromMs);
			dsFrom = Datum.getDatestamp(cal.getTime());
		}
		if (toMs > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(toMs);
			dsTo = Datum.getDatestamp(cal.getTime());
		}
		fromDate.setText(dsFrom);
		toDate.setText(dsTo);
	}
	
	/**
	 * Anzeige der Datumselektoren
	 */
	void setDateButtonsVisibility() {
		TableRow xFromDate = (TableRow) findViewById(R.id.datenFromDateRow);
		TableRow xToDate = (TableRow) findViewById(R.id.datenToDateRow);
		// The date rows show only when the key at selectedZrPos is "custom", so selectedZrPos must
		// be a valid index into zeitraumWerte.
		if (zeitraumWerte.get(selectedZrPos).equals("custom")) {
			xFromDate.setVisibility(View.VISIBLE);
			xToDate.setVisibility(View.VISIBLE);
		} else {
			xFromDate.setVisibility(View.GONE);
			xToDate.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Posten-Spinner setzen
	 */
	void setPostenSpinner() {
		postenIds = null;
		postenNames = null;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<String> names = new ArrayList<String>();
		
		
		/*
		 * Spinner für Posten der gewählten Kategorie
		 */
		Datenbank datVerlauf = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase myDatenbank = datVerlauf.getReadableDatabase();
		Cursor verlaufcursor = null;
		// Kat-Id ist um 1 gegenüber der Spinner-Position versetzt!
		int masterKat = katSp.getSelectedItemPosition()-1; 
		ids.add(-1);
		names.add(MyApp.getAppCtx().getString(R.string.postenspinner_all));
		
		if (masterKat > 0) {
			// Only the integer masterKat is formatted into the SQL through %d.
			verlaufcursor = myDatenbank.rawQuery(String
				.format("SELECT %s, %s FROM %s WHERE %s=%d",
					"_id", "name", 
					"posten", "master_kat",
					masterKat), null);
	
			while (verlaufcursor.moveToNext()) {
				ids.add(verlaufcursor.getInt(0));
				names.add(verlaufcursor.getString(1));
			}
			verlaufcursor.close();
		}
		// The database is opened and closed within each call; nothing is kept open between
		// category changes.
		myDatenbank.close();
		datVerlauf.close();
		
		int sel = 0;
		postenIds = new int[ids.size()];
		postenNames = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			postenIds[i] = ids.get(i);
			postenNames[i] = names.get(i);
			// If selPostenId is not in the list, sel stays 0 and the spinner stays on "all".
			if (selPostenId == postenIds[i]) {
				sel = i;
			}
		}
		
		ArrayAdapter<String> a = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,postenNames);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		postenSp.setAdapter(a);
		if (sel > 0) postenSp.setSelection(sel);
	}

}
