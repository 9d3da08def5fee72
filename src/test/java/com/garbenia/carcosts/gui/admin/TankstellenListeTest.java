/*
 * Drives the gas station admin list through adding, renaming, hiding and deleting one station, and
 * reads the tankstellen table after each step. Editing happens in TankstelleEdt, and its result is
 * handed back to the list with AppFlow.deliver. The last step also checks that deleting a station
 * clears the reference a fill-up held to it.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: gas stations (TankstellenListe, TankstelleEdt). */
@RunWith(RobolectricTestRunner.class)
public class TankstellenListeTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void addRenameHideAndDeleteStation() throws Exception {
		TankstellenListe list = CarListTest.open(CarListTest.admin(), R.string.admin_tankstellen);
		AppFlow.menu(list, R.id.menu_list_add);
		TankstelleEdt e = AppFlow.next(list);
		// The editor also stays open, since isFinishing stays false.
		e.findViewById(R.id.tsSaveBtn).performClick(); // no name: nothing saved
		assertFalse(e.isFinishing());
		CarListTest.text(e, R.id.tsNameEdt, "Aral Nord");
		e.findViewById(R.id.tsSaveBtn).performClick();
		AppFlow.deliver(list, e);
		// A new station is stored visible (display=1), which matches the checked box read below.
		String id = AppFlow.value("select _id from tankstellen where name='Aral Nord' and display=1");
		ListView lv = list.findViewById(R.id.tsList);
		assertEquals(1, lv.getAdapter().getCount());
		// Lets the list lay out its rows, so getChildAt(0) returns a view.
		AppFlow.idle();
		CheckBox show = lv.getChildAt(0).findViewById(R.id.tsShowCb);
		assertTrue(show.isChecked());

		// Clicking a row opens the editor on that station's id, so the save below renames it
		// instead of adding one.
		shadowOf(lv).performItemClick(0);
		e = AppFlow.next(list);
		CarListTest.text(e, R.id.tsNameEdt, "Aral Sued");
		e.findViewById(R.id.tsSaveBtn).performClick();
		AppFlow.deliver(list, e);
		assertEquals("Aral Sued", AppFlow.value("select name from tankstellen where _id=?", id));

		show.performClick(); // hide
		assertEquals("0", AppFlow.value("select display from tankstellen where _id=?", id));

		// A fill-up that points at the station shows what deleting does to entries using it.
		CarListTest.fillUp(1, System.currentTimeMillis(), 1000, 1, 40);
		AppFlow.db().execSQL("update verlauf set tankstelle=? where kat=0", new Object[] {id});
		lv.getChildAt(0).showContextMenu();
		AppFlow.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Delete
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertEquals("0", AppFlow.value("select count(*) from tankstellen"));
		// Deleting sets the fill-up's station to 0 instead of keeping the removed id.
		assertEquals("0", AppFlow.value("select tankstelle from verlauf where kat=0"));
		assertEquals(0, lv.getAdapter().getCount());
	}
}
