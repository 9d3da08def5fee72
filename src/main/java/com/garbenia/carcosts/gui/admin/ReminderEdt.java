/*
 * Lets the user create or edit a single reminder, then rebuilds the alarm rows that drive its
 * notifications. The reminder id comes from the intent extras, with 0 meaning a new reminder. The
 * stored record is loaded into the form widgets. The start date can be set through a
 * DateTimePicker or copied from the selected car's purchase data, and so can the start distance.
 * Saving validates the input, stores the reminder, cancels the system alarms already scheduled for
 * it, and inserts the next due time and distance alarms. On Android 13 and later it also asks once
 * for the notification permission and records in a preference that the request was made.
 */
package com.garbenia.carcosts.gui.admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Alarm;
import com.garbenia.carcosts.common.CarSelection;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Reminder;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.Calendar;

public class ReminderEdt extends Activity {

	/**
	 * Working copy shared by onCreate, the button handlers, onActivityResult and saveClicked, so
	 * start values chosen through the buttons survive until the save.
	 */
	Reminder reminder = new Reminder();
	/**
	 * Stays 0 for a new reminder until saveClicked stores the id returned by save, which
	 * createAlarmEntries then uses as reminder_id.
	 */
	long rId = 0;
	CarSelection carSel;
	
	EditText messageEdt;
	Spinner carSp, timeSp;
    CheckBox timeCb, distCb;
    EditText titleEdt, startDistEdt, timeIntervalEdt, distIntervalEdt;

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int
		DATEPICKER_ID = 0;
	// Datums-Picker-Aufruf

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		this.setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_edit);
    	
        carSp = findViewById(R.id.redCarSp);
        timeSp = findViewById(R.id.redTimeIntervalSp);
        TableLayout timeTl = findViewById(R.id.redTimeTl);
        TableLayout distTl = findViewById(R.id.redDistTl);
        timeCb = findViewById(R.id.redTimeActiveCb);
    	distCb = findViewById(R.id.redDistActiveCb);
    	titleEdt = findViewById(R.id.redTitleEdt);
    	Button timeStartBtn = findViewById(R.id.redTimeStartBtn);
    	startDistEdt = findViewById(R.id.redDistStartEdt);
    	timeIntervalEdt = findViewById(R.id.redTimeIntervalEdt);
    	distIntervalEdt = findViewById(R.id.redDistIntervalEdt);
    	Button distKaufBtn = findViewById(R.id.redDistKaufBtn);
    	Button timeKaufBtn = findViewById(R.id.redTimeKaufBtn);
    	messageEdt = findViewById(R.id.redMessageEdt);
    	TextView startDistTv = findViewById(R.id.redStartDistTv);
    	TextView intervalDistTv = findViewById(R.id.redIntervalDistTv);
    	
    	ClearEdt.add(this,R.id.redTitleEdt);
    	ClearEdt.add(this,R.id.redDistStartEdt);
    	ClearEdt.add(this,R.id.redTimeIntervalEdt);
    	ClearEdt.add(this,R.id.redDistIntervalEdt);

        setTitle(getString(R.string.rem_pageTitle));
        
        // Runs before MyApp.entfEh is read for the distance unit shown in the two labels below.
        MyApp.getPrefs();
        startDistTv.setText(getString(R.string.rem_startDist)+" ["+MyApp.entfEh+"]");
        intervalDistTv.setText(getString(R.string.rem_streckeIntervall)+" ["+MyApp.entfEh+"]");
          
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra keeps rId at 0, so load works on a new, empty reminder.
            rId = extras.getLong("id", 0);
        }
            
        reminder.load(rId);
        // A reminder without a start time, such as a new one, starts now so the date button has
        // something to show.
        if(reminder.startTimeMs==0){
        	reminder.startTimeMs = System.currentTimeMillis();
        	reminder.startTimeStr = Datum.getDatestampFromMs(reminder.startTimeMs);
        }
        
        titleEdt.setText(reminder.title);
        messageEdt.setText(reminder.message);

        carSel = new CarSelection();
		carSel.load(false);
		// carSel.selectedPosition is read after this call to preselect the reminder's car;
		// carSel.names and carSel.ids are used as parallel arrays indexed by spinner position.
		carSel.getSelectedCarPos(reminder.car);
	    ArrayAdapter <String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, carSel.names);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    carSp.setAdapter(adapter);
		carSp.setSelection(carSel.selectedPosition, true);
		
		startDistEdt.setText(""+reminder.startDistance);
		distIntervalEdt.setText(""+reminder.intervalDistance);
		// Spinner position 0 means months and position 1 means years. When both intervals are 0,
		// the years entry is shown with the value 0.
		if(reminder.intervalMonth>0){
			timeSp.setSelection(0, true);
			timeIntervalEdt.setText(""+reminder.intervalMonth);
		}
		else {
			timeSp.setSelection(1, true);
			timeIntervalEdt.setText(""+reminder.intervalYears);
		}
		timeStartBtn.setText(reminder.startTimeStr);
		if(reminder.timeActive==1){
			timeTl.setVisibility(View.VISIBLE);
			timeCb.setChecked(true);
		}
		else {
			timeTl.setVisibility(View.GONE);
			timeCb.setChecked(false);
		}
		if(reminder.distanceActive==1){
			distTl.setVisibility(View.VISIBLE);
			distCb.setChecked(true);
		}
		else {
			distTl.setVisibility(View.GONE);
			distCb.setChecked(false);
		}
		
	    // Both listeners only show or hide a section. saveClicked decides from the checkboxes
	    // whether a hidden section's fields are read at all.
	    timeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton cb, boolean arg1) {
	        	if(arg1) timeTl.setVisibility(View.VISIBLE);
	        	else timeTl.setVisibility(View.GONE);
	        }
	     });
	    distCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton cb, boolean arg1) {
	        	if(arg1) distTl.setVisibility(View.VISIBLE);
	        	else distTl.setVisibility(View.GONE);
	        }
	     });

		// Datumsauswahl aufrufen
		timeStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current start date goes to the picker as day, zero-based Calendar month and
				// year; dateOnly asks for no time fields.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(reminder.startTimeMs);
				Intent i = new Intent(ReminderEdt.this,com.garbenia.carcosts.gui.common.DateTimePicker.class);
				i.putExtra("dateOnly", true);
				i.putExtra("tag", c.get(Calendar.DAY_OF_MONTH));
				i.putExtra("monat", c.get(Calendar.MONTH));
				i.putExtra("jahr", c.get(Calendar.YEAR));
				startActivityForResult(i,DATEPICKER_ID);
			}
		});
		// Startdatum ermitteln
		timeKaufBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies the purchase time of the car picked in the spinner. If no row matches,
				// startTimeMs keeps its previous value.
				Cursor c0 = DBZugriff.getCursorRaw("select kaufdatum_ms from cars where _id="+carSel.ids[carSp.getSelectedItemPosition()]);
				if(c0.moveToFirst())reminder.startTimeMs = c0.getLong(0);
				c0.close();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(reminder.startTimeMs);
				reminder.startTimeStr = Datum.getDatestampFromMs(reminder.startTimeMs);
				timeStartBtn.setText(reminder.startTimeStr);
			}
		});
		// Startdistanz ermitteln
		distKaufBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Cursor c0 = DBZugriff.getCursorRaw("select tacho_anfang from cars where _id="+carSel.ids[carSp.getSelectedItemPosition()]);
				// The odometer start is read as a double and truncated, so 12345.7 becomes 12345.
				if(c0.moveToFirst())reminder.startDistance = (int)c0.getDouble(0);
				c0.close();
				startDistEdt.setText(""+reminder.startDistance);
			}
		});

		// Check API level, zur checkPermission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// wurde die Berechtigung schon angefragt?
			if (!Helper.getPref(PREFS_NOTIFICATION_PERMISSION_REQUESTED,false)) {
				notificationPermissionRequest();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared edit menu is reused. Its help entry is removed, and delete is offered only
		// for a reminder that already exists.
		menu.removeGroup(0);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.verlauf_edit, menu);
	    menu.removeItem(R.id.menu_verlauf_edit_help);
		if(rId==0) menu.removeItem(R.id.menu_verlauf_edit_delete);
		return true;
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_verlauf_edit_save:
				saveClicked();
				return true;
			case R.id.menu_verlauf_edit_delete:
				confirmDelete();
				return true;
			case R.id.menu_verlauf_edit_cancel:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	   }

	@Override
    /* Datepicker */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);  
	    if(requestCode==DATEPICKER_ID){
		  	   if (resultCode==RESULT_OK){
		  		   Button timeStartBtn = findViewById(R.id.redTimeStartBtn);
		  		   Calendar c = Calendar.getInstance();
		  		   // Any extra missing from the result defaults to 1, so an absent hour and minute
		  		   // put the start at 01:01 local time. Month is zero-based, as in Calendar.set.
		  		   int tag = data.getIntExtra("tag",1);
		  		   int monat = data.getIntExtra("monat",1);
		  		   int jahr = data.getIntExtra("jahr",1);
		  		   int stunde = data.getIntExtra("stunde",1);
		  		   int minute = data.getIntExtra("minute",1);
		  		   c.set(jahr, monat, tag, stunde, minute, 0);
		  		   reminder.startTimeMs = c.getTimeInMillis();
		  		   reminder.startTimeStr = Datum.getDatestampFromMs(reminder.startTimeMs);
		    	  	timeStartBtn.setText(reminder.startTimeStr);
		  	   }
		    }  
	}	

	private void saveClicked() {
		reminder.title = titleEdt.getText().toString();
		reminder.message = messageEdt.getText().toString();
		// The car id is taken from the array that runs parallel to the spinner entries.
		reminder.car = carSel.ids[carSp.getSelectedItemPosition()]; // selectedid
		boolean error = false;
        // Distanz ermitteln
        if(distCb.isChecked()){
        	reminder.distanceActive = 1;
        	// An empty field counts as 0. Any other text must parse as an int, or Integer.valueOf
        	// throws NumberFormatException.
        	reminder.startDistance = startDistEdt.getText().toString().equals("")? 0: Integer.valueOf(startDistEdt.getText().toString());
        	reminder.intervalDistance = distIntervalEdt.getText().toString().equals("")? 0: Integer.valueOf(distIntervalEdt.getText().toString());
        }
        else reminder.distanceActive = 0;

        // Zeit ermitteln
        if(timeCb.isChecked()){
        	reminder.timeActive = 1;
        	if(timeSp.getSelectedItemPosition()==0){
            	reminder.intervalMonth = timeIntervalEdt.getText().toString().equals("")? 0: Integer.valueOf(timeIntervalEdt.getText().toString());
            	reminder.intervalYears = 0;
            	// A month is taken as 30 days. The long literals keep the product in long: 6
            	// months gives 6*30*24*3600000 = 15,552,000,000 ms, which an int cannot hold.
            	reminder.intervalMs = reminder.intervalMonth*30l*24*3600000l;  // long!
            }
            else{
            	reminder.intervalYears = timeIntervalEdt.getText().toString().equals("")? 0: Integer.valueOf(timeIntervalEdt.getText().toString());
            	reminder.intervalMonth = 0;
            	// A year is taken as 365 days, so 2 years gives 63,072,000,000 ms.
            	reminder.intervalMs = reminder.intervalYears*365l*24*3600000l; // long!
            }
        }
        else reminder.timeActive = 0;

        // Plausibilitätsprüfung
        if(reminder.title.length()<3){
        	Toast.makeText(ReminderEdt.this, getString(R.string.rem_error_title), Toast.LENGTH_LONG).show();
        	error = true;
        }
        // This check also keeps intervalMs nonzero, which createAlarmEntries needs because it
        // divides by it.
        if(reminder.timeActive==1 && reminder.intervalMonth==0 && reminder.intervalYears==0){
        	Toast.makeText(ReminderEdt.this, getString(R.string.rem_error_time), Toast.LENGTH_LONG).show();
        	error = true;
        }
        // This keeps intervalDistance nonzero for the division in createAlarmEntries.
        if(reminder.distanceActive==1 && reminder.intervalDistance==0){
        	Toast.makeText(ReminderEdt.this, getString(R.string.rem_error_dist), Toast.LENGTH_LONG).show();
        	error = true;
        }
        if(!error){
        	// save returns the row id, which a new reminder needs before createAlarmEntries can
        	// tie alarm rows to it.
        	rId = reminder.save(rId);
        	createAlarmEntries();
        	finish();
        }
	}
	/**
	 * Only the positive button deletes; the negative button and back-cancel just close the dialog.
	 */
	private void confirmDelete(){
		new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage(getString(R.string.rem_confirm_delete))
		.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteReminder();
			   }
		   })
		.setNegativeButton(getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel
			   }
		   })
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancel
			   }
		   })
		.show();
	}
	/*** Löschen */
	public void deleteReminder(){
		// bestehende Wecker löschen
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // System alarms are cancelled through a PendingIntent rebuilt from each time alarm's id,
	    // before the rows that hold those ids are deleted.
	    Cursor g = DBZugriff.getCursorRaw("select _id from alarms where type='time' and reminder_id="+rId);
		while(g.moveToNext()){
    		PendingIntent pi = Reminder.getAlarmPendingIntent(g.getLong(0));
    		alarmMgr.cancel(pi);
		}
		g.close();
		// The alarm rows go first and the reminder itself second, and then the screen closes.
		DBZugriff.deleteDS(this, "alarms", "reminder_id="+rId);
		DBZugriff.deleteDS(this, "reminders", "_id="+rId);
		
		finish();
	}
	
	private void createAlarmEntries() {
		//Wecker-Eintrag erzeugen
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
	    int erinnerungCount = 0;
	    // Every time alarm of this reminder is cancelled, done ones included, because a new one is
	    // scheduled below.
	    Cursor c0 = DBZugriff.getCursorRaw("select _id from alarms where type='time' and reminder_id="+rId);
		while(c0.moveToNext()){
    		PendingIntent pi = Reminder.getAlarmPendingIntent(c0.getLong(0));
    		alarmMgr.cancel(pi);
		}
		c0.close();
		/********
         *  Weckerdaten erzeugen
         ********/
        DBZugriff.deleteDS(this, "alarms", "done=0 and reminder_id="+rId);  // nur noch nicht erledigte löschen
        // The next occurrence comes after now. With an interval of 30 days and a start 75 days
        // ago, count is 1+75/30 = 3 and the alarm falls 90 days after the start. A start in the
        // future gives count 1, one interval after the start.
        if(reminder.timeActive==1){
        	long now =  System.currentTimeMillis();
           	if(reminder.startTimeMs>now) erinnerungCount = 1;
           	else erinnerungCount = 1+(int)((now-reminder.startTimeMs)/reminder.intervalMs);
        	Alarm alarm = new Alarm();
        	alarm.active = 1;
        	alarm.car = reminder.car;
        	alarm.type = "time";
        	alarm.reminderId = (int)rId;
        	alarm.timeMsSched = reminder.startTimeMs + (erinnerungCount*reminder.intervalMs);
        	alarm.timeMsNext = alarm.timeMsSched;
        	alarm.title = reminder.title;
        	alarm.message = reminder.message;
        	alarm.intervalMs = reminder.intervalMs;
        	if(alarm.timeMsSched<now) alarm.done = 1;
        	// Passing 0 inserts a new alarm row; its id keys the system alarm set by
        	// setNotificationAlarm.
        	long alarmId = alarm.save(0);
        	Reminder.setNotificationAlarm(alarmId, alarm.timeMsSched);
        }
	    /***
	     * Erinnerungen für Distanz erzeugen
	     */
        if(reminder.distanceActive==1){
        	// welches ist der höchste erfasste Tachostand?
	        Cursor c2a = DBZugriff.getCursorRaw("select max(tacho) from verlauf where kat=0 and car="+reminder.car);
	        int lastKm = 0;
	        if(c2a.moveToFirst()){
	        	lastKm = (int)c2a.getDouble(0);
	        }
	        c2a.close();
	        int erinnerungDistance = 0;
	        // Integer division finds the next multiple. With start 10000, interval 15000 and
	        // lastKm 40000, the step is 30000/15000+1 = 3, so the alarm is due at 55000. A start
	        // beyond lastKm gives step 1, meaning start plus one interval.
	        if(reminder.startDistance<=lastKm){
	        	erinnerungDistance = (lastKm-reminder.startDistance)/reminder.intervalDistance+1;
	        }
	        else erinnerungDistance++;
        	Alarm alarm = new Alarm();
        	alarm.active = 1;
        	alarm.car = reminder.car;
       		alarm.type = "distance";
        	alarm.reminderId = (int)rId;
        	alarm.distanceSched = reminder.startDistance + (erinnerungDistance*reminder.intervalDistance);
        	alarm.distanceNext = alarm.distanceSched;
        	alarm.title = reminder.title;
        	alarm.message = reminder.message;
        	alarm.intervalDistance = reminder.intervalDistance;
        	if(alarm.distanceSched<=lastKm) alarm.done = 1;
   			alarm.save(0);
        }
	}	
    /**
     * Request code matched in onRequestPermissionsResult; the key below marks that the request was
     * already made.
     */
    static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 111;
    static final String PREFS_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";

    /**
     * Does nothing once the permission is granted. When Android asks for a rationale, the request
     * is made only after the user confirms the explanation dialog; otherwise it is made directly.
     */
    private void notificationPermissionRequest() {
    	// POST_NOTIFICATIONS not granted
    	if((ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED)) {
			//now, check should requestPermissionRationale...so
			if(ActivityCompat.shouldShowRequestPermissionRationale(	this, Manifest.permission.POST_NOTIFICATIONS)){
				showMessageOK(getString(R.string.perm_request_notification),
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,	int which) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								ActivityCompat.requestPermissions(ReminderEdt.this, new String[] {Manifest.permission.POST_NOTIFICATIONS},PERMISSION_REQUEST_CODE_NOTIFICATION);
								}
							}
						});
				
				return;
	    	}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS},PERMISSION_REQUEST_CODE_NOTIFICATION);
			}
			return;
	    	}
	    }

	/**
	 * Shows a one-button dialog whose OK runs okListener.
	 */
	private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
	    new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton("OK", okListener)
	        .create()
	        .show();
	}
	// Callback for runtime-permission
	@Override
	public void onRequestPermissionsResult(	int requestCode, String[] permissions, int[] grantResults) {
		// Any answer to the notification request sets the preference, so onCreate does not ask
		// again. An empty grantResults, meaning a cancelled request, is treated as denied.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				// save preference
				Helper.savePref(PREFS_NOTIFICATION_PERMISSION_REQUESTED, true);
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.perm_request_notification_granted, Toast.LENGTH_LONG).show();
					return;
				} else {
					showMessageOK(getString(R.string.perm_request_notification_denied),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {}
							});
					return;
				}
		}
	}
}
