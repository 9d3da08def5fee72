/*
 * Edits how a cost item recurs: its type from wh_werte, the weekday, the day of month, or the day
 * and month, plus the amount. onCreate fills the day spinners with 1 to 31, loads the item's
 * "posten" row by the id in the extras, and preselects every spinner from the stored columns. The
 * type spinner's listener calls setRowVisibility so only the rows for that type are shown. On
 * save, saveWh reads the spinners back and rejects an amount of 0 with an error dialog. Otherwise
 * it writes type, day fields, amount and a start time of now, and the activity finishes with
 * RESULT_OK.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.PostenTbl;

import java.util.Calendar;

/**
 * 
 * Erfasse wiederkehrende Kosten
 * 
 * 
 */
public class PostenChangeWh extends Activity {

	/**
	 * Static and set from the extras in onCreate; the save listener passes it to saveWh. It keeps
	 * its previous value if no extras arrive.
	 */
	public static long postenID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(Helper.getCustomDialogTheme());
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.posten_change_wh);
	
		final Resources res = this.getResources();

		final Spinner typSpinner = (Spinner)this.findViewById(R.id.postenChWhTypSp);
		final Spinner weekly_tagSpinner = (Spinner)this.findViewById(R.id.postenChWhWeeklyTagSp);
		final Spinner monthly_tagSpinner = (Spinner)this.findViewById(R.id.postenChWhMonthlyTagSp);
		final Spinner yearly_tagSpinner = (Spinner)this.findViewById(R.id.postenChWhYearlyTagSp);
		final Spinner yearly_monatSpinner = (Spinner)this.findViewById(R.id.postenChWhYearlyMonatSp);
		final EditText betragEdt = (EditText)this.findViewById(R.id.postenChWhPreisEdt);
		final Button saveBtn = (Button)this.findViewById(R.id.postenChWhSaveBtn);
		final Button cancelBtn = (Button)this.findViewById(R.id.postenChWhCancelBtn);
		
		ClearEdt.add(this,R.id.postenChWhPreisEdt);
		
		// Holds the labels "1" to "31": index 0 gets "1" and index 30 gets "31".
		final String[] t = new String[31];
		int       preIndex = 0;
		int 	  curIndex = 0;
		
		// Anzeige der aktuellen Währung
		final TextView tv = (TextView)this.findViewById(R.id.postenChangeWhBetragTv);
		String titel_betrag = this.getResources().getString(R.string.posten_whbetrag) + 
			" [" + MyApp.getPrefs().getString("waehrung", "EUR") + "]";
		tv.setText(titel_betrag);
		
		
		while (preIndex <= 30){
			curIndex = preIndex + 1;
			t[preIndex]=curIndex + "";
			preIndex++;
		}
		
		// One adapter serves both day spinners, so both offer 31 days for every month, and spinner
		// position p always means day p+1.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, t);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		yearly_tagSpinner.setAdapter(adapter);
		monthly_tagSpinner.setAdapter(adapter);
		
		// Welche Ansicht anzeigen.
		typSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(
							AdapterView<?> parent,
							View view, int pos, long id) {
						
						// wh_werte must be in the same order as the type spinner's entries,
						// because the position indexes this array.
						final String[] werte = res.getStringArray(R.array.wh_werte);
						String typ = werte[pos];

						setRowVisibility(typ);
						
					}
				
					public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			postenID = extras.getInt("id");
			
			// Posten Daten auslesen/eintragen.
			Cursor posten = (new DBZugriff(this)).getCursor(
					"posten", PostenTbl.ALL_COLUMNS,
					"_id="+postenID, "");
	
			// greife auf Tabelle zu und übernehme entsprechende Spinner.
			if(posten.moveToFirst()){
				String name = posten.getString(posten.getColumnIndex("name"));
					
				setTitle(name + " bearbeiten");
					
				betragEdt.setText(""+posten.getDouble(posten.getColumnIndex("kosten")));
					
					
				// SpinnerPostion holen und auswählen
				String wh = posten.getString(posten.getColumnIndex("wh"));
				String[] whWerte = res.getStringArray(R.array.wh_werte);
					
				// Linear search for the stored type in wh_werte; if it is not found, the first
				// type is selected.
				int p = 0;
				Boolean found = false;
				while((p < whWerte.length) && !found){
					found = wh.equals(whWerte[p]);
					if( !found){
					 p++;
					}
				}
				// Nicht gefunden: erster Eintrag
				if(!found){
					p = 0;
				}
				// Selecting the type lets the listener above switch the rows to match the stored
				// type.
				typSpinner.setSelection(p);
				
				if(wh.equals("weekly")){
					// woche_tag holds a value from wh_woche_werte, not a position, so it is looked
					// up among the first 7 values; with no match, position 0 is used.
					int tag = posten.getInt(posten.getColumnIndex("woche_tag"));
					int[] weekly_werte = res.getIntArray(R.array.wh_woche_werte);
					int pos = 0;
					boolean found_weekly = false;
					while((pos < 7) && !found_weekly){
						found_weekly = (tag == weekly_werte[pos]);
						if( !found_weekly){
							pos++;
						}
					}
					if(!found_weekly){
						pos = 0;
					}
						
					weekly_tagSpinner.setSelection(pos);
				}
					
				else if(wh.equals("monthly")){
					int tag = posten.getInt(posten.getColumnIndex("monat_tag"));
					// monat_tag is stored 1-based, so day 15 selects position 14.
					monthly_tagSpinner.setSelection(tag - 1); // Spinner beginnt mit dem ersten.
				}
					
				else if(wh.equals("yearly") ||
						wh.equals("quarterly") ||
						wh.equals("2month") ||
						wh.equals("4month") ||
						wh.equals("halfyearly")){
						
					// Yearly and the multi-month types store both the day and the month 1-based,
					// so each maps to position value minus 1.
					int tag = posten.getInt(posten.getColumnIndex("jahr_tag"));
					yearly_tagSpinner.setSelection(tag - 1);
					int monat = posten.getInt(posten.getColumnIndex("jahr_monat"));
					yearly_monatSpinner.setSelection(monat - 1);
					}
				}
			posten.close();
		}
		
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// saveWh returns 1 only for a zero amount. That code gets a message, and any other
				// positive code would open the dialog with an empty message.
				int ret = saveWh(postenID);
			
				if(ret > 0){
					String msg = "";
					if( ret == 1){
						msg = PostenChangeWh.this.getResources().getString(R.string.posten_msg_betrag);
					} 
					
					PostenChangeWh.this.showErrorDialog(msg);
				} else {
					
					// The result intent carries no extras; the caller learns only that the change
					// was saved.
					final Intent mIntent = new Intent();
					PostenChangeWh.this.setResult(RESULT_OK, mIntent);
					finish();
				
				}
			}
		});
		
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					// No result is set here, so the caller receives Activity's default
					// RESULT_CANCELED.
					finish();
			}
		});
		
	}

	
	// Prueft den Betrag und speichert die Wiederholung anhand des WH Typs.
	// Rueckgabe 1, wenn der Betrag 0 ist, sonst 0.
	private int saveWh(long dbId) {

		// The views are looked up again because onCreate's locals are not kept in fields.
		final Spinner typSpinner = (Spinner)this.findViewById(R.id.postenChWhTypSp);
		final Spinner weekly_tagSpinner = (Spinner)this.findViewById(R.id.postenChWhWeeklyTagSp);
		final Spinner monthly_tagSpinner = (Spinner)this.findViewById(R.id.postenChWhMonthlyTagSp);
		final Spinner yearly_tagSpinner = (Spinner)this.findViewById(R.id.postenChWhYearlyTagSp);
		final Spinner yearly_monatSpinner = (Spinner)this.findViewById(R.id.postenChWhYearlyMonatSp);
		final EditText betrag_edt = (EditText)this.findViewById(R.id.postenChWhPreisEdt);
		final Resources res = this.getResources();
	
		// Posten Daten auslesen/eintragen.

		final String[] whWerte = res.getStringArray(R.array.wh_werte);
		final String typ = whWerte[typSpinner.getSelectedItemPosition()];

		double betrag = Werte.StringToDouble(betrag_edt.getText().toString());

		// The zero check applies to every type, including "none", whose amount row is hidden.
		boolean err_postenBetrag = (betrag == 0);
		
		boolean error = err_postenBetrag;
		
		if(!error){
			
			// Passende Tabellenwerte setzen
			// Typ auswählen
			int woche_tag_int = 0;
			int monat_tag_int = 0;
			int jahr_monat_int = 0;
			int jahr_tag_int = 0;
			
			if(typ.equals("weekly")){
				final int[] weekly_werte = res.getIntArray(R.array.wh_woche_werte);
				// The stored value comes from wh_woche_werte at the selected position, which is
				// the reverse of the lookup in onCreate.
				woche_tag_int = weekly_werte[weekly_tagSpinner.getSelectedItemPosition()];
				
				
			} else if (typ.equals("monthly")){
				// Position 0 to 30 becomes day 1 to 31.
				monat_tag_int = monthly_tagSpinner.getSelectedItemPosition()+1;
			} else if (typ.equals("yearly") ||
					typ.equals("quarterly") ||
					typ.equals("halfyearly") ||
					typ.equals("2month") ||
					typ.equals("4month")){
				
				jahr_monat_int = yearly_monatSpinner.getSelectedItemPosition()+1;
				jahr_tag_int   = yearly_tagSpinner.getSelectedItemPosition()+1;
			}
		
			// Each save restarts the recurrence at the current time, stored both through Datum's
			// int form and in milliseconds.
			final Calendar c = Calendar.getInstance();
			c.getTime();
			
			ContentValues posten_whCv = new ContentValues();
			posten_whCv.put("wh_start", Datum.getIntTimestampFromMs(c.getTimeInMillis()));
			// Zusaetzlich Daten in MS
			posten_whCv.put("wh_start_ms", c.getTimeInMillis());
			
			// Auch Typ neu eintragen Wochen, Monat, Jahr etc.
			posten_whCv.put("wh", typ);
			
			// Tag, Monat etc. eintragen
			posten_whCv.put("woche_tag", woche_tag_int);
			posten_whCv.put("monat_tag", monat_tag_int);
			posten_whCv.put("jahr_monat", jahr_monat_int);
			posten_whCv.put("jahr_tag", jahr_tag_int);
			
			// Auch den Betrag neu eintragen!
			posten_whCv.put("kosten", betrag);
							
			DBZugriff db = new DBZugriff(this);
			// Only the row whose _id equals dbId is updated.
			db.updateDS("posten", posten_whCv, "_id="+dbId);
			
			// Autobackup wg. Eintrag / Aenderung
			Datei.autoBackup();
		}
		
		// 0 signals success to the save listener.
		int ret = 0;
		if(error){
			ret = 1;
		}
         
		return ret;		
	}


	/**
	 * 
	 * Bearbeitet die Sichtbarkeit der Zeilen nach Auswahl des Wh-Typs
	 * 
	 * @param typ
	 */
	 private void setRowVisibility(String typ){
			// "none" hides every row, including the amount row. Any other type shows the amount
			// row. The multi-month types label the month row as a start month, while yearly labels
			// it as a plain month. An unknown type leaves the other rows as they were.
			final TableRow weekly_row = 		(TableRow)this.findViewById(R.id.postenChWhWeeklyRow);
			final TableRow monthly_row = 		(TableRow)this.findViewById(R.id.postenChWhMonthlyRow);
			final TableRow yearly_tag_row = 	(TableRow)this.findViewById(R.id.postenChWhYearlyTagRow);
			final TableRow yearly_monat_row = 	(TableRow)this.findViewById(R.id.postenChWhYearlyMonatRow);
			final TableRow preis_row = 			(TableRow)this.findViewById(R.id.postenChWhPreisRow);
			final TextView monat_txt =         (TextView)this.findViewById(R.id.postenChWh_monat_tv);
			
			if(typ.equals("none")){
				weekly_row.setVisibility(View.GONE);
				monthly_row.setVisibility(View.GONE);
				yearly_tag_row.setVisibility(View.GONE);
				yearly_monat_row.setVisibility(View.GONE);
				preis_row.setVisibility(View.GONE);

			} else {
				preis_row.setVisibility(View.VISIBLE);
			
				if(typ.equals("weekly")){
					weekly_row.setVisibility(View.VISIBLE);
					monthly_row.setVisibility(View.GONE);
					yearly_tag_row.setVisibility(View.GONE);
					yearly_monat_row.setVisibility(View.GONE);
				} else if (typ.equals("monthly")){
					weekly_row.setVisibility(View.GONE);
					monthly_row.setVisibility(View.VISIBLE);
					yearly_tag_row.setVisibility(View.GONE);
					yearly_monat_row.setVisibility(View.GONE);
				} else if (
						typ.equals("quarterly") ||
						typ.equals("halfyearly") ||
						typ.equals("2month") ||
						typ.equals("4month") 
				){
					weekly_row.setVisibility(View.GONE);
					monthly_row.setVisibility(View.GONE);
					yearly_tag_row.setVisibility(View.VISIBLE);
					yearly_monat_row.setVisibility(View.VISIBLE);
					
					monat_txt.setText(R.string.posten_whstartmonat);
				} else if (typ.equals("yearly")){
					weekly_row.setVisibility(View.GONE);
					monthly_row.setVisibility(View.GONE);
					yearly_tag_row.setVisibility(View.VISIBLE);
					yearly_monat_row.setVisibility(View.VISIBLE);
				
					monat_txt.setText(R.string.posten_whmonat);
				}
			}						
	}
	
	
	 /**
	  * Both listeners are empty, so OK or back only closes the dialog and the activity stays open
	  * for the amount to be corrected.
	  */
	 private void showErrorDialog(String msg){
		 new AlertDialog.Builder(this)
         .setTitle(this.getResources().getString(R.string.Error))
         .setMessage(msg)
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,
                                  int which) {
                  }
             })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
          
          public void onCancel(DialogInterface dialog) {
          }
      })
      .show();
	} 
	 
	 	 
}
