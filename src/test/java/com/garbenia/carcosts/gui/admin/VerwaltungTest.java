/*
 * Checks the database reset on the Verwaltung admin screen. Confirming wipes the user's data and
 * restores the default rows and preferences, while declining leaves everything as it was. setUp
 * first changes what a reset should undo: it renames the car, empties the history, turns syncMode
 * on and selects car 1, so each assertion can tell reset values from the starting ones.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: resetting the database from Verwaltung. */
@RunWith(RobolectricTestRunner.class)
public class VerwaltungTest {
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		host = AppFlow.start();
		AppFlow.db().execSQL("update cars set carname='Mine'");
		AppFlow.db().execSQL("delete from verlauf");
		Helper.savePref("syncMode", "on", true);
		MyApp.selectedCarId = 1;
		// Pausing and resuming refreshes the history list, so it shows the emptied table.
		AppFlow.pauseResume(host);
	}

	private int historyRows() {
		// The list lies in the VerlaufContainerFragment child of the host's first fragment;
		// getCount is the number of rows the adapter shows.
		return ((ListView) host.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.findFragmentByTag("VerlaufContainerFragment").getView().findViewById(R.id.VerlaufList)).getCount();
	}

	private Verwaltung answerReset(int button) throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		Verwaltung admin = AppFlow.next(host);
		// clickRow must find the row with the reset label, otherwise the test fails here.
		assertTrue(ReminderEdtTest.clickRow(admin.getWindow().getDecorView(), admin.getString(R.string.admin_resetdb)));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The caller chooses the button: positive resets, negative declines.
		confirm.getButton(button).performClick();
		AppFlow.idle();
		AppFlow.db().close(); // the test's own connection still reads the file as it was before
		return admin;
	}

	@Test
	public void resetDeletesTheDataAndBringsTheDefaultsBack() throws Exception {
		assertEquals(0, historyRows());
		Verwaltung admin = answerReset(DialogInterface.BUTTON_POSITIVE);
		assertEquals(host.getString(R.string.admin_msg_resetcomplete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("1", AppFlow.value("select count(*) from cars"));
		// null means no car named Mine is left, so the single car is a new default.
		assertEquals(null, AppFlow.value("select _id from cars where carname='Mine'"));
		assertEquals(host.getString(R.string.db_welcome_title), AppFlow.value("select notiz_titel from verlauf where kat=-2"));
		// More than five posten rows shows the default items were inserted again.
		assertTrue(Integer.parseInt(AppFlow.value("select count(*) from posten")) > 5);
		assertEquals("off", Helper.getPref("syncMode", ""));
		// The reset also sets the selected car back to 0.
		assertEquals(0, MyApp.selectedCarId);
		admin.finish();
		// Returning to the host reloads the history list from the reset data.
		AppFlow.pauseResume(host);
		assertEquals(1, historyRows());                   // the welcome note is listed again
	}

	@Test
	public void answeringNoKeepsTheData() throws Exception {
		answerReset(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Mine", AppFlow.value("select carname from cars"));
		assertEquals("on", Helper.getPref("syncMode", ""));
	}
}
