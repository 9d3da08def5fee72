/*
 * Robolectric test of car groups reached from the admin car list. It adds two cars with one
 * fill-up each and creates a group "Familie" of the first two. It then checks that the history
 * filter and the statistics selection offer the group, edits it down to one car, and deletes it.
 * The groups ListView lv is read once and checked again after each return, while the group editor
 * is opened anew by tapping row 0.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.verlauf.VerlaufAuswahl;
import com.garbenia.carcosts.gui.verlauf.VerlaufFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 10: car groups (CarGroupsList, CarGroupEdt), used as a selection in the history filter. */
@RunWith(RobolectricTestRunner.class)
public class CarGroupsListTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void addGroupFilterHistoryEditAndDelete() throws Exception {
		HostActivity host = AppFlow.start();
		android.database.sqlite.SQLiteDatabase db = AppFlow.db();
		// Adds "Zweit" and "Dritt" next to the car already present, which the members check later
		// shows as "My car".
		for (String name : new String[] {"Zweit", "Dritt"})
			db.execSQL("insert into cars (carname,kaufdatum,kaufdatum_ms,tacho_anfang,vollgetankt,kaufpreis,sprit,spritsub) values (?,'2020-01-01',0,0,0,0,1,0)", new Object[] {name});
		long now = System.currentTimeMillis();
		// One fill-up per car, each an hour further back, so each car has a history entry the
		// filter can include or drop.
		for (int car = 1; car <= 3; car++)
			CarListTest.fillUp(car, now - car * CarListTest.HOUR, 1000, 1, 40);
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		CarList cars = CarListTest.open(AppFlow.next(host), R.string.admin_cars);
		cars.findViewById(R.id.carListGroupsBtn).performClick();
		CarGroupsList groups = AppFlow.next(cars);

		AppFlow.menu(groups, R.id.menu_list_add);
		CarGroupEdt e = AppFlow.next(groups);
		// Saving an empty editor fails first on the missing title. With a title but no car ticked
		// it then fails on the selection, and the editor stays open.
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals(e.getString(R.string.cars_groups_err_grouptitle), ShadowToast.getTextOfLatestToast());
		CarListTest.text(e, R.id.CarGroupNameEdt, "Familie");
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals(e.getString(R.string.cars_groups_err_noselection), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		// Ticks the first two checkboxes, which the members assertion shows are My car and Zweit.
		box(e, 0).setChecked(true);
		box(e, 1).setChecked(true);
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertTrue(e.isFinishing());
		AppFlow.pauseResume(groups);
		ListView lv = groups.findViewById(R.id.carGroupsLv);
		assertEquals(3, lv.getAdapter().getCount()); // the group, then current and sold cars
		assertEquals("Familie", item(lv, 0).get("title"));
		assertEquals("My car, Zweit", item(lv, 0).get("members"));

		// back on the history: its filter offers the group and lists the entries of its cars (and the note for all cars)
		AppFlow.pauseResume(host);
		VerlaufFragment verlauf = (VerlaufFragment) host.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag("VerlaufContainerFragment");
		verlauf.getView().findViewById(R.id.verlaufSelectBtn).performClick();
		VerlaufAuswahl a = AppFlow.next(host);
		((Spinner) a.findViewById(R.id.datenCarSp)).setSelection(offered(a));
		AppFlow.idle();
		a.findViewById(R.id.datenOkBtn).performClick();
		AppFlow.deliver(host, a);
		AppFlow.pauseResume(host);
		// Two fill-ups plus the note make 3; Dritt's fill-up is left out.
		assertEquals(3, ((ListView) verlauf.getView().findViewById(R.id.VerlaufList)).getCount());

		// the statistics' selection offers it too
		host.getActionBar().setSelectedNavigationItem(1);
		// Switches to the second navigation tab and lets the main looper run for up to a second
		// before searching the fragments for the statistics one.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments())
			if (f instanceof com.garbenia.carcosts.gui.statistik.StatistikFragment) f.getView().findViewById(R.id.statAuswahlTv).performClick();
		// offered throws if "Familie" is missing, so its return value is not needed here.
		offered(AppFlow.next(host));

		shadowOf(lv).performItemClick(0);
		e = AppFlow.next(groups);
		assertEquals("Familie", ((android.widget.EditText) e.findViewById(R.id.CarGroupNameEdt)).getText().toString());
		// Reopening the group shows its title and only the first two boxes ticked.
		assertTrue(box(e, 0).isChecked() && box(e, 1).isChecked() && !box(e, 2).isChecked());
		// Unticking Zweit leaves only car 1, stored in members as "1".
		box(e, 1).setChecked(false);
		AppFlow.menu(e, R.id.menu_verlauf_edit_save);
		assertEquals("1", AppFlow.value("select members from car_groups where title='Familie'"));

		shadowOf(lv).performItemClick(0);
		e = AppFlow.next(groups);
		AppFlow.menu(e, R.id.menu_verlauf_edit_delete);
		AppFlow.pauseResume(groups);
		// Deleting empties car_groups, and the list drops from 3 rows to the 2 that follow the
		// group.
		assertEquals("0", AppFlow.value("select count(*) from car_groups"));
		assertEquals(2, lv.getAdapter().getCount());
	}

	/**
	 * Index of "Familie" in the car spinner of a selection screen; throws if it is not offered.
	 */
	private static int offered(android.app.Activity a) {
		Spinner sp = a.findViewById(R.id.datenCarSp);
		for (int i = 0; i < sp.getCount(); i++)
			if ("Familie".equals(sp.getItemAtPosition(i))) return i;
		throw new AssertionError("group not offered");
	}

	/**
	 * The editor holds its checkboxes inside carGroupCbLl in car order; i is the child index.
	 */
	private static CheckBox box(CarGroupEdt e, int i) {
		return (CheckBox) ((LinearLayout) e.findViewById(R.id.carGroupCbLl)).getChildAt(i);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, ?> item(ListView lv, int pos) {
		return (Map<String, ?>) lv.getAdapter().getItem(pos);
	}
}
