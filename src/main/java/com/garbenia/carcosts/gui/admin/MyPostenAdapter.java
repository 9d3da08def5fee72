/*
 * Builds the rows of the cost item list: the item name on the first line and a description on the
 * second. The description joins the category, workshop and car names, taken from lookup maps in
 * PostenList, with labels for inactive workshops and one-time payments. The icon is chosen by the
 * master category.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.garbenia.carcosts.R;

//Adapter der Posten-Liste ---------------------------------------------------
class MyPostenAdapter extends ResourceCursorAdapter {
    public MyPostenAdapter(Context con, Cursor cur) {//Konstruktor
        super(con, R.layout.posten_item, cur);
    }

    @Override
    public View newView(Context con, Cursor cur, ViewGroup vg) {//View erzeugen
        LayoutInflater il = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//Inflater holen
        return il.inflate(R.layout.posten_item, vg, false);//Neue View mit Inflater und Layoutdatei erstellen
    }

    @Override
    public void bindView(View v, Context con, Cursor cu) {//View an Cursor binden
        TextView tv_name = v.findViewById(R.id.postenListName);
        TextView tv_wh_name = v.findViewById(R.id.postenListWh);
        ImageView iv = v.findViewById(R.id.postenListSymbol);

        // The workshop map is keyed by the wh column as a string, while the category and car maps
        // use int keys.
        String wh_name = PostenList.whHm.get(cu.getString(cu.getColumnIndex("wh")));//Name der Werkstatt (mit ID) aus HashMap suchen
        String kat_text = PostenList.katHm.get(cu.getInt(cu.getColumnIndex("master_kat")));//Kategorie aus HashMap suchen
        int masterKat = cu.getInt(cu.getColumnIndex("master_kat"));

        StringBuilder beschreibungSB = new StringBuilder();

        beschreibungSB.append(kat_text);

        // "none" marks an item without a workshop; the car name is appended only inside this
        // branch.
        if (!cu.getString(cu.getColumnIndex("wh")).equals("none")) {//nur wenn eine Werkstatt zugeordnet ist
            beschreibungSB.append(" - ");
            beschreibungSB.append(wh_name);

            if (cu.getInt(cu.getColumnIndex("wh_aktiv")) == 0)//wenn deaktiviert
                beschreibungSB.append(" (" + PostenList.disabled + ")");

            String carName = PostenList.carHm.get(cu.getInt(cu.getColumnIndex("car")));
            beschreibungSB.append(" - ");
            beschreibungSB.append(carName);
        }

        // For category "K", workshop "W" and car "C", a one-time income reads "K - W - C - "
        // followed by the PostenList.einmalEinnahme label.
        if (cu.getInt(cu.getColumnIndex("einmal_zahlung")) == 1) {//Falls Einmalzahlung
            if (masterKat == 8) {
                beschreibungSB.append(" - ");
                beschreibungSB.append(PostenList.einmalEinnahme);
            } else {
                beschreibungSB.append(" - ");
                beschreibungSB.append(PostenList.einmalKosten);
            }
        }

        tv_name.setText(cu.getString(cu.getColumnIndex("name")));
        tv_wh_name.setText(beschreibungSB.toString());

        // Any category other than 4 and 8 gets the generic invoice icon.
        if (masterKat == 4)//Master_Kat = 4 ist die Kategorie Reparatur
            iv.setImageResource(R.drawable.reparatur);
        else if (masterKat == 8)//Master_Kat = 8 ist die Kategorie Einnahme
            iv.setImageResource(R.drawable.einnahmen);
        else
            iv.setImageResource(R.drawable.rechnung);
    }
}
