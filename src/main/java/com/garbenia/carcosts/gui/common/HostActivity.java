/*
 * Hosts three pages in a ViewPager kept in step with action bar tabs in both directions, and runs
 * Dropbox sync around the activity lifecycle. Depending on the "syncMode" preference, a sync
 * starts after creation, from the menu, or on pause. Before a foreground sync the screen
 * orientation is locked, and a "syncCompleted" broadcast releases it. The static MyApp flags
 * verlaufEditFrag and chartDisplayFrag are shared with the page fragments: they stop the
 * orientation changes and let back presses be routed to the fragment's listener. On first start
 * after an install or upgrade, newVersion runs migrations and About is opened. Each resume checks
 * storage access and Google Drive sign-in.
 */
package com.garbenia.carcosts.gui.common;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.v2.DbxClientV2;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sync;
import com.garbenia.carcosts.common.UpgradeTokenTask;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.admin.SyncPrefs;
import com.garbenia.carcosts.gui.charts.ChartContainerFragment;
import com.garbenia.carcosts.gui.statistik.StatistikFragment;
import com.garbenia.carcosts.gui.verlauf.TankenFragment;
import com.garbenia.carcosts.gui.verlauf.VerlaufContainerFragment;

import java.util.Locale;

public class HostActivity extends FragmentActivity implements
		ActionBar.TabListener,TankenFragment.OnFinishListener {
	
	/**
	 * Supplies the three pages, and its getItem assigns the two listeners below.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Receives back presses on page 0 while MyApp.verlaufEditFrag is set, and receives finished()
     * forwarded from TankenFragment.
     */
    OnFinishListener listener;
    /**
     * Receives back presses on page 2 while MyApp.chartDisplayFrag is set.
     */
    OnChartsFinishListener chartsListener;

	ViewPager mViewPager;
	/**
	 * The most recently started sync task, replaced each time a sync is launched.
	 */
	Sync sync;
	
	/**
	 * Refreshed by initDropbox on every create and resume, and true only when a refresh token is
	 * stored.
	 */
	private boolean dropboxHasToken = false;
	private Dropbox2 dbox;
	private DbxClientV2 sDbxClient;
	
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_REQUEST_STORAGE_BACKUP = 112;

	/**
	 * Registered in onResume and unregistered in onPause, so the orientation lock taken before a
	 * sync is only released while this activity is in the foreground.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The edit and chart flags take precedence, so the lock stays while either is set.
			if(!MyApp.verlaufEditFrag && !MyApp.chartDisplayFrag)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	};

	public static final int START_1 = 0;
	public static final String RESULT_1 = "result1";

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, which is still early enough for
		// the inflated layout to use the theme.
		this.setTheme(Helper.getApplicationTheme());

		// Must run before the checks below, which read dropboxHasToken and sDbxClient.
		initDropbox();
		// A token without a refresh token needs a new login, and the message saves its own flag,
		// so it appears at most once.
		if(Dropbox2.hasSavedToken(this) && !Dropbox2.hasSavedRefreshToken(this) && !Helper.getPref("dropbox_newlogin_shown", false))
			dropboxNewLoginMessage();

		setContentView(R.layout.activity_host);

		// newVersion sets MyApp.appVersion, so this check is only evaluated once per process.
		// After an upgrade the flag suppresses storage prompts in the next onResume, which clears
		// it again.
		if ((MyApp.appVersion == 0) && newVersion()) {
			MyApp.permissionRequestInProgress = true;
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
		}
		else if(dropboxHasToken && sDbxClient != null && savedInstanceState == null ) {
			SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", MODE_PRIVATE);
			String syncMode = prefs.getString("syncMode", "off");
			if(syncMode.equals("start_pause") && MyApp.syncRunning == false){
				if(!MyApp.verlaufEditFrag && !MyApp.chartDisplayFrag) {
					// Pins the current orientation so a rotation cannot recreate the activity
					// while the sync runs. The receiver releases the pin on "syncCompleted".
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				}
				// The sync starts 1000 ms later, on the main thread's handler.
				new Handler().postDelayed(
						new Runnable(){
							@Override
							public void run() {
								sync = new Sync(HostActivity.this, sDbxClient, true, true);
								sync.execute();
							}
						}, 1000);
			}
		}

		Helper.loadDefaultSelection();
		Helper.loadVerlaufDefaultSelection();

		final ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Pager swipes select the matching tab, and onTabSelected moves the pager when a tab is
		// tapped.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// Adds one tab per page, in adapter order, titled by getPageTitle.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
        switch (item.getItemId()) {
        // With Dropbox connected and sync enabled, this starts a sync unless one is running, using
        // the same orientation lock and delay as start-up. Otherwise it opens SyncPrefs so sync
        // can be set up.
        case R.id.menu_verlauf_sync:
        	SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", MODE_PRIVATE);
        	String syncMode = prefs.getString("syncMode", "off");
        	if (dropboxHasToken && sDbxClient != null && !syncMode.equals("off")){	
        		if(MyApp.syncRunning == false) {
        			
        			if (!MyApp.verlaufEditFrag && !MyApp.chartDisplayFrag) {
        				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        				} else {
        					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        				}
        			}
        			new Handler().postDelayed(
        					new Runnable() {
        						@Override
        						public void run() {
        							sync = new Sync(HostActivity.this, sDbxClient, true, false);
        							sync.execute();
        						}
        					}, 1000);
        		}
        	}
        	
        	else {
        		intent = new Intent(this,SyncPrefs.class);
        	}
        	
            if (intent != null)  {
            	// Cleared so that leaving for SyncPrefs does not trigger the pause sync in
            	// onPause. onResume sets it again.
            	MyApp.sync = false;
            	
                startActivity(intent);
            }
            return true;
        }
        // Other menu items are not handled here.
        return false;
	}

	@Override
	public void onResume()  {
		super.onResume();

		// Re-enables the pause sync after a visit to SyncPrefs.
		MyApp.sync = true;
		
		// Reconnects on each resume, so a login done in SyncPrefs takes effect without recreating
		// the activity.
		initDropbox();

		IntentFilter filter = new IntentFilter();
		filter.addAction("syncCompleted");
		// From API 33 on, a dynamically registered receiver needs an explicit exported flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ContextCompat.registerReceiver(this, receiver, filter,ContextCompat.RECEIVER_EXPORTED);
		else
			registerReceiver(receiver, filter);

		if(!MyApp.verlaufEditFrag && !MyApp.chartDisplayFrag)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// This branch runs when the saved SAF directory string is "0". The else branch instead
		// checks that the directory set there is still accessible.
		if(Datei.getSafDirAsString().equals("0")){
			if(!MyApp.permissionRequestInProgress){
				boolean autoBackup = Helper.getPref("autoBackup", true);
				// Below API 30 the legacy write permission is requested, but not during an
				// automatic import. From API 30 on, the user is pointed to the settings to choose
				// a directory.
				if (android.os.Build.VERSION.SDK_INT < 30) {
					if (!MyApp.autoImport && autoBackup && !storagePermissionGranted() && Helper.shouldRequestStoragePermission())
						checkStoragePermission(MY_PERMISSION_REQUEST_STORAGE_BACKUP);
				} else {
					if (autoBackup && Helper.shouldRequestStoragePermission())
						safDirMsg(getString(R.string.perm_safdir_missingTitle), getString(R.string.perm_safdir_missingMsg));
				}
			}
		} else {
			if(!MyApp.permissionRequestInProgress){
				if(!Datei.safHasPermission()){
					Helper.showSAFDirChangedMsg(this);
				}
			}
		}
		
		// Google Drive access is only checked when an account email is saved and no lost-access
		// message is already pending.
		if (!MyApp.SHOW_GDRIVE_ACCESSLOST_MSG && Helper.getPref("drive_signin_email", null) != null)
			Helper.checkGdriveAccess();

		if(MyApp.SHOW_GDRIVE_ACCESSLOST_MSG) {
			MyApp.SHOW_GDRIVE_ACCESSLOST_MSG = false;
			Helper.showGdriveSignedoutMsg(this);
		}
		// Clearing the flag here means it suppresses prompts for a single resume only.
		if (MyApp.permissionRequestInProgress) MyApp.permissionRequestInProgress = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// MyApp.sync is false only when the activity is being left for SyncPrefs.
		if(MyApp.sync){
			if (dropboxHasToken && sDbxClient !=null){
				SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", MODE_PRIVATE);
				// Any mode containing "pause", such as "start_pause", syncs on pause. The default
				// "" never matches.
				String syncMode = prefs.getString("syncMode", "");
				if(syncMode.contains("pause") && MyApp.syncRunning == false){
					this.sync = new Sync(this, sDbxClient, false, false);
					this.sync.execute();
				}
			}
		}
		// Pairs with the registration in onResume.
		unregisterReceiver(receiver);
	}
	
	@Override
    public void onBackPressed() {
		// While page 0 or page 2 shows its inner screen (flag set), back goes to that page's
		// listener instead of leaving the activity. On page 1, back always falls through to the
		// default.
		if(mViewPager.getCurrentItem() == 0){
			if(MyApp.verlaufEditFrag && listener != null){
				listener.finished();
				return;
			}
			super.onBackPressed();
		}
		else if(mViewPager.getCurrentItem() == 2){
			if(MyApp.chartDisplayFrag && chartsListener != null){
				chartsListener.finished();
				return;
			}
			super.onBackPressed();
		}
		else
			super.onBackPressed();
    }
	
	/**
	 * Only a stored refresh token counts as logged in. The client is only fetched then, and the
	 * other callers check both dropboxHasToken and sDbxClient.
	 */
	private void initDropbox(){
		dropboxHasToken = Dropbox2.hasSavedRefreshToken(this);
		dbox = new Dropbox2(this);
		
		if(dropboxHasToken){
			dbox.connect();
			sDbxClient = dbox.getClient();
		}
	}
	
	@Override
	public void finished() {
		// listener is assigned when the pager creates page 0; after a recreation it is looked up
		// among the restored fragments.
		if (listener == null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof VerlaufContainerFragment)
					listener = (OnFinishListener) f;
			}
		}
		if (listener != null)
			listener.finished();
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
        MyApp.visibleFragment = tab.getPosition();
		mViewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabReselected(Tab tab,
			FragmentTransaction fragmentTransaction) {
	}
	
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * A chosen SAF directory counts as granted. From API 30 on, without a SAF directory, this
	 * returns false because the legacy permission no longer grants access. Below that it reflects
	 * WRITE_EXTERNAL_STORAGE.
	 */
	public boolean storagePermissionGranted() {
		if(!Datei.getSafDirAsString().equals("0")){
			return true;
		}

		if (android.os.Build.VERSION.SDK_INT >= 30){
			return false;
		} else {
			int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return result == PackageManager.PERMISSION_GRANTED;
		}
	}

    /**
     * Shows an explanation first and requests only after OK. Runtime requests exist from API 23
     * (M), and below that the permission is granted at install.
     */
    public void checkStoragePermission(final int request_code) {
    	String backupMsg = null;
    	if(request_code == MY_PERMISSION_REQUEST_STORAGE_BACKUP)
    		backupMsg = getString(R.string.perm_request_backup);
        showMessageOK(backupMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(HostActivity.this,
							new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							request_code);
				}
			}
    	});
    }
 
    /**
     * Plain message dialog whose only button runs okListener.
     */
    private void showMessageOK(String msg, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSION_REQUEST_STORAGE_BACKUP){
	        if (grantResults.length > 0) {
	        	int grantEx = grantResults[0];
        	}
        }
    }

    
	
	/**
	 * Compares the stored "version" with the installed versionCode. A stored 0 (fresh install)
	 * enables auto import below API 30 and also runs initEinmalzahlungen, because 0 <= 12.
	 * Example: stored 98, installed 99 on API 30 sets the data-directory message flag. Storing the
	 * new version makes this run once per upgrade. It returns true only when the stored value was
	 * lower.
	 */
	public boolean newVersion(){
		boolean result = false;
		SharedPreferences prefs = Einstellungen.getPreferences(this);
		int oldVers = prefs.getInt("version", 0);
		if(oldVers == 0 && Build.VERSION.SDK_INT < 30) {
			MyApp.autoImport = true;
		}
		
		int actVers = getVersion();
		MyApp.appVersion = actVers;
		if(oldVers < actVers){
			if(oldVers <= 12){
				initEinmalzahlungen();
			}

			if(oldVers > 0 && oldVers <= 98 && actVers >= 99 && Build.VERSION.SDK_INT >= 30)
				Helper.savePref("datadir_access_lost_msg_show", true);

			setPrefsVersion(actVers);
			Helper.setStreckenprofil();
			Helper.setDefaultPrefs();

			if (android.os.Build.VERSION.SDK_INT < 30) {
				Datei.createBackupDir();
			}
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns 0 if the package lookup fails, and newVersion then reports no new version.
	 */
	public int getVersion(){	
		android.content.pm.PackageManager manager = this.getPackageManager();
		android.content.pm.PackageInfo info = null;
		int version = 0;
		
		try {
			info = manager.getPackageInfo(this.getApplicationInfo().packageName, 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return version;
	}
	
	/**
	 * Writes to the "<package>_preferences" file, the same name used elsewhere in this class.
	 * commit writes synchronously. The addon reminder timestamp is also reset to now.
	 */
	public void setPrefsVersion(int version){
		String prefFile = "";
		android.content.pm.PackageManager manager = this.getPackageManager();
		android.content.pm.PackageInfo info = null;
		
		try {
			info = manager.getPackageInfo(this.getApplicationInfo().packageName, 0);
			prefFile = info.packageName + "_preferences";
		} catch (PackageManager.NameNotFoundException e) {}
		
		SharedPreferences prefs = this.getSharedPreferences(prefFile, MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putInt("version", version);
		prefsEdit.putLong("addonReminder", System.currentTimeMillis());
		prefsEdit.commit();
	}

	/**
	 * The empty where clause adds no WHERE condition, so tacho_erf is set to 0 in every row of
	 * "posten". The database is closed even if the update throws.
	 */
	private void initEinmalzahlungen(){
		ContentValues dbWert = new ContentValues();
		dbWert.put("tacho_erf", 0);
		Datenbank dbHelper = new Datenbank(this);
		SQLiteDatabase dbl = dbHelper.getWritableDatabase();
		try {
			dbl.update("posten", dbWert, "" , null);
		}
		finally {
			dbl.close();
		}
	}

	/**
	 * Runs UpgradeTokenTask. On success it shows a toast, and on an error it shows a dialog that
	 * leads to SyncPrefs.
	 */
	private void upgradeToken() {
		new UpgradeTokenTask(this, new UpgradeTokenTask.Callback() {
			@Override
			public void onUpgradeComplete() {
				Toast.makeText(HostActivity.this, getString(R.string.dropbox_upgradeComplete), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(Exception error) {
				dropboxUpgradeFailedMessage();
			}
		}).execute();
	}

	private void dropboxUpgradeFailedMessage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dropbox_upgradeFailedHeader));
		builder.setMessage(getString(R.string.dropbox_upgradeFailedMsg));
		// This button only dismisses the dialog, and the negative button opens SyncPrefs.
		builder.setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});

		builder.setNegativeButton(getString(R.string.dropbox_upgradeFailedPrefsBtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(HostActivity.this,SyncPrefs.class);
				startActivity(intent);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.show();
	}

	/**
	 * The flag is saved before the dialog is shown, so dismissing or cancelling still counts as
	 * shown.
	 */
	private void dropboxNewLoginMessage() {
		Helper.savePref("dropbox_newlogin_shown", true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dropbox_newLoginHeader));
		builder.setMessage(getString(R.string.dropbox_newLoginMessage));
		builder.setPositiveButton(getString(R.string.dropbox_newLoginCancelBtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});

		builder.setNegativeButton(getString(R.string.dropbox_newLoginPrefsBtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(HostActivity.this,SyncPrefs.class);
				startActivity(intent);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.show();
	}
	
	/**
	 * Reuses the upgrade dialog's cancel label for the dismiss button, and the other button opens
	 * Einstellungen.
	 */
	private void safDirMsg(String msgTitle, String msgText) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msgTitle);
		builder.setMessage(msgText);
		builder.setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});

		builder.setNegativeButton(getString(R.string.perm_missing_safdir_openprefsButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(HostActivity.this,Einstellungen.class);
				startActivity(intent);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.show();
	}
	
	/**
	 * The listeners are assigned in getItem, so each stays null until its page is created (finished
	 * also looks up a restored page 0).
	 * onBackPressed checks for that.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// FragmentPagerAdapter calls getItem only for pages not already held by the
			// FragmentManager. Positions outside 0–2 return null, which getCount's 3 never
			// requests.
			if(position == 0){
				VerlaufContainerFragment fragment = VerlaufContainerFragment.newInstance();
				listener = (OnFinishListener) fragment;
				return fragment;
			}
			if(position == 1)
				return StatistikFragment.newInstance(null);

			if(position == 2){
				ChartContainerFragment fragment = ChartContainerFragment.newInstance();
				chartsListener = (OnChartsFinishListener) fragment;
				return fragment;
			}
			
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.start_verlauf).toUpperCase(l);
			case 1:
				return getString(R.string.start_statistik).toUpperCase(l);
			case 2:
				return getString(R.string.start_chart).toUpperCase(l);
			}
			return null;
		}
	}
	
	/**
	 * Implemented by VerlaufContainerFragment, which getItem and finished cast to this type.
	 */
	public interface OnFinishListener {
        void finished();
    }

	/**
	 * Implemented by ChartContainerFragment, which getItem casts to this type.
	 */
	public interface OnChartsFinishListener {
		void finished();
	}
}
