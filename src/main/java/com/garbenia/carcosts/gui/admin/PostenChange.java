package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.PostenTbl;
import com.garbenia.carcosts.gui.common.Help;

// Bearbeiten von Postenkategorien
public class PostenChange extends Activity {

	// Request Codes
	static final int EDIT_BETRAG_ID = 0;
	static final int DELETE_ZEITRAUM_ID = 1;
	static final int EDIT_WH_ID = 2;
	static final int ADD_WH_ID = 3;
	
	// globale Variablen
	static int postenID; // ID des Postens, der geändert werden soll
	/**
	 * Shared by all instances. When false, the car spinner listener skips exactly one selection
	 * event and then sets it back to true, so a refill of the spinner does not write the car
	 * column.
	 */
	static boolean saveCar = true; // merkt sich, ob ein neues Auto ausgewählt oder das normale onCreate Event abgearbeitet werden soll
	static double betrag; // Höhe des Betrags, der unter Beträge angezeigt wird
	static String whStatus = "none"; // Wiederholungswert des Postens
	boolean whEnabled = false; // wenn der Posten im wiederholenden Status ist oder nicht
	int carIds[] = null; // enthält die Auto Ids des Car Spinners

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posten_change);
		
		// ### Vars
		
		new DBZugriff(this);
		CheckBox whCb = (CheckBox) findViewById(R.id.postenChWhCb);
		final Spinner katSp = (Spinner) findViewById(R.id.postenChKatSp);
		final Spinner carSp = (Spinner) findViewById(R.id.postenChCarSp);
		Button betragBtn = (Button) findViewById(R.id.postenChBetragBtn);
		ImageButton whBtn = (ImageButton) findViewById (R.id.postenChWhBtn);
		EditText nameEdt = (EditText) findViewById(R.id.postenChNameEdt);
		EditText notizEdt = (EditText) findViewById(R.id.postenChNotizEdt);
		ImageButton addWhBtn = (ImageButton) findViewById(R.id.postenChAddWhBtn);
		final CheckBox einmalCb = (CheckBox) findViewById(R.id.postenChEinmalCb);

		// Bei Beginn Bearbeitung String löschen
		ClearEdt.add(this, R.id.postenChNameEdt);
		
		// EditText Feld erhält max. Breite des Elterncontainers
		notizEdt.setWidth(1);
		nameEdt.setWidth(1);

		// Betrag Beschriftung mit Währung anpassen
		TextView whBetragTv = (TextView) findViewById(R.id.postenChangeBetragTv);
		Resources r=getResources();
		String whbetrag = r.getString(R.string.posten_whbetrag) + " ["
											+ MyApp.getPrefs().getString("waehrung", "EUR") + "]:";
		whBetragTv.setText(whbetrag);
		
		// dem Layout einen Focus geben, damit nicht das erste editText den Focus hat
		LinearLayout ll = (LinearLayout) findViewById(R.id.postenChLLayout);
		ll.requestFocus();

		// ### Car Spinner füllen und anzeigen
		
		ArrayAdapter<String> spCarAdapter = getCarAdapter();
		// getCarAdapter fills carIds and must run before initViews, which loops over
		// carIds.length.
		carSp.setAdapter(spCarAdapter);
		
		// Anzeigeliste mit Master Kategorien erstellen und Adapter füllen
		String katStr[] = getResources().getStringArray(R.array.master_kat_anzeige);
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this,
							 R.layout.eh_spinner, katStr);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Dropdown Liste definieren
		katSp.setAdapter(spAdapter);
		
		// id empfangen, Daten einlesen und Felder anzeigen
		Bundle b = getIntent().getExtras();
		// Without extras, initViews is skipped and postenID keeps whatever value it last had,
		// because it is static.
		if (b != null) {
			postenID = b.getInt("id");
			initViews();
		}
		
		// Button zum Hinzufügen von Wiederholung
		addWhBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Suppresses the write for the next car selection event before PostenNeu is
				// opened.
				saveCar = false;
				Intent i = new Intent (PostenChange.this, PostenNeu.class);
				i.putExtra("id", postenID);
				startActivityForResult(i, ADD_WH_ID);
			}
		});
		
		// Listener für Autoauswahl
		carSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Each car selection is written straight to the database; the save menu does not
				// write the car column.
				if (saveCar) { // Autoauswahl nur speichern, wenn das Flag nicht:false ist
					ContentValues cv = new ContentValues();
					// carIds and the adapter strings are filled in the same cursor order, so
					// spinner position i maps to carIds[i].
					cv.put("car", carIds[carSp.getSelectedItemPosition()]);
					DBZugriff db = new DBZugriff(PostenChange.this);
					db.updateDS("posten", cv, "_id=" + postenID);
				}
				// Re-arms the flag so every later user selection is stored again.
				saveCar = true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// Dauerbuchung aktiv/inaktiv sofort speichern
		whCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ContentValues cv = new ContentValues();
				// Stored as 1 or 0. During onCreate, initViews runs before this listener is
				// attached, so its setChecked calls write nothing here.
				cv.put("wh_aktiv", isChecked ? 1 : 0);
				DBZugriff db = new DBZugriff(PostenChange.this);
				db.updateDS("posten", cv, "_id=" + postenID);
			}
		});
		

		// Listener für Kategorie Spinner
		katSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				// Wenn Kategorie geändert wurde, Dauerbuchung Block einblenden
				TableLayout whLayout = (TableLayout) findViewById(R.id.postenChWhLayout);
				// whStatus is set by setWhText, so the repeat block stays hidden for posten whose
				// wh value is "none".
				if (!whStatus.equals("none")) {
					whLayout.setVisibility(View.VISIBLE);
				}
				
				// Daten speichern bei Auswahl eines Kategorieeintrags
				ContentValues cv = new ContentValues();
				// master_kat is 1-based, so spinner position 0 is stored as 1 and position 4 as 5;
				// initViews subtracts 1 again.
				cv.put("master_kat", katSp.getSelectedItemPosition() + 1);
				DBZugriff db = new DBZugriff(PostenChange.this);
				db.updateDS("posten", cv, "_id=" + postenID);
				
				// Einmal Checkbox anpassen bei Einnahmen Kategorie
				if (pos == 7) {
					// Position 7 (stored as master_kat 8) gets the income wording for the one-off
					// checkbox.
					einmalCb.setText(R.string.posten_einnahmen_einmal);
				} else {
					einmalCb.setText(R.string.posten_einmal);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// ### Listener und Dialogmethoden ###
		
		// Betrag Button
		betragBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Betrag ändern
				Intent i = new Intent (PostenChange.this, PostenChange2.class);
				i.putExtra("id", postenID);
				i.putExtra("betrag", betrag);
				startActivityForResult(i, EDIT_BETRAG_ID);	
			}
		});

		// Wh Button
		whBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(PostenChange.this, PostenChangeWh.class);
				i.putExtra("id", postenID);
				i.putExtra("mode", "change");
				startActivityForResult(i, EDIT_WH_ID);
			}
		});
		
		// ### Hilfe Bildschirm anzeigen ###
		ImageView helpIv = (ImageView) findViewById(R.id.postenChEinmalHelp);
		helpIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PostenChange.this, Help.class);
				i.putExtra("clip", "einmalkosten_checkbox");
				startActivity(i);
			}
		});
		
	}
		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.verlauf_edit, menu);
	    
		// Menüpunkt Hilfe entfernen
		menu.removeItem(R.id.menu_verlauf_edit_help);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {

			// ok
			case R.id.menu_verlauf_edit_save:
				saveClicked();
				return true;
			// Löschen
			case R.id.menu_verlauf_edit_delete:
				// A posten with repetition goes to PostenDelete, which reports back through
				// DELETE_ZEITRAUM_ID.
				if (whEnabled == true) { // wenn der Posten in Dauerbuchung ist
					Intent i = new Intent(PostenChange.this, PostenDelete.class);
					i.putExtra("id", postenID);
					startActivityForResult(i, DELETE_ZEITRAUM_ID);
				} else { 
					confirmDelete(); // wenn der Posten keine Dauerbuchung ist
				}
				return true;
			// Verwerfen
			case R.id.menu_verlauf_edit_cancel:
				finish();
				return true;
			default: 
				return super.onOptionsItemSelected(item);
		}
	}
	
	// Aktionen sofort, ohne speichern zu jedem Dialog
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case EDIT_BETRAG_ID:
				// Result code 1 carries the new amount. Code 2 only shows a message, and the
				// amount shown stays as it was.
				if (resultCode == PostenChange2.RESULT_SET) {
					// Betrag Button neu zeichnen, damit der richtige Wert angezeigt wird
					betrag = data.getDoubleExtra("betrag", 0.0);
					Button betragBtn = (Button) findViewById(R.id.postenChBetragBtn);
					betragBtn.setText(""+betrag);
				}
				if (resultCode == PostenChange2.RESULT_TOAST) {
					Toast t = Toast.makeText(this, this.getResources().
							getString(R.string.posten_msg_zrbetrag), 
											Toast.LENGTH_LONG);
					t.show();
				}
				break;
			case DELETE_ZEITRAUM_ID:
				// Kategorie oder Zahlungen gelöscht
				if (resultCode == PostenDelete.DELETE_ALL_ID) { // KAT
					// Code 1 means the whole posten is gone, so this screen closes.
					Toast t = Toast.makeText(this, this.getResources().
							getString(R.string.posten_msg_kat_del), 
											Toast.LENGTH_LONG);
					t.show();
					this.finish();
				}
				// Code 2 means only payments were deleted; the posten stays open for editing.
				if (resultCode == PostenDelete.DELETE_ZEITRAUM_ID) { // ZAHLUNGEN
					Toast t = Toast.makeText(this, this.getResources().
							getString(R.string.posten_msg_zahlungen_del), 
											Toast.LENGTH_LONG);
					t.show();
				}
				break;
			case EDIT_WH_ID:
				if (resultCode == RESULT_OK) {
					// Diverse Infos neu setzen, da diese sich geändert haben
					DBZugriff db = new DBZugriff (PostenChange.this);
					// Reloads the row, because PostenChangeWh may have changed the repetition and
					// the amount.
					Cursor c = db.getCursor("posten", PostenTbl.ALL_COLUMNS, "_id=" + postenID, "");
					if (c.moveToFirst() ) {
						setWhText (c);
						// Betrag
						betrag = c.getDouble(c.getColumnIndex("kosten"));
						Button b = (Button) findViewById(R.id.postenChBetragBtn);
						b.setText(""+betrag);
					}
					c.close();
					// initViews reads the row again and calls setWhText once more. Any checkbox or
					// spinner listener it triggers writes the same values back.
					initViews();
				}
				break;
			case ADD_WH_ID:
				if (resultCode == RESULT_OK) {
					// After a repetition is added, the car row is hidden.
					TableRow carRow = (TableRow) findViewById(R.id.postenChCarRow);
					carRow.setVisibility(View.GONE);
					initViews();
				} else {
					saveCar = true;
				}
				break;
		}
	}
	
	// #### METHODEN
	
	// Änderungen speichern
	private void saveClicked() {
		
		// #### Nötige Variablen holen
		
		CheckBox einmalCb = (CheckBox) findViewById (R.id.postenChEinmalCb);
		Spinner katSp = (Spinner) findViewById(R.id.postenChKatSp);
		EditText nameEdt = (EditText) findViewById(R.id.postenChNameEdt);
		EditText notizEdt = (EditText) findViewById(R.id.postenChNotizEdt);
		
		// 1 = Einmalzahlung
		int ezahlung = 0;
		if (einmalCb.isChecked()) {
			ezahlung = 1;
		}
		
		// Daten speichern
		ContentValues cv = new ContentValues();
		// Same 1-based mapping as in the category listener.
		int masterKat = katSp.getSelectedItemPosition()+1;
		cv.put("name", nameEdt.getText().toString());
		cv.put("notiz", notizEdt.getText().toString());
		cv.put("master_kat", masterKat); // Kategorie
		cv.put("einmal_zahlung", ezahlung);
		DBZugriff db = new DBZugriff(this);
		db.updateDS("posten", cv, "_id=" + postenID);
		// Car, wh_aktiv and master_kat are already stored by the listeners; this saves name, notes
		// and the one-off flag as well.
		setResult(RESULT_OK, new Intent());
		// The backup runs after the update, so it includes these changes.
		Datei.autoBackup();
		finish();
	}
	
	// Felder anzeigen
	private void initViews() {
		// Felder definieren
		CheckBox whCb = (CheckBox) findViewById(R.id.postenChWhCb);
		CheckBox einmalCb = (CheckBox) findViewById(R.id.postenChEinmalCb);
		Spinner katSp = (Spinner) findViewById(R.id.postenChKatSp);
		Spinner carSp = (Spinner) findViewById(R.id.postenChCarSp);
		Button betragBtn = (Button) findViewById(R.id.postenChBetragBtn);
		EditText nameEdt = (EditText) findViewById(R.id.postenChNameEdt);
		EditText notizEdt = (EditText) findViewById(R.id.postenChNotizEdt);
		View addWhBtn = findViewById(R.id.postenChAddWhBtn);
				
		// Werte holen
		DBZugriff db = new DBZugriff(this);
		Cursor c = db.getCursor("posten", PostenTbl.ALL_COLUMNS,
											 "_id=" + postenID, "");
		if (c.moveToFirst()) {
			
			// Auto auswählen
			int carId = c.getInt(c.getColumnIndex("car"));
			// If the stored car id is not in carIds, the spinner keeps its current selection. With
			// an empty cars table the loop does nothing.
			for (int i = 0; i < carIds.length; i++) {
				if (carIds[i] == carId) {
					carSp.setSelection(i);
					break;
				}
			}

			// Values in Felder schreiben
			// Name
			nameEdt.setText(c.getString(c.getColumnIndex("name")));
			// Title
			setTitle( c.getString(c.getColumnIndex("name")) + " " + this.getResources().getString(R.string.edit));
			
			// Notiz
			notizEdt.setText(c.getString(c.getColumnIndex("notiz")));			
			// Kategorie
			katSp.setSelection(c.getInt(c.getColumnIndex("master_kat"))-1);
			// Wiederholungstext anzeigen
			setWhText(c);
			// Einmal CB
			if (c.getInt(c.getColumnIndex
									("einmal_zahlung")) == 1) {
				// Checkboxes are only ever switched on here; a stored 0 leaves the current check
				// state unchanged.
				einmalCb.setChecked(true);
			}
			// Betrag
			betrag = c.getDouble(c.getColumnIndex("kosten"));
			betragBtn.setText(""+betrag);
			// Dauerbuchung checkbox
			if (c.getInt(c.getColumnIndex("wh_aktiv")) == 1) {
				whCb.setChecked(true);
			}
			
			// sind wiederholende Kosten aktiv?
			if (c.getString(c.getColumnIndex("wh")).equals("none")) {
				// A wh value of "none" means no standing booking: the add button is shown, and the
				// delete menu deletes directly instead of opening PostenDelete.
				whEnabled = false;  // keine Dauerbuchung
				TableLayout whLayout = (TableLayout) findViewById(R.id.postenChWhLayout);	
				addWhBtn.setVisibility(View.VISIBLE);
				whLayout.setVisibility(View.GONE);
			} else {
				whEnabled = true; // es läuft eine Dauerbuchung
				TableLayout whLayout = (TableLayout) findViewById(R.id.postenChWhLayout);	
				whLayout.setVisibility(View.VISIBLE);
				addWhBtn.setVisibility(View.GONE);
			}
		} 
		c.close();
	}
	
	// Text für wiederholte Kosten anzeigen
	private void setWhText (Cursor c) {
		
		TableRow whRow = (TableRow) findViewById(R.id.postenChEinmalRow);
		TextView whTv = (TextView) findViewById(R.id.postenChWhTv);
		// Resources
		Resources r = getResources();
		
		// Einmal-Zeile nur ohne Wiederholung einblenden
		whStatus = c.getString(c.getColumnIndex("wh"));
		// The one-off row only makes sense for posten without repetition.
		if (whStatus.equals("none")) {
			whRow.setVisibility(View.VISIBLE);
		} else {
			whRow.setVisibility(View.GONE);
		}
		
		// Array mit wh Werten
		String whValues[] = r.getStringArray(R.array.wh_werte);
		
		// Position des Wiederholungswerts suchen
		int whPos = 0; // diese Position merkt sich, welcher Eintrag angezeigt wurde
		// If whStatus is not in wh_werte, whPos stays 0 and the first display text is used.
		for (int i=0; i < whValues.length; i++) {
			if (whStatus.equals(whValues[i])) {
				whPos = i;
				break;
			}
		}
		
		// Diese Werte sollen angezeigt werden
		String whText[] = r.getStringArray(R.array.wh_anzeige);

		// welcher Wert zu welchem Anzeigetext?
		String textWh = whText[whPos] + " / ";

		if (whStatus.equals("weekly")) {
			
			int wt = c.getInt(c.getColumnIndex("woche_tag"));
			String whWochenTag[] = r.getStringArray(R.array.wh_woche_anzeige);
			int whWochenTagInt[] = r.getIntArray(R.array.wh_woche_werte);
			
			// Zu welchem Wert gehört welcher Text?
			int whWtPos = 0;
			// Assumes wh_woche_werte holds at least 7 entries. An unmatched woche_tag falls back
			// to the first weekday text.
			for (int i=0; i < 7; i++) {
				if (wt == whWochenTagInt[i]) {
					whWtPos = i;
					break;
				}
			}		
			// Text anfügen
			textWh += whWochenTag[whWtPos];
			
		} else if (whStatus.equals("monthly")){
			
			textWh += getResources().getString(R.string.posten_whtag) +
					" " + c.getInt(c.getColumnIndex("monat_tag"));
			
		} else if (whStatus.equals("yearly")) {
			
			String whJahrMonat[] = r.getStringArray(R.array.wh_monat_anzeige);
			int jahrMonat = c.getInt(c.getColumnIndex("jahr_monat"));
			// jahr_monat runs from 1 to 12, so 3 selects whJahrMonat[2]. A 0 would index -1.
			textWh += whJahrMonat[jahrMonat-1]; // Monat beginnt bei 1
			int jahrTag = c.getInt(c.getColumnIndex("jahr_tag"));
			textWh += " " + jahrTag;
			
		} else if (whStatus.equals("quarterly") || whStatus.equals("halfyearly")
						|| whStatus.equals("2month") || whStatus.equals("4month")) {
			
			String whJahrMonat[] = r.getStringArray(R.array.wh_monat_anzeige);
			int jahrMonat = c.getInt(c.getColumnIndex("jahr_monat"));
			textWh += getString(R.string.startmonat) + ": ";
			// Same 1-based month as in the yearly case, followed by a line break and the day.
			textWh += whJahrMonat[jahrMonat-1];
			textWh += "\n" + getString(R.string.day) + ": ";
			int jahrTag = c.getInt(c.getColumnIndex("jahr_tag"));
			textWh += jahrTag;
			
		}
		// Datum anfügen
		textWh += " " + getResources().getString(R.string.posten_whab);
		// Result for yearly with jahr_monat 3 and jahr_tag 15: "<wh_anzeige entry> / <third month>
		// 15 <posten_whab> <date>".
		long wh_startMs = c.getLong(c.getColumnIndex("wh_start_ms"));
		textWh += " " + Datum.getDatestampFromMs(wh_startMs);
		
		whTv.setText(textWh);
		
	}
	
	// Wenn des Haupt Löschen gedrückt wurde: Nachfragen, ob Kat. wirklich gelöscht werden soll
	private void confirmDelete () {		
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.posten_dialog_delkat))
		.setMessage(getResources().getString(R.string.posten_dialog_delkat_msg))
		.setPositiveButton(getResources().getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePosten();
			}
		})
		.setNegativeButton(getResources().getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User cancelled the dialog
			}
		}).setOnCancelListener (new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {				
			}
		}).show();	
	}
	
	// Posten und Zahlungen löschen
	void deletePosten() {
		// alle Zahlungen einer Kostenstelle löschen
		DBZugriff.deleteDS(this, "verlauf", "kat=" + postenID);
		// Payments with kat equal to this posten are deleted first, then the posten row itself.
		DBZugriff.deleteDS(this, "posten", "_id=" + postenID);
		setResult(RESULT_OK, new Intent());
		this.finish();	
	}
	
	// ### Auto Spinner mit passendem Adapter beladen
	private ArrayAdapter<String> getCarAdapter() {
		
		String carCols[] = {"_id", "carname"};
		
		DBZugriff db = new DBZugriff(this);
		Cursor c = db.getCursor("cars", carCols, "", "");
	
		// Both arrays are sized from the cursor count, so they match the number of car rows; an
		// empty table gives empty arrays and an empty spinner.
		carIds = new int[c.getCount()];
		String carStr[] = new String[c.getCount()];
		int i = 0;
		// Column 0 is _id and column 1 is carname, in the order of carCols.
		while (c.moveToNext()) {
			carIds[i] = c.getInt(0);
			carStr[i] = c.getString(1);
			i++;
		}
		c.close();
		
		ArrayAdapter<String> carAdapter = new ArrayAdapter<String>(this, R.layout.eh_spinner,
				carStr);
		carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return carAdapter;
	}

}
