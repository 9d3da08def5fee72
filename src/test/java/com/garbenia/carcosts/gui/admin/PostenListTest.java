/*
 * Tests cost items from creation to deletion. PostenNeu creates items with monthly, yearly,
 * quarterly and weekly repeats. The payments booked into verlauf are then counted and dated
 * against today's date, so the expected numbers are computed from Calendar at run time.
 * PostenChange with its sub-screens PostenChange2, PostenChangeWh and PostenDelete changes the
 * amount and the repeat and deletes. Each sub-screen's result is handed back to PostenChange with
 * AppFlow.deliver. The helpers select, startDate, change, amount, delete and yes bundle these
 * clicks, and each one calls AppFlow.idle afterwards.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Job 11: cost items (PostenList, PostenNeu, PostenChange, PostenChange2, PostenChangeWh, PostenDelete). */
@RunWith(RobolectricTestRunner.class)
public class PostenListTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void addMonthlyBackdatedChangeAmountAndRepeatThenDelete() throws Exception {
		Verwaltung v = CarListTest.admin();
		PostenList list = CarListTest.open(v, R.string.admin_posten);
		AppFlow.menu(list, R.id.menu_list_add);
		PostenNeu n = AppFlow.next(list);
		// Saving an empty form first reports the missing name.
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		assertEquals(n.getString(R.string.posten_msg_name), CarListTest.message());
		CarListTest.text(n, R.id.PostenNeuName, "Abo X");
		select(n, R.id.PostenWhSp, 2); // monthly
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		// Once the name is set, the missing amount is reported next.
		assertEquals(n.getString(R.string.posten_msg_betrag), CarListTest.message());
		CarListTest.text(n, R.id.PostenNeuPreis, "199");
		select(n, R.id.PostenMonthlyTagSp, 14); // day 15
		// Starts the payments on the 1st of the month three months ago.
		Calendar start = startDate(n, -3);
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		assertTrue(n.isFinishing());
		String id = AppFlow.value("select _id from posten where name='Abo X' and wh='monthly' and monat_tag=15 and kosten=199");
		// There is one payment on the 15th of each of the three past months, plus one this month
		// if today is on or after the 15th. For example, on the 20th the count is 4 and on the
		// 10th it is 3.
		int booked = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 15 ? 4 : 3;
		// The earliest payment is the 15th of the start month, for example "2024-03-15 00:00".
		assertEquals(booked + ":199.0:" + String.format("%tY-%<tm-15 00:00", start),
				AppFlow.value("select count(*)||':'||max(kosten)||':'||min(ts) from verlauf where kat=? and kosten=199", id));

		// day 31 from 13 months back: the last day of each shorter month, and the 31st again after it
		AppFlow.menu(list, R.id.menu_list_add);
		n = AppFlow.next(list);
		CarListTest.text(n, R.id.PostenNeuName, "Abo Y");
		select(n, R.id.PostenWhSp, 2); // monthly
		CarListTest.text(n, R.id.PostenNeuPreis, "5");
		// Spinner positions are the day minus one.
		select(n, R.id.PostenMonthlyTagSp, 30); // day 31
		startDate(n, -13);
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		Calendar today = Calendar.getInstance();
		// If today is the last day of the month, this month's payment is already due, which adds
		// one to the 13.
		int lastDay = today.get(Calendar.DAY_OF_MONTH) == today.getActualMaximum(Calendar.DAY_OF_MONTH) ? 1 : 0;
		// The sum counts the payments whose next day is not the 1st of a month. 0 means each
		// payment fell on the last day of its month; for example, 02-28 plus one day gives 03-01.
		assertEquals((13 + lastDay) + ":0", AppFlow.value("select count(*)||':'||sum(strftime('%d', substr(v.ts, 1, 10), '+1 day') != '01')"
				+ " from verlauf v join posten p on v.kat=p._id where p.name='Abo Y'"));

