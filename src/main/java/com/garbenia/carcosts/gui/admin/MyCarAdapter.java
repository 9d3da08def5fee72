/*
 * Fills each row of the car list from a cursor over cars: the name (with a sold note when spritsub
 * is positive), the fuel type, the current odometer reading and one average consumption line per
 * fuel the car's setting allows. bindView runs further queries on the verlauf table for every row
 * it binds. It then loads the car photo in a CarBitmapTask on the thread pool, using the file name
 * stored in CarList.bitmapFilenames under the row id. Each image view keeps its running task in a
 * tag, so a recycled row cancels the old load before starting a new one.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.CarBitmapTask;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;

import java.text.DecimalFormat;
import java.util.HashMap;

//Adapter der Autoliste ---------------------------------------------------
class MyCarAdapter extends ResourceCursorAdapter {
    static HashMap<Integer, Boolean> executed = new HashMap<Integer, Boolean>();

    //Konstruktor
    public MyCarAdapter(Context con, Cursor cur) {
        // The same layout is inflated again in newView, so both must name the same resource.
        super(con, R.layout.car_item, cur);
    }

    //Methode zum Erstellen einer View  (newView) ---------------------
    @Override
    public View newView(Context con, Cursor cur, ViewGroup vg) {
        //Erzeuge View mit car_item
        LayoutInflater il = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; attachToRoot is false because the list
        // attaches the row itself.
        return il.inflate(R.layout.car_item, vg, false);
    }

    //Methode zum View binden (bindView) -------------------------------------
    @Override
    public void bindView(View v, Context con, Cursor cu) {
        // pref_verbrauch starts empty and collects one consumption line per fuel, each led by a
        // newline, so it can be appended directly after the odometer line.
        String kraftStoffStr, pref_verbrauch = "";
        double letzterTacho = 0;
        Cursor letzteFuellung;//Cursor für die Abfragen auf den Verlauf
        int verbrSprit;
        double fuellungSumme;
        double summe = 0;

        DecimalFormat df = new DecimalFormat("0.0");
        DecimalFormat df0 = new DecimalFormat("0");
        MyApp.getPrefs();

        //aktuellen Kilometerstand suchen --------------------------------------------------
        letzteFuellung = DBZugriff.getCursor(
                "verlauf",//FROM
                false,
                new String[]{"max(tacho)"},//SELECT
                "car=" + cu.getInt(0),//WHERE
                null,//ORDER BY
                "1");//LIMIT
        // A highest reading of 0 is treated the same as no entries, so such a car also falls back
        // to its start reading tacho_anfang.
        if (letzteFuellung.moveToFirst())
            letzterTacho = letzteFuellung.getDouble(0);
        letzteFuellung.close();

        if (letzterTacho == 0.0)//Falls nichts gefunden wurde (Keine Füllungen erfasst)
            letzterTacho = cu.getDouble(cu.getColumnIndex("tacho_anfang"));

        //wenn use_tacho-Eintrag > max(tacho) aus verlauf, dann use_tacho-Eintrag bei KmStand verwenden
        if (cu.getLong(cu.getColumnIndex("spritsub")) > 0
                && cu.getInt(cu.getColumnIndex("use_tacho")) > letzterTacho)
            letzterTacho = cu.getInt(cu.getColumnIndex("use_tacho"));

        verbrSprit = cu.getInt(cu.getColumnIndex("sprit"));//Sprit ermitteln

        // The car's fuel setting indexes a table of fuel indices, and the loop runs one
        // consumption query per listed fuel.
        int[] kraftStoffe = Helper.car_sprit_auswahl[verbrSprit];

        for (int kraftStoff : kraftStoffe) {
            //Durchschnittsverbrauch berechnen
            letzteFuellung = DBZugriff.getCursor(
                    "verlauf",//FROM
                    false,
                    new String[]{"sum(vol),sum(entfernung)"},    //SELECT
                    "car=" + cu.getInt(0) + " AND entfernung>0 AND kat=0 AND teilbetankung=0 AND sprit=" + kraftStoff,    //WHERE
                    null,         //ORDER BY
                    null);         //LIMIT

            // An aggregate query without GROUP BY always returns one row, so a line is added for
            // every fuel even when nothing matched.
            if (letzteFuellung.moveToFirst()) {
                fuellungSumme = letzteFuellung.getDouble(0);
                summe = letzteFuellung.getDouble(1);

                // fuellungSumme is reused here to hold the computed consumption instead of the
                // volume sum.
                fuellungSumme = Verbrauch.kalkVerbrauch(fuellungSumme, summe, kraftStoff);

                kraftStoffStr = Helper.sprit_eh[kraftStoff].equals(Helper.EH_STROM) ? MyApp.verbrBezStrom : MyApp.verbrBez;

                // Formatted with one decimal place, so 6.27 is shown as 6.3 in a locale that uses
                // a dot separator.
                pref_verbrauch = pref_verbrauch + "\n" + df.format(fuellungSumme) + " " + kraftStoffStr;

                // The fuel name is appended only for multi-fuel cars, so single-fuel rows stay
                // short.
                if (kraftStoffe.length > 1)//wenn mehr als ein Kraftstoff eines Autos angezeigt werden soll
                    pref_verbrauch = pref_verbrauch + " (" + MyApp.appCtx.getResources().getStringArray(R.array.spritart_anzeige)[kraftStoff] + ")";
            }
            letzteFuellung.close();
        }
        int row_id = cu.getInt(0);

        // Shows the fuel type text, then the odometer with no decimals and the distance unit, then
        // the consumption lines.
        String carsInfos = CarList.res.getStringArray(R.array.car_sprit_anzeige)[cu.getInt(cu.getColumnIndex("sprit"))] +
                "\n" + df0.format(letzterTacho) + " " + MyApp.entfEh +
                pref_verbrauch;

        ImageView iv = (ImageView) v.findViewById(R.id.carItemIv);
        TextView tv = (TextView) v.findViewById(R.id.carText1);
        TextView tv2 = (TextView) v.findViewById(R.id.carText2);

        String carsName = cu.getString(cu.getColumnIndex("carname"));

        if (cu.getLong(cu.getColumnIndex("spritsub")) > 0)//Falls Auto verkauft wurde
            carsName = carsName + "\n" + MyApp.getAppCtx().getString(R.string.cars_soldText);

        tv.setText(carsName);
        tv2.setText(carsInfos);

        // Null when CarList holds no file name for this row id, which the check below treats like
        // "NOFOTO".
        String dateiname = CarList.bitmapFilenames.get(row_id);

        //Bild aus Datei laden (in CarBitmapTask)
        Object alterTask = iv.getTag(R.id.carItemIv);//noch laufendes Laden für diese View abbrechen
        if (alterTask instanceof CarBitmapTask)
            ((CarBitmapTask) alterTask).cancel(false);
        // Cleared before branching so a row showing the placeholder keeps no reference to a
        // cancelled task.
        iv.setTag(R.id.carItemIv, null);
        if (dateiname == null || dateiname.equals("NOFOTO")) {//falls kein Bild vorhanden
            iv.setImageResource(R.drawable.admin_cars);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {//Bild aus Datei lesen
            CarBitmapTask task = new CarBitmapTask(dateiname, iv, CarList.fotoWidth, CarList.fotoHeight);
            iv.setTag(R.id.carItemIv, task);
            // The thread pool executor lets several rows load their photos in parallel rather than
            // one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
