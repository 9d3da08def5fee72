/*
 * Tests the exchange file. All data is written through IphoneExport, then the data is changed and
 * the file is read back through IphoneImport. data() compares cars, cost items, stations and
 * entries before and after. setUp adds a station with a non-ASCII name, a fill-up whose note has a
 * separator, quotes and a line break, and a payment, so that escaping is tested as well. The
 * second test sends a broken file through FileReceiver and checks that it is refused and that
 * nothing changes.
 */
package com.garbenia.carcosts.gui.admin;

import static com.garbenia.carcosts.gui.admin.FilePicker.admin;
import static com.garbenia.carcosts.gui.admin.FilePicker.doc;
import static com.garbenia.carcosts.gui.admin.FilePicker.file;
import static com.garbenia.carcosts.gui.admin.FilePicker.message;
import static com.garbenia.carcosts.gui.admin.FilePicker.row;
import static com.garbenia.carcosts.gui.admin.FilePicker.sql;
import static com.garbenia.carcosts.gui.admin.FilePicker.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.FileReceiver;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/** Job 19: the iPhone exchange file (IphoneExport, IphoneImport + DoImport, IPhoneExchange). */
@RunWith(RobolectricTestRunner.class)
public class IphoneExchangeTest {
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		// Makes AsyncTask work run inline, so export and import have finished before the next
		// assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = AppFlow.start();
		sql("insert into tankstellen (name) values ('Stra\u00dfe')");
		sql("insert into verlauf (ts,tsm,kat,fahrer,car,tacho,entfernung0,entfernung,kosten,tankstelle,sprit,sprit_sub,vol0,"
				+ "vol,teilbetankung,notiz) values ('2024-01-02 10:00',0,0,1,1,1500.5,500,500,50.5,1,0,0,40.25,40.25,1,"
				+ "'a;b \"c\"\nd')");
		sql("insert into verlauf (ts,tsm,kat,fahrer,car,tacho,entfernung0,entfernung,kosten,tankstelle,sprit,sprit_sub,vol0,"
				+ "vol,teilbetankung,notiz) values ('2024-02-03 11:00',0,3,1,1,1800,0,0,120,0,0,0,0,0,0,'')");
	}

	/**
	 * Joins the rows of four tables into one string, with '/' between tables and no separator
	 * inside a row. One assertEquals then covers all four tables; verlauf rows with kat below 0
	 * are left out.
	 */
	private static String data() {
		return AppFlow.value("select (select group_concat(_id||carname||tacho_anfang||vollgetankt||sprit) from cars)||'/'||"
				+ "(select group_concat(_id||name||master_kat||kosten||wh) from posten)||'/'||(select group_concat(_id||name) "
				+ "from tankstellen)||'/'||(select group_concat(_id||ts||kat||car||tacho||entfernung0||entfernung||kosten||"
				+ "tankstelle||vol0||vol||teilbetankung||notiz) from verlauf where kat>=0)");
	}

	@Test
	public void exportedFileReadsBackIntoTheSameData() throws Exception {
		sql("update cars set spritsub=1700000000000, neuwert=9000, use_tacho=123000 where _id=1"); // sold: date, price, odometer
		String before = data();
		Verwaltung v = admin(host);
		IphoneExport export = row(v, R.string.admin_iphoneExport);
		export.findViewById(R.id.iexportStartBtn).performClick();
		// Creates an empty target file, and the picker result points the export at it.
		File exchange = file("CarCostsBackup.csv", "");
		AppFlow.result(export, Activity.RESULT_OK, new Intent().setData(doc(exchange)));
		assertEquals(host.getString(R.string.admin_export_complete), message());
		assertTrue(Files.readAllLines(exchange.toPath()).get(0).startsWith("## CarCostsBackup;"));

		// Changing the car name and deleting the payment means only the import can restore the
		// earlier state.
		sql("update cars set carname='Other'");
		sql("delete from verlauf where kat=3");
		IphoneImport imp = row(v, R.string.admin_iphoneImport);
		imp.findViewById(R.id.iimportStartBtn).performClick();
		// The import asks for confirmation before the file is chosen, so "yes" comes before the
		// picker result.
		yes();
		AppFlow.result(imp, Activity.RESULT_OK, new Intent().setData(doc(exchange)));
		assertEquals(host.getString(R.string.iimport_okMsg), message());
		assertEquals(before, data());
		// The sale fields are not part of data(), so they are checked on their own after the
		// import.
		assertEquals("1700000000000:9000.0:123000", AppFlow.value("select spritsub||':'||neuwert||':'||use_tacho from cars where _id=1"));
	}

	@Test
	public void aSharedFileNamingAnUnknownCostItemIsRefusedAndTheDataStays() throws Exception {
		String before = data();
		// The posten block is empty, so any cost item that the verlauf line refers to is unknown.
		File exchange = file("x.csv", "## CarCostsBackup;Version A1.0\n## begin cars\n1;Car;;;2024-01-01;0;0;0;0;0;0;0;0;0;0;0;;0;0\n"
				+ "## end cars\n## begin posten\n## end posten\n## begin tankstellen\n## end tankstellen\n## begin verlauf\n"
				+ "5;2024-01-02 10:00;0;0;99;1;1;0;0;0;;10;0;0;0;0;0;0;0;0;0;;\n## end verlauf\n");
		FileReceiver receiver = AppFlow.launch(FileReceiver.class, new Intent(Intent.ACTION_VIEW, doc(exchange)));
		// The receiver forwards the file to the import, which asks for confirmation.
		AppFlow.next(receiver);
		yes();
		assertEquals(host.getString(R.string.iimport_errorMsg), message());
		// After the refusal data() is unchanged, so the cars block in the file did not replace the
		// existing car either.
		assertEquals(before, data());
	}
}
