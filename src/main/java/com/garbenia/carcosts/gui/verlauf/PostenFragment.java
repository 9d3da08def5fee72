/*
 * Edits one history entry (a payment, a repair or a note). It fills a form from a stored record or
 * from defaults, lets the user choose date, category, currency, car and photos through separate
 * activities, and writes the result back to the verlauf table. newInstance sets static fields
 * (entry id, type, category, car) that setupUI, onResume and saveDatensatz read later, so it has
 * to run before the fragment is shown, and every instance shares those values. Picker results come
 * back through onActivityResult; when the fragment is nested, the parent fragment starts those
 * activities. Saving, deleting, cancelling or pressing back hands control to the OnFinishListener.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Converter;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.ImageHelper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.ThumbView;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.XMLParser;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.common.DateTimePicker;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.gui.verlauf.VerlaufContainerFragment.itemType;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class PostenFragment extends Fragment{

	/**
	 * Selected category id from the posten table: -2 marks a note and 0 means none chosen yet. It
	 * is static, so newInstance resets it before each use.
	 */
	static int kat=0;
	/**
	 * Id of the record being edited; 0 means a new entry, and in that case the delete menu item is
	 * removed.
	 */
	static long VerlaufID;

	/**
	 * Car id the spinner should select. In a note's spinner, 0 matches the extra "all cars" row
	 * that getCarAdapter puts at index 0.
	 */
	static int selCarId=0;
	/**
	 * Holds the entry's date and time. onSaveInstanceState keeps it as milliseconds, and
	 * saveDatensatz stores it as tsm.
	 */
	private final Calendar cal = Calendar.getInstance();
	private Date datum=cal.getTime();
	private Button PickDateBtn=null;
	private Button pickPostenBtn=null;
	private Spinner carSpinner = null;
	private String ts=Datum.getTimestamp(datum);
	static private itemType type;  // posten/posten_reparatur/notiz

	OnFinishListener listener;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. They only
	 * need to differ from each other.
	 */
	private static final int DATEPICKER_ID=0;
	private static final int POSTENPICKER_ID=11;
	private static final int CURRENCYPICKER_ID=2;
	private static final int PHOTO_VIEW=3;
	private ThumbView thumbView;
	
	private EditText KostenEdt;
	/**
	 * True when the category's master_kat is 4. It is passed to the category picker along with the
	 * current kat.
	 */
	private static boolean reparatur;
	/**
	 * Read from the preference conv_showDuringInput. It gates the live conversion line under the
	 * amount.
	 */
	private boolean showConv = false;
	private String baseCurrency = "EUR";
	private String selectedCurrency = "EUR";
	/**
	 * Factor from the selected currency to the base currency, 1 while they match. Example: 20
	 * entered at rate 0.9 is stored as 18 in the base currency.
	 */
	private double convRate=1;
	/**
	 * Foreign-currency text kept with the record and shown in parentheses when an existing entry
	 * is loaded.
	 */
	private String origCurrencyAmount=null;
	private MyDecimalFormat myDf;
	private Button pickCurrencyBtn;
	private TableRow convRow;
	private TextView convTv;
	private TextView betragTv;
	private View mView=null;
	/**
	 * Record loaded in setupUI, with id 0 for new entries. Its kat and car are the fallbacks in
	 * onResume and getSelectedCarIndex.
	 */
	private static VerlaufTbl vDs;
	/**
	 * Runs parallel to the spinner rows: row i stands for car id carIds[i]. saveDatensatz and the
	 * selection listener both rely on this mapping.
	 */
	int[] carIds=null;
	
	public interface OnFinishListener{
		void finished();
	}

	/**
	 * Reads the entry id and type from args and primes the static state. Editing an existing note
	 * leaves selCarId at 0, so getSelectedCarIndex takes the car from the record; every other case
	 * starts from MyApp.selectedCarId.
	 */
	public static PostenFragment newInstance(Bundle args) {
		kat=0;
		selCarId=0;
		// The id is read with getInt, so it is widened to long here; a long stored under "id"
		// would not be found and would give 0.
		VerlaufID = args.getInt("id",0);
		type = (itemType) args.getSerializable("type");
		if(type==itemType.notiz && VerlaufID!=0) {
			// do nothing
		}else {
			selCarId=MyApp.selectedCarId;
		}
		if (type == itemType.posten_reparatur) {
			reparatur=true;
		} else if(type == itemType.notiz){
			reparatur=false;
			kat = -2;
		}

		return new PostenFragment();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Callback registrieren
		OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				listener.finished();
			}
		};
		requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The listener is the parent fragment when nested, otherwise the activity. Whichever it is
		// must implement OnFinishListener, or the cast throws ClassCastException.
		if(getParentFragment()!=null) {
			listener = (OnFinishListener) getParentFragment();
		}else {
			listener = (OnFinishListener) getActivity();
 		}
		mView = inflater.inflate(R.layout.posten_fragment,container,false);
		setHasOptionsMenu(true);
		setupUI(savedInstanceState);
		return mView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the same keys that setupUI reads back, so category, time and currency choice
		// survive recreation.
		super.onSaveInstanceState(outState);
		outState.putInt("selKat", kat);
		outState.putLong("tsm",cal.getTimeInMillis());
		outState.putString("baseCurrency", baseCurrency);
		outState.putString("selectedCurrency", selectedCurrency);
		outState.putDouble("convRate", convRate);
	}


	@Override 
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		// When MyApp.verlaufEditFrag is off, the fragment closes itself instead of building a
		// menu.
		if(!MyApp.verlaufEditFrag) {
			listener.finished();
			return;
		}
		if(MyApp.visibleFragment==0) {
			int msDelay = 0;
			if(getParentFragment()!=null) {
				msDelay = 200;
			}
			// The menu is inflated in a posted runnable, with a 200 ms delay when nested and none
			// otherwise. MyApp.visibleFragment is checked again when it runs, since it can change
			// in the meantime. Clearing first keeps items from being added twice.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(MyApp.visibleFragment==0) {
						if(menu.size()>0) 
							menu.clear();
						inflater.inflate(R.menu.verlauf_edit, menu);
						menu.removeItem(R.id.menu_verlauf_edit_help);
						if(VerlaufID==0)
							menu.removeItem(R.id.menu_verlauf_edit_delete);
					}
				}
			}, msDelay);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_verlauf_edit_save:
				// Saving needs a positive category unless the entry is a note; otherwise an error
				// dialog is shown and the fragment stays open.
				if (kat>0 || type == itemType.notiz) {
					saveDatensatz(VerlaufID);
					Datei.autoBackup();
					listener.finished();
				} else {
					showErrorDialog(getString(R.string.zahlung_msg_kat));
				}
				return true;

			case R.id.menu_verlauf_edit_delete:
				confirmDelete();
				return true;

			case R.id.menu_verlauf_edit_cancel:
				// Cancel calls FotoTbl.deleteAllTmp before leaving, whereas saving a new entry
				// links those rows to its id through setIdToTmp.
				new FotoTbl().deleteAllTmp();
				listener.finished();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	
	private void setupUI(Bundle savedInstanceState) {
		
		if(type==itemType.notiz) {
			TableRow whHinweisRow = mView.findViewById(R.id.PostenEdtWhHinweisRow);
			whHinweisRow.setVisibility(View.GONE);
		}
		// The record is loaded even for id 0, so vDs.kat and vDs.car exist as fallbacks for new
		// entries too.
		vDs=new VerlaufTbl();
		vDs.load(VerlaufID);

		thumbView = mView.findViewById(R.id.postenEdtThumbView);

		showConv = loadConvPref();
		myDf = new MyDecimalFormat();
		myDf.getInputPrefFormats();

		MyApp.getPrefs();
		// Restored state keeps the user's currency choice. A fresh start uses the app currency and
		// starts XMLParser unless MyApp.rateDownloadRunning is already set.
		if(savedInstanceState!=null){
			baseCurrency = savedInstanceState.getString("baseCurrency", "EUR");
			selectedCurrency = savedInstanceState.getString("selectedCurrency", "EUR");
			convRate = savedInstanceState.getDouble("convRate", 1);
		}else{
			baseCurrency = MyApp.waehrung;     
			selectedCurrency = MyApp.waehrung;
			if(savedInstanceState==null && !MyApp.rateDownloadRunning) {
				new XMLParser(getActivity()).execute();
			}
		}
		
		EditText tachoEdt=mView.findViewById(R.id.PostenEdtTacho);
		EditText notizEdt=mView.findViewById(R.id.PostenEdtNotiz);
		EditText titelEdt=mView.findViewById(R.id.notizEdtTitel);
		KostenEdt=mView.findViewById(R.id.PostenEdtKosten);

		carSpinner=mView.findViewById(R.id.PostenEdtCarSp);
		PickDateBtn=mView.findViewById(R.id.PostenEdtDateBtn);
		pickPostenBtn=mView.findViewById(R.id.PostenEdtKatBtn);
		pickCurrencyBtn=mView.findViewById(R.id.postenEdtPickCurrencyBtn);
		convRow = mView.findViewById(R.id.postenEdtConvertRow);
		convTv = mView.findViewById(R.id.postenEdtConvTv);
		betragTv = mView.findViewById(R.id.PostenEdtBetragTv);

		// The currency button takes the place of the plain amount label; both show the currency
		// code in brackets.
		setConvUnits();
		setConvWidgetsStatus();
		ClearEdt.add(mView,R.id.PostenEdtTacho);
		ClearEdt.add(mView,R.id.PostenEdtKosten);
		notizEdt.setWidth(1);

		betragTv.setText(getString(R.string.zahlung_betrag) + " [" + MyApp.waehrung + "]:");
		TextView tachoTv = mView.findViewById(R.id.PostenEdtTachoTv);
		tachoTv.setText(getString(R.string.tanken_tacho)+" ["+MyApp.entfEh+"]:");
		
		DBZugriff dbZugriff = new DBZugriff(getActivity());
		
		if(VerlaufID>0){  // existierenden Datensatz bearbeiten

			origCurrencyAmount = vDs.origCurrencyAmount;
			// A stored foreign amount is shown in parentheses, and the conversion row is made
			// visible for it.
			if(origCurrencyAmount!=null && !origCurrencyAmount.equals("")){
				convTv.setText("("+origCurrencyAmount+")");
				convRow.setVisibility(View.VISIBLE);
			}
			// A nonzero kat is kept, as with notes, where newInstance set -2. Otherwise the saved
			// state wins over the record's category.
			if(kat==0)
				if(savedInstanceState!=null)
					kat = savedInstanceState.getInt("selKat");
				else  
					kat=vDs.kat;
			// The category's master_kat decides the type: 4 gives repair, -2 gives note, anything
			// else gives payment. So the type can differ from what the caller passed.
			Cursor postenCursor = dbZugriff.getCursor("posten", new String[]{"name","master_kat"}, "_id="+kat,"");
			if(postenCursor.moveToFirst()){
				pickPostenBtn.setText(postenCursor.getString(0));
				int master_kat = postenCursor.getInt(postenCursor.getColumnIndex("master_kat"));
				if(master_kat==4){  // itemType.posten_reparatur
					reparatur=true;
					type = itemType.posten_reparatur;
				}else if(master_kat==-2){
					reparatur=false;
					type = itemType.notiz;
				}else {
					reparatur=false;
					type = itemType.posten;
				}
			}
			postenCursor.close();
			tachoEdt.setText(""+vDs.tacho);
			notizEdt.setText(""+vDs.notiz);
			titelEdt.setText(""+vDs.notiz_titel);
			// Incomes are stored negative (see saveDatensatz), so the sign is dropped for display:
			// -50 shows as 50. Commas are replaced so the field uses a dot separator.
			double kosten = vDs.kosten;
			if(kosten<0)
				kosten = kosten * -1;
			KostenEdt.setText(""+myDf.statDfKostenTank.format(kosten).replace(',','.'));
			
			// A restored time takes priority over the record's stored time.
			if(savedInstanceState!=null)
				cal.setTimeInMillis(savedInstanceState.getLong("tsm"));
			else
				cal.setTimeInMillis(vDs.tsm);
	    	datum=cal.getTime();
	    	ts=Datum.getTimestamp(datum);
	        PickDateBtn.setText(ts);
		
		}else{  // neuen Datensatz eintragen
			if(savedInstanceState!=null)
				kat = savedInstanceState.getInt("selKat"); 
			if(savedInstanceState!=null)
				cal.setTimeInMillis(savedInstanceState.getLong("tsm"));
			PickDateBtn.setText(Datum.getTimestamp(cal.getTime()));
			String koWhere;
			// For a new payment, the first non-repair category by name becomes the default; for a
			// repair, the first category with master_kat 4. A kat restored from saved state is
			// kept.
			if(type==itemType.posten)
		    	koWhere = "master_kat!=4";
		    else  // itemType.posten_reparatur
		    	koWhere = "master_kat=4";

			// Notes use category -2 and skip the category query.
			if(type == itemType.notiz) {
				kat = -2;
			}else {
				Cursor pCursor = dbZugriff.getCursor("posten", new String[]{"_id","name"}, koWhere, "name");
				if(pCursor.moveToFirst()){
					if(kat==0)
						kat=pCursor.getInt(0);
					pickPostenBtn.setText(pCursor.getString(1));
				}
				pCursor.close();
			}
		}

		setVisibility();

		// The adapter rebuilds carIds, and getSelectedCarIndex uses that array, so the adapter has
		// to be set first.
		carSpinner.setAdapter(getCarAdapter());
		carSpinner.setSelection(getSelectedCarIndex());
		carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Maps the spinner position back to a car id through the parallel carIds array.
				selCarId=carIds[pos];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Thumbnails are tied to the entry id, which is 0 for a new entry.
		thumbView.setEntryId((int)VerlaufID);
		thumbView.setShowButton(true);
		thumbView.setSize(0,0);
		thumbView.setShowTitles(false);
		thumbView.redraw();

		setActionbarTitle();


		// The picker opens on the current date and time. When nested, the parent fragment starts
		// it, so the result arrives at the parent's onActivityResult.
		PickDateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyApp.sync=false;
				Intent dateTimePicker = new Intent(getActivity().getApplicationContext(),DateTimePicker.class);
				dateTimePicker.putExtra("tag", cal.get(Calendar.DAY_OF_MONTH));
				dateTimePicker.putExtra("monat", cal.get(Calendar.MONTH));
				dateTimePicker.putExtra("jahr", cal.get(Calendar.YEAR));
				dateTimePicker.putExtra("stunde", cal.get(Calendar.HOUR_OF_DAY));
				dateTimePicker.putExtra("minute", cal.get(Calendar.MINUTE));
				if(getParentFragment()!=null) {
					getParentFragment().startActivityForResult(dateTimePicker, DATEPICKER_ID);
				}else {
					PostenFragment.this.startActivityForResult(dateTimePicker, DATEPICKER_ID);
				}
			}
		});

		pickPostenBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyApp.sync=false;
				Intent postenPicker = new Intent(getActivity(),SelectPosten.class);
				postenPicker.putExtra("postenID", kat); // Extra von Parent
				postenPicker.putExtra("reparatur", reparatur);  // Extra von Parent
				if(getParentFragment()!=null) {
					getParentFragment().startActivityForResult(postenPicker, POSTENPICKER_ID);
				}else {
					PostenFragment.this.startActivityForResult(postenPicker, POSTENPICKER_ID);
				}
			}
		});

		// Recomputes the converted amount on every edit, but only when a foreign currency is
		// selected and the preference allows it.
		KostenEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(!selectedCurrency.equals(baseCurrency) && showConv){
					setConvText(convertToBaseCurrency(s));
				}
			}
		});
		
		pickCurrencyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyApp.sync=false;
				Intent currencyPicker = new Intent(getActivity(),PickCurrency.class);
				currencyPicker.putExtra("selectedCurrency", selectedCurrency); // Extra von Parent
				if(getParentFragment()!=null) {
					getParentFragment().startActivityForResult(currencyPicker, CURRENCYPICKER_ID);
				}else {
					PostenFragment.this.startActivityForResult(currencyPicker, CURRENCYPICKER_ID);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// When nested and the record has been deleted meanwhile, the editor closes itself.
		if(getParentFragment()!=null && VerlaufID>0 && !vDs.idExists(VerlaufID)){
			listener.finished();
		}
		// The receiver for thumbs_completed is registered here and unregistered in onPause, so the
		// two must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("thumbs_completed");
		
		// From TIRAMISU on, a receiver registered at runtime must declare whether it is exported;
		// before it ContextCompat limits delivery to this app. Not exported keeps this broadcast inside the app.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}

		// The category is checked again on each resume, since it may have been deleted while the
		// fragment was paused. If it is gone, the record's category is used if it still exists;
		// otherwise the first category by name of any kind. Type and button text are then
		// refreshed.
		if(type != itemType.notiz) {
			if (kat > 0 && !katExists(kat)) {
				if (katExists(vDs.kat))
					kat = vDs.kat;
				else
					kat = 0;
			}
			if (kat == 0) {
				Cursor cursor = DBZugriff.getCursor("posten", false, new String[]{"_id"}, "", "name", "1");
				if (cursor.moveToFirst())
					kat = cursor.getInt(0);
				cursor.close();
			}

			Cursor postenCursor = DBZugriff.getCursor("posten", false, new String[]{"name", "master_kat"}, "_id=" + kat, "", "");
			if (postenCursor.moveToFirst()) {
				pickPostenBtn.setText(postenCursor.getString(0));
				int master_kat = postenCursor.getInt(postenCursor.getColumnIndex("master_kat"));
				if (master_kat == 4) {
					reparatur = true;
					type = itemType.posten_reparatur;
				} else if (master_kat == -2) {
					reparatur = false;
					type = itemType.notiz;
				} else {
					reparatur = false;
					type = itemType.posten;
				}
			}
			postenCursor.close();
		}
		setVisibility();
		// When nested, the car spinner is rebuilt so cars changed while paused are picked up.
		if(getParentFragment()!=null){
			carSpinner.setAdapter(getCarAdapter());
			carSpinner.setSelection(getSelectedCarIndex());
		}
	}

	
	@Override 
	public void onPause() {
		// Matches the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		requireActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context contxt, Intent intent) {
				// Handles thumbs_completed only when getSafDirAsString returns "0" or SAF
				// permission is held. With thumbnail ids and file names, each thumbnail gets
				// handlers; without them, the view with id 999 gets a tap that opens FotoView.
				if((Datei.getSafDirAsString()).equals("0") || Datei.safHasPermission()) {  //muss wegen SAF sein
					int[] ids = intent.getIntArrayExtra("ids");
					final String[] filenames = intent.getStringArrayExtra("filenames");
					if (ids != null && filenames != null && filenames.length > 0) {
						setThumbListeners(ids, filenames);
					} else {
						ImageView newPhotoIv = mView.findViewById(999);
						if (newPhotoIv != null) {
							newPhotoIv.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									openFotoView();
								}
							});
						}
					}
				}
			}
	};

	/**
	 * Pairs ids[i] with filePath[i] up to the shorter length, so extra entries are ignored. A tap
	 * opens the file in the gallery and a long press opens FotoView. The copy index gives each
	 * listener its own position.
	 */
	private void setThumbListeners(int[] ids, final String[] filePath){
		int count = Math.min(ids.length, filePath.length);
		for(int i=0;i<count;i++){

			ImageView thumbIV = mView.findViewById(ids[i]);
			if(thumbIV!=null){
				final int index=i;
				View.OnClickListener onClickListener=new View.OnClickListener(){
					public void onClick(View v){
						ImageHelper.openFotoInGalerie(getActivity(),filePath[index]);

					}
				};
				thumbIV.setOnClickListener(onClickListener);
				View.OnLongClickListener onLongClickListener = new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						openFotoView();
						return true;
					}
				};
				thumbIV.setOnLongClickListener(onLongClickListener);
			}
	 	}
	}
		
	/**
	 * Opens the photo editor for this entry id. On return, the PHOTO_VIEW case redraws the
	 * thumbnails.
	 */
	private void openFotoView(){
		MyApp.sync=false;
		Intent fotoView = new Intent(getActivity(),FotoView.class);
		fotoView.putExtra("entryId",(int)VerlaufID);
		if(getParentFragment()!=null) {
			getParentFragment().startActivityForResult(fotoView, PHOTO_VIEW);
		}else {
			PostenFragment.this.startActivityForResult(fotoView, PHOTO_VIEW);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case DATEPICKER_ID:
			if(resultCode==Activity.RESULT_OK){
				// The defaults of 1 apply only to missing extras. The month is 0-based, as the
				// picker was given Calendar.MONTH, and seconds are reset to 0.
				int tag = data.getIntExtra("tag", 1);
		        int monat = data.getIntExtra("monat", 1);
		        int jahr = data.getIntExtra("jahr", 1);
		        int stunde = data.getIntExtra("stunde", 1);
		        int minute = data.getIntExtra("minute", 1);
		        cal.set(jahr, monat, tag, stunde, minute, 0);
		    	datum=cal.getTime();
		    	ts=Datum.getTimestamp(datum);
		        PickDateBtn.setText(ts);
			}
			break;
		case POSTENPICKER_ID:
			if(resultCode==Activity.RESULT_OK){
				// Takes the picked category. postenTyp 0 hides the odometer row. When returning,
				// onResume recomputes type from the new kat and applies setVisibility again.
				kat = data.getIntExtra("postenID", 0); 
				pickPostenBtn.setText(data.getStringExtra("postenName"));
				TableRow tachoRow = mView.findViewById(R.id.PostenEdtTachoRow);
				if(data.getIntExtra("postenTyp",0)==0)
					tachoRow.setVisibility(View.GONE);
				else
					tachoRow.setVisibility(View.VISIBLE);
				
			}
			break;
		case CURRENCYPICKER_ID:
			if(resultCode==Activity.RESULT_OK){
				// Only the first three characters of the returned text are used as the currency
				// code, and the rate is looked up for that code against the base currency.
				selectedCurrency=data.getStringExtra("currency").substring(0,3);
				setConvUnits();
				Converter converter = new Converter(getActivity());
				convRate = converter.getConvRate(selectedCurrency,baseCurrency);
				if(!selectedCurrency.equals(baseCurrency) && showConv){
					setConvText(convertToBaseCurrency(KostenEdt.getEditableText()));
				}else{
					convRow.setVisibility(View.GONE);
				}
				
			}else if(resultCode==99){  // use base currency
				selectedCurrency = baseCurrency;
				origCurrencyAmount = null;
				convRow.setVisibility(View.GONE);
				setConvUnits();
			}

			break;
		case PHOTO_VIEW:
			thumbView.setShowButton(true);
			thumbView.setSize(0,0);
			thumbView.setShowTitles(false);
			thumbView.redraw();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a fresh VerlaufTbl from the form and saves it under id. isNew is taken from the id as
	 * passed, so a record deleted meanwhile is saved as new but its temporary photos are not
	 * relinked.
	 */
	public long saveDatensatz(long id) {
		long retval = 0;
		EditText tachoEdt=mView.findViewById(R.id.PostenEdtTacho);
		EditText notizEdt=mView.findViewById(R.id.PostenEdtNotiz);
		EditText KostenEdt=mView.findViewById(R.id.PostenEdtKosten);
		EditText titelEdt = mView.findViewById(R.id.notizEdtTitel);

		boolean isNew = (id>0) ? false : true;
		if(type==itemType.notiz)
	    	kat = -2;

		if(id>0){  // geladener Datensatz??
        	Cursor cursor = DBZugriff.getCursor("verlauf", false, new String[]{"_id"}, "_id="+id, "", "");
        	if(cursor.getCount()==0)  // wurde "mein" Datensatz zwischenzeitlich gelöscht
	        	id=0;  // dann als neuen Datensatz speichern
        	cursor.close();
          }
		int master_kat=0;
		// The category's master_kat decides the sign of the stored amount below.
		Cursor kCursor = DBZugriff.getCursor("posten", false, new String[]{"master_kat"}, "_id="+kat, "", "");
		if(kCursor.moveToFirst())
			master_kat=kCursor.getInt(0);
		kCursor.close();
		VerlaufTbl entryToSave = new VerlaufTbl();
		entryToSave.tsm = cal.getTimeInMillis();
		entryToSave.ts = Datum.getIntTimestampFromMs(entryToSave.tsm);
		entryToSave.kat=kat;
		// For an ArrayAdapter the selected item id equals the position, so it indexes carIds
		// directly.
		entryToSave.car=carIds[(int)carSpinner.getSelectedItemId()];
		// Fuel, sub-fuel and driver are fixed at 1, and distance, volume and partial fill at 0,
		// for these entries.
		entryToSave.sprit=1;
		entryToSave.spritSub=1;
		entryToSave.fahrer=1;
		entryToSave.notiz=notizEdt.getText().toString();
		entryToSave.tacho=Werte.StringToDouble(tachoEdt.getText().toString());
		entryToSave.entfernung=0;
		entryToSave.vol=0;
		entryToSave.kosten=Werte.StringToDouble(KostenEdt.getText().toString());
		// Income categories (master_kat 8) are stored negative: 50 entered becomes -50.
		if(master_kat==8)   // itemType.incomes
			entryToSave.kosten=entryToSave.kosten * -1.0;
		entryToSave.teilBetankung=0;
		if(kat==-2)
			entryToSave.notiz_titel=titelEdt.getText().toString();
		entryToSave.origCurrencyAmount = origCurrencyAmount;
        // With a foreign currency, the entered amount and code are kept as text and the amount is
        // converted. Example: 20 at rate 0.9 stores 18 together with the text for 20 in the
        // selected code. The income sign is applied first, so both are negative for incomes.
        if(!baseCurrency.equals(selectedCurrency)){
	        entryToSave.origCurrencyAmount = myDf.statDfKostenTank.format(entryToSave.kosten) + " " + selectedCurrency;
	        entryToSave.kosten = entryToSave.kosten * convRate;
        }
		// saveDS returns the record's id, which is used to link temporary photos to a new entry.
		retval = entryToSave.saveDS(getActivity(), id);
	       
		if(isNew){
			new FotoTbl().setIdToTmp((int)retval);
		}
		return retval;

	}

	
	/**
	 * Both the OK button and cancelling only close the dialog.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(R.string.Error));
		dialog.setMessage(msg);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		});
		dialog.show();
	}
	
	private void confirmDelete(){
		 AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		 dialog.setTitle(getString(R.string.eintrag)+" "+getString(R.string.delete));
		 dialog.setMessage(getString(R.string.verl_dialog_delmsg));
		 dialog.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	deleteEintrag();
		            }
		        });
		        dialog.setNegativeButton(getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	// Do nothing.
		            }
		        });
		        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {}
				});
		 dialog.show();
	}
	
	/**
	 * Removes the row and its photos, runs the auto backup and closes the editor. It is reached
	 * only through the confirmation dialog.
	 */
	public void deleteEintrag(){	
		DBZugriff.deleteDS(getActivity(),"verlauf", "_id="+VerlaufID);
		FotoTbl fotoTbl = new FotoTbl();
		fotoTbl.deleteAllWithId((int)VerlaufID);
		Datei.autoBackup();			
		listener.finished();
	}

	
	private double convertToBaseCurrency(Editable text){
		double convertedNum=0;
		double amount=0;
		try{
			// Unparseable text is caught and counts as 0. Example: "12.5" at rate 2 gives 25.
			amount = Werte.StringToDouble(text.toString());
		}catch(Exception e){}
		convertedNum = amount * convRate;
		return convertedNum;
	}

	private void setConvText(double currency){
		DecimalFormat df=myDf.statDfKostenTank;
		convTv.setText("= "+df.format(currency)+" "+baseCurrency);
		// The row is shown for positive results but never hidden here, so a zero amount leaves it
		// as it was.
		if(currency > 0)
			convRow.setVisibility(View.VISIBLE);
	}
	
	private void setConvUnits(){
		pickCurrencyBtn.setText(getString(R.string.zahlung_betrag)+" ["+selectedCurrency+"]:");
	}

	private void setConvWidgetsStatus(){
			// Runs unconditionally: the currency button is shown and the plain label hidden,
			// whatever the preference says.
			pickCurrencyBtn.setVisibility(View.VISIBLE);
			betragTv.setVisibility(View.GONE);
	}
	
	private boolean loadConvPref(){
		SharedPreferences prefs = MyApp.getPrefs();
		// Defaults to true when the preference was never set.
		return prefs.getBoolean("conv_showDuringInput", true);
	}

	private void setVisibility(){
		
		TableRow tachoRow = mView.findViewById(R.id.PostenEdtTachoRow);
		TableRow notizRow = mView.findViewById(R.id.notizTitleRow1);
		TableRow titelRow = mView.findViewById(R.id.notizTitleRow2);
		TableRow postenRow = mView.findViewById(R.id.postenSelectRow);
		TableRow preisRow = mView.findViewById(R.id.postenEdtPreisRow);

		// A payment hides the odometer and note rows. A repair shows the odometer. A note shows
		// title and text rows and hides category and price rows.
		if(type==itemType.posten){
			tachoRow.setVisibility(View.GONE);
			notizRow.setVisibility(View.GONE);
			titelRow.setVisibility(View.GONE);
			postenRow.setVisibility(View.VISIBLE);
			preisRow.setVisibility(View.VISIBLE);
		}else if (type == itemType.posten_reparatur){
			tachoRow.setVisibility(View.VISIBLE);
			notizRow.setVisibility(View.GONE);
			titelRow.setVisibility(View.GONE);
			postenRow.setVisibility(View.VISIBLE);
			preisRow.setVisibility(View.VISIBLE);
		}else if (type == itemType.notiz){
			tachoRow.setVisibility(View.GONE);
			notizRow.setVisibility(View.VISIBLE);
			titelRow.setVisibility(View.VISIBLE);
			postenRow.setVisibility(View.GONE);
			preisRow.setVisibility(View.GONE);
		}
	}
	
	private void setActionbarTitle(){
		String title = "";
		int attr=0;
		// The title depends on new versus edit, and the icon comes from a theme attribute chosen
		// by type. attr stays 0 if type matches none, and a failing setIcon is only printed.
		if(VerlaufID>0){
			title = getString(R.string.actiontitle_edit);
			if(type==itemType.posten) {				
				attr = R.attr.zahlung;
			}else if(type==itemType.posten_reparatur) {
				attr = R.attr.reparatur;
			}else if(type==itemType.notiz) {
				attr = R.attr.notiz;
			}
		}else{
			title = getString(R.string.actiontitle_new);
			if(type==itemType.posten) {				
				attr = R.attr.add_zahlung;
			}else if(type==itemType.posten_reparatur) {
				attr = R.attr.add_reparatur;
			}else if(type==itemType.notiz) {
				attr = R.attr.add_notiz;
			}
		}
		ActionBar actionBar = getActivity().getActionBar();
		TypedArray a = getActivity().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {attr});
		int attrIconResId = a.getResourceId(0, 0);
		a.recycle();
        try{
            actionBar.setIcon(attrIconResId);
        }catch(Exception e){
            e.printStackTrace();
        }
        actionBar.setTitle(title);
	}

	private ArrayAdapter<String> getCarAdapter(){
		DBZugriff dbZugriff = new DBZugriff(getActivity());
		Cursor cursor = dbZugriff.getCursor("cars", new String[]{"_id","carname"}, "","");

		String[] aStringArray = null;
		int i=0;
		// Notes get an extra first row with id 0 for all cars, so every index is shifted by one.
		// Example: two cars give carIds {0, a, b}.
		if(type==itemType.notiz) {
			carIds = new int[cursor.getCount()+1];
			aStringArray = new String[cursor.getCount()+1];
			carIds[0]=0;
			aStringArray[0] = getResources().getString(R.string.carspinner_all);
			i=1;
		} else {
			carIds = new int[cursor.getCount()];
			aStringArray = new String[cursor.getCount()];
		}
		while(cursor.moveToNext()){
			carIds[i] = cursor.getInt(0);
			aStringArray[i++] = cursor.getString(1);
		}
		cursor.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.eh_spinner, aStringArray);	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Looks for selCarId first. If nothing matched or selCarId is 0, the record's car is searched
	 * instead. When neither matches, index 0 is used,
	 * and selCarId is written back to the chosen id.
	 */
	private int getSelectedCarIndex(){
		int carIndex=0;
		boolean found=false;
		for(int i=0;i<carIds.length;i++)
			if(carIds[i]==selCarId){
				carIndex = i;
				found=true;
				break;
			}
		if(!found || selCarId==0){
			for(int i=0;i<carIds.length;i++)
				if(carIds[i]==vDs.car){
					carIndex = i;
					break;
				}
		}
		// Example for editing a note: carIds {0, 3, 5} and selCarId 0 match index 0, but since
		// selCarId is 0 the record's car 5 is looked for, giving index 2, and selCarId becomes 5.
		if(carIds!=null && carIds.length>0){
			selCarId = carIds[carIndex];  // refresh
		}
		return carIndex;
	}

	/**
	 * True when a posten row with this id exists.
	 */
	private boolean katExists(int katId){
		Cursor cursor = DBZugriff.getCursor("posten", false, new String[]{"_id"}, "_id="+katId, "", "");
		boolean retval = cursor.moveToFirst();
		cursor.close();
		return retval;
	}
	

}
