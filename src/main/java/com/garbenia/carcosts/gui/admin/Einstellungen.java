/*
 * Builds the app's settings screen from one of two preference resources, picked by the "mode"
 * intent extra, and keeps the screen's summaries and dependent checkboxes in step with the stored
 * values. In onCreate, the fuel-detail checkbox drives four history checkboxes in both modes. Only
 * in "all" mode does getCarSelection fill the carNames and carIds fields before they become the
 * default-car entries, and only then do the other list preferences get their summaries and change
 * listeners. Tapping the backup-folder item opens the system folder picker, and onActivityResult
 * checks the chosen tree, saves it and may start copying data there. The static helpers read the
 * default preferences file and hand it back as a map.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.CopyToNewSAFAsync;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import java.io.File;
import java.util.HashMap;

public class Einstellungen extends PreferenceActivity {
	/**
	 * Ties the folder-picker request started in the saf_dir click handler to its result in
	 * onActivityResult; results with any other code are ignored.
	 */
	final private static int OPEN_TREE_REQUEST_CODE = 91;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views built afterwards use it, which
		// is also why a theme change needs a relaunch.
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		
	    ActionBar actionBar = getActionBar();
	    if (actionBar != null) {
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	    
	    // Without any extras the full screen is shown.
	    String mode = "all";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode = extras.getString("mode");	// Mögliche modes: verlauf (Liste der verfügbaren Preferences wird gefiltert), all
		}

		// Only "verlauf" loads the reduced resource. Any other value loads the full layout, but
		// the summaries and listeners further down are installed only when the value is exactly
		// "all".
		if (mode.equals("verlauf")) {
			addPreferencesFromResource(R.layout.einstellungen_verlauf);
		} else {
			addPreferencesFromResource(R.layout.einstellungen);
		}
		
		
		/**** Verhalten bei History-Sachen ****/
		final CheckBoxPreference showFuelDetails = (CheckBoxPreference) findPreference("history_showFuelDetails");
		final CheckBoxPreference showTacho = (CheckBoxPreference) findPreference("history_showTacho");
		final CheckBoxPreference showStrecke = (CheckBoxPreference) findPreference("history_showStrecke");
		final CheckBoxPreference showLiter = (CheckBoxPreference) findPreference("history_showLiter");
		final CheckBoxPreference showTankstelle = (CheckBoxPreference) findPreference("history_showTankstelle");

		// These five preferences are dereferenced in both modes, so both resources must define
		// their keys. The starting enabled state of the four children follows the stored value of
		// the master checkbox.
		if (showFuelDetails.isChecked()) {
			showTacho.setEnabled(true);
			showStrecke.setEnabled(true);
			showLiter.setEnabled(true);
			showTankstelle.setEnabled(true);
		} else {
			showTacho.setEnabled(false);
			showStrecke.setEnabled(false);
			showLiter.setEnabled(false);
			showTankstelle.setEnabled(false);
		};

		// For a CheckBoxPreference the new value is a Boolean, so its string form is "true" or
		// "false". Switching on re-enables all four children and also checks them; switching off
		// disables and unchecks them. Returning true lets the new master value be saved.
		showFuelDetails.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("true")) {
					showTacho.setEnabled(true);
					showTacho.setChecked(true);
					showStrecke.setEnabled(true);
					showStrecke.setChecked(true);
					showLiter.setEnabled(true);
					showLiter.setChecked(true);
					showTankstelle.setEnabled(true);
					showTankstelle.setChecked(true);
				} else {
					showTacho.setEnabled(false);
					showTacho.setChecked(false);
					showStrecke.setEnabled(false);
					showStrecke.setChecked(false);
					showLiter.setEnabled(false);
					showLiter.setChecked(false);
					showTankstelle.setEnabled(false);
					showTankstelle.setChecked(false);
				}
				
				return true;
			}
		});
		
		/**** Ende Verhalten bei History-Sachen ****/

		
		
		
		
		if (mode.equals("all")) {			
			// Liste mit Fahrzeugen
			this.getCarSelection();

			// Listeneinträge für Datenfelder
			final ListPreference themes = (ListPreference) findPreference("themes");
			final ListPreference clearBtnMode = (ListPreference) findPreference("clearBtnMode");
			final ListPreference clearBtnPos = (ListPreference) findPreference("clearBtnPos");
			final ListPreference entfernung = (ListPreference) findPreference("entfernung");
			final ListPreference vol = (ListPreference) findPreference("vol");
			final ListPreference verbrauch = (ListPreference) findPreference("verbrauch");
			final ListPreference waehrung = (ListPreference) findPreference("waehrung");
			final ListPreference entfernungEingabe = (ListPreference) findPreference("entfernungEingabe");
			final ListPreference kostenEingabe = (ListPreference) findPreference("kostenEingabe");
			final ListPreference dateFormat = (ListPreference) findPreference("dateFormat");
			final ListPreference timeFormat = (ListPreference) findPreference("timeFormat");
			final ListPreference stdCar = (ListPreference) findPreference("stdCar");
			final ListPreference statDfVerbr = (ListPreference) findPreference("statDfVerbr");
			final ListPreference statDfStrecke = (ListPreference) findPreference("statDfStrecke");
			final ListPreference statDfSpritmenge = (ListPreference) findPreference("statDfSpritmenge");
			final ListPreference statDfKosten = (ListPreference) findPreference("statDfKosten");
			final ListPreference statDfKostenMonatlich = (ListPreference) findPreference("statDfKostenMonatlich");
			final ListPreference statDfKostenStrecke = (ListPreference) findPreference("statDfKostenStrecke");
			final ListPreference statDfSpritpreis = (ListPreference) findPreference("statDfSpritpreis");
			final ListPreference statDfKostenTank = (ListPreference) findPreference("statDfKostenTank");
			
			// Liste mit Fahrzeugen zufügen
			stdCar.setEntries(this.carNames);
			// carNames and carIds are parallel arrays filled by getCarSelection just above: entry
			// i is shown as carNames[i] and stored as the id string carIds[i].
			stdCar.setEntryValues(this.carIds);
			
			// Summary gleich dem aktuell ausgewählten Wert setzen
			themes.setSummary(themes.getEntry());
			// Each summary shows the readable entry that matches the stored value. getEntry gives
			// null when the stored value matches no entry value.
			clearBtnMode.setSummary(clearBtnMode.getEntry());
			clearBtnPos.setSummary(clearBtnPos.getEntry());
			entfernung.setSummary(entfernung.getEntry());
			vol.setSummary(vol.getEntry());
			verbrauch.setSummary(verbrauch.getEntry());
			waehrung.setSummary(waehrung.getEntry());
			entfernungEingabe.setSummary(entfernungEingabe.getEntry());
			kostenEingabe.setSummary(kostenEingabe.getEntry());
			dateFormat.setSummary(dateFormat.getEntry());
			timeFormat.setSummary(timeFormat.getEntry());

			// If the stored default car id is not among the loaded ids, the value is reset to "0"
			// and the summary is taken from whatever entry "0" matches.
			if (stdCar.getEntry() != null) {
				stdCar.setSummary(stdCar.getEntry());
			} else {
				stdCar.setValue("0");
				stdCar.setSummary(stdCar.getEntry());
			}

			
			/**** Pfad für backups ****/
			final Preference itemSAFPref = findPreference("saf_dir");
			// "0" means that no folder has been chosen; otherwise the value is the tree URI string
			// saved in onActivityResult. savedSAFDir keeps this raw value, because itemSAFDir is
			// turned into display text below.
			String itemSAFDir = Datei.getSafDirAsString();
			String savedSAFDir = itemSAFDir;
			
			// String setzen
			if (itemSAFDir.equals("0")) {
				// es ist kein Verzeichnis ausgewählt


				if (Build.VERSION.SDK_INT >= 30) {
					// android 11 oder neuer
					itemSAFDir = this.getString(R.string.prefs_saf_dir_notset_value);
				} else {
					// Below API 30 with no chosen folder, the summary names the default location.
					// When data is stored externally, that is the formatted external storage root;
					// otherwise it is the app's external files directory, or "-" when the system
					// returns none.
					String defaultDir;
					if (Datei.isStdDataDirExternal()) {
						// careware/carcosts werden auf externem Speicher abgelegt
						defaultDir = Datei.formatStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
					} else {
						// carcosts wird auf internem Speicher verwenden
						File file = getExternalFilesDir(null);
						if (file != null) {
							defaultDir = file.getAbsolutePath();
							defaultDir = Datei.formatStoragePath(defaultDir);
						} else {
							defaultDir = "-";
						}
					}
					// Appends a space and the parenthesised standard label, so a default of
					// "/storage/x" is shown as "/storage/x" followed by that label in brackets.
					itemSAFDir = defaultDir.concat(" (" + this.getString(R.string.standard) + ")");
				}
								
			} else {
				// es wurde scheinbar bereits ein Verzeichnis ausgewählt

				Uri myuri =  Uri.parse(itemSAFDir);
				// For a document-tree URI the last path segment is the decoded tree document id,
				// for example "primary:Backups", which formatStoragePath then turns into display
				// form.
				itemSAFDir = myuri.getLastPathSegment();
				
				itemSAFDir = Datei.formatStoragePath(itemSAFDir);
			}
			
			// Wenn Zugriff verloren wurde, Hinweis anhängen
			if (savedSAFDir.equals("0") && Helper.getPref("datadir_access_lost_msg_show", false)) {
				itemSAFDir += "\n\n" + this.getString(R.string.prefs_datadir_lost_msg);
			} else {
				if (!savedSAFDir.equals("0") || Build.VERSION.SDK_INT < 30) {
					itemSAFDir += "\n\n" + this.getString(R.string.prefs_saf_dir_notselected);
				}
			}

			// The hint about internal storage is added only below API 30, after whichever note was
			// chosen above.
			if (Build.VERSION.SDK_INT < 30) {
				itemSAFDir += "\n" + this.getString(R.string.prefs_saf_showinternal);
			}			
			
			itemSAFPref.setSummary(itemSAFDir);
			
			// Verzeichnis ändern
			itemSAFPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The system shows its folder picker. The chosen tree URI comes back to
					// onActivityResult under OPEN_TREE_REQUEST_CODE, and nothing is saved here.
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(intent, OPEN_TREE_REQUEST_CODE);
					
					return true;
				}
			});
			
			/*
			 * Listeneinträge für Anzeige-Preferences zuweisen
			 */
			statDfVerbr.setSummary(statDfVerbr.getEntry());
			statDfSpritmenge.setSummary(statDfSpritmenge.getEntry());
			statDfStrecke.setSummary(statDfStrecke.getEntry());
			statDfKosten.setSummary(statDfKosten.getEntry());
			statDfKostenMonatlich.setSummary(statDfKostenMonatlich.getEntry());
			statDfKostenStrecke.setSummary(statDfKostenStrecke.getEntry());
			statDfSpritpreis.setSummary(statDfSpritpreis.getEntry());
			statDfKostenTank.setSummary(statDfKostenTank.getEntry());
			
			/*
			 * Diese Änderungen beziehen sich zunächst nur auf Neustart
			 */
			themes.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					// The listener runs before the new value is stored, so the summary comes from
					// newValue: its index in the entry values selects the matching readable entry.
					themes.setSummary(themes.getEntries()[themes.findIndexOfValue(newValue.toString())]);		
					
					// Relaunches the app's launcher activity with CLEAR_TOP and NEW_TASK so that
					// activities are rebuilt, and this activity only applies its theme in
					// onCreate. Returning true still lets the new theme value be stored.
					Intent mStartActivity = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
					mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); 

					startActivity(mStartActivity);
				
					return true;
				}
			});
			
			// The listeners from here on all use the same pattern: look up newValue's index, show
			// that entry as the summary, and return true so the value is stored.
			clearBtnMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					clearBtnMode.setSummary(clearBtnMode.getEntries()[clearBtnMode.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			clearBtnPos.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					clearBtnPos.setSummary(clearBtnPos.getEntries()[clearBtnPos.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			entfernung.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					entfernung.setSummary(entfernung.getEntries()[entfernung.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			vol.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					vol.setSummary(vol.getEntries()[vol.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			verbrauch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					verbrauch.setSummary(verbrauch.getEntries()[verbrauch.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			waehrung.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					waehrung.setSummary(waehrung.getEntries()[waehrung.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			entfernungEingabe.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					entfernungEingabe.setSummary(entfernungEingabe.getEntries()[entfernungEingabe.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			kostenEingabe.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					kostenEingabe.setSummary(kostenEingabe.getEntries()[kostenEingabe.findIndexOfValue(newValue.toString())]);		
					return true;
				}
			});
			
			
			
			/*
			 * Diese Änderungen beziehen sich bereits auf den aktuellen Zustand der App 
			 */
			dateFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					dateFormat.setSummary(dateFormat.getEntries()[dateFormat.findIndexOfValue(newValue.toString())]);		
					// Empties the shared date pattern held in MyApp at once, so the old pattern is
					// not kept after the format changes.
					MyApp.datePattern = "";	// Formatstring erst mal löschen
					return true;
				}
			});	
			
			timeFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					timeFormat.setSummary(timeFormat.getEntries()[timeFormat.findIndexOfValue(newValue.toString())]);		
					// Same as for the date format: the shared time pattern in MyApp is emptied
					// when the time format changes.
					MyApp.timePattern = "";	// Formatstring erst mal löschen
					return true;
				}
			});	
			
			/*
			 * Änderung der Anzeigen-Preferences
			 */
			statDfVerbr.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfVerbr.setSummary(statDfVerbr.getEntries()[statDfVerbr.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
			
			statDfStrecke.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfStrecke.setSummary(statDfStrecke.getEntries()[statDfStrecke.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
			
			statDfSpritmenge.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfSpritmenge.setSummary(statDfSpritmenge.getEntries()[statDfSpritmenge.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
			
			statDfKosten.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfKosten.setSummary(statDfKosten.getEntries()[statDfKosten.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
				
			statDfKostenMonatlich.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfKostenMonatlich.setSummary(statDfKostenMonatlich.getEntries()[statDfKostenMonatlich.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
			
			statDfKostenStrecke.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfKostenStrecke.setSummary(statDfKostenStrecke.getEntries()[statDfKostenStrecke.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
				
			statDfSpritpreis.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfSpritpreis.setSummary(statDfSpritpreis.getEntries()[statDfSpritpreis.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
			
			statDfKostenTank.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					statDfKostenTank.setSummary(statDfKostenTank.getEntries()[statDfKostenTank.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});

			/*
			 * ausgewähltes Fahrzeug
			 */
			stdCar.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					stdCar.setSummary(stdCar.getEntries()[stdCar.findIndexOfValue(newValue.toString())]);
					// Entry values are car ids as strings, so "3" becomes 3 and becomes the
					// globally selected car without waiting for a restart.
					MyApp.selectedCarId = Integer.valueOf(newValue.toString());
					return true;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow (android.R.id.home) closes the screen, yet true is returned for every
		// item, so no other handler sees a menu selection.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}

		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only successful picker results that carry data are handled; a cancelled picker leaves
		// the saved folder unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == OPEN_TREE_REQUEST_CODE && resultData != null) {	
			Uri treeUri = resultData.getData();
			if (treeUri != null) {
				// The previous URI is read before the new one is saved, because it is both the
				// copy source and the basis for the "did it change" test below.
				String oldUriAsString = Datei.getSafDirAsString();

				String newUriSegment = treeUri.getLastPathSegment();
				if (newUriSegment != null) {
					// Folders inside Android/data or Android/obb, or whose segment contains the
					// backup or photo subfolder name, are refused with a message and nothing is
					// saved. For example, "primary:Android/data/x" gets the first message.
					if (newUriSegment.contains("Android/data") || newUriSegment.contains("Android/obb")) {
						Helper.showMessageDialog(this, getString(R.string.prefs_error_saf_androiddata));
						
					} else if (newUriSegment.contains(MyApp.SAF_BACKUP_DIR) || newUriSegment.contains(MyApp.SAF_PHOTO_DIR)) {
						Helper.showMessageDialog(this, getString(R.string.prefs_error_saf_carcosts));
					
					} else {
						// Save access permissions across device reboots
						Einstellungen.this.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						// Wert speichern
						Helper.savePref("saf_dir", treeUri.toString());
						// Choosing a folder also switches automatic backups on.
						Helper.savePref("autoBackup", true);
						
						String itemSAFDir = treeUri.getLastPathSegment();
						
						// The summary is rebuilt the same way as in onCreate, but without the
						// notes that onCreate appends.
						itemSAFDir = Datei.formatStoragePath(itemSAFDir);
						
						findPreference("saf_dir").setSummary(itemSAFDir);

						//
						// Inhalte kopieren, wenn Ordner tatsächlich geändert wurde
						//
						if (!treeUri.toString().equals(oldUriAsString)) {
							// The task is always created, but it runs only when
							// MyApp.copySAFTaskRunning is false. A pick made during a running copy
							// therefore saves the new folder without copying into it.
							CopyToNewSAFAsync copyToNewSafAsyncTask = new CopyToNewSAFAsync(oldUriAsString, treeUri);

							// kopieren
							if (!MyApp.copySAFTaskRunning) 
								copyToNewSafAsyncTask.execute();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Filled by getCarSelection and read in onCreate as the default-car entries; both hold one
	 * element per loaded car, in the same order.
	 */
	String[] carNames = null;
	String[] carIds = null;

	/**
	 * Liste der verfügbaren Fahrzeuge ermitteln und an Einstellungen übergeben
	 */
	private void getCarSelection() {

		// The loaded car data is used only to build the two entry arrays and to check the current
		// selection.
		Cars allCars = new Cars();
		allCars.loadData(true, true, MyApp.selectedCarId);
		
		// Ids are turned into strings because ListPreference entry values are text, and stdCar's
		// listener parses them back with Integer.valueOf.
		this.carIds = new String[allCars.ids.length];
		for (int i = 0; i < allCars.ids.length; i++) {
			this.carIds[i] = "" + allCars.ids[i];
		}
		
		this.carNames = allCars.titles;

		// When Cars reports a negative selected position, the global selection is reset to 0,
		// which matches the "0" fallback used for stdCar in onCreate.
		if (allCars.selectedPosition < 0) {
			MyApp.selectedCarId = 0;
		}
	}
	

	/**
	 * Einstellungen auslesen
	 */
	public static final SharedPreferences getPreferences(android.content.Context context) {
		// "<package>_preferences" is the file name Android uses for an app's default shared
		// preferences, so this reads the same store the preference screen writes to. Mode 0 is
		// MODE_PRIVATE.
		String packageName = context.getPackageName();
		String prefsName = packageName + "_preferences";

		SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);

		return prefs;
	}

	/**
	 * hashMap mit Preferences lesen
	 */
	@SuppressWarnings("unchecked")
	public static final HashMap<String, ?> getPrefsHm(SharedPreferences prefs) {
		// The unchecked cast assumes the Map returned by getAll is a HashMap at runtime; any other
		// Map type would throw ClassCastException.
		HashMap<String, ?> prefsHm = (HashMap<String, ?>) prefs.getAll();

		return prefsHm;
	}

}
