/*
 * Tests reminders from the administration list through ReminderEdt. It checks the rows written to
 * reminders and alarms and the alarm set in AlarmManager. It then fires that alarm by delivering
 * its saved intent to the manifest's receivers, which posts a notification that opens
 * ReminderConfirm. A boot broadcast sets pending alarms again. clickRow and systemBroadcast stand
 * in for the user's tap and the system's delivery, and fill sets the form fields. Expected times
 * are derived from the stored start time in whole days.
 */
package com.garbenia.carcosts.gui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Alarm;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Job 13: reminders, from Verwaltung to the alarm, its notification, ReminderConfirm and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReminderEdtTest {
	/**
	 * One day in milliseconds. The long literal keeps products such as 180 * DAY in long
	 * arithmetic.
	 */
	private static final long DAY = 24 * 3600000L;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
	}

	/** Clicks the Verwaltung row that shows the given text. */
	static boolean clickRow(View v, String text) {
		// Searches depth first and clicks the parent of the first TextView whose text matches
		// exactly. performClick returns false when no listener reacts, and the search then goes
		// on.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return ((View) v.getParent()).performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickRow(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Delivers a broadcast to the manifest's receivers, as the system does (Robolectric registers none here). */
	static void systemBroadcast(Intent i) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Lists the receivers the manifest declares for this intent, creates each one through its
		// no-argument constructor and calls onReceive directly on the test thread.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, i);
		AppFlow.idle();
	}

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	private static ReminderEdt openNew(ReminderList list) throws Exception {
		AppFlow.menu(list, R.id.menu_list_add);
		return AppFlow.next(list);
	}

	private static void fill(Activity a, String title, String months, String distStart, String distInterval) {
		((EditText) a.findViewById(R.id.redTitleEdt)).setText(title);
		((CheckBox) a.findViewById(R.id.redTimeActiveCb)).setChecked(months != null);
		// A null months value unchecks the time part. An empty string leaves it checked with an
		// empty interval, which the error test relies on.
		if (months != null) {
			((Spinner) a.findViewById(R.id.redTimeIntervalSp)).setSelection(0);
			((EditText) a.findViewById(R.id.redTimeIntervalEdt)).setText(months);
		}
		((CheckBox) a.findViewById(R.id.redDistActiveCb)).setChecked(distInterval != null);
		if (distInterval != null) {
			((EditText) a.findViewById(R.id.redDistStartEdt)).setText(distStart);
			((EditText) a.findViewById(R.id.redDistIntervalEdt)).setText(distInterval);
		}
	}

	private ReminderList openList() throws Exception {
		HostActivity host = AppFlow.start();
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		Verwaltung admin = AppFlow.next(host);
		// Fails at once if no row shows the reminders text, instead of failing later in
		// AppFlow.next.
		assertTrue(clickRow(admin.getWindow().getDecorView(), admin.getString(R.string.admin_reminders)));
		return AppFlow.next(admin);
	}

	@Test
	public void reminderIsSavedScheduledNotifiedConfirmedAndSetAgainAfterBoot() throws Exception {
		ReminderList list = openList();
		ReminderEdt edt = openNew(list);
		// A 6-month interval and a distance interval of 15000 starting at 0.
		fill(edt, "Oil change", "6", "0", "15000");
		AppFlow.menu(edt, R.id.menu_verlauf_edit_save);
		assertTrue(edt.isFinishing());

		String rid = AppFlow.value("select _id from reminders where title='Oil change'");
		String aid = AppFlow.value("select _id from alarms where type='time' and reminder_id=?", rid);
		long sched = Long.parseLong(AppFlow.value("select timeMs_sched from alarms where _id=?", aid));
		// The distance alarm is due at start 0 plus 15000.
		assertEquals("15000", AppFlow.value("select distance_sched from alarms where type='distance' and reminder_id=?", rid));
		long start = Long.parseLong(AppFlow.value("select start_timeMs from reminders"));
		// Six months are counted as 6 × 30 = 180 days from the reminder's start.
		assertEquals(start + 180 * DAY, sched);
		AppFlow.pauseResume(list);
		ListView lv = list.findViewById(R.id.remLv);
		assertEquals(1, lv.getAdapter().getCount());
		// The list row shows the distance interval, then the time interval with the name of the
		// first interval unit.
		assertEquals(list.getString(R.string.rem_interval) + ": 15000 " + MyApp.entfEh + " / 6 " + list.getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[0],
				((Map<?, ?>) lv.getAdapter().getItem(0)).get("type"));

		// the alarm is set in AlarmManager; when it fires, the receiver posts the notification and sets the next one
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
		// Only the time alarm is set in AlarmManager; the distance alarm is not.
		assertEquals(1, set.size());
		assertEquals(sched, set.get(0).getTriggerAtMs());
		alarms().cancel(set.get(0).operation); // a fired alarm leaves AlarmManager
		// Delivers the PendingIntent's saved intent as if the system had fired it.
		systemBroadcast(shadowOf(set.get(0).operation).getSavedIntent());
		NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		// The fired alarm is marked done, and a new time alarm is stored one more interval, 180
		// days, later.
		assertEquals("1", AppFlow.value("select done from alarms where _id=?", aid));
		assertEquals("" + (sched + 180 * DAY), AppFlow.value("select timeMs_sched from alarms where type='time' and done=0"));
		set = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals(sched + 180 * DAY, set.get(0).getTriggerAtMs());

		// the notification opens ReminderConfirm, whose button clears it
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		// Opens ReminderConfirm with the intent stored in the notification.
		ReminderConfirm conf = AppFlow.launch(ReminderConfirm.class, open);
		assertEquals("Oil change", ((TextView) conf.findViewById(R.id.remConfTitleTv)).getText().toString());
		conf.findViewById(R.id.remConfCancelBtn).performClick();
		assertEquals(0, shadowOf(nm).size());
		assertTrue(conf.isFinishing());

		// a reboot loses the alarms; the boot receiver sets the pending ones again
		alarms().cancel(set.get(0).operation);
		// With the alarm cancelled, the boot broadcast must schedule the pending alarm again at
		// the same time.
		systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		set = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals(sched + 180 * DAY, set.get(0).getTriggerAtMs());
	}

	@Test
	public void saveWithShortTitleAndEmptyIntervalsShowsEachErrorAndSavesNothing() throws Exception {
		ReminderEdt edt = openNew(openList());
		// A two-letter title, an empty time interval and an empty distance interval each show
		// their own toast: 3 in all.
		fill(edt, "ab", "", "0", "");
		AppFlow.menu(edt, R.id.menu_verlauf_edit_save);
		assertEquals(3, ShadowToast.shownToastCount());
		assertFalse(edt.isFinishing());
		assertEquals("0", AppFlow.value("select count(*) from reminders"));
	}

	@Test
	public void editRestartsFromPickedStartAndHighestOdometerThenDeleteRemovesAll() throws Exception {
		ReminderList list = openList();
		ReminderEdt edt = openNew(list);
		fill(edt, "Tyres", "1", null, null);
		AppFlow.menu(edt, R.id.menu_verlauf_edit_save);
		// Keeps the first alarm's id so the test can check that editing removed it.
		String oldAlarm = AppFlow.value("select _id from alarms");

		// a fill-up at 12500
		SQLiteDatabase db = AppFlow.db();
		// Copying an existing kat=-2 row fills every column without naming them. Setting _id to
		// null lets SQLite assign a new id.
		db.execSQL("create temp table t as select * from verlauf where kat=-2");
		db.execSQL("update t set _id=null, kat=0, tacho=12500, car=?", new Object[] {AppFlow.value("select _id from cars")});
		db.execSQL("insert into verlauf select * from t");

		AppFlow.pauseResume(list);
		((ListView) list.findViewById(R.id.remLv)).performItemClick(null, 0, 0);
		edt = AppFlow.next(list);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -40);
		// Sets the start to 40 days ago.
		AppFlow.pickDate(edt, R.id.redTimeStartBtn, c);
		fill(edt, "Tyres", "1", "10000", "1000");
		AppFlow.menu(edt, R.id.menu_verlauf_edit_save);

		long start = Long.parseLong(AppFlow.value("select start_timeMs from reminders"));
		// The stored start is the picked day, 40 whole days back.
		assertEquals(40, (System.currentTimeMillis() - start) / DAY);
		// One month is 30 days, and the start plus 30 days is already 10 days in the past. So the
		// next due time, start plus 60 days, is scheduled.
		assertEquals("" + (start + 60 * DAY), AppFlow.value("select timeMs_sched from alarms where type='time'"));
		// Counted from 10000 in steps of 1000 (11000, 12000, 13000), the first step above the
		// highest odometer of 12500 is 13000.
		assertEquals("13000", AppFlow.value("select distance_sched from alarms where type='distance'"));
		assertEquals(null, AppFlow.value("select _id from alarms where _id=?", oldAlarm));
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
		// Only the new time alarm is scheduled; the old one is no longer set.
		assertEquals(1, set.size());
		assertEquals(start + 60 * DAY, set.get(0).getTriggerAtMs());

		// deleting it removes the reminder, its alarms and the scheduled alarm
		AppFlow.pauseResume(list);
		((ListView) list.findViewById(R.id.remLv)).performItemClick(null, 0, 0);
		edt = AppFlow.next(list);
		AppFlow.menu(edt, R.id.menu_verlauf_edit_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the delete run before the tables and AlarmManager are checked.
		AppFlow.idle();
		assertEquals("0", AppFlow.value("select count(*) from reminders"));
		assertEquals("0", AppFlow.value("select count(*) from alarms"));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootSetsOnlyOneAlarmPerDay() throws Exception {
		AppFlow.start();
		// Three alarms: t, t plus 10 hours and t plus 3 days, all in the future.
		long t = System.currentTimeMillis() + 10 * DAY;
		for (long at : new long[] {t, t + 10 * 3600000L, t + 3 * DAY}) {
			Alarm a = new Alarm();
			a.type = "time";
			a.timeMsSched = at;
			a.save(0);
		}
		systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The first two alarms are only 10 hours apart and give a single entry, so the boot
		// receiver sets two alarms.
		assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
	}
}
