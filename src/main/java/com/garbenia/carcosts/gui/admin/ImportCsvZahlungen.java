/*
 * Imports payment records from a CSV file in the app's files directory into the "verlauf" table,
 * for the car and category passed in the intent. onCreate reads all lines and builds one row per
 * column of the first line: a sample text and a spinner for picking the target field. The import
 * menu item then rebuilds the field-to-column map in spalten from the spinners and requires that
 * date and cost are mapped. It parses each data line and inserts the rows whose date parsed,
 * collecting an error line for the others. Finally it shows a summary, runs an auto-backup only
 * when no line failed, and deletes the source file.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.Help;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 
 * Importieren von CSV-Zahlungsdateien (DatenImport)
 * 
 */

public class ImportCsvZahlungen extends Activity {
	/**
	 * Controls how parseDouble normalises numbers: "." drops commas, "," drops dots and turns the
	 * comma into a dot, and any other value leaves the text unchanged.
	 */
	private String				decSeparator	= ",";					// Dezimaltrennzeichen
	private char				colSeparator	= ';';					// Spaltentrennzeichen
	/**
	 * Maps each field key from import_zahlungsfelder_wert to a column index, where -1 means no
	 * column is assigned; initSpalten resets it and setSpaltenZuordnung fills it.
	 */
	private HashMap<String, Integer> spalten	= new HashMap<String, Integer>();
	boolean						isHeader		= true;					// Kopfzeile ist vorhanden
	String						fileName		= "";					// Source CSV File Name
	int							car				= 0;
	int							cat				= 0;
	Spinner[]					spf				= null;
	TextView					result;
	String[]					inhalt			= null;
	/**
	 * Index in inhalt of the first line treated as data; lines before it are only shown as header
	 * labels.
	 */
	int							ersteDatenZeileNr;
	int							spinnerAnzahl	= 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.import_zahlung_title));
		// Get parameters
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When extras exist but carry no "colSep", a comma is used rather than the field's
			// initial semicolon.
			colSeparator = extras.getChar("colSep", ',');
			decSeparator = extras.getString("decSep");
			fileName = extras.getString("fileName");
			isHeader = extras.getBoolean("header", true);
			car = extras.getInt("car");
			cat = extras.getInt("cat");
		}
		// Get the first data lines from the file
		int datStart = isHeader ? 1 : 0;
		inhalt = readFile(fileName);
		// A one-line file uses that line as data even when a header is declared: with the header
		// flag set and one line, this gives 0 instead of 1.
		ersteDatenZeileNr = inhalt.length == 1 ? 0 : datStart;
		String[] zeile0 = splitZeile(inhalt[0]); // for possible header
		String[] zeile1 = splitZeile(inhalt[ersteDatenZeileNr]);
		// Layout
		spinnerAnzahl = zeile0.length;
		ScrollView scrollView = new ScrollView(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setMinimumHeight(200);
		ImageView iiv = new ImageView(this);
		iiv.setImageResource(R.drawable.help);
		iiv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ImportCsvZahlungen.this, Help.class);
				i.putExtra("clip", "import_zahlungen");
				startActivity(i);
			}
		});
		linearLayout.addView(iiv);
		TableLayout tableLayout = new TableLayout(this);
		spf = new Spinner[spinnerAnzahl];
		for (int i = 0; i < spinnerAnzahl; i++) {
			TextView et1 = new TextView(this);
			et1.setWidth(1);
			et1.setMinimumHeight(150);
			// The label is the header name plus a newline (if there is a header), followed by the
			// first data value, cut to at most 25 characters; for example, a 30-character label
			// keeps its first 25 characters.
			String s1 = this.isHeader && i < zeile0.length ? zeile0[i] + "\n" : "";
			s1 += zeile1.length > i ? zeile1[i] : "";
			int maxLen = s1.length();
			if (maxLen > 25)
				maxLen = 25;
			et1.setText(s1.substring(0, maxLen));
			spf[i] = new Spinner(this);
			spf[i].setId(i);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
					R.array.import_zahlungsfelder_anzeige, R.layout.eh_spinner);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spf[i].setAdapter(adapter);
			TableRow tableRow = new TableRow(this);
			tableRow.addView(et1);
			tableRow.addView(spf[i]);
			tableLayout.addView(tableRow);
		}
		tableLayout.setColumnStretchable(0, true);
		tableLayout.setColumnStretchable(1, true);
		linearLayout.addView(tableLayout);
		result = new TextView(this);
		linearLayout.addView(result);
		scrollView.addView(linearLayout);
		setContentView(scrollView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.importing, menu);
		// The shared importing menu also has a continue item, which this screen removes.
		menu.removeItem(R.id.menu_import_continue);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_import_start:
				if (spinnerAnzahl > 0)
					importClicked();
				return true;
			case R.id.menu_import_cancel:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void importClicked() {
		// Resets every field to -1 first, so a mapping chosen in an earlier attempt does not carry
		// over into this one.
		initSpalten();
		// If two spinners choose the same field, the later column overwrites the earlier one in
		// the map.
		setSpaltenZuordnung(spf);
		// A missing date or cost column stops the import before the database is opened.
		ZahlungZuordnungError zze = testSpaltenZuordnung();
		if (zze.code != 0) {
			showErrorDialog(zze.msg);
			return;
		}
		Datenbank db = new Datenbank(MyApp.getInstance());
		SQLiteDatabase dbh = db.getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		for (int i = ersteDatenZeileNr; i < inhalt.length; i++) {
			result.setText("Line: " + i);
			ZahlungCsv z = parseZeile(splitZeile(inhalt[i]));
			Werte w = new Werte();
			w.error = 0;
			// Only a failed date parse sets z.error, so rows with unreadable numbers are still
			// written, using 0 for those numbers.
			if (w.error == 0 && !z.error) {
				// Write data to database
				ContentValues cv = new ContentValues();
				// ts holds the date as "yyyy-MM-dd HH:mm:ss" text, and tsm holds the same instant
				// in epoch milliseconds.
				cv.put("ts", z.datum);
				cv.put("tsm", z.tsm);
				cv.put("master_kat", 0);
				cv.put("kat", cat);
				cv.put("fahrer", 1);
				cv.put("car", car);
				cv.put("tacho", z.tacho);
				cv.put("entfernung0", 0);
				cv.put("entfernung", 0);
				cv.put("notiz", z.notiz);
				cv.put("kosten", z.kges);
				cv.put("tankstelle", 0);
				cv.put("sprit", 0);
				cv.put("sprit_sub", 0);
				cv.put("vol0", 0);
				cv.put("vol", 0);
				cv.put("teilbetankung", 0);
				cv.put("plh0", System.currentTimeMillis());
				// insertOrThrow raises SQLException on failure; nothing here catches it, so an
				// exception would end the loop and skip the summary and file deletion.
				dbh.insertOrThrow("verlauf", null, cv);
			} else {
				int dsNr = isHeader ? i : i + 1;
				sb
						.append(getResources().getString(R.string.import_datensatz) + " "
								+ dsNr + ": " + z.errMsg + "\n");
			}
		}
		dbh.close();
		String msg = sb.toString().length() > 0
				? getString(R.string.import_incomplete) : getString(R.string.import_complete);
		showMessageDialog(msg + "\n" + sb.toString());
		result.setText("");
		if (sb.toString().length() == 0) {
			Datei.autoBackup();
		}
		// Delete the file
		File f = new File(getFilesDir(), fileName);
		f.delete();
	}

	/**
	 * Returns all lines of the file. On an empty or unreadable file it returns a one-element array
	 * holding null, which splitZeile turns into the text "Empty line", so the screen still gets
	 * one row.
	 */
	private String[] readFile(String file) {
		String[] erg = new String[1];
		String line;
		ArrayList<String> lines = new ArrayList<String>();
		int anz = 0;
		try {
			File fileh = new File(getFilesDir(), file);
			FileReader reader = new FileReader(fileh);
			BufferedReader in = new BufferedReader(reader);
			try {
				while ((line = in.readLine()) != null) {
					lines.add(line);
					anz++;
				}
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			Log.e("DEBUG", "Could not read file " + ex.getMessage());
		}
		if (anz > 0) {
			erg = new String[anz];
			for (int i = 0; i < anz; i++) {
				erg[i] = lines.get(i);
			}
		}
		return erg;
	}

	private void initSpalten() {
		String[] spaltenFelder = getResources().getStringArray(R.array.import_zahlungsfelder_wert);
		for (int i = 0; i < spaltenFelder.length; i++) {
			spalten.put(spaltenFelder[i], -1);
		}
	}

	/**
	 * A spinner position indexes the value array, so the display and value arrays must list fields
	 * in the same order and with the same length.
	 */
	private void setSpaltenZuordnung(Spinner[] spfa) {
		String[] spaltenFelder = getResources().getStringArray(R.array.import_zahlungsfelder_wert);
		for (int i = 0; i < spfa.length; i++) {
			int selPos = spfa[i].getSelectedItemPosition();
			String feld = spaltenFelder[selPos];
			spalten.put(feld, i);
		}
	}

	/**
	 * Checks the date first, then the cost, and returns code 1 or 5 with the matching message;
	 * code 0 means both are mapped.
	 */
	private ZahlungZuordnungError testSpaltenZuordnung() {
		ZahlungZuordnungError erg = new ZahlungZuordnungError();
		if (spalten.get("datum") == -1) {
			erg.msg = getResources().getString(R.string.import_msg_datum) + "\n";
			erg.code = 1;
			return erg;
		}
		if (spalten.get("kges") == -1) {
			erg.msg = getResources().getString(R.string.import_msg_zahlungprice) + "\n";
			erg.code = 5;
			return erg;
		}
		return erg;
	}

	/**
	 * A field is read only if it is mapped and its index lies within this row, so short rows keep
	 * the default values. Only a date that fails to parse marks the row as an error, while bad
	 * numbers become 0 through parseDouble.
	 */
	private ZahlungCsv parseZeile(String[] zeile) {
		ZahlungCsv erg = new ZahlungCsv();
		int spaltenAnzahl = zeile.length;
		if (spalten.get("datum") != -1 && spalten.get("datum") < spaltenAnzahl) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ZahlungDatumClass zdc = new ZahlungDatumClass();
			try {
				zdc = parseTimestamp(zeile[spalten.get("datum")]);
			} catch (Exception ex) {
				zdc.error = 1;
			}
			if (zdc.error == 0) {
				erg.datum = df.format(zdc.cal.getTime());
				erg.tsm = zdc.tsm;
			} else {
				erg.error = true;
				erg.errMsg = getString(R.string.import_err_datum);
			}
		}
		if (spalten.get("notiz") != -1 && spalten.get("notiz") < spaltenAnzahl)
			erg.notiz = zeile[spalten.get("notiz")];
		if (spalten.get("tacho") != -1 && spalten.get("tacho") < spaltenAnzahl)
			erg.tacho = parseDouble(zeile[spalten.get("tacho")]);
		if (spalten.get("kges") != -1 && spalten.get("kges") < spaltenAnzahl)
			erg.kges = parseDouble(zeile[spalten.get("kges")]);

		return erg;
	}

	/**
	 * Splits one line on colSeparator while keeping separators inside double quotes. Example with
	 * ';': a;"b;c";d gets a placeholder inside the quotes, loses its quotes, splits into a,
	 * b<_colSep_>c and d, and the repair step gives a, b;c and d. A doubled quote becomes an
	 * apostrophe, and String.split drops trailing empty fields, so a;; yields only a.
	 */
	private String[] splitZeile(String line) {
		String erg1 = "";
		if (line == null)
			line = "Empty line";
		StringBuilder sb = new StringBuilder();
		boolean quote = false;
		char ch;
		// Replace colSep in quotes
		for (int i = 0; i < line.length(); i++) {
			ch = line.charAt(i);
			if (ch == '"') {
				quote = !quote;
				sb.append(ch);
			} else if (ch == colSeparator) {
				if (quote) {
					sb.append("<_colSep_>");
				} else {
					sb.append(ch);
				}
			} else {
				sb.append(ch);
			}
		}
		erg1 = sb.toString();
		erg1 = erg1.replace("\"\"", "'");
		erg1 = erg1.replace("\"", "");
		String[] erg2 = erg1.split(colSeparator + "");
		// Repair colSep
		for (int i = 0; i < erg2.length; i++) {
			erg2[i] = erg2[i].replace("<_colSep_>", colSeparator + "");
		}
		return erg2;
	}

	/**
	 * Example with ",": "1.234,56" becomes "1234,56", then "1234.56", then 1234.56. With ".",
	 * "1,234.56" becomes 1234.56. Text that cannot be parsed gives 0.
	 */
	private double parseDouble(String str) {
		double erg;
		if (decSeparator.equals("."))
			str = str.replace(",", "");
		else if (decSeparator.equals(","))
			str = str.replace(".", "").replace(",", ".");
		try {
			erg = Double.valueOf(str);
		} catch (Exception ex) {
			erg = 0;
		}
		return erg;
	}

	@SuppressWarnings("unused")
	private int parseInteger(String str) {
		int erg;
		try {
			erg = Integer.valueOf(str);
		} catch (Exception ex) {
			erg = 0;
		}
		return erg;
	}

	/**
	 * Parse a string and return date class object
	 * 
	 * @return Gets an object of type ZahlungDatumClass
	 */
	public static ZahlungDatumClass parseTimestamp(String timestamp) throws Exception {
		ZahlungDatumClass erg = new ZahlungDatumClass();
		int error = 1;
		Calendar ts = Calendar.getInstance();
		Calendar tsmin = Calendar.getInstance();
		// Only the date is set here, so the minimum keeps the current time of day.
		tsmin.set(1970, 0, 1);
		Date d = null;
		String patternUsed = "";
		// Every pattern ends with HH:mm, which formatTimestamp ensures by appending " 00:00" when
		// no time is present.
		String[] patterns = { "yyyy-MM-dd HH:mm", "yyyy-MMM-dd HH:mm", "dd-MMM-yyyy HH:mm",
				"dd-MM-yyyy HH:mm", "dd-MMM yyyy HH:mm", "MMM-dd-yyyy HH:mm", "MMM dd-yyyy HH:mm",
				"MMMdd-yyyy HH:mm", "dd-MM-yy HH:mm" };
		// US comes first so English month names are tried before German ones.
		Locale[] localArray = { Locale.US, Locale.GERMANY };
		timestamp = formatTimestamp(timestamp);
		// Test different patterns and locales
		for (int k = 0; k < localArray.length; k++) {
			for (int i = 0; i < patterns.length; i++) {
				SimpleDateFormat sdf = new SimpleDateFormat(patterns[i], localArray[k]);
				try {
					d = sdf.parse(timestamp);
				} catch (ParseException ex) {
					// do nothing
				}
				if (d != null) {
					if (d.after(tsmin.getTime())) {
						error = 0;
						ts.setTime(d);
						patternUsed = patterns[i];
					}
				} else {
					error = 1;
				}
				if (error == 0)
					break;
			}
			if (error == 0)
				break;
		}
		erg.error = error;
		erg.cal = ts;
		erg.tsm = ts.getTimeInMillis();
		erg.pattern = patternUsed;
		return erg;
	}

	/**
	 * Format a date and time string so that it can be parsed as simple date (remove st, rd, ...)
	 */
	public static String formatTimestamp(String timestamp) {
		String timestampAuslagerung;
		String tst;
		// t1[0] is the text before the first space followed by two digits, a colon and two digits;
		// the substring keeps everything from that point on, including seconds. Without such a
		// time, the whole string is the date and the suffix is empty.
		String[] t1 = timestamp.split(" \\d{2}:\\d{2}");
		timestampAuslagerung = timestamp.substring(t1[0].length());
		if (timestampAuslagerung.equals(""))
			timestampAuslagerung = " 00:00";
		tst = t1[0];
		tst = tst.replace(".", "-");
		tst = tst.replace("/", "-");
		tst = tst.replace(",", "-");
		tst = tst.replace(", ", "-");
		tst = tst.replace(" ", "-");
		tst = tst.replace("st", "");
		tst = tst.replace("nd", "");
		tst = tst.replace("rd", "");
		tst = tst.replace("th", "");
		// Collapses double dashes from combined separators: ", " first becomes "- " through the
		// comma rule and then "--" through the space rule, which ends as a single "-".
		tst = tst.replace("--", "-");
		return tst + timestampAuslagerung;
	}

	/**
	 * Dismissing this dialog keeps the activity open, so the columns can be remapped and the
	 * import retried.
	 */
	private void showErrorDialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.Error))
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.show();
	}

	/**
	 * OK closes the activity, while cancelling only closes the dialog.
	 */
	private void showMessageDialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.Msg))
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.show();
	}

}
