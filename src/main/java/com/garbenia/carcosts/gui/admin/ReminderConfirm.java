/*
 * Shows the details of a fired reminder alarm and lets the user dismiss its notification. onCreate
 * reads the alarm id from the intent, loads that Alarm, then the Reminder it points to and the
 * reminder's car name, and builds the title, car, interval, schedule and description texts. The
 * cancel button removes the notification whose id is the alarm id cast to int, then closes the
 * screen.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Alarm;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Reminder;
import com.garbenia.carcosts.db.DBZugriff;

public class ReminderConfirm extends Activity
	{
	/**
	 * Alarm id from the "id" extra; it stays 0 when no extras arrive and also serves as the
	 * notification id.
	 */
	long aId = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		setTheme(Helper.getDialogThemeWithTitle());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reminder_conf);

		TextView remTv = (TextView) findViewById(R.id.remConfTitleTv);
		TextView autoTv = (TextView) findViewById(R.id.remConfAutoTv);
		TextView alarm = (TextView) findViewById(R.id.remConfAlarmTv);
		TextView interval = (TextView) findViewById(R.id.remConfIntervalTv);
		TextView beschreibung = (TextView) findViewById(R.id.remConfDescrTv);
		Button cancelBtn = (Button) findViewById(R.id.remConfCancelBtn);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{
			aId = extras.getLong("id", 0);
			}

		MyApp.getPrefs();

		Alarm a = new Alarm();
		a.load(aId);
		long rId = a.reminderId;
		
		Reminder r = new Reminder();
		r.load(rId);
		
		// The car name stays empty when no car row matches r.car.
		Cursor cc = DBZugriff.getCursorRaw("select carname from cars where _id=" + r.car);
		String carName = "";
		if (cc.moveToFirst()) carName = cc.getString(0);
		cc.close();
		
		String t = r.title;
		String aT = "";
		String auto = getString(R.string.rem_auto) + ": " + carName;
		String iT = "";
		String ziT = "";
		String kmT = "";

		// The interval joins a distance part and a time part, for example "15000 <unit> / 12
		// <label>". Months take precedence over years, and either part may be empty, in which case
		// no separator is added.
		if (r.distanceActive==1) kmT = r.intervalDistance + " " + MyApp.entfEh;
		if (r.timeActive==1) 
			{
			if (r.intervalMonth>0)
				ziT = r.intervalMonth + " " + getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[0];
			else if (r.intervalYears>0)
				ziT = r.intervalYears + " " + getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[1];
			}
		
		iT = kmT;
		if ((kmT.length()>0)&&(ziT.length()>0)) iT = iT + " / ";
		iT = iT + ziT;
		iT = getString(R.string.rem_interval) + ": " + iT;
		
		String dB = getString(R.string.remConf_title) + ": ";
		// Time alarms show the reminder's time interval; any other type shows a.distanceSched with
		// the distance unit.
		if (a.type.equals("time"))
			{
			if (r.intervalMonth>0)
				dB = dB + r.intervalMonth + " " + getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[0];
			else if (r.intervalYears>0)
				dB = dB + r.intervalYears + " " + getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[1];
			}
		else
			{
			dB = dB + a.distanceSched + " " + MyApp.entfEh;
			}
		
		String remLang = getString(R.string.rem_beschreibung);
		String msg = "\n" + remLang + ":\n" + r.message;
		aT = auto;
		
		remTv.setText(t);
		alarm.setText(dB);
		// The interval line shows the distance and/or time interval of the reminder.
		interval.setText(iT);
		autoTv.setText(aT);
		beschreibung.setText(msg);
		
		cancelBtn.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The alarm id cast to int selects which notification is removed before the screen
				// closes.
				nm.cancel((int) aId);
				finish();
				}
			});
		
		}
	}
