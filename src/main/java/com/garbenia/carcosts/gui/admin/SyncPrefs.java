/*
 * Shows a settings screen where the user connects or disconnects Dropbox, picks a sync mode,
 * starts a sync and resets or restores the stored last-sync time. initDropbox runs in onCreate
 * before the layout is read and again in onResume, so coming back from the Dropbox OAuth screen
 * (marked by the static dboxLoginProcessing flag) builds a client, and setLoggedIn then adapts the
 * buttons. The chosen mode is stored as a string under "syncMode" in the default shared
 * preferences, and spinner position 3 means no sync and disables the sync button. The first row of
 * the sync table holds the current time in last_sync and a saved copy in plh0. setTs shows them
 * and runs again whenever a "syncCompleted" broadcast arrives while the screen is resumed.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sync;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.util.Calendar;

/**
 * Synchronisations-Dialog der UI
 */
public class SyncPrefs extends Activity {
	/**
	 * Dropbox wrapper, created anew on every initDropbox call; logOut passes it to a background
	 * thread so its client can be removed there.
	 */
	private Dropbox2 dbox;

    /**
     * Mirrors the last setLoggedIn call; it decides whether the connect button logs out or starts
     * OAuth, and whether onCreate restores the saved spinner position.
     */
    private boolean mLoggedIn;
	/**
	 * Set only when a token exists or a login is in progress, cleared by logOut, and handed to
	 * Sync as is.
	 */
	private DbxClientV2 sDbxClient;
	boolean spinnerInit = false;
	/**
	 * Values of last_sync and plh0 from the first row of the sync table; if the table is empty
	 * they keep their previous values.
	 */
	long syncTs = 0, restoreTs = 0;

    /**
     * Einstellungsmoeglichkeiten fuer den Sync, evtl. dropbox
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate so that it applies to the inflated views.
    	setTheme(Helper.getApplicationTheme());
    	super.onCreate(savedInstanceState);
		// Locks the screen to the orientation it was opened in, while the sensor still allows the
		// upside-down variant, so turning the device between portrait and landscape does not
		// recreate the activity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

    	setTitle(getString(R.string.admin_sync));
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// initDropbox must run before setLoggedIn reads dropboxHasToken and sDbxClient, and
		// setContentView must come before it because setLoggedIn looks up views.
		initDropbox();
		setContentView(R.layout.sync);
		if (dropboxHasToken && sDbxClient != null)
			setLoggedIn(true);
		else{
			setLoggedIn(false);
		}
		setTs();
		Spinner sp = findViewById(R.id.syncModeSp);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The spinner position indexes the value array, and the value string is stored
				// rather than the position, so selectedSyncPos has to search for it again.
				final String[] freqText = getResources().getStringArray(R.array.sync_modes_werte);
				String sRes = freqText[arg2];
				SharedPreferences share = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName()+"_preferences", Activity.MODE_PRIVATE);
				SharedPreferences.Editor e = share.edit();
				e.putString("syncMode", sRes);
				// commit writes synchronously, so the value is saved before the callback returns.
				e.commit();
				spinnerInit = true;
				setSyncmodeText(arg2);
				// Position 3 is the "none" mode, and the sync button follows it here and in
				// setLoggedIn.
				if (arg2 == 3) {
					setSyncBtnStatus(false);	// none
				}else{
					setSyncBtnStatus(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// When logged out, position 3 is forced, which matches setLoggedIn(false). The listener is
		// already attached, so the selection callback that follows also stores the value of entry
		// 3.
		int pos = mLoggedIn ? selectedSyncPos() : 3;
		sp.setSelection(pos);
		setSyncmodeText(pos);
		if (pos == 3) {
			setSyncBtnStatus(false);	// none
		}else{
			setSyncBtnStatus(true);
		}

		Button btn = findViewById(R.id.syncDbConnectBtn);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        // One button serves both actions: disconnect when logged in, otherwise start the
		        // OAuth flow.
		        if (mLoggedIn) {
		    		logOut();
		    		return;
		        } else {
		        	// Still logged out - start authorization.
		        	dboxLoginProcessing = true;
				    DbxRequestConfig config = DbxRequestConfig.newBuilder("CarCosts")
				    		.build();
				    // Opens the Dropbox PKCE authorisation; the result is picked up in onResume
				    // through initDropbox.
				    Auth.startOAuth2PKCE(SyncPrefs.this, "YOUR_DROPBOX_APP_KEY", config);
		        }
			}
		});

		btn = findViewById(R.id.syncNowBtn);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// MyApp.syncRunning keeps a second Sync from starting while one is running.
				if (!MyApp.syncRunning){
				    new Sync(SyncPrefs.this, sDbxClient, true, true).execute();
				}
			}
		});

		btn = findViewById(R.id.syncResetTsBtn);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Datenbank db = new Datenbank(SyncPrefs.this);
				SQLiteDatabase wdb = db.getWritableDatabase();
				// Applies to every row: last_sync is saved into plh0 and then zeroed, e.g.
				// last_sync=T becomes plh0=T, last_sync=0, so setTs shows the restore button.
				wdb.execSQL("update sync set plh0=last_sync,last_sync=0");
				wdb.close();
				db.close();
				setTs();
			}
		});
		btn = findViewById(R.id.syncRestoreTsBtn);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Datenbank db = new Datenbank(SyncPrefs.this);
				SQLiteDatabase wdb = db.getWritableDatabase();
				// Reverses the reset: plh0=T becomes last_sync=T, plh0=0, so setTs hides the
				// restore button again.
				wdb.execSQL("update sync set last_sync=plh0,plh0=0");
				wdb.close();
				db.close();
				setTs();
			}
		});

    }
    private boolean dropboxHasToken = false;
    /**
     * Static so that the login-in-progress mark outlives the activity instance that started the
     * OAuth flow.
     */
    private static boolean dboxLoginProcessing;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sync_prefs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
            // The home arrow and the cancel item both just close the screen.
            case R.id.menu_sync_cancel:
        		finish();
                return true;
            case R.id.menu_sync_help:
                Intent intent = new Intent(this, HelpAssets.class);
                intent.putExtra("content", "sync_help");
                startActivity(intent);

