/*
 * Finds the launcher activity with a MAIN/LAUNCHER package-manager query, sets it up with
 * Robolectric and prints the action bar tabs. It then prints the visible texts of each history
 * row. collect walks each row's views depth first, so a row's texts come out in layout order, each
 * followed by two spaces.
 */
package com.garbenia.carcosts;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): starts the launcher activity the manifest names, as Android does, and prints
 * what the first screen shows. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
		// get(0) takes the first match and throws if no launcher activity is declared.
		ResolveInfo ri = c.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(c, ri.activityInfo.name);
		Activity host = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// Work the activity posted during setup runs now, before the screen is read.
		ShadowLooper.idleMainLooper();
		System.out.println("Started " + ri.activityInfo.name);
		ActionBar bar = host.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText());
		ListView list = host.findViewById(R.id.VerlaufList);
		// The null check covers a first screen without the history list; then no rows are printed.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			collect(row, sb);
			System.out.println("History row " + i + ": " + sb.toString().trim());
		}
	}

	private static void collect(android.view.View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == android.view.View.VISIBLE && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append("  ");
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), sb);
	}
}
