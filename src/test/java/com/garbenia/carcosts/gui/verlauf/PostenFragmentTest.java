/*
 * Runs the history editor in the landscape two-pane layout, where the editor shares the host's
 * window, so its views are found on host. It saves an income with a category picked from
 * SelectPosten, a repair with an odometer reading and a note for all cars, and checks each through
 * joined verlauf and posten rows.
 */
package com.garbenia.carcosts.gui.verlauf;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 4: a cost, a repair and a note from the history menu, in the two-pane layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PostenFragmentTest {
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Started after the executor override, so tasks run during start finish at once.
		host = AppFlow.start();
	}

	@Test
	public void costRepairAndNoteSaved() throws Exception {
		// an income, its category picked from the list
		AppFlow.menu(host, R.id.menu_verlauf_add_zahlung);
		host.findViewById(R.id.PostenEdtKatBtn).performClick();
		SelectPosten s = AppFlow.next(host);
		String erstattung = host.getString(R.string.db_erstattung);
		ListView lv = s.findViewById(R.id.selPostenLv);
		// Each row is built from the adapter and searched for the refund text; the matching row's
		// layout takes the click.
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (TankenTest.find(row, android.widget.TextView.class, erstattung) != null)
				row.findViewById(R.id.selPostenLl).performClick();
		}
		AppFlow.deliver(host, s);
		assertEquals(erstattung, ((android.widget.Button) host.findViewById(R.id.PostenEdtKatBtn)).getText().toString());
		((EditText) host.findViewById(R.id.PostenEdtKosten)).setText("50");
		AppFlow.menu(host, R.id.menu_verlauf_edit_save);
		// Worked: master_kat 8 with kosten -50.0 shows that the 50 typed as an income is stored
		// with a minus sign, on car 1.
		assertEquals("8|-50.0|1", AppFlow.value("select p.master_kat||'|'||v.kosten||'|'||v.car from verlauf v join posten p on p._id=v.kat"));

		// a repair takes the odometer
		AppFlow.menu(host, R.id.menu_verlauf_add_reparatur);
		// Only the repair form shows the odometer row.
		assertEquals(View.VISIBLE, host.findViewById(R.id.PostenEdtTachoRow).getVisibility());
		((EditText) host.findViewById(R.id.PostenEdtTacho)).setText("1234");
		((EditText) host.findViewById(R.id.PostenEdtKosten)).setText("300");
		AppFlow.menu(host, R.id.menu_verlauf_edit_save);
		assertEquals("1234.0|300.0", AppFlow.value("select v.tacho||'|'||v.kosten from verlauf v join posten p on p._id=v.kat where p.master_kat=4"));

		// a note for all cars
		AppFlow.menu(host, R.id.menu_verlauf_add_notiz);
		Spinner cars = host.findViewById(R.id.PostenEdtCarSp);
		// Position 0 of the car spinner means all cars, and such a note is stored with car 0.
		assertEquals(host.getString(R.string.carspinner_all), cars.getItemAtPosition(0));
		cars.setSelection(0);
		AppFlow.idle();
		((EditText) host.findViewById(R.id.notizEdtTitel)).setText("Reifen");
		((EditText) host.findViewById(R.id.PostenEdtNotiz)).setText("Winterreifen im Keller");
		AppFlow.menu(host, R.id.menu_verlauf_edit_save);
		assertEquals("0|Winterreifen im Keller", AppFlow.value("select car||'|'||notiz from verlauf where notiz_titel='Reifen' and kat=-2"));
		// Four rows: the three saved here and the welcome note of the first start.
		assertEquals(4, ((ListView) host.findViewById(R.id.VerlaufList)).getCount());
	}
}
