/*
 * Exports the car, cost-item, fuel-station and history tables to a semicolon-separated text backup
 * and imports such a file back into the database. backup opens the target through the content
 * resolver into the shared writer out, writes a header line and then calls the four section
 * writers in a fixed order. Each section writer frames its rows with "## begin" and "## end"
 * marker lines. restore reads CarCostsBackup.csv from the app's files directory and either only
 * checks it (test) or empties the tables and inserts each row through the matching restoreX
 * method. Text fields go through formatStrings on export and formatStrRestore on import so that
 * separators and line breaks survive, and the header's version decides how car columns are read.
 */
package com.garbenia.carcosts.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.garbenia.carcosts.db.CarTbl;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.db.PostenTbl;
import com.garbenia.carcosts.db.TankstelleTbl;
import com.garbenia.carcosts.db.VerlaufTbl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class IPhoneExchange {

	/**
	 * Shared writer opened by backup; the four write methods write to it and rely on backup having
	 * opened it before they run.
	 */
	private static BufferedWriter out;
	// version 1.1 adds verkaufDatum, verkaufsPreis and tachoEnde to the cars
	private static float csvVersion = 1.0f;

	/**
	 * Returns true on failure. An IOException while opening, writing the header or closing, or a
	 * failed section write, sets it here.
	 */
	public static boolean backup(Uri pfad) {
		boolean err = false;
		try {
			ContentResolver cr = MyApp.getAppCtx().getContentResolver();
			OutputStream raw = cr.openOutputStream(pfad);
			OutputStreamWriter osw = new OutputStreamWriter(raw);
			out = new BufferedWriter(osw);
			// Metadata
			out.write("## CarCostsBackup;Version A1.1;;;;;;;;;;;;;;;;;;;;;\n");
			// Sections go out in this order because restore's test mode checks history rows
			// against ids collected from the earlier sections; |= lets every section run even
			// after one has failed.
			err |= writeCars();
			err |= writePosten();
			err |= writeTankstellen();
			err |= writeVerlauf();
			// Closing flushes the buffer. Only opening the stream, the header write and this close
			// can throw here, since each section writer catches its own write errors.
			out.close();
		} catch (IOException e) {
			Log.e("Carcosts", "Could not write iPhone backup file "
					+ e.getMessage());
			err = true;
		}
		return err;
	}

	/**
	 * Writes one 19-field line per car between the begin and end markers and returns true if any
	 * of those writes failed.
	 */
	public static boolean writeCars() {
		// err starts true so that a failed begin marker is still reported when every row succeeds.
		boolean err = true;
		try {
			out.write("## begin cars\n");
			err = false;
		} catch (IOException e) {
		}
		Cursor tcu = DBZugriff.getCursorRaw("select * from cars");
		while (tcu.moveToNext()) {
			String line = "";
			line += tcu.getLong(tcu.getColumnIndex("_id")) + ";";
			line += formatStrings(tcu.getString(tcu
					.getColumnIndex("carname"))) + ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("marke")))
					+ ";";
			line += formatStrings(tcu.getString(tcu
					.getColumnIndex("modell"))) + ";";
			line += tcu.getString(tcu.getColumnIndex("kaufdatum")) + ";";
			// Milliseconds are written as whole seconds, e.g. 1,420,070,400,000 ms becomes
			// 1420070400; restoreCars multiplies by 1000 again.
			line += (int) (tcu.getLong(tcu.getColumnIndex("kaufdatum_ms")) / 1000)
					+ ";";
			line += tcu.getInt(tcu.getColumnIndex("baujahr")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("tacho_anfang")) + ";";
			// Index 8 is spritsub in seconds; for 1.1 files restoreCars reads it back as the sale
			// date.
			line += (int) (tcu.getLong(tcu.getColumnIndex("spritsub")) / 1000)
					+ ";";
			line += tcu.getDouble(tcu.getColumnIndex("tankinhalt")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("lpg_tankinhalt"))
					+ ";";
			line += tcu.getInt(tcu.getColumnIndex("vollgetankt")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("kaufpreis")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("ps")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("sprit")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("spritsub")) + ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("notiz")))
					+ ";";
			// Indices 17 and 18 (neuwert, use_tacho) are read by restoreCars as sale price and
			// final odometer when the header is 1.1.
			line += tcu.getDouble(tcu.getColumnIndex("neuwert")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("use_tacho")) + "";
			try {
				out.write(line + "\n");
			} catch (IOException e) {
				err = true;
			}
		}
		tcu.close();
		// result stays true if the end marker cannot be written; otherwise it takes err, so a
		// failure anywhere in the section is returned.
		boolean result = true;
		try {
			out.write("## end cars\n");
			result = err;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Writes one 18-field line per cost item, the length restore's test mode requires, with the
	 * same marker and error handling as writeCars.
	 */
	public static boolean writePosten() {
		boolean err = true;
		try {
			out.write("## begin posten\n");
			err = false;
		} catch (IOException e) {
		}
		Cursor tcu = DBZugriff.getCursorRaw("select * from posten");
		while (tcu.moveToNext()) {
			String line = "";
			int wh_aktiv = tcu.getInt(tcu.getColumnIndex("wh_aktiv"));
			// A recurrence of "none" forces the exported active flag to 0, which also makes index
			// 14 come out as 0.
			if (tcu.getString(tcu.getColumnIndex("wh")).equals("none")) {
				wh_aktiv = 0;
			}

			line += tcu.getLong(tcu.getColumnIndex("_id")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("master_kat")) + ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("name")))
					+ ";";
			line += tcu.getDouble(tcu.getColumnIndex("kosten")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("car")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("tacho_erf")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("einmal_zahlung")) + ";";
			line += tcu.getString(tcu.getColumnIndex("wh")) + ";";
			line += wh_aktiv + ";";
			line += tcu.getInt(tcu.getColumnIndex("woche_tag")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("monat_tag")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("jahr_tag")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("jahr_monat")) + ";";
			line += formatStrings(tcu.getString(tcu
					.getColumnIndex("wh_start"))) + ";";
			// Index 14 is the export time in seconds, not a stored value; restorePosten multiplies
			// it by 1000 into wh_start_ms. Exporting at 1,700,000,000,500 ms writes 1700000000.
			if (wh_aktiv > 0) {
				line += (int) (System.currentTimeMillis() / 1000) + ";";
			} else {
				line += "0" + ";";
			}
			line += formatStrings(tcu.getString(tcu.getColumnIndex("notiz")))
					+ ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("plh0")))
					+ ";";
			// The last field has no trailing separator, so the line has exactly 18 fields.
			line += formatStrings(tcu.getString(tcu.getColumnIndex("plh1")));
			try {
				out.write(line + "\n");
			} catch (IOException e) {
				err = true;
			}
		}
		tcu.close();
		boolean result = true;
		try {
			out.write("## end posten\n");
			result = err;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Writes three fields per station: id, escaped name and display flag, with the same marker and
	 * error handling as writeCars.
	 */
	public static boolean writeTankstellen() {
		boolean err = true;
		try {
			out.write("## begin tankstellen\n");
			err = false;
		} catch (IOException e) {
		}
		Cursor tcu = DBZugriff.getCursorRaw("select * from tankstellen");
		while (tcu.moveToNext()) {
			String line = "";
			line += (tcu.getLong(tcu.getColumnIndex("_id")) + ";");
			line += formatStrings(tcu.getString(tcu.getColumnIndex("name")))
					+ ";";
			line += tcu.getInt(tcu.getColumnIndex("display")) + "";
			try {
				out.write(line + "\n");
			} catch (IOException e) {
				err = true;
			}
		}
		tcu.close();
		boolean result = true;
		try {
			out.write("## end tankstellen\n");
			result = err;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Only rows with kat>=0 are exported. Each line has 23 fields, the widest record, which is why
	 * restore splits with a limit of 23.
	 */
	public static boolean writeVerlauf() {
		boolean err = true;
		try {
			out.write("## begin verlauf\n");
			err = false;
		} catch (IOException e) {
		}
		Cursor tcu = DBZugriff
				.getCursorRaw("select * from verlauf where kat>=0");
		while (tcu.moveToNext()) {
			String line = "";

			line += tcu.getLong(tcu.getColumnIndex("_id")) + ";";
			line += tcu.getString(tcu.getColumnIndex("ts")) + ";";
			// Stored milliseconds become whole seconds; restoreVerlauf multiplies back unless the
			// ts text parses.
			line += (int) (tcu.getLong(tcu.getColumnIndex("tsm")) / 1000)
					+ ";";
			line += tcu.getInt(tcu.getColumnIndex("master_kat")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("kat")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("fahrer")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("car")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("tacho")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("entfernung0")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("entfernung")) + ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("notiz")))
					+ ";";
			line += tcu.getDouble(tcu.getColumnIndex("kosten")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("tankstelle")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("sprit")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("sprit_sub")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("vol0")) + ";";
			line += tcu.getDouble(tcu.getColumnIndex("vol")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("teilbetankung")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("autobahn")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("landstrasse")) + ";";
			line += tcu.getInt(tcu.getColumnIndex("stadt")) + ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("plh0")))
					+ ";";
			line += formatStrings(tcu.getString(tcu.getColumnIndex("plh1")));

			try {
				out.write(line + "\n");
			} catch (IOException e) {
				err = true;
			}
		}
		tcu.close();
		boolean result = true;
		try {
			out.write("## end verlauf\n");
			result = err;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Replaces quote, newline, semicolon, the German umlauts and ß with bracketed tokens so that a
	 * text value cannot break the one-record-per-line, semicolon-separated layout; null becomes an
	 * empty field. "Oil; filter" becomes "Oil<<__,__>> filter".
	 */
	public static String formatStrings(String strIn) {
		if (strIn == null) {
			return "";
		} else {
			String a = strIn.replace("\"", "<<__'__>>");
			a = a.replace("\n", "<<__nl__>>");
			a = a.replace(";", "<<__,__>>");
			a = a.replace("\u00df", "<<__ss__>>");
			a = a.replace("\u00e4", "<<__ae__>>");
			a = a.replace("\u00f6", "<<__oe__>>");
			a = a.replace("\u00fc", "<<__ue__>>");
			a = a.replace("\u00c4", "<<__Ae__>>");
			a = a.replace("\u00d6", "<<__Oe__>>");
			a = a.replace("\u00dc", "<<__Ue__>>");
			return a;
		}
	}

	/**
	 * Returns true on failure. With test true it only validates field counts and cross-references.
	 * With test false it empties six tables and inserts every row from the file.
	 */
	public static boolean restore(boolean test) {
		boolean err = false;
		ArrayList<String> lines = new ArrayList<String>();
		HashMap<String, Integer> carsIds = new HashMap<String, Integer>();
		HashMap<String, Integer> postenIds = new HashMap<String, Integer>();
		HashMap<String, Integer> tankstellennIds = new HashMap<String, Integer>();

		Datenbank db = new Datenbank(MyApp.getApp());
		SQLiteDatabase dbw = db.getWritableDatabase();
		// The tables are emptied before the file is read, so in restore mode a missing or too
		// short file leaves them empty.
		if (!test) {
			try {
				dbw.execSQL("delete from cars");
				dbw.execSQL("delete from posten");
				dbw.execSQL("delete from tankstellen");
				dbw.execSQL("delete from verlauf");
				dbw.execSQL("delete from reminders");
				dbw.execSQL("delete from alarms");
			} catch (Exception e) {
				Log.e("Carcosts", "Error while deleting tables:" + e);
				err = true;
			}
		}
		try {
			// The file is always read from the app's private files directory under this fixed
			// name, not from the URI that backup writes to.
			File file = new File(MyApp.getAppCtx().getFilesDir(),
					"CarCostsBackup.csv");
			FileReader inputStream = new FileReader(file);

			BufferedReader in = new BufferedReader(inputStream);
			try {
				String stri;
				while ((stri = in.readLine()) != null) {
					lines.add(stri);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("Carcosts", "Could not read iPhone restore file "
					+ e.getMessage());
			err = true;
		}
		// Groesse...
		if (lines.size() < 9) {
			// Nine lines is the smallest valid file: the header plus a begin and an end marker for
			// each of the four sections.
			Log.e("Carcosts", "error: size:" + lines.size());
			err = true;
		}

		if (!err) {
			boolean in_cars = false;
			boolean in_posten = false;
			boolean in_tank = false;
			boolean in_verlauf = false;
			// Lines are handled in file order. The in_ flags track which section the current line
			// belongs to, and lines outside any section, the header included, fall through unused.
			for (int i = 0; i < lines.size(); i++) {
				// stop after the first faulty line
				if (err) {
					break;
				}
				String zeile = lines.get(i);
				// A positive limit keeps trailing empty fields, so a car line whose last value is
				// empty still yields 19 entries; 23 matches the widest record.
				String[] feld = zeile.split(";", 23);
				if (feld == null) {
					continue;
				}
				// Header...
				if (i == 0 && !feld[0].equals("## CarCostsBackup")) {
					Log.e("Carcosts", "Wrong header:" + feld[0]);
					err = true;
				}
				if (i == 0) {
					// backup writes "Version A1.1", which contains "1.1" and selects 1.1.
					// csvVersion is static state later read by restoreCars, so it must be set here
					// before any car row.
					csvVersion = (feld.length > 1 && feld[1].contains("1.1")) ? 1.1f : 1.0f;
				}

				if (feld[0].equals("## begin cars")) {
					in_cars = true;
					continue;
				}
				if (feld[0].equals("## end cars")) {
					in_cars = false;
					continue;
				}
				if (feld[0].equals("## begin posten")) {
					in_posten = true;
					continue;
				}
				if (feld[0].equals("## end posten")) {
					in_posten = false;
					continue;
				}
				if (feld[0].equals("## begin tankstellen")) {
					in_tank = true;
					continue;
				}
				if (feld[0].equals("## end tankstellen")) {
					in_tank = false;
					continue;
				}
				if (feld[0].equals("## begin verlauf")) {
					in_verlauf = true;
					continue;
				}
				if (feld[0].equals("## end verlauf")) {
					in_verlauf = false;
					continue;
				}
				if (in_cars) {
					// Ids are collected in both modes but only used by the history checks in test
					// mode.
					carsIds.put(feld[0], 1);
					if (!test) {
						// Each row's result overwrites err; because the loop breaks as soon as err
						// is true, a failing row still ends the import.
						err = restoreCars(feld, dbw);
					} else {
						// 19 is the field count writeCars produces.
						if (feld.length < 19) {
							Log.e("Carcosts", "error: cars:" + feld.length);
							err = true;
						}
					}
					continue;
				}
				if (in_posten) {
					postenIds.put(feld[0], 1);
					if (!test) {
						err = restorePosten(feld, dbw);
					} else {
						if (feld.length < 18) {
							Log.e("Carcosts", "error: posten:" + feld.length);
							err = true;
						}
					}
					continue;
				}
				if (in_tank) {
					tankstellennIds.put(feld[0], 1);
					if (!test) {
						err = restoreTankstellen(feld, dbw);
					} else {
						if (feld.length < 3) {
							Log.e("Carcosts", "error: tankstellen:"
									+ feld.length);
							err = true;
						}
					}
					continue;
				}
				if (in_verlauf) {
					if (!test) {
						err = restoreVerlauf(feld, dbw);
					} else {
						// Check
						if (feld.length < 23) {
							Log.e("Carcosts", "error: verlauf:" + feld.length);
							err = true;
						} else {
							// These checks depend on backup writing cars, posten and tankstellen
							// before verlauf, so that their id maps are filled when history rows
							// arrive.
							if (carsIds.get(feld[6]) == null) {
								Log.e("Carcosts", "error: cars id:" + feld[6]);
								err = true;
							}
							// kat values 0 and -2 are accepted without a matching posten row; any
							// other value must name one from the file.
							if (!feld[4].equals("0")
									&& !feld[4].equals("-2")
									&& postenIds.get(feld[4]) == null) {
								Log.e("Carcosts", "error: posten id zeile "+i+":" + feld[4]+"("+lines.get(i)+")");
								err = true;
							}
							// A station value of 0 needs no matching station row.
							if (!feld[12].equals("0")
									&& tankstellennIds.get(feld[12]) == null) {
								Log.e("Carcosts",
										"error: tankstelle id:" + feld[12]);
								err = true;
							}
						}
					}
					continue;
				}
			}
		}

		// These updates run in both modes and even after errors. They clear the sync state and set
		// both plh columns of every row to its own _id, overwriting the plh values just read from
		// the file.
		dbw.execSQL("update sync set last_sync=0,plh0=0");
		dbw.execSQL("update verlauf set plh0=_id,plh1=_id");
		dbw.execSQL("update cars set plh0=_id,plh1=_id");
		dbw.execSQL("update posten set plh0=_id,plh1=_id");
		dbw.execSQL("update tankstellen set plh0=_id,plh1=_id");
		dbw.execSQL("update alarms set plh0=_id,plh1=_id");
		dbw.execSQL("update reminders set plh0=_id,plh1=_id");
		dbw.close();
		db.close();
		// The package name plus "_preferences" is the default preferences file. syncMode is set to
		// off after every restore or test run, and commit writes it synchronously.
		SharedPreferences sp = MyApp.getAppCtx()
				.getSharedPreferences(
						MyApp.getAppCtx().getPackageName() + "_preferences",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Sicher abschalten !
		ed.putString("syncMode", "off");
		ed.commit();
		return err;
	}

	/**
	 * Parses one car line and inserts it, returning true on failure; a parse error means nothing
	 * is inserted.
	 */
	public static boolean restoreCars(String[] feld, SQLiteDatabase dbw) {
		CarTbl ctb = new CarTbl();
		boolean err = false;
		try {
			ctb.id = Long.valueOf(feld[0]);
			ctb.carName = formatStrRestore(feld[1]);
			ctb.marke = formatStrRestore(feld[2]);
			ctb.modell = formatStrRestore(feld[3]);
			ctb.kaufdatum = feld[4];
			// The stored seconds are only a fallback, used when kaufdatum does not parse to a
			// positive value.
			ctb.kaufdatumMS = (Long.valueOf(feld[5]) * 1000);
			// Date-only parse in the default time zone: "2015-03-01" gives local midnight of that
			// day, which then replaces the stored seconds.
			long msStart = millisFromTimeStamp(ctb.kaufdatum, true);
			if (msStart > 0) {
				ctb.kaufdatumMS = msStart;
			}
			ctb.baujahr = Integer.valueOf(feld[6]);
			ctb.tachoAnfang = Werte.StringToDouble(feld[7]);
			// In 1.1 files index 8 is the sale date in seconds. 0 or 1 give 0 ms, and 1500000000
			// gives 1,500,000,000,000 ms.
			if (csvVersion > 1.0) {
				long ver = Long.valueOf(feld[8]);
				if (ver > 1) {
					ctb.verkaufDatumMs = ver * 1000;
				} else {
					ctb.verkaufDatumMs = 0;
				}
			}
			ctb.tankinhalt = Werte.StringToDouble(feld[9]);
			ctb.lpg_tankinhalt = Werte.StringToDouble(feld[10]);
			ctb.vollgetankt = Integer.valueOf(feld[11]);
			ctb.kaufpreis = Werte.StringToDouble(feld[12]);
			ctb.ps = Integer.valueOf(feld[13]);
			ctb.sprit = Integer.valueOf(feld[14]);
			ctb.notiz = formatStrRestore(feld[16]);
			if (csvVersion > 1.0) {
				ctb.verkaufsPreis = Werte.StringToDouble(feld[17]);
				String te = feld[18];
				// An empty final field gives an odometer of 0 instead of a parse error.
				if (te != null && te.length() > 0) {
					ctb.tachoEnde = Integer.valueOf(feld[18]);
				} else {
					ctb.tachoEnde = 0;
				}
			} else {
				// In 1.0 files indices 17 and 18 hold the plh values instead.
				ctb.plh0 = formatStrRestore(feld[17]);
				ctb.plh1 = formatStrRestore(feld[18]);
			}
		} catch (Exception e) {
			Log.e("Carcosts", "Error while building car record:" + e);
			err = true;
		}
		if (!err) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("_id", ctb.id);
				cv.put("carname", ctb.carName);
				cv.put("marke", ctb.marke);
				cv.put("modell", ctb.modell);
				cv.put("kaufdatum", ctb.kaufdatum);
				cv.put("kaufdatum_ms", ctb.kaufdatumMS);
				cv.put("baujahr", ctb.baujahr);
				cv.put("tacho_anfang", ctb.tachoAnfang);
				cv.put("tankinhalt", ctb.tankinhalt);
				cv.put("lpg_tankinhalt", ctb.lpg_tankinhalt);
				// use_tacho starts at 0 and, for 1.1 files, is replaced further down by the final
				// odometer, since a later put on the same key wins.
				cv.put("use_tacho", 0);
				cv.put("vollgetankt", ctb.vollgetankt);
				cv.put("ps", ctb.ps);
				cv.put("sprit", ctb.sprit);
				if (csvVersion > 1.0) {
					// spritsub receives the sale date in milliseconds, the inverse of index 8 in
					// writeCars.
					cv.put("spritsub", ctb.verkaufDatumMs);
				} else {
					cv.put("spritsub", 0);
				}
				cv.put("kaufpreis", ctb.kaufpreis);
				cv.put("notiz", ctb.notiz);
				cv.put("plh0", ctb.plh0);
				cv.put("plh1", ctb.plh1);
				if (csvVersion > 1.0) {
					cv.put("neuwert", ctb.verkaufsPreis);
					cv.put("use_tacho", ctb.tachoEnde);
				}
				// insertOrThrow turns a constraint failure, such as a duplicate _id, into an
				// exception that is reported as failure.
				dbw.insertOrThrow("cars", null, cv);
			} catch (Exception e) {
				Log.e("Carcosts", "Error while saving car record:" + e);
				err = true;
			}
		}
		return err;
	}

	/**
	 * Parses one cost-item line into PostenTbl and inserts it. A line shorter than 18 fields
	 * raises an index exception, which is caught as a build error.
	 */
	public static boolean restorePosten(String[] feld, SQLiteDatabase dbw) {
		PostenTbl pt = new PostenTbl();
		boolean err = false;
		try {
			pt.id = Long.valueOf(feld[0]);
			pt.master_kat = Integer.valueOf(feld[1]);
			pt.posten_name = formatStrRestore(feld[2]);
			pt.kosten = Werte.StringToDouble(feld[3]);
			pt.car = Integer.valueOf(feld[4]);
			pt.tacho_erf = Integer.valueOf(feld[5]);
			pt.einmalZahlung = Integer.valueOf(feld[6]);
			pt.wh = feld[7];
			pt.wh_aktiv = Integer.valueOf(feld[8]);
			pt.woche_tag = Integer.valueOf(feld[9]);
			pt.monat_tag = Integer.valueOf(feld[10]);
			pt.jahr_tag = Integer.valueOf(feld[11]);
			pt.jahr_monat = Integer.valueOf(feld[12]);
			pt.whStart = feld[13];
			// Index 14 is seconds from the export time; 0 stays 0.
			pt.whStartMs = Long.valueOf(feld[14]) * 1000;
			pt.notiz = formatStrRestore(feld[15]);
			pt.plh0 = formatStrRestore(feld[16]);
			pt.plh1 = formatStrRestore(feld[17]);
		} catch (Exception e) {
			Log.e("Carcosts", "Error while building posten record:" + e);
			err = true;
		}
		if (!err) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("_id", pt.id);
				cv.put("master_kat", pt.master_kat);
				cv.put("notiz", pt.notiz);
				cv.put("tacho_erf", pt.tacho_erf);
				cv.put("kosten", pt.kosten);
				cv.put("car", pt.car);
				cv.put("name", pt.posten_name);
				cv.put("wh", pt.wh);
				cv.put("wh_aktiv", pt.wh_aktiv);
				cv.put("woche_tag", pt.woche_tag);
				cv.put("monat_tag", pt.monat_tag);
				cv.put("jahr_tag", pt.jahr_tag);
				cv.put("jahr_monat", pt.jahr_monat);
				cv.put("wh_start", pt.whStart);
				cv.put("wh_start_ms", pt.whStartMs);
				cv.put("einmal_zahlung", pt.einmalZahlung);
				cv.put("plh0", pt.plh0);
				cv.put("plh1", pt.plh1);
				dbw.insertOrThrow("posten", null, cv);
			} catch (Exception e) {
				Log.e("Carcosts", "Error while saving posten record:" + e);
				err = true;
			}
		}
		return err;
	}

	/**
	 * Parses id, name and display flag, then inserts. Returns true on a parse or insert failure.
	 */
	public static boolean restoreTankstellen(String[] feld, SQLiteDatabase dbw) {
		TankstelleTbl tt = new TankstelleTbl();
		boolean err = false;
		try {
			tt.id = Long.valueOf(feld[0]);
			tt.tastName = formatStrRestore(feld[1]);
			tt.display = Integer.valueOf(feld[2]);
		} catch (Exception e) {
			Log.e("Carcosts", "Error while building tankstelle record:" + e);
			err = true;
		}
		if (!err) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("_id", tt.id);
				cv.put("name", tt.tastName);
				cv.put("display", tt.display);
				dbw.insertOrThrow("tankstellen", null, cv);
			} catch (Exception e) {
				Log.e("Carcosts", "Error while saving tankstelle record:" + e);
				err = true;
			}
		}
		return err;
	}

	/**
	 * Parses one 23-field history line and inserts it, returning true on failure.
	 */
	public static boolean restoreVerlauf(String[] feld, SQLiteDatabase dbw) {
		VerlaufTbl jt = new VerlaufTbl();
		boolean err = false;
		try {
			jt.id = Long.valueOf(feld[0]);
			jt.ts = feld[1];
			jt.tsm = Long.valueOf(feld[2]) * 1000;
			// ts is parsed with date, hours and minutes; a positive result replaces the seconds
			// from the file.
			long msStart = millisFromTimeStamp(jt.ts, false);
			if (msStart > 0) {
				jt.tsm = msStart;
			}
			// master_kat is always stored as 0 here; index 3 of the line is not read.
			jt.isWh = 0;
			jt.kat = Integer.valueOf(feld[4]);
			jt.fahrer = Integer.valueOf(feld[5]);
			jt.car = Integer.valueOf(feld[6]);
			jt.tacho = Werte.StringToDouble(feld[7]);
			jt.entfernung0 = Werte.StringToDouble(feld[8]);
			jt.entfernung = Werte.StringToDouble(feld[9]);
			jt.notiz = formatStrRestore(feld[10]);
			jt.kosten = Werte.StringToDouble(feld[11]);
			jt.tankstelle = Integer.valueOf(feld[12]);
			jt.sprit = Integer.valueOf(feld[13]);
			jt.spritSub = Integer.valueOf(feld[14]);
			jt.vol0 = Werte.StringToDouble(feld[15]);
			jt.vol = Werte.StringToDouble(feld[16]);
			jt.teilBetankung = Integer.valueOf(feld[17]);
			jt.autobahn = Integer.valueOf(feld[18]);
			jt.landstrasse = Integer.valueOf(feld[19]);
			jt.stadt = Integer.valueOf(feld[20]);
			jt.plh0 = formatStrRestore(feld[21]);
			jt.plh1 = formatStrRestore(feld[22]);
		} catch (Exception e) {
			Log.e("Carcosts", "Error while building verlauf record:" + e);
			err = true;
		}
		if (!err) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("_id", jt.id);
				cv.put("ts", jt.ts);
				cv.put("master_kat", jt.isWh);
				cv.put("kat", jt.kat);
				cv.put("notiz", jt.notiz);
				cv.put("tacho", jt.tacho);
				cv.put("entfernung", jt.entfernung);
				cv.put("entfernung0", jt.entfernung0);
				cv.put("vol", jt.vol);
				cv.put("vol0", jt.vol0);
				cv.put("kosten", jt.kosten);
				cv.put("tsm", jt.tsm);
				cv.put("sprit", jt.sprit);
				cv.put("sprit_sub", jt.spritSub);
				cv.put("car", jt.car);
				cv.put("fahrer", jt.fahrer);
				cv.put("teilbetankung", jt.teilBetankung);
				cv.put("tankstelle", jt.tankstelle);
				cv.put("autobahn", jt.autobahn);
				cv.put("stadt", jt.stadt);
				cv.put("landstrasse", jt.landstrasse);
				cv.put("plh0", jt.plh0);
				cv.put("plh1", jt.plh1);
				dbw.insertOrThrow("verlauf", null, cv);
			} catch (Exception e) {
				Log.e("Carcosts", "Error while saving verlauf record:" + e);
				err = true;
			}
		}
		return err;
	}

	/**
	 * Inverse of formatStrings. The tokens are all distinct, so the order of the replacements does
	 * not change the result: "Oil<<__,__>> filter" becomes "Oil; filter". null gives "".
	 */
	public static String formatStrRestore(String strIn) {
		if (strIn == null) {
			return "";
		} else {
			String a = strIn.replace("<<__'__>>", "\"");
			a = a.replace("<<__nl__>>", "\n");
			a = a.replace("<<__,__>>", ";");
			a = a.replace("<<__ss__>>", "\u00df");
			a = a.replace("<<__ae__>>", "\u00e4");
			a = a.replace("<<__oe__>>", "\u00f6");
			a = a.replace("<<__ue__>>", "\u00fc");
			a = a.replace("<<__Ae__>>", "\u00c4");
			a = a.replace("<<__Oe__>>", "\u00d6");
			a = a.replace("<<__Ue__>>", "\u00dc");
			return a;
		}
	}

	/**
	 * Parses timeStamp with the pattern chosen by onlyDate, in the default time zone, and returns
	 * epoch milliseconds, or 0 when parsing fails; callers treat 0 as "keep the value from the
	 * file". parse reads from the start and ignores trailing text, so the date-only pattern also
	 * accepts "2015-03-01 08:30".
	 */
	public static long millisFromTimeStamp(String timeStamp, boolean onlyDate) {
		String DATE_FORMAT1 = "yyyy-MM-dd HH:mm";
		String DATE_FORMAT2 = "yyyy-MM-dd";

		Calendar cal = Calendar.getInstance();
		String df;
		if (onlyDate) {
			df = DATE_FORMAT2;
		} else {
			df = DATE_FORMAT1;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(df, Locale.US);
		Date tsDate = null;
		try {
			tsDate = sdf.parse(timeStamp);
		} catch (ParseException ex) {
			// The error is only logged; ms stays 0 below.
			Log.e("Carcosts", "Error while converting timespamp:" + ex);
		}
		long ms = 0;
		if (tsDate != null) {
			// Going through the Calendar yields the same milliseconds as the parsed Date itself.
			cal.setTime(tsDate);
			ms = cal.getTimeInMillis();
		}
		return ms;
	}
}
