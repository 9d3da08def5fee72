package com.garbenia.carcosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.DatePicker;

import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.XMLParser;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.DateTimePicker;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: drives the app the way a user reaches a screen, from the launcher activity on. Each test class
 * runs in a JVM of its own (pom.xml); reset() clears the static state that one test leaves for the next.
 */
public final class AppFlow {
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	private static SQLiteDatabase db;

	private AppFlow() {}

	/**
	 * Clears the app's static state (the database handles and the once-per-process flags), reports shared
	 * storage mounted, as a device does (Robolectric reports no state, and every save backs up the database),
	 * and points the rates download at a closed port of this machine unless a test serves the rates itself.
	 */
	public static void reset() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
		System.setProperty(XMLParser.RATES_URL_PROPERTY, "http://127.0.0.1:1/");
		for (String f : new String[] {"db", "dbReadCon"}) {
			java.lang.reflect.Field field = Class.forName("com.garbenia.carcosts.db.DBZugriff").getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		// FileProvider keeps the app folders of the first test that used it; each test has its own
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		MyApp.appVersion = 0;
		MyApp.permissionRequestInProgress = false;
		MyApp.GDRIVE_ACCESS_CHECKED = false;
		MyApp.selectedCarId = 0;
		controllers.clear();
		db = null;
	}

	/** Starts the launcher activity (HostActivity) and closes the About page that a first start opens. */
	public static HostActivity start() {
		HostActivity host = launch(HostActivity.class, null);
		Intent i = shadowOf(host).peekNextStartedActivity();
		if (i != null && i.getComponent().getClassName().endsWith(".About"))
			shadowOf(host).getNextStartedActivity();
		return host;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		idle();
		return c.get();
	}

	/** Starts the activity that {@code from} asked for last (as Android would) and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent i = shadowOf(from).peekNextStartedActivity();
		if (i == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		shadowOf(from).getNextStartedActivity();
		return (T) launch((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** Hands the result of a finished activity back to the one that started it for result. */
	public static void deliver(Activity caller, Activity finished) {
		Intent started = finished.getIntent();
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Delivers a result as the system's own screens (pickers, file dialogs) would. */
	public static void result(Activity caller, int resultCode, Intent data) {
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(started, resultCode, data);
		idle();
	}

	/** Answers the camera that {@code caller} started: a picture is written where it asked for one and the result handed back. */
	public static java.io.File camera(Activity caller) throws java.io.IOException {
		android.net.Uri ziel = shadowOf(caller).peekNextStartedActivityForResult().intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.io.File kamera = new java.io.File(caller.getExternalFilesDir(null), ziel.getLastPathSegment());
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(kamera)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
		result(caller, Activity.RESULT_OK, null);
		return kamera;
	}

	/** Taps {@code button} of {@code from}, picks {@code day} in the DateTimePicker it opens and hands the result back. */
	public static void pickDate(Activity from, int button, Calendar day) throws ClassNotFoundException {
		from.findViewById(button).performClick();
		DateTimePicker p = next(from);
		((DatePicker) p.findViewById(R.id.DatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		p.findViewById(R.id.SetDateTime).performClick();
		deliver(from, p);
	}

	public static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	public static void pauseResume(Activity a) {
		ActivityController<?> c = controllers.get(a);
		c.pause().stop().restart().start().resume();
		idle();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	public static SQLiteDatabase db() {
		if (db == null || !db.isOpen())
			db = new Datenbank(RuntimeEnvironment.getApplication()).getWritableDatabase();
		return db;
	}

	/** The first column of the first row of a query, or null. */
	public static String value(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
