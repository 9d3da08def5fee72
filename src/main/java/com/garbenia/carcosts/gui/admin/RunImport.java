/*
 * Writes the lines of a CSV file, already read into memory, into the verlauf table as fuel entries
 * for one car, in the background. The constructor copies the separators, column map, header flag
 * and car id from static fields of ImportCsv2 and shows a progress dialog the user cannot cancel.
 * doInBackground first maps the spinner choices to column indices and checks the mandatory
 * columns. It then splits, parses and checks each line chronologically before inserting it and
 * updating consumption data through Verbrauch. Per-line failures are gathered into one message,
 * which onPostExecute shows after dismissing the dialog.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Spinner;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// hier wird der richtige Teil des Imports ausgeführt
class RunImport extends AsyncTask<Void, Long, Boolean> {

    /**
     * The message dialog finishes this activity when its OK is pressed; mContext supplies the
     * resources and hosts both dialogs.
     */
    Activity activity;
    Context mContext;
    // neues Array für die Auswahl der Spalteninhalte
    Spinner[] spf;
    // Aktuelle Zeile mit Inhalt
    int ersteDatenZeileNr;
    // CSV Datei: Zeile (= Datensatz)
    String[] inhalt;
    // Progress-Dialog
    ProgressDialog mDialog;

    boolean error=false;
    // Dezimal- und Spaltentrennzeichen
    String decSeparator;
    /**
     * Compared char by char while splitting, and also passed to String.split as a one-character
     * regular expression.
     */
    char colSeparator;
    // Hash: Spalten-Bezeichnung und Spaltenposition beginnend mit 0
    HashMap<String, Integer> spalten;
    /**
     * Only shifts the record number reported in error messages.
     */
    boolean isHeader;
    String fileName;
    // AutoId aus DB
    int car=0;
    // Info- / Warnmeldungen
    String assignError ="";
    /**
     * onPostExecute chooses its dialog by which of these two strings is non-empty, checking
     * assignError first.
     */
    String importError ="";

    // Konstruktor
    RunImport(Activity activity, Context mContext, Spinner[] spf, int ersteDatenZeileNr, String[] inhalt, String fileName) {
        super();

        this.activity= activity;
        this.mContext= mContext;
        this.spf= spf;
        this.ersteDatenZeileNr= ersteDatenZeileNr;
        this.inhalt= inhalt;
        this.fileName= fileName;
        // spalten receives the same map object as ImportCsv2.spalten, so initSpalten and
        // setSpaltenZuordnung change that shared map as well.
        decSeparator= ImportCsv2.decSeparator;
        colSeparator= ImportCsv2.colSeparator;
        spalten= ImportCsv2.spalten;
        isHeader= ImportCsv2.isHeader;
        car= ImportCsv2.car;

        // progress dialog während läuft
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(MyApp.getAppCtx().getString(R.string.import_runningMsg));
        // The dialog is already shown here, before the task runs, and only onPostExecute dismisses
        // it; with both cancel options off, the user cannot close it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }


    /**
     * Runs in the background: it checks the column assignment, imports every data line and builds
     * either assignError or importError for onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        boolean error= false;

        // Spaltenzuordnungen initialisieren und aus spf setzen und auf Vollständigkeit prüfen
        initSpalten();
        // The order matters: initSpalten first sets every known key to -1, so a field no spinner
        // chose still reads -1 in the checks and in parseZeile.
        setSpaltenZuordnung(spf);
        ZuordnungError zuordnungError= testSpaltenZuordnung();
        // Code 0 means the mandatory columns are all assigned; otherwise nothing is imported.
        if (zuordnungError.code==0) {

            // DB Zugriff über Datenbank
            Datenbank db = new Datenbank(MyApp.getInstance());
            // This handle serves the duplicate-timestamp check and the inserts, and it is closed
            // right after the line loop. Other reads go through DBZugriff.
            SQLiteDatabase dbi = db.getWritableDatabase();

            String error_msg = "";

            Cursor cs=DBZugriff.getCursor("cars",false,new String[]{"sprit"},"_id="+car,"","");
            int sprit=0;
            if (cs.moveToFirst()) sprit=cs.getInt(0);
            // The car's sprit value is mapped before use: 4 becomes 1, 5 becomes 0 and other
            // values stay as they are. The result is written to every row and passed to the
            // chronology test.
            if (sprit==4) sprit=1;
            else if (sprit==5) sprit=0;
            cs.close();

            // Starts at ersteDatenZeileNr, so lines before it, such as a header, are never parsed.
            for (int z = ersteDatenZeileNr; z < inhalt.length; z++) {
                String zeile = inhalt[z];

                String[] wert = splitZeile(zeile);

                // parsen der Zeilen-Inhalte als Konstanten für den dbWrite
                Csv csv = parseZeile(wert);

                double lastTacho = 0;

                // finde den Tachostand vom letzten Eintrag
                Cursor cursor = DBZugriff.getCursor("verlauf", false, new String[]{"tacho"}, "_id!=0 AND tsm<" + csv.tsm + " AND kat=0 AND car=" + car, "tacho DESC", "1");
                if (cursor.moveToFirst())
                    lastTacho = cursor.getDouble(0);
                cursor.close();

                if (!csv.error) {
                    // testen der Chronologie anhand Tachostand
                    if (Datum.testTachostand(0, csv.tsm, car, csv.tacho, sprit).error==0) {

                        // Eintrag vorbereiten
                        int kat=0;
                        int master_kat=0;

                        // Prüfe ob ein Eintrag für diesen TS vorhand ist falls ja füge eine ms hinzu
                        cursor=dbi.rawQuery("select _id from verlauf where kat=0 and tsm="+csv.tsm,null);
                        if (cursor.moveToFirst()) {
                            csv.tsm++;
                        }
                        cursor.close();

                        ContentValues vs=new ContentValues();
                        vs.put("ts",csv.datum);
                        vs.put("tsm",csv.tsm);
                        vs.put("master_kat",master_kat);
                        vs.put("kat",kat);
                        vs.put("fahrer",1);
                        vs.put("car",car);
                        vs.put("tacho",csv.tacho);
                        // Both distance fields get the difference to the previous reading computed
                        // above.
                        vs.put("entfernung0",(csv.tacho-lastTacho));
                        vs.put("entfernung",(csv.tacho-lastTacho));
                        vs.put("notiz",csv.notiz);
                        vs.put("kosten",csv.kges);
                        vs.put("tankstelle",0);
                        vs.put("sprit",sprit);
                        vs.put("sprit_sub",0);
                        vs.put("vol0",csv.vol);
                        vs.put("vol",csv.vol);
                        vs.put("teilbetankung",csv.tb);
                        vs.put("plh0", System.currentTimeMillis());

                        // insertOrThrow raises an SQLException instead of returning -1 on failure.
                        // The three Verbrauch updates run only when a row id came back.
                        long id = dbi.insertOrThrow("verlauf", null, vs);
                        if (id > 0) {
                            // Temporäre 'Nächste Betankung'
                            Verbrauch.setNextFuelStop(csv.tsm, car, csv.tacho);
                            // Verbrauchsgrundlage für das Neuanlegte
                            Verbrauch.setVollBetankung(id);
                            // Nächste Vollbetankung vormerken (für später)
                            Verbrauch.setNextVollBetankung(csv.tsm, car, sprit);
                        }

                    } else {
                        // Reports a 1-based record number. With a header the header line is not
                        // counted, e.g. z=1 gives record 1 with a header and record 2 without.
                        int data_record_x_line=z+1;
                        if (isHeader)
                            data_record_x_line = z;
                        // chronologischer Fehler
                        error_msg += this.mContext.getResources().getString(R.string.import_datensatz) + " " +
                                data_record_x_line + ": " +
                                this.mContext.getString(R.string.import_err_chronologie) + "\n";
                    }
                } else {
                    // Zeile ist fehlerhaft
                    int data_record_x_line=z+1;
                    if (isHeader)
                        data_record_x_line = z;
                    error_msg += this.mContext.getResources().getString(R.string.import_datensatz) + " " +
                            data_record_x_line + ": " +
                            csv.errMsg + "\n";
                }
            }

            // Closed before the follow-up work, which reads the car through DBZugriff.
            dbi.close();

            // firstBetankungen setzen
            Cursor cursor= DBZugriff.getCursor("cars",false,new String[]{"tacho_anfang","vollgetankt","sprit"},"_id="+car,"","");
            if (cursor.moveToFirst()) {
                int _sprit=cursor.getInt(cursor.getColumnIndex("sprit"));
                // für alle sprit_sub
                for (int sprit_sub : Helper.car_sprit_auswahl[_sprit]) {
                    Verbrauch.setFirstBetankung(car, cursor.getInt(cursor.getColumnIndex("vollgetankt")),
                            cursor.getDouble(cursor.getColumnIndex("tacho_anfang")), _sprit);
                }
            }
            cursor.close();

            // nicht einsortierte Datensätze Meldung
            if (error_msg.length()>0)
                importError= this.mContext.getString(R.string.import_incomplete)+"\n"+error_msg;
            else
                importError= this.mContext.getString(R.string.import_complete)+"\n"+error_msg;


        } else {
            // A failed assignment skips the whole import, and only this message is passed on.
            assignError = zuordnungError.msg;
        }

        return error;
    }

    /**
     * Runs after doInBackground. An assignment error shows the error dialog, which leaves the
     * activity open and the temporary file in place. The import summary dialog finishes the
     * activity on OK, and the file is deleted.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        // Meldungen ausgeben
        if (assignError.length()>0)
            showErrorDialog(assignError);
        else if (importError.length()>0) {
            showMessageDialog(importError);
            deleteTmpFile();
        }
        else {
            Datei.autoBackup();
            deleteTmpFile();
        }
    }

    /**
     * The file is looked up by fileName in the app's files directory; the result of delete is not
     * checked.
     */
    private void deleteTmpFile() {
        // temp-file löschen
        File dir= MyApp.getAppCtx().getFilesDir();
        File importDatei= new File(dir, fileName);
        importDatei.delete();
    }
    /**
     * Fehlermeldung. OK um zur Auswahl zurückzukehren.
     *
     * @param msg Nachrichtentext
     */
    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.Error))
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    private void showMessageDialog(String msg) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.Msg))
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the activity here returns from the import screen once the
                        // summary has been read.
                        activity.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    // Initialisierung der Spalten
    private void initSpalten() {
        // Every key from import_felder_wert is set to -1, meaning no column assigned; the later
        // Integer checks rely on each looked-up key being present.
        String[] spalten_werte = mContext.getResources().getStringArray(R.array.import_felder_wert);

        for (int i = 0; i < spalten_werte.length; i++) {
            spalten.put(spalten_werte[i], -1);
        }
    }

    // Spaltenzuordnung
    private void setSpaltenZuordnung(Spinner spf[]) {
        String[] spalten_werte = mContext.getResources().getStringArray(R.array.import_felder_wert);

        // Spinner i stands for CSV column i, and its selected entry names the field stored at
        // index i; e.g. a third spinner set to "tacho" gives tacho=2. If two spinners pick the
        // same field, the later column wins.
        for (int i = 0; i < spf.length; i++) {
            String key = spalten_werte[spf[i].getSelectedItemPosition()];
            spalten.put(key, i);
        }
    }

    // Prüfe ob die Pflichtfelder zugeordnet wurden
    private ZuordnungError testSpaltenZuordnung() {
        // Checks run in order and the first failure returns: 1 means no date, 2 no tacho, 3 and 4
        // mean neither volume nor both cost columns, 5 means a volume with neither cost nor unit
        // price. The keys must exist in the map, because unboxing a null lookup would throw.
        ZuordnungError zuordnungError= new ZuordnungError();

        // Pflichtfelder
        if (spalten.get("datum") == -1) {
            zuordnungError.msg = mContext.getResources().getString(R.string.import_msg_datum) + "\n";
            zuordnungError.code = 1;
            return zuordnungError;
        }
        if (spalten.get("tacho") == -1) {
            zuordnungError.msg = mContext.getResources().getString(R.string.import_msg_tacho) + "\n";
            zuordnungError.code = 2;
            return zuordnungError;
        }
        // Without a volume column, both the total cost and the unit price are needed, because
        // parseZeile then derives the volume as kges / kvol.
        if (spalten.get("vol") == -1) {
            if (spalten.get("kges") == -1) {
                zuordnungError.msg = mContext.getResources().getString(R.string.import_msg_volorprice) + "\n";
                zuordnungError.code = 3;
                return zuordnungError;
            }
            if (spalten.get("kvol") == -1) {
                zuordnungError.msg = mContext.getResources().getString(R.string.import_msg_volorvolprice) + "\n";
                zuordnungError.code = 4;
                return zuordnungError;
            }
        } else if (spalten.get("kges") == -1 && spalten.get("kvol") == -1) {
            zuordnungError.msg = mContext.getResources().getString(R.string.import_msg_priceorunitprice) + "\n";
            zuordnungError.code = 5;
        }

        return zuordnungError;
    }

    /**
     * Zerlege eine Zeile der CSV-Datei in ihre Inhalte.
     *
     * @param tmp Eine kommaseparierte Zeile als String
     * @return Ein Array (String) mit den Feldinhalten (= Wert1, Wert2, Wert3...)
     */
    private String[] splitZeile(String tmp) {
        // zerlege die Liste in die einzelnen Spalten
        tmp = tmp == null ? "Empty line" : tmp;

        // Separators inside double quotes are replaced by a placeholder so that split leaves them
        // alone. With ';', the line a;"b;c";d becomes a, b;c and d.
        StringBuilder sb= new StringBuilder();
        boolean inQuotes= false;
        for (int i=0; i<tmp.length(); i++) {
            char currentChar = tmp.charAt(i);
            if (currentChar == '"') {
                inQuotes = !inQuotes; // toggle state
                sb.append(currentChar);
            }
            else if (currentChar == colSeparator) {
                if (inQuotes) {
                    sb.append("<_colSep_>");
                } else {
                    sb.append(currentChar);
                }
            }
            else
                sb.append(currentChar);
        }

        // The doubled quotes are replaced by an apostrophe before single quotes are removed;
        // otherwise an escaped quote would vanish. String.split also drops trailing empty fields,
        // so a line can have fewer fields than assigned columns.
        String[] wert= sb.toString().replace("\"\"", "'").replace("\"", "").split(colSeparator+"");

        // zurücktranslatieren
        for (int i=0;i<wert.length;i++) {
            wert[i]= wert[i].replace("<_colSep_>", colSeparator+"");
        }

        return wert;
    }

    // Zerlege eine Zeile der CSV-Datei in ihre Inhalte, liefere Daten mit Instanz zurück
    private Csv parseZeile(String[] wert) {

        // Each field is read only when its column is assigned and lies within this line's field
        // count; otherwise the Csv default stays.
        Csv csv = new Csv();

        // Feldanzahl pro Zeile (Länge des Arrays wert)
        int FELDER = wert.length;

        if ((spalten.get("datum") != -1) && (spalten.get("datum") < FELDER)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // aus dem Array-String "Datum" ein Datumsobjekt erstellen
            DatumClass datum= new DatumClass();
            try {
                datum= parseTimestamp(wert[spalten.get("datum")]);
            } catch (Exception e1) {
                // A thrown exception is handled the same way as a date no format matched.
                datum.error=1;
            }
            if (datum.error==0) {
                // The date is stored as text in yyyy-MM-dd HH:mm:ss and as milliseconds in tsm.
                csv.datum = dateFormat.format(datum.cal.getTime());
                csv.tsm = datum.tsm;
            } else {
                csv.error= true;
                csv.errMsg= mContext.getString(R.string.import_err_datum);
            }
        }

        if (spalten.get("notiz") != -1 && spalten.get("notiz") < FELDER)
            csv.notiz = wert[spalten.get("notiz")];

        if (spalten.get("tacho") != -1 && spalten.get("tacho") < FELDER)
            csv.tacho = parseDouble(wert[spalten.get("tacho")]);

        if (spalten.get("tb") != -1 && spalten.get("tb") < FELDER)
            csv.tb = parseInteger(wert[spalten.get("tb")]);

        // The volume comes either from its own column or from total cost divided by unit price,
        // e.g. 60 / 1.5 = 40. A unit price of 0 leaves it unset.
        if (spalten.get("vol") != -1) {
            if (spalten.get("vol") < FELDER)
                csv.vol = parseDouble(wert[spalten.get("vol")]);
        } else {
            double kostenGesamt= 0;
            double preisProVol= 0;
            if (spalten.get("kges") != -1 && spalten.get("kges") < FELDER)
                kostenGesamt= parseDouble(wert[spalten.get("kges")]);
            if (spalten.get("kvol") != -1 && spalten.get("kvol") < FELDER)
                preisProVol= parseDouble(wert[spalten.get("kvol")]);
            if (preisProVol>0)
                csv.vol= kostenGesamt/preisProVol;
        }

        // The total cost comes either from its own column or from volume times unit price, e.g. 40
        // * 1.5 = 60. A missing unit price makes it 0.
        if (spalten.get("kges") != -1) {
            if (spalten.get("kges") < FELDER)
                csv.kges = parseDouble(wert[spalten.get("kges")]);
        } else {
            double fuelVolume= 0;
            double preisProVol= 0;
            if (spalten.get("vol") != -1 && spalten.get("vol") < FELDER)
                fuelVolume= parseDouble(wert[spalten.get("vol")]);
            if (spalten.get("kvol") != -1 && spalten.get("kvol") < FELDER)
                preisProVol= parseDouble(wert[spalten.get("kvol")]);
            csv.kges= fuelVolume*preisProVol;
        }

        // Treibstoffbetankungen, die vol oder kges =0 enthalten, sind nicht gültig
        if (csv.vol==0 || csv.kges==0) {
            csv.error=true;
            csv.errMsg=mContext.getString(R.string.import_err_menge_kosten);
        }

        return csv;
    }

    /**
     * With "." as the decimal separator, commas count as grouping and are dropped, so 1,234.5
     * becomes 1234.5. With "," the dots are dropped and the comma becomes a dot, so 1.234,5
     * becomes 1234.5. Text that cannot be parsed yields 0.
     */
    private double parseDouble(String wert) {
        // Korrigiere Dezimaltrennzeichen für das weitere Einlesen
        if (decSeparator.equals("."))
            wert= wert.replace(",", "");
        else if (decSeparator.equals(","))
            wert= wert.replace(".", "").replace(",", ".");

        double dwert= 0;
        try {
            dwert= Double.valueOf(wert);
        } catch (Exception e) {
            // z.B. bei Vorhandensein von Buchstaben
        }
        return dwert;
    }

    /**
     * No separator handling; text that cannot be parsed yields 0.
     */
    private int parseInteger(String wert) {
        int dwert= 0;
        try {
            dwert= Integer.valueOf(wert);
        } catch (Exception e) {
            // z.B. bei Vorhandensein von Buchstaben
        }
        return dwert;
    }

    /**
     * Tries every format with the US locale, then with the German one. The first parse that gives
     * a date after the minimum wins, so the order of the format list decides between ambiguous
     * patterns.
     */
    public static DatumClass parseTimestamp(String datum) throws Exception {
        boolean error=true;
        DatumClass d = new DatumClass();
        Calendar calTmp=Calendar.getInstance();
        Calendar calMin=Calendar.getInstance();
        // Only the date fields are set, so the minimum keeps the current time of day; dates not
        // after it are rejected.
        calMin.set(1970,0,1);
        Date dateMin=calMin.getTime();

        String[] formats={"yyyy-MM-dd HH:mm","yyyy-MMM-dd HH:mm","dd-MMM-yyyy HH:mm","dd-MM-yyyy HH:mm","dd-MMM yyyy HH:mm","MMM-dd-yyyy HH:mm","MMM dd-yyyy HH:mm","MMMdd-yyyy HH:mm","dd-MM-yy HH:mm"};
        String pattern="";

        Locale[] locales={Locale.US,Locale.GERMANY};

        String timestamp=formatTimestamp(datum);

        for (int j=0;j<locales.length;j++) {
            for (int i=0;i<formats.length;i++) {
                SimpleDateFormat sdf = new SimpleDateFormat(formats[i],locales[j]);
                Date tDate=null;
                try {
                tDate=sdf.parse(timestamp);
                } catch(ParseException e) {}
                if (tDate!=null) {
                    if (tDate.after(dateMin)) {
                        calTmp.setTime(tDate);
                        pattern=formats[i];
                        error=false;
                    }
                } else error=true;
                if (!error)
                    break;
            }
            if (!error)
                break;
        }

        // On failure calTmp still holds the current time, so tsm is the present time and callers
        // must check error.
        d.error=(error) ? 1:0;
        d.cal=calTmp;
        d.tsm=calTmp.getTimeInMillis();
        d.pattern=pattern;
        return d;
    }

    // Zeit abtrennen (fehlt sie, wird " 00:00" angenommen) und Trennzeichen im Datum angleichen
    public static String formatTimestamp(String timestamp) {
        // Splits at the first " HH:mm" pattern: token[0] is the date part and tmp is everything
        // from that time on. A value without a time gets " 00:00".
        String[] token= timestamp.split(" \\d{2}:\\d{2}"); // split expects regex
        String tmp= timestamp.substring(token[0].length());
        String timeStr;
        if (tmp.equals(""))
            timeStr=" 00:00";
        else
            timeStr= tmp;
        // Dots, slashes, commas and spaces in the date part become dashes, the letter pairs st,
        // nd, rd and th are removed, and double dashes collapse. For example, dd.MM.yyyy HH:mm
        // becomes dd-MM-yyyy HH:mm.
        return token[0].replace(".", "-").replace("/", "-").replace(",", "-").replace(", ", "-").replace(" ", "-").replace("st", "").replace("nd", "").replace("rd", "").replace("th", "").replace("--", "-")+timeStr;
    }


}
