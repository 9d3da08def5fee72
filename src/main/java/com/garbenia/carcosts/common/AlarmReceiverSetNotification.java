/*
 * Shows the notification for one stored alarm when its broadcast arrives, using the alarmID extra.
 * displayNotification loads the alarm and its reminder, puts the car name in front of the title,
 * and builds ticker text from the reminder's interval. On Android 8 and later it makes sure a
 * high-importance channel exists. It then posts a notification that opens ReminderConfirm with the
 * alarm id. After that, setNewAlarm saves and schedules the next occurrence and marks this alarm
 * done, and finally the reminder's older alarms are disabled.
 */
package com.garbenia.carcosts.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.admin.ReminderConfirm;

/**
 * Broadcast receiver for presenting a Notification.
 *
 * Decorated for Oreo (26) Build.VERSION_CODES.O
 */
public class AlarmReceiverSetNotification extends BroadcastReceiver {

    @SuppressWarnings("ConstantConditions")
	@Override
	public void onReceive(Context ctx, Intent args) {
        Bundle bundle = args.getExtras();
        // Without extras the id falls back to 0.
        long theID = bundle != null ? bundle.getLong("alarmID") : 0;

        displayNotification(ctx, theID);

    }
    //******************************************************************************************************
    //anzeigen der Notification
    //******************************************************************************************************
    static public void displayNotification(Context ctx, long theID)	{
    	// The alarm id serves as both the notification id and the PendingIntent request code, so
    	// each alarm has its own notification slot and intent. Ids beyond int range wrap when
    	// cast.
    	int mNotificationId = (int) theID;
    	String ticker;

    	//Alarm High values
		Alarm alarm = new Alarm();
		alarm.load(theID);

		//Reminder high Values
		Reminder reminder = new Reminder();
		reminder.load(alarm.reminderId);

		String titel = alarm.title;
		//Fahrzeugname voranstellen
		Cursor curCar = DBZugriff.getCursorRaw("select carname from cars where _id=" + alarm.car);
		// If the car row is missing, the title stays without a prefix. For example, car "Golf" and
		// title "Oil" give "Golf: Oil".
		if (curCar.moveToFirst()) {
			titel = curCar.getString(0) + ": " + titel;
		}
		curCar.close();
    	
    	// For time alarms, months win over years. With intervalMonth 6 the ticker reads the
    	// rem_interval text, ": 6 ", then the first unit entry. If both are 0, the ticker ends
    	// after the colon. Any type other than "time" uses the reminder's distance interval and
    	// the unit text in MyApp.entfEh.
    	ticker = ctx.getResources().getString(R.string.rem_interval) + ": ";
    	if (alarm.type.equals("time")) {
    		if (reminder.intervalMonth > 0) {
        		ticker += reminder.intervalMonth + " " + ctx.getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[0];
       	} else if (reminder.intervalYears> 0) {
       		ticker += reminder.intervalYears + " " + ctx.getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[1];
       	}
    	} else {
    		MyApp.getPrefs();
    		String entfEh = MyApp.entfEh;
    		ticker += reminder.intervalDistance + " " + entfEh;
       }
    	
    	NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    	int icon = R.drawable.notification;
    	CharSequence tickerText = titel;
    	long when = alarm.timeMsSched;

    	Notification notification = new Notification(icon, tickerText, when);
    	notification.defaults |= Notification.DEFAULT_LIGHTS;
    	notification.defaults |= Notification.DEFAULT_SOUND;

    	notification.flags |= Notification.FLAG_NO_CLEAR;
    	//Intent nachschalten, damit die Reminder Confirmation Activity angezeigt wird
    	Intent convIntent = new Intent(ctx, ReminderConfirm.class);
    	convIntent.putExtra("id", theID);
    	// The intent carries the alarm id as "id". FLAG_IMMUTABLE is required for PendingIntents
    	// on Android 12 and later.
    	PendingIntent contentIntent = PendingIntent.getActivity(ctx,	mNotificationId, convIntent, PendingIntent.FLAG_IMMUTABLE);

    	String CHANNEL_ID =  "CarCosts_nf_channel_01";
    	NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID);

    	// Notification channels exist only from API 26 on. The channel is created once and reused
    	// afterwards, and Android ignores later changes to an existing channel's vibration or
    	// importance.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel channel = mNM.getNotificationChannel(CHANNEL_ID);
	        if (channel == null) {
	        	channel = new NotificationChannel(CHANNEL_ID, "CarCosts notification",
	        			NotificationManager.IMPORTANCE_HIGH);
	        	channel.enableVibration(true);
	        	channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
	        	mNM.createNotificationChannel(channel);
	        }
    	}
    	

    	// On API 26 and later the channel decides sound and vibration. Below that, DEFAULT_ALL
    	// applies the device defaults. The follow-up alarm and the disabling of the reminder's
    	// older alarms run only after notify.
    	notBuilder
    	.setSmallIcon(R.drawable.notification)
    	.setContentTitle(titel)
    	.setContentText(ctx.getString(R.string.app_name))
    	.setTicker(ticker)
    	.setContentIntent(contentIntent)
    	.setDefaults(Notification.DEFAULT_ALL);

    	// Nun wird die Notification verschickt.
    	mNM.notify(mNotificationId,notBuilder.build());

    	//Neuer Alarm draus setzen
    	setNewAlarm(alarm);
    	
    	//vorhandene Alarme des Reminders disablen
    	Reminder.disableOldReminderAlarms(alarm.reminderId);
    }

    
    //******************************************************************************************************
    //eine neue Instanz speichern
    //******************************************************************************************************    
    static public void setNewAlarm(Alarm alarm) {
    	// The copy keeps the reminder, car, type, texts, intervals, sound and LED, and resets its
    	// state to active, not done and not snoozed.
    	Alarm newAlarm = new Alarm();
    	
    	newAlarm.reminderId		= alarm.reminderId;
    	newAlarm.car			= alarm.car;

    	newAlarm.active			= 1;
    	newAlarm.done			= 0;		//not yet done or monitored
    	newAlarm.snooze			= 0;		//not snoozed
    	newAlarm.type			= alarm.type;
    	newAlarm.title			= alarm.title;
    	newAlarm.message		= alarm.message;
    	//Zeit
    	newAlarm.timeMsSched	= alarm.timeMsSched + alarm.intervalMs;
    	newAlarm.timeMsNext		= newAlarm.timeMsSched;
    	newAlarm.intervalMs		= alarm.intervalMs;
    	//Km
    	newAlarm.distanceSched		= alarm.distanceSched + alarm.intervalDistance;
    	newAlarm.distanceNext		= newAlarm.distanceSched;
    	newAlarm.intervalDistance	= alarm.intervalDistance;
    	newAlarm.sound 				= alarm.sound;
    	newAlarm.led 				= alarm.led;
    	
    	// The follow-up is saved and scheduled only if it lies in the future and no alarm already
    	// exists at that time, so repeated deliveries do not stack copies.
    	if (newAlarm.timeMsSched > System.currentTimeMillis() && !Reminder.alarmExistsInDB(newAlarm.timeMsSched))
    		Reminder.setNotificationAlarm(newAlarm.save(0), newAlarm.timeMsSched);
    	//Den alten auf gemonitored setzen (done)
    	alarm.done = 1;
    	// This overwrite must come after the follow-up time is computed from the old scheduled
    	// time. Moving it earlier would count the next occurrence from the moment of handling.
    	alarm.timeMsSched = System.currentTimeMillis();
    	// Saving with the existing id updates this alarm's row instead of inserting a new one.
    	alarm.save(alarm.id);
    	
    }
    
}
