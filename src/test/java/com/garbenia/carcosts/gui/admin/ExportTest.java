/*
 * Robolectric test of the CSV export. It inserts a history row whose note contains double quotes,
 * runs the export with the second choice in both separator spinners, and writes through a picked
 * document Uri. The file's lines are then checked field by field, and reopening the screen shows
 * the separators kept.
 */
package com.garbenia.carcosts.gui.admin;

import static com.garbenia.carcosts.gui.admin.FilePicker.admin;
import static com.garbenia.carcosts.gui.admin.FilePicker.doc;
import static com.garbenia.carcosts.gui.admin.FilePicker.file;
import static com.garbenia.carcosts.gui.admin.FilePicker.message;
import static com.garbenia.carcosts.gui.admin.FilePicker.row;
import static com.garbenia.carcosts.gui.admin.FilePicker.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 17: the history exported as CSV. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void exportWritesTheHistoryWithTheChosenSeparatorsAndKeepsThem() throws Exception {
		HostActivity host = AppFlow.start();
		// A fill-up with decimal values and a note in double quotes; in the file those quotes turn
		// into single quotes.
		sql("insert into verlauf (ts,tsm,kat,fahrer,car,tacho,entfernung0,entfernung,kosten,tankstelle,sprit,sprit_sub,"
				+ "vol0,vol,teilbetankung,notiz) values ('2024-01-02 10:00',1704189600000,0,1,1,1500.5,500,500,50.5,0,0,0,"
				+ "40.25,40.25,1,'full \"tank\"')");
		Verwaltung v = admin(host);
		Export export = row(v, R.string.admin_export);
		((Spinner) export.findViewById(R.id.exportColSepSp)).setSelection(1);
		((Spinner) export.findViewById(R.id.exportDecSepSp)).setSelection(1);
		export.findViewById(R.id.exportOkBtn).performClick();
		File csv = file("export.csv", "");
		AppFlow.result(export, Activity.RESULT_OK, new Intent().setData(doc(csv)));
		assertEquals(host.getString(R.string.admin_export_complete), message());

		List<String> lines = Files.readAllLines(csv.toPath());
		// Three lines: the header, the inserted row, and a further row starting with "10".
		assertEquals(3, lines.size());
		assertEquals(16, lines.get(0).split(";").length);
		String[] fillUp = lines.get(1).split(";");
		assertEquals(16, fillUp.length);
		assertEquals("\"1\"", fillUp[0]);
		assertEquals("\"2024-01-02 10:00\"", fillUp[1]);
		assertEquals("\"1500,5\"", fillUp[5]);
		assertEquals("\"full 'tank'\"", fillUp[7]);
		// Cost 50.5 is written with two decimals as 50,50, while odometer 1500.5 keeps one.
		assertEquals("\"50,50\"", fillUp[8]);
		assertEquals("\"40,25\"", fillUp[11]);
		assertEquals("\"1\"", fillUp[12]);
		assertTrue(lines.get(2).startsWith("\"10\";"));

		Export again = row(v, R.string.admin_export);
		assertEquals(1, ((Spinner) again.findViewById(R.id.exportColSepSp)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) again.findViewById(R.id.exportDecSepSp)).getSelectedItemPosition());
	}
}
