/*
 * Exports the history table as CSV, copies the SQLite database file to and from backup locations,
 * copies photos and attachments, and manages backup and photo folders. Most storage methods branch
 * on the "saf_dir" preference returned by getSafDirAsString. The value "0" selects plain File
 * access under getBackupPath or getPhotoPath. Any other value is parsed as a Storage Access
 * Framework tree URI and resolved through getSafDirAsDocumentFile to a subfolder below
 * MyApp.SAF_MAIN_DIR. Copies use the same 1024-byte read/write loop, and backups call
 * Helper.flushWalInDB before reading the database file. Results come back as booleans, MyApp int
 * error codes, or message strings where null means success.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Datei {

    public static String dir="carcosts";
    /**
     * Shared mutable state: exportVerlauf overwrites both separators on every call, so they keep
     * the last export's choice afterwards.
     */
    public static String colSeparator = ";";
    public static String decSeparator =  ",";

    /*
     * Verlauf als CSV exportieren
     */
    public static boolean exportVerlauf(Uri uri, String seperator, String decSeparator2) {
        // The arguments go into the static fields rather than locals, so the chosen separators
        // persist after this export returns.
        decSeparator = decSeparator2;
        colSeparator = seperator;
        // Lookup tables keyed by database ids: ttext maps a posten id to its name, kattext maps a
        // kat value to a master-category label, katnr maps it to the number written in the first
        // CSV column, and cartext and tankstext map car and station ids to names.
        HashMap <Integer, String> ttext = new HashMap<Integer, String>();
        HashMap <Integer, String> kattext= new HashMap<Integer, String>();
        HashMap <Integer, Integer> katnr= new HashMap<Integer, Integer>();
        HashMap <Integer, String> cartext= new HashMap<Integer, String>();
        HashMap <Integer, String> tankstext= new HashMap<Integer, String>();
        // tanks is overwritten on every row, so its initial value only matters until the first row
        // is written.
        int kat = 0;
        String tanks = "-";
        String notiz = "";

        // Only German gets German headers; every other language code, for example "fr", falls back
        // to "en".
        String sprache = Locale.getDefault().getLanguage();
        sprache = sprache.substring(0, 2);
        sprache = sprache.toLowerCase();
        if(!sprache.equals("de")) sprache = "en";

        // kat 0 is a refuelling entry with no posten row, so its label and group number 1 are
        // entered by hand.
        kattext.put( 0, MyApp.getAppCtx().getString(R.string.katspinner_tanken) );
        katnr.put( 0, 1 );

        //Postenbezeichnungen in Hash einlesen
        Cursor c =  DBZugriff.getCursor("posten", false, new String[] {"_id", "name", "master_kat"}, "", "_id", null);

        while(c.moveToNext()) {
            // Each posten row contributes a name, a label and a group number under its own _id.
            int k = c.getInt(0);
            String s = c.getString(1);
            // master_kat is stored 1-based while the array is 0-based, hence the -1. The group
            // number is master_kat + 1 because 1 is taken by refuelling: master_kat 3 reads array
            // index 2 and gets group number 4.
            String s2 = MyApp.getAppCtx().getResources().getStringArray(R.array.master_kat_anzeige)[c.getInt(2)-1];

            ttext.put( k, s );
            kattext.put( k, s2 );
            katnr.put( k, c.getInt(2) + 1 );
        }
        c.close();
        // kat -2 marks a note entry, which gets its own label and group number 10.
        kattext.put( -2, MyApp.getAppCtx().getString(R.string.katspinner_notiz) );
        katnr.put( -2, 10 );

        //carnames einlesen
        c =  DBZugriff.getCursor("cars", false, new String[] {"_id", "carname"}, "", "_id", null);
        while(c.moveToNext()) {
            int k = c.getInt(0);
            String s = c.getString(1);
            cartext.put( k, s );
        }
        c.close();
        //Tankstellennamen einlesen
        c =  DBZugriff.getCursor("tankstellen", false, new String[] {"_id", "name"}, "", "_id", null);
        while(c.moveToNext())
        {
            int k = c.getInt(0);
            String s = c.getString(1);
            tankstext.put( k, s );
        }
        c.close();


        // Declared outside the try so the IOException handler can close whatever was opened before
        // the failure.
        BufferedWriter out = null;
        Cursor daten = null;
        try {
            OutputStream fos = MyApp.getAppCtx().getContentResolver().openOutputStream(uri);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            out = new BufferedWriter(osw);
            // The header row is built in one StringBuilder and written in a single call. The last
            // column has no trailing separator.
            StringBuilder sb = new StringBuilder();

            //Spaltenüberschriften schreiben
            if(sprache.equals("de"))
            {
                sb.append("\"Postengruppe Nr.\"" + colSeparator);
                sb.append("\"Zeit\"" + colSeparator);
                sb.append("\"Postengruppe\"" + colSeparator);
                sb.append("\"Posten\"" + colSeparator);
                sb.append("\"Auto\"" + colSeparator);
                sb.append("\"Tacho\"" + colSeparator);
                sb.append("\"Strecke\"" + colSeparator);
                sb.append("\"Notiz\"" + colSeparator);
                sb.append("\"Kosten\"" + colSeparator);
                sb.append("\"Tankstelle\"" + colSeparator);
                sb.append("\"Spritsorte\"" + colSeparator);
                sb.append("\"Fuellmenge\"" + colSeparator);
                sb.append("\"Teilfuellung\"" + colSeparator);
                sb.append("\"Autobahn %\"" + colSeparator);
                sb.append("\"Landstrasse %\"" + colSeparator);
                sb.append("\"Stadt %\"");
            } else
            {
                sb.append("\"Group No.\"" + colSeparator);
                sb.append("\"timestamp\"" + colSeparator);
                sb.append("\"item group\"" + colSeparator);
                sb.append("\"item type\"" + colSeparator);
                sb.append("\"car\"" + colSeparator);
                sb.append("\"odometer\"" + colSeparator);
                sb.append("\"distance\"" + colSeparator);
                sb.append("\"notes\"" + colSeparator);
                sb.append("\"costs\"" + colSeparator);
                sb.append("\"filling station\"" + colSeparator);
                sb.append("\"fuel type\"" + colSeparator);
                sb.append("\"filling quantity\"" + colSeparator);
                sb.append("\"partial filling\"" + colSeparator);
                sb.append("\"freeway %\"" + colSeparator);
                sb.append("\"country road %\"" + colSeparator);
                sb.append("\"city %\"");
            }

            // Rows end with a bare "\n", not "\r\n".
            out.write(sb.toString() + "\n");

            // Every column of verlauf is requested, so the loop looks each field up by name with
            // getColumnIndex.
            daten =  DBZugriff.getCursor("verlauf", false, new String[] {"*"}, "", "tsm", null);

            while(daten.moveToNext()) {
                // A fresh builder per row keeps rows independent.
                sb = new StringBuilder();
                notiz = daten.getString(daten.getColumnIndex("notiz"));
                // Double quotes become single quotes, and real newlines plus the stored <_nl_>
                // marker become "; ". This keeps each note inside one quoted field on one line.
                notiz = notiz.replace("\"", "\'");
                notiz = notiz.replace("\n", "; ");
                notiz = notiz.replace("<_nl_>", "; ");

                kat = daten.getInt(daten.getColumnIndex("kat"));
                // The refuelling label is the default. kat > 0 replaces it with the posten name
                // and kat -2 with the note label; any other negative kat keeps the refuelling
                // label.
                String kat_text = MyApp.getAppCtx().getString(R.string.betankung);
                String master_kat = kattext.get(daten.getInt(daten.getColumnIndex("kat")));
                int katrang = katnr.get(daten.getInt(daten.getColumnIndex("kat")));
                if(kat>0)
                {
                    kat_text = ttext.get(daten.getInt(daten.getColumnIndex("kat")));
                }
                if(kat==-2) kat_text = MyApp.getAppCtx().getString(R.string.katspinner_notiz);
                String car = cartext.get(daten.getInt(daten.getColumnIndex("car")));
                // Car id 0 means "all cars" and gets that label instead of a name lookup.
                if(daten.getInt(daten.getColumnIndex("car")) == 0) car = MyApp.getAppCtx().getString(R.string.carspinner_all);
                int tstellenid = daten.getInt(daten.getColumnIndex("tankstelle"));
                // The station name comes from the map only for ids above 0; otherwise the field is
                // "-".
                if(tstellenid > 0 ) tanks = tankstext.get(daten.getInt(daten.getColumnIndex("tankstelle")));
                else tanks = "-";
                String sprit = "-";
                // The fuel type is filled only for refuelling rows, and the sprit value indexes
                // spritart_anzeige directly, 0-based.
                if(kat == 0) sprit = MyApp.getAppCtx().getResources().getStringArray(R.array.spritart_anzeige)[ daten.getInt(daten.getColumnIndex("sprit")) ];
                String tank_str = Werte.DoubleToString(daten.getDouble(daten.getColumnIndex("vol0")), "0.00");
                String kosten_str = Werte.DoubleToString(daten.getDouble(daten.getColumnIndex("kosten")), "0.00");
                String tacho_str = Werte.DoubleToString(daten.getDouble(daten.getColumnIndex("tacho")), "0.0");
                String entf_str = Werte.DoubleToString(daten.getDouble(daten.getColumnIndex("entfernung0")), "0.0");
                //Dezimaltrennzeichen durch gewählten Separator ersetzen
                if(tank_str.contains(".")) {
                    tank_str = tank_str.replace(".", decSeparator);
                    kosten_str = kosten_str.replace(".", decSeparator);
                    tacho_str = tacho_str.replace(".", decSeparator);
                    entf_str = entf_str.replace(".", decSeparator);
                } else {
                    tank_str = tank_str.replace(",", decSeparator);
                    kosten_str = kosten_str.replace(",", decSeparator);
                    tacho_str = tacho_str.replace(",", decSeparator);
                    entf_str = entf_str.replace(",", decSeparator);
                }


                // Every value is wrapped in double quotes, and the column order matches the header
                // above.
                sb.append("\"" + katrang + "\"" + colSeparator);
                sb.append("\"" + daten.getString(daten.getColumnIndex("ts")) + "\"" + colSeparator);
                sb.append("\"" + master_kat + "\"" +  colSeparator);
                sb.append("\"" + kat_text + "\"" + colSeparator);
                sb.append("\"" + car + "\"" + colSeparator);
                sb.append("\"" + tacho_str + "\"" + colSeparator);
                sb.append("\"" + entf_str + "\"" + colSeparator);
                sb.append("\"" + notiz + "\"" + colSeparator);
                sb.append("\"" + kosten_str + "\"" + colSeparator);
                sb.append("\"" + tanks + "\"" + colSeparator);
                sb.append("\"" + sprit + "\"" + colSeparator);
                sb.append("\"" + tank_str + "\"" + colSeparator);
                // The flag and the three road-type percentages are written as plain integers
                // without decimal handling.
                sb.append("\"" + daten.getInt(daten.getColumnIndex("teilbetankung")) + "\"" + colSeparator);
                sb.append("\"" + daten.getInt(daten.getColumnIndex("autobahn")) + "\"" + colSeparator);
                sb.append("\"" + daten.getInt(daten.getColumnIndex("landstrasse")) + "\"" + colSeparator);
                sb.append("\"" + daten.getInt(daten.getColumnIndex("stadt")) + "\"");

                out.write( sb.toString() + "\n");
            }
            // Closing the BufferedWriter flushes it and closes the wrapped streams on the success
            // path.
            daten.close();
            out.close();
        }
        catch (IOException e) {
            // Only IOException is handled here: it closes what was opened and reports failure as
            // false.
            e.printStackTrace();
            if (daten != null) daten.close();
            closeQuietly(out);
            return false;
        }
        return true;
    }

    /**
     * Closes null-tolerantly and swallows IOException, so cleanup in error paths cannot hide the
     * first failure.
     */
    static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean isSdPresent() {
        // True only when the primary external storage state is exactly MEDIA_MOUNTED; read-only
        // mounts count as absent.
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    public static boolean isPathPresent(String path) {
        // Checks the volume that contains path, not the primary volume.
        return (Environment.getExternalStorageState(new File(path)).equals(Environment.MEDIA_MOUNTED));
    }

/*
 * BACKUP
 */

    public static int backupDatabase(String fileName)
    {
        // Returns 0 on success, otherwise a MyApp error code.
        int err = 0;
        String storageAccessId = Datei.getSafDirAsString();
        // "0" means no SAF tree is chosen, so the local File API path is used.
        if(storageAccessId.equals("0")) {
            // Stops early with errSdNotPresent when the backup volume is not mounted, before any
            // stream is opened.
            if (!isPathPresent(getBackupPath())) return MyApp.errSdNotPresent;
            //Lokales Backup mit File-API
            InputStream in = null;
            OutputStream out = null;
            try {
                //Datenbankdatei ins Backup-Verzeichnis kopieren
                Helper.flushWalInDB();
                // The WAL is flushed first so the main database file holds all committed data
                // before its raw bytes are copied.
                String currentDBPath = MyApp.getAppCtx().getDatabasePath("carcosts.db")
                        .toString();

                in = new FileInputStream(currentDBPath);

                // Directory anlegen, wenn nicht vorhanden!
                File FilePath = new File(getBackupPath());
                // Below API 30 the folder is created here; on newer versions nothing is created
                // and opening the output fails if the folder is missing.
                if(Build.VERSION.SDK_INT < 30) FilePath.mkdirs();

                //Schreibe in die Datei
                File newFile = new File(FilePath, fileName);
                // FileOutputStream truncates an existing file, so a backup with the same name
                // replaces the old one.
                out = new FileOutputStream(newFile);

                // Transfer  data
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // Close streams
                out.flush();
                out.close();
                in.close();
            } catch (Exception e) {
                Log.w("cc", "exception beim Schreiben:" + e);
                // The exception text is kept in MyApp.exceptionErrorText so the caller can show it
                // alongside the error code.
                err = MyApp.errPrintException;
                MyApp.exceptionErrorText = e.toString();
                closeQuietly(out);
                closeQuietly(in);
            }
        } else {
            //Neues Backup mit DocumentFile API
            DocumentFile dir = Datei.getSafDirAsDocumentFile(storageAccessId, MyApp.SAF_BACKUP_DIR, true);
            // Preset to errSafDirPerm so that a null folder or any exception returns that code; it
            // becomes 0 only after the full copy.
            err = MyApp.errSafDirPerm;
            InputStream in = null;
            OutputStream out = null;
            if(dir != null) {
                try {
                    //Löschen wenn Backup existiert
                    DocumentFile oldFile = dir.findFile(fileName);
                    // An existing file is deleted first so createFile does not add a second file
                    // under a changed name.
                    if (oldFile != null) oldFile.delete();
                    // If createFile returns null, newFile.getUri throws; the exception is caught
                    // and the result stays errSafDirPerm.
                    DocumentFile newFile = dir.createFile(MyApp.MIMETYPE_BACKUP, fileName);

                    Helper.flushWalInDB();
                    String currentDBPath = MyApp.getAppCtx().getDatabasePath("carcosts.db")
                            .toString();

                    in = new FileInputStream(currentDBPath);

                    //Backup schreiben
                    out = MyApp.getAppCtx().getContentResolver().openOutputStream(newFile.getUri());

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // The -1 test ends the loop only at end of stream, so a zero-length read does
                    // not stop the copy early.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    err = 0;
                } catch (FileNotFoundException e) {
                    Log.e("SAF BACKUP ERROR", "" + e.toString());
                } catch (Exception e) {
                    Log.e("SAF BACKUP ERROR", "" + e.toString());
                } finally {
                    // The finally block runs on success too; closing streams that are already
                    // closed does no harm here.
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
        }
        return err;
    }

    public static int writeDBToNewDocumentFile(Uri newFileUri) {
        // Copies the database into a document that already exists at newFileUri. It returns 0 on
        // success and errUnknown for a null URI or any exception.
        int err = MyApp.errUnknown;
        if(newFileUri != null) {
            try {
                // Flushing the WAL first makes the copied file complete, as in backupDatabase.
                Helper.flushWalInDB();
                String currentDBPath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();
                InputStream in = new FileInputStream(currentDBPath);
                OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(newFileUri);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                err = 0;
            } catch (FileNotFoundException e) {
                Log.e("SAF BACKUP ERROR", "" + e.toString());
            } catch (Exception e) {
                Log.e("SAF BACKUP ERROR", "" + e.toString());
            }
        }
        return err;
    }

/*
 * RESTORE
 */
    public static boolean isValidDatabase(String srcDatabasePath) {
        // Starts true and turns false only when the posten count is 0 or opening or querying
        // throws SQLiteException, for example when the file is not a SQLite database.
        boolean valid = true;
        SQLiteDatabase db = null;
        try {
            // Opened read-only so checking a candidate file never changes it.
            db = SQLiteDatabase.openDatabase(srcDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
            // Counts sqlite_master entries named posten; a readable database without that table
            // fails the check.
            Cursor cursor = db.query(false, "sqlite_master", new String[]{"count()"},
                    "name='posten'", null, null, null, "", "");
            // If the query returns no row, valid stays true.
            if(cursor.moveToFirst()) {
                if(cursor.getInt(0) == 0) {
                    valid = false;
                }
            }
            cursor.close();
            db.close();
        } catch(SQLiteException e) {
            valid = false;
            if (db != null) db.close();
        }
        return valid;
    }

    public static int restoreDatabase(String restoreFileName )
    {
        // Returns 0 on success or an error code. The source is read from filesDir for the temp and
        // attached names, and from the backup folder otherwise.
        int err = 0;
        String backPath = Datei.getBackupPath();
        String backupDBPath = "";

        // Only the temp database name skips the storage check, because that file lives in
        // filesDir.
        if(!restoreFileName.equals(MyApp.TEMP_DB_NAME) && !isPathPresent(backPath)) return MyApp.errSdNotPresent;

        InputStream in = null;
        OutputStream out = null;
        try
        {
            String currentDBPath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();
            if(restoreFileName.equals(MyApp.TEMP_DB_NAME) || restoreFileName.equals(MyApp.ATTACHED_DB_NAME)) {
                backupDBPath = MyApp.getAppCtx().getFilesDir() + "/" + restoreFileName;
            } else {
                // Relies on getBackupPath ending with a separator, since the name is appended
                // directly.
                backupDBPath =  backPath + restoreFileName;
            }

            in = new FileInputStream(backupDBPath);

            // The source was opened just above, so a missing backup throws before the live
            // database is closed or deleted.
            DBZugriff dbzugriff = new DBZugriff(MyApp.getAppCtx());
            dbzugriff.closeDatabase();
            // Context.deleteDatabase also removes the journal and WAL side files, so none of them
            // is replayed onto the restored file.
            MyApp.appCtx.deleteDatabase("carcosts.db");

            out = new FileOutputStream(currentDBPath);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            // The app's database access is reloaded only after both streams are closed and the new
            // file is complete.
            dbzugriff.reloadDatabase();
            //Wiederhergestellte Datenbank öffnen
            Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
            // The restored database is opened to reset sync state and set plh0 and plh1 to _id in
            // each listed table. These statements run in order, and a failure in any of them goes
            // to the catch and returns errUnknown.
            SQLiteDatabase db = datenbank.getWritableDatabase();
            //Sync-Status zurücksetzen
            db.execSQL("update sync set last_sync=0,plh0=0");
            //Felder plh0 und plh1 mit _id vorbelegen
            db.execSQL("update verlauf set plh0=_id,plh1=_id");
            db.execSQL("update cars set plh0=_id,plh1=_id");
            db.execSQL("update posten set plh0=_id,plh1=_id");
            db.execSQL("update tankstellen set plh0=_id,plh1=_id");
            db.execSQL("update alarms set plh0=_id,plh1=_id");
            db.execSQL("update reminders set plh0=_id,plh1=_id");
            db.close();
            datenbank.close();
            // This is the default preferences file name; syncMode is forced off, and commit writes
            // synchronously before the method continues.
            SharedPreferences sharedpref = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedpref.edit();
            e.putString("syncMode", "off");
            e.commit();
            //Ausgewähltes Auto auf "Alle Autos" zurücksetzen
            MyApp.selectedCarId = 0;
            // The "all cars" selection is saved so it survives a restart.
            Helper.saveStdCar();

            // Only the temporary copy is removed, and only after the restore has succeeded.
            if(restoreFileName.equals(MyApp.TEMP_DB_NAME)) (new File(backupDBPath)).delete();
        }
        catch (Exception e)
        {
            // Any exception gives errUnknown after both streams are closed quietly.
            err = MyApp.errUnknown;
            closeQuietly(out);
            closeQuietly(in);
        }
        return err;
    }

/* BACKUP */
    public static int autoBackup()
    {
        // The Drive upload runs first and does not depend on the autoBackup preference. The local
        // or SAF backup runs only while that preference is true, which is the default. The method
        // always returns 0.
        gdrive_backup();
        if(Helper.getPref("autoBackup", true))
        {
            // The name is the backup prefix plus the current datestamp plus ".db", so runs with
            // the same datestamp target the same file.
            String backupname = MyApp.BACKUP_PREFIX + Datum.getCurrentBackupDatestamp() + ".db";
            // Existence is checked before writing, because after backupDatabase the file would
            // always exist.
            boolean vorhanden =  testFileExists(backupname);

            backupDatabase(backupname);

            //Alte Backups nur löschen, wenn heute noch kein Backup existierte
            if(!vorhanden) {
                // Pruning happens only when the file is new, so repeated runs with the same
                // datestamp do not prune again.
                deleteBackups();
            }
        }
        return 0;
    }
    private static void gdrive_backup()
    {
        // A null result means no Drive session, and no upload is attempted.
        DriveServiceHelper ds = Helper.driveSignInWithEmail(MyApp.getAppCtx());
        //Google Drive Backup direkt durchführen
        if(ds != null)
        {
            Cursor c =  DBZugriff.getCursorRaw("select count(_id) from verlauf");
            boolean upload = true;
            // The upload is skipped when verlauf holds fewer than 2 rows, so a nearly empty
            // database is not uploaded.
            if(c.moveToFirst()) if(c.getInt(0)<2) upload=false;
            c.close();
            if(upload) ds.uploadData();
        }
    }

    public static boolean testFileExists(String fileName)
    {
        String storageAccessId = Datei.getSafDirAsString();
        // Starts true, so in File mode the result stays true when the backup folder is not
        // writable and no check is made.
        boolean dateiExists = true;
        if(storageAccessId.equals("0")) {
            //Prüfen ob Backup-Datei lesbar ist
            try {
                File backupPath = new File(getBackupPath());
                if (backupPath.canWrite()) {
                    try {
                        File backupFile = new File(backupPath, fileName);
                        // Existence is tested by opening a FileReader; FileNotFoundException marks
                        // the file as absent.
                        FileReader f = new FileReader(backupFile);
                        f.close();
                    } catch (FileNotFoundException fnf) {
                        dateiExists = false;
                    }
                }
            } catch (IOException e) {
                dateiExists = false;
            }
            return dateiExists;
        } else {
            // In SAF mode the check walks the chosen tree without creating folders.
            return (Datei.safFileExists(fileName, MyApp.SAF_BACKUP_DIR));
        }
    }

    //Prüft ob Subdir Dokumente(root)/subdirName/fileName existiert
    public static boolean safFileExists(String fileName, String subDirName)
    {
        // Walks tree root, then SAF_MAIN_DIR, then subDirName, then fileName. If any level is
        // missing or does not exist, the result is false.
        boolean exists = false;
        Uri treeUri = Uri.parse(getSafDirAsString());
        DocumentFile pickedDir;
        pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), treeUri);
        if(pickedDir != null && pickedDir.exists()) {
            //Documents/carcosts
            pickedDir = pickedDir.findFile(MyApp.SAF_MAIN_DIR);
            if(pickedDir != null && pickedDir.exists()) {
                //Documents/carcosts/backup|photos
                pickedDir = pickedDir.findFile(subDirName);
                if(pickedDir != null && pickedDir.exists()) {
                    DocumentFile file = pickedDir.findFile(fileName);
                    if(file != null && file.exists()) exists = true;
                }
            }
        }
        return exists;
    }

    //Erzeugt das Backup-Verzeichnis (wenn nötig)
    public static void createBackupDir()
    {
        // Relies on getBackupPath, which creates the folder as a side effect below API 30.
        if(Build.VERSION.SDK_INT < 30) {
            //Verzeichnis anlegen
            Datei.getBackupPath();
        }
    }

    public static boolean saveAttachmentFromUriToFilesDir(Uri source, String fileName)
    {
        // fehler is true on failure, so this method returns true when the copy did not succeed.
        boolean fehler = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The file is written to app-private filesDir and replaces any file with the same
            // name.
            File newFile = new File(MyApp.getAppCtx().getFilesDir(), fileName);
            out = new FileOutputStream(newFile);

            in = MyApp.getAppCtx().getContentResolver().openInputStream(source);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Close streams
            out.flush();
            out.close();
            in.close();

        } catch (Exception e) {
            fehler = true;
            closeQuietly(out);
            closeQuietly(in);
        }
        return fehler;
    }

    public static boolean copyFileToFilesDir(String sourcePath, String fileName)
    {
        // Same inverted convention as saveAttachmentFromUriToFilesDir: true means the copy failed.
        boolean fehler = false;
        try {
            File newFile = new File(MyApp.getAppCtx().getFilesDir(), fileName);
            OutputStream out = new FileOutputStream(newFile);

            InputStream in = new FileInputStream(sourcePath);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Close streams
            out.flush();
            out.close();
            in.close();

        } catch (Exception e) {
            fehler = true;
        }
        return fehler;
    }

    //kopiert per Stream auf FilesDir
    public static boolean copyFileFromContentResolver(Uri originDocUri, String fileName) {
        // Unlike the two methods above, this returns true on success. openFileOutput with
        // MODE_PRIVATE writes into filesDir and replaces an existing file of that name.
        try {
            FileOutputStream out = MyApp.getAppCtx().openFileOutput(fileName, Context.MODE_PRIVATE);
            InputStream in = MyApp.getAppCtx().getContentResolver().openInputStream(originDocUri);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Close streams
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e("Copy", "error:" + e);
            return false;
        }
        return true;
    }

    public static boolean copyFileFromContentResolverToFotoDir(Uri originFile, String fileName, String mimeType)
    {
        // Returns true on success in both storage modes; the File branch logs the error and
        // returns false.
        String storageAccessId = Datei.getSafDirAsString();
        if(storageAccessId.equals("0")) {
            try {
                // Writes to the local photo folder from getPhotoPath.
                File directory = new File(Datei.getPhotoPath());
                // Directory anlegen, wenn nicht vorhanden!
                if(Build.VERSION.SDK_INT < 30) directory.mkdirs();
                //Schreibe in die Datei
                File newFile = new File(directory, fileName);
                OutputStream out = new FileOutputStream(newFile);
                InputStream in = MyApp.getAppCtx().getContentResolver().openInputStream(originFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // Close streams
                out.flush();
                out.close();
                in.close();
            } catch (Exception e) {
                Log.e("Copy", "error:" + e);
                return false;
            }
            return true;
        } else {
            //Neues Bild auf mit DocumentFile API
            DocumentFile dir = Datei.getSafDirAsDocumentFile(storageAccessId, MyApp.SAF_PHOTO_DIR, true);
            // This branch returns false when the directory, createFile or the copy fails;
            // errors are printed.
            boolean stored = false;
            if(dir != null) {
                try {
                    //Löschen wenn Photofile existiert
                    DocumentFile oldFile = dir.findFile(fileName);
                    // Deleted first for the same reason as in backupDatabase: createFile would
                    // otherwise add a renamed duplicate.
                    if (oldFile != null) oldFile.delete();
                    DocumentFile newFile = dir.createFile(mimeType, fileName);
                    if (newFile != null) {
                        //Photo schreiben
                        OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(newFile.getUri());
                        InputStream in = MyApp.getAppCtx().getContentResolver().openInputStream(originFile);
                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.flush();
                        out.close();
                        stored = true;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return stored;
        }
    }

    public static String copyFileToSAF(String sourceDirPath, String fileName, Uri storageAccessUri,
                                       String subDirName, String mimeType, boolean overwrite) {
        // Returns null both on success and when the file exists and overwrite is false, so null
        // does not tell a skip from a copy. Failures return the exception message or a fixed error
        // text.
        String errMsg = null;
        // The main and sub folders are created in the target tree when missing.
        DocumentFile dir = Datei.getSafDirAsDocumentFile(storageAccessUri.toString(), subDirName, true);
        if(dir != null) {
            OutputStream out = null;
            try {
                //Löschen wenn Backup existiert
                DocumentFile oldFile = dir.findFile(fileName);
                if(oldFile != null) {
                    if (overwrite) {
                        oldFile.delete();
                    } else {
                        return null;
                    }
                }
                // Adds a separator before the file name is appended: "/data/files" with "x.db"
                // becomes "/data/files/x.db".
                if(!sourceDirPath.endsWith("/")) sourceDirPath +="/";
                // A null from createFile makes getUri throw, and that case returns the exception
                // message.
                DocumentFile newFile = dir.createFile(mimeType, fileName);
                //kopieren
                out = MyApp.getAppCtx().getContentResolver().openOutputStream(newFile.getUri());
                InputStream in = new FileInputStream(sourceDirPath + fileName);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
                errMsg = null;
            } catch (FileNotFoundException e) {
                errMsg = e.getMessage();
                closeQuietly(out);
            } catch (Exception e) {
                errMsg = e.getMessage();
            }
        } else return "Error accessing destination directory " + subDirName;
        return errMsg;
    }


    public static String copyFilesFromOldSAFToNewSAF(Uri oldStorageAccessUri, Uri newStorageAccessUri,
                                                     String subDirName, String mimeType, String filter) {
        String errMsg = null;
        // Source and destination use the same subfolder name under SAF_MAIN_DIR, in two different
        // trees.
        DocumentFile subFolder = Datei.getSafDirAsDocumentFile(oldStorageAccessUri.toString(), subDirName, false);
        if(subFolder != null) {
            DocumentFile destDir = Datei.getSafDirAsDocumentFile(newStorageAccessUri.toString(), subDirName, true);
            if(destDir != null) {
                // filter is a name suffix; entries without a name or with a different ending are
                // skipped.
                for (DocumentFile file : subFolder.listFiles()) {
                    String fileName = file.getName();
                    //Nur die realen Backup-Files nicht Directories
                    if (fileName != null && fileName.endsWith(filter)) {
                        try {
                            //Löschen wenn Backup existiert
                            DocumentFile oldFile = destDir.findFile(fileName);
                            //Wenn Backup in Ziel vorhanden wird es gelöscht und überschrieben
                            if (oldFile != null) {
                                //Bei Photos wird nicht überschrieben
                                if(mimeType.equals(MyApp.MIMETYPE_BACKUP)) {
                                    // Backups with the same name are replaced in the destination;
                                    // for other MIME types, such as photos, the existing file is
                                    // kept and skipped.
                                    oldFile.delete();
                                } else {
                                    continue;
                                }
                            }
                            DocumentFile newFile = destDir.createFile(mimeType, fileName);
                            if (newFile != null) {
                                //kopieren
                                OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(newFile.getUri());
                                InputStream in = MyApp.getAppCtx().getContentResolver().openInputStream(file.getUri());
                                // Copying runs only when both streams opened; the file created
                                // just before stays in place either way.
                                if (in != null && out != null) {
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }
                                    out.flush();
                                    out.close();
                                    in.close();
                                }
                            }
                        } catch (Exception e) {
                            // A failed file is logged and sets "Copy error"; the loop goes on.
                            Log.e("COPY ERROR", "Error copying " + fileName + ": " + e);
                            // A failed file sets the same fixed message, so the result does not
                            // say which or how many files failed.
                            errMsg = "Copy error";
                        }
                    }
                }
            } else return "Error accessing dest dir";
        } else return "Error accessing source dir";
        return errMsg;
    }

    public static String moveDirInSAF(Uri storageAccessUri,
                                      String dirName, String mimeType, String filter) {
        String errMsg = null;
        // Both folders are created when missing, so an empty source just copies nothing.
        DocumentFile subFolder = Datei.getSafRootNextChildDirAsDocumentFile(storageAccessUri.toString(), dirName, true);
        if(subFolder != null) {
            DocumentFile destDir = Datei.getSafDirAsDocumentFile(storageAccessUri.toString(), dirName, true);
            if(destDir != null) {
                for (DocumentFile file : subFolder.listFiles()) {
                    String fileName = file.getName();
                    //Nur die realen Backup-Files nicht Directories
                    if (fileName != null && fileName.endsWith(filter)) {
                        try {
                            //Löschen wenn Backup existiert
                            DocumentFile oldFile = destDir.findFile(fileName);
                            //Wenn Backup in Ziel vorhanden wird es gelöscht und überschrieben
                            if (oldFile != null) {
                                //Bei Photos wird nicht überschrieben
                                if(mimeType.equals(MyApp.MIMETYPE_BACKUP)) {
                                    oldFile.delete();
                                } else {
                                    continue;
                                }
                            }
                            DocumentFile newFile = destDir.createFile(mimeType, fileName);
                            if (newFile != null) {
                                //kopieren
                                OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(newFile.getUri());
                                InputStream in = MyApp.getAppCtx().getContentResolver().openInputStream(file.getUri());
                                if (in != null && out != null) {
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }
                                    out.flush();
                                    out.close();
                                    in.close();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("COPY ERROR", "Error copying " + fileName + ": " + e);
                            errMsg = "Copy error";
                        }
                    }
                }
            } else errMsg = "Error accessing dest dir";
        } else errMsg = "Error accessing source dir";
        return errMsg;
    }


    public static void deleteBackups()
    {
        // Keeps the 5 newest backups whose names start with the backup prefix and end in ".db",
        // and deletes the rest in whichever storage mode is active.
        final String file = MyApp.BACKUP_PREFIX;
        String storageAccessId = Datei.getSafDirAsString();
        if(storageAccessId.equals("0")) {
            //Vorhandene Backups sortieren und ggf. löschen bis max. 5
            File[] files = null;
            try {
                File backupPath = new File(getBackupPath());
                if (backupPath.canWrite()) {
                    //DIR auf SDCARD anlegen wenn nötig
                    if(Build.VERSION.SDK_INT < 30) backupPath.mkdirs();
                    //Nur Dateien berücksichtigen, nicht Ordner!
                    files = backupPath.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            // The filter skips folders and other files, so only backups are
                            // counted toward the limit.
                            return name.endsWith(".db") && name.startsWith(file);
                        }
                    });
                    // Sorted newest first by lastModified, so indexes 5 and up are the oldest.
                    // With 8 backups, files[5] to files[7] are deleted.
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });
                }
            } catch (Exception e) {
            }
            // files stays null when the folder is not writable or listing fails, and then nothing
            // is deleted.
            if (files != null && files.length > 5) {
                for (int i = 5; i < files.length; i++) {
                    try {
                        //Ältere Backup-Files löschen
                        files[i].delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            //Documents/carcosts/backup
            DocumentFile subFolder = Datei.getSafDirAsDocumentFile(storageAccessId, MyApp.SAF_BACKUP_DIR, false);
            if (subFolder != null) {
                DocumentFile[] files = subFolder.listFiles();
                ArrayList<DocumentFile> filelist = new ArrayList <DocumentFile>();
                for(DocumentFile matchFile : files) {
                    // getName can be null for a document, so it is checked before the name tests.
                    if(matchFile.getName() != null && matchFile.getName().endsWith(".db") && matchFile.getName().startsWith(file)) {
                        filelist.add(matchFile);
                    }
                }
                files = filelist.toArray(new DocumentFile[0]);
                Arrays.sort(files, new Comparator<DocumentFile>() {
                    public int compare(DocumentFile f1, DocumentFile f2) {
                        // Same newest-first order as the File branch, using Long.compare.
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                if (files != null && files.length > 5) {
                    for (int i = 5; i < files.length; i++) {
                        try {
                            //Ältere Backup-Files löschen
                            files[i].delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static int getLastBackupId()
    {
        // Scans only the local backup folder and returns the largest number found after the first
        // '-' in a backup name, or 1 when none parses. "abc-7-2.db" gives 7, while "abc-7.db"
        // splits to "7.db", fails to parse and is ignored.
        int backupId = 1;
        final String file = MyApp.BACKUP_PREFIX;
        File[] files = null;
        try
        {
            File backupPath = new File( getBackupPath() );
            //DIR auf SDCARD anlegen wenn nötig
            if(Build.VERSION.SDK_INT < 30) backupPath.mkdirs();
            //Nur Dateien berücksichtigen, nicht Ordner!
            files = backupPath.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".db") && name.startsWith(file);

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
        int backupNumber = 0;
        if(files!=null)
        {
            for (int i = 0; i < files.length; i++)
            {
                String s = files[i].getName().toString();
                String fileID[] = s.split("-");
                // Names without a '-' give a single element and are skipped.
                if(fileID!=null && fileID.length>1)
                {
                    try
                    {
                        int curID = Integer.parseInt(fileID[1]);
                        if(curID > backupNumber) backupNumber = curID;
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Only positive numbers replace the default 1.
            if(backupNumber >0) backupId = backupNumber;
        }
        return backupId;
    }

    public static String getLastBackup()
    {
        // Returns the name of the newest local backup by lastModified, or "" when there is none or
        // listing fails; SAF storage is not consulted.
        final String file = MyApp.BACKUP_PREFIX;
        File[] files = null;
        try
        {
            File backupPath = new File( getBackupPath() );
            //DIR auf SDCARD anlegen wenn nötig
            if(Build.VERSION.SDK_INT < 30) backupPath.mkdirs();
            //Nur Dateien berücksichtigen, nicht Ordner!
            files = backupPath.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".db") && name.startsWith(file);

                }
            });
            // When listFiles returns null, Arrays.sort throws; the empty catch swallows it, files
            // stays null and "" is returned.
            Arrays.sort(files, new Comparator<File>()
            {
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
        }catch(Exception e)
        {
        }
        if(files!=null && files.length>0)
        {
            return files[0].getName().toString();
        }
        else return "";
    }

    public static boolean deleteFile(String filePath)
    {
        // filePath is read as a file system path in File mode and as a document URI string in SAF
        // mode.
        String storageAccessId = Datei.getSafDirAsString();
        if(storageAccessId.equals("0")) {
            File file = new File(filePath);
            return file.delete();
        } else {
            boolean deleted = false;
            DocumentFile file = DocumentFile.fromSingleUri(MyApp.getAppCtx(), Uri.parse(filePath));
            if(file!=null) {
                // In SAF mode only an existing plain file is deleted, and false is returned
                // otherwise.
                if(file.exists() && file.isFile()) deleted = file.delete();
            }
            return deleted;
        }
    }

    public static String formatStoragePath(String originalPath)
    {
        // Turns a raw path into a display path. "primary:Docs" becomes the internal-storage label
        // + "/Docs", and "/storage/emulated/0/Download" becomes that label + "/Download". Any
        // other "volume:" prefix is replaced by the external-storage label + "/".
        if(originalPath!=null) {
            if(originalPath.contains("primary:")) {
                originalPath = originalPath.replace("primary:",
                        MyApp.getAppCtx().getString(R.string.admin_storage_internal) + "/");
            } else if(originalPath.contains("/storage/emulated/0")) {
                originalPath = originalPath.replace("/storage/emulated/0",
                        MyApp.getAppCtx().getString(R.string.admin_storage_internal));
            } else {
                // Without a ':' the split returns the whole string, the replace finds nothing, and
                // the path is returned unchanged.
                String[] pathPart = originalPath.split(":");
                if(pathPart.length>0)
                    originalPath = originalPath.replace(pathPart[0] + ":",
                            MyApp.getAppCtx().getString(R.string.admin_storage_external) + "/");
            }
        }
        return originalPath;
    }

    /*
     * Gibt Backup-Path mit letztem Slash (..../carcosts/backup/)
     * (nur wenn lokaler Zugriff ohne SAF)
     */
    public static String getBackupPath() {
        // Uses the app-specific external files folder unless the stdDataDir preference selects
        // external storage or that folder is unavailable. In those cases it uses the root of
        // primary external storage. MyApp.backupDir is appended in both cases.
        String extStorage = null;
        File path = MyApp.getAppCtx().getExternalFilesDir(null);
        if(path != null) extStorage = path.getAbsolutePath();
        if (Datei.isStdDataDirExternal() || extStorage == null) {
            extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String newPath = extStorage + MyApp.backupDir;
        // Below API 30 the folder is created on every call, which createBackupDir relies on.
        if(Build.VERSION.SDK_INT < 30) {
            File f = new File(newPath);
            f.mkdirs();
        }
        return newPath;
    }

    /*
     * Gibt Photo-Path mit letztem Slash (..../carcosts/photos/)
     * (nur wenn lokaler Zugriff ohne SAF)
     */
    public static String getPhotoPath()
    {
        // Chooses the base folder the same way as getBackupPath and appends MyApp.rootDir plus
        // "photos/".
        String extStorage = null;
        File path = MyApp.getAppCtx().getExternalFilesDir(null);
        if(path != null) extStorage = path.getAbsolutePath();

        if (Datei.isStdDataDirExternal() || extStorage == null) {
            extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String photoDir = extStorage + MyApp.rootDir + "photos" + "/";
        if(Build.VERSION.SDK_INT < 30) {
            File f = new File(photoDir);
            f.mkdirs();
        }
        return photoDir;
    }

    //true wenn standardDataDir /ext/Android/data ist, false wenn Internal
    public static boolean isStdDataDirExternal()
    {
        // A missing preference counts as "external"; any other stored value means internal.
        boolean stdDataIsOnExternal = true;
        if(Helper.getPref("stdDataDir", "external").equals("external")) stdDataIsOnExternal = true;
        else stdDataIsOnExternal = false;
        return stdDataIsOnExternal;

    }

    public static DocumentFile getSafDirAsDocumentFile(String admintreeuri, String dirName, boolean create) {
        // Resolves tree root, then SAF_MAIN_DIR, then dirName, creating either folder when
        // missing.
        Uri treeUri = Uri.parse(admintreeuri);
        String documentFileName = MyApp.SAF_MAIN_DIR;
        DocumentFile photoDir = null;
        try {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), treeUri);
            // Returns null when the root is not an existing folder, when the main entry is not a
            // folder, or when dirName exists as a file.
            if (pickedDir != null && pickedDir.exists() && pickedDir.isDirectory()) {
                //Wenn nicht vorhanden MASTERDIR anlegen
                DocumentFile masterDoc = pickedDir.findFile(documentFileName);
                //Verzeichnis neu anlegen wenn nicht existiert
                if (masterDoc==null) {
                    masterDoc = pickedDir.createDirectory(documentFileName);
                }
                if(masterDoc!=null && masterDoc.isDirectory()) {
                    photoDir = masterDoc.findFile(dirName);
                    if(photoDir==null) photoDir = masterDoc.createDirectory(dirName);
                    else if(!photoDir.isDirectory()) return null;
                } else {
                    return null;
                }
            }
            else {
                return null;
            }
        } catch(Exception e) {
            // Exceptions are printed, and the method returns whatever photoDir held at that point,
            // which is null unless the subfolder step finished.
            e.printStackTrace();
        }
        return photoDir;
    }

    public static DocumentFile getSafRootNextChildDirAsDocumentFile(String admintreeuri, String rootChildDirName, boolean create) {
        // Like getSafDirAsDocumentFile, but creates or finds rootChildDirName directly under the
        // tree root, one level only.
        Uri treeUri = Uri.parse(admintreeuri);
        DocumentFile newDir = null;
        try {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), treeUri);
            if (pickedDir != null && pickedDir.exists() && pickedDir.isDirectory()) {
                //Wenn nicht vorhanden Verzeichnis anlegen
                    newDir = pickedDir.findFile(rootChildDirName);
                    if(newDir==null) newDir = pickedDir.createDirectory(rootChildDirName);
                    else if(!newDir.isDirectory()) return null;
            }
            else {
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return newDir;
    }

    //Erzeugt Dateinamen aus Prefix, Zeitstempel und der Endung des Originalnamens
    public static String createFilename(String originName, String prefix)
    {
        // Keeps the text after the last dot as the extension: "photo.jpg" with prefix IMG gives
        // "IMG_<millis>.jpg". A name without a dot keeps the whole name as the extension ("photo"
        // gives "IMG_<millis>.photo"), and an empty name gives no extension.
        String[] fileEnding = originName.split("\\.");
        String newFileName = prefix + "_" + System.currentTimeMillis();
        String ending = fileEnding[fileEnding.length-1];

        if(ending != null && ending.length()>0) {
            return newFileName + "." + ending;
        } else {
            return newFileName;
        }
    }

    public static String createFilenameFromTimestamp(String prefix, String ending)
    {
        // Two calls in the same millisecond with the same prefix and ending give the same name.
        return prefix + "_" + System.currentTimeMillis() + "." + ending;
    }

    public static String getFileNameFromUri(Uri uri) {
        String result = null;
        // For content URIs the provider's DISPLAY_NAME is used; other schemes, or a null name,
        // fall back to the URI path.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = MyApp.getAppCtx().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    //Sucht Dateinamen mit Prefix IMG_, CAR_ oder PDF_ und dreistelliger Endung
    public static String getImageFileNameFromPath(String content)
    {
        if(content != null) {
            // Returns the text from the first IMG_, CAR_ or PDF_ to the end when it ends in a dot
            // plus exactly three non-digits. ".../IMG_17.jpg" gives "IMG_17.jpg", while ".jpeg" or
            // ".mp4" endings give null.
            final String patternStr = "((IMG_|CAR_|PDF_).*\\.\\D{3}$)";
            final Pattern pattern = Pattern.compile(patternStr);
            final Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    //Liefert Pfad bzw. URI der Fotodatei
    public static String getPhotoFileWithPath(String imgFileName) {
        // Returns a file system path in File mode, or a content URI string in SAF mode; it returns
        // null when the SAF folder or the file is missing.
        String storageAccessId = Datei.getSafDirAsString();
        if(storageAccessId.equals("0")) {
            return getPhotoPath() + imgFileName;
        } else {
            DocumentFile subFolder = Datei.getSafDirAsDocumentFile(storageAccessId, MyApp.SAF_PHOTO_DIR, false);
            if (subFolder != null) {
                DocumentFile photoFile = subFolder.findFile(imgFileName);
                if (photoFile != null) return photoFile.getUri().toString();
            }
        }
        return null;
    }

    public static boolean safHasPermission() {
        // Always false in File mode; in SAF mode true only when the tree root is a folder that is
        // writable.
        String storageAccessId = Datei.getSafDirAsString();
        if(!storageAccessId.equals("0")) {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), Uri.parse(storageAccessId));
            if (pickedDir != null && pickedDir.isDirectory()) {
                if(pickedDir.canWrite()) return true;
            }
        }
        return false;
    }

    public static String getSafDirAsString() {
        // "0" is the default, and it selects local File access throughout this class.
        return Helper.getPref("saf_dir", "0");
    }

    public static boolean localFileExists(String subDir, String fileName) {
        // Handles both storage modes. subDir "photos" selects the photo folder and any other value
        // selects the backup folder.
        boolean exists = false;
        String backupname = fileName;
        String storageAccessId = Datei.getSafDirAsString();

        if(storageAccessId.equals("0")) {
            try {
                File extPath;
                if(subDir.equals("photos")) {
                    extPath = new File(Datei.getPhotoPath());
                } else {
                    extPath = new File(Datei.getBackupPath());
                }
                exists = true;
                try {
                    File backupFile = new File(extPath, backupname);
                    // As in testFileExists, a FileReader that opens means the file exists; unlike
                    // there, no writability check comes first.
                    FileReader f = new FileReader(backupFile);
                    f.close();
                } catch (FileNotFoundException fnf) {
                    exists = false;
                }
            } catch (IOException e) {
                exists = false;
            }
        } else {
            // The subfolder is created in the SAF tree when missing, so this check can add an
            // empty folder.
            DocumentFile photoDir = Datei.getSafDirAsDocumentFile(Datei.getSafDirAsString(), subDir, true);
            if(photoDir != null) {
                DocumentFile photo = photoDir.findFile(fileName);
                if(photo != null) exists = true;
            }
        }
        return exists;
    }
}
