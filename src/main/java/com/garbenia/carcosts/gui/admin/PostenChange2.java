/*
 * Lets the user change a cost item's amount in one of two ways. In the from-now-on mode the new
 * amount is written to the item's "posten" row. In the period mode it rewrites "kosten" on every
 * "verlauf" row of that item whose tsm lies inside the chosen date range. onCreate takes the id
 * and amount from the intent extras and seeds both dates from the item's earliest and latest
 * history timestamps. The two Calendar fields are shared by the date dialogs and
 * setBetragZeitraum. On save the amount goes back in the result intent, with RESULT_SET or
 * RESULT_TOAST depending on the mode.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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

import java.util.Calendar;

/**
 * 
 * Aendert den Betrag eines Postens ab jetzt oder fuer einen Zeitraum im Verlauf.
 * Das Bis-Datum wird hoechstens auf heute gesetzt.
 * 
 */
public class PostenChange2 extends Activity{

	/**
	 * Starts as the current time and is replaced by the earliest history timestamp if there is
	 * one, then by any date the user picks.
	 */
	private final Calendar vonCal = Calendar.getInstance();
	private final Calendar bisCal = Calendar.getInstance();
	
	/**
	 * Static, so it is shared by all instances and is set only when extras are present; every
	 * query and update in this class filters on it.
	 */
	private static int postenID;
	
