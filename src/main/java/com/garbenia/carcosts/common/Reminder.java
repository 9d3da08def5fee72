/*
 * Represents one reminder row of the reminders table and schedules its time alarms through
 * AlarmManager. load and save map the public fields to and from the table columns, and save also
 * triggers an automatic backup. The static helpers work on the alarms table: they schedule pending
 * time alarms while keeping them at least a day apart, check for an alarm near a given time, and
 * mark past alarms of a reminder as done. Each alarm's PendingIntent is keyed by the alarm id, so
 * the same id always addresses the same broadcast.
 */
package com.garbenia.carcosts.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.HashMap;

public class Reminder {
	
	public long id;
	public int car = 0;
	public int active = 0;
	public int timeActive = 0;
	public int distanceActive = 0;
	public long startTimeMs = 0;
	public String startTimeStr;
	public int startDistance;
	public String type;
	public String title;
	public String message;
	public long intervalMs = 0;
	public int intervalDistance;
	public int intervalMonth;
	public int intervalYears;
	public int sound;
	public int led;
	
	/**
	 * Fills the fields from the row with this _id; column indexes are looked up by name, so the
	 * column order does not matter.
	 */
	public void load(long id) {
		Cursor c = DBZugriff.getCursorRaw("select * from reminders where _id="+id);
		
        // When no row matches, every field keeps its previous value and only the cursor is closed.
        if (c.moveToFirst()) {
        	int i = 0;
        	
        	this.id = c.getLong(c.getColumnIndex("_id"));
        	
        	i = c.getColumnIndex("car");
        	car = c.getInt(i);
        	
        	i = c.getColumnIndex("active");
        	active = c.getInt(i);
        	
        	i = c.getColumnIndex("time_active");
        	timeActive = c.getInt(i);
        	
        	i = c.getColumnIndex("distance_active");
        	distanceActive = c.getInt(i);
        	
        	i = c.getColumnIndex("start_timeMs");
        	startTimeMs = c.getLong(i);
        	// The display string is derived from the stored milliseconds, not read from the
        	// start_timeStr column that save writes.
        	startTimeStr = Datum.getDatestampFromMs(startTimeMs);
        	
        	i = c.getColumnIndex("start_distance");
        	startDistance = c.getInt(i);
        	
        	i = c.getColumnIndex("type");
        	type = c.getString(i);
        	
        	i = c.getColumnIndex("title");
        	title = c.getString(i);
        	
        	i = c.getColumnIndex("message");
        	message = c.getString(i);
        	
        	i = c.getColumnIndex("interval_ms");
        	intervalMs = c.getLong(i);
        	
        	i = c.getColumnIndex("interval_distance");
        	intervalDistance = c.getInt(i);
        	
        	i = c.getColumnIndex("interval_month");
        	intervalMonth = c.getInt(i);
        	
        	i = c.getColumnIndex("interval_years");
        	intervalYears = c.getInt(i);
        	
        	i = c.getColumnIndex("sound");
        	sound = c.getInt(i);
        	
        	i = c.getColumnIndex("led");
        	led = c.getInt(i);
        }
        c.close();
	}
	
	/**
	 * An id of 0 inserts a new row and returns the id from insertDS; any other id updates that row
	 * and returns the same id unchanged.
	 */
	public long save(long id) {
		
		long resultId = 0;
		
		ContentValues values = new ContentValues();
		values.put("car", car);
		values.put("active", active);
		values.put("time_active", timeActive);
		values.put("distance_active", distanceActive);
		values.put("start_timeMs", startTimeMs);
		// This column stores the integer datestamp form, while load rebuilds startTimeStr from the
		// milliseconds instead.
		values.put("start_timeStr", Datum.getIntDatestampFromMs(startTimeMs));
		values.put("start_distance", startDistance);
		values.put("type", type);
		values.put("title", title);
		values.put("message", message);
		values.put("interval_ms", intervalMs);
		values.put("interval_distance", intervalDistance);
		values.put("interval_month", intervalMonth);
		values.put("interval_years", intervalYears);
		values.put("sound", sound);
		values.put("led", led);
		
		DBZugriff dbHandler = new DBZugriff(MyApp.getAppCtx());
		if (id == 0) {
			resultId = dbHandler.insertDS("reminders", values);
		}
		else {
			dbHandler.updateDS("reminders", values, "_id=" + id);
			resultId = id;
		}	
        // Runs after both the insert and the update path, so every save triggers a backup.
        Datei.autoBackup();
		return resultId;
	}
	
