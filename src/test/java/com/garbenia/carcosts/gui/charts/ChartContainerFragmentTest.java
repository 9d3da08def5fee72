/*
 * In landscape the chart list and the chart share one screen: picking a list entry puts a
 * ChartDisplayFragment into the container's child pane instead of starting an activity. The test
 * drives that pane through a period chosen in DatenAuswahl, the menu's next and previous chart
 * commands, and ChartPrefs saved for all charts. It ends with the back key, which must only swap
 * the pane back to a placeholder. Results from the started screens go to the host and reach the
 * pane through the container.
 */
package com.garbenia.carcosts.gui.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.DatenAuswahl;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.common.PlaceholderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8 in landscape: the chart opens in the pane beside the list; results reach it through the container. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChartContainerFragmentTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	@Test
	public void paneTakesPeriodSwitchesChartsAndSavesSettingsForAll() throws Exception {
		// Together with openCharts' three fill-ups this gives four odometer points.
		ChartDisplayFragmentTest.tanken(AppFlow.db(), 9, 500, 0, 40, 60); // before the last six months
		ChartContainerFragment charts = ChartDisplayFragmentTest.openCharts();
		HostActivity host = (HostActivity) charts.getActivity();
		ListView list = charts.getView().findViewById(R.id.chartListView);
		list.performItemClick(null, 6, 6); // odometer
		AppFlow.idle();
		// No activity was started, so the chart opened in the pane.
		assertNull(shadowOf(host).peekNextStartedActivity());
		ChartDisplayFragment pane = (ChartDisplayFragment) charts.getChildFragmentManager().findFragmentByTag("ChartDisplayFragment");
		ChartView cv = ChartDisplayFragmentTest.draw((ChartView) pane.getView().findViewById(R.id.chartView));
		// 500 comes from the row nine months back; 1000, 1500 and 2100 come from openCharts.
		assertArrayEquals(new double[] {500, 1000, 1500, 2100}, cv.yDaten[0], 0);

		pane.getView().findViewById(R.id.chartAuswahlTv).performClick();
		DatenAuswahl pick = AppFlow.next(host);
		((Spinner) pick.findViewById(R.id.datenZeitraumSp)).setSelection(3); // last 6 months
		AppFlow.idle();
		pick.findViewById(R.id.datenOkBtn).performClick();
		AppFlow.deliver(host, pick);
		ChartDisplayFragmentTest.draw(cv);
		// With the six-month period, the row from nine months back drops out.
		assertArrayEquals(new double[] {1000, 1500, 2100}, cv.yDaten[0], 0);

		ChartSelectAdapter adapter = (ChartSelectAdapter) list.getAdapter();
		AppFlow.menu(host, R.id.menu_chart_next);
		// Next moves from position 6 to 7, and the adapter's highlight follows.
		assertEquals("spritpreisLinien", ChartDisplayFragment.datenTyp);
		assertEquals(7, adapter.getSelectedItemPosition());
		list.performItemClick(null, 0, 0);
		AppFlow.idle();
		// Picking an entry replaces the pane's fragment, so it is looked up again.
		pane = (ChartDisplayFragment) charts.getChildFragmentManager().findFragmentByTag("ChartDisplayFragment");
		AppFlow.menu(host, R.id.menu_chart_prev); // wraps to the last chart
		assertEquals("monthlyDistanceLine", ChartDisplayFragment.datenTyp);
		// Wrapping back from position 0 lands on 10, the last entry.
		assertEquals(10, adapter.getSelectedItemPosition());

		AppFlow.menu(host, R.id.menu_chart_settings);
		ChartPrefs prefs = AppFlow.next(host);
		// Chooses scale level 1.
		prefs.findViewById(R.id.cpScale1Ib).performClick();
		((Spinner) prefs.findViewById(R.id.cpSaveSp)).setSelection(2); // all charts
		prefs.findViewById(R.id.cpOkBtn).performClick();
		AppFlow.deliver(host, prefs);
		for (String chart : MyApp.charts)
			assertEquals(chart, chart.equals("kostenKuchen") ? -1 : 1, MyApp.getPrefs().getInt(chart + "_yScaleLevel", -1));

		host.onBackPressed(); // closes the chart, not the app
		AppFlow.idle();
		assertFalse(host.isFinishing());
		// The flag is cleared and the pane shows the placeholder again.
		assertFalse(MyApp.chartDisplayFrag);
		assertTrue(charts.getChildFragmentManager().findFragmentById(R.id.chartDisplayFragContainer) instanceof PlaceholderFragment);
	}
}
