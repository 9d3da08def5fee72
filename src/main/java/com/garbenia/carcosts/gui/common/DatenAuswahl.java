/*
 * Dialog where the user picks a car and a period for statistics or charts. Period defaults come
 * from ZeitraumDefault for the current car and are then overridden by any extras. The period
 * spinner shows zeitraumAnzeige, and zeitraumWerte holds the value at the same index. The value
 * "custom" shows the from/to rows, whose buttons open DateTimePicker; onActivityResult writes the
 * picked day into fromMs or toMs. Changing the car reloads that car's defaults, except on the
 * first spinner callback. OK copies the choice into MyApp statics and preferences, optionally
 * saves it as a default, and returns period, position and range as extras.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.Calendar;

public class DatenAuswahl  extends Activity {

  /**
   * Request codes that tell onActivityResult which date button opened the picker.
   */
  static final int DATEPICKER_FROM = 1;
  static final int DATEPICKER_TO = 2;
  /**
   * Parallel lists: display text and period value share an index. Both are replaced by the
   * ZeitraumParam lists in onCreate.
   */
  ArrayList<String> zeitraumAnzeige = new ArrayList<String>();
  ArrayList<String> zeitraumWerte = new ArrayList<String>();
  private int selectedZrPos = 0;
  /**
   * 0 in fromMs or toMs means an open end, labelled with the "anfang" or "heute" string instead of
   * a date.
   */
  private long fromMs = 0;
  private long toMs = 0;
  /**
   * True when the caller passes noZr. The period spinner, date rows and save checkboxes are then
   * hidden.
   */
  boolean gesamtZr = false;
  private ZeitraumParam zeitraumParam = new ZeitraumParam();
  /**
   * True after onCreate has loaded the defaults, so the car spinner's first selection callback
   * does not load them again. The listener resets it to false, so later car changes reload that
   * car's defaults.
   */
  private boolean zeitraumLoaded = false;
  
  String category;
  String subcat;
  
  private CheckBox saveZrCb;
  private CheckBox saveZrCarsCb;
  private CheckBox saveZrChartsCb;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(Helper.getDialogTheme());
		setContentView(R.layout.daten_auswahl);	
		
		// Fuer welche Anwendung (Statistik oder Chart) wird die Auswahl gebraucht?
		category = ZeitraumDefault.Categories.statistic.toString();
		// The default load below uses these values. Extras read afterwards change category and
		// subcat only for the checkbox texts, later reloads and saving.
		subcat = "-";
		
	  //
		// ---------------------------------------------------
		//
		// Screen Elemente besorgen
	  Spinner zeitSp = (Spinner)findViewById(R.id.datenZeitraumSp);
	  final Spinner carSp = (Spinner) findViewById(R.id.datenCarSp);
		Button okBtn = (Button)findViewById(R.id.datenOkBtn);
		Button cancelBtn = (Button)findViewById(R.id.datenCancelBtn);
		final Button fromDateBtn = (Button)findViewById(R.id.datenFromDateBtn);
		final Button toDateBtn = (Button)findViewById(R.id.datenToDateBtn);
		final ImageButton anfangBtn = (ImageButton)findViewById(R.id.datenAnfangBtn);
		final ImageButton endeBtn = (ImageButton)findViewById(R.id.datenEndeBtn);
		
		saveZrCb = (CheckBox)findViewById(R.id.datenSaveZrCb);
		saveZrCarsCb = (CheckBox)findViewById(R.id.datenSaveZrCarsCb);
		saveZrChartsCb = (CheckBox)findViewById(R.id.datenSaveZrChartsCb);
		
		//
		// ---------------------------------------------------
		//
		// Parameter besorgen
		
		fromMs = MyApp.fromMs;
		toMs = MyApp.toMs;
		
		// ZeitraumParameter besorgen
		ZeitraumDefault zeitraumDefault = new ZeitraumDefault();
		zeitraumParam = zeitraumDefault.load(MyApp.selectedCarId, category, subcat);
		selectedZrPos = zeitraumParam.selectedPosition;
		// Only a "custom" period carries its own stored range. Other periods keep the global MyApp
		// range.
		if (zeitraumParam.period.equals("custom")) {
			fromMs = zeitraumParam.msFrom;
			toMs = zeitraumParam.msTo;
		}
		zeitraumLoaded = true;
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
		  if (b.getString("category") != null) category = b.getString("category");
		  if (b.getString("subcat") != null) subcat = b.getString("subcat");
		  // noZr hides every period control and marks the selection as covering the whole range.
		  if (b.getBoolean("noZr")) {
		  	zeitSp.setVisibility(View.GONE);
		  	saveZrCb.setVisibility(View.INVISIBLE);
		  	// Daten
				TableRow datenFromDateRow = (TableRow)findViewById(R.id.datenFromDateRow);
				TableRow datenToDateRow = (TableRow) findViewById(R.id.datenToDateRow);
				datenFromDateRow.setVisibility(View.GONE);
				datenToDateRow.setVisibility(View.GONE);
		  	gesamtZr = true;
		  }
			// Extras replace period, position and range. A missing periodPos, fromMs or toMs reads
			// as 0.
			zeitraumParam.period = b.getString("period");
			zeitraumParam.selectedPosition = b.getInt("periodPos", 0);
			zeitraumParam.msFrom = b.getLong("fromMs", 0);
			zeitraumParam.msTo = b.getLong("toMs", 0);
			
			selectedZrPos = zeitraumParam.selectedPosition;
		}

		if (zeitraumParam.period.equals("custom")) {
			fromMs = zeitraumParam.msFrom;
			toMs = zeitraumParam.msTo;
		}
		
		// The checkbox texts and visibility are set once now, and again on every toggle of the
		// main save checkbox.
		setCheckboxesStatusAndText();
		saveZrCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setCheckboxesStatusAndText();
			}
		});
		
		zeitraumWerte = zeitraumParam.zeitraumWerte;
		zeitraumAnzeige = zeitraumParam.zeitraumAnzeige;
		
		ArrayAdapter<String> zeitSpAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zeitraumAnzeige);
		zeitSpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zeitSp.setAdapter(zeitSpAdapter);
		// A stored position outside the list falls back to 0. For example, position 7 with 5
		// entries becomes 0.
		if ((selectedZrPos >= zeitSpAdapter.getCount()) || (selectedZrPos < 0)) {
			selectedZrPos = 0;
		}
	  // Position 0 is already the spinner's initial selection, so only positive positions are set.
	  // Position 1 also gets its date labels filled here.
	  if (selectedZrPos > 0) {
	  	zeitSp.setSelection(selectedZrPos);
	  	if (selectedZrPos == 1) setDateButtons();
	  }
	  setDateButtonsVisibility();
		
		// ---------------------------------------------------
		//
	  // Fahrzeugliste aufbauen
		Cars car = new Cars();
		// ids and titles are parallel arrays. selectedPosition is the index to preselect.
		car.loadData(true, true, MyApp.selectedCarId);
		final int[] carIds = car.ids;
		final String[] titles = car.titles;
		int selectedPosition = car.selectedPosition;
		
		ArrayAdapter<String> carSpAdapter = new ArrayAdapter<String>(this,
			 android.R.layout.simple_spinner_item, titles);
		carSpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carSp.setAdapter(carSpAdapter);
		if (MyApp.selectedCarId != 0) {
			if (selectedPosition > 0) carSp.setSelection(selectedPosition);
		}

		//
	  // ---------------------------------------------------
	  //

		//
		// Controls fuellen und anzeigen
		//
		
		//
    //
 	  // Zeit Spinner besetzen
    //
		zeitSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      // Each period change stores the index, then refreshes the date labels and whether the date
      // rows are shown.
      public void onItemSelected(AdapterView<?> parent, View view, int position,
          long id) {
      	selectedZrPos = position;	
        setDateButtons();
  			setDateButtonsVisibility();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
		
  	//
    //
 	  // Car Spinner besetzen
    //
		carSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> parent, View view, int position,
          long id) {
      	// The first callback after onCreate is skipped because the defaults are already loaded.
      	// Later ones reload the defaults for carIds[position].
      	if (!zeitraumLoaded) {
    	    zeitraumParam = zeitraumDefault.load(carIds[position], category, subcat);
    	    selectedZrPos = zeitraumParam.selectedPosition;
    	    if (zeitraumParam.period.equals("custom")) {
    	    	fromMs = zeitraumParam.msFrom;
    	    	toMs = zeitraumParam.msTo;
    	    }
    	    // A changed position triggers the period listener, which refreshes the date labels and
    	    // rows; the same position fires nothing, so the labels are refreshed here too.
    	    zeitSp.setSelection(selectedZrPos);
    	    setDateButtons();
      	}
      	zeitraumLoaded = false;

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

		//
    //
 	  // OnClickListener der Buttons
    //
		fromDateBtn.setOnClickListener(new View.OnClickListener() {

		  public void onClick(View v) {
        Calendar cldr = Calendar.getInstance();
        long ms = fromMs;
        // With an open start, the picker starts at the earlier of the minimum car purchase date
        // and the minimum "verlauf" timestamp. For example, minima of 1000 and 800 give 800, while
        // 500 and 800 stay at 500.
        if (ms == 0) {
        	Cursor cursor = DBZugriff.getCursor("cars", false, new String[] { "min(kaufdatum_ms)" }, "", null, null);
          if (cursor.moveToFirst()) {
          	ms = cursor.getLong(0);
          }
          else ms = 0;
          cursor.close();
        	cursor = DBZugriff.getCursor("verlauf", false, new String[] { "min(tsm)" }, "", null, null);
          long verlaufMs = 0;
          if (cursor.moveToFirst()) {
          	verlaufMs = cursor.getLong(0);
          }
          cursor.close();
          if (ms >= verlaufMs) ms = verlaufMs;
        }
        cldr.setTimeInMillis(ms);
		  	
			  Intent i = new Intent(DatenAuswahl.this, DateTimePicker.class);
			  // Only the date is sent. The picker hides its time fields and reads hour and minute
			  // as 0.
			  i.putExtra("dateOnly", true);
        i.putExtra("tag", cldr.get(Calendar.DAY_OF_MONTH));
        i.putExtra("monat", cldr.get(Calendar.MONTH));
        i.putExtra("jahr", cldr.get(Calendar.YEAR));
        startActivityForResult(i, DATEPICKER_FROM);
        // Lese Ergebnis aus in onActivityResult()
			}
		});
		
		toDateBtn.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
        Calendar cldr = Calendar.getInstance();
        long ms = toMs;
        // With an open end, the picker starts at the stop value StartStopMillis computes for a new
        // ZeitraumParam.
        if (ms == 0) {
        	StartStopMillis ss = new StartStopMillis();
        	ZeitraumParam zp = new ZeitraumParam();
        	ss.getStartStopMillis(zp, 0);
        	ms = ss.stop;
        }
        cldr.setTimeInMillis(ms);
			
			  Intent i = new Intent(DatenAuswahl.this, DateTimePicker.class);
			  i.putExtra("dateOnly", true);
        i.putExtra("tag", cldr.get(Calendar.DAY_OF_MONTH));
        i.putExtra("monat", cldr.get(Calendar.MONTH));
        i.putExtra("jahr", cldr.get(Calendar.YEAR));
        startActivityForResult(i, DATEPICKER_TO);
			
			  // Lese Ergebnis aus in onActivityResult()
			}
		
		});
		
		anfangBtn.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				// Resetting to 0 restores the open start. The label changes at once, without a
				// date.
				fromMs = 0;
				fromDateBtn.setText(getString(R.string.ds_anfang));
			}
		
		});
		
		endeBtn.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				toMs = 0;
				toDateBtn.setText(getString(R.string.ds_heute));
			}
		
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

        // Prüfen ob Verlauf neu gelesen werden muss
        // Wenn anderes Auto ausgewählt wurde
      	if (!(carIds[carSp.getSelectedItemPosition()] == MyApp.selectedCarId)) MyApp.verlaufZeitraumLoaded = false;

			  
				MyApp.selectedCarId = carIds[carSp.getSelectedItemPosition()];
				MyApp.selectedZrPos = zeitSp.getSelectedItemPosition();
				MyApp.fromMs = fromMs;
				MyApp.toMs = toMs;
				
        // Default Zeitraum abspeichern
        SharedPreferences.Editor editor = MyApp.getPrefs().edit();
				editor.putLong("fromMs", fromMs);
				editor.putLong("toMs", toMs);
				if (saveZrCb.isChecked()) editor.putInt("defaultPeriod", MyApp.selectedZrPos);
        editor.commit();
        
        // ZeitraumDefault speichern
        if (saveZrCb.isChecked()) {
      	  // The default is stored for the chosen car, category and subcat. It includes the period
      	  // value at the selected index, the range and both extra checkbox flags.
      	  zeitraumDefault.save(carIds[carSp.getSelectedItemPosition()], category, subcat, zeitraumWerte.get(zeitSp.getSelectedItemPosition()), fromMs, toMs,
      		  saveZrCarsCb.isChecked(), saveZrChartsCb.isChecked());
        }
        
        Helper.saveStdCar();

				Intent i = new Intent((String) null, (Uri) null);
        // These keys match the extras read in onCreate, so a caller can pass the result back on
        // the next open.
        i.putExtra("periodPos", zeitSp.getSelectedItemPosition());
        i.putExtra("period", zeitraumWerte.get(zeitSp.getSelectedItemPosition()));
        i.putExtra("fromMs", fromMs);
        i.putExtra("toMs", toMs);
				setResult(RESULT_OK, i);
				finish();
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No result is set, so the caller receives the activity default, RESULT_CANCELED.
				finish();
			}
		});
		

	}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case DATEPICKER_FROM:
                  
        if (resultCode == RESULT_OK) {
        	// Missing extras default to 1 for day, month and year.
        	int tag = data.getIntExtra("tag", 1);
        	int monat = data.getIntExtra("monat", 1);
        	int jahr = data.getIntExtra("jahr", 1);
        	
        	Button fromDateBtn = (Button) findViewById(R.id.datenFromDateBtn);
          Calendar cal = Calendar.getInstance();
    		  // The start is set to midnight and the end, in the "to" date branch, to 23:59:59. Picking 5 March for
    		  // both covers that whole day.
    		  cal.set(jahr, monat, tag, 0, 0, 0);
    		  fromMs = cal.getTimeInMillis();
          fromDateBtn.setText(Datum.getDatestamp(cal.getTime()));

        }

        break;
      case DATEPICKER_TO:
        if (resultCode == RESULT_OK) {
        	int tag = data.getIntExtra("tag", 1);
        	int monat = data.getIntExtra("monat", 1);
        	int jahr = data.getIntExtra("jahr", 1);
        	
        	Button toDateBtn = (Button) findViewById(R.id.datenToDateBtn);
          Calendar cal = Calendar.getInstance();
    		  // The end is the last second of the picked day, so the range includes that whole
    		  // day.
    		  cal.set(jahr, monat, tag, 23, 59, 59);
    		  toMs = cal.getTimeInMillis();
        	toDateBtn.setText(Datum.getDatestamp(cal.getTime()));

        }

        break;
    }
  }
  
	/**
	 * For statistics, two checkboxes are used and the chart checkbox is hidden. For charts in
	 * whole-range mode, all three are made invisible. Otherwise the extra checkboxes show only
	 * while the main one is checked. Any other category leaves the checkboxes unchanged.
	 */
	void setCheckboxesStatusAndText() {
		if (category.equals(ZeitraumDefault.Categories.statistic.toString())) {
		  saveZrCb.setText(getString(R.string.ds_statistik_saveZr_cb));
		  saveZrCarsCb.setText(getString(R.string.ds_statistik_saveZr_cars_cb));
		  if (saveZrCb.isChecked()) saveZrCarsCb.setVisibility(View.VISIBLE);
		  else saveZrCarsCb.setVisibility(View.GONE);
		  saveZrChartsCb.setVisibility(View.GONE);
		}
		else if (category.equals(ZeitraumDefault.Categories.chart.toString())) {
			if (gesamtZr) {
			  saveZrCb.setVisibility(View.INVISIBLE);
			  saveZrCarsCb.setVisibility(View.INVISIBLE);
				saveZrChartsCb.setVisibility(View.INVISIBLE);
			}
			else {
			  saveZrCb.setText(getString(R.string.ds_chart_saveZr_cb));
			  saveZrCarsCb.setText(getString(R.string.ds_chart_saveZr_cars_cb));
			  saveZrChartsCb.setText(getString(R.string.ds_chart_saveZr_charts_cb));
			  if (saveZrCb.isChecked()) {
				  saveZrCarsCb.setVisibility(View.VISIBLE);
			  	saveZrChartsCb.setVisibility(View.VISIBLE);
			  }
			  else {
				  saveZrCarsCb.setVisibility(View.GONE);
			  	saveZrChartsCb.setVisibility(View.GONE);
			  }
			}
		}
	  
	}

	/**
	 * Each button shows a date from its ms value. A value of 0 shows the "anfang" or "heute" label
	 * instead.
	 */
	void setDateButtons() {
  	
    Button fromDateBtn = (Button) findViewById(R.id.datenFromDateBtn);
    Button toDateBtn = (Button) findViewById(R.id.datenToDateBtn);
    
	  String fromDatestamp = getString(R.string.ds_anfang);
	  String toDatestamp = getString(R.string.ds_heute);
	  
	  if (fromMs > 0) {
	    Calendar cal = Calendar.getInstance();
		  cal.setTimeInMillis(fromMs);
		  fromDatestamp = Datum.getDatestamp(cal.getTime());
	  }

	  if (toMs > 0) {
	    Calendar cal = Calendar.getInstance();
		  cal.setTimeInMillis(toMs);
		  toDatestamp = Datum.getDatestamp(cal.getTime());
	  }
	  
	  fromDateBtn.setText(fromDatestamp);
	  toDateBtn.setText(toDatestamp);

	}
	
	void setDateButtonsVisibility() {

		TableRow datenFromDateRow = (TableRow)findViewById(R.id.datenFromDateRow);
		TableRow datenToDateRow = (TableRow) findViewById(R.id.datenToDateRow);
		
		// The date rows appear only for the "custom" period value and only when the whole range
		// was not requested.
		if (zeitraumWerte.get(selectedZrPos).equals("custom") && !gesamtZr) {
			datenFromDateRow.setVisibility(View.VISIBLE);
			datenToDateRow.setVisibility(View.VISIBLE);
		}
		else {
			datenFromDateRow.setVisibility(View.GONE);
			datenToDateRow.setVisibility(View.GONE);
		}

	}
	

}
