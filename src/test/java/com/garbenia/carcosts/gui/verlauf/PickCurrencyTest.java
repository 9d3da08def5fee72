/*
 * Serves a stored ECB rates file from a local HTTP server, points XMLParser at it through a system
 * property and runs background tasks at once, so the rates land in the rates table when an editor
 * opens. The test then enters 100 CHF, hides JPY through the currency filter, saves and checks the
 * converted amount, the kept original text and the two converter settings that show or hide it in
 * the history.
 */
package com.garbenia.carcosts.gui.verlauf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.XMLParser;
import com.garbenia.carcosts.gui.admin.ConvPrefs;
import com.garbenia.carcosts.gui.admin.CurrencyFilter;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 6: rates downloaded when an editor opens, an amount entered in another currency, hidden currencies, the two settings. */
@RunWith(RobolectricTestRunner.class)
public class PickCurrencyTest {
	/**
	 * Stopped after each test so the next one can start its own server.
	 */
	private HttpServer server;
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		// The stored file is read from the working directory, so tests must run from the project
		// root.
		byte[] xml = Files.readAllBytes(Paths.get("stubs/ecb/eurofxref-daily.xml"));
		// Port 0 lets the system pick a free port, which is then read back for the rates URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same 200 answer with the stored XML.
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		server.start();
		// The property is set before the host starts, so any download the app starts already uses
		// the local server.
		System.setProperty(XMLParser.RATES_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/eurofxref-daily.xml");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = AppFlow.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void foreignAmountConvertedAndCurrenciesFiltered() throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_add_zahlung);
		EditContainerActivity e = AppFlow.next(host);
		// The USD rate in the table comes from the stored file, which shows the download has run.
		assertEquals("1.0708", AppFlow.value("select rate from rates where currency='USD'"));
		((EditText) e.findViewById(R.id.PostenEdtKosten)).setText("100");

		// hide JPY in the filter, then pick CHF
		e.findViewById(R.id.postenEdtPickCurrencyBtn).performClick();
		PickCurrency p = AppFlow.next(e);
		assertTrue(TankenTest.waehrungen(p, null).contains("JPY"));
		// The filter screen is opened from the picker's button by its label text.
		TankenTest.find(p.getWindow().getDecorView(), Button.class, "Filter ...").performClick();
		CurrencyFilter f = AppFlow.next(p);
		ListView lv = f.findViewById(R.id.currencyLv);
		for (int i = 0; i < lv.getCount(); i++) {
			// Each row view is built from the adapter without recycling, so its checkbox can be
			// clicked even if the list never laid it out.
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.curCodeTv)).getText().toString().startsWith("JPY"))
				row.findViewById(R.id.curShowCb).performClick();
		}
		// Left with the cancel item; the check that follows shows the JPY choice still took
		// effect.
		AppFlow.menu(f, R.id.menu_converter_cancel);
		assertTrue(f.isFinishing());
		// Pause and resume make the picker rebuild its list with the new filter.
		AppFlow.pauseResume(p);
		assertFalse(TankenTest.waehrungen(p, "CHF").contains("JPY"));
		AppFlow.deliver(e, p);
		// A CHF amount is converted with the USD rate over the CHF rate: 1.0708 / 0.9555 ≈ 1.1207,
		// so 100 CHF is stored as about 112.07.
		double kurs = 1.0708 / 0.9555;
		assertEquals(View.VISIBLE, e.findViewById(R.id.postenEdtConvertRow).getVisibility());
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		// Both sides are printed to nine decimals, so small floating differences between Java and
		// SQLite do not matter.
		assertEquals(String.format(java.util.Locale.US, "%.9f", 100 * kurs), AppFlow.value("select printf('%.9f', kosten) from verlauf where kat>0"));
		// plh2 keeps the amount as typed, with its currency.
		assertEquals("100.00 CHF", AppFlow.value("select plh2 from verlauf where kat>0"));

		// the original amount shows in the history until switched off in the converter settings
		AppFlow.deliver(host, e);
		AppFlow.pauseResume(host);
		ListView list = host.findViewById(R.id.VerlaufList);
		assertTrue(TankenTest.zeile(list, "kat>0").contains("(100.00 CHF)"));
		// opened and saved again: the original amount stays
		e = TankenTest.oeffnen(host, "kat>0");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		AppFlow.deliver(host, e);
		AppFlow.pauseResume(host);
		assertEquals("100.00 CHF", AppFlow.value("select plh2 from verlauf where kat>0"));
		ConvPrefs c = convPrefs();
		((CheckBox) c.findViewById(R.id.conv_showConvCb)).performClick();
		((CheckBox) c.findViewById(R.id.conv_showOrigCb)).performClick();
		// Both checkboxes start checked, so one click each turns them off before OK.
		TankenTest.find(c.getWindow().getDecorView(), Button.class, c.getString(R.string.conv_lbl_ok)).performClick();
		assertTrue(c.isFinishing());
		AppFlow.pauseResume(host);
		assertFalse(TankenTest.zeile(list, "kat>0").contains("CHF"));
		// Reopening shows that the cleared settings were stored.
		c = convPrefs();
		assertFalse(((CheckBox) c.findViewById(R.id.conv_showConvCb)).isChecked());
		assertFalse(((CheckBox) c.findViewById(R.id.conv_showOrigCb)).isChecked());
	}

	/**
	 * The converter row is found by its label; its parent view is the part that takes the click.
	 */
	private ConvPrefs convPrefs() throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		Verwaltung v = AppFlow.next(host);
		((View) TankenTest.find(v.getWindow().getDecorView(), TextView.class, v.getString(R.string.addons_conv)).getParent()).performClick();
		return AppFlow.next(v);
	}
}