		PostenChange c = change(CarListTest.open(v, R.string.admin_posten), id);
		assertEquals("199.0", ((Button) c.findViewById(R.id.postenChBetragBtn)).getText().toString());
		// Mode 0 changes only the item's amount, so the booked payments keep 199.
		amount(c, 0, "210"); // from now on
		assertEquals("210.0", ((Button) c.findViewById(R.id.postenChBetragBtn)).getText().toString());
		assertEquals("1", AppFlow.value("select count(*) from posten where _id=? and kosten=210", id));
		// Mode 1 rewrites the booked payments, so all of them now carry 205.
		amount(c, 1, "205"); // the payments of the period (preset: all of them)
		assertEquals(booked + "", AppFlow.value("select count(*) from verlauf where kat=? and kosten=205", id));

		c.findViewById(R.id.postenChWhBtn).performClick();
		PostenChangeWh w = AppFlow.next(c);
		// Positions map to stored values plus one: month position 4 is stored as 5 and day
		// position 9 as 10.
		select(w, R.id.postenChWhTypSp, 7); // yearly
		select(w, R.id.postenChWhYearlyMonatSp, 4);
		select(w, R.id.postenChWhYearlyTagSp, 9);
		w.findViewById(R.id.postenChWhSaveBtn).performClick();
		// Hands the result of PostenChangeWh back to PostenChange so that it reloads the item.
		AppFlow.deliver(c, w);
		assertEquals("yearly:5:10", AppFlow.value("select wh||':'||jahr_monat||':'||jahr_tag from posten where _id=? and kosten=210", id));
		assertTrue(((TextView) c.findViewById(R.id.postenChWhTv)).getText().toString().startsWith(
				c.getResources().getStringArray(R.array.wh_anzeige)[7] + " / " + c.getResources().getStringArray(R.array.wh_monat_anzeige)[4] + " 10"));

