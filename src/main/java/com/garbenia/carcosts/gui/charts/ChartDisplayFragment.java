/*
 * Shows one chart at a time and wires the controls around it: chart switching, cost mode, stepping
 * through data points, time-range selection and display preferences. The current chart type is a
 * static field shared by every instance. newInstance sets it from the "type" argument; when that
 * is absent, setupUI restores the last saved type from preferences. Every change pushes type, cost
 * mode, car and period parameters and scale preferences into ChartView, then invalidates it. The
 * preference and selection screens are started for a result, through the parent fragment when
 * nested, and onActivityResult applies and persists what they return.
 */
package com.garbenia.carcosts.gui.charts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.gui.common.DatenAuswahl;

/**
 * The hosting parent fragment, or the activity when there is no parent, must implement
 * OnFinishListener, because onCreateView casts it unconditionally.
 */
public class ChartDisplayFragment extends Fragment{

	/**
	 * Request codes that onActivityResult uses to tell a returning selection screen from a
	 * returning preferences screen.
	 */
	private final static int DATENAUSWAHL_ID = 100;
	private final static int PREFS_ID = 200;

	/**
	 * Assigned in onCreateView, so no menu or button handler may run before the view is created.
	 */
	OnFinishListener listener;

	private View mView;
	
    public interface OnFinishListener {
    	public void finished();
    	public void nextChart();
    	public void prevChart();
    }

	/**
	 * Static, so a value written by newInstance or changeChart is seen by every instance. It also
	 * builds the per-chart preference keys such as "<type>_yScaleLevel".
	 */
	public static String datenTyp = null;
	String kostenMode = "gesamt";
	int scaleLevel = MyApp.defaultYScaleLevel;
	boolean showNull = MyApp.defaultShowNull;
	/**
	 * Parallel arrays filled from Cars in setupUI and reused when building the selection text
	 * after later changes.
	 */
	int[] automodellIds; 
	String[] automodellNamen;
    /**
     * True when the inflated layout variant contains the chartTabletLand view.
     */
    private boolean large = false;

    /**
     * Kept across setupUI calls while isSet is true; otherwise it is replaced by the stored
     * default for the car and chart type.
     */
    private ZeitraumParam zeitraumParam = new ZeitraumParam();

    /**
     * Only the static type is taken from args, and the bundle is not attached to the fragment. A
     * missing "type" leaves datenTyp null, so setupUI falls back to the saved type.
     */
    public static ChartDisplayFragment newInstance(Bundle args){
    	datenTyp = args.getString("type",null);
    	return new ChartDisplayFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.chart_display_fragment, container, false);
	    large = mView.findViewById(R.id.chartTabletLand) != null;
    	
