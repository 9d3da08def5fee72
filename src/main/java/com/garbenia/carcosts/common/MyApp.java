/*
 * Application subclass that doubles as a process-wide store. onCreate publishes the instance
 * through app, appCtx and instance. Until then getApp and getAppCtx return null and getInstance
 * throws. The rest is shared static state: preference keys, cloud and SAF folder names, MIME
 * types, flags that screens and tasks set and read, and unit and currency labels that getPrefs
 * recomputes. Mutable values last only as long as the process and revert to their initializers
 * when it restarts.
 */
package com.garbenia.carcosts.common;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.admin.Einstellungen;

/**
 * Class representing whole application
 */
public class MyApp extends Application {

	/**
	 * Style resource ids: theme is a platform style, the other two come from the app's own
	 * resources.
	 */
	public static final int theme = android.R.style.Theme_Light_NoTitleBar;
	public static final int themeDark = R.style.CustomTheme;
	public static final int themeLight = R.style.CustomTheme_Light;
	public static final int ID_REQUEST_INVITES = 9999;

	/**
	 * Mutable starting values that any code may change at runtime.
	 */
	public static boolean sync  = true;
	public static boolean backup = true;
    public static boolean autoImport = false;

	public static final String APP_TAG = "Carcosts";

	public static final String defaultTimeFormat = "H:mm";
	public static final String defaultDateFormat = "yyyy-MM-dd";

	private static MyApp instance;

	public static String rootDir = "/carcosts/";
	/**
	 * Computed once at class initialisation as "/carcosts/backup/"; assigning rootDir later does
	 * not update it.
	 */
	public static String backupDir = rootDir + "backup/";
	public static String datePattern = "";
	public static String timePattern = "";

	/**
	 * After onCreate both reference the same Application object.
	 */
	public static Context app;
	public static ContextWrapper appCtx;

	public static String exceptionErrorText;
	public static int errPrintException = -1;
	public static int errSdNotPresent = 1;
	public static int errSafDirPerm = 2;
	public static int errUnknown = 99;
	public static int visibleFragment = 0;
	public static boolean databaseChanged = false;
	public static boolean verlaufEditFrag = false;
	public static boolean chartDisplayFrag = false;

	public static long addonReminderDisplayTs = 0;
	/**
	 * The product 900000 is computed in int arithmetic, well within range, and then widened to
	 * long.
	 */
	public static final long DATADIR_REMINDER_INTERVAL_MS = 15 * 60 * 1000; //15 mins
	public static final String EXTRA_FROM_REMINDER = "from_reminder";

	public static Context getApp() {
		return app;
	}

	public static ContextWrapper getAppCtx() {
		return appCtx;
	}

	/**
	 * Throws IllegalStateException if called before onCreate instead of returning null.
	 */
	public static MyApp getInstance() {
		checkInstance();
		return instance;
	}

	private static void checkInstance() {
		if (instance == null)
			throw new IllegalStateException("Application not created yet!");
	}

	/**
	 * Loads the preferences and refreshes the unit and currency labels from them
	 */
	public static SharedPreferences getPrefs() {
		// Uses the instance field directly without checkInstance, so it relies on onCreate having
		// run. The unit fields stay null until this method is first called.
		SharedPreferences prefs = Einstellungen.getPreferences(instance);
		volEh = prefs.getString("vol", "l");
		// A stored volume unit starting with "gal" becomes the label "gal"; other values, such as
		// the default "l", are used as they are.
		volBez = volEh.startsWith("gal") ? "gal" : volEh;
		volBezStrom = "kWh";
		verbrEh = prefs.getString("verbrauch", "l/100km");
		verbrBez = verbrEh.startsWith("mpg") ? "mpg" : verbrEh;
		verbrBezStrom = "kWh/100km";
		// "mpg…" gives verbrBez "mpg" and electric label "mpkWh", and "km/l" gives "km/kWh".
		// Anything else, such as the default "l/100km", keeps "kWh/100km".
		if (verbrEh.startsWith("mp")) verbrBezStrom = "mpkWh";
		else if (verbrEh.equals("km/l")) verbrBezStrom = "km/kWh";
		entfEh = prefs.getString("entfernung", "km");
		waehrung = prefs.getString("waehrung", "EUR");
		return prefs;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set right after super.onCreate so later component code sees a non-null context.
		app = this;
		appCtx = this;
		instance = this;
	}

	/**
	 * SharedPreferences key names; renaming one leaves values already stored under the old key
	 * unreachable.
	 */
	public static final String PREFS_DATADIR_ACCESS_LOST_MSG_SHOW = "datadir_access_lost_msg_show";
	public static final String PREFS_DATADIR_ACCESS_LOST_MSG_TS = "datadir_access_lost_msg_ts";
	public static final String PREFS_BACKUP_WARNING_COUNTER = "backup_warning_counter";
	public static final String PREFS_SYNCMODE_TMP = "syncModeTmp";

	public static final String PREFS_DRIVE_EMAIL = "drive_signin_email";
	public static final String PREFS_DRIVE_ID_APPROOT_FOLDER = "drive_id_approot_folder";
	public static final String PREFS_DRIVE_NAME_APPROOT_FOLDER = "drive_name_approot_folder";
	public static final String PREFS_DRIVE_ID_DB_FOLDER = "drive_id_db_folder";
	public static final String PREFS_DRIVE_ID_DB_FILE = "drive_id_db_file";
	public static final String PREFS_DRIVE_ID_PHOTOS_FOLDER = "drive_id_photos_folder";
	public static final String DRIVE_FOLDER_APP_ROOT = "CarCosts_";
	public static final String DRIVE_FOLDER_DB = "db";
	public static final String DRIVE_FOLDER_PHOTOS = "photos";
	public static final String DRIVE_FILENAME_DB = "gdrive.db";

