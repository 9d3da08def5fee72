/*
 * Holds one row of the alarms table in public fields that mirror its columns. Callers set the
 * fields directly, or fill them with load, which reads the row with the given _id. save writes the
 * fields back: it inserts a new row when given id 0 and updates the matching row otherwise. One
 * record type serves both time-based and distance-based alarms, and the type field records which
 * kind a row is.
 */
package com.garbenia.carcosts.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

public class Alarm {

	/**
	 * Only load sets this field. save never updates it, so after an insert the caller must keep
	 * the id that save returns.
	 */
	public long id;				//id, PK
	public int reminderId;		//ReminderID
	public int car;				//car fk
	
	//Zustand
	public int active;			//active = alarm managed / aktiv
	public int done;			//alarm handled, confirmed
	public int snooze;			//short alarm to remember

	public String type;			//zeit, km
	
	public String	title;		//short description Title for Intent and Reminder
	public String   message;	//message Text for Intent

	//geplanter Zeitpunkt bzw Disttanz
	public long timeMsSched;	//Zeitpunkt intended
	public int	distanceSched;	//Distanz intended
	
	//next Zeitpunkt bzw Disttanz
	public long timeMsNext;		//Zeitpunkt next
	public int	distanceNext;	//Distanz next
	
	public long intervalMs;		//InterVall in ms
	public int intervalDistance;//interval in distance
	public int sound;			//Ton für Alarm
	public int led;				//LED für Alarm

   /**
    * Starting with "undef" means type is never null before load runs. After load, a null column
    * becomes "time".
    */
   public Alarm() {
	   type = "undef";
	}

   //*****************************************************************************************************
   // Load
   //*****************************************************************************************************      	

	public void load(long theID) {
       // Zugriff auf Datenbank herstellen, lesend
  	   	Cursor cur = DBZugriff.getCursorRaw("select * from alarms where _id=" + theID);

      	// If no row has that id, every field keeps its current value: 0, or "undef" for type on a
      	// fresh object.
      	if (cur.moveToFirst()) {
          	id        						= cur.getLong   (cur.getColumnIndex("_id"));
          	reminderId  				= cur.getInt   (cur.getColumnIndex("reminder_id"));
       		car  				= cur.getInt   (cur.getColumnIndex("car"));
          	active    						= cur.getInt   (cur.getColumnIndex("active"));
       		done  						= cur.getInt   (cur.getColumnIndex("done"));
       		snooze  					= cur.getInt   (cur.getColumnIndex("snooze"));
       		type     						= cur.getString(cur.getColumnIndex("type"));
       		title     						= cur.getString(cur.getColumnIndex("title"));
       		message     					= cur.getString(cur.getColumnIndex("message"));
       		//Zeit
       		timeMsSched     					= cur.getLong(cur.getColumnIndex("timeMs_sched")); 
       		timeMsNext     					= cur.getLong(cur.getColumnIndex("timeMs_next"));
          	intervalMs 						= cur.getLong   (cur.getColumnIndex("intervalMs"));
      		//Km
      		distanceSched     				= cur.getInt(cur.getColumnIndex("distance_sched"));
      		distanceNext     				= cur.getInt(cur.getColumnIndex("distance_next"));
          	distanceSched 					= cur.getInt   (cur.getColumnIndex("distance_sched"));
          	intervalDistance 				= cur.getInt   (cur.getColumnIndex("interval_distance"));
          	sound 							= cur.getInt   (cur.getColumnIndex("sound"));
          	led 							= cur.getInt   (cur.getColumnIndex("led"));
          	// Without this fallback, rows stored without a type would make callers such as the
          	// notification code fail when they call type.equals.
          	if (type == null) type = "time";
      	}

      	// The cursor is closed whether or not a row was found.
      	cur.close();
   }

   
   //*****************************************************************************************************
   // Save, Update and Insert Alarm
   //*****************************************************************************************************      	
    public long save(long theID) {    	   
    	// Objekt durch Anhängen der Daten speichern
        ContentValues rowValues = new ContentValues();

         // _id is not among the columns. On insert the database assigns it, and on update it
         // selects the row to change.
         rowValues.put("reminder_id",			reminderId);
         rowValues.put("car", 					car);
         rowValues.put("active", 				active);
         rowValues.put("done", 					done);
         rowValues.put("snooze", 				snooze);
         rowValues.put("type", 					type);
         rowValues.put("title", 				title);
         rowValues.put("message", 				message);
         rowValues.put("timeMs_sched", 			timeMsSched);
         rowValues.put("timeMs_next", 			timeMsNext);
         rowValues.put("intervalMs", 			intervalMs);
         rowValues.put("distance_sched", 		distanceSched);
         rowValues.put("distance_next", 		distanceNext);
         rowValues.put("distance_sched", 		distanceSched);
         rowValues.put("interval_distance", 	intervalDistance);
         rowValues.put("sound", 				sound);                    
         rowValues.put("led", 					led);

         // A new DBZugriff is created on the application context for each save.
         DBZugriff czugriff = new DBZugriff(MyApp.getAppCtx());

       // Erzeuge   Datensatz
       if (theID == 0) {
        // An id of 0 means the alarm is new. The id that insertDS returns becomes the return
        // value, for example 42 for the new row.
        theID = czugriff.insertDS("alarms",rowValues);
       
       // Update Objekt
       } else {
      	// The row is matched on _id. The id passed in is returned unchanged, so save(17) returns
      	// 17.
      	czugriff.updateDS("alarms", rowValues, "_id="+theID);
       }
       
       return theID;
   }
}
