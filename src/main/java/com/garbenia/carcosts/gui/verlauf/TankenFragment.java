/*
 * A form for creating or editing one refuelling entry in the "verlauf" table, identified by the
 * static VerlaufID that newInstance sets, where 0 means a new entry. onCreateView calls setupVars,
 * which loads the entry, preferences or saved state into fields, and then setupUI, which fills the
 * widgets and wires listeners. While the user types, text watchers derive the missing one of
 * volume, total cost and unit price from the other two, following the cost input mode.
 * controlSeekbars keeps three road-type percentage bars at a sum of 100. On save, saveDatensatz
 * validates the odometer, volume and cost, writes the row and recalculates follow-up consumption
 * data through Verbrauch.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.AlarmReceiverSetNotification;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Converter;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.ImageHelper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.ThumbView;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.XMLParser;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.db.TankstelleTbl;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.common.DateTimePicker;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.gui.common.HelpAssets;
import com.garbenia.carcosts.gui.common.MyDropdownView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The hosting activity, or the parent fragment when nested, is cast to OnFinishListener in
 * onCreateView, so it must implement that interface or the cast throws.
 */
public class TankenFragment extends Fragment {
	
	SharedPreferences prefs;

	private View tankenView;
	
	/**
	 * Request code for FotoView; onActivityResult redraws the thumbnails for it whatever the
	 * result code.
	 */
	static final int
		PHOTO_VIEW = 5;

	private Button
		streckeBtn, tachoBtn
		;

	/**
	 * Odometer of the latest earlier refuelling of the selected car before the chosen date, or the
	 * car's start odometer; every distance is computed as odometer minus this value. Static, so it
	 * is shared by all instances.
	 */
	private static double tachoZuletzt;
	/**
	 * Distance mode is "tacho" (odometer entered) or "strecke" (trip distance entered); cost mode
	 * is "gesamt", "vol" or "gesamt_vol". Both are static and are kept in preferences and instance
	 * state.
	 */
	private static String
		entfernungEingabe = "tacho",
		kostenEingabe = "gesamt"
		;

	private TextView
		volTv,
		tachoBezTv, streckeBezTv;

	/**
	 * NEUE_TANKSTELLE has the same value as PICK_TANKSTELLE_ID, but it is compared against
	 * resultCode, not requestCode, so the two never meet in the same switch.
	 */
	private static final int
		DATEPICKER_ID = 0,
		PICK_TANKSTELLE_ID = 1,
		TANKSTELLE_SELECTED = 2,
		PICK_CURRENCY_GES = 3,
		PICK_CURRENCY_VOL = 4,
		NEUE_TANKSTELLE = 1
	;

	/**
	 * Read from preference conv_showDuringInput; only when true do the cost watchers and currency
	 * results fill the converted-amount rows.
	 */
	private boolean showConv = false;
		
	/**
	 * Id of the chosen fuel station; 0 means none and shows "---" on the picker button.
	 */
	long tankstelleID = 0;

	private Date datum;
	private MyDecimalFormat myDf;
	private TextView kostenGesTv, kostenVolTv, convGesTv, convVolTv;
	private TableRow convGesRow, convVolRow;
	
	MyDropdownView
		tankstellenDropDown,
		roadtypeDropDown,
		notizDropDown,
		thumbsDropDown
		;
	
	private ThumbView thumbView;

	/**
	 * Parallel to spinner positions: position i of the car or fuel spinner stands for carIds[i] or
	 * spritIds[i]. Both are rebuilt each time their adapter is created.
	 */
	int carIds[] = null;
	int spritIds[] = null;

	/**
	 * Static entry id, where 0 creates a new entry. newInstance writes it before the fragment
	 * runs, and every instance shares it.
	 */
	static long VerlaufID;

	private Button
		PickDateBtn = null, PickTastBtn = null,
		pickCurrencyGesBtn = null,
		pickCurrencyVolBtn = null
		;

	private Spinner
		carSpinner = null, spritSpinner = null
	;
	/**
	 * Date and time of the entry; it also bounds the getLastTacho query, so changing it changes
	 * the base odometer.
	 */
	private final Calendar cal = Calendar.getInstance();
	private String ts;
	private double tacho = -1;
	/**
	 * Fuel spinner position saved before rotation; setSpritSelection applies it only when it is
	 * above 0 and inside the adapter.
	 */
	private int selSpritPos = -1; 
	
	/**
	 * Stays false until the car spinner's first onItemSelected, which also fires for the initial
	 * selection; skipping that first call keeps the loaded or restored values.
	 */
	private boolean carListener = false;

	/**
	 * baseCurrency comes from preference "waehrung". selectedCurrency differs from it when costs
	 * are entered in another currency. origCurrencyAmount holds text of the form "amount CODE"
	 * stored with the entry.
	 */
	private String
		baseCurrency = "EUR",
		selectedCurrency = "EUR",
		origCurrencyAmount = null;

	/**
	 * Multiplier from selectedCurrency to baseCurrency, 1 when both are equal;
	 * convertToBaseCurrency and saveDatensatz use it.
	 */
	private double convRate = 1;

	/**
	 * Entry loaded for VerlaufID; when editing, setupVars and setupUI read their start values from
	 * it.
	 */
	private static VerlaufTbl vDs;
	/**
	 * These defaults are replaced in setupVars by the user's preferred formats.
	 */
	private static DecimalFormat
		kostenVolDF = new DecimalFormat("0.000"),
		kostenGesDF = new DecimalFormat("0.00"),
		entfernungDF = new DecimalFormat("0")
	;
	
	/**
	 * Road-type shares in percent: index 0 motorway (autobahn), 1 city (stadt), 2 country road
	 * (landstrasse). controlSeekbars keeps their sum at 100.
	 */
	private final static int[] werte = new int[3];
	/**
	 * Which of bars 1 and 2 absorbs the next 1% step of bar 0; it toggles after each step so the
	 * change alternates between them.
	 */
	private static int barToChange = 1;
	/**
	 * Becomes true once bar 1 or 2 is moved by the user, or for any existing entry. While false,
	 * 1% steps on bar 0 also pull bars 1 and 2 toward each other.
	 */
	private static boolean nonAbMoved = false;
	/**
	 * Last computed values in the selected currency. saveDatensatz stores these fields, not the
	 * raw edit texts.
	 */
	private static double
		gesKosten = 0,
		volKosten = 0,
		volume = 0
	;

	/**
	 * Volume unit label from preference "vol"; any value starting with "gal" is shortened to
	 * "gal".
	 */
	private String volEhGlobal = "";