	public static final String PREFS_DROPBOX_API2 = "dropboxAPI2";
	public static final String PREFS_DROPBOX_NEWLOGIN_SHOWN = "dropbox_newlogin_shown";
	public static final String PREFS_APP_STARTS = "app_starts";
	public static final String PREFS_CLOUD_RESTORE_CHECKED = "cloud_restore_checked";
	public static final String PREFS_INVITEBUTTON_DISPLAYED = "invitebutton_displayed";
	public static final String PREFS_ADDONBUTTON_DISPLAYED = "addonbutton_displayed";

	/**
	 * Broadcast action name; sender and receivers must use this exact string.
	 */
	public static final String SYNC_COMPLETE_BROADCAST = "syncCompleted";

	/**
	 * Busy and display flags shared across screens and tasks; as static fields they return to
	 * false when the process restarts.
	 */
	public static boolean permissionRequestInProgress = false;
	public static boolean syncRunning = false;
	public static boolean syncDialogShowing = false;
	public static boolean bitmapTaskRunning = false;
	public static boolean rateDownloadRunning = false;
	public static boolean copySAFTaskRunning = false;

	public static int backup_warnings_max = 15;

	public static boolean DRIVE_DB_UPLOAD_IN_PROGRESS = false;
	public static boolean DRIVE_PHOTO_UPLOAD_IN_PROGRESS = false;
	public static boolean SHOW_GDRIVE_ACCESSLOST_MSG = false;
	public static boolean GDRIVE_ACCESS_CHECKED = false;
	public static boolean SHOW_CLOUDRESTORE_RESET_MSG = false;

	public static final String MARK_FOTOS = "history_mark_fotos";
	public static final String THUMBS_COMPLETET = "thumbs_completed";
	public static final String PREFS_SHOW_FUEL_DETAILS = "history_showFuelDetails";
	public static final String PREFS_SHOW_LITER = "history_showLiter";
	public static final String PREFS_SHOW_REPAIR_NOTES = "history_showRepairNotes";
	public static final String PREFS_SHOW_OTHER_NOTES = "history_showPostenNotes";
	public static final String CONV_SHOW  = "conv_showDuringInput";
	public static final String CONV_ORIG  = "conv_showOrigAmounts";
	public static final String PREFS_SHOW_TANKSTELLE = "history_showTankstelle";
	public static final String PREFS_SHOW_FUEL_NOTES = "history_showFuelNotes";
	public static final String PREFS_SHOW_TACHO = "history_showTacho";
	public static final String PREFS_SHOW_STRECKE = "history_showStrecke";

	/**
	 * Filled in by getPrefs.
	 */
	public static String volEh;
	public static String volBez;
	public static String volBezStrom;
	public static String verbrEh;
	public static String verbrBez;
	public static String verbrBezStrom;
	public static String entfEh;
	public static String waehrung;

	public static final String defaultPrefsTheme = "light";

	public static int appVersion = 0;

	public static int selectedCarId = 0;
	public static int selectedZrPos = -1;

	/**
	 * Two separate instances, so changing one screen's period does not affect the other.
	 */
	public static ZeitraumParam zeitraumParamVerlauf = new ZeitraumParam();
	public static ZeitraumParam zeitraumParamStatistik = new ZeitraumParam();

	public static long verlaufFromMs;
	public static long verlaufToMs;
	public static long fromMs;
	public static long toMs;

	public static boolean statistikZeitraumLoaded = false;
	public static boolean verlaufZeitraumLoaded = false;

	public static int verlaufSelectedZrPos = -1;

	public static String kostenMode = "gesamt";

	// **************************************************************************************************************************************************************************************** //
	// BACKUP
	public static String FILESSUFFIX_PHOTO = ".jpg";
	public static String FILESUFFIX_BACKUP = ".db";
	public static String BACKUP_PREFIX = "ccbk-";
	public static String DEMO_AUTOBACKUP_NAME = "auto_backup_demo.db";
	public static String TEMP_DB_NAME = "temp.db";

	public static String ATTACHED_DB_NAME = "attachment.db";

	// **************************************************************************************************************************************************************************************** //
	// SAF (Storage-Access-Framework)
	public static String SAF_MAIN_DIR = "carcosts";
	/**
	 * Folder names inside the chosen SAF tree; ImageHelper writes photo documents into
	 * SAF_PHOTO_DIR.
	 */
	public static String SAF_BACKUP_DIR = "backup";
	public static String SAF_PHOTO_DIR = "photos";
	/**
	 * MIMETYPE_PHOTO is used for new photo documents and image view intents; MIMETYPE_PDF replaces
	 * it when the id ends in ".pdf".
	 */
	public static String MIMETYPE_PHOTO = "image/jpg";
	public static String MIMETYPE_PDF = "application/pdf";
	public static String MIMETYPE_BACKUP = "application/octet-stream";
	// **************************************************************************************************************************************************************************************** //

	public static final String FOTO_DIR = "photos";

	public static final String[] charts = {"verbrauch", "reichweite", "kostenMonatlichLinien", "kostenLinien", "spritkostenMonatlich", "kostenKuchen", "tachoLinien", "spritpreisLinien", "kmSpritKosten", "kmKosten", "monthlyDistanceLine"};

	public static int chartSelectedItemPos = -1; //Stores current selected pos
	public static boolean defaultShowNull = false;
	public static int defaultYScaleLevel = 2;

	public static long verlaufSelectedItemId = 0;
	public static int verlaufScrollPos = -1;
}
