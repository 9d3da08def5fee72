/*
 * Activity with no layout that accepts a file from the launching intent's data URI. It copies the
 * file into the app's files directory under ATTACHED_DB_NAME and checks that it opens as an SQLite
 * database with an object named posten. Only then does it start SelectFile in select mode with
 * externFile set to "attachment". Each failure shows a toast instead. The activity finishes in
 * every case and returns to the caller.
 */
package com.garbenia.carcosts.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.admin.SelectFile;

import java.io.File;

/** Empfängt per Intent Datenbankdateien von außerhalb der App.<br>
 * Die Datei wird in das Files-Dir der App kopiert.<br>
 * Danach wird SelectFile gestartet, die den Rest erledigt.
 */
public class DatabaseFileReceiver extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or missing data both end in the generic error toast.
        Uri uri = intent != null ? intent.getData() : null;
        boolean fehler=false;
        if(uri!=null) {
            final String scheme = uri.getScheme();
            final String path = uri.getPath();

            // Content URIs are read through a stream; any other scheme is treated as a file path.
            // A true result from either helper is handled as a failure.
            if("content".equals(scheme))
                fehler=Datei.saveAttachmentFromUriToFilesDir(uri, MyApp.ATTACHED_DB_NAME);
            else
                fehler=Datei.copyFileToFilesDir(path, MyApp.ATTACHED_DB_NAME);
            // The database check runs on the copied file whether or not the copy reported an
            // error.
            if(testDbFileOk()) {
                if(!fehler) {
                    Intent i = new Intent(this, SelectFile.class);
                    i.putExtra("mode", "select");
                    i.putExtra("externFile", "attachment");
                    this.startActivity(i);
                } else {
                    Toast.makeText(this, "Error while processing file", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, this.getString(R.string.app_name)+": "+this.getString(R.string.admin_msg_file_nodb), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Error while processing file", Toast.LENGTH_LONG).show();
        }

        // Called on every path; SelectFile, when started, runs as its own activity.
        finish();   // Zurück zur aufrufenden App.
    }

    /** Prüft, ob die kopierte Datei eine Datenbank mit der Tabelle "posten" ist.
     * @return boolean Ob die Datenbank in Ordnung ist oder nicht. */
    private boolean testDbFileOk() {
        SQLiteDatabase db = null;
        Cursor cur = null;
        boolean result=true;
        try	{
            String path = this.getFilesDir() + "/" + MyApp.ATTACHED_DB_NAME;
            File file = new File(path);
            // Opening read-only leaves the received file unchanged; a non-database file throws
            // SQLiteException, caught below.
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            if(db!=null && db.isOpen()) {
                // Counts the sqlite_master entries named posten. Zero means the file lacks that
                // table, so it is rejected.
                cur = db.query(false, "sqlite_master", new String[]{"count()"}, "name='posten'", null, null, null, "", "");
                if(cur!=null) {
                    if(cur.moveToFirst()) {
                        if (cur.getInt(0) == 0)
                            result = false;
                    }
                    cur.close();
                }
                else
                    result = false;
                db.close();
            } else
                result=false;
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            result = false;
        } finally {
            if(cur!=null && !cur.isClosed())
                cur.close();
            if(db!=null && db.isOpen())
                db.close();
        }
        return result;
    }
}
