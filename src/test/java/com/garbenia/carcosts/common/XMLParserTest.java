/*
 * Runs XMLParser against a local HttpServer that serves the rate file from disk. It checks table
 * rates through Converter and a raw query, then runs again with the server stopped. tearDown
 * clears the URL property and stops any server, so later runs use the default address.
 */
package com.garbenia.carcosts.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The exchange rates download into table rates, from stubs/ecb served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {
	HttpServer server;

	@After
	public void tearDown() {
		System.clearProperty(XMLParser.RATES_URL_PROPERTY);
		if (server != null)
			server.stop(0);
	}

	void laden(Application app) throws Exception {
		// get waits up to 20 s for doInBackground; idling the main looper then runs onPostExecute,
		// which clears the flag.
		new XMLParser(app).execute().get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratesDownloadIntoTable() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new DBZugriff(app).reloadDatabase();
		SQLiteDatabase db = new Datenbank(app).getWritableDatabase();
		// CHF is known with an old rate and hidden by the user
		db.execSQL("insert into rates (currency,rate,plh0) values('CHF',0.5,'0')");
		db.close();

		byte[] xml = Files.readAllBytes(Paths.get("stubs/ecb/eurofxref-daily.xml"));
		AtomicBoolean laeuft = new AtomicBoolean();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ecb/eurofxref-daily.xml", ex -> {
			// Records the flag while the request is served, showing onPreExecute set it before the
			// download.
			laeuft.set(MyApp.rateDownloadRunning);
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ecb/eurofxref-daily.xml";
		System.setProperty(XMLParser.RATES_URL_PROPERTY, url);

		laden(app);
		assertTrue(laeuft.get());
		assertFalse(MyApp.rateDownloadRunning);
		Converter conv = new Converter(app);
		assertEquals(1.0708, conv.getConvRate("EUR", "USD"), 1e-9);
		// USD to CHF goes through the euro: CHF per euro divided by USD per euro.
		assertEquals(0.9555 / 1.0708, conv.getConvRate("USD", "CHF"), 1e-9);
		Cursor c = DBZugriff.getCursorRaw("select plh0,date_XML,tsm from rates where currency='CHF'");
		c.moveToFirst();
		assertEquals("0", c.getString(0));
		assertEquals("2024-06-14", c.getString(1));
		assertTrue(c.getLong(2) > 0);
		c.close();
		// hidden CHF stays out of the selectable list, the new ones are in
		String liste = String.join(" ", conv.getCurrencies());
		assertFalse(liste.contains("CHF"));
		assertTrue(liste.contains("USD"));

		// offline: the old rates stay
		server.stop(0);
		server = null;
		laden(app);
		assertFalse(MyApp.rateDownloadRunning);
		assertEquals(1.0708, conv.getConvRate("EUR", "USD"), 1e-9);
	}
}