	/**
	 * The id goes into a static field rather than fragment arguments, so it must be set before the
	 * view is created; a missing "id" gives 0, a new entry.
	 */
	public static TankenFragment newInstance(Bundle state) {
        TankenFragment f = new TankenFragment();
 
        VerlaufID = state.getInt("id",0);
 
        return f;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back presses call listener.finished() instead of the default back handling. listener is
		// assigned in onCreateView.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {           
			@Override
			public void handleOnBackPressed() {
	    		listener.finished();
	        }
	    };
	    requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
	}

    /**
     * Called to close the form after save, delete, cancel or back, or when the edited entry no
     * longer exists.
     */
    public interface OnFinishListener {
        public void finished();
    }

    OnFinishListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// prefs must be set here, before setupVars reads it.
		prefs = MyApp.getPrefs();

		// A parent fragment takes precedence over the activity as the receiver of finished().
		if(getParentFragment() != null)
    		listener = (TankenFragment.OnFinishListener) getParentFragment();
    	else
    		listener = (TankenFragment.OnFinishListener) getActivity();
    	
        tankenView = inflater.inflate(R.layout.tanken_fragment, container, false);
		setHasOptionsMenu(true);
		// setupVars must run before setupUI, because setupUI reads vDs, werte, cal, ts and the
		// formats that setupVars prepares.
		setupVars(savedInstanceState);
		setupUI(savedInstanceState);
		return tankenView;
	}
     
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// State can be saved when no view exists; without this guard, the findViewById calls below
    	// would fail on null.
    	if(tankenView==null)
    		return;
    	
    	outState.putString("baseCurrency", baseCurrency);
    	outState.putString("selectedCurrency", selectedCurrency);
    	outState.putDouble("convRate", convRate);
    	outState.putString("kostenEingabe", kostenEingabe);
    	outState.putString("entfernungEingabe", entfernungEingabe);
    	outState.putBoolean("nonAbMoved", nonAbMoved);
    	outState.putDouble("gesKosten", gesKosten);
    	outState.putDouble("volKosten", volKosten);
    	outState.putDouble("volume", volume);
    	
    	outState.putInt("werte0", werte[0]);
    	outState.putInt("werte1", werte[1]);
    	outState.putInt("werte2", werte[2]);
    	
    	outState.putLong("tankstelleID", tankstelleID);
    	
    	// The collapsed state of each dropdown is saved inverted, as "hide" flags;
    	// setVisibilityFromPrefs reads these keys back.
    	if(tankstellenDropDown!=null)
    		outState.putBoolean("hideFuelstation", tankstellenDropDown.getDroppedDownState()? false : true);

    	if(roadtypeDropDown!=null)
    		outState.putBoolean("hideRoadtype", roadtypeDropDown.getDroppedDownState()? false : true);

    	if(notizDropDown!=null)
    		outState.putBoolean("hideNotes", notizDropDown.getDroppedDownState()? false : true);

    	if(thumbsDropDown!=null)
    		outState.putBoolean("hidePics", thumbsDropDown.getDroppedDownState()? false : true);
    	
    	outState.putLong("cal", cal.getTimeInMillis());
    	
    	EditText TachoEdt = (EditText) tankenView.findViewById(R.id.TankenEdtTacho);
    	// Only the odometer text is saved; on restore, setupUI derives the distance display from
    	// it again.
    	outState.putDouble("tacho", Werte.StringToDouble(TachoEdt.getText().toString()));

    	outState.putInt("selSpritPos", spritSpinner.getSelectedItemPosition());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// If MyApp.verlaufEditFrag is false, the form closes at once instead of building a menu.
    	if(!MyApp.verlaufEditFrag) {
        	listener.finished();
        	return;
    	}
    	if(MyApp.visibleFragment==0) {
    		
			// longer delay when nested in a parent fragment
			final int timeout = (getParentFragment() != null)? 200: 20;

    		new Handler().postDelayed( new Runnable() {
		    	
				@Override
				public void run() {
			    	if(MyApp.visibleFragment==0) {
		    			if(menu.size()>0)
		    				menu.clear();
		    			inflater.inflate(R.menu.verlauf_edit, menu);
						// A new entry has nothing to delete, so the delete item is removed.
						if(VerlaufID == 0)
							menu.removeItem(R.id.menu_verlauf_edit_delete);
	    			}
				}
	    	},timeout);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_verlauf_edit_save:
    			saveClicked();
    			return true;
            case R.id.menu_verlauf_edit_cancel:
               	// Cancel removes the temporary photo records (FotoTbl.deleteAllTmp) before
               	// closing.
               	new FotoTbl().deleteAllTmp();
            	listener.finished();
                return true;
            case R.id.menu_verlauf_edit_delete:
            	confirmDelete();
                return true;
            case R.id.menu_verlauf_edit_help:
            	// MyApp.sync is set to false before each activity that this fragment starts.
            	MyApp.sync = false;
				Intent helpI = new Intent(getActivity().getApplicationContext(),HelpAssets.class);
				helpI.putExtra("content", "help_tanken");
				startActivity(helpI);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 to 2 follow the order of the label array, and onContextItemSelected maps them
		// to the three cost modes.
		menu.add(0, 0, 0, getResources().getStringArray(R.array.prefs_tanken_kosten_eingabe_anzeige)[0]);
		menu.add(0, 1, 1, getResources().getStringArray(R.array.prefs_tanken_kosten_eingabe_anzeige)[1]);
		menu.add(0, 2, 2, getResources().getStringArray(R.array.prefs_tanken_kosten_eingabe_anzeige)[2]);
		menu.setHeaderTitle(getString(R.string.tanken_select_spriteingabe));
	}
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// 0 selects "gesamt", 1 "vol", 2 "gesamt_vol"; other ids leave the mode unchanged but
		// still refresh the widgets.
		int id = item.getItemId();
		
		if (id == 0) {
			kostenEingabe = "gesamt";
		} else if (id == 1) {
			kostenEingabe = "vol";
		} else if (id == 2) {
			kostenEingabe = "gesamt_vol";
		}
		
		handleSpritEingabeChanged(id);
		return true;
	}
    
	private void setupVars(Bundle savedState) {
		vDs = new VerlaufTbl();
		vDs.load(VerlaufID);
		// The three formats are copied from df after it loads the input preferences, so all
		// amounts shown here use the user's settings.
		df.getInputPrefFormats();
		entfernungDF = df.statDfStrecke;
		kostenGesDF = df.statDfKostenTank;
		kostenVolDF = df.statDfSpritpreis;
		showConv = loadConvPref();
		
		// After rotation all working values come from the bundle. A fresh start instead reads the
		// entry and preferences and resets the cost values to 0.
		if (savedState != null) {
			
			tacho = savedState.getDouble("tacho", -1);
			
			baseCurrency = savedState.getString("baseCurrency", "EUR");
	    	selectedCurrency = savedState.getString("selectedCurrency", "EUR");
	    	convRate = savedState.getDouble("convRate", 1);
	    	entfernungEingabe = savedState.getString("entfernungEingabe", "tacho");
	    	kostenEingabe = savedState.getString("kostenEingabe", "gesamt");
	    	nonAbMoved = savedState.getBoolean("nonAbMoved", false);	
	    	gesKosten = savedState.getDouble("gesKosten", 0);
	    	volKosten = savedState.getDouble("volKosten", 0);
	    	volume = savedState.getDouble("volume", 0);
	    	
	    	// The defaults 34/33/33 add up to 100, the sum that controlSeekbars maintains.
	    	werte[0] = savedState.getInt("werte0", 34);
			werte[1] = savedState.getInt("werte1", 33);
			werte[2] = savedState.getInt("werte2", 33);
			
	    	tankstelleID = savedState.getLong("tankstelleID", 0);
	    	
	    	long ms = savedState.getLong("cal", 0);
	    	
	    	if(ms>0)
	    		cal.setTimeInMillis(ms);

	    	selSpritPos = savedState.getInt("selSpritPos", -1);

	    } else {
	    	// Both currencies start equal to the preferred currency, so convRate stays 1 until
	    	// another currency is picked.
	    	tankstelleID = vDs.tankstelle;
			selectedCurrency = baseCurrency = prefs.getString("waehrung", "EUR");
			entfernungEingabe = prefs.getString("entfernungEingabe", "tacho");
			kostenEingabe = prefs.getString("kostenEingabe", "gesamt");
	
			// Starts an exchange-rate refresh through XMLParser unless MyApp.rateDownloadRunning
			// reports one in progress.
			if(!MyApp.rateDownloadRunning)
				new XMLParser(getActivity()).execute();
			else
				Log.w("RATES","Update already running!");
	
			nonAbMoved = false;
	    	gesKosten = 0;
	    	volKosten = 0;
	    	volume = 0;
	    	
	    	if(VerlaufID > 0) {
	    		
	    		// Stored shares of 1/1/1 are replaced by 34/33/33; any other stored triple is used
	    		// as it is.
	    		if(vDs.autobahn == 1 && vDs.stadt == 1 && vDs.landstrasse == 1) {
		    		werte[0] = 34;
					werte[1] = 33;
					werte[2] = 33;
	    		} else {
		    		werte[0] = vDs.autobahn;
					werte[1] = vDs.stadt;
					werte[2] = vDs.landstrasse;
	    		}
	    		
	    	} else {
				// New entries start with the global defaults; setupUI later loads the per-car
				// defaults through loadAnteilePrefs.
				werte[0] = prefs.getInt("anteilAbDef", 34);
				werte[1] = prefs.getInt("anteilStDef", 33);
				werte[2] = prefs.getInt("anteilLsDef", 33);
	    	}

	    	// An existing entry takes its stored time (tsm); a new entry keeps the current time in
	    	// cal.
	    	if(VerlaufID > 0)
	    		cal.setTimeInMillis(vDs.tsm);
	    }
		
		myDf = new MyDecimalFormat();
		myDf.getInputPrefFormats();
		
		String s = prefs.getString("vol", "l");
		volEhGlobal = (s.startsWith("gal")) ? "gal" : s ;
		
		// ts is the text shown on the date button.
		datum = cal.getTime();
		ts = Datum.getTimestamp(datum);
	}
	
	private void setupUI(Bundle savedInstanceState) {

		thumbView = (ThumbView) tankenView.findViewById(R.id.tankenThumbView);

		ImageView AnteileSaveIb;

		EditText
			TachoEdt, streckeEdt, notizEdt, volEdt, kostenEdt, volKostenEdt
		;
			
		CheckBox TeilweiseChk;
		
		TextView streckeTv, tachoAnzeigeTv;
	
		TachoEdt = (EditText) tankenView.findViewById(R.id.TankenEdtTacho);
		streckeEdt = (EditText) tankenView.findViewById(R.id.tankenEdtStrecke);
		notizEdt = (EditText) tankenView.findViewById(R.id.TankenEdtNotiz);
		volEdt = (EditText) tankenView.findViewById(R.id.TankenEdtVol);
		kostenEdt = (EditText) tankenView.findViewById(R.id.TankenEdtKosten);
		volKostenEdt = (EditText) tankenView.findViewById(R.id.tankenEdtVolKosten);
		TeilweiseChk = (CheckBox) tankenView.findViewById(R.id.TankenChkTeilweise);
	
		streckeTv = (TextView) tankenView.findViewById(R.id.tankenEdtStreckeAnzeigeTv);
		tachoAnzeigeTv = (TextView) tankenView.findViewById(R.id.tankenEdtTachoAnzeigeTv);
	
		tankstellenDropDown = (MyDropdownView) tankenView.findViewById(R.id.tankenTankstelleDropdown);
		roadtypeDropDown = (MyDropdownView) tankenView.findViewById(R.id.tankenRoadtypesDropdown);
		notizDropDown = (MyDropdownView) tankenView.findViewById(R.id.tankenNotizDropdown);
		thumbsDropDown = (MyDropdownView) tankenView.findViewById(R.id.tankenThumbDropdown);

		// The image button opens the context menu for the cost input mode; registerForContextMenu
		// is what makes openContextMenu show it.
		ImageButton StreckeIb = (ImageButton) tankenView.findViewById(R.id.tankenEingabeSelectorIb);
		StreckeIb.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	getActivity().openContextMenu(v); }
			    });
		registerForContextMenu(StreckeIb);

		volTv = (TextView) tankenView.findViewById(R.id.tankenEdtVolTv);
		tachoBezTv = (TextView) tankenView.findViewById(R.id.tankenEdtTachoTv);
		streckeBezTv = (TextView) tankenView.findViewById(R.id.tankenEdtStreckeTv);
		tachoBtn = (Button) tankenView.findViewById(R.id.tankenEdtTachoBtn);
		streckeBtn= (Button) tankenView.findViewById(R.id.tankenEdtStreckeBtn);
		carSpinner = (Spinner) tankenView.findViewById(R.id.TankenCarSpinner);
		spritSpinner = (Spinner) tankenView.findViewById(R.id.tankenEdtSpritSpinner);
		PickDateBtn = (Button) tankenView.findViewById(R.id.TankenPickDateBtn);
		PickDateBtn.setText(ts);
		PickTastBtn = (Button) tankenView.findViewById(R.id.PickTankstelleBtn);
		TableRow tachoAnzeigeRow = (TableRow) tankenView.findViewById(R.id.tankenEdtTachoAnzeigeRow);
		TableRow streckeAnzeigeRow = (TableRow) tankenView.findViewById(R.id.tankenEdtStreckeAnzeigeRow);
		pickCurrencyGesBtn = (Button) tankenView.findViewById(R.id.tankenPickCurrencyGesBtn);
		pickCurrencyVolBtn = (Button) tankenView.findViewById(R.id.tankenPickCurrencyVolBtn);
		kostenGesTv = (TextView) tankenView.findViewById(R.id.tankenEdtKostengesTv);
		kostenVolTv = (TextView) tankenView.findViewById(R.id.tankenEdtVolKostenTv);
		convGesTv = (TextView) tankenView.findViewById(R.id.tankenConvGesTv);
		convGesRow = (TableRow) tankenView.findViewById(R.id.tankenConvertGesRow);
		convVolTv = (TextView) tankenView.findViewById(R.id.tankenConvKostenVolTv);
		convVolRow = (TableRow) tankenView.findViewById(R.id.tankenConvertKostenVolRow);

		ImageView AbPlusBtn, AbMinusBtn, StPlusBtn, StMinusBtn;
	
		seekBars[0] = (SeekBar) tankenView.findViewById(R.id.tankenAbSeek);
		seekBars[1] = (SeekBar) tankenView.findViewById(R.id.tankenStSeek);
		seekBars[2] = (SeekBar) tankenView.findViewById(R.id.tankenLsSeek);
	
		werteTv[0] = (TextView) tankenView.findViewById(R.id.tankenAbWertTv);
		werteTv[1] = (TextView) tankenView.findViewById(R.id.tankenStWertTv);
		werteTv[2] = (TextView) tankenView.findViewById(R.id.tankenLsWertTv);
	
		// The country-road bar cannot be dragged, and controlSeekbars always derives its value as
		// the rest.
		seekBars[2].setEnabled(false);
		
		AbPlusBtn = (ImageView) tankenView.findViewById(R.id.tankenAbPlusBtn);
		AbMinusBtn = (ImageView) tankenView.findViewById(R.id.tankenAbMinusBtn);
		StPlusBtn = (ImageView) tankenView.findViewById(R.id.tankenStPlusBtn);
		StMinusBtn = (ImageView) tankenView.findViewById(R.id.tankenStMinusBtn);
		AnteileSaveIb = (ImageView) tankenView.findViewById(R.id.tankenAnteileSaveIb);

		// This local prefs shadows the field for the rest of setupUI, and the listeners below
		// capture it.
		final SharedPreferences prefs = MyApp.getPrefs();
		
    	// make clear buttons visible
		ClearEdt.add(tankenView, R.id.TankenEdtTacho);
		ClearEdt.add(tankenView, R.id.tankenEdtStrecke);
		ClearEdt.add(tankenView, R.id.TankenEdtVol);
		ClearEdt.add(tankenView, R.id.TankenEdtKosten);
		ClearEdt.add(tankenView, R.id.tankenEdtVolKosten);
	
		// Visibility, unit labels and mode-dependent widgets are set before any values are filled
		// in.
		setVisibilityFromPrefs(savedInstanceState);
		setUnits(prefs.getString("entfernung", "km"), volEhGlobal);
		setConvWidgetsStatus();
		setEntfernungEingabeMethode();
		setKostenEingabeMethode();

		// The car adapter must exist before setSpritSelection, because the fuel list is read for
		// carIds at the selected position.
		carSpinner.setAdapter(getCarAdapter());
		if(vDs.car > 0) {
			setSelectedCar(vDs.car);
		} else {
			if(MyApp.selectedCarId > 0)
				setSelectedCar(MyApp.selectedCarId);
		}
		// With -1 no fuel id is searched, so a restored selSpritPos or position 0 is selected.
		setSpritSelection(-1);

		setConvUnits();
		// Computed after car and date are set, because getLastTacho filters by the selected car
		// and by cal.
		tachoZuletzt = getLastTacho();

		if(VerlaufID > 0) {
			// Numbers are written into the edit fields with '.' instead of ',' as decimal
			// separator.
			TachoEdt.setText("" + entfernungDF.format(vDs.tacho).replace(',', '.'));
			notizEdt.setText(vDs.notiz);
			
			// When editing, the row showing the derived value is visible: the distance display in
			// odometer mode, the odometer display in distance mode.
			if(entfernungEingabe.equals("tacho")) {
				streckeAnzeigeRow.setVisibility(View.VISIBLE);
				tachoAnzeigeRow.setVisibility(View.GONE);
			} else {
				streckeAnzeigeRow.setVisibility(View.GONE);
				tachoAnzeigeRow.setVisibility(View.VISIBLE);
			}
			
			// Selects the stored fuel id; the unit labels are refreshed afterwards because the
			// volume unit depends on the fuel.
			setSpritSelection(vDs.sprit);
			
			setConvUnits();

			if(vDs.teilBetankung == 1)
				TeilweiseChk.setChecked(true);

			PickDateBtn.setText(ts);
			
			double t;
			
			// After rotation the odometer typed before is used instead of the stored one.
			if(savedInstanceState != null) {
				t = savedInstanceState.getDouble("tacho");
				
			} else
				t = vDs.tacho;

			// Strecke einstellen
			double str;
			// Both branches compute the same distance: for example an odometer of 12500 with a
			// last value of 12000 shows 500.
			if(entfernungEingabe.equals("tacho")) {
				// Strecke aus Tachostand berechnen, wenn Eingabe per Tacho
				str = t - getLastTacho();
				streckeTv.setText("" + entfernungDF.format(str));
				streckeEdt.setText("" + entfernungDF.format(str).replace(',', '.'));
				tachoAnzeigeTv.setText("" + entfernungDF.format(t));
			} else {
				// Tachostand und Strecke anzeigen, wenn Eingabe per Streckenzähler
				str = t - getLastTacho();
				tachoAnzeigeTv.setText("" + entfernungDF.format(t));
				streckeTv.setText("" + entfernungDF.format(str));
				streckeEdt.setText("" + entfernungDF.format(str).replace(',', '.'));
			}
			
			// The unit price is derived from the stored values: 50 volume units for 75.00 gives
			// 1.500.
			volume = vDs.vol0;
			gesKosten = vDs.kosten;
			if(volume > 0)
				volKosten = gesKosten / volume;
				
			volKostenEdt.setText("" + kostenVolDF.format(volKosten).replace(',', '.'));
			kostenEdt.setText("" + kostenGesDF.format(gesKosten).replace(',', '.'));
			volEdt.setText("" + kostenGesDF.format(volume).replace(',', '.'));
			
			origCurrencyAmount = vDs.origCurrencyAmount;
			
			// In "gesamt" mode the stored original amount appears under the total. Otherwise its
			// amount part is divided by the volume: "80.00 CHF" with 40 units shows "(2.000 CHF)".
			if(kostenEingabe.equals("gesamt")) {
				double gesKostenD = Werte.StringToDouble(kostenEdt.getText().toString());
				
				if(vDs.vol0 > 0) {
					double volKostenD = gesKostenD / vDs.vol0;
					volKostenEdt.setText("" + kostenVolDF.format(volKostenD).replace(',', '.'));
					
					if(origCurrencyAmount != null) {
						if(! origCurrencyAmount.equals("")) {
							convGesTv.setText("(" + origCurrencyAmount + ")");
							convGesRow.setVisibility(View.VISIBLE);
						}
					}
				}
				
			} else {
				double konsVolKostenD = vDs.kosten;
				
				if(vDs.vol0 > 0) {
					double volKostenD = konsVolKostenD / vDs.vol0;
					volKostenEdt.setText("" + kostenVolDF.format(volKostenD).replace(',', '.'));

					if(origCurrencyAmount != null && !origCurrencyAmount.equals("")) {
						// A stored text without a space or with an unparsable number throws here,
						// and the row then just stays hidden.
						try {
							String[] parts = origCurrencyAmount.split(" ");
							double v = Werte.StringToDouble(parts[0]) / vDs.vol0;
							convVolTv.setText("(" + myDf.statDfSpritpreis.format(v) + " " + parts[1] + ")");
							convVolRow.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}

		} else {
			// neuer Wert => Strecke
			if(savedInstanceState != null) {
				double t = savedInstanceState.getDouble("tacho");
				// Strecke einstellen
				double str;
				if(entfernungEingabe.equals("tacho")) {
					// Strecke aus Tachostand berechnen, wenn Eingabe per Tacho
					str = t - getLastTacho();
					streckeTv.setText("" + entfernungDF.format(str));
					streckeEdt.setText("" + entfernungDF.format(str).replace(',', '.'));
					tachoAnzeigeTv.setText("" + entfernungDF.format(t));
				} else {
					// Tachostand und Strecke anzeigen, wenn Eingabe per Streckenzähler
					str = t - getLastTacho();
					tachoAnzeigeTv.setText("" + entfernungDF.format(t));
					streckeTv.setText("" + entfernungDF.format(str));
					streckeEdt.setText("" + entfernungDF.format(str).replace(',', '.'));
				}
			}
		}
		if(tankstelleID == 0)
			PickTastBtn.setText("---");
		else {
			// The station name is looked up by id; if no row matches, the button keeps its layout
			// text.
			Cursor c = new DBZugriff(getActivity().getApplicationContext()).getCursor("tankstellen", TankstelleTbl.ALL_COLUMNS, "_id=" + tankstelleID, "");
			if(c.moveToFirst()) {
				PickTastBtn.setText(c.getString(c.getColumnIndex("name")));
			}
			c.close();
		}
		
		// For a new entry the id is 0, so the thumbnails come from records not yet tied to an
		// entry; saveDatensatz assigns the new id to them.
		thumbView.setEntryId((int) VerlaufID);
		thumbView.setShowButton(true);
		thumbView.setSize(0, 0);
		thumbView.setShowTitles(false);
		thumbView.redraw();

		// When editing, 1% steps on bar 0 no longer rebalance bars 1 and 2 against each other.
		if(VerlaufID > 0)
			nonAbMoved = true;		
		
		// Per-car share defaults are loaded only for a fresh new entry; a restored form keeps the
		// werte from the bundle.
		if(VerlaufID == 0 && savedInstanceState == null)
			loadAnteilePrefs();
		
		// Only user changes go to controlSeekbars. Its own setProgress calls arrive with fromUser
		// false, so they cannot recurse.
		SeekBar.OnSeekBarChangeListener[] sbListener = new SeekBar.OnSeekBarChangeListener[3];
    	
		for (int i = 0; i < 3; i++) {
    		final int sNr = i;
    		seekBars[sNr].setProgress(werte[sNr]);
			werteTv[sNr].setText(werte[sNr] + "%");
    		
    		sbListener[sNr] = new SeekBar.OnSeekBarChangeListener() {

    			@Override
    	        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
    				if(fromUser) {
    					if(sNr > 0)
    						nonAbMoved  = true;
    					controlSeekbars(sNr, progress);
    				}
    			}

    			@Override
    	        public void onStartTrackingTouch(SeekBar sb) {}

    			@Override
    	        public void onStopTrackingTouch(SeekBar sb) {}
    		};
    		
        	seekBars[sNr].setOnSeekBarChangeListener(sbListener[sNr]);
    	}
		
		// After controlSeekbars, which may clamp the value, the bar is set to werte[0] so bar and
		// array match.
		AbPlusBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
    			if(werte[0]<100) {
	    			int prog = seekBars[0].getProgress() + 1; 
	    			controlSeekbars(0, prog);
	    			seekBars[0].setProgress(werte[0]);
    			}
    			}
	    	});
	    
	    AbMinusBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	if(werte[0]>0) {
	        		int prog = seekBars[0].getProgress() - 1;
	    			controlSeekbars(0, prog);
	    			seekBars[0].setProgress(werte[0]);
	        	}	
	    }
	
	    });
	    StPlusBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	if(werte[1]<100) {
	                	int prog = seekBars[1].getProgress() + 1;
	    			controlSeekbars(1, prog);
	    			seekBars[1].setProgress(werte[1]);
	        	
	        	}
	    }
	
	    });
	    StMinusBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	if(werte[1] > 0) {
	        		int prog = seekBars[1].getProgress() - 1;
	            	controlSeekbars(1, prog);
	            	seekBars[1].setProgress(werte[1]);
	        	}
	    }
	
	    });

	    // Stores the current shares as defaults under keys "<carId>_anteilAbDef" and so on, or
	    // under the global keys when no car position is valid; commit writes synchronously.
	    AnteileSaveIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		    	SharedPreferences prefs = MyApp.getPrefs();
		    	SharedPreferences.Editor ed = prefs.edit();
				
		    	int carPos = carSpinner.getSelectedItemPosition();
				if(carPos > -1 && carPos < carIds.length) {
			    	int carId = carIds[carPos]; 
			    	ed.putInt(carId + "_anteilAbDef", seekBars[0].getProgress());
			    	ed.putInt(carId + "_anteilStDef", seekBars[1].getProgress());
			    	ed.putInt(carId + "_anteilLsDef", seekBars[2].getProgress());
				} else {
			    	ed.putInt("anteilAbDef", seekBars[0].getProgress());
			    	ed.putInt("anteilStDef", seekBars[1].getProgress());
			    	ed.putInt("anteilLsDef", seekBars[2].getProgress());
				}
		    	ed.commit();
		    	
		    	Toast.makeText(getActivity(), getString(R.string.tanken_anteileSavedMsg), Toast.LENGTH_SHORT).show();
			}
	    });

		// The action bar icon is read from a theme attribute, one for adding and one for editing.
		if(VerlaufID == 0) { // Neuer Eintrag
			ActionBar abar = getActivity().getActionBar();
			
			TypedArray ta = getActivity().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.add_tanken});
			abar.setIcon(ta.getResourceId(0, 0));
			abar.setTitle(R.string.actiontitle_new);

			// With showLastTacho enabled, a new entry starts with the last odometer, so the user
			// only edits the difference.
			if(prefs.getBoolean("showLastTacho", true))
				TachoEdt.setText("" + entfernungDF.format(tachoZuletzt).replace(',', '.'));

		} else { // bestehenden Eintrag anzeigen
			ActionBar abar = getActivity().getActionBar();

			TypedArray ta = getActivity().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.tanken});
			abar.setIcon(ta.getResourceId(0, 0));
			abar.setTitle(R.string.actiontitle_edit);
		}

		// After the first call, a car change rebuilds the fuel list and recomputes the base
		// odometer; for new entries it also refills the odometer and loads that car's share
		// defaults.
		carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
		
				if(carListener) {
					setSpritSelection(-1);
	
					tachoZuletzt = getLastTacho();
	
					if(VerlaufID == 0) {
						if(prefs.getBoolean("showLastTacho", true))
							TachoEdt.setText("" + entfernungDF.format(tachoZuletzt).replace(',', '.'));
	
						loadAnteilePrefs();
						setAnteile();
					}
				}
	
				carListener = true;
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// The volume label switches to the charge label and MyApp.volBezStrom for electric fuel.
		// The distance display is recomputed with negatives shown as 0.
		spritSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (Helper.sprit_eh[spritIds[spritSpinner.getSelectedItemPosition()]].equals(Helper.EH_STROM))
					volTv.setText(getString(R.string.tanken_ladung) + " [" + MyApp.volBezStrom + "]:");
				else
					volTv.setText(getString(R.string.tanken_menge) + " [" + volEhGlobal + "]:");
				
				setConvUnits();

				tachoZuletzt = getLastTacho();

				double dStr = Werte.StringToDouble(TachoEdt.getText().toString()) - tachoZuletzt;

				// negative Strecke nicht akzeptieren
				if (dStr < 0)
					dStr = 0;

				streckeTv.setText("" + entfernungDF.format(dStr));

				if(dStr > 0) {
					if(entfernungEingabe.equals("tacho"))
						streckeAnzeigeRow.setVisibility(View.VISIBLE);
				}
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// The user editing the odometer sets tachoChanged, which stops a date change from
		// overwriting the odometer of a new entry.
		TachoEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				tachoChanged = true;

				// Strecke anzeigen
				double dStr = Werte.StringToDouble(TachoEdt.getText().toString()) - tachoZuletzt;

				// negative Strecke nicht akzeptieren
				if (dStr < 0)
					dStr = 0;
				streckeTv.setText("" + entfernungDF.format(dStr));
				if(dStr > 0) {
					if(entfernungEingabe.equals("tacho"))
						streckeAnzeigeRow.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}});

		final TextView tachoTv = tachoAnzeigeTv;
		// The odometer display is the last odometer plus the typed distance; 0 or less shows the
		// last odometer.
		streckeEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				double str = Werte.StringToDouble(streckeEdt.getText().toString());
				double tacho;
				
				if(str > 0) {
					tacho = tachoZuletzt + str;
					
					if(!entfernungEingabe.equals("tacho"))
						tachoAnzeigeRow.setVisibility(View.VISIBLE);
				} else
					tacho = tachoZuletzt;

				tachoTv.setText("" + entfernungDF.format(tacho));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Each watcher skips recalculation in the mode where its own field is the derived one. In
		// "vol" mode berechneSpritDaten writes this field, and recalculating here would feed back.
		kostenEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable ed) {
				if(!kostenEingabe.equals("vol"))
					berechneSpritDaten();

				// The converted total is refreshed only for a foreign currency with conversion
				// display enabled.
				if(!selectedCurrency.equals(baseCurrency)) {
					if(showConv) {
						setConvText(convGesRow, convGesTv, convertToBaseCurrency(ed), 0);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		volKostenEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable ed) {
				// In "gesamt" mode the unit price is derived, so its text change must not start
				// another calculation.
				if(!kostenEingabe.equals("gesamt"))
					berechneSpritDaten();
				
				if(!selectedCurrency.equals(baseCurrency)) {
					if(showConv) {
						setConvText(convVolRow, convVolTv, convertToBaseCurrency(ed), 1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	
		volEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable ed) {
				// In "gesamt_vol" mode the volume is derived, so this watcher does nothing then.
				if(!kostenEingabe.equals("gesamt_vol"))
					berechneSpritDaten();
			}

			@Override
			public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Switching from odometer to distance copies the computed distance, never below 0, into
		// the distance field. The mode is kept in preferences when saveEntfernungEingabe is on.
		tachoBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
				if (entfernungEingabe.equals("tacho")) {
					entfernungEingabe = "strecke";

					double str = Werte.StringToDouble(TachoEdt.getText().toString()) - tachoZuletzt;			
					// negative Strecke nicht akzeptieren
					if(str < 0)
						str = 0;

					streckeEdt.setText("" + entfernungDF.format(str).replace(',', '.'));
				} else {
					entfernungEingabe = "tacho";
				}

				setEntfernungEingabeMethode();
				if (prefs.getBoolean("saveEntfernungEingabe", true))
					speichereEingabeMethoden();
			}
		});
		
		// Switching from distance to odometer writes last odometer plus distance into the odometer
		// field; for example 12000 plus 450 gives 12450.
		streckeBtn.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				if (entfernungEingabe.equals("tacho")) {
					entfernungEingabe = "strecke";
				} else {
					entfernungEingabe = "tacho";

					double t = 0;
					
					double str = Werte.StringToDouble(streckeEdt.getText().toString());
					
					if(str > 0)
						t = tachoZuletzt + str;
					else
						t = tachoZuletzt;

					TachoEdt.setText("" + entfernungDF.format(t).replace(',', '.'));
				}

				setEntfernungEingabeMethode();
				if (prefs.getBoolean("saveEntfernungEingabe", true))
					speichereEingabeMethoden();
			}
		});
 
		// The request codes tell onActivityResult whether the total row or the unit-price row gets
		// the conversion. When nested, the parent fragment starts the activity.
		pickCurrencyGesBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	MyApp.sync = false;
		    	Intent i = new Intent(getActivity().getApplicationContext(), PickCurrency.class);
		    	i.putExtra("selectedCurrency", selectedCurrency);
		    	if(getParentFragment() != null)
		    		getParentFragment().startActivityForResult(i, PICK_CURRENCY_GES);
		    	else
		    		startActivityForResult(i, PICK_CURRENCY_GES);
	    	}
	    });
		
		pickCurrencyVolBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	MyApp.sync = false;
		    	Intent i = new Intent(getActivity().getApplicationContext(), PickCurrency.class);
		    	i.putExtra("selectedCurrency", selectedCurrency);
		    	if(getParentFragment() != null)
		    		getParentFragment().startActivityForResult(i, PICK_CURRENCY_VOL);
		    	else
		    		startActivityForResult(i, PICK_CURRENCY_VOL);
	    	}
	    });
				
		PickTastBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyApp.sync = false;
				Intent i = new Intent(getActivity().getApplicationContext(), Tankstellen.class);
				i.putExtra("tankstelleID", tankstelleID);
				if(getParentFragment() != null)
		    		getParentFragment().startActivityForResult(i, PICK_TANKSTELLE_ID);				
				else
					startActivityForResult(i, PICK_TANKSTELLE_ID);				
			}
		});

		// The current date parts go to the picker; the month is passed in Calendar's zero-based
		// form and read back unchanged.
		PickDateBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   MyApp.sync = false;
				   Intent i = new Intent(getActivity().getApplicationContext(), DateTimePicker.class);
				   i.putExtra("tag", cal.get(Calendar.DAY_OF_MONTH));
				   i.putExtra("monat", cal.get(Calendar.MONTH));
				   i.putExtra("jahr", cal.get(Calendar.YEAR));
				   i.putExtra("stunde", cal.get(Calendar.HOUR_OF_DAY));
				   i.putExtra("minute", cal.get(Calendar.MINUTE));
				   
		    	   if(getParentFragment() != null)
			    		getParentFragment().startActivityForResult(i, DATEPICKER_ID);				
				   else
					   startActivityForResult(i, DATEPICKER_ID);				
			   }});
		
	}
	
	@Override
	public void onResume() {
    
    	// Moving focus to the container means no edit field holds focus when the form appears.
    	LinearLayout inputContainer = (LinearLayout) tankenView.findViewById(R.id.tankenLl);
    	inputContainer.requestFocus();

  		// Eintrag existiert nicht mehr
     	if(getParentFragment() != null)
     		if(VerlaufID > 0 && !vDs.idExists(VerlaufID))
     			listener.finished();
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("thumbs_completed");
        // The flag variant exists from API 33; before it ContextCompat limits delivery to this
        // app. Not exported, the receiver gets only this app's broadcasts. It is unregistered in onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        	ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
        	getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

		// The receiver registered here is removed in onPause, so the two calls always pair up.
		super.onResume();
	}
	
	@Override
	public void onPause() {
		requireActivity().unregisterReceiver(receiver);	    	
		super.onPause();
	}

	
	/**
	 * Handles the "thumbs_completed" broadcast, but only when Datei.getSafDirAsString() returns
	 * "0" or Datei.safHasPermission() is true.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(Datei.getSafDirAsString().equals("0") || Datei.safHasPermission()) {
                final int[] ids = intent.getIntArrayExtra("ids");
                final String[] filenames = intent.getStringArrayExtra("filenames");
                
                // With thumbnail ids and file names, each thumbnail gets its listeners. Otherwise
                // the view with id 999, if present, opens FotoView on click.
                if(ids != null && filenames != null)
                	if(filenames.length > 0) {
                    	setThumbListeners(ids, filenames);
                    	return;
                	}

            	ImageView iv = (ImageView) tankenView.findViewById(999);
            	if(iv != null) {
        			iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	Log.e("FOTO","Add foto clicked");
                        	openFotoView();
                        }
                    });
            	}
            }
        }
    };
    
    /**
     * ids and filenames are parallel arrays: tapping thumbnail i opens filenames[i] in the
     * gallery, and a long press opens FotoView.
     */
    private void setThumbListeners(final int ids[], final String filenames[]) {
    
    	for(int i = 0; i < ids.length; i++) {
    		
    		ImageView iv = (ImageView) tankenView.findViewById(ids[i]);
    		final int x = i;
    		
    		if(iv!=null) {	
    			iv.setOnClickListener(new View.OnClickListener() {
    	            @Override
    	            public void onClick(View v) {
    	            	ImageHelper.openFotoInGalerie(getActivity(), filenames[x]);
    	            }
    	        });
    	
    			iv.setOnLongClickListener(new View.OnLongClickListener() {
    			    @Override
    			    public boolean onLongClick(View view) {
                    	openFotoView();
    			        return true;
                    }
    			});
    		}
    	}
    }
    
    /**
     * The entry id goes to FotoView as an int; the PHOTO_VIEW result then redraws the thumbnails.
     */
    private void openFotoView() {
    	MyApp.sync = false;
		Intent i = new Intent(getActivity().getApplicationContext(), FotoView.class);
		i.putExtra("entryId", (int)VerlaufID);
    	if(getParentFragment() != null)
    		getParentFragment().startActivityForResult(i, PHOTO_VIEW);				
		else
			startActivityForResult(i, PHOTO_VIEW);				
    }
    
	/**
	 * Rebuilds the fuel list for the selected car. The row is shown only when the car has more
	 * than one fuel; a fuel id that is not found leaves the spinner at its default position.
	 */
	private void setSpritSelection(int sprit) {
		
		TableRow row = (TableRow) tankenView.findViewById(R.id.tankenEdtSpritRow);
		spritSpinner.setAdapter(getSpritAdapter());

		final int zl = spritSpinner.getAdapter().getCount();

		// If we have more than one sprit for the car, show the row
		if(zl > 1) {
			if(sprit > -1) {
				for(int i = 0; i < zl; i++)
					if(spritIds[i] == sprit) {
						spritSpinner.setSelection(i);
						break;
					}
			} else {
				if(selSpritPos > 0 && selSpritPos < spritSpinner.getCount()) { // if rotated restore saved position
					spritSpinner.setSelection(selSpritPos);
				} else
					spritSpinner.setSelection(0);
			}		
			row.setVisibility(View.VISIBLE);
		} else {
			// With a single fuel the row is hidden and the volume label is set here, since the
			// hidden spinner is not used to pick.
			row.setVisibility(View.GONE);
			spritSpinner.setSelection(0);
			
			if (Helper.sprit_eh[spritIds[spritSpinner.getSelectedItemPosition()]].equals(Helper.EH_STROM))
				volTv.setText(getString(R.string.tanken_ladung) + " [" + MyApp.volBezStrom + "]:");
			else
				volTv.setText(getString(R.string.tanken_menge) + " [" + volEhGlobal + "]:");
		}
	}
	
	// Liest den Tachostand des letzten Eintrags
	private double getLastTacho() {
		double	tacho = 0;

		int carId;
		int spritId = spritIds[spritSpinner.getSelectedItemPosition()];
		
		if(carSpinner!=null)
			carId = carIds[carSpinner.getSelectedItemPosition()];
		else if(vDs!=null)
			carId = vDs.car;
		else
			carId = 0;
		
		// prevent loading higher km value on a selected date
		String selection = "_id!=" + VerlaufID + 
						" AND tsm<" + cal.getTimeInMillis() +
						" AND kat=0" +
						" AND car=" + carId;

		
		Cursor c = DBZugriff.getCursor("verlauf", false, new String[] {"tacho"}, selection, "tacho DESC", "1");

		if (c.moveToFirst())
		    tacho = c.getDouble(0);
	    else {
	    	// Wenn noch nicht getankt, Tacho Anfang vom Fahrzeug lesen
	    	Cursor cc = DBZugriff.getCursor("cars", false, new String[] {"tacho_anfang", "vollgetankt"}, "_id=" + carId, "", "");
	    	
			if (cc.moveToFirst())
		 	   tacho = cc.getDouble(0);
			
			cc.close();
	    }
		
		c.close();

		return tacho;
	}
	
	
	/**
	 * The OK button and cancelling only close the dialog.
	 */
	private void showErrorDialog(String text) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.Error))
		.setMessage(text)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    }})

		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				}
		})
		.show();
	}
	/* Entfernungs- und Kosteneingabe: Strecke oder Tachostand / Liter oder Kosten */
	
	private void setEntfernungEingabeMethode() {
		TableRow tachoRow = (TableRow) tankenView.findViewById(R.id.tankenEdtTachoEingabeRow);
		TableRow tachoAnzeigeRow = (TableRow) tankenView.findViewById(R.id.tankenEdtTachoAnzeigeRow);
		TableRow streckeRow = (TableRow) tankenView.findViewById(R.id.tankenEdtStreckeEingabeRow);
		TableRow streckeAnzeigeRow = (TableRow) tankenView.findViewById(R.id.tankenEdtStreckeAnzeigeRow);
		
		// Shows the input row for the current mode and hides the other. The derived display row
		// stays hidden until a watcher finds a positive value.
		if (entfernungEingabe.equals("tacho")) {
			tachoRow.setVisibility(View.VISIBLE);
			streckeRow.setVisibility(View.GONE);
			tachoAnzeigeRow.setVisibility(View.GONE);
		} else {
			tachoRow.setVisibility(View.GONE);
			streckeRow.setVisibility(View.VISIBLE);
			streckeAnzeigeRow.setVisibility(View.GONE);
		}	
	}

	private void setKostenEingabeMethode() {
		
		TextView TV0 = (TextView) tankenView.findViewById(R.id.tankenEdtKostengesTv);
		TextView TV1 = (TextView) tankenView.findViewById(R.id.tankenEdtVolKostenTv);
		TextView volTv = (TextView) tankenView.findViewById(R.id.tankenEdtVolTv);
		EditText volEdt = (EditText) tankenView.findViewById(R.id.TankenEdtVol);
		EditText kostenEdt = (EditText) tankenView.findViewById(R.id.TankenEdtKosten);
		EditText volKostenEdt = (EditText) tankenView.findViewById(R.id.tankenEdtVolKosten);

		// In each mode the derived field is disabled: the unit price for "gesamt", the total for
		// "vol", the volume for "gesamt_vol".
		if (kostenEingabe.equals("gesamt")) {
			volTv.setEnabled(true);
			volEdt.setEnabled(true);
			TV0.setEnabled(true);
			kostenEdt.setEnabled(true);
			TV1.setEnabled(false);
			volKostenEdt.setEnabled(false);
		} else if (kostenEingabe.equals("vol")) {
			volTv.setEnabled(true);
			volEdt.setEnabled(true);
			TV0.setEnabled(false);
			kostenEdt.setEnabled(false);
			TV1.setEnabled(true);
			volKostenEdt.setEnabled(true);
		} else if (kostenEingabe.equals("gesamt_vol")) {
			volTv.setEnabled(false);
			volEdt.setEnabled(false);
			TV0.setEnabled(true);
			kostenEdt.setEnabled(true);
			TV1.setEnabled(true);
			volKostenEdt.setEnabled(true);
		}
	}
	
	private void berechneSpritDaten() {
		
		// den nicht eingegebenen Wert aus den beiden anderen berechnen (je nach Eingabemethode)
		
		EditText volEdt = (EditText) tankenView.findViewById(R.id.TankenEdtVol);
		EditText kostenEdt = (EditText) tankenView.findViewById(R.id.TankenEdtKosten);
		EditText volKostenEdt = (EditText) tankenView.findViewById(R.id.tankenEdtVolKosten);

		// Example for "gesamt": 40 units for 60.00 gives a unit price of 1.500. A volume of 0
		// clears the unit price and sets it to 0.
		if (kostenEingabe.equals("gesamt")) {
			volume = Werte.StringToDouble(volEdt.getText().toString());
			gesKosten = Werte.StringToDouble(kostenEdt.getText().toString());
			if(volume > 0) {
				volKosten = gesKosten / volume;
				if(volKosten > 0)
					volKostenEdt.setText("" + kostenVolDF.format(volKosten).replace(',', '.'));
				else
					volKostenEdt.setText("");
			} else {
				volKostenEdt.setText("");
				volKosten = 0;
			}
		}
		// Example for "vol": 40 units at 1.500 gives 60.00. A product of 0 or less clears the
		// total field.
		if (kostenEingabe.equals("vol")) {
			volume = Werte.StringToDouble(volEdt.getText().toString());
			volKosten = Werte.StringToDouble(volKostenEdt.getText().toString());
			gesKosten = volKosten * volume;
			
			if(gesKosten > 0)
				kostenEdt.setText("" + kostenGesDF.format(gesKosten).replace(',', '.'));
			else
				kostenEdt.setText("");		
		}
		// Example for "gesamt_vol": 60.00 at 1.500 gives 40 units. A unit price of 0 clears the
		// volume so nothing is divided by zero.
		if (kostenEingabe.equals("gesamt_vol")) {
			gesKosten = Werte.StringToDouble(kostenEdt.getText().toString());
			volKosten = Werte.StringToDouble(volKostenEdt.getText().toString());

			if(volKosten > 0) {
				volume = gesKosten / volKosten;
				
				if(volume > 0)
					volEdt.setText("" + kostenGesDF.format(volume).replace(',', '.'));
				else
					volEdt.setText("");
			} else {
				volEdt.setText("");
				volume = 0;
			}
		}		
	}
 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		
		switch(requestCode) {
			case DATEPICKER_ID:
				if(resultCode == Activity.RESULT_OK) {
					int tag = i.getIntExtra("tag", 1); 
					int monat = i.getIntExtra("monat", 1);
					int jahr = i.getIntExtra("jahr", 1);
					int stunde = i.getIntExtra("stunde", 1);
					int minute = i.getIntExtra("minute", 1);
					
					// Seconds are set to 0; the milliseconds keep whatever value cal already held.
					cal.set(jahr, monat, tag, stunde, minute, 0);
					
					ts = Datum.getTimestamp(cal.getTime());
					PickDateBtn.setText(ts);
					
					// A new date can change which entry counts as previous, so the base odometer
					// is read again.
					tachoZuletzt = getLastTacho(); // wenn Datum geändert wird
	
					if(VerlaufID == 0 && ! tachoChanged) {
						if(MyApp.getPrefs().getBoolean("showLastTacho", true)) {
							EditText TachoEdt = (EditText) tankenView.findViewById(R.id.TankenEdtTacho);
							TachoEdt.setText("" + entfernungDF.format(tachoZuletzt));
							// setText has just fired the odometer watcher, which set tachoChanged
							// to true, so it is reset to keep later date changes refilling the
							// field.
							tachoChanged = false; // wird durch setText() gesetzt
						}
					}	
				}
				break;
			
			case PICK_TANKSTELLE_ID:
				
				TankstelleTbl tsDs;
				
				// A new station name is saved as a new station row, and its returned id becomes
				// the selection.
				if(resultCode == NEUE_TANKSTELLE) {
					String tn = i.getStringExtra("tankstelle");
					PickTastBtn.setText(tn);
					tsDs = new TankstelleTbl();
					tsDs.tastName = tn;
					tsDs.display = i.getIntExtra("saveTankstelle", 1);
					tankstelleID = tsDs.saveDS(getActivity(), 0);
				}
				
				// vorhandene Tankstelle
				if(resultCode == TANKSTELLE_SELECTED) {
					tankstelleID = i.getIntExtra("tankstelleID", 0);
					PickTastBtn.setText(i.getStringExtra("tankstelleName"));
				}
				
				break;
				
			case PICK_CURRENCY_GES:
				
				if(resultCode == Activity.RESULT_OK) {
					// Only the first three characters of the returned currency text are used as
					// the currency code.
					selectedCurrency = i.getStringExtra("currency").substring(0,3);
					setConvUnits();
					Converter conv = new Converter(getActivity());
					convRate = conv.getConvRate(selectedCurrency, baseCurrency);
					
					if(selectedCurrency.equals(baseCurrency) || !showConv) {
						convGesRow.setVisibility(View.GONE);
						
					} else {
						EditText TV = (EditText) tankenView.findViewById(R.id.TankenEdtKosten);
						setConvText(convGesRow, convGesTv, convertToBaseCurrency(TV.getEditableText()), 0);
					}
				}
				else if(resultCode == 99) {
					selectedCurrency = baseCurrency;
					origCurrencyAmount = null;
					convGesRow.setVisibility(View.GONE);
					convVolRow.setVisibility(View.GONE);
					setConvUnits();
				}
				
				break;
				
			case PICK_CURRENCY_VOL:
				
				if(resultCode == Activity.RESULT_OK) {
					selectedCurrency = i.getStringExtra("currency").substring(0,3);
					setConvUnits();
					Converter conv = new Converter(getActivity());
					convRate = conv.getConvRate(selectedCurrency, baseCurrency);

					if(selectedCurrency.equals(baseCurrency) || !showConv) {
						convVolRow.setVisibility(View.GONE);
					} else {
						EditText TV = (EditText) tankenView.findViewById(R.id.tankenEdtVolKosten);
						setConvText(convVolRow, convVolTv, convertToBaseCurrency(TV.getEditableText()), 1);
					}
				}
				else if(resultCode == 99) {
					selectedCurrency = baseCurrency;
					origCurrencyAmount = null;
					convGesRow.setVisibility(View.GONE);
					convVolRow.setVisibility(View.GONE);
					setConvUnits();
				}
				
				break;
				
			// The thumbnails are redrawn after FotoView for any result code.
			case PHOTO_VIEW:
				
					thumbView.setShowButton(true);
					thumbView.setSize(0, 0);
					thumbView.setShowTitles(false);
					thumbView.redraw();
					
				break;
		}
	}

	private void saveClicked() {

		Werte Result = saveDatensatz(VerlaufID);
		
		if(Result.error > 0) {
			
			String bt = "";
			
			// Errors 1, 2, 5 and 6 report an odometer conflict with the reading and date from the
			// result. Errors 3 and 4, volume or cost not positive, get a message matching the cost
			// mode.
			if(Result.error == 1)
				bt = getString(R.string.tanken_msg_tachozukleingleich) + " " + Result.entfernung + " (" + getString(R.string.tanken_msg_tachodatum) + " " + Result.datum + ")";
			else if(Result.error == 2)
				bt = getString(R.string.tanken_msg_tachozugrossgleich) + " " + Result.entfernung + " (" + getString(R.string.tanken_msg_tachodatum) + " " + Result.datum + ")";
			else if(Result.error == 3 || Result.error == 4) {
				if(kostenEingabe.equals("gesamt"))
					bt = getString(R.string.tanken_msg_spritdaten0);
				else if(kostenEingabe.equals("vol"))
					bt = getString(R.string.tanken_msg_spritdaten1);
				if(kostenEingabe.equals("gesamt_vol"))
					bt = getString(R.string.tanken_msg_spritdaten2);
			} else if(Result.error == 5) {
				bt = getString(R.string.tanken_msg_tachozuklein) + " " + Result.entfernung + " (" + getString(R.string.tanken_msg_tachodatum) + " " + Result.datum + ")";
			} else if(Result.error == 6) {
				bt = getString(R.string.tanken_msg_tachozugross) + " " + Result.entfernung + " (" + getString(R.string.tanken_msg_tachodatum) + " " + Result.datum + ")";
			}
			
			showErrorDialog(bt);
			
		} else {
	    	// On success the automatic backup runs before the form closes.
	    	Datei.autoBackup();
			listener.finished();
		}
	}

	/**
	 * Builds a new row from the widgets and the computed fields, validates it, saves it as an
	 * insert when verlaufId is 0 or an update otherwise, then recalculates dependent data. Returns
	 * the Werte with error 0 on success.
	 */
	public Werte saveDatensatz(long verlaufId) {
		
		Werte result = new Werte();
		VerlaufTbl vhDs0;

		// Controls lesen
		EditText
		TachoEdt = (EditText) tankenView.findViewById(R.id.TankenEdtTacho),
		streckeEdt = (EditText) tankenView.findViewById(R.id.tankenEdtStrecke),
		notizEdt = (EditText) tankenView.findViewById(R.id.TankenEdtNotiz),
		volEdt = (EditText) tankenView.findViewById(R.id.TankenEdtVol),
		kostenEdt = (EditText) tankenView.findViewById(R.id.TankenEdtKosten),
		volKostenEdt = (EditText) tankenView.findViewById(R.id.tankenEdtVolKosten);

		CheckBox TeilweiseChk = (CheckBox) tankenView.findViewById(R.id.TankenChkTeilweise);
	
		SeekBar AbSeek = (SeekBar) tankenView.findViewById(R.id.tankenAbSeek);
		SeekBar StSeek = (SeekBar) tankenView.findViewById(R.id.tankenStSeek);
		SeekBar LsSeek = (SeekBar) tankenView.findViewById(R.id.tankenLsSeek);
		
		// Only for a new entry are the temporary photos linked to the new id after saving.
		boolean insertPhotos = (verlaufId > 0) ? false : true;
		
		int carId = carIds[carSpinner.getSelectedItemPosition()];
		int sprit = spritIds[spritSpinner.getSelectedItemPosition()];
		
		vhDs0 = new VerlaufTbl();

		vhDs0.tsm = cal.getTimeInMillis();
		vhDs0.ts = Datum.getIntTimestampFromMs(vhDs0.tsm); 
		vhDs0.kat = 0;
		vhDs0.isWh = 0;
		vhDs0.car = carId;
		vhDs0.sprit = sprit;
		vhDs0.spritSub = 1;
				
		vhDs0.tankstelle = tankstelleID;
		
		vhDs0.teilBetankung = TeilweiseChk.isChecked() ? 1 : 0;
		
		vhDs0.fahrer = 1;
		vhDs0.notiz = notizEdt.getText().toString();
	
		// In odometer mode the distance is derived from the odometer, otherwise the other way
		// round, both relative to tachoZuletzt.
		if (entfernungEingabe.equals("tacho")) {
			vhDs0.tacho = Werte.StringToDouble(TachoEdt.getText().toString());
			vhDs0.entfernung0 = vhDs0.tacho - tachoZuletzt;
		} else {
			vhDs0.entfernung0 = Werte.StringToDouble(streckeEdt.getText().toString());
			vhDs0.tacho = tachoZuletzt + vhDs0.entfernung0;
		}
		vhDs0.entfernung = vhDs0.entfernung0;
		vhDs0.vol = volume;
		vhDs0.vol0 = vhDs0.vol;
		vhDs0.kosten = gesKosten;
		vhDs0.origCurrencyAmount = origCurrencyAmount;

		// With a foreign currency the cost is stored in the base currency and the typed amount is
		// kept as text: 50.00 CHF at rate 1.05 stores 52.50 and "50.00 CHF".
		if(!baseCurrency.equals(selectedCurrency)) {
			vhDs0.kosten = gesKosten * convRate;
			
			vhDs0.origCurrencyAmount = myDf.statDfKostenTank.format(gesKosten) + " " + selectedCurrency;
			
		}

		// Teilanteile
		vhDs0.autobahn = AbSeek.getProgress();
		vhDs0.stadt = StSeek.getProgress();
		vhDs0.landstrasse = LsSeek.getProgress();

		// Tachoeingabe prüfen
		result = Datum.testTachostand(VerlaufID, vhDs0.tsm, vhDs0.car, vhDs0.tacho, sprit);
		
		// Volume and cost are checked only if the odometer passed: volume first (error 3), then
		// cost (error 4).
		if(result.error == 0) { // weitere Tests
			 if(!(vhDs0.vol > 0.0))
				 result.error = 3;
			 else if(!(vhDs0.kosten > 0.0))
				 result.error = 4;
		}
		
		if(result.error == 0) {
			
			long id;
			
			if(verlaufId == 0)
				id = vhDs0.saveDS(getActivity(), 0);
			else
				id = vhDs0.saveDS(getActivity(), verlaufId);
		    	
			// fällige Distanzwecker anzeigen
			testDistReminder(vhDs0.car, vhDs0.tacho);

			// nächsten Tankstopp setzen
			Verbrauch.setNextFuelStop(vhDs0.tsm, vhDs0.car, vhDs0.tacho);

			// vollgetankt-flag für den jeweiligen Sprit setzen
			Verbrauch.setVollBetankung(id);
			
			// folgende Betankungen neu berechnen (jeweils für den Sprit)
			Verbrauch.setNextVollBetankung(vhDs0.tsm, vhDs0.car, sprit);

		    Cursor vc = DBZugriff.getCursor("cars", false, new String[] {"tacho_anfang", "vollgetankt", "sprit"}, "_id=" + vhDs0.car, "", "");
			
			// The car's first refuelling is recomputed from its "vollgetankt" and "tacho_anfang"
			// values.
			if(vc.moveToFirst()) {
				// erste Betankung des Fahrzeugs neu setzen
				Verbrauch.setFirstBetankung(vhDs0.car, vc.getInt(vc.getColumnIndex("vollgetankt")), vc.getDouble(vc.getColumnIndex("tacho_anfang")), sprit);
			}
			vc.close();

			if(insertPhotos)
				new FotoTbl().setIdToTmp((int) id);
		}
		
		return result; 
	}
	

	/**
	 * Set by the odometer watcher; read and reset by the date picker result.
	 */
	private boolean tachoChanged = false;
	/**
	 * Filled in setupUI; controlSeekbars uses its own local arrays of the same views.
	 */
	final SeekBar[] seekBars = new SeekBar[3];
	final TextView[] werteTv = new TextView[3];
	MyDecimalFormat df = new MyDecimalFormat();	

	
	/**
	 * Applies a new value prog to bar sNr and adjusts the bars after it so the three shares add up
	 * to 100. diff is old minus new, zr the number of later bars, vz the sum up to sNr, st the sum
	 * before it.
	 */
	private void controlSeekbars(int sNr, int prog) {
		
		int zr = 2, vz = 0, diff = 0, mw = 0, stop = 0, st = 0;
		SeekBar AbSeek = (SeekBar) tankenView.findViewById(R.id.tankenAbSeek);
		SeekBar StSeek = (SeekBar) tankenView.findViewById(R.id.tankenStSeek);
		SeekBar LsSeek = (SeekBar) tankenView.findViewById(R.id.tankenLsSeek);
		final SeekBar[] seekBars = { AbSeek, StSeek, LsSeek };
		TextView AbWertTv = (TextView) tankenView.findViewById(R.id.tankenAbWertTv);
		TextView StWertTv = (TextView) tankenView.findViewById(R.id.tankenStWertTv);
		TextView LsWertTv = (TextView) tankenView.findViewById(R.id.tankenLsWertTv);
		final TextView[] seekTvs = { AbWertTv, StWertTv, LsWertTv };

		// The country-road bar is disabled, so any change to it is undone.
		if(sNr == 2) { // geändert wird Landstraßenwert
			seekBars[sNr].setProgress(werte[sNr]);
			return;
		}
		
		// wenn ein Wert von A, B oder C geändert wurde, dann wird der Wert von mind. einem der anderen beiden (welcher?) geändert
		
		diff = werte[sNr] - prog; // Wert der in anderen eingehen muss
		werte[sNr] = prog;
		seekTvs[sNr].setText("" + werte[sNr] + "%");
		zr -= sNr;
		
		for(int i = 0; i <= sNr; i++)
			vz += werte[i];
		
		for(int i = 0; i < sNr; i++)
			st += werte[i];
		
		// Wenn der Wert auf einen Betrag > 100% gestellt wurde dann "anpassen"
		if(vz > 100) {
			werte[sNr] = 100 - st;
			seekBars[sNr].setProgress(werte[sNr]);
			seekTvs[sNr].setText("" + werte[sNr] + "%");
		}
		
		if(zr > 0) {	
			int dir = 0;
			if(diff<0) dir = -1;
			if(diff>0) dir = 1;
			mw = diff/zr;
			
			// These two cases force a move of at least 1 when integer division gives mw = 0.
			if(vz == 100 && dir == -1 && mw == 0)
				mw = dir;
			
			if(vz == 0 && dir == 1 && mw == 0)
				mw = dir;
			
			// ausgleichen wenn nur 1%-Schritte
			if(sNr == 0 && Math.abs(diff) == 1) {
				
				if((diff == -1 && werte[barToChange] <= 0) || (diff == 1 && werte[barToChange] >= 100))
					barToChange = (barToChange == 1)? 2 : 1;
				
				if((diff == -1 && werte[barToChange] > 0) || (diff == 1 && werte[barToChange] < 100)) {
					werte[barToChange] += diff;
					seekBars[barToChange].setProgress(werte[barToChange]);
					seekTvs[barToChange].setText("" + werte[barToChange] + "%");
					barToChange = (barToChange == 1)? 2 : 1;
				}
					
				if(!nonAbMoved) {
					if(Math.abs(werte[1] - werte[2]) > 1) {
						if(werte[1] < werte[2]) {
							werte[1] += 1;
							seekBars[1].setProgress(werte[1]);
							seekTvs[1].setText("" + werte[1] + "%");
	
							werte[2] -= 1;
							seekBars[2].setProgress(werte[2]);
							seekTvs[2].setText("" + werte[2] + "%");
	
						} else if(werte[2] < werte[1]) {
							werte[2] += 1;
							seekBars[2].setProgress(werte[2]);
							seekTvs[2].setText("" + werte[2] + "%");
	
							werte[1] -= 1;
							seekBars[1].setProgress(werte[1]);
							seekTvs[1].setText("" + werte[1] + "%");
						}
					}
				}
			} else {
				// Larger changes spread diff/zr over the later bars, clamped to 0..100. Example:
				// 34/33/33 with bar 0 set to 44 gives diff -10, mw -5 and 44/28/28.
				for(int i = sNr+1; i < 3; i++) {
					if(werte[i] + mw <= 100 && werte[i] + mw >= 0)
						werte[i] = werte[i] + mw;
					else if(werte[i] + mw < 0)
						werte[i] = 0;
					else if(werte[i] + mw > 100)
						werte[i] = 100;
					seekBars[i].setProgress(werte[i]);
					seekTvs[i].setText("" + werte[i] + "%");
				}
			}
		}
		
		for(int i = 0; i < 3; i++)
			stop += werte[i];
		
		// Fixes the remainder of integer division. Example: bar 0 from 34 to 45 gives mw -5 and
		// 45/28/28, a sum of 101, so bar 0 takes the -1 and ends at 44. If that would leave
		// 0..100, the next bar takes it instead.
		if(stop != 100) {
			int diff0 = 100 - stop;

			if(werte[sNr] + diff0 > 100 || werte[sNr] + diff0 < 0)
				sNr += 1;
			
			werte[sNr] = werte[sNr] + diff0;
			seekBars[sNr].setProgress(werte[sNr]);
			seekTvs[sNr].setText("" + werte[sNr] + "%");
		}
	}
	
	
	/**
	 * Stores both input modes together, whichever one has changed.
	 */
	private void speichereEingabeMethoden() {

		SharedPreferences prefs = MyApp.getPrefs();
    	SharedPreferences.Editor ed = prefs.edit();
    	
    	ed.putString("entfernungEingabe", entfernungEingabe);
    	ed.putString("kostenEingabe", kostenEingabe);
    	ed.commit();
	}
	
	private void setVisibilityFromPrefs(Bundle savedState) {

		SharedPreferences prefs = MyApp.getPrefs();
		
		boolean hideFuelstation, hideRoadtype, hideNotes, hidePics;
	
    	// With saveHiddenState on, each dropdown gets the key under which it saves its own
    	// collapsed state.
    	if(prefs.getBoolean("saveHiddenState", true)) {
    		notizDropDown.setSaveStatusString("hideNotes");
    		tankstellenDropDown.setSaveStatusString("hideFuelstation");
    		roadtypeDropDown.setSaveStatusString("hideRoadtype");
    		thumbsDropDown.setSaveStatusString("hidePics");    		
    	}
    	
    	// Saved state wins over preferences; a missing key reads as false, so that dropdown stays
    	// open.
    	if(savedState != null) {
        	
    		hideFuelstation = savedState.getBoolean("hideFuelstation");
    		hideRoadtype = savedState.getBoolean("hideRoadtype");
    		hideNotes = savedState.getBoolean("hideNotes");
    		hidePics = savedState.getBoolean("hidePics");
    		
    	} else {
    		hideFuelstation = prefs.getBoolean("hideFuelstation", false);
    		hideRoadtype = prefs.getBoolean("hideRoadtype", false);
    		hideNotes = prefs.getBoolean("hideNotes", false);
    		hidePics = prefs.getBoolean("hidePics", false);
    	}
    	 
    	if(hideFuelstation) tankstellenDropDown.setDroppedDown(false);
    	if(hideRoadtype) roadtypeDropDown.setDroppedDown(false);
    	if(hideNotes) notizDropDown.setDroppedDown(false);
    	if(hidePics) thumbsDropDown.setDroppedDown(false);    		
	}
		
	/**
	 * Yes deletes the entry, runs the automatic backup and closes the form; No and cancel only
	 * close the dialog.
	 */
	private void confirmDelete() {
		//Builder erzeugen
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.betankung) + " " + getString(R.string.delete))
		.setMessage(getString(R.string.verl_dialog_delmsg))
		.setPositiveButton(getString(R.string.dialog_ja),
		   new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteEintrag();
		    	Datei.autoBackup();
				listener.finished();
				}
			})
			
		   .setNegativeButton(getString(R.string.dialog_nein),
		   new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) {
				}})
		
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				}
			})
		.show();
	}

	
	public void deleteEintrag() {
		
		// Car, fuel and date are read before the row is deleted, because the recalculations
		// afterwards need them.
		String[] visibleSpalten = new String[] { "car", "tacho", "sprit", "tsm" };
		Cursor VC = DBZugriff.getCursor("verlauf", false, visibleSpalten, "_id=" + VerlaufID, "", "");

		int car = 0, sprit = 0;
		long tsm = 0;
		
		if (VC.moveToFirst()) {
			car = VC.getInt(VC.getColumnIndex("car"));
			sprit = VC.getInt(VC.getColumnIndex("sprit"));
			tsm = VC.getLong(VC.getColumnIndex("tsm"));
		}
		
		VC.close();
		DBZugriff.deleteDS(getActivity(), "verlauf", "_id=" + VerlaufID);

		// The latest earlier refuelling of the car supplies the odometer for the next fuel stop;
		// without one, the next fuel stop is not updated.
		String selection = "kat=0 AND car=" + car + " AND tsm<" + tsm;
		String order = "tsm desc";

		Cursor c = DBZugriff.getCursor("verlauf", false, new String[] {"tacho", "tsm"}, selection, order, "1");
		if(c.moveToFirst())
			Verbrauch.setNextFuelStop(tsm, car, c.getDouble(c.getColumnIndex("tacho")));
		
		c.close();
			
		Verbrauch.setNextVollBetankung(tsm, car, sprit);
		
		// erste Betankung des Fahrzeugs neu setzen
	    Cursor vc = DBZugriff.getCursor("cars", false, new String[] {"tacho_anfang", "vollgetankt"}, "_id=" + car, "", "");
		if(vc.moveToFirst()) {
			Verbrauch.setFirstBetankung(car, vc.getInt(vc.getColumnIndex("vollgetankt")), vc.getDouble(vc.getColumnIndex("tacho_anfang")), sprit);
		}
		vc.close();

		// Photos tied to the deleted entry are deleted as well.
		new FotoTbl().deleteAllWithId((int) VerlaufID);
	}
	
	
	private void testDistReminder(int car, double tacho) {

		// Selects open distance alarms of the car whose scheduled distance is at most the new
		// odometer, in order of that distance; each one is shown as a notification.
		String sql = "select _id from alarms" +
			" where type='distance'" +
			" and done=0" +
			" and car=" + car + 
			" and distance_sched<=" + tacho + 
			" order by distance_sched";
		
		
		Cursor cc = DBZugriff.getCursorRaw(sql);

		while(cc.moveToNext()) {
			AlarmReceiverSetNotification.displayNotification(getActivity(), cc.getLong(0));
		}

		cc.close();
	}
	
	
	private double convertToBaseCurrency(Editable ed) {
		double a = 0;
	
		// Text that cannot be parsed counts as 0, so a half-typed number does not crash. Example:
		// 20 at rate 1.1 gives 22.
		try {
			a = Werte.StringToDouble(ed.toString());
		} catch (Exception e) {
			// do not crash if starting to change
    		a = 0;
		}
		return a * convRate;
	}
	
	
	private void setConvText(TableRow row, TextView tv, double amount, int type) {		
		// type 0 uses the total format and type 1 the unit-price format. The row is shown for a
		// positive amount but never hidden here.
		tv.setText("= " + ((type==0) ? myDf.statDfKostenTank : myDf.statDfSpritpreis).format(amount) + " " + baseCurrency);	
		if(amount > 0) {
			row.setVisibility(View.VISIBLE);
		}
	}
	
	private void setConvWidgetsStatus() {
		// The fields the user types in a mode get a currency-picker button, and the derived field
		// gets a plain label: "gesamt" for the total, "vol" for the unit price, "gesamt_vol" for
		// both.
		if (kostenEingabe.equals("gesamt")) {
			pickCurrencyGesBtn.setVisibility(View.VISIBLE);
			kostenGesTv.setVisibility(View.GONE);
			pickCurrencyVolBtn.setVisibility(View.GONE);
			kostenVolTv.setVisibility(View.VISIBLE);
		} else if (kostenEingabe.equals("vol")) {
			pickCurrencyGesBtn.setVisibility(View.GONE);
			kostenGesTv.setVisibility(View.VISIBLE);
			pickCurrencyVolBtn.setVisibility(View.VISIBLE);
			kostenVolTv.setVisibility(View.GONE);
		} else if (kostenEingabe.equals("gesamt_vol")) {
			pickCurrencyGesBtn.setVisibility(View.VISIBLE);
			kostenGesTv.setVisibility(View.GONE);
			pickCurrencyVolBtn.setVisibility(View.VISIBLE);
			kostenVolTv.setVisibility(View.GONE);
		}
	}

	
	/**
	 * st is the distance unit, sv the volume unit; the volume label is replaced later for electric
	 * fuels.
	 */
	private void setUnits(String st, String sv) {
		tachoBtn.setText(getString(R.string.tanken_tacho) + " [" + st + "]:");
		streckeBtn.setText(getString(R.string.tanken_strecke) + " [" + st + "]:");
		volTv.setText(getString(R.string.tanken_menge) + " [" + sv + "]:");
		tachoBezTv.setText(getString(R.string.tanken_tacho) + " [" + st + "]:");
		streckeBezTv.setText(getString(R.string.tanken_strecke) + " [" + st + "]:");
	}
	
	private void setConvUnits() {
		pickCurrencyGesBtn.setText(getString(R.string.tanken_gespreis) + " [" + selectedCurrency + "]:");
		pickCurrencyVolBtn.setText(getString(R.string.tanken_spritpreis) + " [" + selectedCurrency + "]:");
		kostenGesTv.setText(getString(R.string.tanken_gespreis) + " [" + selectedCurrency + "]:");

		String s;
		if (Helper.sprit_eh[spritIds[spritSpinner.getSelectedItemPosition()]].equals(Helper.EH_STROM))
			s = MyApp.volBezStrom;
		else
			s = volEhGlobal;

    	// The unit-price label shows currency per unit, for example "[EUR/l]", with
    	// MyApp.volBezStrom as the unit for electric fuels.
    	kostenVolTv.setText(getString(R.string.tanken_spritpreis) + " [" + selectedCurrency + "/" + s + "]:");
	}
	
	// Autos
	private ArrayAdapter<String> getCarAdapter() {
		
		Cursor c;
		
		// New entries list only cars with spritsub = 0, and all cars if none match; existing
		// entries always list all cars.
		if(VerlaufID == 0) {
			c = new DBZugriff(getActivity()).getCursor("cars", new String[] { "_id", "carname" }, "spritsub = 0", "");
			
			if (c.getCount() == 0) { // if all cars have sprit sub
				c.close();
				c = new DBZugriff(getActivity()).getCursor("cars", new String[] { "_id", "carname" }, "", "");
			}
		} else
			c = new DBZugriff(getActivity()).getCursor("cars", new String[] { "_id", "carname" }, "", "");
		
		carIds = new int[c.getCount()];
		
		String[] spinnerArray = new String[c.getCount()];
		
		int i = 0;
		
		while(c.moveToNext()) {
			carIds[i] = c.getInt(0);		
			spinnerArray[i] = c.getString(1);
			i++;
		}
		
		c.close();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.eh_spinner, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	/**
	 * An id not in carIds selects position 0.
	 */
	private void setSelectedCar(int carId) {
		int pos = 0;
		for(int i = 0; i < carIds.length; i++) {
			if(carIds[i] == carId) {
				pos = i;
				break;
			}
		}
		carSpinner.setSelection(pos);
	}
	
	/**
	 * The car's "sprit" value indexes Helper.car_sprit_auswahl, giving the fuel ids, which in turn
	 * index the label array. A missing car row uses index 0.
	 */
	private ArrayAdapter<String> getSpritAdapter() {

		int sub = 0;
		Cursor c = DBZugriff.getCursor("cars", false, new String[] { "sprit" }, "_id=" + carIds[carSpinner.getSelectedItemPosition()], "", "");

		if(c.moveToFirst())
			sub = c.getInt(0);
		c.close();
		
		spritIds = Helper.car_sprit_auswahl[sub];

		String[] spinnerArray = new String[spritIds.length];
			
		for(int i = 0; i < spritIds.length; i++)
			spinnerArray[i] = getResources().getStringArray(R.array.spritart_anzeige)[spritIds[i]];

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.eh_spinner, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	/**
	 * Same labels, in the same order, as the cost-mode context menu.
	 */
	private ArrayAdapter<String> getEingabeAdapter() {
		
		String[] spinnerArray = getResources().getStringArray(R.array.prefs_tanken_kosten_eingabe_anzeige);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.tank_eingabe_spinner, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
	
	// Show the currency conversion block during input of prices
	private boolean loadConvPref() {
		return MyApp.getPrefs().getBoolean("conv_showDuringInput", true);
	}
	
	/**
	 * index follows the context-menu ids: the volume field gets focus for "gesamt" and "vol", the
	 * total field for "gesamt_vol".
	 */
	private void handleSpritEingabeChanged(int index) {
		
		setConvWidgetsStatus();
		setKostenEingabeMethode();

		if(index < 2)
			tankenView.findViewById(R.id.TankenEdtVol).requestFocus();
		else
			tankenView.findViewById(R.id.TankenEdtKosten).requestFocus();
	
		berechneSpritDaten();
		// The modes are kept in preferences when saveKostenEingabe is on.
		if (prefs.getBoolean("saveKostenEingabe", true))
			speichereEingabeMethoden();
	}
	
	/**
	 * Each share is read from the car-specific key if present, else from the global key, else from
	 * the default 34/33/33, so the three can come from different sources.
	 */
	private void loadAnteilePrefs() {
		int carId;
		
		SharedPreferences prefs = MyApp.getPrefs();
		
		int carPos = carSpinner.getSelectedItemPosition();
		
		if(carPos > -1 && carPos < carIds.length) {
			carId = carIds[carPos];

			if(prefs.contains(carId + "_anteilAbDef"))
				werte[0] = prefs.getInt(carId + "_anteilAbDef", 34);
			else
				werte[0] = this.prefs.getInt("anteilAbDef", 34);

			if(prefs.contains(carId + "_anteilStDef"))
				werte[1] = prefs.getInt(carId + "_anteilStDef", 33);
			else
				werte[1] = this.prefs.getInt("anteilStDef", 33);

			if(prefs.contains(carId + "_anteilLsDef"))
				werte[2] = prefs.getInt(carId + "_anteilLsDef", 33);
			else
				werte[2] = this.prefs.getInt("anteilLsDef", 33);
							
		} else {
			
			werte[0] = this.prefs.getInt("anteilAbDef", 34);
			werte[1] = this.prefs.getInt("anteilStDef", 33);
			werte[2] = this.prefs.getInt("anteilLsDef", 33);
		}		
	}
	
	/**
	 * Writes werte to the bars and labels; the listeners see fromUser false, so controlSeekbars
	 * does not run.
	 */
	private void setAnteile() {
		for (int i = 0; i < 3; i++) {
    		seekBars[i].setProgress(werte[i]);
			werteTv[i].setText(werte[i] + "%");
    	}
	}
}
