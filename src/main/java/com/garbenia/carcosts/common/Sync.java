/*
 * Runs a two-way sync of the app's SQLite database and its photo folder with a Dropbox account, on
 * an AsyncTask worker thread. doInBackground reads the stored sync time and last revision from the
 * sync table and fetches the remote file's metadata. When the remote file is new or changed, it
 * downloads that file into the app's files directory and merges it row by row into the local
 * database (syncDb); otherwise it copies the local database over that file (copyDb). The merge
 * sends each table through updateRecords, writeNewRecords and delRecords, matching rows across
 * devices by plh0 and letting the larger plh1 decide which changed copy wins. The file is then
 * uploaded over the remote one, its new revision is saved, and photos are exchanged by file name.
 */
package com.garbenia.carcosts.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance drives one sync run: the constructor prepares the dialog, doInBackground does all
 * database and network work, and onPostExecute reports errors and clears MyApp.syncRunning.
 */
public class Sync extends AsyncTask<Void, Long, Boolean> {
  /**
   * Remote folder for the database file; also serves as the folder prefix in the upload path
   * (mPath).
   */
  private static final String dropboxPath = "/";
  private static final String dropboxSyncFile = "dropbox.db";
  private static final String SYNC_TAG = "CarcostsSync";
  /**
   * Static, so every instance shares it; the constructor reassigns it on each construction.
   */
  private static String dropboxFotoFolder = "photos";
  /**
   * Remote folder the database is uploaded to; the upload joins it with mFile's name, giving
   * "/dropbox.db".
   */
  private String mPath;
  private Context mContext;
  private FileOutputStream mFos;
  private final ProgressDialog mDialog;
  private String mErrorMsg;
  private Long mFileLen;
  /**
   * Relative File that only supplies the name "dropbox.db"; the real copy lives under the app's
   * files directory and is opened through openFileOutput, openFileInput or getFilesDir().
   */
  private File mFile;
  private boolean mCanceled;
  private boolean mSkipIfPossible;	//ob dropbox-file nicht übertragen werden soll if possible
  private DbxClientV2 mDbxClient = null;
  /**
   * Per-car caches filled by getCarParams, keyed by the int read from cursor column 0.
   */
  private HashMap<Integer, Integer> carSprit = new HashMap<>();
  private HashMap<Integer, Integer> carVoll = new HashMap<>();
  private HashMap<Integer, Double> carTacho = new HashMap<>();
  /**
   * Used as sets of photo file names; the Boolean value is always true and only the keys are
   * compared in syncFotos.
   */
  private HashMap<String, Boolean> localFotos = new HashMap<>();
  private HashMap<String, Boolean> remoteFotos = new HashMap<>();
  /**
   * "0" marks that no SAF root is chosen and photos live in the plain folder from
   * Datei.getPhotoPath(); any other value selects the DocumentFile branches.
   */
  private String safRootStr = null;
  private DocumentFile safFotoDir = null;

  /**
   * Marks the sync as running before any work starts, so the flag is set even when doInBackground
   * never runs.
   */
  public Sync(Context pContext, DbxClientV2 pDbxClient, boolean pShowDialog, boolean skipIfPossible){
    MyApp.syncRunning = true;
    // Only the application context is kept for database and file access; the dialog below still
    // needs the caller's context.
    mContext = pContext.getApplicationContext();
    // The relative path has no directory, so length() checks a file relative to the process
    // working directory, not the files-directory copy used later.
    File file = new File(dropboxSyncFile);
    mSkipIfPossible = skipIfPossible;
    mPath = dropboxPath;
    mFileLen = file.length();
    mFile = file;
    // Strips any slash so the folder name forms a single path segment under the remote root.
    dropboxFotoFolder = "photos".replace("/", "");

    mDialog = new ProgressDialog(pContext);
    mDialog.setMessage(MyApp.getAppCtx().getString(R.string.sync_msg));

    mDialog.setButton(DialogInterface.BUTTON_POSITIVE, MyApp.getAppCtx().getString(R.string.sync_cancelBtn), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The cancel button only sets flags; doInBackground checks mCanceled at two points and
        // stops there, so work already in progress finishes first.
        mCanceled = true;
        mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_canceledMsg);
        // Unblock any waiting I/O
        if (mFos != null) {
          try {
            // Closing the stream makes a blocked write fail with an IOException instead of
            // waiting.
            mFos.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    });
    // The dialog can be closed only with the cancel button or by dismissDialog, never by a tap
    // outside or the back key.
    mDialog.setCanceledOnTouchOutside(false);
    mDialog.setCancelable(false);

    if (pShowDialog) {
      showDialog();
    }
  }

