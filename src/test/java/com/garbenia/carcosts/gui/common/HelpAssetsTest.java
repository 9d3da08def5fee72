/*
 * Opens the help and about screens from the history menu of a started host and checks the HTML
 * each one loads into its WebView. Each screen is started with AppFlow.menu and taken with
 * AppFlow.next, read through page, then closed with its own control; isFinishing confirms the
 * close. The help page is reached twice, once from the menu and once from the about screen.
 */
package com.garbenia.carcosts.gui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: help and about pages from the history menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpAssetsTest {
	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	/**
	 * Reads the HTML last passed to loadDataWithBaseURL through Robolectric's WebView shadow, so
	 * the check sees the markup after the activity has adjusted it, such as the theme colours or
	 * the inserted version.
	 */
	private static String page(Activity a, int webViewId) {
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void helpAndAboutShowTheirPages() throws Exception {
		HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_help);
		HelpAssets help = AppFlow.next(host);
		String text = page(help, R.id.helpWv);
		assertTrue(text.contains("The app records what your cars cost you"));
		// the light theme turns the page's white text black on a clear background
		assertTrue(text.contains("color:black;") && text.contains("background-color:transparent;"));
		assertFalse(text.contains("color:white;"));
		help.findViewById(R.id.helpCloseBtn).performClick();
		assertTrue(help.isFinishing());

		AppFlow.menu(host, R.id.menu_verlauf_about);
		About about = AppFlow.next(host);
		// The version is checked in two places, the label and the page text, so both must be
		// filled from the same value.
		assertEquals("3.9.8.1", ((TextView) about.findViewById(R.id.aboutVersionName)).getText().toString());
		assertTrue(page(about, R.id.aboutWv).contains("Version 3.9.8.1"));
		// The about screen starts this help screen itself, so it is taken from about, not from
		// host.
		about.findViewById(R.id.aboutHelpLl).performClick();
		HelpAssets fromAbout = AppFlow.next(about);
		assertTrue(page(fromAbout, R.id.helpWv).contains("The app records what your cars cost you"));
		about.findViewById(R.id.aboutCloseLl).performClick();
		assertTrue(about.isFinishing());
	}
}