	/**
	 * Schedules a one-shot broadcast to AlarmReceiverSetNotification that carries the alarm id.
	 * AlarmManager.RTC does not wake a sleeping device, so delivery can be delayed until the
	 * device wakes.
	 */
	public static void setNotificationAlarm(long id, long timeMs_Alarm) {
		
		Context ctx = MyApp.getAppCtx();
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(ctx, AlarmReceiverSetNotification.class);
		intent.putExtra("alarmID", id);
		// The alarm id, cast to int, serves as the request code, which keeps the PendingIntents of
		// different alarms apart.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) id, intent, PendingIntent.FLAG_IMMUTABLE);

		alarmManager.set(AlarmManager.RTC, timeMs_Alarm, pendingIntent);
	}
	
	/**
	 * Builds the same intent and request code as setNotificationAlarm, so it matches the
	 * PendingIntent that alarm was scheduled with.
	 */
	public static PendingIntent getAlarmPendingIntent(long id) {
		Context ctx = MyApp.getAppCtx();
		Intent intent = new Intent(ctx, AlarmReceiverSetNotification.class);
		intent.putExtra("alarmID", id);
		return PendingIntent.getBroadcast(ctx, (int) id, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Schedules pending time alarms but skips any that fall within 24 hours of one already
	 * scheduled in this pass. For example, with alarms at 10:00 and 20:00 on the same day, only
	 * the first one the query returns is set. Rows are visited in whatever order the query returns
	 * them.
	 */
	public static void setAlarmsFromDB() {

		Cursor cursor = DBZugriff.getCursorRaw("select _id,timeMs_sched from alarms where type='time' and done=0");
		HashMap<Long, Boolean> scheduledAlarms = new HashMap<Long, Boolean>();
		ArrayList<Long> alarmTimes = new ArrayList<Long>();
		
		while (cursor.moveToNext()) {
			
			long alarmId = 0;
			long timeMs = 0;
			// true, solange kein geplanter Alarm innerhalb eines Tages liegt
			boolean noAlarmWithinDay = true;

			timeMs = cursor.getLong(1);
			
			for (int d=0; d<alarmTimes.size(); d++) {
				long timeMs_alreadyExists = alarmTimes.get(d);
				// 24*3600*1000 is 86,400,000 ms, one day, which still fits in int arithmetic.
				if (timeMs >= timeMs_alreadyExists - 24*3600*1000 && timeMs <= timeMs_alreadyExists + 24*3600*1000) {
					noAlarmWithinDay = false;
					break;
				}
				noAlarmWithinDay = true;
			}

			if (!scheduledAlarms.containsKey(timeMs) && noAlarmWithinDay) {
				alarmId = cursor.getLong(0);
				setNotificationAlarm(alarmId, timeMs);
				scheduledAlarms.put(timeMs, true);
				alarmTimes.add(timeMs);
			}
		}
		cursor.close();
	}
	
	/**
	 * Uses the same one-day window on both sides of timeMs as setAlarmsFromDB; it is true if any
	 * undone time alarm lies inside it.
	 */
	public static boolean alarmExistsInDB(long timeMs) {
		Cursor c = DBZugriff.getCursorRaw("select _id from alarms where type='time' and done=0 and timeMs_sched>=" + (timeMs - 24*3600*1000) + " and timeMs_sched<=" + (timeMs + 24*3600*1000));
		boolean b = c.moveToFirst();
		c.close();
		
		return b;
	}
	
	/**
	 * Marks every undone time alarm of this reminder whose scheduled time is already past as
	 * done=1, one update per row.
	 */
	public static void disableOldReminderAlarms(int reminderId) {
		
		Cursor c = DBZugriff.getCursorRaw("select _id,timeMs_sched from alarms where type='time' and done=0 and timeMs_sched<" + System.currentTimeMillis() + " and reminder_id=" + reminderId);
		while (c.moveToNext()) {
			ContentValues values = new ContentValues();
            values.put("done", 1);
            DBZugriff dbHandler = new DBZugriff(MyApp.getAppCtx());
            dbHandler.updateDS("alarms", values, "_id=" + c.getLong(0));
		}
		c.close();
	}
}