	/**
	 * Result codes for the caller: RESULT_SET after a from-now-on change, RESULT_TOAST after a
	 * period change, both with the amount under "betrag".
	 */
	static final int RESULT_SET = 1;
	static final int RESULT_TOAST = 2;
	private static final int VON_DIALOG_ID = 0;
	private static final int BIS_DIALOG_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView to take effect on this
		// window.
		this.setTheme(Helper.getCustomDialogTheme());
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.posten_change2);

		final Button vonBtn = (Button)findViewById(R.id.postenCh2VonBtn);
		final Button bisBtn= (Button)findViewById(R.id.postenCh2BisBtn);
		final Button save = (Button)findViewById(R.id.postenCh2SaveBtn);
		final Button cancel = (Button)findViewById(R.id.postenCh2CancelBtn);
		final EditText betrag_edt = (EditText)findViewById(R.id.postenCh2BetragEdt);

		// Spinner und Anzeige
		final Spinner anzeigeSp = (Spinner)findViewById(R.id.postenCh2UpdateSp);
		final ArrayAdapter<CharSequence> anza = new ArrayAdapter<CharSequence>(
				this, R.layout.eh_spinner, this.getResources()
						.getStringArray(R.array.update_betrag_anzeige));

		anza.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		anzeigeSp.setAdapter(anza);
		
		// EditText Logik
		ClearEdt.add(this,R.id.postenCh2BetragEdt);

		// Titel mit Waehrung fuettern.
		TextView tv = (TextView)this.findViewById(R.id.postenChange2BetragTv);
		String titel_betrag = this.getResources().getString(R.string.posten_whbetrag) + 
			" [" + MyApp.getPrefs().getString("waehrung", "EUR") + "]:";
		tv.setText(titel_betrag);
		
		// Hole Posten Daten
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			postenID = extras.getInt("id");
			// The amount is shown in Double's string form, for example 12.5 becomes "12.5".
			betrag_edt.setText(""+extras.getDouble("betrag"));
			
			// StartDate und StopDate die jetzt gueltig sind
			long min_tsm = this.getTSM("min");
			long max_tsm = this.getTSM("max");

			// A result of 0 means no history timestamp was read, so the calendar keeps the current
			// time.
			if(min_tsm > 0 ){
				vonCal.setTimeInMillis(min_tsm);
			}
			vonBtn.setText(Datum.getDatestamp(vonCal.getTime()));
			
			if(max_tsm > 0){
				bisCal.setTimeInMillis(max_tsm);
			}			
			bisBtn.setText(Datum.getDatestamp(bisCal.getTime()));			
		}
		
		// Button Logik
		vonBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(VON_DIALOG_ID);
			}
		});

		bisBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(BIS_DIALOG_ID);
			}
		});

		anzeigeSp.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(
							AdapterView<?> parent,
							View view, int pos, long id) {
						// update_betrag_werte must list its keys in the same order as
						// update_betrag_anzeige, because the shown position is used as the index
						// into this array.
						final String[] formWerte = PostenChange2.this.getResources().getStringArray(R.array.update_betrag_werte);
						
						String relevantInfo = formWerte[pos];
						if(relevantInfo.equals("zeitraum") ){
							((TableRow)PostenChange2.this.findViewById(R.id.postenCh2VonRow)).setVisibility(View.VISIBLE);
							((TableRow)PostenChange2.this.findViewById(R.id.postenCh2BisRow)).setVisibility(View.VISIBLE);
						} else if(relevantInfo.equals("ab_jetzt")){
							((TableRow)PostenChange2.this.findViewById(R.id.postenCh2VonRow)).setVisibility(View.GONE);
							((TableRow)PostenChange2.this.findViewById(R.id.postenCh2BisRow)).setVisibility(View.GONE);
						}
					}
				
					public void onNothingSelected(AdapterView<?> parent) { }
		});

		// SAVE
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final String[] formWerte = PostenChange2.this.getResources().getStringArray(R.array.update_betrag_werte);
				// If the selected key is neither "ab_jetzt" nor "zeitraum", nothing is written and
				// no result is set, but the activity still finishes.
				String wie = formWerte[anzeigeSp.getSelectedItemPosition()];
				
				double betrag = Werte.StringToDouble(betrag_edt.getText().toString());
				
				final Intent mIntent = new Intent();
				mIntent.putExtra("betrag", betrag);

				if(wie.equals("ab_jetzt")){
					setBetrag(betrag);
					setResult(RESULT_SET, mIntent);
				} else if (wie.equals("zeitraum")){
					setBetragZeitraum(betrag);
					setResult(RESULT_TOAST, mIntent);
				}
				finish();
			}
		});

		// CANCEL
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		
		
	}
	
	// DatePicker
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android caches the dialog created here for each id until removeDialog is called, so the
		// from-date dialog is built from vonCal only the first time.
		switch (id) {
		case VON_DIALOG_ID:
			return new DatePickerDialog(this, startDateListener, vonCal
					.get(Calendar.YEAR), vonCal.get(Calendar.MONTH), vonCal
					.get(Calendar.DAY_OF_MONTH));
		case BIS_DIALOG_ID:
			return new DatePickerDialog(this, stopDateListener, bisCal
					.get(Calendar.YEAR), bisCal.get(Calendar.MONTH), bisCal
					.get(Calendar.DAY_OF_MONTH));
		default:
			break;
		}
		return null;
	}
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener startDateListener = 
		new DatePickerDialog.OnDateSetListener() {
		// Sets the start of the range to midnight of the picked day, so the inclusive tsm>= filter
		// covers that whole day.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Uhrzeit auf 0 Uhr
			vonCal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			Button vonBtn = (Button)PostenChange2.this.findViewById(R.id.postenCh2VonBtn);
			vonBtn.setText(Datum.getDatestamp(vonCal.getTime()));
		}
	};

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener stopDateListener = 
		new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			
			// The picked day at 00:00 is compared with now. Picking tomorrow clamps the end to
			// today at 23:59:59, and picking today or an earlier day gives that day at 23:59:59.
			final Calendar now = Calendar.getInstance();
			Calendar date = Calendar.getInstance();
			date.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			if(now.before(date)){
				
				// Date was really in the furture.
				// Set date to Today
				bisCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 
						now.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			}else{
				bisCal.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
			}
			// Uhrzeit auf 23:59 Uhr
			
			Button bisBtn = (Button)PostenChange2.this.findViewById(R.id.postenCh2BisBtn);
			bisBtn.setText(Datum.getDatestamp(bisCal.getTime()));

			// DP loeschen, sonst ist anderes vorausgewaehlt
			removeDialog(BIS_DIALOG_ID);
		}
	};

	// Liefert den min/max Zeitstempel des Verlaufs fuer diesen Posten, 0 wenn keiner.
	long getTSM(String mode){
		
		// mode becomes an aggregate column such as "min(tsm)", and the callers pass only "min" or
		// "max".
		String[] cols = new String[]{mode+"(tsm)"};
		
		String wh = "kat=" + postenID;
		
		Cursor cur = (new DBZugriff(this).getCursor("verlauf", cols, wh, ""));
		
		long tsm = 0;
		
		// tsm stays 0 if the cursor has no row.
		if( cur.moveToFirst()){
			tsm = cur.getLong(0);
		}
		
		cur.close();
		
		return tsm;
	}
	
	
	// Setzt den Betrag des Postens ab jetzt.
	void setBetrag(double betrag){
		
		ContentValues cv = new ContentValues();
		cv.put("kosten", betrag);
		(new DBZugriff(this)).updateDS("posten", cv, "_id="+postenID);


		// Backup runs after the write so it includes the new amount.
		Datei.autoBackup();
		
	}
	
	// Setzt den Betrag der Verlaufseintraege im gewaehlten Zeitraum.
	void setBetragZeitraum(double betrag){
		
		ContentValues cv = new ContentValues();
		cv.put("kosten", betrag);
				
		DBZugriff db = new DBZugriff(this);
		
		long minTs = vonCal.getTimeInMillis();
		long maxTs = bisCal.getTimeInMillis();
		
		// Both bounds are inclusive. With von at day 1 00:00:00 and bis at day 3 23:59:59, every
		// entry of this item on days 1 to 3 is updated.
		String where = "kat=" + postenID + 
		" AND tsm>=" + minTs +
		" AND tsm<=" + maxTs;
		
		db.updateDS("verlauf", cv, where);

		Datei.autoBackup();
		
	}
	
	
}
