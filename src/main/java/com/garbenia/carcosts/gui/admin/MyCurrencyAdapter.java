/*
 * Shows each currency row from the rates table with a checkbox and a display name. The checked
 * state lives in the static map CurrencyFilter.checked, keyed by row id. The adapter itself is the
 * click listener for every checkbox: a click toggles the map entry and writes the new state
 * straight to the database through saveStatus, which also sets CurrencyFilter.changed. Checkboxes
 * for the base and the selected currency are disabled.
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

class MyCurrencyAdapter extends ResourceCursorAdapter implements View.OnClickListener {
    private CurrencyFilter currencyFilter;
    /**
     * bindView reads from this field instead of its parameter, which gives the current row only
     * while this is the adapter's own cursor.
     */
    private Cursor cur;

    public MyCurrencyAdapter(CurrencyFilter currencyFilter, Cursor cur) {//Konstruktor, wird mit Cursor aufgerufen
        // The final true turns on autoRequery for the cursor.
        super(currencyFilter, R.layout.currency_list_item, cur, true);
        this.currencyFilter = currencyFilter;
        this.cur = cur;
    }

    @Override
    public View newView(Context con, Cursor cur, ViewGroup vg) {//View erzeugen
        LayoutInflater il = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//Inflater holen
        return il.inflate(R.layout.currency_list_item, vg, false);//Neue View mit Inflater und Layoutdatei erstellen
    }

    @Override
    public void bindView(View v, Context con, Cursor cu) {//View an Cursor binden

        int id = cur.getInt(0);

        // An id missing from the map counts as unchecked.
        final boolean itemChecked = CurrencyFilter.checked.containsKey(id) && CurrencyFilter.checked.get(id);

        TextView tv = v.findViewById(R.id.curCodeTv);
        String code = cur.getString(cur.getColumnIndex("currency"));

        // Falls back to the raw currency code when no display name is known.
        String curName = CurrencyFilter.curNames.containsKey(code) ? CurrencyFilter.curNames.get(code) : code;
        tv.setText("" + curName);

        CheckBox view = v.findViewById(R.id.curShowCb);
        // One listener serves all rows, so the row id travels in the tag as "id_<id>" and is
        // parsed back in onClick.
        view.setTag("id_" + id);
        view.setChecked(itemChecked);
        view.setOnClickListener(this);

        // The base and the selected currency cannot be toggled.
        if (code.equals(CurrencyFilter.baseCurrency) || code.equals(CurrencyFilter.selectedCurrency))
            view.setEnabled(false);
        else
            view.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        String idStr = (String) view.getTag();

        if (idStr != null) {
            int id = Integer.parseInt(idStr.replace("id_", ""));

            boolean istAusgewählt = CurrencyFilter.checked.containsKey(id) && CurrencyFilter.checked.get(id);
            boolean neuAusgewähltKennung = !istAusgewählt;

            // Unchecking removes the key rather than storing false, so the map holds only checked
            // ids.
            if (!istAusgewählt)
                CurrencyFilter.checked.put(id, true);
            else
                CurrencyFilter.checked.remove(id);

            saveStatus(currencyFilter, id, neuAusgewähltKennung);
        }
    }

    /**
     * Selected maps to plh0 NULL and unselected to '0'; unchecking id 5 runs "update rates set
     * plh0='0' where _id=5". Each call opens and closes its own database helper, then sets
     * CurrencyFilter.changed.
     */
    public static void saveStatus(Context con, int id, boolean selected) {
        String sqlStr;

        if (!selected)
            sqlStr = "update rates set plh0='0' where _id=" + id;
        else
            sqlStr = "update rates set plh0=null where _id=" + id;

        Datenbank dbhelper = new Datenbank(con);
        SQLiteDatabase DB = dbhelper.getWritableDatabase();
        DB.execSQL(sqlStr);
        DB.close();
        dbhelper.close();

        CurrencyFilter.changed = true;
    }
}