  /**
   * Picks one of three paths from the stored last_sync and the remote metadata: merge the
   * downloaded file into the local database, replace local contents with the remote file on a
   * first sync, or just copy the local database. Each path leaves the current state in the
   * files-directory copy, which is then uploaded. Returns false on cancel or on any error before
   * that decision, with mErrorMsg set for the toast; after the decision it returns true even when
   * upload or photo sync fails.
   */
  @Override
  protected Boolean doInBackground(Void... params) {
    MyApp.syncRunning = true;
    String sync_err = "0";
    long remoteSize = 0;
    long last_sync = 0;
    String last_rev = "", plh_rev = "";
    FileMetadata metadata = null;
    FileOutputStream outputStream = null;
    Dropbox2 dropbox = new Dropbox2(mContext);
    DropboxMetadata dbxMetadata;
    boolean fileDownloaded = false;

    // The false argument asks for a normal refresh; a forced refresh with true is used only after
    // the server rejects the token below.
    dropbox.refreshAccessToken(false);
    mDbxClient = dropbox.getClient();

    if (mCanceled) {
      return false;
    }

    try {
      // plh1 of the sync table holds the remote revision seen at the end of the last successful
      // run; last_sync holds that run's time in milliseconds.
      Cursor cr = DBZugriff.getCursorRaw("select last_sync,plh1 from sync");
      if (cr.moveToFirst()) {
        //plh1=initial rev set oder last synced rev
        plh_rev = cr.getString(1);
        last_sync = cr.getLong(0);
      }
      cr.close();
      cr = null;
      metadata = null;
      // Only one retry: if the refreshed token is still rejected, sync_err stays
      // "error_invalid_accesstoken" and the run ends with that message.
      dbxMetadata = getDropboxMetadata();
      metadata = dbxMetadata.metadata;
      sync_err = dbxMetadata.errmsg;

      if (sync_err != null && sync_err.equals("error_invalid_accesstoken")) {
        dropbox.refreshAccessToken(true);
        mDbxClient = dropbox.getClient();

        dbxMetadata = getDropboxMetadata();
        metadata = dbxMetadata.metadata;
        sync_err = dbxMetadata.errmsg;
      }

      // A null errmsg or any code other than "0" counts as no usable metadata and goes to the else
      // branch below.
      if ((metadata != null) && (sync_err != null) && sync_err.equals("0")) {
        last_rev = metadata.getRev();

        // A download is attempted when there was never a sync (last_sync <= 0), when the remote
        // revision differs from the stored one, or when the remote file is empty. Example: stored
        // rev "a1", remote rev "b2" → download; both "a1" and size 4096 → no download,
        // fileDownloaded stays false and the later merge is skipped.
        if (((last_sync <= 0) || (!last_rev.equals(plh_rev))) || (metadata.getSize() <= 0)) {
          fileDownloaded = true;

          // An empty remote file is flagged as downloaded but nothing is fetched, so remoteSize
          // stays 0 and the first-sync branch below is not taken.
          if (metadata.getSize() > 0) {
            remoteSize = metadata.getSize();
            // MODE_PRIVATE truncates any earlier copy before the remote bytes are written.
            outputStream = MyApp.getAppCtx().openFileOutput(mFile.toString(), Context.MODE_PRIVATE);
            mDbxClient.files().download(dropboxPath + dropboxSyncFile, null).download(outputStream);
          }
        }
      } else {
        //keine gültigen Remote-Metadaten
        fileDownloaded = true;
      }
    } catch (NetworkIOException e) {
      // Every failure here only sets sync_err; the error branch below turns it into a user
      // message.
      Log.e(SYNC_TAG, "DROPBOX CONNECTION ERROR - download: " + e);
      sync_err = "error_connection";
    } catch (DbxException e) {
      Log.e(SYNC_TAG, "Something went wrong while downloading: " + e);
      sync_err = "error_dropbox";
    } catch (FileNotFoundException e) {
      Log.e(SYNC_TAG, "File not found: " + e);
      sync_err = "error_outfile";
    } catch (IOException e) {
      Log.e(SYNC_TAG, "IOException: " + e);
      sync_err = "error_outfile";
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          Log.e(SYNC_TAG, "IOException:" + e);
          sync_err = "error_outfile";
        }
      }
    }

    // A canceled run still refreshes the files-directory copy from the local database, but skips
    // the merge, the upload and the sync-table update.
    if (mCanceled) {
      copyDb();
      return false;
    }

    //noch kein Sync durchgeführt
    if (sync_err.equals("error_metadata_notfound")) {
      // getDropboxMetadata gives this code only when the remote file does not exist, which is
      // handled like a first sync without a remote file.
      sync_err = "0";
    }

    // At this point sync_err is "0" also when the remote file was missing, because of the mapping
    // just above.
    if (!sync_err.equals("0")) {
      Log.e(SYNC_TAG, "Sync error: " + sync_err);

      if (sync_err.equals("error_connection")) {
        mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_noConMsg);
      } else if(sync_err.equals("error_invalid_accesstoken")) {
        mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_invalid_accesstoken);
      } else {
        mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_errorMsg);
      }
      // Marking the task canceled keeps later checks consistent; onPostExecute shows mErrorMsg
      // because false is returned.
      mCanceled = true;
      return false;
    } else {
      // last_sync > 0 with fileDownloaded means the remote file changed since the last sync, or no
      // valid remote metadata was found. The merge runs only if the files-directory copy exists;
      // otherwise only the local database is copied.
      if ((last_sync > 0) && fileDownloaded) {
        //Sync zweier bereits vorhandener DBs
        if (copyExists()) {
          syncDb(last_rev);
        //noch keine lokale Kopie vorhanden
        } else {
          copyDb();
        }
      } else if (remoteSize > 0) {
        //von Dropbox runtergeladene DB vorhanden
        if (copyExists()){
          //lokale DB und assoziierte Tabellen löschen
          MyApp.appCtx.deleteDatabase("carcosts.db");
          //PROVISORISCH DB mit default Inhalt öffnen
          new DBZugriff(MyApp.getAppCtx()).reloadDatabase();
          // First-sync replacement: the local database is deleted and reopened through DBZugriff,
          // the listed tables are emptied in that order, and syncDb then fills them from the
          // remote copy. Example: last_sync = 0 and a 50 KB remote file → download, remoteSize =
          // 50 KB, this branch runs.
          Datenbank tmpDB = new Datenbank(mContext);
          SQLiteDatabase sqlDB = tmpDB.getWritableDatabase();
          //verlauf muss zuerst, dann cars, dann posten gelöscht werden
          sqlDB.execSQL("delete from verlauf");
          sqlDB.execSQL("delete from cars");
          sqlDB.execSQL("delete from posten");
          sqlDB.close();
          tmpDB.close();
          syncDb(last_rev);
        }
      } else {
        //keine Remote-DB zu übernehmen: Sync-Zeitpunkt setzen und lokale DB kopieren
        Datenbank tmpDB = new Datenbank(mContext);
        // Reached when nothing was downloaded, or on a first sync with no remote data: the sync
        // time is stamped here, because syncDb is not called to do it.
        SQLiteDatabase sqlDB = tmpDB.getWritableDatabase();
        sqlDB.execSQL("update sync set last_sync="+System.currentTimeMillis());
        sqlDB.close();
        tmpDB.close();
        copyDb();
      }
    }

    // The dialog is closed and "syncCompleted" broadcast before the upload and the photo exchange,
    // so listeners are told before those steps finish.
    dismissDialog();
    Intent lIntent = new Intent();
    lIntent.setAction("syncCompleted");
    MyApp.appCtx.sendBroadcast(lIntent);

    try {
      String tmpFName = mContext.getFilesDir().toString() + "/" + mFile.toString();
      File tmpFile = new File(tmpFName);

      FileMetadata tmpMetadata;
      String tmpDropboxFName = mPath + mFile.getName();
      FileInputStream inputStream = MyApp.getAppCtx().openFileInput(mFile.toString());
      // OVERWRITE replaces the remote file regardless of its current revision; the returned
      // metadata holds the new revision.
      tmpMetadata = mDbxClient.files().uploadBuilder(tmpDropboxFName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

      // If the upload fails, last_rev keeps the revision read at the start, or "" when none was
      // read.
      if ((tmpMetadata != null) && (sync_err != null) && (sync_err.equals("0"))) {
        last_rev = tmpMetadata.getRev();
      }
    } catch (DbxException e) {
      Log.e(SYNC_TAG, "Something went wrong while uploading: " + e);
      mErrorMsg = "Unknown error.  Try again.";
    } catch (FileNotFoundException e) {
      Log.e(SYNC_TAG, "uploading error: " + e);
    } catch (Exception e) {
      Log.e(SYNC_TAG, "Exception while uploading: " + e);
    }

    // The revision is stored even after a failed upload; the next run compares the remote revision
    // with this value to decide whether to download.
    Datenbank tmpDB = new Datenbank(mContext);
    SQLiteDatabase sqlDB = tmpDB.getWritableDatabase();
    // last_rev is concatenated into the SQL text rather than bound as an argument.
    sqlDB.execSQL("update sync set plh1='" + last_rev + "'");
    sqlDB.close();
    tmpDB.close();

    // Photos are exchanged only after the database work, and their failures only reach the log.
    createFotoFolder();
    syncFotos();
    return true;
  }

  /**
   * Returns either the metadata or an error code. An invalid token and a missing file are
   * recognised only by the exception text.
   */
  private DropboxMetadata getDropboxMetadata() {
    // Called at most twice per run: once at the start and once after a forced token refresh.
    DropboxMetadata dbxMetadata = new DropboxMetadata();

    try {
      // The cast assumes the path names a file; the result's revision and size drive the download
      // decision in doInBackground.
      dbxMetadata.metadata = (FileMetadata) mDbxClient.files().getMetadata(dropboxPath + dropboxSyncFile);
    } catch (NetworkIOException e) {
      Log.e(SYNC_TAG, "DROPBOX CONNECTION ERROR - metadata: " + e);
      dbxMetadata.errmsg = "error_connection";
    } catch (DbxException e) {
      Log.e(SYNC_TAG, "Something went wrong while getting metadata: " + e);
      // The checks compare text inside e.toString(), so they depend on how the SDK words the
      // exception.
      if (e.toString().contains("InvalidAccessTokenException")) {
        dbxMetadata.errmsg = "error_invalid_accesstoken";
      } else if (e.toString().contains("not_found")) {
        dbxMetadata.errmsg = "error_metadata_notfound";
      } else {
        dbxMetadata.errmsg = "error_dropbox";
      }
    }

    return dbxMetadata;
  }

  /**
   * Converts the number of bytes in progress[0] into a rounded percentage of mFileLen. Example:
   * 512 of 2048 bytes gives 25.0 + 0.5 = 25.5, which the int cast truncates to 25.
   */
  @Override
  protected void onProgressUpdate(Long... progress) {
    int percent = (int) (100.0 * (double) progress[0] / mFileLen + 0.5);
    mDialog.setProgress(percent);
  }

  /**
   * Runs on the UI thread after doInBackground and always clears MyApp.syncRunning, whatever the
   * result.
   */
  @Override
  protected void onPostExecute(Boolean result) {
    dismissDialog();
    //Keine Fehlermeldung, wenn der Fehler nicht bekannt ist
    if (!result) {
      // Only a false result with a non-empty message shows a toast; a message set during a run
      // that returns true is not shown.
      if ((mErrorMsg != null) && (!mErrorMsg.equals(""))) {
        showToast(mErrorMsg);
      }
    }
    MyApp.syncRunning = false;
  }

  private void showToast(String msg) {
    Toast error = Toast.makeText(MyApp.getAppCtx(), msg, Toast.LENGTH_LONG);
    error.show();
  }

  /**
   * Merges the downloaded remote copy into the local database, then copies the merged database
   * back over the remote copy for upload. If the remote file cannot be opened, no table is merged
   * but copyDb still runs, so the upload then carries the local database unchanged. last_plh is
   * not read in the method body.
   */
  private void syncDb(String last_plh) {
    SQLiteDatabase sqlDB_local;
    Datenbank tmpDB = new Datenbank(mContext);
    sqlDB_local = tmpDB.getWritableDatabase();
    SQLiteDatabase sqlDB_remote = null;
    boolean fotosRemotePresent = false, carGroupsRemotePresent = false;
    boolean remote_ok = false;
    // Fills the per-car caches from the local cars table before any row changes.
    getCarParams();

    try {
      String tmpFName = mContext.getFilesDir().toString() + "/" + mFile.toString();
      // The remote copy is opened read-write, but the merge only reads from it.
      sqlDB_remote = SQLiteDatabase.openDatabase(tmpFName, null, SQLiteDatabase.OPEN_READWRITE);
      remote_ok = true;
    } catch (SQLiteException e) {
      Log.e(SYNC_TAG, "Could not open remote DB: " + e);
      remote_ok = false;
    } catch (Exception e) {
      Log.e(SYNC_TAG, "Exception: " + e);
      remote_ok = false;
    }

    if (remote_ok) {
      Cursor cursor = null;

      try {
        // Counts sqlite_master rows named 'fotos'; exactly 1 means the remote copy has the table,
        // and the fotos and car_groups passes below run only when their table exists.
        String[] args = {"count()"};
        String sel = "name='fotos'";
        cursor = sqlDB_remote.query(false, "sqlite_master", args, sel, null, null, null, "", "");
        if (cursor.moveToFirst()) {
          if (cursor.getInt(0) == 1) {
            fotosRemotePresent = true;
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
      }

      try {
        String[] args = {"count()"};
        String sel = "name='car_groups'";
        cursor = sqlDB_remote.query(false, "sqlite_master", args, sel, null, null, null, "", "");
        if (cursor.moveToFirst()) {
          if (cursor.getInt(0) == 1) {
            carGroupsRemotePresent = true;
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
      }

      //remove all reminder alarms, new ones are set at the end of sync
      AlarmManager am = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);
      // Alarms are cancelled while the alarms table still holds the local ids, because the merge
      // below can renumber or delete those rows.
      Cursor cr = DBZugriff.getCursorRaw("select _id from alarms where type='time'");
      while (cr.moveToNext()) {
        PendingIntent pi = Reminder.getAlarmPendingIntent(cr.getLong(0));
        am.cancel(pi);
        pi = null;
      }
      cr.close();

      // cars and car_groups run before every other table. insertRecord moves a local row whose _id
      // clashes with a remote row, then repoints local verlauf, fotos and alarms rows to the new
      // id. Handling parent tables first means dependent rows inserted later keep the remote ids,
      // which then match the inserted remote parents.
      if (carGroupsRemotePresent) {
        //cars & car_groups werden immer als erstes synchronisiert
        updateRecords(sqlDB_remote, sqlDB_local, "cars");
        writeNewRecords(sqlDB_remote, sqlDB_local, "cars");
        delRecords(sqlDB_remote, sqlDB_local, "cars");
        sqlDB_local.execSQL("delete from deleted where table_name='cars'");
        updateRecords(sqlDB_remote, sqlDB_local, "car_groups");
        writeNewRecords(sqlDB_remote, sqlDB_local, "car_groups");
        delRecords(sqlDB_remote, sqlDB_local, "car_groups");
        sqlDB_local.execSQL("delete from deleted where table_name='car_groups'");
      } else {
        updateRecords(sqlDB_remote, sqlDB_local, "cars");
        writeNewRecords(sqlDB_remote, sqlDB_local, "cars");
        delRecords(sqlDB_remote, sqlDB_local, "cars");
        sqlDB_local.execSQL("delete from deleted where table_name='cars'");
      }
      // Each table follows the same order: update changed rows, insert rows the local copy lacks,
      // delete rows the remote copy dropped, then clear that table's entries in deleted, which
      // writeNewRecords has just used.
      updateRecords(sqlDB_remote, sqlDB_local, "tankstellen");
      writeNewRecords(sqlDB_remote, sqlDB_local, "tankstellen");
      delRecords(sqlDB_remote, sqlDB_local, "tankstellen");
      sqlDB_local.execSQL("delete from deleted where table_name='tankstellen'");

      updateRecords(sqlDB_remote, sqlDB_local, "posten");
      writeNewRecords(sqlDB_remote, sqlDB_local, "posten");
      delRecords(sqlDB_remote, sqlDB_local, "posten");
      sqlDB_local.execSQL("delete from deleted where table_name='posten'");

      updateRecords(sqlDB_remote, sqlDB_local, "verlauf");
      writeNewRecords(sqlDB_remote, sqlDB_local, "verlauf");
      delRecords(sqlDB_remote, sqlDB_local, "verlauf");
      sqlDB_local.execSQL("delete from deleted where table_name='verlauf'");

      updateRecords(sqlDB_remote, sqlDB_local, "reminders");
      writeNewRecords(sqlDB_remote, sqlDB_local, "reminders");
      delRecords(sqlDB_remote, sqlDB_local, "reminders");
      sqlDB_local.execSQL("delete from deleted where table_name='reminders'");

      updateRecords(sqlDB_remote, sqlDB_local, "alarms");
      writeNewRecords(sqlDB_remote, sqlDB_local, "alarms");
      delRecords(sqlDB_remote, sqlDB_local, "alarms");
      sqlDB_local.execSQL("delete from deleted where table_name='alarms'");

      // Older remote copies without a fotos table leave local fotos rows untouched, including
      // deletions.
      if (fotosRemotePresent) {
        updateRecords(sqlDB_remote, sqlDB_local, "fotos");
        writeNewRecords(sqlDB_remote, sqlDB_local, "fotos");
        delRecords(sqlDB_remote, sqlDB_local, "fotos");
        sqlDB_local.execSQL("delete from deleted where table_name='fotos'");
      }

      // Stamped after all tables, so delRecords in this run still used the previous sync time.
      sqlDB_local.execSQL("update sync set last_sync=" + System.currentTimeMillis());
      //Verlaufseinträge zu nicht mehr vorhandenen Posten löschen
      delDeprEntries(sqlDB_local);

      // Reminder alarms cancelled above are set again from the merged alarms table.
      Reminder.setAlarmsFromDB();
    }

    // Both databases are closed before copyDb reads the local file.
    sqlDB_local.close();
    if (sqlDB_remote != null) {
      sqlDB_remote.close();
    }
    tmpDB.close();

    // The merged local database replaces the downloaded copy, so doInBackground uploads the merged
    // state.
    copyDb();
  }

  //Einträge löschen, die nur in local DB vorhanden sind
  private void delRecords(SQLiteDatabase relDB_remote, SQLiteDatabase relDB_local, String tab_nm) {
    // Deletes local rows whose plh0 is absent from the remote table but older than the previous
    // sync time. A row created before that sync must have reached the remote side, so its absence
    // there means it was deleted remotely; newer rows were never uploaded and are kept. Example:
    // last_sync 1000, local plh0 900 missing remotely → deleted; plh0 1100 → kept.
    Cursor cr_l = null, cr_r = null;
    long date_lastSynco = 0;
    StringBuilder tmpStr = new StringBuilder();
    String sep = "";

    // Reads the last_sync stored before this run; syncDb stamps the new time only after all
    // tables.
    cr_l = relDB_local.rawQuery("select last_sync from sync", null);
    if (cr_l.moveToFirst()) {
      date_lastSynco = cr_l.getLong(0);
    }
    cr_l.close();
    cr_l = null;

    // Collects every remote plh0 as a comma-separated list for the NOT IN clause below.
    String remote_sql = "select cast(plh0 as long) from " + tab_nm;
    cr_r = relDB_remote.rawQuery(remote_sql, null);

    while (cr_r.moveToNext()) {
      tmpStr.append(sep);
      tmpStr.append(cr_r.getLong(0));
      sep = ",";
    }

    cr_r.close();
    cr_r = null;

    //verlauf einträge löschen und Verbrauch korrigieren
    if (tab_nm.equals("verlauf")) {
      // verlauf rows are deleted one by one so that each deleted row with kat 0 can be passed to
      // setVerbrauch.
      String del_sql = "select plh0,_id,car,sprit,tacho,tsm,kat from " + tab_nm
              + " where cast(plh0 as long) not in (" + tmpStr.toString()
              + ") and cast(plh0 as long)<" + date_lastSynco;
      cr_l = relDB_local.rawQuery(del_sql, null);
      while (cr_l.moveToNext()) {
        String plh0 = cr_l.getString(cr_l.getColumnIndex("plh0"));
        long id = cr_l.getLong(cr_l.getColumnIndex("_id"));
        int car = cr_l.getInt(cr_l.getColumnIndex("car"));
        int sprit = cr_l.getInt(cr_l.getColumnIndex("sprit"));
        double tacho = cr_l.getDouble(cr_l.getColumnIndex("tacho"));
        long tsm = cr_l.getLong(cr_l.getColumnIndex("tsm"));
        int kat = cr_l.getInt(cr_l.getColumnIndex("kat"));

        // Binds plh0 as the text read from the cursor, whereas the selection above compared it as
        // a long.
        relDB_local.execSQL("delete from " + tab_nm + " where plh0=?", new Object[]{plh0});
        // setVerbrauch runs in delete mode, so Datum.testTachostand and Verbrauch.setVollBetankung
        // are skipped for the removed row.
        if (kat == 0) {
          setVerbrauch(relDB_local, true, id, car, sprit, tsm, tacho);
        }
      }

      cr_l.close();
      relDB_local = null;
      //andere Tabellen als verlauf
    } else {
      // For every other table one statement does the delete; no dependent rows are updated here.
      String del_sql = "delete from "+tab_nm+" where cast(plh0 as long) not in ("+tmpStr.toString()+")" +
              " and cast(plh0 as long)<"+date_lastSynco;
      relDB_local.execSQL(del_sql);
    }
  }

  //Einträge updaten, die in local und remote DB vorhanden sind
  private void updateRecords(SQLiteDatabase relDB_remote, SQLiteDatabase relDB_local, String tab_nm) {
    // Applies remote edits: only remote rows whose plh1 exceeds plh0 count as edited, and each one
    // replaces the local row with the same plh0 only if the local plh1 is smaller. Example: remote
    // plh1 2000 vs local 1500 → local updated; local 2500 → local edit kept.
    Cursor cr_l = null, cr_r = null;

    // Rows never edited have plh1 not above plh0 and are skipped without a local lookup.
    String sql0 = "select * from " + tab_nm + " where cast(plh1 as long)>cast(plh0 as long)";
    cr_r = relDB_remote.rawQuery(sql0, null);

    while (cr_r.moveToNext()) {
      long plh0 = cr_r.getLong(cr_r.getColumnIndex("plh0"));
      long plh1 = cr_r.getLong(cr_r.getColumnIndex("plh1"));
      // The local query tests only whether a matching, older row exists; updateRecord re-applies
      // the same plh0 and plh1 guard in its UPDATE.
      String sql1 = "select cast(plh0 as long) from " + tab_nm + " where cast(plh0 as long)=" + plh0 + " and cast(plh1 as long)<" + plh1;
      cr_l = relDB_local.rawQuery(sql1, null);

      // No local match means the row is new locally or already newer; writeNewRecords or nothing
      // handles it.
      if (cr_l.moveToFirst()) {
        updateRecord(relDB_remote, relDB_local, tab_nm, cr_r);
      }

      cr_l.close();
      cr_l = null;
    }

    cr_r.close();
    cr_r = null;
  }

  //Eintrag in local DB mit den Werten aus remoteDB aktualisieren - tabellenunabhängig
  private void updateRecord(SQLiteDatabase relDB_remote, SQLiteDatabase relDB_local, String tab_nm, Cursor cr_r) {
    // Writes every column except the first from the remote cursor row into the local row with the
    // same plh0, skipping column 0 so the local _id stays unchanged. Each value is bound as a
    // string chosen by the stored SQLite type in the remote row. For cars it first rewrites the
    // sprit of the car's local verlauf rows when the value changes; for verlauf rows with kat 0 it
    // recomputes values through setVerbrauch.
    long id, plh0, plh1;
    StringBuilder tmpStr = new StringBuilder();
    List<Object> bindArgs = new ArrayList<>();
    String s0 = "", sep = "";
    String columns[] = cr_r.getColumnNames();
    String col_types[] = new String[columns.length];
    double tmp_doubl = 0;
    long tmp_long = 0;
    String tmp_str = "";
    int len = 0;

    if (columns != null) {
      len = columns.length;
    }
    int car = 0, sprit = 0, vollgetankt = 0, kat = 0, mode = 0;
    double tacho = 0;
    long tsm = 0, kaufdatum = 0;
    int[] sprit_arr;

    //index 0 ist id
    id = cr_r.getLong(0);
    // plh0 and plh1 come from the remote row and form the WHERE guard of the final UPDATE.
    plh0 = cr_r.getLong(cr_r.getColumnIndex("plh0"));
    plh1 = cr_r.getLong(cr_r.getColumnIndex("plh1"));

    // Asks SQLite for the storage type of each column in this remote row, looked up by the remote
    // _id. One query runs per column, so the cost grows with the number of columns.
    for (int i = 1; i < len; i++) {
      String ssql = "select typeof (" + quoteIdentifier(columns[i]) + ") from " + tab_nm + " where _id=" + id;
      Cursor cr_t = relDB_remote.rawQuery(ssql, null);
      if (cr_t.moveToFirst()) {
        col_types[i] = cr_t.getString(0);
      }
      cr_t.close();
      cr_t = null;
    }

    for (int j = 1; j < columns.length; j++) {
      s0 = "";
      //wenn null ist, dann wird ein leerer String aus dem Objekt gemacht
      if (col_types[j] != null) {
        // A column whose type is null, blob or anything else binds "", so a NULL in the remote row
        // becomes an empty string locally.
        if (col_types[j].equals("text")) {
          tmp_str = cr_r.getString(j);
          s0 = "" + tmp_str;
        } else if (col_types[j].equals("real")) {
          tmp_doubl = cr_r.getDouble(j);
          s0 = "" + tmp_doubl;
        } else if (col_types[j].equals("integer")) {
          tmp_long = cr_r.getLong(j);
          s0 = "" + tmp_long;
        }
      }
      tmpStr.append(sep);
      tmpStr.append(quoteIdentifier(columns[j]));
      tmpStr.append("=?");
      // Real and integer values are also bound as strings; SQLite then converts them according to
      // the local column's affinity.
      bindArgs.add(s0);
      sep = ",";
    }

    // Car-specific steps use the local row's old sprit and _id, read before the UPDATE below
    // changes them.
    if (tab_nm.equals("cars")) {
      int old_sprit = -1;
      long car_id = 0;
      // old_sprit stays -1 when no local car has this plh0, which skips the sprit rewrite further
      // down.
      String str_car = "select sprit,_id from cars where cast(plh0 as long)=" + plh0;
      Cursor cr_car = relDB_local.rawQuery(str_car, null);
      if (cr_car.moveToFirst()) {
        old_sprit = cr_car.getInt(0);
        car_id = cr_car.getLong(1);
      }
      cr_car.close();
      cr_car = null;

      // These values come from the remote row, so the Verbrauch calls below use the incoming car
      // settings with the local car id.
      sprit = cr_r.getInt(cr_r.getColumnIndex("sprit"));
      vollgetankt = cr_r.getInt(cr_r.getColumnIndex("vollgetankt"));
      kaufdatum = cr_r.getLong(cr_r.getColumnIndex("kaufdatum_ms"));
      tacho = cr_r.getDouble(cr_r.getColumnIndex("tacho_anfang"));
      // The remote sprit value indexes Helper.car_sprit_auswahl directly; the resulting array
      // drives the per-sprit loops.
      sprit_arr = Helper.car_sprit_auswahl[sprit];

      // Verbrauch.setNextFuelStop and setNextVollBetankung are called only when vollgetankt is 1,
      // with kaufdatum_ms as the start time.
      if (vollgetankt == 1) {
        Verbrauch.setNextFuelStop(kaufdatum, (int) car_id, tacho);
        for (int sp : sprit_arr) {
          Verbrauch.setNextVollBetankung(kaufdatum, (int) car_id, sp);
        }
      }

      // Verbrauch.setFirstBetankung runs for every sprit of the incoming car, whether vollgetankt
      // is 1 or not.
      for (int sp : sprit_arr) {
        Verbrauch.setFirstBetankung(car_id, vollgetankt, tacho, sp);
      }

      // Rewrites the sprit of this car's kat 0 verlauf rows when the Antrieb changes, by a case
      // for each new and old value pair. Some pairs need no change, and switches to STROM, BENZIN
      // or DIESEL rewrite all such rows. Example: old BENZIN_LPG to new DIESEL_STROM maps LPG rows
      // to STROM and BENZIN rows to DIESEL.
      if ((old_sprit != -1) && (sprit != -1)) {
        if (sprit != old_sprit) {
          if (sprit == Antrieb.DIESEL_STROM) {
            if (old_sprit != Antrieb.DIESEL) {
              if (old_sprit == Antrieb.BENZIN) {
                relDB_local.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and car=" + car_id);
              } else if (old_sprit == Antrieb.BENZIN_LPG) {
                relDB_local.execSQL("update verlauf set sprit=" + Sprit.STROM + " where kat=0 and sprit=" + Sprit.LPG + " and car=" + car_id);
                relDB_local.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and sprit=" + Sprit.BENZIN + " and car=" + car_id);
              } else if (old_sprit == Antrieb.STROM) {
              } else if (old_sprit == Antrieb.BENZIN_STROM) {
                relDB_local.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and sprit=" + Sprit.BENZIN + " and car=" + car_id);
              }
            }
          } else if (sprit == Antrieb.BENZIN_STROM) {
            if (old_sprit == Antrieb.DIESEL) {
              relDB_local.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and car=" + car_id);
            } else if (old_sprit == Antrieb.BENZIN) {
              //macht gar nichts
            } else if (old_sprit == Antrieb.BENZIN_LPG) {
              relDB_local.execSQL("update verlauf set sprit=" + Sprit.STROM + " where kat=0 and sprit=" + Sprit.LPG + " and car=" + car_id);
            } else if (old_sprit == Antrieb.STROM) {
              //macht gar nichts
            } else if (old_sprit == Antrieb.DIESEL_STROM) {
              relDB_local.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and sprit=" + Sprit.DIESEL + " and car=" + car_id);
            }

          } else if (sprit == Antrieb.STROM) {
            //alle verläufe mit sprit strom machen
            relDB_local.execSQL("update verlauf set sprit=" + Sprit.STROM + " where kat=0 and car=" + car_id);
          } else if (sprit == Antrieb.BENZIN_LPG){
            if (old_sprit == Antrieb.DIESEL)  {
              relDB_local.execSQL("update verlauf set sprit="+Sprit.BENZIN+" where kat=0 and car="+car_id);
            } else if (old_sprit == Antrieb.BENZIN) {
              //macht gar nichts
            } else if (old_sprit == Antrieb.STROM) {
              relDB_local.execSQL("update verlauf set sprit="+Sprit.BENZIN+" where kat=0 and car="+car_id);
            } else if (old_sprit == Antrieb.BENZIN_STROM) {
              relDB_local.execSQL("update verlauf set sprit="+Sprit.LPG+" where kat=0 and sprit="+Sprit.STROM+" and car="+car_id);
            } else if (old_sprit == Antrieb.DIESEL_STROM) {
              relDB_local.execSQL("update verlauf set sprit="+Sprit.BENZIN+" where kat=0 and sprit="+Sprit.DIESEL+" and car="+car_id);
              relDB_local.execSQL("update verlauf set sprit="+Sprit.LPG+" where kat=0 and sprit="+Sprit.STROM+" and car="+car_id);
            }
          } else if (sprit == Antrieb.BENZIN) {
            relDB_local.execSQL("update verlauf set sprit="+Sprit.BENZIN+" where kat=0 and car="+car_id);
          } else if (sprit == Antrieb.DIESEL) {
            relDB_local.execSQL("update verlauf set sprit="+Sprit.DIESEL+" where kat=0 and car="+car_id);
          }

          // Verbrauch.setAllEntries is called only when the new car has exactly one entry in
          // Helper.car_sprit_auswahl.
          if (sprit_arr.length == 1) {
            Verbrauch.setAllEntries((int) car_id, vollgetankt, tacho);
          }
        }//sprit!=old_sprit
      }//sprit!=-1&&old!=-1
    }


    // The same plh0 and plh1 guard as in updateRecords keeps a newer local edit from being
    // overwritten.
    String sql1 = "update " + tab_nm + " set " + tmpStr.toString() + " where cast(plh0 as long)=" + plh0 + " and cast(plh1 as long)<" + plh1;
    relDB_local.execSQL(sql1, bindArgs.toArray());
    // kat is read from the remote row, which after the UPDATE matches the local one.
    if (tab_nm.equals("verlauf")) {
      kat = cr_r.getInt(cr_r.getColumnIndex("kat"));

      if (kat == 0) {
        // The local _id may differ from the remote one, so it is looked up by plh0 for
        // setVerbrauch.
        String id_sql = "select _id from verlauf where cast(plh0 as long)=" + plh0;
        Cursor cr_l = relDB_local.rawQuery(id_sql, null);
        long verlauf_id = 0;
        if (cr_l.moveToFirst()) {
          verlauf_id = cr_l.getLong(0);
        }
        cr_l.close();

        car = cr_r.getInt(cr_r.getColumnIndex("car"));
        sprit = cr_r.getInt(cr_r.getColumnIndex("sprit"));
        tsm = cr_r.getLong(cr_r.getColumnIndex("tsm"));
        tacho = cr_r.getDouble(cr_r.getColumnIndex("tacho"));
        // A positive code from setVerbrauch, which is only ever 11, is written to the row's mode
        // column; 0 leaves mode as updated from the remote row.
        int rc = setVerbrauch(relDB_local, false, verlauf_id, car, sprit, tsm, tacho);
        if (rc > 0) {
          mode = rc;
          relDB_local.execSQL("update " + tab_nm + " set mode=" + mode + " where cast(plh0 as long)=" + plh0);
        }
      }
    }
  }

  //Einträge in local DB hinzufügen, die nur in remoteDB vorhanden sind
  private void writeNewRecords(SQLiteDatabase relDB_remote, SQLiteDatabase relDB_local, String tab_nm) {
    // Inserts remote rows whose plh0 is in neither the local table nor the local deleted list for
    // this table. For verlauf it also skips rows whose master_kat + kat sum equals that of a local
    // row with master_kat > 0.
    Cursor cr_l = null, cr_r = null;
    StringBuilder tmplStr = new StringBuilder();
    StringBuilder tmprStr = new StringBuilder();
    StringBuilder tmpKatStr = new StringBuilder();
    String sep = "";

    // Every local plh0, joined with commas; "0" is used when the table is empty so the NOT IN list
    // is never empty.
    String sql0 = "select cast(plh0 as long) from " + tab_nm;
    cr_l = relDB_local.rawQuery(sql0, null);
    while (cr_l.moveToNext()) {
      tmplStr.append(sep);
      tmplStr.append(cr_l.getLong(0));
      sep = ",";
    }
    cr_l.close();
    cr_l = null;

    String l_plh = "0";
    if (!tmplStr.toString().equals("")) {
      l_plh = tmplStr.toString();
    }

    // deleted.creation_ts holds the plh0 of locally deleted rows; excluding them stops a local
    // deletion from being undone by the remote copy.
    String sql1 = "select creation_ts from deleted where table_name='" + tab_nm + "'";
    cr_r = relDB_local.rawQuery(sql1, null);
    sep = "";
    while (cr_r.moveToNext()) {
      tmprStr.append(sep);
      tmprStr.append(cr_r.getLong(0));
      sep = ",";
    }
    cr_r.close();
    cr_r = null;

    // Sums of master_kat + kat for local verlauf rows with master_kat > 0. Example: a local row
    // with master_kat 5 and kat 3 gives 8, so a remote verlauf row whose two columns also add up
    // to 8 is not inserted.
    if(tab_nm.equals("verlauf")) {
      String sel_sql = "select master_kat+kat from verlauf"
              +" where master_kat>0";

      cr_r = relDB_local.rawQuery(sel_sql, null);
      sep = "";

      while (cr_r.moveToNext()) {
        tmpKatStr.append(sep);
        tmpKatStr.append(cr_r.getLong(0));
        sep = ",";
      }
      cr_r.close();
      cr_r = null;
    }

    // "0" and "-1" are placeholders that keep the NOT IN lists non-empty when nothing was
    // collected.
    String rDel_plh = "0";
    if (!tmprStr.toString().equals("")) {
      rDel_plh = tmprStr.toString();
    }

    String tmpKat_plh = "-1";
    if (!tmpKatStr.toString().equals("")) {
      tmpKat_plh = tmpKatStr.toString();
    }

    String new_sql;
    if(tab_nm.equals("verlauf")) {
      new_sql = "select * from " + tab_nm + " where cast(plh0 as long) not in (" + l_plh + ")" +
              " and cast(plh0 as long) not in (" + rDel_plh + ")" +
              " and master_kat+kat not in (" + tmpKat_plh + ")";
    } else {
      new_sql = "select * from " + tab_nm + " where cast(plh0 as long) not in (" + l_plh + ")" +
              " and cast(plh0 as long) not in (" + rDel_plh + ")";
    }

    // Each matching remote row goes through insertRecord, which may renumber a local row before
    // inserting.
    cr_r = relDB_remote.rawQuery(new_sql, null);
    while (cr_r.moveToNext()) {
      insertRecord(relDB_remote, relDB_local, tab_nm, cr_r);
    }
    cr_r.close();
    cr_r = null;
  }

  //tabellenunabhängige Methode
  private void insertRecord(SQLiteDatabase relDB_remote, SQLiteDatabase relDB_local, String tab_nm, Cursor cr_r) {
    // Inserts one remote row with all its columns, including _id, into the local table. If the _id
    // is already taken locally, the local row moves first to max(_id) + 1 with plh0 set to the
    // current time, and the known references to it are repointed. Values are bound as strings from
    // the stored SQLite type, as in updateRecord.
    StringBuilder tmplStr = new StringBuilder();
    StringBuilder tmprStr = new StringBuilder();
    List<Object> bindArgs = new ArrayList<>();
    String s0, sep;
    s0 = "";
    String columns[] = cr_r.getColumnNames();
    String col_types[] = new String[columns.length];
    int len = 0;
    int car = 0, sprit = 0, kat = 0, mode = 0;
    double tacho = 0;
    double tmp_doubl = 0;
    long id = 0, tsm = 0;
    long tmp_long = 0;

    if (columns != null) {
      len = columns.length;
    }
    //index 0 ist id
    id = cr_r.getLong(0);

    // The clash test is by _id only; rows with the same plh0 never reach here because
    // writeNewRecords excluded them.
    String exist_sql_0 = "select _id from " + tab_nm + " where _id=" + id;
    Cursor cr_ex = relDB_local.rawQuery(exist_sql_0, null);
    if (cr_ex.moveToFirst()) {
      //id exisitiert - id ändern für content-record in local-DB
      String max_sql = "select max(_id) from " + tab_nm;
      Cursor cr_max = relDB_local.rawQuery(max_sql, null);
      long max = 0;
      if (cr_max.moveToFirst()) {
        // Example: remote _id 7 clashes and the local max(_id) is 12, so the local row becomes 13
        // and the remote row is inserted as 7.
        max = cr_max.getLong(0) + 1;
        // The fresh plh0 makes the moved row newer than last_sync, so delRecords keeps it and it
        // can be inserted on the other side later.
        String id_sql = "update " + tab_nm + " set _id=" + max + ",plh0=" + System.currentTimeMillis() + " where _id=" + id;
        relDB_local.execSQL(id_sql);

        // References are repointed only for these pairs: cars → verlauf.car and car fotos; posten
        // → verlauf.kat; tankstellen → verlauf.tankstelle; reminders → alarms.reminder_id; verlauf
        // → verlauf fotos.
        if (tab_nm.equals("cars")) {
          id_sql = "update verlauf set car=" + max + " where car=" + id;
          relDB_local.execSQL(id_sql);
          id_sql = "update fotos set entry_id=" + max + " where entry_type='car' and entry_id=" + id;
          relDB_local.execSQL(id_sql);
        } else if (tab_nm.equals("posten")) {
          id_sql = "update verlauf set kat=" + max + " where kat=" + id;
          relDB_local.execSQL(id_sql);
        } else if (tab_nm.equals("tankstellen")) {
          id_sql = "update verlauf set tankstelle=" + max + " where tankstelle=" + id;
          relDB_local.execSQL(id_sql);
        } else if (tab_nm.equals("reminders")) {
          id_sql = "update alarms set reminder_id=" + max + " where reminder_id=" + id;
          relDB_local.execSQL(id_sql);
        } else if (tab_nm.equals("verlauf")) {
          id_sql = "update fotos set entry_id=" + max + " where entry_type='verlauf' and entry_id=" + id;
          relDB_local.execSQL(id_sql);
        }
      }
      cr_max.close();
    }
    cr_ex.close();
    cr_ex = null;

    // Starts at column 0, so the remote _id is inserted too, keeping remote ids and their
    // references consistent.
    for (int i = 0; i < len; i++) {
      String ssql = "select typeof (" + quoteIdentifier(columns[i]) + ") from " + tab_nm + " where _id=" + id;
      Cursor cr_t = relDB_remote.rawQuery(ssql, null);
      if (cr_t.moveToFirst()) {
        col_types[i] = cr_t.getString(0);
      }
      cr_t.close();
      cr_t = null;
    }

    sep = "";
    for (int j = 0; j < columns.length; j++) {
      tmplStr.append(sep);
      tmplStr.append(quoteIdentifier(cr_r.getColumnName(j)));

      s0 = "";

      // Types other than text, real and integer, and NULL values, are inserted as "".
      if (col_types[j] != null) {
        if (col_types[j].equals("text")) {
          s0 = cr_r.getString(j);
        } else if (col_types[j].equals("real")) {
          tmp_doubl = cr_r.getDouble(j);
          s0 = "" + tmp_doubl;
        } else if (col_types[j].equals("integer")) {
          tmp_long = cr_r.getLong(j);
          s0 = "" + tmp_long;
        }
      }

      tmprStr.append(sep);
      tmprStr.append("?");
      // The "" + prefix turns a null text value into the string "null" rather than a Java null.
      bindArgs.add("" + s0);
      sep = ",";
    }

    // Builds "(c1,c2,…)" and "(?,?,…)" with matching column and placeholder counts.
    tmplStr.insert(0, "(");
    tmplStr.append(")");
    String tab_str = tmplStr.toString();
    tmprStr.insert(0, "(");
    tmprStr.append(")");
    String val_str = tmprStr.toString();
    String full_str = "insert into " + tab_nm + " " + tab_str + " values" + val_str;

    // The insert uses the remote _id, which the block above has freed if it was taken.
    relDB_local.execSQL(full_str, bindArgs.toArray());

    if (tab_nm.equals("verlauf")) {
      kat = cr_r.getInt(cr_r.getColumnIndex("kat"));

      if (kat == 0) {
        long verlauf_id = 0;
        // The new row is found by plh0 bound as text, and its _id is passed to setVerbrauch.
        String id_sql = "select _id from verlauf where plh0=?";
        cr_ex = relDB_local.rawQuery(id_sql, new String[]{String.valueOf(cr_r.getString(cr_r.getColumnIndex("plh0")))});

        if (cr_ex.moveToFirst()) {
          verlauf_id = cr_ex.getLong(0);
        }
        cr_ex.close();

        car = cr_r.getInt(cr_r.getColumnIndex("car"));
        sprit = cr_r.getInt(cr_r.getColumnIndex("sprit"));
        tsm = cr_r.getLong(cr_r.getColumnIndex("tsm"));
        tacho = cr_r.getDouble(cr_r.getColumnIndex("tacho"));

        int rc = setVerbrauch(relDB_local, false, verlauf_id, car, sprit, tsm, tacho);
        if (rc > 0) {
          mode = rc;
          relDB_local.execSQL("update " + tab_nm + " set mode=" + mode + " where _id=" + verlauf_id);
        }
      }
    }
  }

  /**
   * Wraps a column name in double quotes and doubles any quote inside it, so names that clash with
   * SQL keywords work. Example: a"b becomes "a""b".
   */
  private static String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /**
   * Overwrites the files-directory copy with the current local database file in 1 KB chunks.
   * Helper.flushWalInDB is called before the file is read; any exception is only logged, leaving
   * the copy as far as it was written.
   */
  private void copyDb() {
    try {
      String tmpStr = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();
      Helper.flushWalInDB();
      InputStream myInput = new FileInputStream(tmpStr);
      FileOutputStream myOutput = MyApp.getAppCtx().openFileOutput(mFile.toString(), Context.MODE_PRIVATE);

      byte[] buffer = new byte[1024];
      int length;
      while ((length = myInput.read(buffer)) > 0) {
        myOutput.write(buffer, 0, length);
      }

      myOutput.flush();
      myOutput.close();
      myInput.close();
    } catch (Exception e) {
      Log.e(SYNC_TAG, "exception beim Schreiben:" + e);
    }
  }

  /**
   * True when the files-directory copy exists, whether it came from a download or an earlier
   * copyDb; exceptions yield false.
   */
  private boolean copyExists() {
    try {
      String tmpFName = mContext.getFilesDir().toString() + "/" + mFile.toString();
      File remoteDB = new File(tmpFName);
      if (remoteDB.exists()) {
        return true;
      }

    } catch (Exception e) {
      Log.e(SYNC_TAG, "ERROR while testing copy exists:"+e);
    }

    return false;
  }

  /**
   * Reads the cars rows with _id > 0 into carTacho, carSprit and carVoll.
   */
  private void getCarParams() {
    Cursor cr = DBZugriff.getCursor("cars", false, new String[]{"tacho_anfang", "vollgetankt", "sprit"}, "_id>0", "", "");
    int id = 0;
    double tacho = 0;
    int voll = 0, sprit = 0;

    while (cr.moveToNext()) {
      id = cr.getInt(0);
      tacho = cr.getDouble(0);
      voll = cr.getInt(1);
      sprit = cr.getInt(2);

      carTacho.put(id, tacho);
      carSprit.put(id, sprit);
      carVoll.put(id, voll);
    }

    cr.close();
  }

  /**
   * Returns 0 when the tachostand check passes or is skipped, otherwise 11. With delOnly true the
   * check and Verbrauch.setVollBetankung are skipped, so the other two Verbrauch calls always run.
   * Example: testTachostand reports error 3 → tacho_err becomes 11 and no Verbrauch method is
   * called.
   */
  private int setVerbrauch(SQLiteDatabase db, boolean delOnly, long verlauf_id, int car, int sprit, long tsm, double tacho) {
    Boolean mbVerlaufChanged = false;
    int tacho_err = 0;

    if (!delOnly) {
      tacho_err = Datum.testTachostand(verlauf_id, tsm, car, tacho, sprit).error;
      if (tacho_err > 0) {
        tacho_err = 11;
      }
    }

    if (tacho_err == 0) {
      Verbrauch.setNextFuelStop(tsm, car, tacho, mbVerlaufChanged);
      if (!delOnly) {
        Verbrauch.setVollBetankung(verlauf_id, mbVerlaufChanged);
      }
      Verbrauch.setNextVollBetankung(tsm, car, sprit, mbVerlaufChanged);
    }

    // Callers write a non-zero result to verlauf.mode.
    return tacho_err;
  }

  /**
   * Removes verlauf rows whose kat is neither 0 nor -2 and matches no posten _id, which can happen
   * after posten rows were deleted during the merge.
   */
  private void delDeprEntries(SQLiteDatabase relDB_local) {
    StringBuilder posten_ids = new StringBuilder();
    String sep = "";
    Cursor cr = relDB_local.rawQuery("select _id from posten", null);
    while (cr.moveToNext()) {
      posten_ids.append(sep);
      posten_ids.append(cr.getLong(0));
      sep = ",";
    }
    cr.close();


    // The posten id list is built from the merged local table, so it reflects this run's deletions
    // and inserts.
    String del_sql = "delete from verlauf where kat!=0 and kat!=-2 " +
            "and kat not in (" + posten_ids.toString() + ")";
    relDB_local.execSQL(del_sql);
    del_sql = null;
  }

  /**
   * For each car and each of its sprit values, rewrites the distance fields of the first two full
   * stops (teilbetankung = 0, kat 0) in tsm order. If the first stop's entfernung0 is positive,
   * both fields become its tacho minus the car's tacho_anfang when vollgetankt is 1, else 0.
   * Example: tacho_anfang 10000 and first stop 10450 → 450.
   */
  private void setFirstStops(SQLiteDatabase relDB_local) {
    Cursor cr_car = relDB_local.rawQuery("select _id,tacho_anfang,vollgetankt,sprit from cars", null);
    Cursor cr = null;
    long id = 0, tsm = 0, car = 0;
    int old_sprit = 0, vollgetankt = 0;
    double tacho = 0, tacho_next = 0, tacho_old = 0, entfernung0 = 0, entfernung = 0;
    boolean gevu_found = false;
    String del_sql = "";

    while (cr_car.moveToNext()) {
      car = cr_car.getLong(0);
      tacho_old = cr_car.getDouble(1);
      vollgetankt = cr_car.getInt(2);
      old_sprit = cr_car.getInt(3);

      // old_sprit indexes Helper.car_sprit_auswahl, so one pass runs per sprit the car uses.
      for (int sp : Helper.car_sprit_auswahl[old_sprit]) {
        entfernung0 = 0;
        entfernung = 0;
        tacho = 0;
        tacho_next = 0;
        tsm = 0;

        // The cursor's second column is entfernung0, which the variable named entfernung holds.
        String sql = "select _id,entfernung0,entfernung,tacho,tsm from verlauf"
                + " where sprit=" + sp + " AND kat=0 AND car=" + car
                + " AND teilbetankung=0 order by tsm limit 1";

        cr = relDB_local.rawQuery(sql, null);

        gevu_found = false;
        if (cr.moveToFirst()) {
          id = cr.getLong(0);
          tacho = cr.getDouble(3);
          entfernung = cr.getDouble(1);
          tsm = cr.getLong(4);

          if (entfernung > 0) {
            if (vollgetankt == 1) {
              entfernung0 = tacho - tacho_old;
            }
            gevu_found = true;
          }
        }

        cr.close();
        cr = null;

        if (gevu_found) {
          del_sql = "update verlauf set entfernung0=" + entfernung0
                  + ",entfernung=" + entfernung0 + " where _id=" + id;
          relDB_local.execSQL(del_sql);
        }

        // The second stop is the first full stop with a later tsm than the first one.
        sql = "select _id,entfernung0,entfernung,tacho,tsm from verlauf"
                + " where tsm>" + tsm + " and sprit=" + sp + " AND kat=0 AND car=" + car
                + " AND teilbetankung=0 order by tsm limit 1";

        cr = relDB_local.rawQuery(sql, null);

        gevu_found = false;
        if (cr.moveToFirst()) {
          id = cr.getLong(0);
          tacho_next = cr.getDouble(3);
          entfernung = cr.getDouble(1);

          // A second stop is changed only when its entfernung0 is 0. Its new value is its tacho
          // minus the first stop's tacho, and then Verbrauch.setVollBetankung runs for it.
          if (entfernung == 0) {
            gevu_found = true;
          }
        }

        cr.close();
        cr = null;

        if (gevu_found) {
          entfernung0 = tacho_next - tacho;
          del_sql = "update verlauf set entfernung0=" + entfernung0 + " where _id=" + id;
          relDB_local.execSQL(del_sql);
          Verbrauch.setVollBetankung(id);
        }
      }//sprit array
    }

    cr_car.close();
    cr_car = null;
  }

  /**
   * Creates the remote photo folder. Every failure, including a folder that already exists, is
   * caught without further action, so photo sync continues.
   */
  private void createFotoFolder() {
    try {
      mDbxClient.files().createFolder("/" + dropboxFotoFolder);
    } catch (CreateFolderErrorException e) {
      if (e.errorValue.isPath()) {
        e.errorValue.getPathValue().isConflict();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Exchanges photos by name only: local names missing remotely are uploaded, and remote names
   * missing locally are downloaded. A name present on both sides is never transferred again, even
   * if the contents differ, and nothing is deleted on either side.
   */
  private void syncFotos() {
    safRootStr = Datei.getSafDirAsString();

    // With a SAF root set, the photo directory is looked up under it with the create flag true; a
    // null result makes the later SAF branches return early.
    if (!safRootStr.equals("0")) {
      safFotoDir = Datei.getSafDirAsDocumentFile(safRootStr, MyApp.SAF_PHOTO_DIR, true);
    }

    // In plain-folder mode the folder is created here only below Android 11; from Android 11 on it
    // must already exist.
    if (safRootStr.equals("0")) {
      File dir = new File(Datei.getPhotoPath());
      //Fotoordner nur unterhalb Android 11 (R) selbst anlegen
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        if (!dir.exists()) {
          dir.mkdirs();
        }
      }
    }

    // Both name sets are read before any transfer, so files transferred in this run do not change
    // the comparison.
    readLocalFotos();
    readRemoteFotos();

    for (Map.Entry<String, Boolean> entry : localFotos.entrySet()) {
      if (!remoteFotos.containsKey(entry.getKey())) {
        uploadFoto(entry.getKey().toString());
      }
    }

    for (Map.Entry<String, Boolean> entry : remoteFotos.entrySet()) {
      if (!localFotos.containsKey(entry.getKey())) {
        downloadFoto(entry.getKey().toString());
      }
    }
  }

  /**
   * Fills localFotos with the entry names of the photo folder or SAF directory. If the plain
   * folder cannot be listed, names is null and localFotos keeps its earlier contents.
   */
  private void readLocalFotos() {
    String[] names = null;
    File folder;

    if (safRootStr.equals("0")) {
      folder = new File(Datei.getPhotoPath());
      names = folder.list();

      // localFotos is cleared only after a successful listing.
      if (names != null) {
        localFotos.clear();
        for (String n : names) {
          localFotos.put(n, true);
        }
      }
    } else {
      // Without a SAF photo directory localFotos stays as it was, which leaves the set empty on
      // the first call.
      if (safFotoDir == null) {
        return;
      }
      DocumentFile[] files = safFotoDir.listFiles();
      localFotos.clear();

      for (DocumentFile df : files) {
        localFotos.put(df.getName(), true);
      }
    }
  }

  /**
   * Fills remoteFotos from one listFolder call on the remote photo folder; any exception is logged
   * and leaves the names read so far.
   */
  private void readRemoteFotos() {
    ListFolderResult result = null;
    FileMetadata fm = null;

    try {
      // Only the entries returned by this single call are read; getEntries() is not followed by
      // further pages.
      result = mDbxClient.files().listFolder("/" + dropboxFotoFolder);
      if (result != null) {
        List<Metadata> entries = result.getEntries();

        if (entries != null) {
          remoteFotos.clear();
          for (int i = 0; i < entries.size(); i++) {
            // Each entry is cast to FileMetadata; an entry of another type throws, ending the loop
            // through the catch below.
            fm = (FileMetadata) entries.get(i);
            if (fm != null) {
              remoteFotos.put(fm.getName(), true);
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e(SYNC_TAG, "ERROR:"+e.toString());
    }
  }

  /**
   * Uploads one photo by name with OVERWRITE, reading either a plain file or a SAF document; all
   * errors are logged and the stream is closed in finally.
   */
  private void uploadFoto(String fName) {
    InputStream in = null;

    if (safRootStr.equals("0")) {
      // getPhotoPath() is joined to the name with no separator added, so that path has to end with
      // one.
      String fPath = Datei.getPhotoPath() + fName;
      try {
        File f = new File(fPath);
        in = new FileInputStream(f);
        mDbxClient.files().uploadBuilder("/" + dropboxFotoFolder + "/" + fName).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
      } catch (DbxException e) {
        Log.e(SYNC_TAG, "Something went wrong while uploading foto");
      } catch (FileNotFoundException e) {
        Log.e(SYNC_TAG, "Foto not found");
      } catch (IOException io) {
        Log.e(SYNC_TAG, "Foto upload IOerror: " + io);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException io) {
          }
        }
      }
    } else {
      if (safFotoDir == null) {
        return;
      }
      // findFile returning null, for example when the file was removed after listing, skips the
      // upload silently.
      DocumentFile source = safFotoDir.findFile(fName);

      if (source == null) {
        return;
      }

      try {
        in = MyApp.getAppCtx().getContentResolver().openInputStream(source.getUri());
        mDbxClient.files().uploadBuilder("/" + dropboxFotoFolder + "/" + fName).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
      } catch (DbxException e) {
        Log.e(SYNC_TAG, "Something went wrong while uploading foto");
      } catch (FileNotFoundException e) {
        Log.e(SYNC_TAG, "Foto not found");
      } catch (IOException io) {
        Log.e(SYNC_TAG, "Foto upload IOerror: " + io);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException io) {
          }
        }
      }
    }
  }

  /**
   * Downloads one remote photo into a new local file of the same name, either in the plain folder
   * or as a SAF document; errors are logged and the stream is closed in finally.
   */
  private void downloadFoto(String fName) {
    OutputStream out = null;

    if (safRootStr.equals("0")) {
      String fPath = Datei.getPhotoPath() + fName;
      File f = new File(fPath);

      try {
        // The stream is buffered; the download's bytes reach the file fully only once close()
        // flushes it in finally.
        out = new BufferedOutputStream(new FileOutputStream(f));
        mDbxClient.files().download("/" + dropboxFotoFolder + "/" + fName, null).download(out);
      } catch (DbxException e) {
        Log.e(SYNC_TAG, "Something went wrong while downloading: " + e);
      } catch (FileNotFoundException e) {
        Log.e(SYNC_TAG, "File not found: " + e);
      } catch (IOException io) {
        Log.e(SYNC_TAG, "Foto Download IOException: " + io);
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            Log.e(SYNC_TAG, "IOException:" + e);
          }
        }
      }
    } else {
      if (safFotoDir == null) {
        return;
      }
      // createFile is given MyApp.MIMETYPE_PHOTO and the remote name; a null target skips the
      // download.
      DocumentFile target = safFotoDir.createFile(MyApp.MIMETYPE_PHOTO, fName);

      if (target == null) {
        return;
      }

      try {
        out = new BufferedOutputStream(MyApp.getAppCtx().getContentResolver().openOutputStream(target.getUri()));
        mDbxClient.files().download("/" + dropboxFotoFolder + "/" + fName, null).download(out);
      } catch (DbxException e) {
        Log.e(SYNC_TAG, "Something went wrong while downloading: " + e);
      } catch (FileNotFoundException e) {
        Log.e(SYNC_TAG, "File not found: " + e);
      } catch (IOException io) {
        Log.e(SYNC_TAG, "Foto Download IOException: " + io);
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            Log.e(SYNC_TAG, "IOException:" + e);
          }
        }
      }
    }
  }

  /**
   * Safe to call more than once: only a showing dialog is dismissed, exceptions are ignored, and
   * the flag is cleared in every case.
   */
  public void dismissDialog() {
    try {
      if ((mDialog != null) && (mDialog.isShowing())) {
        mDialog.dismiss();
      }
    } catch (Exception ex) {
      //nix
    }

    // Cleared even when dismissing failed, so MyApp.syncDialogShowing reflects the request rather
    // than the dialog's state.
    MyApp.syncDialogShowing = false;
  }

  /**
   * Called from the constructor when pShowDialog is true; exceptions from show() are ignored but
   * MyApp.syncDialogShowing is still set.
   */
  public void showDialog() {
    try {
      if (mDialog != null) {
        mDialog.show();
      }
    } catch (Exception ex) {
      //nix
    }

    MyApp.syncDialogShowing = true;
  }

}
