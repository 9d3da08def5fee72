/*
 * Tests the CSV import of fill-ups and payments. The file is picked through a document-picker
 * result, separators and the header flag are set, the test continues to the column-mapping screen
 * and starts the import. It then reads the stored rows from verlauf. pick and map carry out these
 * steps in order, and fillUps turns all fill-ups into one comparable string. The last test sends
 * files to FileReceiver and checks which import screen each one reaches.
 */
package com.garbenia.carcosts.gui.admin;

import static com.garbenia.carcosts.gui.admin.FilePicker.admin;
import static com.garbenia.carcosts.gui.admin.FilePicker.doc;
import static com.garbenia.carcosts.gui.admin.FilePicker.file;
import static com.garbenia.carcosts.gui.admin.FilePicker.message;
import static com.garbenia.carcosts.gui.admin.FilePicker.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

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

/** Job 18: CSV import of fill-ups and payments, and files shared from other apps. */
@RunWith(RobolectricTestRunner.class)
public class ImportCsvTest {
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		// Makes AsyncTask work run inline on the calling thread, so the import has finished when
		// the menu call returns and the assertions can follow at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = AppFlow.start();
	}

	private ImportCsv pick(File csv) throws Exception {
		ImportCsv first = row(admin(host), R.string.admin_import);
		first.findViewById(R.id.importSelectFileBtn).performClick();
		// Answers the file chooser with a document Uri for the temporary file.
		AppFlow.result(first, Activity.RESULT_OK, new Intent().setData(doc(csv)));
		return first;
	}

	/** Continues to the column screen and gives column i the field at position fields[i]. */
	private <T extends Activity> T map(ImportCsv first, int... fields) throws Exception {
		AppFlow.menu(first, R.id.menu_import_continue);
		T mapping = AppFlow.next(first);
		// Spinner ids equal the column index, so map(first, 1, 2, 3, 4) sets spinner 0 to position
		// 1 and so on up to spinner 3 at position 4.
		for (int i = 0; i < fields.length; i++) ((Spinner) mapping.findViewById(i)).setSelection(fields[i]);
		AppFlow.menu(mapping, R.id.menu_import_start);
		return mapping;
	}

	private static String fillUps() {
		// Joins the fields of each fill-up (kat=0) with '|' and the rows with spaces, ordered by
		// tsm. With no rows, group_concat gives null.
		return AppFlow.value("select group_concat(ts||'|'||tacho||'|'||vol||'|'||kosten||'|'||entfernung0||'|'||entfernung, ' ') "
				+ "from (select * from verlauf where kat=0 order by tsm)");
	}

	@Test
	public void fillUpsAreImportedWithTheirDistancesAndAnUnreadableLineIsReported() throws Exception {
		// Has a header line and four data lines in mixed date and number formats. The third data
		// line, "soon", is not a date.
		ImportCsv first = pick(file("fuel.csv", "date;odometer;litres;cost\n2024-01-01 10:00;1500;40;60\n"
				+ "15.01.2024;2000;30,5;45,75\nsoon;2500;30;40\n2024-02-01;3000;1.050,5;75\n"));
		((Spinner) first.findViewById(R.id.importColSepSp)).setSelection(1);
		((Spinner) first.findViewById(R.id.importDecSepSp)).setSelection(1);
		map(first, 1, 2, 3, 4);

		// The one unreadable line marks the import as incomplete, but the other lines are still
		// stored.
		assertTrue(message().startsWith(host.getString(R.string.import_incomplete)));
		// Records are counted from the first line after the header, so the "soon" line is record
		// 3.
		assertTrue(message().contains(host.getString(R.string.import_datensatz) + " 3: " + host.getString(R.string.import_err_datum)));
		// 15.01.2024 becomes 2024-01-15 00:00:00, "30,5" becomes 30.5 and "1.050,5" becomes
		// 1050.5. The first fill-up gets entfernung0 1500 and entfernung 0. The last gets 1000
		// (3000 − 2000) because the 2500 line was never stored.
		assertEquals("2024-01-01 10:00:00|1500.0|40.0|60.0|1500.0|0.0 2024-01-15 00:00:00|2000.0|30.5|45.75|500.0|500.0 "
				+ "2024-02-01 00:00:00|3000.0|1050.5|75.0|1000.0|1000.0", fillUps());
		// No copy named fuel.csv may remain in the app's files directory after the import.
		assertFalse(new File(host.getFilesDir(), "fuel.csv").exists());
	}

	@Test
	public void aMappingWithoutDateIsRefusedAndNothingIsImported() throws Exception {
		ImportCsv first = pick(file("fuel.csv", "odometer,litres,cost\n1500,40,60\n"));
		// Position 1, which the first test gives to the date column, is not used here, so no
		// column is mapped to the date.
		Activity mapping = map(first, 2, 3, 4);
		assertEquals(host.getString(R.string.import_msg_datum) + "\n", message());
		// The mapping screen stays open so the mapping can be corrected.
		assertFalse(mapping.isFinishing());
		// No row was stored, so the group_concat in fillUps yields null.
		assertEquals(null, fillUps());
	}

	@Test
	public void paymentsAreImportedIntoTheChosenCostItem() throws Exception {
		// The file has no header line, and the quoted last field contains the column separator.
		ImportCsv first = pick(file("pay.csv", "2024-03-01,12.5,1000,\"oil, filter\"\n"));
		((CheckBox) first.findViewById(R.id.importHeaderCb)).setChecked(false);
		Spinner items = first.findViewById(R.id.importPostenSp);
		items.setSelection(2);
		// Looks up the id of the chosen cost item; the payment's kat is compared with it.
		String item = AppFlow.value("select _id from posten where name=?", (String) items.getSelectedItem());
		// For payments, map returns the ImportCsvZahlungen screen, typed through the generic
		// return.
		ImportCsvZahlungen payments = map(first, 1, 2, 3, 4);

		assertEquals(host.getString(R.string.import_complete) + "\n", message());
		// The payment is stored with kat set to the cost item's id, and "oil, filter" is kept
		// whole despite its comma.
		assertEquals("2024-03-01 00:00:00|" + item + "|1000.0|12.5|oil, filter", AppFlow.value(
				"select group_concat(ts||'|'||kat||'|'||tacho||'|'||kosten||'|'||notiz) from verlauf where kat>0"));
		assertFalse(new File(payments.getFilesDir(), "pay.csv").exists());
	}

	@Test
	public void sharedFilesGoToTheImportTheirFirstLineNames() throws Exception {
		File exchange = file("backup.csv", "## CarCostsBackup;Version A1.0;;\n");
		FileReceiver receiver = AppFlow.launch(FileReceiver.class, new Intent(Intent.ACTION_VIEW, doc(exchange)));
		// A file whose first line names CarCostsBackup goes to IphoneImport and is saved as
		// CarCostsBackup.csv in the files directory.
		assertEquals(IphoneImport.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new File(host.getFilesDir(), "CarCostsBackup.csv").exists());

		// A plain CSV goes to ImportCsv, and the receiver finishes after handing it over.
		receiver = AppFlow.launch(FileReceiver.class, new Intent(Intent.ACTION_VIEW, doc(file("fuel.csv", "2024-01-01,1500,40,60\n"))));
		ImportCsv first = AppFlow.next(receiver);
		assertTrue(receiver.isFinishing());
		AppFlow.menu(first, R.id.menu_import_continue);
		ImportCsv2 mapping = AppFlow.next(first);
		// The file has four columns, so the mapping screen has a spinner with id 3.
		assertTrue(mapping.findViewById(3) instanceof Spinner);
	}
}
