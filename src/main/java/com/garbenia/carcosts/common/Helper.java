/*
 * Static helpers shared across the app: theme and format lookups, first-start defaults chosen from
 * the device locale, typed preference getters and setters, simple dialogs, HTML help-text
 * preparation, small queries on the verlauf, cars and fotos tables, and Google Drive sign-in with
 * a once-per-process access check. Preference access mostly goes through
 * Einstellungen.getPreferences on the application context from MyApp. Several methods read or
 * write MyApp's static selection and status fields. The fuel tables at the top are indexed by
 * stored fuel numbers, so their order is tied to the stored data.
 */
package com.garbenia.carcosts.common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.MenuItem;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.admin.GdriveBackup;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.gui.common.About;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Helper {
    public static String EH_CNG = "eh_cng";
    public static String EH_STROM = "eh_strom";  // es wird kWh genommen
    public static String EH_VOL = "eh_vol";  // Volumen in Liter, Gallonen etc.

    /**
     * Four factors, one per position of sprit_eh; the last, for electricity, is 1 because
     * electricity is already counted in kWh. In sprit_eh the first three positions use the volume
     * unit and the fourth uses kWh, and getSpritArtIndex turns a unit key back into such a
     * position.
     */
    public static double[] convToKwh = {9.8,
        8.9,
        6.9,
        1.0,  // strom = 1kWh
    };
    /**
     * Fuel combinations for a car, indexed by the value stored in cars.sprit. isHybridCar treats
     * any row with more than one fuel as hybrid, so rows 2, 4 and 5 count as hybrid and rows 0, 1
     * and 3 do not.
     */
    public static int[][] car_sprit_auswahl = {
            {Sprit.DIESEL}, {Sprit.BENZIN}, {Sprit.BENZIN, Sprit.LPG,}, {Sprit.STROM},  // strom
            {Sprit.BENZIN, Sprit.STROM}, {Sprit.DIESEL, Sprit.STROM}     // plugin-hybrid
    };
    // position index MUST be constant
    public static String[] sprit_eh = {EH_VOL, EH_VOL, EH_VOL, EH_STROM};

    /**
     * Defaults to "light" when the preference is unset.
     */
    public static String getPrefTheme() {
        Context c = MyApp.getAppCtx();
        SharedPreferences pref = Einstellungen.getPreferences(c);
        String theme = pref.getString("themes", "light");
        return theme;
    }

    /**
     * For any stored value other than "light" or "dark", this and the following theme getters
     * return 0.
     */
    public static int getApplicationTheme()
    {
        String theme = Helper.getPrefTheme();
        if (theme.equals("light"))
            return R.style.CustomTheme_Light;
        else if (theme.equals("dark"))
            return R.style.CustomTheme;
        return 0;
    }

    public static int getAppCompatTheme()
    {
        String theme = Helper.getPrefTheme();
        if (theme.equals("light"))
            return R.style.Base_Theme_AppCompat_Light;
        else if (theme.equals("dark"))
            return R.style.Base_Theme_AppCompat;
        return 0;
    }

    public static int getDialogTheme()
    {
        String theme = Helper.getPrefTheme();
        if (theme.equals("light"))
            return android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        else if (theme.equals("dark"))
            return R.style.CustomDialogTheme_Dark;
        return 0;
    }

    public static int getCustomDialogTheme()
    {
        String theme = Helper.getPrefTheme();
        if (theme.equals("light"))
            return R.style.CustomDialogTheme_Light;
        else if (theme.equals("dark"))
            return R.style.CustomDialogTheme_Dark;
        return 0;
    }

    public static int getDialogThemeWithTitle()
    {
        String theme = Helper.getPrefTheme();
        if (theme.equals("light"))
            return R.style.CustomDialogThemeWithTitle_Light;
        else if (theme.equals("dark"))
            return R.style.CustomDialogThemeWithTitle_Dark;
        return 0;
    }

    public static String getPrefDateFormat() {
        return Einstellungen.getPreferences(MyApp.getAppCtx()).getString("dateFormat", "yyyy-MM-dd");
    }

    public static String getPrefTimeFormat() {
        return Einstellungen.getPreferences(MyApp.getAppCtx()).getString("timeFormat", "H:mm");
    }

    /**
     * Runs only while selectedZrPos is still -1, so a selection made in this process is not
     * overwritten by later calls. stdCar is stored as a string and parsed here; a non-numeric
     * value makes Integer.valueOf throw NumberFormatException.
     */
    public static void loadDefaultSelection() {
        if (MyApp.selectedZrPos == -1) {   // not initialized yet
            SharedPreferences settings = MyApp.getPrefs();
            MyApp.selectedZrPos = settings.getInt("defaultPeriod", 0);
            MyApp.fromMs = settings.getLong("fromMs", 0);
            MyApp.toMs = settings.getLong("toMs", 0);
            MyApp.selectedCarId = Integer.valueOf(settings.getString("stdCar", "0"));
        }
    }

    public static void loadVerlaufDefaultSelection() {   // for history as well
        ZeitraumDefault zrDefault = new ZeitraumDefault();
        // Uses the current selectedCarId, so the loaded history period belongs to whichever car is
        // selected at call time.
        zrDefault.load(MyApp.selectedCarId, ZeitraumDefault.Categories.history.toString(), "-");
        MyApp.verlaufSelectedZrPos = zrDefault.getSelectedPosition();
        MyApp.verlaufFromMs = zrDefault.msFrom;
        MyApp.verlaufToMs = zrDefault.msTo;
    }

    public static void saveStdCar() {
        SharedPreferences settings = MyApp.getPrefs();
        // Writes only when saveStdCar is enabled; the id is stored as a string because
        // loadDefaultSelection reads it with getString.
        if (settings.getBoolean("saveStdCar", false)==true) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("stdCar", "" + MyApp.selectedCarId);
            editor.commit();
        }
    }

    /**
     * Both listeners are empty, so the button and a cancel only dismiss the dialog.
     */
    public static void showMessageDialog (Context ctx, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.admin_msg))
            .setMessage(msg)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                }
            })
            .show();
    }

    public static void showSyncOffMsg (final Context ctx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.admin_msg_sync_off_title))
            .setMessage(ctx.getString(R.string.admin_msg_sync_off))
            .setPositiveButton(ctx.getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            })
            .setNegativeButton(ctx.getString(R.string.admin_msg_open_sync_help_btn), new DialogInterface.OnClickListener() {
                // The negative button opens the sync help page instead of only dismissing.
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent i = new Intent(ctx, HelpAssets.class);
                    i.putExtra("content", "sync_help");
                    ctx.startActivity(i);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                }
            })
            .show();
    }

    public static void showSAFDirChangedMsg (Context ctx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.perm_missing_safdir_title))
                .setCancelable(false)
                .setMessage(ctx.getString(R.string.perm_missing_safdir_msg))
                .setPositiveButton(ctx.getResources().getString(R.string.perm_missing_safdir_gotoprefs), (dialog, id) -> {
                    Intent i = new Intent(ctx, Einstellungen.class);
                    ctx.startActivity(i);
                })
                .setNegativeButton(ctx.getResources().getString(R.string.perm_missing_safdir_cancel), (dialog, id) -> {
                })
                .show();
    }

    public static void showGdriveSignedoutMsg (Context ctx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Google Drive")
                .setCancelable(false)
                .setMessage(ctx.getString(R.string.gdrive_disconnected_Msg))
                .setPositiveButton(ctx.getResources().getString(R.string.gdrive_opensettings_btn), (dialog, id) -> {
                    Intent i = new Intent(ctx, GdriveBackup.class);
                    ctx.startActivity(i);
                })
                .setNegativeButton(ctx.getResources().getString(R.string.perm_missing_safdir_cancel), (dialog, id) -> {
                })
                .show();
    }

    /**
     * True when at least one activity resolves the bare action with MATCH_DEFAULT_ONLY; no data,
     * extras or categories are set on the probe intent.
     */
    public static boolean isIntentAvailable(Context ctx, String action){
        final PackageManager packageManager = ctx.getPackageManager();
        final Intent intent = new Intent(action);
        List<android.content.pm.ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    // create photo folder
    public static void createFotoDir () {
        // Creates the folder only when no SAF directory is set ("0") and the device runs below API
        // 30; otherwise nothing is created here.
        if (Datei.getSafDirAsString().equals("0") && (Build.VERSION.SDK_INT < 30)) {   // internal dir
            File dir = new File(Datei.getPhotoPath());
            if (!dir.exists())
                dir.mkdirs();
        }
    }

    public static void setDefaultPrefs () {
        // first start ?
        SharedPreferences settings = Einstellungen.getPreferences(MyApp.getAppCtx());
        String vol = settings.getString("vol", "xxx");   // unit for volume
        // A missing "vol" is taken to mean first start, and all the defaults are then written
        // together.
        if (vol.equals("xxx"))   // one setting missing = ALL missing
        {
            String waehrung, entfernung, verbrauch, country;
            country = Locale.getDefault().getCountry();
            // Pattern.matches needs the whole country code to match, so "GB" gives UK gallons, UK
            // mpg and miles, and its currency is corrected below to GBP, while IE keeps EUR with
            // the same units.
            if (Pattern.matches("UK|GB|AU|IE|CA|IN|MY|NZ", country)) {
                vol = "galuk";
                verbrauch = "mpguk";
                waehrung = "EUR";
                entfernung = "mi";
            }  // Britannien
            else if (Pattern.matches("US", country)) {
                vol = "galus";
                verbrauch = "mpgus";
                entfernung = "mi";
                waehrung = "USD";
            }   // USA
            else {
                vol = "l";
                verbrauch = "l/100km";
                waehrung = "EUR";
                entfernung = "km";
            }
            // These overrides run after the unit choice, so RU and CN keep litres and km but get
            // their own currency.
            if (country.equals("AU"))
                waehrung = "AUD";
            if (country.equals("UK") || country.equals("GB"))
                waehrung = "GBP";
            if (country.equals("IN"))
                waehrung = "INR";
            if (country.equals("RU"))
                waehrung = "RUR";
            if (country.equals("NZ"))
                waehrung = "NZD";
            if (country.equals("CA"))
                waehrung = "CAD";
            if (country.equals("CN"))
                waehrung = "CNY";
            // Only German gets day-first dates and 24-hour time; every other language gets ISO
            // dates and 12-hour time with an AM/PM marker.
            String sprache = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
            String datumsformat, zeitformat;
            if (sprache.equals("de")) {
                datumsformat = "dd.MM.yyyy";
                zeitformat = "H:mm";
            } else {
                datumsformat = "yyyy-MM-dd";
                zeitformat = "h:mma";
            }

            // One past the backup id that Datei reports as the last one.
            int backupId = Datei.getLastBackupId() + 1;    // last backupId + 1
            // Save data
            SharedPreferences.Editor editor = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
            // Writes to the "<package>_preferences" file, the name Android uses for default shared
            // preferences, and commits synchronously so reads right after see the values.
            editor.putString("waehrung", waehrung);    // currency
            editor.putString("entfernung", entfernung);    // distance
            editor.putString("vol", vol);            // volume
            editor.putString("verbrauch", verbrauch);    // consumption
            editor.putString("dateFormat", datumsformat);                // date format
            editor.putString("timeFormat", zeitformat);                // time format
            editor.putInt("backupId", backupId);
            editor.commit();
        }
    }

    // Streckenprofil: replace 1/1/1 entries with default split
    public static void setStreckenprofil() {
        ContentValues cv = new ContentValues();
        cv.put("autobahn", 34);
        cv.put("stadt", 33);
        cv.put("landstrasse", 33);
        Datenbank dbh = new Datenbank(MyApp.getAppCtx());
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            // Only kat=0 rows whose three shares are all 1 are changed; 34+33+33 makes the split
            // add up to 100.
            db.update("verlauf", cv, "kat=0 AND autobahn=1 AND stadt=1 AND landstrasse=1", null);
        } finally {
            db.close();
        }
    }

    // read assets txt-file
    public static String readAssetText(String filename) {
        // Only "de" has its own asset; every other language falls back to "en", so "help" becomes
        // "help_en.html".
        String language = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
        if (!language.equals("de"))
            language = "en";
        filename = filename + "_" + language + ".html";
        StringBuilder buf = new StringBuilder();
        try {
            InputStream in = MyApp.getAppCtx().getAssets().open(filename);
            BufferedReader in2 = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String str;
            while ((str = in2.readLine()) != null) {
                // Lines are appended without separators, so a word at the end of one line runs
                // into the first word of the next unless the file has spacing there.
                buf.append(str);
            }
            in2.close();
        } catch (IOException e) {
            // On a read error the trace is printed and the partial or empty text still goes
            // through the replacements below.
            e.printStackTrace();
        }
        String text = buf.toString();
        // replace css-style for themes
        String theme = getPrefTheme();
        text = text.replace("background-color:black;", "background-color:transparent;");
        text = text.replace("font-size:13px", "font-size:11pt");   // fix font-size
        text = text.replace("font-size: 13px", "font-size:11pt");   // fix font-size
        if (theme.equals("light")) {
            text = text.replace("color:white;", "color:black;");
            // In the light theme, CSS rules of the form "a { color:... }" are removed up to the
            // first closing brace, so links keep their default colour.
            text = text.replaceAll("a \\{ color:.*?\\}", "");
        } else {
            text = text.replace("color:white;", "color:#bdbdbd;");   // light grey
        }
        return text;
    }

    /**
     * Same colour mapping as readAssetText, but with 13pt font size and without the background or
     * link-rule changes.
     */
    public static String replaceHelpstringCss(String text) {
        String theme = getPrefTheme();
        text = text.replace("font-size:13px", "font-size:13pt");   // fix font-size
        text = text.replace("font-size: 13px", "font-size:13pt");   // fix font-size
        if (theme.equals("light"))
            text = text.replace("color:white;", "color:black;");
        else
            text = text.replace("color:white;", "color:#bdbdbd;");   // light grey
        return text;
    }

    /**
     * Replaces German umlauts and ß with HTML named entities, e.g. "Größe" becomes
     * "Gr&ouml;&szlig;e".
     */
    public static String replaceUmlaute(String in) {
        in = in.replace("ä", "&auml;");
        in = in.replace("Ä", "&Auml;");
        in = in.replace("ö", "&ouml;");
        in = in.replace("Ö", "&Ouml;");
        in = in.replace("ü", "&uuml;");
        in = in.replace("Ü", "&Uuml;");
        in = in.replace("ß", "&szlig;");
        return in;
    }

    // opens the activity for a common menu item, returns true if handled
    public static boolean handleCommonMenuItems (Context ctx, MenuItem item) {
        Intent i = null;

        if (item.getItemId()==R.id.menu_verlauf_prefs)
            i = new Intent(ctx, Einstellungen.class);
        else if (item.getItemId() == R.id.menu_verlauf_about)
            i = new Intent(ctx, About.class);
        else if (item.getItemId()==R.id.menu_verlauf_admin)
            i = new Intent(ctx, Verwaltung.class);
        else if (item.getItemId()==R.id.menu_verlauf_help) {
            i = new Intent(ctx, HelpAssets.class);
            i.putExtra("content", "help");
        }

        // An unmatched item or a null context returns false so the caller can handle the item
        // itself; MyApp.sync is cleared only when one of these screens is opened.
        if (ctx!=null && i != null) {
            MyApp.sync = false;
            ctx.startActivity(i);
            return true;
        }
        else
            return false;
    }

    public static boolean getBooleanWithPossibility (int myPercent) {
        // Math.random() lies in [0,1), so the product lies in [0,100): 0 never yields true, 100
        // always does, and 25 yields true in about one call in four.
        return ((Math.random()*100) < myPercent);
    }

    public static int getAppStartsFromPrefs () {
        int count;
        count = getPref("app_starts", 0);
        return count;
    }

    public static void saveAppStartsToPrefs (int value) {
        SharedPreferences settings = Einstellungen.getPreferences(MyApp.getAppCtx());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("app_starts", value);    // started
        editor.commit();
    }

    public static int getIntvalueFromPrefs (String keyword) {
        int val;
        val = getPref(keyword, 0);
        return val;
    }

    public static void saveIntvalueToPrefs (String keyword, int value) {
        SharedPreferences settings = Einstellungen.getPreferences(MyApp.getAppCtx());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(keyword, value);
        editor.commit();
    }

    /**
     * The typed getters all read Einstellungen.getPreferences. The savePref overloads use apply,
     * which returns before the disk write, while the save...ToPrefs methods use commit, which
     * writes synchronously.
     */
    public static boolean getPref (String key, boolean defaultValue) {
        return Einstellungen.getPreferences(MyApp.getAppCtx()).getBoolean(key, defaultValue);
    }

    public static int getPref (String key, int defaultValue) {
        return Einstellungen.getPreferences(MyApp.getAppCtx()).getInt(key, defaultValue);
    }

    public static long getPref (String key, long defaultValue) {
        return Einstellungen.getPreferences(MyApp.getAppCtx()).getLong(key, defaultValue);
    }

    public static String getPref (String key, String defaultValue) {
        return Einstellungen.getPreferences(MyApp.getAppCtx()).getString(key, defaultValue);
    }

    public static void saveBooleanvalueToPrefs (String keyword, boolean value) {
        SharedPreferences settings = Einstellungen.getPreferences(MyApp.getAppCtx());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(keyword, value);
        editor.commit();
    }

    // save to prefs data asynchronous
    public static void savePref(String key, String value) {
        // A null value removes the key under SharedPreferences.Editor rules, which
        // checkGdriveAccess uses to forget the signed-in account.
        Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putString(key, value).apply();
    }

    // save to prefs data
    public static void savePref(String key, String value, boolean commit) {
        SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
        if (commit) {
            prefs.edit().putString(key, value).commit();
        }
        else {
            prefs.edit().putString(key, value).apply();
        }
    }

    // save to prefs data
    public static void savePref(String key, boolean value) {
        Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putBoolean(key, value).apply();
    }

    public static void savePref(String key, long value) {
        Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putLong(key, value).apply();
    }

    public static void savePref(String key, int value) {
        Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putInt(key, value).apply();
    }

    // flush WAL transactions
    public static void flushWalInDB()
    {
        Datenbank dbh = new Datenbank(MyApp.getApp());
        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(2)", null);
        while (cursor.moveToNext()) { }
        cursor.close();
        db.close();
        dbh.close();
    }

    public static int getSpritArtIndex (String name) {
        int index = -1;
        for (int i = 0; i < sprit_eh.length; ++i) {
            // There is no break, so the last match wins: EH_VOL gives 2, EH_STROM gives 3 and an
            // unknown key gives -1.
            if (sprit_eh[i].equals(name))
                index = i;
        }
        return index;
    }

    // check if given spritart is in verlauf for the condition
    // look in array sprit_eh
    public static boolean isSpritArtInSelect (String spritEh, String condition) {
        int spritart = getSpritArtIndex(spritEh);
        String selection;
        // condition must be a complete SQL WHERE fragment; for EH_VOL only sprit=2 rows are
        // searched, since getSpritArtIndex returns the last volume position.
        selection = condition + " AND sprit=" + spritart;
        boolean found;
        Cursor cr = DBZugriff.getCursor("verlauf",false,new String[] {"_id"},selection,null,null);
        found = cr.moveToNext();
        cr.close();
        return found;
    }

    // check if car can use multiple sprit, if so -> its a hybrid car
    public static boolean isHybridCar (int carid) {
        boolean isHybrid = false;
        int carsprit = 0;
        Cursor cursor = DBZugriff.getCursor("cars", false,
                new String[]{"sprit"}, "_id="+carid, null, null);
        // With no matching car, carsprit stays 0, the diesel-only row, so the result is false; a
        // stored value outside 0..5 does not index car_sprit_auswahl.
        if (cursor.moveToFirst())
            carsprit = cursor.getInt(0);
        if (car_sprit_auswahl[carsprit].length > 1)
            isHybrid = true;
        cursor.close();
        return isHybrid;
    }

    // check if foto is in database already
    public static boolean isFotoInDB (String fileName) {
        boolean found;
        Datenbank dbh = new Datenbank(MyApp.getApp());
        SQLiteDatabase db = dbh.getWritableDatabase();
        // The file name is bound as a parameter, so quotes in it need no escaping.
        Cursor cr = db.rawQuery("select _id from fotos where file_name=?", new String[]{String.valueOf(fileName)});
        found = cr.moveToNext();
        cr.close();
        db.close();
        dbh.close();
        return found;
    }

    public static DriveServiceHelper driveSignInWithEmail(Context context)
    {   // returns helper object on success, null if not logged in
        // No stored account email means not signed in, and null is returned without building a
        // client.
        String email = Helper.getPref("drive_signin_email", null);
        if (email == null)
            return null;
        // The credential is limited to the DRIVE_FILE scope for the stored account; the client's
        // root URL can be overridden through the system property carcosts.drive.url, else the
        // Drive default applies.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccountName(email);
        // Get a Drive client service.
        Drive googleDriveService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName("CarCostsComplete")
                .setRootUrl(System.getProperty("carcosts.drive.url", Drive.DEFAULT_ROOT_URL))
                .build();

        return new DriveServiceHelper(googleDriveService);
    }

    public static void checkGdriveAccess(){
        // The flag is set even when no account is stored and before the asynchronous query has
        // failed, so the check runs at most once per process.
        if (MyApp.GDRIVE_ACCESS_CHECKED)
            return;
        DriveServiceHelper driveServiceHelper = Helper.driveSignInWithEmail(MyApp.getAppCtx());
        if (driveServiceHelper!=null) {
            driveServiceHelper.queryFolders().addOnFailureListener(e -> {
                // The failure is recognised by this message text; on a match the stored email is
                // removed and MyApp is flagged to show the access-lost notice.
                if (String.valueOf(e).contains("the name must not be empty")) {   // access lost
                    Helper.savePref("drive_signin_email", null);    // reset
                    MyApp.SHOW_GDRIVE_ACCESSLOST_MSG = true;
                }
            });
        }
        MyApp.GDRIVE_ACCESS_CHECKED = true;   // check only once
    }

    public static boolean shouldRequestStoragePermission() {
        int counter = Helper.getPref("backup_warning_counter", 0);
        boolean sendnow = false;
        // The counter cycles from 0 to backup_warnings_max-1: with a maximum of 3, successive
        // calls return true, false, false, true and so on, and the counter is saved with apply
        // after each call.
        if (counter == 0)
            sendnow = true;  // show initially or every x calls
        counter++;
        if (counter >= MyApp.backup_warnings_max)
            counter = 0;
        Helper.savePref("backup_warning_counter", counter);
        return sendnow;
    }

}
