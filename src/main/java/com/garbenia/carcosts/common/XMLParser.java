/*
 * Downloads the daily euro reference rates and upserts them into table rates.
 * MyApp.rateDownloadRunning is true from onPreExecute until onPostExecute or onCancelled.
 * doInBackground parses the whole response into an ordered currency-to-rate map before it opens
 * the database. So a failed connection or an unparsable rate returns false with nothing written.
 */
package com.garbenia.carcosts.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.garbenia.carcosts.db.Datenbank;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lädt die täglichen Referenzkurse der Europäischen Zentralbank (je 1 EUR) und schreibt sie in
 * die Tabelle rates. plh0 (vom Benutzer ausgeblendet) bleibt unverändert; ohne Verbindung
 * bleiben die alten Kurse. Die Adresse kann mit der System-Property carcosts.ratesUrl auf einen
 * anderen Server zeigen (z.B. einen lokalen mit stubs/ecb/eurofxref-daily.xml).
 */
public class XMLParser extends AsyncTask<Void, Void, Boolean> {
	public static final String RATES_URL_PROPERTY = "carcosts.ratesUrl";
	public static final String ECB_URL = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml";

	private Context mContext;

	public XMLParser(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		MyApp.rateDownloadRunning = true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String datum = "";
		Map<String, Double> kurse = new LinkedHashMap<String, Double>();
		HttpURLConnection con = null;
		try {
			// When the system property is set, it replaces the built-in address; AppFlow points it
			// at a closed local port and XMLParserTest at a local server.
			con = (HttpURLConnection) new URL(System.getProperty(RATES_URL_PROPERTY, ECB_URL)).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			InputStream in = con.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// <Cube time="YYYY-MM-DD"> enthält <Cube currency="USD" rate="1.08"/>
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// Each attribute is handled on its own. A Cube carrying time sets the date (the
				// last one seen wins), and a Cube carrying currency and rate adds a map entry.
				if (ev == XmlPullParser.START_TAG && parser.getName().equals("Cube")) {
					String time = parser.getAttributeValue(null, "time");
					String currency = parser.getAttributeValue(null, "currency");
					String rate = parser.getAttributeValue(null, "rate");
					if (time != null)
						datum = time;
					// A malformed rate throws NumberFormatException, which the catch below turns
					// into a failed download.
					if (currency != null && rate != null)
						kurse.put(currency, Double.parseDouble(rate));
				}
			}
			in.close();
		} catch (Exception e) {
			Log.w("RATES", "Download failed: " + e);
			return false;
		} finally {
			if (con != null)
				con.disconnect();
		}
		if (kurse.isEmpty())
			return false;

		long tsm = System.currentTimeMillis();
		String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsm));
		Datenbank dbh = new Datenbank(mContext);
		SQLiteDatabase db = dbh.getWritableDatabase();
		try {
			// Every currency gets the same ts, tsm and date_XML, and either all rows are written
			// or none are.
			db.beginTransaction();
			for (Map.Entry<String, Double> k : kurse.entrySet()) {
				ContentValues cv = new ContentValues();
				cv.put("rate", k.getValue());
				cv.put("ts", ts);
				cv.put("tsm", tsm);
				cv.put("date_XML", datum);
				// Update first and insert only when no row has this currency; plh0 is never put in
				// cv, so a row the user hid stays hidden.
				if (db.update("rates", cv, "currency=?", new String[] {k.getKey()}) == 0) {
					cv.put("currency", k.getKey());
					db.insert("rates", null, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			dbh.close();
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// The flag is also cleared in onCancelled, so a cancelled task does not leave it set.
		MyApp.rateDownloadRunning = false;
	}

	@Override
	protected void onCancelled() {
		MyApp.rateDownloadRunning = false;
	}
}
