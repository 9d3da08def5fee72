/*
 * In portrait each entry of the chart list starts ChartDisplayContainerActivity; the test checks
 * the first series each chart computes from three seeded fill-ups, then the scale settings kept
 * per chart. tanken and openCharts are shared with the landscape test. tanken writes one fill-up
 * row through StatistikFragmentTest.row, and openCharts starts the app, seeds the rows, sets the
 * tank capacity and switches to the chart tab. draw renders a view onto an off-screen bitmap
 * before its computed arrays are read.
 */
package com.garbenia.carcosts.gui.charts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.statistik.StatistikFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Job 8 in portrait: each chart of the list opens in ChartDisplayContainerActivity and draws the data. */
@RunWith(RobolectricTestRunner.class)
public class ChartDisplayFragmentTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	/** A full fill-up of car 1, petrol, on the first day of the month {@code monthsAgo} months back. */
	static void tanken(SQLiteDatabase db, int monthsAgo, double tacho, double entf, double vol, double kosten) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -monthsAgo);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 12);
		// Car 1 and category 0, with odometer, distance, volume and cost passed through unchanged.
		StatistikFragmentTest.row(db, 1, 0, c.getTimeInMillis(), tacho, entf, vol, kosten);
	}

	/** Starts the app with three fill-ups and opens tab 2. */
	static ChartContainerFragment openCharts() {
		HostActivity host = AppFlow.start();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SQLiteDatabase db = AppFlow.db();
		// Costs of 60, 45 and 52.5 for 40, 30 and 35 litres give a price of 1.5 per litre each
		// time; the first row has distance 0.
		tanken(db, 3, 1000, 0, 40, 60);
		tanken(db, 2, 1500, 500, 30, 45);
		tanken(db, 1, 2100, 600, 35, 52.5);
		// Tank capacity 50 feeds the range series: 50 * 500 / 30 = 833.33 and 50 * 600 / 35 =
		// 857.14.
		db.execSQL("update cars set tankinhalt=50");
		// Tab 2 is the chart page.
		host.getActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments())
			if (f instanceof ChartContainerFragment) return (ChartContainerFragment) f;
		throw new AssertionError("no chart page");
	}

	static ChartView draw(ChartView cv) {
		// A fixed 480 x 640 canvas is enough to run the drawing code.
		cv.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
		return cv;
	}

	@Test
	public void everyChartDrawsItsSeriesAndKeepsItsOwnScale() throws Exception {
		ChartContainerFragment charts = openCharts();
		HostActivity host = (HostActivity) charts.getActivity();
		ListView list = charts.getView().findViewById(R.id.chartListView);
		// Worked values: consumption 500/30 and 600/35, skipping the first row with distance 0;
		// cost per distance 45/500 = 0.09 and 52.5/600 = 0.0875; total cost 157.5 over 2100 - 1000
		// = 1100. The entry for the pie chart is null.
		double[][] first = {{500 / 30.0, 600 / 35.0}, {833.33, 857.14}, {60, 45, 52.5}, {60, 52.5, 52.5},
				{60, 45, 52.5}, null, {1000, 1500, 2100}, {1.5, 1.5, 1.5}, {0.09, 0.0875}, {157.5 / 1100}, {0, 500, 600}};
		assertEquals(MyApp.charts.length, list.getCount());
		ChartDisplayContainerActivity a = null;
		for (int i = 0; i < list.getCount(); i++) {
			list.performItemClick(null, i, i);
			a = AppFlow.next(host);
			ChartView cv = draw((ChartView) a.findViewById(R.id.chartView));
			assertEquals(MyApp.charts[i], ChartDisplayFragment.datenTyp);
			// The pie's fuel share is the sum 60 + 45 + 52.5 = 157.5.
			if (first[i] == null)
				assertEquals(157.5, cv.kosten[0], 1e-9); // pie: fuel share
			else
				assertArrayEquals(MyApp.charts[i], first[i], cv.yDaten[0], 0.01);
			// The last chart stays open so the menu can be tested on it.
			if (i < list.getCount() - 1) a.finish();
		}

		// next chart (menu) wraps from the last to the first; its settings are kept per chart
		AppFlow.menu(a, R.id.menu_chart_next);
		// Next from the last chart wraps to the first, "verbrauch".
		assertEquals("verbrauch", ChartDisplayFragment.datenTyp);
		assertEquals(a.getString(R.string.chart_verbrauch) + " [mpg]", ((TextView) a.findViewById(R.id.chartBeschriftungTv)).getText().toString());
		android.view.View prefsBtn = a.findViewById(R.id.chartPrefsBtn);
		assertEquals(android.view.View.VISIBLE, prefsBtn.getVisibility());
		prefsBtn.performClick();
		ChartPrefs prefs = AppFlow.next(a);
		prefs.findViewById(R.id.cpScale3Tv).performClick();
		((CheckBox) prefs.findViewById(R.id.cpNullCb)).setChecked(true);
		prefs.findViewById(R.id.cpOkBtn).performClick(); // "save for this chart" is preselected
		AppFlow.deliver(a, prefs);
		ChartView cv = draw((ChartView) a.findViewById(R.id.chartView));
		assertEquals(0, cv.yMin, 0);
		assertEquals(600 / 35.0, cv.yMax, 1e-9); // level 3: no padding, no rounding
		// The level is stored only for verbrauch; reichweite has no stored level.
		assertEquals(3, MyApp.getPrefs().getInt("verbrauch_yScaleLevel", 0));
		assertNull(MyApp.getPrefs().getAll().get("reichweite_yScaleLevel"));

		AppFlow.menu(a, R.id.menu_chart_close);
		list.performItemClick(null, 0, 0);
		a = AppFlow.next(host);
		a.findViewById(R.id.chartPrefsBtn).performClick();
		// Opening settings on chart 0 again passes its stored level 3 to ChartPrefs as the
		// scaleLevel extra.
		assertEquals(3, org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("scaleLevel", 0));
	}
}
