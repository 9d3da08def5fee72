/*
 * Checks what a launch of the host activity does on a fresh database compared with a later launch.
 * The first test starts with no intent and checks the database file, the default rows (one car,
 * more than five posten, a welcome note with kat -2), the about screen as the next started
 * activity and an action bar with three tabs. The second test starts once, resets AppFlow and
 * launches again, expecting nothing to be started.
 */
package com.garbenia.carcosts.gui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void firstStartCreatesDefaultsOpensAboutAndShowsThreeTabs() {
		// A null intent stands for a plain launch from the launcher.
		HostActivity host = AppFlow.launch(HostActivity.class, null);

		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(Datenbank.NAME).exists());
		assertEquals("1", AppFlow.value("select count(*) from cars"));
		assertTrue(Integer.parseInt(AppFlow.value("select count(*) from posten")) > 5);
		assertEquals(host.getString(R.string.db_welcome_title), AppFlow.value("select notiz_titel from verlauf where kat=-2"));
		assertEquals(About.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		ActionBar bar = host.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(3, bar.getTabCount());
	}

	@Test
	public void laterStartOpensNoAbout() throws Exception {
		// The reset between the two launches must leave whatever records the first start in place,
		// or the about screen would open again and the null check would fail.
		AppFlow.start().finish();
		AppFlow.reset();
		HostActivity host = AppFlow.launch(HostActivity.class, null);
		assertEquals(null, shadowOf(host).getNextStartedActivity());
	}
}