		delete(c, 1); // payments in the period
		assertEquals("0", AppFlow.value("select count(*) from verlauf where kat=?", id));
		// Deleting only the payments keeps the change screen open.
		assertFalse(c.isFinishing());
		delete(c, 0); // the item and all payments
		assertEquals("0", AppFlow.value("select count(*) from posten where _id=?", id));
		assertTrue(c.isFinishing());
	}

	/** Income is booked negated; a repeat added to an item without one; an item without repeat is deleted directly. */
	@Test
	public void incomeNegatedRepeatAddedAndPlainItemDeleted() throws Exception {
		Verwaltung v = CarListTest.admin();
		PostenList list = CarListTest.open(v, R.string.admin_posten);
		AppFlow.menu(list, R.id.menu_list_add);
		PostenNeu n = AppFlow.next(list);
		CarListTest.text(n, R.id.PostenNeuName, "Miete Garage");
		// Income is stored with master_kat 8, and its payments are stored as negative amounts.
		select(n, R.id.postenKatSp, 7); // income
		select(n, R.id.PostenWhSp, 7); // yearly
		CarListTest.text(n, R.id.PostenNeuPreis, "100");
		// A yearly payment on day 2 of the start month, counted from 25 months ago, falls 25, 13
		// and 1 months back: 3 payments, each of -100.
		Calendar start = startDate(n, -25);
		select(n, R.id.PostenYearlyMonatSp, start.get(Calendar.MONTH));
		select(n, R.id.PostenYearlyTagSp, 1); // day 2
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		assertEquals("3:-100.0", AppFlow.value("select count(*)||':'||max(v.kosten) from verlauf v join posten p on v.kat=p._id where p.name='Miete Garage' and p.master_kat=8"));

		// quarterly in November from January 1st of last year: every payment of its cycle since then
		AppFlow.menu(list, R.id.menu_list_add);
		n = AppFlow.next(list);
		CarListTest.text(n, R.id.PostenNeuName, "Steuer");
		select(n, R.id.PostenWhSp, 4); // quarterly
		CarListTest.text(n, R.id.PostenNeuPreis, "30");
		// Goes back 12 months plus the current month index to January of last year. In March
		// (index 2), for example, that is 14 months back.
		start = startDate(n, -12 - Calendar.getInstance().get(Calendar.MONTH));
		// Month position 10 is November and day position 0 is the 1st, so the cycle is February,
		// May, August and November.
		select(n, R.id.PostenYearlyMonatSp, 10);
		select(n, R.id.PostenYearlyTagSp, 0);
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		// Payments on the 1st in months 1, 4, 7 and 10 up to the current month. In June (index 5),
		// for example, (5 + 2) / 3 = 2, for February and May. Last year adds four, and the
		// earliest payment is February 1st of that year.
		int thisYear = (Calendar.getInstance().get(Calendar.MONTH) + 2) / 3; // February, May, August, November so far
		assertEquals((4 + thisYear) + ":" + start.get(Calendar.YEAR) + "-02-01 00:00",
				AppFlow.value("select count(*)||':'||min(ts) from verlauf v join posten p on v.kat=p._id where p.name='Steuer'"));

		// Takes two items that have no repeat. The first gets a repeat added and the second is
		// deleted.
		String[] plain = AppFlow.value("select group_concat(_id) from (select _id from posten where wh='none' limit 2)").split(",");
		list = CarListTest.open(v, R.string.admin_posten);
		PostenChange c = change(list, plain[0]);
		c.findViewById(R.id.postenChAddWhBtn).performClick();
		n = AppFlow.next(c);
		select(n, R.id.PostenWhSp, 1); // weekly
		CarListTest.text(n, R.id.PostenNeuPreis, "12");
		AppFlow.menu(n, R.id.menu_verlauf_edit_save);
		AppFlow.deliver(c, n);
		assertEquals("weekly", AppFlow.value("select wh from posten where _id=? and kosten=12", plain[0]));
		// After a repeat is added, the screen shows its repeat section.
		assertEquals(android.view.View.VISIBLE, c.findViewById(R.id.postenChWhLayout).getVisibility());

		c = change(list, plain[1]);
		// An item without a repeat is deleted after a single confirmation, without PostenDelete.
		AppFlow.menu(c, R.id.menu_verlauf_edit_delete);
		yes();
		assertTrue(c.isFinishing());
		assertEquals("0", AppFlow.value("select count(*) from posten where _id=?", plain[1]));
	}

	private static void select(Activity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		AppFlow.idle();
	}

	/** Picks the 1st of the month {@code months} from now in the start date dialog. */
	private static Calendar startDate(PostenNeu n, int months) {
		// Only the year and month of the returned Calendar are used; it keeps today's day, while
		// the dialog gets day 1.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, months);
		n.findViewById(R.id.PostenStartDateBtn).performClick();
		AppFlow.idle();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		return c;
	}

	private static PostenChange change(PostenList list, String id) throws Exception {
		ListView lv = list.findViewById(R.id.postenList);
		// Clicks the list row whose id matches, found through CarListTest.position.
		shadowOf(lv).performItemClick(CarListTest.position(lv, id));
		return AppFlow.next(list);
	}

	private static void amount(PostenChange c, int mode, String betrag) throws Exception {
		c.findViewById(R.id.postenChBetragBtn).performClick();
		PostenChange2 p = AppFlow.next(c);
		select(p, R.id.postenCh2UpdateSp, mode);
		CarListTest.text(p, R.id.postenCh2BetragEdt, betrag);
		p.findViewById(R.id.postenCh2SaveBtn).performClick();
		AppFlow.deliver(c, p);
	}

	private static void delete(PostenChange c, int mode) throws Exception {
		AppFlow.menu(c, R.id.menu_verlauf_edit_delete);
		PostenDelete d = AppFlow.next(c);
		select(d, R.id.postenDelSp, mode);
		d.findViewById(R.id.postenDelSaveBtn).performClick();
		// Saving in PostenDelete opens a confirmation first; yes() answers it, and the result then
		// goes back to PostenChange.
		AppFlow.idle();
		yes();
		AppFlow.deliver(c, d);
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}
}