	    // A nested fragment reports to its parent, a top-level one to its activity, and the same
	    // split decides who starts activities for results below.
	    if (getParentFragment() != null){
	    	listener = (OnFinishListener)getParentFragment();
	    }else{
	    	listener = (OnFinishListener)getActivity();
	    }
	    setHasOptionsMenu(true);
	    setupUI(savedInstanceState);
	    return mView;
	}

	// Options menu, inflated with a delay on large layouts
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater){	
    	// When MyApp.chartDisplayFrag is false, the host is told to finish and no menu is built.
    	if (!MyApp.chartDisplayFrag) {
    		listener.finished();
    		return;    			
    	}
		if (MyApp.visibleFragment == 2){
        	// On large layouts inflation waits 200 ms, otherwise 0. The visibleFragment check is
        	// repeated inside run because it may change during the delay, and clearing first keeps
        	// items from being added twice.
        	int verzoegerung = large ? 200 : 0;    		
    		final Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			public void run() {
    				if (MyApp.visibleFragment == 2) {
    					if (menu.size() > 0) {
    						menu.clear();
    					}
    					inflater.inflate(R.menu.chart_control, menu); 					
    				}
    			}
    		}, verzoegerung);
    	}
  	}

	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			// changeChart updates this fragment's own chart before the listener is told about the
			// switch.
			case R.id.menu_chart_next:
				changeChart(+1);
				listener.nextChart();
				return true;
			case R.id.menu_chart_prev:
				changeChart(-1);
				listener.prevChart();
				return true;
			case R.id.menu_chart_settings:
				// Same launch as the preferences button in setupUI; the current scale level and
				// null flag preload the screen.
				MyApp.sync = false;
				Intent prefsIntent = new Intent(getActivity(), ChartPrefs.class);
				prefsIntent.putExtra("scaleLevel", scaleLevel);
				prefsIntent.putExtra("showNull", showNull);
				if (getParentFragment() != null){
					getParentFragment().startActivityForResult(prefsIntent,PREFS_ID);
				}else{
					startActivityForResult(prefsIntent,PREFS_ID);
				}
				return true;
			case R.id.menu_chart_close:
				listener.finished();
	    		return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupUI(Bundle savedInstanceState){
		// Order matters: the chart type must be resolved before labels, toggle visibility and
		// preference keys are built from it.
		Helper.loadDefaultSelection();

		// A null type means no type was passed in, so the last saved type and cost mode are
		// loaded. Otherwise the given type is saved so it is restored next time.
		if (datenTyp == null) {
			loadCurrentChartType();
		} else {
			saveCurrentChartType();
		}
		this.getResources();
		final ChartView chartView = (ChartView)mView.findViewById(R.id.chartView);
		final ToggleButton kostenModeTb = (ToggleButton)mView.findViewById(R.id.chartKostenTb);
		ImageButton datenSelectBtn = (ImageButton)mView.findViewById(R.id.chartDatenSelectBtn);
		TextView auswahlTv = (TextView)mView.findViewById(R.id.chartAuswahlTv);
		ImageButton closeBtn = (ImageButton)mView.findViewById(R.id.chartCloseBtn);
		ImageButton vorBtn = (ImageButton)mView.findViewById(R.id.chartVorBtn);
		ImageButton zurueckBtn = (ImageButton)mView.findViewById(R.id.chartZurueckBtn);
		ImageButton prefsBtn = (ImageButton)mView.findViewById(R.id.chartPrefsBtn);
		ImageButton prevPointBtn = (ImageButton)mView.findViewById(R.id.chartPrevPointIb);
		ImageButton nextPointBtn = (ImageButton)mView.findViewById(R.id.chartNextPointIb);
		

    	// Next, previous and close buttons are shown only on the large layout and only when not
    	// nested; otherwise the layout's own visibility stands.
    	if (large  && getParentFragment() == null){
    		if (vorBtn != null) vorBtn.setVisibility(View.VISIBLE);
    		if (zurueckBtn != null) zurueckBtn.setVisibility(View.VISIBLE);
    		if (closeBtn != null) closeBtn.setVisibility(View.VISIBLE);
    	}
		
		chartView.setDatenTyp(datenTyp);
		setBeschriftung(datenTyp);
		setKostenTbVisibility();
		// The toggle's checked state stands for "gesamt" and unchecked for "lfnd", matching its
		// click handler below.
		kostenMode = MyApp.kostenMode;
		chartView.setKostenMode(kostenMode);
		if (kostenMode.equals("gesamt")) {
			kostenModeTb.setChecked(true);
		} else {
			kostenModeTb.setChecked(false);
		}
		SharedPreferences settings = MyApp.getPrefs();  
		// Preferences are per chart, e.g. "verbrauch_yScaleLevel", and fall back to the MyApp
		// defaults when unset.
		scaleLevel = settings.getInt(datenTyp+"_yScaleLevel", MyApp.defaultYScaleLevel);
		showNull = settings.getBoolean(datenTyp+"_showNull", MyApp.defaultShowNull);
		chartView.setPrefs(scaleLevel, showNull);
  
		Cars autos = new Cars();
		autos.loadData(true, true, MyApp.selectedCarId);
		automodellIds = autos.ids;
		automodellNamen = autos.titles;
		// A negative position is taken as the stored car not being in the list, so the id is reset
		// to 0 before setParam uses it.
		if (autos.selectedPosition < 0) MyApp.selectedCarId = 0;
		if (!zeitraumParam.isSet) zeitraumParam = getZeitraumParam();
		auswahlTv.setText(Zeitraum.datenAuswahlString(automodellIds, automodellNamen, zeitraumParam, datenTyp));   
		chartView.setParam(MyApp.selectedCarId, zeitraumParam);
		chartView.setPrefs(scaleLevel, showNull);
		
		auswahlTv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				starteDatenAuswahl();
			}
		});

		kostenModeTb.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				// Switches cost mode, stores it both in MyApp and in preferences, and clears the
				// selected data points before redrawing.
				if (kostenModeTb.isChecked()) {
					chartView.setKostenMode("gesamt");
					kostenMode = "gesamt";
				} else {
					chartView.setKostenMode("lfnd");
					kostenMode = "lfnd";
				}
				MyApp.kostenMode = kostenMode;
				saveCurrentKostenMode();
				chartView.resetDataPoints();
				chartView.invalidate();    				

			}
		});
		datenSelectBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				starteDatenAuswahl();
			}
		});
		if (prefsBtn != null){
			prefsBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					MyApp.sync = false;
					Intent prefsIntent = new Intent(getActivity(), ChartPrefs.class);
					prefsIntent.putExtra("scaleLevel", scaleLevel);
					prefsIntent.putExtra("showNull", showNull);
					if (getParentFragment() != null){
						getParentFragment().startActivityForResult(prefsIntent,PREFS_ID);	
					}else{
						startActivityForResult(prefsIntent,PREFS_ID);	
					}
				}
			});
		}
		if (vorBtn != null){
			vorBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					changeChart(+1);
					listener.nextChart();

				}
			});
		}
		if (zurueckBtn != null){
			zurueckBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					changeChart(-1);
					listener.prevChart();
				}
			});
		}
		if (closeBtn != null){
			closeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					listener.finished();
					
					
				}
			});
		}
    	// The point label is refreshed after moving the selection and before the redraw.
    	nextPointBtn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(final View v) {
    			chartView.nextDataPoint();
    			chartView.setDataPointTv();
    			chartView.invalidate();       			
    		}
    	});
    	prevPointBtn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(final View v) {
    			chartView.prevDataPoint();
    			chartView.setDataPointTv();
     			chartView.invalidate();       			
    		}
    	});
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (PREFS_ID) :
				if (resultCode == Activity.RESULT_OK) {
					// Missing extras fall back to false and 2. "save" decides persistence: 1
					// stores for this chart only, 2 for all charts, and any other value applies
					// the settings only until the next reload.
					showNull = data.getBooleanExtra("showNull", false);
					scaleLevel = data.getIntExtra("scaleLevel", 2);
					int save = data.getIntExtra("save", 1);
					// The view is fully reconfigured, not just given new prefs, so it redraws from
					// a consistent state.
					final ChartView chartView = (ChartView)mView.findViewById(R.id.chartView);
					chartView.setDatenTyp(datenTyp);
					chartView.setKostenMode(kostenMode);
					chartView.setParam(MyApp.selectedCarId, zeitraumParam);
					chartView.setPrefs(scaleLevel, showNull);
					chartView.invalidate();    				
					if (save == 1) { // this chart only
						saveChartPrefs(datenTyp, scaleLevel, showNull);
					} else if (save == 2) { // all charts
						saveAllChartsPrefs(scaleLevel, showNull);
					}
				}
				break;
			
			case (DATENAUSWAHL_ID) :
				if (resultCode == Activity.RESULT_OK) {   	 
					// The returned period is written into the existing zeitraumParam, so later
					// setupUI calls keep it while isSet stays true. Missing extras become null or
					// 0.
					zeitraumParam.period = data.getStringExtra("period");
					zeitraumParam.selectedPosition = data.getIntExtra("periodPos", 0);
					zeitraumParam.msFrom = data.getLongExtra("fromMs", 0);
					zeitraumParam.msTo = data.getLongExtra("toMs", 0);

					final TextView auswahlTv = (TextView)mView.findViewById(R.id.chartAuswahlTv);
					final ChartView chartView = (ChartView)mView.findViewById(R.id.chartView);
					auswahlTv.setText(Zeitraum.datenAuswahlString(automodellIds, automodellNamen, zeitraumParam, datenTyp));  
	    			chartView.setDatenTyp(datenTyp);
	    			setBeschriftung(datenTyp);
	    			chartView.setKostenMode(kostenMode);
	    			chartView.setParam(MyApp.selectedCarId, zeitraumParam);
	    			chartView.setPrefs(scaleLevel, showNull);
	    			chartView.resetDataPoints();
	    			chartView.invalidate();    			
				}
				break;
		}
	}

	/**
	 * Sets the axis caption and unit for the given type, and hides the footer for the pie chart.
	 * typ must be non-null. An unrecognised type leaves the caption unchanged, but the footer is
	 * still set.
	 */
	private void setBeschriftung(String typ) {
		Resources res = getResources();
		TextView beschriftungTv = (TextView)mView.findViewById(R.id.chartBeschriftungTv);
		SharedPreferences settings = MyApp.getPrefs();  	
		String waehrung = settings.getString("waehrung", "EUR");
		settings.getString("vol", "l");
		String entfStr = MyApp.entfEh.equals("mi") ? res.getString(R.string.mile) : res.getString(R.string.kilometer); 

		if (typ.equals("verbrauch")) {
			// The fuel-consumption unit depends on whether any matching entry in the selected
			// period (kat=0, full fill-ups, positive distance) has the Helper.EH_STROM kind; if
			// so, the Strom label is used.
			String whereAutomodell = Cars.getCarWhere(MyApp.selectedCarId, null, "car");
			StartStopMillis zr = new StartStopMillis();
			zr.getStartStopMillis(zeitraumParam, MyApp.selectedCarId);
			String whereSql = whereAutomodell + " AND kat=0 AND teilbetankung=0 AND entfernung>0" + " AND tsm>="+zr.start+" AND tsm<="+zr.stop;
			String verbrauchEh = Helper.isSpritArtInSelect(Helper.EH_STROM, whereSql) ? MyApp.verbrBezStrom : MyApp.verbrBez;
			beschriftungTv.setText(res.getString(R.string.chart_verbrauch)+" ["+verbrauchEh+"]");    				
		} else if (typ.equals("reichweite")){
			beschriftungTv.setText(res.getString(R.string.chart_reichweite)+" ["+ MyApp.entfEh+"]");    				
		} else if (typ.equals("monthlyDistanceLine")){
			beschriftungTv.setText(res.getString(R.string.chart_monthlyDistanceLine)+" ["+ MyApp.entfEh+"]");    				
		} else if (typ.equals("tachoLinien")){
			beschriftungTv.setText(res.getString(R.string.chart_tacho)+" ["+ MyApp.entfEh+"]");    				  				
		} else if (typ.equals("kostenLinien")){
			beschriftungTv.setText(res.getString(R.string.chart_kostenentwicklung)+" ["+waehrung+"]");    								
		} else if (typ.equals("spritkostenMonatlich")){
			beschriftungTv.setText(res.getString(R.string.chart_spritkostenMonatlich)+" ["+waehrung+"]");    								
		} else if (typ.equals("kostenMonatlichLinien")){
			beschriftungTv.setText(res.getString(R.string.chart_kostenmonatlich)+" ["+waehrung+"]");    								  			
		} else if (typ.equals("kostenKuchen")){
			beschriftungTv.setText(res.getString(R.string.chart_kostenstruktur));    								  						
		} else if (typ.equals("spritpreisLinien")){
			// Same check as for consumption but without the fill-up and distance filters, choosing
			// the volume unit shown after the currency.
			String whereAutomodell = Cars.getCarWhere(MyApp.selectedCarId, null, "car");
			StartStopMillis zr = new StartStopMillis();
			zr.getStartStopMillis(zeitraumParam, MyApp.selectedCarId);
			String whereSql = whereAutomodell + " AND kat=0" + " AND tsm>="+zr.start+" AND tsm<="+zr.stop;
			String volEh = Helper.isSpritArtInSelect(Helper.EH_STROM, whereSql) ? MyApp.volBezStrom : MyApp.volBez;
			beschriftungTv.setText(res.getString(R.string.chart_spritpreis)+" ["+waehrung+"/"+volEh+"]");    											
		} else if (typ.equals("kmKosten")){
			beschriftungTv.setText(res.getString(R.string.chart_kmKosten)+" "+entfStr+" ["+waehrung+"/"+ MyApp.entfEh+"]");    								  							
		} else if (typ.equals("kmSpritKosten")){
			beschriftungTv.setText(res.getString(R.string.chart_kmSpritKosten)+" "+entfStr+" ["+waehrung+"/"+ MyApp.entfEh+"]");
		}
		final RelativeLayout footerRl = (RelativeLayout)mView.findViewById(R.id.chartFooter);
		if (typ.equals("kostenKuchen")) {
			footerRl.setVisibility(View.GONE);
		} else {
			footerRl.setVisibility(View.VISIBLE);
		}  				
	}

	/**
	 * The cost toggle is shown for any type starting with "kosten", plus "kmKosten". The
	 * preferences button is hidden for the pie chart and shown only when not nested; when nested,
	 * its layout visibility is left alone.
	 */
	private void setKostenTbVisibility(){
		final ToggleButton kostenTb = (ToggleButton)mView.findViewById(R.id.chartKostenTb);
		final ImageButton prefsBtn = (ImageButton)mView.findViewById(R.id.chartPrefsBtn);
		if (datenTyp.startsWith("kosten") || datenTyp.equals("kmKosten")){
			kostenTb.setVisibility(View.VISIBLE);
		} else {
			kostenTb.setVisibility(View.INVISIBLE);
		}
		if (prefsBtn != null){
			if (datenTyp.equals("kostenKuchen")){
				prefsBtn.setVisibility(View.INVISIBLE);
			}else if (getParentFragment() == null){
				prefsBtn.setVisibility(View.VISIBLE);	
			}
		}
	}

	/**
	 * Steps through MyApp.charts with wraparound. With 5 charts, index 0 plus -1 gives 4, and
	 * index 4 plus 1 reaches 5 == length, giving 0. An unknown current type counts as index 0, and
	 * only steps of +1 or -1 wrap correctly.
	 */
	private void changeChart(int value){
		final ChartView chartView = (ChartView)mView.findViewById(R.id.chartView);
		final TextView auswahlTv = (TextView)mView.findViewById(R.id.chartAuswahlTv);
		String [] charts = MyApp.charts;
		int chartsIndex = 0;

		for (int i = 0; i < charts.length; i++) {
			if (datenTyp.equals(charts[i])) {
				chartsIndex = i;
				break;
			}
		}
		int index = chartsIndex + value;
		if (index < 0) {
			index = charts.length-1;
		} else if (index == charts.length) {
			index = 0;
		}
		datenTyp = charts[index];
		// The period selection is replaced by the stored default of the new chart type, so the
		// user's previous selection is dropped.
		zeitraumParam = getZeitraumParam();
		chartView.setDatenTyp(datenTyp);
		chartView.setKostenMode(kostenMode);
		chartView.setParam(MyApp.selectedCarId, zeitraumParam);
		// This call still uses the previous chart's scale values. The correct ones are loaded and
		// applied once the new type has been saved.
		chartView.setPrefs(scaleLevel, showNull);
		setBeschriftung(datenTyp);
		setKostenTbVisibility();
		// period position is reset for kostenLinien only while building the selection text
		int pos = MyApp.selectedZrPos;
		if (datenTyp.equals("kostenLinien")) MyApp.selectedZrPos = 0;
		auswahlTv.setText(Zeitraum.datenAuswahlString(automodellIds, automodellNamen, zeitraumParam, datenTyp));  
		MyApp.selectedZrPos = pos;
		saveCurrentChartType();
		SharedPreferences settings = MyApp.getPrefs();  
		scaleLevel = settings.getInt(datenTyp+"_yScaleLevel", MyApp.defaultYScaleLevel);
		showNull = settings.getBoolean(datenTyp+"_showNull", MyApp.defaultShowNull);
		chartView.setPrefs(scaleLevel, showNull);
		chartView.resetDataPoints();
		chartView.invalidate();    		

	}

	private void saveCurrentChartType(){
		SharedPreferences settings = MyApp.getPrefs();  
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("datenTyp", datenTyp);
		// commit writes synchronously, so the value is stored before the next read.
		editor.commit();
	}

	private void saveCurrentKostenMode(){
		SharedPreferences settings = MyApp.getPrefs();  
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("kostenMode", kostenMode);
		editor.commit();
	}

	private void loadCurrentChartType(){
		SharedPreferences settings = MyApp.getPrefs();  
		// Defaults are "verlauf" and "gesamt". MyApp.kostenMode is updated too, because setupUI
		// reads the mode from there rather than from this field.
		datenTyp = settings.getString("datenTyp", "verlauf");
		kostenMode = settings.getString("kostenMode", "gesamt");
		MyApp.kostenMode = kostenMode;
	}

	/**
	 * Writes to the preferences file named "<package>_preferences" under the per-chart keys that
	 * setupUI and changeChart read.
	 */
	private void saveChartPrefs(String chart, int scaleLevel, boolean showNull) {
		String prefsFileName = getActivity().getPackageName() + "_preferences";
		String yScaleLevelKey = chart + "_yScaleLevel";
		String showNullKey = chart + "_showNull";

		SharedPreferences settings = getActivity().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(yScaleLevelKey, scaleLevel);
		editor.putBoolean(showNullKey, showNull);
		editor.commit();
	}

	/**
	 * The pie chart is skipped, matching its hidden preferences button.
	 */
	private void saveAllChartsPrefs(int scaleLevel, boolean showNull) {
		for (String chart : MyApp.charts) {
			if (!chart.equals("kostenKuchen")) {
				saveChartPrefs(chart, scaleLevel, showNull);
			}
		}
	}

	private ZeitraumParam getZeitraumParam() {
		// Loads the stored period for the selected car in the chart category, keyed by the current
		// type, so datenTyp must already be set.
		ZeitraumParam param = new ZeitraumDefault().load(MyApp.selectedCarId, ZeitraumDefault.Categories.chart.toString(), datenTyp);
		return param;
	}

    private void starteDatenAuswahl(){
		MyApp.sync = false;
		// For kostenLinien the selection screen is told to offer no period choice via noZr. The
		// current period is passed so the screen opens with it preselected.
		boolean noZr = datenTyp.equals("kostenLinien");
   	 	Intent i = new Intent(getActivity(), DatenAuswahl.class);
   	 	i.putExtra("periodPos", zeitraumParam.selectedPosition);
   	 	i.putExtra("period", zeitraumParam.period);
	   	i.putExtra("fromMs", zeitraumParam.msFrom); 
	   	i.putExtra("toMs", zeitraumParam.msTo); 
	   	i.putExtra("noZr", noZr);
	   	i.putExtra("category", ZeitraumDefault.Categories.chart.toString());
	   	i.putExtra("subcat", datenTyp);
	   	if (getParentFragment() != null){
	   		getParentFragment().startActivityForResult(i, DATENAUSWAHL_ID);
	   	}else{
	   		startActivityForResult(i, DATENAUSWAHL_ID);	
	   	}
    }	
}
