/*
 * Shows each fuel station from the tankstellen table with a checkbox. The checked state lives in
 * the static map TankstellenListe.checked, keyed by row id, and the adapter itself handles every
 * checkbox click. A click toggles the map entry and writes the display column at once through
 * saveStatus, which sets TankstellenListe.changed.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;

import java.util.ArrayList;

class MyTsAdapter extends ResourceCursorAdapter implements View.OnClickListener {
    final static int EDIT_ID = 1;
    private TankstellenListe tankstellenListe;
    private Cursor cur;
    private ArrayList<Boolean> itemChecked = new ArrayList<>();

    public MyTsAdapter(TankstellenListe tankstellenListe, Cursor cur) {
        // The final true turns on autoRequery; the name and id are read from the stored cursor,
        // which the adapter has moved to the row being bound.
        super(tankstellenListe, R.layout.tankstellen_item, cur, true);
        this.tankstellenListe = tankstellenListe;
        this.cur = cur;

        for (int i = 0; i < getCount(); i++)
            itemChecked.add(i, false);
    }

    @Override
    public View newView(Context con, Cursor cur, ViewGroup vg) {
        LayoutInflater il = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return il.inflate(R.layout.tankstellen_item, vg, false);
    }

    @Override
    public void bindView(View v, Context con, Cursor cu) {
        TextView tv = v.findViewById(R.id.tsNameTv);
        tv.setText(cur.getString(cur.getColumnIndex("name")));

        int id = cur.getInt(0);

        final boolean itemChecked = TankstellenListe.checked.containsKey(id) && TankstellenListe.checked.get(id);

        CheckBox view = v.findViewById(R.id.tsShowCb);
        // The shared listener finds the row only through this "id_<id>" tag.
        view.setTag("id_" + id);
        view.setChecked(itemChecked);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String idStr = (String) view.getTag();

        if (idStr != null) {
            int id = Integer.parseInt(idStr.replace("id_", ""));

            // A missing key counts as unchecked; unchecking removes the key, so the map holds only
            // checked ids.
            boolean istAusgewählt = TankstellenListe.checked.containsKey(id) && TankstellenListe.checked.get(id);
            boolean neuAusgewähltKennung = !istAusgewählt;

            if (!istAusgewählt)
                TankstellenListe.checked.put(id, true);
            else
                TankstellenListe.checked.remove(id);

            saveStatus(tankstellenListe, id, neuAusgewähltKennung);
        }
    }

    public static void saveStatus(Context con, int id, boolean selected) {
        String sqlStr;

        // Selecting id 12 runs "update tankstellen set display=1 where _id=12", and deselecting it
        // writes 0.
        sqlStr = "update tankstellen set display=" + (selected ? "1" : "0") + " where _id=" + id;

        Datenbank dbhelper = new Datenbank(con);
        SQLiteDatabase DB = dbhelper.getWritableDatabase();
        DB.execSQL(sqlStr);
        DB.close();
        dbhelper.close();

        // Set after the write so the list can tell that the display flags changed.
        TankstellenListe.changed = true;
    }
}
