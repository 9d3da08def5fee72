/*
 * Shows each row of the reminders table as a list entry with car name and title, the interval, the
 * next pending alarm or alarms and the last completed alarm. fillProfileList rebuilds the entries
 * from database queries on every onResume. The shared list field backs both the adapter and the
 * click handler, which reads an entry's "id" by its position. Tapping an entry opens ReminderEdt
 * with that reminder's row id, and the add menu item opens it with id 0.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Reminder;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReminderList extends Activity {

    /**
     * One map per reminder, in display order. The click handler reads the "id" entry by the tapped
     * position, so this list must match the adapter's rows; fillProfileList keeps them in step by
     * clearing it and handing it to a new adapter.
     */
    private final List<Map<String, ?>> list= new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Helper.getApplicationTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminders_list);
        setTitle(R.string.rem_listpageTitle);

        ListView lv= (ListView) findViewById(R.id.remLv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
                Intent i= new Intent(ReminderList.this, ReminderEdt.class);
                // The id is stored as a Long object in the map, so it is turned back into a
                // primitive long through its string form before it becomes the "id" extra.
                i.putExtra("id", Long.parseLong(list.get(position).get("id").toString()));
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.list_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_list_add:
                Intent i= new Intent(this, ReminderEdt.class);
                // Passes 0 as the id, whereas a tapped entry passes its database row id.
                i.putExtra("id", (long)0);
                startActivity(i);
                return true;
            case R.id.menu_list_cancel:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // The list is rebuilt on every resume, so changes made in ReminderEdt show up after
        // returning from it.
        fillProfileList();
    }

    private void fillProfileList() {
        MyApp.getPrefs();
        // Cleared first because the same list object is refilled on every resume; without this,
        // entries would repeat.
        list.clear();

        Cursor cursor= DBZugriff.getCursorRaw("select _id from reminders order by _id");
        while (cursor.moveToNext()) {
            long id= cursor.getLong(0);
            Reminder reminder= new Reminder();
            reminder.load(id);
            Map<String, Object> hashMap = new HashMap<>();
            String title;
            String interval= "";

            // Auto zum Reminder-Eintrag suchen
            Cursor cursor1= DBZugriff.getCursorRaw("select carname from cars where _id="+reminder.car);
            // Stays empty when no car row matches, so the title then reads ": " followed by the
            // reminder title.
            String CarName= ""; // mache leere strings prüfbar für Anzeige (keine leeren Objekte)
            if (cursor1.moveToFirst())
                CarName= cursor1.getString(0);
            cursor1.close();

            // Oberer String in ListView -Eintrag
            title= CarName+": "+reminder.title;

            // Intervall (Meilen UND Zeit werden durch / getrennt)
            String int_m= "";
            String int_z= "";
            // Each part is shown only when its flag equals 1; the distance part is the interval
            // number followed by the unit in MyApp.entfEh.
            if (reminder.distanceActive==1)
                int_m= reminder.intervalDistance+" "+MyApp.entfEh;
            if (reminder.timeActive==1) {
                // Months win over years: a reminder with both set shows only the months, and with
                // both at zero no time part is shown.
                if (reminder.intervalMonth>0)
                    int_z= reminder.intervalMonth+" "+getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[0]; // Monate
                else if (reminder.intervalYears>0)
                    int_z= reminder.intervalYears+" "+getResources().getStringArray(R.array.reminder_zeitintervall_anzeige)[1]; // Jahre
            }
            // The slash is added only when both parts exist, e.g. 10000 and 12 months give "10000
            // <unit> / 12 <months label>".
            if (int_m.length()>0 && int_z.length()>0)
                int_m= int_m+" / ";
            interval= int_m+int_z;
            // Bezeichnungsblock vor dem Intervall-Wert
            interval= this.getString(R.string.rem_interval)+": "+interval;

            // Die nächste anvisierte Alarmzeit
            String date= getNextTimeAlarm(id);
            // A distance of 0 means there is no pending distance alarm, and an empty date means
            // there is no pending time alarm; either case leaves that part out of the text.
            int dist= getNextDistAlarm(id);
            String dist_msg= "";
            if (dist>0)
                dist_msg= dist+" "+MyApp.entfEh;
            if (date.length()>0) {
                if (dist_msg.length() > 0)
                    dist_msg = dist_msg + " / ";
                dist_msg = dist_msg + date;
            }
            date= this.getString(R.string.rem_next)+": "+dist_msg;

            // Wenn vorhanden: x km / Datum vom letzten Alarm
            String info= "";
            String alarmDate;
            // Takes the completed alarm with the latest timeMs_sched; its type decides whether a
            // previous distance or a previous date is shown.
            cursor1= DBZugriff.getCursorRaw("select type,timeMs_sched,distance_sched from alarms where reminder_id="+id+" and done=1 order by timeMs_sched desc limit 1");
            if (cursor1.moveToFirst()) {
                String type = cursor1.getString(cursor1.getColumnIndex("type"));
                // Any type other than "distance" is shown as a date.
                if (type.equals("distance")) {
                    info= this.getString(R.string.rem_prev)+": ";
                    info+= cursor1.getInt(cursor1.getColumnIndex("distance_sched"))+" "+MyApp.entfEh;
                }
                else {
                    alarmDate= this.getString(R.string.rem_prev)+": ";
                    alarmDate+= Datum.getDatestampFromMs(cursor1.getLong(cursor1.getColumnIndex("timeMs_sched")));
                    info= alarmDate;
                }

            }
            cursor1.close();

            // The previous-alarm text goes into the same "alarm" field after a line break, below
            // the next-alarm text.
            if (info.length()>0)
                date+="\n"+info;

            // "id" is not among the keys in from below, so it is never displayed and only serves
            // the click handler.
            hashMap.put("id", id);
            hashMap.put("title", title);
            hashMap.put("type", interval);
            hashMap.put("alarm", date);
            list.add(hashMap);

        }
        cursor.close();

        // String für Adapter:  field to map views
        String[] from = { "title", "type", "alarm"};
        // Feld-Id's aus /res/layout/reminders_item
        int[] views = { R.id.remTitleTv, R.id.remTypeTv, R.id.remAlarmTv};

        ListView profileLv= (ListView) findViewById(R.id.remLv);
        // from and views pair up by index, so the title, type and alarm values fill the three text
        // views of each row layout.
        SimpleAdapter adapter = new SimpleAdapter(this, list,
                R.layout.reminders_item, from, views);
        profileLv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the earliest pending time alarm of the reminder as a date stamp, or an empty string
     * when none exists or its scheduled time is 0.
     */
    private String getNextTimeAlarm(long reminder_id) {
        long nexttime=0;
        Cursor cursor= DBZugriff.getCursorRaw("select timeMs_sched from alarms where reminder_id="+reminder_id+" and type='time' and done=0 order by timeMs_sched limit 1");
        if (cursor.moveToFirst())
            nexttime= cursor.getLong(0);
        cursor.close();
        String date="";
        if (nexttime>0)
            date= Datum.getDatestampFromMs(nexttime);
        return date;
    }

    /**
     * Returns the smallest scheduled distance among the reminder's pending distance alarms, or 0
     * when there is none.
     */
    private int getNextDistAlarm(long reminder_id) {
        int dist=0;
        Cursor cursor= DBZugriff.getCursorRaw("select distance_sched from alarms where reminder_id="+reminder_id+" and type='distance' and done=0 order by distance_sched limit 1");
        if (cursor.moveToFirst())
            dist= cursor.getInt(0);
        cursor.close();
        return dist;
    }

}
