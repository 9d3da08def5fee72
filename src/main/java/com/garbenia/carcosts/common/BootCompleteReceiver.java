package com.garbenia.carcosts.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Scheduled alarms do not survive a reboot, so all active ones are set again from the database.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
	/**
	 * Der BootCompleteReceiver wird durch den Boot gestartet.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//Alle Aktiven Alarme aus der DB neu stellen
		Reminder.setAlarmsFromDB();
	}
}