                return true;

            default:
            	return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only switches to logged in; a missing token here leaves the UI as it was.
        initDropbox();
        if (dropboxHasToken && sDbxClient != null)
        	setLoggedIn(true);
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("syncCompleted");
   		// From API 33 the export flag is passed explicitly; RECEIVER_EXPORTED also accepts the
   		// broadcast from outside the app.
   		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
   			registerReceiver(receiver, filter);
   		else
			this.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
	protected void onPause() {
    	// Paired with the registration in onResume, so the receiver is live only while the screen
    	// is resumed.
    	unregisterReceiver(receiver);
    	super.onPause();
	}

    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent myintent) {
			setTs();
		}
    };

    /**
     * Zugriff zu Dropbox entfernen
     */
    private void logOut() {
    	// The saved token is removed at once; the revocation is a network call, so it runs on a
    	// separate thread using the captured client and wrapper, because the fields are cleared or
    	// replaced afterwards.
    	Dropbox2.removeSavedToken(this);
    	final DbxClientV2 client = sDbxClient;
    	final Dropbox2 box = dbox;
    	sDbxClient = null;
        new Thread() {
			 @Override
			 public void run() {
			        try {
			        	client.auth().tokenRevoke();
						if (box != null){
							box.removeClient();
						}
			        } catch (DbxException e) {
						// A failed revocation is only printed; the screen already shows the
						// logged-out state.
						e.printStackTrace();
			        }
			    }
		}.start();
        setLoggedIn(false);
    }

    /**
     * UI-Elemente an den Login-Status von Dropbox anpassen
     * @param loggedIn boolean, true wenn login von Dbox zugelassen ist.
     */
    private void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        Button button = findViewById(R.id.syncDbConnectBtn);
        Button sync = findViewById(R.id.syncNowBtn);
        Spinner sp = findViewById(R.id.syncModeSp);
        TextView status = findViewById(R.id.syncDropboxStatusTv);

        if (loggedIn) {
            button.setText(getString(R.string.sync_dropboxDisconnBtn));
            // The sync button is enabled only when the spinner is not on the "none" position 3.
            if (sp.getSelectedItemPosition() != 3)
            	sync.setEnabled(true);
            sp.setEnabled(true);
            status.setText(getString(R.string.sync_dropboxConnStatus));
            // The status text colour is white on the custom theme and black otherwise, to stay
            // readable.
            if (Helper.getApplicationTheme() == R.style.CustomTheme)
            	status.setTextColor(Color.WHITE);
            else
            	status.setTextColor(Color.BLACK);
        } else {
            button.setText(getString(R.string.sync_dropboxConnBtn));
            sync.setEnabled(false);
            // Selecting position 3 also runs the spinner listener, which stores entry 3 as
            // syncMode before the spinner is disabled.
            sp.setSelection(3,true);
            sp.setEnabled(false);
            status.setText(getString(R.string.sync_dropboxDisconnStatus));
            status.setTextColor(Color.RED);
        }
    }
    /**
     * Sync-Button an- bzw. ausschalten
     * @param on boolean, true zum anschalten
     */
    private void setSyncBtnStatus(boolean on){
        Button sync = findViewById(R.id.syncNowBtn);
        if (on) {
        	sync.setEnabled(true);
        } else {
        	sync.setEnabled(false);
        }
    }
	/**
	 * Ermittelt die aktuelle Einstellung des sync-Spinners
	 * @return int, Position im Spinner
	 */
	private int selectedSyncPos(){
		// Looks up the stored mode string; a value that matches no entry yields position 3.
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName()+"_preferences", Activity.MODE_PRIVATE);
		String savedVal =  prefs.getString("syncMode", "");
		int pos = 3;
		for (int i=0 ; i < getResources().getStringArray(R.array.sync_modes_werte).length; i++){
			if (savedVal.equals(getResources().getStringArray(R.array.sync_modes_werte)[i])){
				pos = i;
				break;
			}
		}
		return pos;
	}
    /**
     * Zeigt den zeitpunkt des letzten Syncs auf dem Bildschirm an, zusaetzlich noch die Moeglichkeit mit einem zweiten Button die Zeit
     * zum letzen Backup zurueckzusetzen.
     * Der Button zum zuruecksetzen ist nur sichtbar, wenn tatsaechlich ein Sync-Zeitpunkt auf dem Geraet vorhanden ist,
     * der Button zum Wiederherstellen nur, wenn ein zurueckgesetzter Zeitpunkt gespeichert ist.
     */
    private void setTs(){
    	// noch den Button zum zuruecksetzen auf voller Sync beruecksichtigen:
		Cursor c = DBZugriff.getCursorRaw("select last_sync,plh0 from sync");
		// Only the first row of the sync table is read.
		if (c.moveToFirst()){
			syncTs = c.getLong(0);
			restoreTs = c.getLong(1);
		}
		c.close();
		TextView txt = findViewById(R.id.syncTsTv);
		Button reset = findViewById(R.id.syncResetTsBtn);
		Button restore = findViewById(R.id.syncRestoreTsBtn);
		String res = "---";
		// syncTs>0 shows the time and only the reset button. syncTs=0 with restoreTs>0 shows only
		// the restore button. When both are 0, neither is shown and the text is "---".
		if (syncTs > 0){
			res = getTimestamp(syncTs);
		    reset.setVisibility(View.VISIBLE);
		    restore.setVisibility(View.GONE);
		}else{
			reset.setVisibility(View.GONE);
			if (restoreTs > 0)
				restore.setVisibility(View.VISIBLE);
			else
				restore.setVisibility(View.GONE);
		}
		txt.setText(getString(R.string.sync_lastSnycTxt) + "\n" + res);
    }

    /**
     * Zeigt einen Text passend zur syncMode-Auswahl an
     * @param pos pos des Eintrags im syncMnode-Spinner
     */
    private void setSyncmodeText(int pos){
		// Only positions 0 and 1 have a description; every other position clears the text.
		TextView txt = findViewById(R.id.syncModeDescrTv);
		String res = "";
		if (pos == 0)
			res = getString(R.string.sync_startPauseTxt);

		if (pos == 1)
		  	res = getString(R.string.snyc_pauseOnly);
		txt.setText(res);
    }
    /**
     * Fehlerdialog
     * @param message
     */
    void complain(String message) {
        // Passes finish=true, so confirming the error also closes the activity.
        alert("Error: " + message, true);
    }

    /**
     * Zeigt einen Dialog mit Fehlermeldung an, nach Klick auf OK wir der Dialog  geschlossen und ggf. die Activity beendet
     * @param message
     * @param finish
     */
    void alert(String message, final boolean finish) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    finish();
                }
            }
        });
        bld.create().show();
    }
    /**
     * Zeitstempel aus Millisekunden in String umwandeln
     * @param time long, timestamp in millisec
     * @return String, timestamp in Stringformat
     */
    private String getTimestamp(long time){
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(time);
    	// Calendar.MONTH counts from 0, hence the +1, so January prints as 01; the result is in
    	// the device's local time zone.
    	return String.format("%04d-%02d-%02d, %02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
    			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }
    /**
     * Wird aufgerufen, wenn der Back-Button gedrueckt wurde.
     * @param v
     */
    public void backButtonClicked(View v){
    	finish();
    }
    /**
     * Wird aufgerufen, wenn der Help-Button gedrueckt wurde.
     * Auf die Hilfe wird verwiesen
     * @param v
     */
    public void helpButtonClicked(View v){
        Intent intent = new Intent(this, HelpAssets.class);
        intent.putExtra("content", "sync_help");
        startActivity(intent);
    }

    /**
     * Initialisieren des DB-Clients
     */
    private void initDropbox(){
        // A saved refresh token or a login just returned from OAuth both lead to connect.
        dropboxHasToken = Dropbox2.hasSavedRefreshToken(this);
        dbox = new Dropbox2(this);
        if (dropboxHasToken || dboxLoginProcessing){
        	dbox.connect();
        	sDbxClient = dbox.getClient();
        }
        // The login flag is cleared after one attempt, and the token is read again so that
        // dropboxHasToken reflects anything saved during connect.
        dboxLoginProcessing = false;
        dropboxHasToken = Dropbox2.hasSavedRefreshToken(this);
    }
}
