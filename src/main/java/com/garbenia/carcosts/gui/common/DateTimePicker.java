/*
 * Lets the user pick a date and, optionally, a time, then returns it to the caller as an activity
 * result. The caller passes the start values as extras named tag, monat, jahr, stunde and minute,
 * and gets the picked values back under the same keys. MyApp.timePattern decides whether the time
 * picker uses 24-hour view or starts hidden behind a checkbox. When the picked day is today, the
 * returned time is lowered so it never lies after the current time. Cancel returns RESULT_CANCELED
 * with no data.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import java.util.Calendar;
import java.util.Locale;

public class DateTimePicker extends Activity {

	DatePicker date;
	TimePicker time;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTheme(Helper.getDialogTheme());
		setContentView(R.layout.datetime_picker);

		date = (DatePicker) findViewById(R.id.DatePicker);
		time = (TimePicker) findViewById(R.id.TimePicker);
		CheckBox showTimePickerCb = (CheckBox) findViewById(R.id.showTimePickerCb);
		String timePattern = MyApp.timePattern;
		// An empty pattern leaves the time picker in its default mode. A pattern starting with "H"
		// selects 24-hour view.
		if (timePattern.length() > 0) {
			if (timePattern.substring(0, 1).equals("H")) {
				time.setIs24HourView(true);
			} else if (timePattern.equals("notime")) {
				time.setVisibility(View.GONE);
				showTimePickerCb.setVisibility(View.VISIBLE);
				
			  // In "notime" mode the picker still switches to 24-hour view for a German default
			  // locale, in case the checkbox reveals it.
			  if (Locale.getDefault().getLanguage().substring(0,2).toLowerCase().equals("de")) {
		    	// 24h view for German locale
		    	time.setIs24HourView(true);
			  }
			}
		}
		
		// Datepicker max Grenze setzen (10 Jahre)
		long maxDate = System.currentTimeMillis() + 365L*10*24*60*60*1000;
		// 365L makes the product a long. In int arithmetic, 3650 days × 86,400,000 ms =
		// 315,360,000,000 would overflow. Leap days are ignored.
		date.setMaxDate(maxDate);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.getBoolean("dateOnly")) {
				time.setVisibility(View.GONE);
			}
			// Missing keys read as 0. monat is zero-based, as DatePicker.init and Calendar.MONTH
			// expect.
			int tag = b.getInt("tag");
			int monat = b.getInt("monat");
			int jahr = b.getInt("jahr");
			int stunde = b.getInt("stunde");
			int minute = b.getInt("minute");

			date.init(jahr, monat, tag, null);
			time.setCurrentHour(stunde);
			time.setCurrentMinute(minute);
		}

		showTimePickerCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					time.setVisibility(View.VISIBLE);
				}
				else {
					time.setVisibility(View.GONE);
				}
			}
		});
		
		Button setDateTimeBtn = (Button) findViewById(R.id.SetDateTime);
		setDateTimeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// This intent has no action or data and only carries the result extras.
				Intent i = new Intent((String) null, (Uri) null);
				Calendar cal = Calendar.getInstance();

				int tag = date.getDayOfMonth();
				int monat = date.getMonth();
				int jahr = date.getYear();
				int stunde = time.getCurrentHour();
				int minute = time.getCurrentMinute();

				// Clamping applies only when the picked day is today. For example, at 14:20 a pick
				// of 16:45 first lowers the hour to 14. Then the minute 45 > 20 becomes 20, giving
				// 14:20. A pick of 14:10 stays unchanged.
				if ((jahr == cal.get(Calendar.YEAR)) && (monat == cal.get(Calendar.MONTH))
						&& (tag == cal.get(Calendar.DAY_OF_MONTH))) {
					if (stunde > cal.get(Calendar.HOUR_OF_DAY)) {
						stunde = cal.get(Calendar.HOUR_OF_DAY);
					}
					if ((stunde == cal.get(Calendar.HOUR_OF_DAY)) && (minute > cal.get(Calendar.MINUTE))) {
						minute = cal.get(Calendar.MINUTE);
					}
				}
				i.putExtra("tag", tag);
				i.putExtra("monat", monat);
				i.putExtra("jahr", jahr);
				i.putExtra("stunde", stunde);
				i.putExtra("minute", minute);

				setResult(RESULT_OK, i);
				finish();
			}

		});

		Button cancelDateTimeBtn = (Button) findViewById(R.id.CancelDateTime);
		cancelDateTimeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The data is null, so callers must check the result code before reading extras.
				Intent i = null;
				setResult(RESULT_CANCELED, i);
				finish();

			}
		});

	}
}
