/*
 * Draws line charts and a cost pie chart from data read through DBZugriff, and lets the user pick
 * a data point whose value appears in a footer next to the view. A caller sets datenTyp, car and
 * period (setParam), kostenMode and the scaling prefs. Each onDraw computes the plot frame in
 * initZf and runs the fill method chosen by datenTyp, which rebuilds the shared per-series arrays
 * (xDaten, yDaten, carNames, avg and related); for line charts it then derives and rounds the axis
 * range in getMinMaxWerte and getYScaling and draws series, axes and labels. linienDiagramm stores
 * the pixel position of every point and legend entry in datenPunkte and namenBereiche; onTouch
 * hit-tests these to update selectedX and selectedY, and setDataPointTv then rewrites the footer
 * text and the prev/next buttons. Because the arrays are reloaded from the database on every draw,
 * selection indexes stay meaningful only while the data and chart type are unchanged.
 */
package com.garbenia.carcosts.gui.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.Sprit;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * View for drawing charts.
 */
public class ChartView extends View implements View.OnTouchListener {
	
	private String chartTyp = "";
	/**
	 * Chooses the branch in onDraw, the y-label format in achsenBeschriftung and the value format
	 * in setDataPointTv; a value matching no branch draws only the background. 'kostenKuchen'
	 * draws the pie chart and makes onTouch ignore taps.
	 */
	private String datenTyp = "";
	/**
	 * Compared with equals in fillKostenProzent but with equalsIgnoreCase in the line-chart
	 * methods; only 'gesamt' adds purchase price minus sale value. The spritkostenMonatlich branch
	 * of onDraw sets it to an empty string, and it stays so until setKostenMode is called again.
	 */
	private String kostenMode = "gesamt";		// gesamt oder monatlich
	/**
	 * Car selector handed to Cars.getCarWhere for the SQL filter and to StartStopMillis for the
	 * time range; several fill methods shadow it with a local of the same name inside their series
	 * loops.
	 */
	private int car = 0;
	/**
	 * Passed to StartStopMillis and read for its period string ('gesamt', 'custom' or a value
	 * starting with 'y'); for kostenLinien onDraw overwrites period with 'gesamt' during the fill
	 * and restores it afterwards, so the caller's object changes for that time.
	 */
	private ZeitraumParam zp = null;
	/**
	 * Values below 3 widen the y range in getYScaling: 1 by 80 % of the data span on each side, 2
	 * by 20 %, any other value below 3 by the full span; 3 or more keeps the raw range and skips
	 * rounding.
	 */
	private int yScaleLevel = MyApp.defaultYScaleLevel;
	/**
	 * When true and the widened minimum is positive, the y axis starts at zero.
	 */
	private boolean showYNull = MyApp.defaultShowNull;
	/**
	 * Index of the selected series, -1 for none; selectedY is the point index inside that series.
	 * Both index xDaten, yDaten and avg, so they must be reset when a fill method produces
	 * different series.
	 */
	private int selectedX = -1;
	private int selectedY = -1;
		
	/**
	 * One array per series: xDaten holds millisecond timestamps (the tsm column, or month starts
	 * for the monthly charts) and yDaten the plotted value at the same index. Every fill method
	 * replaces both outer arrays.
	 */
	long xDaten[][];
	double yDaten[][];
	Paint paint = new Paint();
	/**
	 * Fractions of view height and width kept free around the plot frame; initZf adds text sizes
	 * to top and bottom and applies the pixel minimums below.
	 */
	static final float OFF_BOTTOM = 0.04f;
	static final float OFF_TOP = 0.07f;
	static final float OFF_LEFT = 0.09f;
	static final float OFF_RIGHT = 0.03f;
	static final float OFF_TOP_MIN = 35f;		// Mindestwert fuer Abstand zum oberen Bildschirmrand (bei kleinen Bildschirmen)
	static final float OFF_BOTTOM_MIN = 30f;		// Mindestwert am unteren Rand
	/**
	 * Active palette; linienDiagramm and kuchenDiagramm replace it with the line or pie palette of
	 * the current theme. Line series wrap around it, so series 11 reuses the first colour.
	 */
	int [] colors = {Color.BLUE, Color.RED, Color.rgb(0, 156, 0), Color.rgb(0, 203, 203), Color.MAGENTA, Color.DKGRAY, Color.BLACK, Color.GRAY, Color.LTGRAY, Color.YELLOW};
	/**<Punkt-Daten fuer Punkte-Klick*/
	Point [][] datenPunkte;
	/**
	 * Line palettes for the light and dark theme, chosen by whether Helper.getPrefTheme() returns
	 * 'dark'; both have eleven entries.
	 */
	final int [] lineChartColorsLight = {Color.rgb(51, 181, 229), Color.RED, Color.rgb(0, 156, 0), Color.BLUE, Color.MAGENTA, Color.DKGRAY, Color.BLACK, Color.GRAY, Color.LTGRAY, Color.rgb(0, 203, 203), Color.YELLOW};
	final int [] lineChartColorsDark = {Color.rgb(51, 181, 229), Color.RED, Color.WHITE, Color.rgb(0, 156, 0), Color.MAGENTA, Color.rgb(130, 80, 0), Color.GRAY, Color.LTGRAY, Color.YELLOW, Color.rgb(0, 203, 203), Color.BLUE};
	/**
	 * Pie palettes with nine entries each; kuchenDiagramm takes one colour per positive slice in
	 * descending value order.
	 */
	final int [] pieChartColorsLight = {Color.BLUE, Color.RED, Color.rgb(0, 156, 0), Color.rgb(51, 181, 229), Color.MAGENTA, Color.BLACK, Color.rgb(255, 186, 0), Color.rgb(130, 80, 0), Color.rgb(142, 160, 188)};
	final int [] pieChartColorsDark = {Color.rgb(50, 120, 255), Color.RED, Color.rgb(0, 156, 0), Color.rgb(51, 181, 229), Color.MAGENTA, Color.WHITE, Color.rgb(255, 186, 0), Color.rgb(150, 100, 80), Color.GRAY};
	/**
	 * Pie values filled by fillKostenProzent: index 0 fuel costs (kat 0), indexes 1 to n the sums
	 * per master category, the last index purchase price minus sale value, never below zero.
	 */
	double kosten[];
	/**<Index-Array zur Zuordnung des Wagennamens, Index in carNames[]*/
	int carIds[];
	/**
	 * Legend label per series, with the fuel name appended when a car offers more than one fuel;
	 * fillSpritPreisLinienDaten stores fuel names here instead.
	 */
	String carNames[];
	/**<Array mit den tankId Tankdaten der Wagen, Index in carIds[]*/
	int tankIds[][];
	/**<Einrueckungswerte der Wagennamen(bei Mehrwagendarstellung)*/
	int [] offXWerte;
	final int labelingColorLight = Color.BLACK;
	final int labelingColorDark = Color.WHITE;
	/**
	 * displDim is the measured view size; ursprung is the pixel of the frame's bottom-left corner,
	 * where xMin and yMin are drawn. initZf sets it at the start of each draw and addLeftOff may
	 * shift it afterwards.
	 */
	Point displDim = new Point();
	Point ursprung = new Point();

	/**
	 * Legend hit rectangle per series, filled by linienDiagramm at the same index as datenPunkte;
	 * null for series without points.
	 */
	CarNameArea [] namenBereiche;
	
	/**
	 * Plot frame width and height in pixels, set by initZf next to ursprung.
	 */
	Point zfDim = new Point();
	int balkenAbstand = 3;
	/**
	 * xScale is pixels per millisecond, yScale pixels per y unit and yOff the y value drawn on the
	 * x axis; linienDiagramm sets them and achsenBeschriftung reuses them, so it must run
	 * afterwards.
	 */
	float xScale = 0;
	float yScale = 0;
	float yOff = 0;
	/**
	 * Data extent from getMinMaxWerte; after getYScaling yMin and yMax are the rounded axis bounds
	 * rather than the data extremes.
	 */
	long xMin = 0;
	long xMax = 0;
	double yMin = 0;
	double yMax = 0;
	/**
	 * Raw y extremes saved by getYScaling before widening, so rounding can check that the rounded
	 * maximum still covers the largest value.
	 */
	double minYWert = 0;
	double maxYWert = 0;
	/**
	 * Months spanned minus one, written only by the two monthly fill methods; achsenBeschriftung
	 * uses it to draw one or two x intervals instead of three.
	 */
	int monateDiff = 0;
	/**
	 * Per-series average drawn as a dashed line and shown in the footer; 0, or a value not above
	 * yMin, hides both.
	 */
	double [] avg;
	/**
	 * Monthly average per car from kostenMonatlichMittel, used as avg only for
	 * kostenMonatlichLinien.
	 */
	double [] avgZR;
	/**
	 * Static, so it is shared by all instances; onDraw clears it before fillSpritPreisLinienDaten,
	 * which sets it when no fuel type has entries.
	 */
	static boolean keineWerte = false;
	
	
	/**
	 * The view is registered as its own touch listener; onTouch reacts only to ACTION_DOWN.
	 */
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);				
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);				
		
		this.setFocusable(true);
	}
	
	/**
	 * None of the setters invalidate; new settings take effect on the next onDraw, which reloads
	 * the data.
	 */
	public void setDatenTyp(String d) {
		this.datenTyp = d;		
	}
	
	public void setParam(int car, ZeitraumParam zp) {
		this.car = car;
		this.zp = zp;
	}
	
	public void setKostenMode(String m) {
		this.kostenMode = m;
	}
	
	public void setPrefs(int yScaleLevel, boolean showYNull) {
		this.yScaleLevel = yScaleLevel;
		this.showYNull = showYNull;
	}

	/**
	 * Moves the selection one point right within the selected series and stops at the last point;
	 * it changes only the index, so the caller has to call setDataPointTv or invalidate to show
	 * it.
	 */
	public void nextDataPoint() {
		if (selectedX != -1) {
			if (selectedY != -1) {
				if (selectedY + 1 < xDaten[selectedX].length) {
					selectedY++;
				}
			}
		}
	}

	/**
	 * Mirror of nextDataPoint, stopping at index 0; nothing happens while no point is selected.
	 */
	public void prevDataPoint() {
		if (selectedX != -1) {
			if (selectedY != -1) {
				if (selectedY - 1 >= 0) {
					selectedY--;
				}
			}
		}
	}

	public int getSelectedX() {
		return selectedX;
	}

	public int getSelectedY() {
		return selectedY;
	}

	/**
	 * Each setter refreshes the footer at once, so after the first of the two calls the pair must
	 * already address an existing point whenever both are not -1.
	 */
	public void setSelectedX(int selectedX) {
		this.selectedX = selectedX;
		setDataPointTv();
	}

	public void setSelectedY(int selectedY) {
		this.selectedY = selectedY;
		setDataPointTv();
	}

	/**
	 * Clears the selection and the hit-test data, so taps before the next draw select nothing, and
	 * puts the tap hint back in the footer.
	 */
	public void resetDataPoints() {
		selectedX = -1;
		selectedY = -1;
		datenPunkte = null;
		namenBereiche = null;
		setDataPointTv();
	}
	
	/**
	 * Fills kosten for the pie chart from three kinds of sums over the period: verlauf costs of
	 * kat 0, verlauf costs joined to posten and grouped by master category, and in 'gesamt' mode
	 * purchase prices minus sale values from cars.
	 */
	public void fillKostenProzent() {	
		int [] masterKat = this.getResources().getIntArray(R.array.master_kat_werte);
		// Two slots more than master categories: slot 0 for fuel and the final purchase slot. With
		// 3 master categories the array has 5 entries, the loop fills 0 to 3 and index 4 takes the
		// purchase balance.
		kosten = new double[masterKat.length+2];
		StartStopMillis a = new StartStopMillis();
		Cursor cu;

		// Sets a.start and a.stop, the millisecond bounds that every query below compares tsm or
		// the purchase and sale dates with.
		a.getStartStopMillis(zp, car);
		String w = Cars.getCarWhere(car, "verlauf", "car");

		for (int i = 0; i <= masterKat.length; i++) {
			if (i == 0) {
				cu = DBZugriff.getCursor("verlauf", false, new String[] { "sum(verlauf.kosten)" }, w + " AND kat=" + i + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, null, null);
			}
			else {
				// For i of 1 and above, costs are matched through posten.master_kat instead of the
				// kat column itself.
				cu = DBZugriff.getCursor("verlauf INNER JOIN posten ON verlauf.kat=posten._id", false, new String[] { "sum(verlauf.kosten)" }, w + " AND posten.master_kat=" + i + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, null, null);
			}
			if (cu.moveToFirst()) {
				kosten[i] = cu.getDouble(0);
			}
			cu.close();
		}

		// Any mode other than exactly 'gesamt' leaves the purchase slot at 0.
		if (kostenMode.equals("gesamt")) {
			String carWhere = Cars.getCarWhere(car, null, "_id");
			
			long startMs = a.start;
			// For the whole period purchases count from time 0, so a car bought before its first
			// entry still adds its price.
			if (zp.period.equals("gesamt")) {
				startMs = 0L;
			}
			Cursor kfsumme = DBZugriff.getCursor("cars", false, new String[] { "sum(kaufpreis)" }, carWhere + " AND kaufdatum_ms>=" + startMs + " AND kaufdatum_ms<=" + a.stop, null, null);
			if (kfsumme.moveToFirst()) {
				kosten[masterKat.length+1] = kfsumme.getDouble(0);
			}
			kfsumme.close();

			// spritsub holds the sale date and neuwert the sale value, as in
			// fillKostenLinienDaten; their sum is subtracted from the purchase total.
			Cursor verkSumme = DBZugriff.getCursor("cars", false, new String[] { "sum(neuwert)" }, carWhere + " AND spritsub>=" + startMs + " AND spritsub<=" + a.stop, null, null);
			if (verkSumme.moveToFirst()) {
				kosten[masterKat.length+1] -= verkSumme.getDouble(0);
			}
			verkSumme.close();
		}

		// Kaufpreis abzueglich Verkauf nicht negativ
		if (kosten[masterKat.length+1] < 0)
			kosten[masterKat.length+1] = 0;
	}
		
	/**
	 * Builds one consumption series per distinct car and fuel pair, using only full fill-ups with
	 * a positive distance in the period; each point is Verbrauch.kalkVerbrauch of volume and
	 * distance, and avg comes from StatCalc.ubersichtVerbrauch.
	 */
	public void fillLinienDaten() {
		String w_total = Cars.getCarWhere(car, null, "car");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);
		
		w_total += " AND " + "kat=0" + " AND teilbetankung=0 AND entfernung>0 AND tsm>=" + a.start + " AND tsm<=" + a.stop;
		// When the selection contains the fuel kind Helper.EH_STROM, averages and points are both
		// converted with Verbrauch.convToKwh, so line and dashed average share one unit.
		boolean onlyHybrid = Helper.isSpritArtInSelect(Helper.EH_STROM, w_total);
		
		// The distinct car,sprit rows fix the number of series; all per-series arrays are sized
		// from this count before the loop fills them in the same order.
		Cursor dummy = DBZugriff.getCursor("verlauf", true, new String [] {"car", "sprit"}, w_total, "car,sprit", null);
		xDaten = new long[dummy.getCount()][];
		yDaten = new double[dummy.getCount()][];
		tankIds = new int[dummy.getCount()][];
		carIds = new int[dummy.getCount()];
		carNames = new String[dummy.getCount()];
		offXWerte = new int[dummy.getCount()];
		avg = new double[dummy.getCount()];
				
		int serien = 0;
		while (dummy.moveToNext()) {
			// This local shadows the field car, so the queries in the loop use the row's car, not
			// the view's car selector.
			int car = dummy.getInt(0);
			int sprit = dummy.getInt(1);
			Werte abstract_werte = StatCalc.ubersichtVerbrauch(zp.period, car, sprit, a.start, a.stop);
			avg[serien] = abstract_werte.avg;
			if (onlyHybrid) {
				avg[serien] = Verbrauch.convToKwh(avg[serien], sprit);
			}
			
			String carname = "";
			boolean multiSprit = false;
			Cursor dummy1 = DBZugriff.getCursor("cars", false, new String[] {"carname", "sprit"}, "_id=" + car, null, null);
			if (dummy1.moveToFirst()) {
				carname = dummy1.getString(0);
				int mySprit = dummy1.getInt(1);
				// A car whose fuel setting offers more than one choice in Helper.car_sprit_auswahl
				// gets the fuel name added to its label, so its series can be told apart.
				if (Helper.car_sprit_auswahl[mySprit].length > 1)
					multiSprit = true;
			}
			dummy1.close();

			offXWerte[serien] = 0;
			carIds[serien] = dummy.getInt(0);
			carNames[serien] = carname;
			if (multiSprit) {
				carNames[serien] += " " + this.getResources().getStringArray(R.array.spritart_anzeige)[sprit];
			}			
			
			// Ordered by tsm so the path is drawn left to right and selectedY steps through time.
			Cursor verlauf = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "entfernung", "vol"}, 
					"kat=0 AND teilbetankung=0 AND entfernung>0 AND car=" + car + " AND sprit=" + sprit + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			long xDaten[] = new long[verlauf.getCount()];
			double yDaten[] = new double[verlauf.getCount()];
			int tankIds[] = new int[verlauf.getCount()];

			int idx = 0;
			while (verlauf.moveToNext()) {
				double neuerVerbrauch= Verbrauch.kalkVerbrauch(verlauf.getDouble(3), verlauf.getDouble(2), sprit);
				if (onlyHybrid) {
					neuerVerbrauch = Verbrauch.convToKwh(neuerVerbrauch, sprit);
				}
								
				xDaten[idx] = verlauf.getLong(1);
				yDaten[idx] = neuerVerbrauch;
				tankIds[idx] = verlauf.getInt(0);
				idx++;
			}
			verlauf.close();

			// The local arrays shadow the fields and are stored at the series index here.
			this.xDaten[serien] = xDaten;
			this.yDaten[serien] = yDaten;			
			this.tankIds[serien] = tankIds;
			serien++;
		}
		dummy.close();
	}

	/**
	 * Range chart built like fillLinienDaten: one series per car and fuel with full fill-ups only,
	 * each point estimating the distance of one full tank.
	 */
	public void fillReichweiteDaten() {
		String w_total = Cars.getCarWhere(car, null, "car");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);
		
		w_total += " AND " + "kat=0" + " AND teilbetankung=0 AND entfernung>0 AND tsm>=" + a.start + " AND tsm<=" + a.stop;
		
		Cursor dummy = DBZugriff.getCursor("verlauf", true, new String [] {"car", "sprit"}, w_total, "car,sprit", null);
		xDaten = new long[dummy.getCount()][];
		yDaten = new double[dummy.getCount()][];
		tankIds = new int[dummy.getCount()][];
		carIds = new int[dummy.getCount()];
		carNames = new String[dummy.getCount()];
		offXWerte = new int[dummy.getCount()];
		avg = new double[dummy.getCount()];
				
		int serien = 0;
		while (dummy.moveToNext()) {
			int car = dummy.getInt(0);
			int sprit = dummy.getInt(1);
			Werte abstract_werte = StatCalc.reichweite(zp.period, car, sprit, a.start, a.stop);
			avg[serien] = abstract_werte.avg;
			
			String carname = "";
			double tankinhalt = 0;
			double lpgTankinhalt = 0;
			boolean multiSprit = false;
			Cursor dummy1 = DBZugriff.getCursor("cars", false, new String[] {"carname", "tankinhalt", "lpg_tankinhalt", "sprit"}, "_id=" + car, null, null);
			if (dummy1.moveToFirst()) {
				carname = dummy1.getString(0);
				tankinhalt = dummy1.getDouble(1);
				lpgTankinhalt = dummy1.getDouble(2);
				int mySprit = dummy1.getInt(3);
				if (Helper.car_sprit_auswahl[mySprit].length > 1)
					multiSprit = true;
			}
			dummy1.close();
			
			offXWerte[serien] = 0;
			carIds[serien] = dummy.getInt(0);
			carNames[serien] = carname;
			if (multiSprit) {
				carNames[serien] += " " + this.getResources().getStringArray(R.array.spritart_anzeige)[sprit];
			}
			
			Cursor verlauf = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "entfernung", "vol"}, 
					"kat=0 AND teilbetankung=0 AND entfernung>0 AND car=" + car + " AND sprit=" + sprit + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			long xDaten[] = new long[verlauf.getCount()];
			double yDaten[] = new double[verlauf.getCount()];
			int tankIds[] = new int[verlauf.getCount()];

			int idx = 0;
			while (verlauf.moveToNext()) {
				double tankinhRichtig = tankinhalt;
				// LPG, and electricity on a hybrid car, use the second capacity lpg_tankinhalt.
				if (sprit == Sprit.LPG.intValue() || (Helper.isHybridCar(car) && sprit==Sprit.STROM.intValue()))
					tankinhRichtig = lpgTankinhalt;
				// Distance per unit times tank capacity: 600 km on 40 units with a 50-unit tank
				// gives 750.
				double neuerVerbrauch= (verlauf.getDouble(2)/verlauf.getDouble(3))*tankinhRichtig;
				xDaten[idx] = verlauf.getLong(1);
				yDaten[idx] = neuerVerbrauch;
				tankIds[idx] = verlauf.getInt(0);
				idx++;
			}
			verlauf.close();

			this.xDaten[serien] = xDaten;
			this.yDaten[serien] = yDaten;			
			this.tankIds[serien] = tankIds;
			serien++;
		}
		dummy.close();
	}
	
	/**
	 * One odometer series per car in the cars table that matches the selector; cars without
	 * entries get empty arrays, which linienDiagramm skips, and avg stays 0 so no average line is
	 * drawn.
	 */
	public void fillTachoLinienDaten() {
		String w_total = Cars.getCarWhere(car, null, "_id");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);
		
		//Erklaerung: Alle Cars aus cars tabelle auswaehlen, fuer diese dann Values rausholen.
		Cursor cars = DBZugriff.getCursor("cars", false, new String [] {"_id", "carname"}, w_total, null, null);
		xDaten = new long[cars.getCount()][];
		yDaten = new double[cars.getCount()][];
		tankIds = new int[cars.getCount()][];
		carIds = new int[cars.getCount()];
		carNames = new String[cars.getCount()];
		offXWerte = new int[cars.getCount()];
		avg = new double[cars.getCount()];			
		
		int serien = 0;		
		while (cars.moveToNext()) {
			offXWerte[serien] = 0;
			carIds[serien] = cars.getInt(0);
			carNames[serien] = cars.getString(1);			
			
			// Every kat 0 entry counts here, partial fill-ups included, with the raw tacho reading
			// as value.
			Cursor values = DBZugriff.getCursor("verlauf", false, new String [] {"_id", "tsm", "tacho"},
					"kat=0 AND car="+cars.getInt(0) +" AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			long xDaten[] = new long[values.getCount()];
			double yDaten[] = new double[values.getCount()];
			int tankIds[] = new int[values.getCount()];

			int idx = 0;
			while (values.moveToNext()) {
				xDaten[idx] = values.getLong(1);
				yDaten[idx] = values.getDouble(2);
				tankIds[idx] = values.getInt(0);
				idx++;
			}
			values.close();

			this.xDaten[serien] = xDaten;
			this.yDaten[serien] = yDaten;
			this.tankIds[serien] = tankIds;
			serien++;
			
		}
		cars.close();		
	}

	/**
	 * Fuel cost per distance for each car and fuel pair with full fill-ups; each point is the cost
	 * of one fill-up over its distance.
	 */
	public void fillkmSpritKostenLinienDaten() {
		String w_total = Cars.getCarWhere(car, null, "car");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);

		w_total += " AND " + "kat=0" + " AND teilbetankung=0 AND entfernung>0 AND tsm>=" + a.start + " AND tsm<=" + a.stop;

		//anzahl an vorhandenen linien(spritarten)
		Cursor dummy = DBZugriff.getCursor("verlauf", true, new String [] {"car", "sprit"}, w_total, "car,sprit", null);
		xDaten = new long[dummy.getCount()][];
		yDaten = new double[dummy.getCount()][];
		tankIds = new int[dummy.getCount()][];
		carIds = new int[dummy.getCount()];
		carNames = new String[dummy.getCount()];
		offXWerte = new int[dummy.getCount()];
		avg = new double[dummy.getCount()];

		int serien = 0;
		while (dummy.moveToNext()) {
			int car = dummy.getInt(0);
			int sprit = dummy.getInt(1);

			//#####AVG#####
			Cursor verlauf_agg = DBZugriff.getCursor("verlauf", false, new String[] {"SUM(entfernung) AS entfernung", "SUM(kosten) AS kosten"},
					"kat=0 AND teilbetankung=0 AND entfernung>0 AND car=" + car + " AND sprit=" + sprit + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			// The average is total cost over total distance, so long fills weigh more: 50 over 500
			// km and 30 over 200 km give points 0.10 and 0.15 but an average of 80/700, about
			// 0.114.
			if(verlauf_agg.moveToFirst()) {
				double entf = verlauf_agg.getDouble(verlauf_agg.getColumnIndex("entfernung"));
				double kosten = verlauf_agg.getDouble(verlauf_agg.getColumnIndex("kosten"));
				avg[serien] = kosten / entf;
			} else {
				avg[serien] = 0;
			}
			verlauf_agg.close();

			String carname = "";
			boolean multiSprit = false;

			Cursor dummy1 = DBZugriff.getCursor("cars", false, new String[] {"carname", "sprit"}, "_id=" + car, null, null);
			if (dummy1.moveToFirst()) {
				carname = dummy1.getString(0);
				int mySprit = dummy1.getInt(1);
				if (Helper.car_sprit_auswahl[mySprit].length > 1)
					multiSprit = true;
			}
			dummy1.close();

			offXWerte[serien] = 0;
			carIds[serien] = dummy.getInt(0);
			carNames[serien] = carname;
			if (multiSprit) {
				carNames[serien] += " " + this.getResources().getStringArray(R.array.spritart_anzeige)[sprit];
			}

			Cursor verlauf = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "entfernung", "kosten"},
					"kat=0 AND teilbetankung=0 AND entfernung>0 AND car=" + car + " AND sprit=" + sprit + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			long xDaten[] = new long[verlauf.getCount()];
			double yDaten[] = new double[verlauf.getCount()];
			int tankIds[] = new int[verlauf.getCount()];

			int idx = 0;
			while (verlauf.moveToNext()) {
				double km = verlauf.getDouble(verlauf.getColumnIndex("entfernung"));
				double kosten = verlauf.getDouble(verlauf.getColumnIndex("kosten"));
				double kmKosten = kosten / km;

				xDaten[idx] = verlauf.getLong(1);
				yDaten[idx] = kmKosten;
				tankIds[idx] = verlauf.getInt(0);
				idx++;
			}
			verlauf.close();

			this.xDaten[serien] = xDaten;
			this.yDaten[serien] = yDaten;
			this.tankIds[serien] = tankIds;
			serien++;
		}
		dummy.close();
	}

	/**
	 * Cost per distance over time per car, counting all cost entries and, in 'gesamt' mode, the
	 * purchase price; only cars with more than one kat 0 entry in the period get a series.
	 */
	public void fillKmKostenLinienDaten() {
		String carWhere = Cars.getCarWhere(car, null, "_id");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);

		// Purchases from before a.start are ignored unless the period is 'gesamt', which starts at
		// 0.
		long ms = a.start;
		if (zp.period.equals("gesamt")) {
			ms = 0L;
		}

		Cursor raw = DBZugriff.getCursorRaw("select _id,carname,kaufpreis,kaufdatum_ms,tacho_anfang from cars where " + carWhere + " and _id in " +
				"(select car from verlauf where kat=0 and tsm>=" + a.start + " and tsm<=" + a.stop + " group by car having count(*)>1)");

		xDaten = new long[raw.getCount()][];
		yDaten = new double[raw.getCount()][];
		tankIds = new int[raw.getCount()][];
		carIds = new int[raw.getCount()];
		carNames = new String[raw.getCount()];
		offXWerte = new int[raw.getCount()];
		avg = new double[raw.getCount()];

		int idx = 0;
		while (raw.moveToNext()) {
			offXWerte[idx] = 0;
			carIds[idx] = raw.getInt(0);
			carNames[idx] = raw.getString(1);

			long carId = raw.getLong(0);
			//kaufpreis, nur wenn kaufdatum >= startmillis ist
			double kp = raw.getDouble(2);
			// The purchase price counts only in 'gesamt' mode and only for cars bought at or after
			// ms.
			if (!kostenMode.equalsIgnoreCase("gesamt") || raw.getLong(3) < ms) {
				kp = 0.0;
			}

			double tachoAnfang = raw.getDouble(4);

			double minTacho = 0.0;
			// Lowest odometer reading of the period; the aggregate returns one row, so the loop
			// reads it once.
			Cursor cYear = DBZugriff.getCursor("verlauf", false, new String[] { "min(tacho)" }, "kat=0 AND car="+carId+" AND tsm>="+a.start+" AND tsm<="+a.stop, null, null);
			while(cYear.moveToNext()) {
				minTacho = cYear.getDouble(0);
			}
			cYear.close();

			// nur Eintraege ab 1000 km ueber dem kleinsten Tachostand
			Cursor verlauf = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "tacho"},
					"kat=0 AND tacho>"+(minTacho+1000)+" and car=" + carId + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			long xDaten[] = new long[verlauf.getCount()];
			double yDaten[] = new double[verlauf.getCount()];
			int tankIds[] = new int[verlauf.getCount()];

			int idx2 = 0;
			// Only readings more than 1000 above minTacho are selected, so the first divisor below
			// is always above 1000.
			while (verlauf.moveToNext()) {
				// minTachoKm is distance driven within the period and deltaPreisKm the distance
				// since tacho_anfang, over which the purchase price is spread.
				double minTachoKm = verlauf.getDouble(2) - minTacho;
				double deltaPreisKm = verlauf.getDouble(2) - tachoAnfang;

				xDaten[idx2] = verlauf.getLong(1);
				tankIds[idx2] = verlauf.getInt(0);

				//kosten summe bis zum datum
				Cursor sumKostenCursor = DBZugriff.getCursor("verlauf", false, new String[] {"sum(kosten)"}, "tsm<="+xDaten[idx2]+" and car="+carId+" AND tsm>="+a.start+" AND tsm<="+a.stop, "tsm", null);
				// Running total of all cost entries of the car from the period start up to this
				// entry's time, one query per point.
				double kosten = 0;
				while (sumKostenCursor.moveToNext()) {
					kosten = sumKostenCursor.getDouble(0);
				}
				sumKostenCursor.close();

				// Example: costs 2000 after 4000 km in the period and a price of 20000 over 40000
				// km since tacho_anfang give 0.5 + 0.5 = 1.0 per distance unit.
				yDaten[idx2] = (kosten/minTachoKm)+(kp/deltaPreisKm);
				idx2++;
			}
			verlauf.close();

			this.xDaten[idx] = xDaten;
			this.yDaten[idx] = yDaten;
			this.tankIds[idx] = tankIds;
			idx++;
		}
		raw.close();
	}
	
	/** Fuellt Spritpreis Linien Daten aller Spritarten in alle Array-Bereiche des Charts. 1 Serie pro Spritart.*/
	public void fillSpritPreisLinienDaten() {
		// The series count is the number of distinct fuels in the period, at least 1 so the arrays
		// are never empty; fuels are then tried in index order and only those with entries fill a
		// slot.
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);
		String carWhere = Cars.getCarWhere(car, null, "car");
		String whereStr = carWhere + " AND kat=0 AND tsm>=" + a.start + " AND tsm<=" + a.stop;
		boolean onlyHybrid = Helper.isSpritArtInSelect(Helper.EH_STROM, whereStr);
		Cursor cSpr = DBZugriff.getCursor("verlauf", false, new String[] {"count(distinct sprit)"}, whereStr, "", "");
		int serien = 0;
		if (cSpr.moveToFirst()) {
			serien = cSpr.getInt(0);
		}
		cSpr.close();

		// With no fuels the single slot keeps null arrays; keineWerte then stops onDraw before
		// they are read.
		if (serien == 0)
			serien = 1;
		
		xDaten = new long[serien][];
		yDaten = new double[serien][];
		tankIds = new int[serien][];
		carIds = new int[serien];
		carNames = new String[serien];
		offXWerte = new int[serien];
		avg = new double[serien];
		
		int globIdx = 0;
		String [] spritArtAnzeige = this.getResources().getStringArray(R.array.spritart_anzeige);			
		// arr len muss mit spr werten uebereinstimmen
		for (int i = 0; i < this.getResources().getIntArray(R.array.car_sprit_werte).length; i++ ) {
			// Only checks whether any row exists for fuel i.
			Cursor vo = DBZugriff.getCursor("verlauf", false, new String[] {"_id"}, carWhere + " AND kat=0 AND sprit=" + i + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "", "");
			boolean mehrereVerl = vo.moveToFirst();
			vo.close();

			if (mehrereVerl) {
				offXWerte[globIdx] = 0;
				avg[globIdx] = 0;
				// carIds here holds the fuel index, not a car id.
				carIds[globIdx] = i;
				carNames[globIdx] = spritArtAnzeige[i];
				Cursor verlauf = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "vol0", "kosten"}, carWhere + " AND kat=0 AND sprit=" + i + " AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
				long xDaten[] = new long[verlauf.getCount()];
				double yDaten[] = new double[verlauf.getCount()];
				int tankIds[] = new int[verlauf.getCount()];
	
				int idx = 0;
				while (verlauf.moveToNext()) {
					xDaten[idx] = verlauf.getLong(1);
					
					// Price per unit is cost over vol0; with the Helper.EH_STROM selection it is
					// divided by Helper.convToKwh for fuel i.
					yDaten[idx] = verlauf.getDouble(3)/verlauf.getDouble(2);
					if (onlyHybrid) {
						yDaten[idx] /= Helper.convToKwh[i];
					}
					
					tankIds[idx] = verlauf.getInt(0);
					avg[globIdx] += yDaten[idx];
					idx++;
				}
				verlauf.close();
	
				this.xDaten[globIdx] = xDaten;
				this.yDaten[globIdx] = yDaten;
				this.tankIds[globIdx] = tankIds;
				
				// avg is the plain mean of the entry prices, not weighted by volume.
				avg[globIdx] /= (double)idx;
				
				globIdx++;
			}			
		}	

		if (globIdx == 0) {
			keineWerte = true;
		}

	}

	/**
	 * Monthly cost series per car: loads dated amounts, sums them into month buckets from the
	 * earliest to the latest month of all cars, then cuts each car's buckets to its own first and
	 * last month. kostenLinien turns buckets into running monthly averages; kostenMonatlichLinien
	 * and spritkostenMonatlich keep monthly sums.
	 */
	public void fillKostenLinienDaten() {
		String carWhere = Cars.getCarWhere(car, "cars", "_id");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);

		long kauf_ab = a.start;
		long kauf_bis = a.stop;

		//falls gesamt gewaehlt wurde, so immer ab 0 bis zeitraum ende, also  0 < xms < stop
		if (zp.period.equals("gesamt")) {
			kauf_ab = 0L;
		}

		// spritkostenMonatlich counts only kat 0 costs; the other types take every category.
		String dummyKatUnd = "kat>-1";
		if (datenTyp.equals("spritkostenMonatlich")) {
			dummyKatUnd = "kat=0";
		}

		// A car qualifies through a cost entry in range (werte2) or, in 'gesamt' mode, through a
		// positive purchase price dated in the range (werte1); in other modes werte1 becomes
		// cars._id<0.
		String werte2 = "cars._id=verlauf.car AND " + dummyKatUnd + " AND kosten>0 AND tsm>=" + a.start + " AND tsm<=" + a.stop;
		String werte1 = "kaufdatum_ms>=" + kauf_ab + " and kaufdatum_ms<=" + kauf_bis + " and kaufpreis>0";
		if (!kostenMode.equalsIgnoreCase("gesamt"))	{
			werte1 = "cars._id<0";
		}
		String w_tot = carWhere + " AND ((" + werte2 + ") or (" + werte1 +"))";
		//Erklaerung: Alle Cars aus cars tabelle auswaehlen, fuer diese dann Values rausholen.
		Cursor cars = DBZugriff.getCursor("cars,verlauf", true, new String [] {"cars._id", "carname", "kaufpreis", "kaufdatum_ms", "kaufdatum"}, w_tot, null, null);

		// Local arrays per car; datum holds the date strings used for month bucketing, parallel to
		// xDaten.
		long [][] xDaten = new long[cars.getCount()][]; // Linie, Spalte
		long [][] valueDaten;
		double [][] yDaten = new double[cars.getCount()][]; // Linie, Spalte
		double [] kaufpreis = new double[cars.getCount()];
		String [][] datum = new String[cars.getCount()][];

		carIds = new int[cars.getCount()];
		carNames = new String[cars.getCount()];
		offXWerte = new int[cars.getCount()];
		avg = new double[cars.getCount()];
		avgZR = new double[cars.getCount()];

		int serien = 0;		
		while (cars.moveToNext()) {
			carIds[serien] = cars.getInt(0);
			carNames[serien] = cars.getString(1);
			
			kaufpreis[serien] = cars.getDouble(2);
			this.avg[serien] = 0.0;
			// kostenMonatlichMittel calls getStartStopMillis on a with this car, so a.start and
			// a.stop below hold the result for this car.
			if (datenTyp.equals("kostenMonatlichLinien")) {
				avgZR[serien] = kostenMonatlichMittel(a, cars.getInt(0), kostenMode, zp);
			}

			// wurde das KFZ vor dem Zeitraum gekauft, Kaufpreis nicht einrechnen
			if (cars.getDouble(3) < kauf_ab) {
				kaufpreis[serien] = 0;
			}

			Cursor values;

			// spritkostenMonatlich reads kat 0 rows only; its kostenMode is empty, so no purchase
			// rows are added.
			if (datenTyp.equals("spritkostenMonatlich")) {
				values = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "kosten", "ts"},
						dummyKatUnd + " AND car="+cars.getInt(0) +" AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
			} else {
				// In 'gesamt' mode one cursor sorted by ms merges cost entries, the purchase as a
				// positive amount dated kaufdatum_ms, and the sale as a negative amount dated
				// spritsub.
				if (kostenMode.equalsIgnoreCase("gesamt")) {
					// Verlauf, Kauf und Verkauf in einem Cursor
					String verlaufSql = "select _id,tsm as ms,kosten,ts from verlauf where car="+cars.getInt(0) +" and tsm>=" + a.start + " and tsm<=" + a.stop;
					String kaufSql = "select _id,kaufdatum_ms as ms,kaufpreis,kaufdatum from cars where _id="+cars.getInt(0) +" and " +
							"kaufdatum_ms>=" + kauf_ab + " and kaufpreis>0";
					// spritsub ist das verkaufsdatum
					String verlaufAddSql = "select _id,spritsub as ms,neuwert*-1,'verkaufdatum' from cars where _id="+cars.getInt(0) +" and " +
							"spritsub>=" + kauf_ab + " and spritsub<=" + kauf_bis + " and neuwert>0";
					values = DBZugriff.getCursorRaw(verlaufSql + " union " + kaufSql + " union " + verlaufAddSql  + " order by ms");
				} else {
					values = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "kosten", "ts"},
							"car="+cars.getInt(0) +" AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);
				}
			}

			long [] xDaten2 = new long[values.getCount()];
			double [] yDaten2 = new double[values.getCount()];
			String [] datum2 = new String[values.getCount()];
			int [] tankIds2 = new int[values.getCount()];
						
			int idx = 0;
			while (values.moveToNext()) {
				xDaten2[idx] = values.getLong(1);
				yDaten2[idx] = values.getDouble(2);
				
				// Sale rows have no date string, so one is built from their milliseconds for the
				// month bucketing.
				if (values.getString(3).equals("verkaufdatum")) {
					datum2[idx] = Datum.getIntTimestampFromMs(xDaten2[idx]);
				}
				else {
					datum2[idx] = values.getString(3);
				}
				
				idx++;
			}
			values.close();
									

			xDaten[serien] = xDaten2;
			yDaten[serien] = yDaten2;
			datum[serien] = datum2;
			serien++;
			
		}	
		cars.close();
				
		// The earliest and latest entry over all cars give the first and last month; their date
		// strings, not the timestamps, feed Datum.monatDiff.
		int monatA = 0; 		
		int jahrA = 0;
		
		String str_von = "";		
		String str_bis = "";
		long long_von = Long.MAX_VALUE;
		long long_bis = Long.MIN_VALUE;
				
		//start und endzeit 
		for (int i = 0; i < cars.getCount(); i++) {
			for (int j = 0; j < xDaten[i].length; j++) {				
				if (xDaten[i][j] < long_von) {
					long_von = xDaten[i][j];
					str_von = datum[i][j];
				}
				if (xDaten[i][j] > long_bis) {
					long_bis = xDaten[i][j];
					str_bis = datum[i][j];
				}				
			}
		}
		
		// For periods starting with 'y' the month range is the period bounds instead of the data.
		if (zp.period.startsWith("y")) {
			str_von = Datum.getIntTimestampFromMs(a.start);			
			str_bis = Datum.getIntTimestampFromMs(a.stop);
		}
				
		// Anzahl Zeitraeume
		int diff = Datum.monatDiff(str_von, str_bis);
		// diff is the number of month buckets; valueDaten and valueDaten2 get that many slots per
		// car.
		monateDiff = diff - 1;	
		valueDaten = new long[cars.getCount()][diff];
		double [][] valueDaten2 = new double[cars.getCount()][diff];
		int [] monaterGeladen = new int[cars.getCount()];
		int [] monaterStart = new int[cars.getCount()];
		int [] monaterEnde = new int[cars.getCount()];
		
		// start ermitteln
		if (str_von.length() > 0) {			
			// The start date string is split on '-', its first field read as year and its second
			// as month.
			String[] datumSpalten = str_von.split("-");
			if (datumSpalten[0].length() < 1) jahrA = 0;
			else jahrA = Integer.valueOf(datumSpalten[0]);
			if (datumSpalten[1].length() < 1) monatA = 0;
			else monatA = Integer.valueOf(datumSpalten[1]);
		}
		
		//werte in ein auslesbares format speichern		
		for (int i = 0; i < cars.getCount(); i++) {
			offXWerte[i] = 0;
			int monaterStart_temp = 0;
			// The defaults 0 and 11 apply to 'y' periods, which keep twelve buckets; other periods
			// replace them with the months of the car's first and last entry.
			int monaterEnde_temp = 11;
			for (int j = 0; j < xDaten[i].length; j++) {
				int diffTime = Datum.monatDiff(jahrA,  monatA, datum[i][j]);
				// diffTime is the month offset of the entry from the start month; amounts in the
				// same month add up.
				valueDaten2[i][diffTime] += yDaten[i][j];				
				if (j == 0 && zp.period.startsWith("y") == false) {
					monaterStart_temp = diffTime;
				}
				if (j == xDaten[i].length-1 && zp.period.startsWith("y") == false) monaterEnde_temp = diffTime;
				
			}
			monaterGeladen[i] = monaterEnde_temp-monaterStart_temp+1;
			monaterStart[i] = monaterStart_temp;
			monaterEnde[i] = monaterEnde_temp;
			
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, hence monatA-1; set keeps the current time of day,
			// so each bucket's x value is the first of its month at the time of the call.
			cal.set(jahrA, monatA-1, 1);
			this.avg[i] = 0;
			double sum = 0.0;
			for (int j = 0; j <=  diff-1; j++) {
				// Months since the car's first bucket, counting that one as 1; earlier buckets
				// clamp it to 1 and push offXWerte past them.
				int diffMonate = j - monaterStart_temp + 1;
				if (diffMonate < 1) {
					offXWerte[i] = j + 1;
					diffMonate = 1; // Div by Zero sicherheitshalber verhindern							
				}
				valueDaten[i][j] = cal.getTimeInMillis(); 
				cal.add(Calendar.MONTH, 1);
				double yWert = valueDaten2[i][j];
				sum += yWert;

				// Running sum over months since the car's start: buckets 100, 50, 150 become 100,
				// 75, 100.
				if (datenTyp.equals("kostenLinien")) {
					valueDaten2[i][j] = (sum / diffMonate);
				}

				// avg adds the raw bucket value read before the running average replaced it.
				this.avg[i] += yWert;

			}
			
			StartStopMillis aa = new StartStopMillis();
			aa.getStartStopMillis(zp, carIds[i]);			
			
			// aa holds the bounds for this car. For kostenLinien, or when aa.zr is not positive,
			// avg becomes 0 and the line is hidden; otherwise kostenMonatlichLinien uses avgZR and
			// the other types divide the total by aa.zr.
			if ((aa.zr > 0) && !this.datenTyp.equals("kostenLinien")) {
				if (datenTyp.equals("kostenMonatlichLinien")) {
					avg[i] = avgZR[i];
				} else {
					this.avg[i] = this.avg[i] / aa.zr;
				}
				
			} else {
				this.avg[i] = 0;
			}
		}
		// The final arrays keep only the buckets from monaterStart to monaterEnde of each car.
		this.xDaten = new long[cars.getCount()][];
		this.yDaten = new double[cars.getCount()][];
				
		for (int i = 0; i < cars.getCount(); i++) {
			long [] xDaten2 = new long[monaterGeladen[i]];
			double [] yDaten3 = new double[monaterGeladen[i]];
			int idx = 0;
			for (int j = monaterStart[i]; j <= monaterEnde[i]; j++) {
				xDaten2[idx] = valueDaten[i][j];
				yDaten3[idx] = valueDaten2[i][j];
				idx++;
			}		
			this.xDaten[i] = xDaten2;
			this.yDaten[i] = yDaten3;
		}				
	}
	
	/**
	 * Each draw recomputes the frame and reloads the chosen data from the database before drawing,
	 * so setter changes need only an invalidate.
	 */
	public void onDraw(Canvas canvas) {
		// initZf resets ursprung and zfDim from the view size, which keeps addLeftOff shifts from
		// adding up across draws.
		initZf(canvas);
		
		canvas.drawColor(this.getResources().getColor(android.R.color.transparent));
		
		if (datenTyp.equals("verbrauch")) {
			if (Verbrauch.testVerbrauchDaten(car)) {
				this.fillLinienDaten();				
				this.getMinMaxWerte();

				if (this.yDaten.length > 0) {
					this.linienDiagramm(canvas);
					this.zeichneAchsen(canvas);
					achsenBeschriftung(canvas);	
				}
				else {
					errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
				}
			}
			else
				errorMsg(canvas, getResources().getString(R.string.chart_msg_vollbetankungen));			
		}	
		else if (datenTyp.equals("reichweite")) {
			if (Verbrauch.testReichweiteDaten(car)) {
				if (Verbrauch.testVerbrauchDaten(car)) {
					this.fillReichweiteDaten();
					this.getMinMaxWerte();
					if (this.yDaten.length > 0) {
						this.linienDiagramm(canvas);
						this.zeichneAchsen(canvas);
						achsenBeschriftung(canvas);	
					}
					else {
						errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
					}
				}
				else 
					errorMsg(canvas, getResources().getString(R.string.chart_msg_vollbetankungen));							
			}
			else {
				errorMsg(canvas, getResources().getString(R.string.chart_msg_tankinhalt));
			}
		}
		else if (datenTyp.equals("tachoLinien")) {
			this.fillTachoLinienDaten();
			this.getMinMaxWerte();			
			
			// Large values get a wider left margin for their labels; this runs after initZf and
			// before linienDiagramm reads ursprung and zfDim.
			if (this.yMax >= 100000)
				this.addLeftOff();
			
			// An odometer set whose maximum is not above 0.0001 counts as no data.
			if ((this.yDaten.length > 0) && this.yMax > 0.0001) {
				this.linienDiagramm(canvas);
				this.zeichneAchsen(canvas);
				achsenBeschriftung(canvas);				
			}
			else {
				errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
			}					
		}
		else if (datenTyp.equals("kmSpritKosten")) {
			if (Verbrauch.testVerbrauchDaten(car)) {
				this.fillkmSpritKostenLinienDaten();
				this.getMinMaxWerte();

				if (this.yDaten.length > 0) {
					this.linienDiagramm(canvas);
					this.zeichneAchsen(canvas);
					achsenBeschriftung(canvas);
				}
				else {
					errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
				}
			}
			else
				errorMsg(canvas, getResources().getString(R.string.chart_msg_vollbetankungen));
		}
		else if (datenTyp.equals("kmKosten")) {
			if (Verbrauch.testTankenDaten(car)) {
				this.fillKmKostenLinienDaten();
				this.getMinMaxWerte();

				if (this.yMax >= 100000) {
					this.addLeftOff();
				}

				if ((this.yDaten.length > 0) && this.yMax > 0.00000001) {
					this.linienDiagramm(canvas);
					this.zeichneAchsen(canvas);
					achsenBeschriftung(canvas);
				}
				else {
					errorMsg(canvas, getResources().getString(R.string.chart_msg_betankungen2));
				}
			}
			else
				errorMsg(canvas, getResources().getString(R.string.chart_msg_betankungen));
		}
		else if (datenTyp.equals("spritpreisLinien")) {
			// keineWerte is static and keeps the last result, so it is cleared before the fill
			// sets it again.
			this.keineWerte = false;
			this.fillSpritPreisLinienDaten();
			if (!this.keineWerte && xDaten != null && yDaten != null) {
				this.getMinMaxWerte();
				if (this.yMax >= 10.0)
					this.addLeftOff();
	
				this.linienDiagramm(canvas);
				this.zeichneAchsen(canvas);
				achsenBeschriftung(canvas);
			}
			else {
				errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
			}		
		}
		else if (datenTyp.equals("kostenLinien") || datenTyp.equals("kostenMonatlichLinien")) {
			// kostenLinien always spans the whole history, so period is forced to 'gesamt' for the
			// fill and restored afterwards; getMinMaxWerte also runs while it is changed.
			String termin = zp.period;
			if (datenTyp.equals("kostenLinien"))
				zp.period = "gesamt";
			this.fillKostenLinienDaten();
			
			this.getMinMaxWerte();
			
			if (this.yMax >= 100000) 
				this.addLeftOff();

			if (this.yDaten.length > 0) {
				this.linienDiagramm(canvas);
				this.zeichneAchsen(canvas);
				achsenBeschriftung(canvas);	
			}
			else {
				errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
			}  
			zp.period = termin;
		}
		else if (datenTyp.equals("spritkostenMonatlich")) {
			// Emptying kostenMode keeps purchase and sale out of the fuel cost months; it is not
			// restored.
			kostenMode = "";
			this.fillKostenLinienDaten();	
			this.getMinMaxWerte();
			
			if (this.yMax >= 100000) 
				this.addLeftOff();

			if (this.yDaten.length > 0) {
				this.linienDiagramm(canvas);
				this.zeichneAchsen(canvas);
				achsenBeschriftung(canvas);					
			}
			else {
				errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
			}			
		}
		else if (datenTyp.equals("monthlyDistanceLine")) {
			this.fillMonthlyDistanceLineData();
			this.getMinMaxWerte();

			if (this.yMax >= 100000)
				this.addLeftOff();

			if (this.yDaten.length > 0) {
				this.linienDiagramm(canvas);
				this.zeichneAchsen(canvas);
				achsenBeschriftung(canvas);
			}
			else {
				errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
			}
		}
		else if (datenTyp.equals("kostenKuchen")) {
			// The pie chart skips getMinMaxWerte and the line frame; kuchenDiagramm lays itself
			// out from displDim.
			this.fillKostenProzent();
			this.kuchenDiagramm(canvas);
		}
		

		
	}
	
	/**
	 * Draws at a fixed position near the top left and leaves the paint red and left-aligned for
	 * the next drawing step.
	 */
	private void errorMsg(Canvas canvas, String msg) {
		paint.setColor(Color.RED);
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(this.getNamesTextSize()+5);
		canvas.drawText(msg, 20, 50, paint);	
	}
	
	/**
	 * The x axis runs along the bottom of the frame and the y axis up its left edge, white in the
	 * dark theme and black otherwise.
	 */
	private void zeichneAchsen(Canvas canvas) {
		if (Helper.getPrefTheme().equals("dark"))
			paint.setColor(Color.WHITE);
		else
			paint.setColor(Color.BLACK);
		canvas.drawLine(ursprung.x, ursprung.y, ursprung.x + zfDim.x, ursprung.y, paint);
		canvas.drawLine(ursprung.x, ursprung.y-zfDim.y, ursprung.x, ursprung.y, paint);
	}
	
	/**
	 * Returns true for every event so the whole gesture stays with this view; the pie chart has no
	 * hit data, so taps are ignored there.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
			return true;

		if (datenTyp.equals("kostenKuchen"))
			return true;		
		
		Point p = new Point();
		
		p.x = event.getX();
		p.y = event.getY();

		Point selPoint = getSelectedPoint(p.x, p.y);
		int xX = (int)selPoint.x;
		int yY = (int)selPoint.y;

		// A tap that hits nothing keeps the previous selection, but the view still redraws.
		if (xX != -1 && yY != -1) {
			this.selectedX = xX;
			this.selectedY = yY;
			setDataPointTv();
		}

		this.invalidate();

		return true;
	}

	/**
	 * Hit-tests a tap against the positions stored by the last linienDiagramm call and returns the
	 * series index in x and the point index in y, or -1 for both.
	 */
	private Point getSelectedPoint(float x, float y) {
		Point selPoint = new Point();

		int touchRadius = getTouchRadius();

		selPoint.x = -1;
		selPoint.y = -1;

		if (datenPunkte == null)
			return selPoint;

		//pruefen auf Namen (Legende), nur wenn Linien und Namenbereiche uebereinstimmen
		if (namenBereiche != null && datenPunkte.length == namenBereiche.length) {
			// Legend entries are checked first, and only when both arrays have the same length;
			// each rectangle is widened by the touch radius above and below, and a hit selects the
			// first point of that series.
			for (int i = 0; i < this.datenPunkte.length; i++) {
				if (namenBereiche[i] == null)
					continue;

				if (x >= namenBereiche[i].x && x <= (namenBereiche[i].x + namenBereiche[i].w)
						&& y >= namenBereiche[i].y - touchRadius && y <= (namenBereiche[i].y + namenBereiche[i].h + touchRadius)) {
					selPoint.x = i;
					selPoint.y = 0;
					break;
				}
			}
		}

		//hat der Legenden-Check nichts gefunden, Datenpunkte pruefen
		if (selPoint.x == -1) {
			for (int i = 0; i < datenPunkte.length; i++) {
				if (datenPunkte[i] == null)
					continue;

				for (int j = 0; j < datenPunkte[i].length; j++) {
					// Each point has a square hit box of twice the touch radius; the first match
					// in series order wins, so where lines cross the lower series index is chosen.
					if ((x <= datenPunkte[i][j].x + touchRadius) && (x >= datenPunkte[i][j].x - touchRadius) && (y <= datenPunkte[i][j].y + touchRadius) && (y >= datenPunkte[i][j].y - touchRadius)) {
						selPoint.x = i;
						selPoint.y = j;
						break;
					}
				}

				if (selPoint.x > -1) {
					break;
				}
			}
		}

		return selPoint;
	}

	/**
	 * Computes the plot frame from the measured size. Example: 1000x2000 px at 320 dpi gives top
	 * 140+26=166, bottom 80+28=108, left 90 and right 30, so ursprung is (90, 1892) and zfDim is
	 * 880x1726.
	 */
	private void initZf(Canvas canvas) {
		displDim.x = this.getMeasuredWidth();
		displDim.y = this.getMeasuredHeight();
		
		int offsetTop = (int)(displDim.y * OFF_TOP) + addTopOff();
		int offsetBottom = (int)(displDim.y * OFF_BOTTOM) + addBottomOff();
		int offsetLeft = (int)(displDim.x * OFF_LEFT);
		// Views narrower than 320 px get 10 px more on the left for the y labels.
		if (displDim.x < 320)
			offsetLeft += 10;


		int offsetRight = (int)(displDim.x * OFF_RIGHT);

		// On small views the proportional margins are raised to at least 35 px at the top and 30
		// px at the bottom.
		if (offsetTop < OFF_TOP_MIN)
			offsetTop = (int)OFF_TOP_MIN;
		if (offsetBottom < OFF_BOTTOM_MIN)
			offsetBottom = (int)OFF_BOTTOM_MIN;								
		
		ursprung.x = offsetLeft;
		ursprung.y = (int)displDim.y - offsetBottom;
		
		zfDim.x = (int)displDim.x - offsetLeft - offsetRight;
		zfDim.y = (int)displDim.y - offsetTop - offsetBottom;
	}
	
	private void balkenDiagramm(Canvas canvas) {		
		int [] colors = { Color.RED, Color.BLUE, Color.GREEN };
		int breite = (int)(zfDim.x * 0.9 / xDaten[0].length);
		if (breite > 50) breite = 50;
		double max = getMax(yDaten[0]); 			
		int faktor = (int)(zfDim.y / max);
				
		for (int i = 0, idx=0; i < xDaten[0].length; i++, idx++) {
			if (idx > 2) idx = 0;
			paint.setColor(colors[idx]);
			
			zeichneBalken(canvas, i * breite, breite, yDaten[0][i], faktor );
			
			if (idx == 0) colors[0] -= 13107; 
			if (idx == 1) colors[1] -= 3355392; 
			if (idx == 2) colors[2] -= 3342387; 
			
		}			
	}
	
	private void zeichneBalken (Canvas canvas, int pos, int breite, double wert, double faktor) {		
		float height = (float)(wert*faktor);
		float rechteckOben = ursprung.y-height;

		canvas.drawRect((int)(pos+
				ursprung.x+balkenAbstand), 
						rechteckOben, 
						(int)(pos+ursprung.x+balkenAbstand+breite-balkenAbstand),
						ursprung.y, paint);		
	}
	
	/**
	 * Draws each series as circles joined by a path, with its name in the legend rows at the top
	 * and an optional dashed average, and records point and legend positions for onTouch.
	 */
	private void linienDiagramm(Canvas canvas) {
		if (Helper.getPrefTheme().equals("dark")) {
			this.colors = lineChartColorsDark;
		}
		else {
			this.colors = lineChartColorsLight;
		}

		yOff = (float)(yMin*1.0); // Verschiebung Mittellinie, bei >0 neues Ref., bei <0 Origin bleibt bei 0.0
		// yOff maps yMin to the x axis. Example: yMin 0, yMax 10 and a frame 500 px high give
		// yScale 50, so a value of 4 is drawn 200 px above ursprung.y.
		yScale = (float)(zfDim.y / (yMax-yOff));
		
		// Pixels per millisecond across the frame width.
		xScale = zfDim.x / (xMax-xMin);
		
		paint.setTextScaleX(1.0f);
		
		//fontHoehe
		float font_h = getNamesTextSize();
		float fY = (font_h + 5);
		float fX = 15;
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(font_h);
		int r = getPunktRadius();
		int wStrich = getLineWidth();
		int trenner = getNamesSpace();

		// Punkte-Daten fuer Punkte-Klick
		datenPunkte = new Point[xDaten.length][];
		// Recreated on every draw with one slot per series, so indexes always match xDaten.
		namenBereiche = new CarNameArea[xDaten.length];
		
		for (int i = 0; i < xDaten.length; i++) {
			
			// Series without points get neither a legend entry nor hit data; their slots stay
			// null.
			if (xDaten[i].length < 1 || yDaten[i].length < 1)
				continue;

			// Punkte-Daten fuer Punkte-Klick
			Point [] pData = new Point[xDaten[i].length]; 

			// Wraps the series index into the palette, the same as i % colors.length.
			int ix = i;
			while(ix >= colors.length) {
				ix -= colors.length;
			}
			paint.setColor(colors[ix]);
			
			// The selected series gets a bold italic, underlined name 10 % larger than the others,
			// and its points are filled.
			if (i == selectedX) {
				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
				paint.setTextSize(font_h * 1.1f);
				paint.setUnderlineText(true);
			}
			else {
				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				paint.setTextSize(font_h);	
				paint.setUnderlineText(false);
			}

			float breite = paint.measureText(carNames[i]);
			
			// Names flow left to right from x 15; when the next one plus 10 px would pass the
			// view's width, a new row starts one text height lower at the spacing offset.
			if (fX+breite+10 > displDim.x) {
				fY += (font_h + 5) ;
				fX = trenner;
			}
			
			canvas.drawText(carNames[i], fX, fY, paint);

			// Namensbereich fuer Klick auf die Legende
			CarNameArea cna = new CarNameArea();
			// Stored with its top edge, since drawText puts fY on the baseline.
			cna.x = fX;
			cna.y = fY - font_h;
			cna.w = breite;
			cna.h = font_h;
			namenBereiche[i] = cna;

			fX += breite + trenner;
			
			// Mittelwert-Linie nur oberhalb von yMin zeichnen
			if (avg[i] > 0 && avg[i] > yMin) {
				paint.setPathEffect(new DashPathEffect(getAvgPathEffect(), 0));
				paint.setStrokeWidth(wStrich);
				canvas.drawLine(ursprung.x, (float)(ursprung.y - (avg[i] - yOff) * yScale), ursprung.x + zfDim.x, (float)(ursprung.y - (avg[i] - yOff) * yScale), paint);
				paint.setPathEffect(null);
			}
			

			Path pfad = new Path();
			// The path starts at the first point; the loop then adds lineTo for each point,
			// including the first again.
			pfad.moveTo(ursprung.x + (xDaten[i][0] - xMin) * xScale, (float)(ursprung.y - (yDaten[i][0] - yOff) * yScale));

			for (int j = 0; j < xDaten[i].length; j++) {
				
				paint.setStyle(Style.STROKE);
				float pos_x = ursprung.x + (xDaten[i][j] - xMin) * xScale;
				float pos_y = (float)(ursprung.y - (yDaten[i][j] - yOff) * yScale);
				if (i == selectedX) {
						paint.setStyle(Style.FILL_AND_STROKE);
				}
				int radius = r;
				// The selected point is drawn 1.8 times larger.
				if (i == selectedX && j == selectedY) {
					radius = (int)(r*1.8);
				}
				paint.setStrokeWidth(wStrich);
				canvas.drawCircle(pos_x, pos_y, radius, paint);
				pfad.lineTo(pos_x, pos_y);

				// Punkte-Daten fuer Punkte-Klick
				Point pD = new Point();
				pD.x = pos_x;
				pD.y = pos_y;
				pData[j] = pD;
			}
			// Stroke width and style are reset after the path so later text and fills are not
			// drawn with them.
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(wStrich);
			canvas.drawPath(pfad, paint);
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(1);

			// Punkte-Daten fuer Punkte-Klick
			datenPunkte[i] = pData;
		}			
		
	}
	
	/**
	 * Draws x grid lines with date labels and five y grid lines with values; positions reuse
	 * xScale and yScale from linienDiagramm, so it must run after it.
	 */
	private void achsenBeschriftung(Canvas canvas) {
		
		if (Helper.getPrefTheme().equals("dark"))
			paint.setColor(labelingColorDark);
		else
			paint.setColor(labelingColorLight);
		float font_h = getTextSize();
				
		MyDecimalFormat df = new MyDecimalFormat();
		df.getPrefFormats();
		DecimalFormat dfStatVerbr = df.statDfVerbr;
		DecimalFormat dfStatSpritpreis = df.statDfSpritpreis;
		DecimalFormat dfStatKostenStrecke = df.statDfKostenStrecke;
		DecimalFormat dfChartKosten = df.getChartCostsFormat();
		DecimalFormat dfChartStrecke = df.getChartDistanceFormat();
		DecimalFormat dfStr = new DecimalFormat("0");
		// Three x intervals by default; when monateDiff is 1 or 2 it sets the count instead, so a
		// three-month chart gets two intervals.
		int gliederung = 3;
		if (monateDiff > 0 && monateDiff < 3) {
			gliederung = monateDiff;
		}
		
		paint.setTextSize(font_h);
		paint.setTextScaleX(0.8f);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		paint.setUnderlineText(false);
		
		// With a zero-width x range nothing is labelled.
		if (xMax > xMin) {
			// x-Achse: Datumsbeschriftung 5 px unterhalb der Achse
			long xStep = (xMax - xMin) / gliederung;
			for (long xx = 0; xx <= gliederung; xx++) {
				// The end labels are aligned inward so they stay inside the view.
				if (xx == 0) {
					paint.setTextAlign(Align.LEFT);
				}
				else if (xx == gliederung) {
					paint.setTextAlign(Align.RIGHT);
				}
				else {
					paint.setTextAlign(Align.CENTER);
				}
				long stamp = xMin + (xStep * xx);
				// Same mapping as the points: offset from xMin times xScale.
				float pos_x = xx * xStep * xScale + ursprung.x;
				
				canvas.drawLine(pos_x, ursprung.y-zfDim.y, pos_x, ursprung.y, paint);
				
				canvas.drawText(Datum.getDatestampFromMs(stamp), pos_x, ursprung.y + font_h + 5, paint);
			}

			paint.setTextAlign(Align.RIGHT);
			
			// Four equal y intervals from yMin to yMax; the top line lands on the frame's top edge
			// because yScale was computed from the same range.
			float yInt = (float)((yMax-yMin) / (double)4);
			for (int y_ = 0; y_ <= 4; y_++) {
				double wert = yMin + (y_ * yInt);			

				float pos_y = ursprung.y - (y_ * yInt * yScale);
				canvas.drawLine(ursprung.x, pos_y, ursprung.x + zfDim.x, pos_y, paint);
				
				// Formatter by chart type: the distance-cost and fuel price types are tested
				// first, then contains('kosten') catches kostenLinien, kostenMonatlichLinien and
				// spritkostenMonatlich; monthlyDistanceLine falls through to whole numbers.
				if (datenTyp.equals("verbrauch")) {
					canvas.drawText(""+(dfStatVerbr.format(wert))+"", ursprung.x - 3, pos_y + 0, paint);
				}
					
				else if (datenTyp.equals("kmKosten") || datenTyp.equals("kmSpritKosten")) {
					canvas.drawText(""+(dfStatKostenStrecke.format(wert)), ursprung.x - 3, pos_y + 0, paint);
				}
				else if (datenTyp.equals("spritpreisLinien"))	{
					canvas.drawText(""+(dfStatSpritpreis.format(wert)), ursprung.x - 3, pos_y + 0, paint);
				}				
				else if (datenTyp.contains("kosten")) {
					canvas.drawText(""+(dfChartKosten.format(wert)), ursprung.x - 3, pos_y + 0, paint);
				}
				else if (datenTyp.equals("reichweite") || datenTyp.equals("tachoLinien")) {
					canvas.drawText(""+(dfChartStrecke.format(wert)), ursprung.x - 3, pos_y + 0, paint);
				}
				else {
					canvas.drawText(""+(dfStr.format(wert)), ursprung.x - 3, pos_y + 0, paint);
				}

			}
		}
	}
	
	/**
	 * Draws the cost shares as a pie, the largest slice first clockwise from the top, with a
	 * percentage legend; a negative slot is shown as a ring behind a smaller pie.
	 */
	private void kuchenDiagramm(Canvas canvas) {
		
		paint.setTextAlign(Align.LEFT);

		// Werte werden prozentual angegeben
		DecimalFormat df = new DecimalFormat("0.0");
		
		String [] katNamen = this.getResources().getStringArray(R.array.master_kat_anzeige);
		// Diameter is 80 % of the shorter side; landscape uses the height and moves the pie 70 px
		// right, and portrait views below 350 px use 55 % of the height and narrower text.
		int d = (int)((displDim.x < displDim.y ? displDim.x : displDim.y) * 0.8);
		
		int kukuFaktX = 0;
		int kukuFaktY = 80;
		
		float kukuZoomFaktor = 1.0f;
		if (displDim.x > displDim.y) {
			d = (int)(displDim.y * 0.8);
			kukuFaktX = 70;
			kukuFaktY = 0;			
		}	
		else if (displDim.y < 350) {
			d = (int)(displDim.y * 0.55);
			kukuZoomFaktor = 0.8f;
			kukuFaktX = 20;
			kukuFaktY = 60;
		}

		int font_h = getNamesTextSize();
		
		int list_y = font_h+5;
		
		// Anzahl der Eintraege in der Legende
		int valuta_i = 0;
		
		double summe_e = 0;
		double summe_a = 0;
		
		// valuta_i counts non-zero slots for the legend; positive values add to summe_e, and
		// summe_a keeps a negative value (the last one if several).
		for (int i = 0; i < kosten.length; i++) {
			if (kosten[i] > 0)
				valuta_i++;
			if (kosten[i] < 0) {
				valuta_i++;
				summe_a = kosten[i];
				continue;
			}
			summe_e+=kosten[i];
		}					
		
		//Zeichnet den Kuchen um 1/6 kleiner, wenn das Minus existiert.
		int dKuchen = d;
		// With a negative share the pie shrinks to 5/6 of d so the ring of full diameter shows
		// around it.
		if (summe_a != 0) {
			dKuchen = (int)(((float)d*5)/6);
		}
	
		// Pie and ring are centred in the view plus the orientation shift.
		int kuchenX = (int)(displDim.x - (float)dKuchen) / 2 + kukuFaktX;
		int kuchenY = (int)(displDim.y - (float)dKuchen) / 2 + kukuFaktY;
		
		int ringX = (int)(displDim.x - (float)d) / 2 + kukuFaktX;
		int ringY = (int)(displDim.y - (float)d) / 2 + kukuFaktY;
		
		int color_index = 0;
		
		if (Helper.getPrefTheme().equals("dark"))
			colors = pieChartColorsDark;
		else
			colors = pieChartColorsLight;

		paint.setTextSize(font_h);
		paint.setTextScaleX(kukuZoomFaktor);
		
		
		// Nothing to draw when there is neither a positive total nor a negative share.
		if (summe_e > 0 || summe_a < 0) {
			// Legends with more than five entries are split into two columns; valuta_i becomes the
			// rounded-up half, so 7 entries put 4 in the first column.
			if (valuta_i > 5) {
				//Wert
				int iWert = valuta_i / 2;
				//das iWert muss aufgerundet werden.
				float fWert = valuta_i / 2.f;
				if (fWert != iWert)
					iWert++;
				valuta_i = iWert;
			}						
			
			double summe_a_temp = 0.0f; //immer = (-100.0f*summe_a/summe_e)
			
			if (summe_a < 0) {				
				float angle = 0.0f;
				// The ring's sweep is the negative share of the positive total, capped at 100 %:
				// summe_e 1000 and summe_a -250 give 25 % and a 90-degree arc from the top.
				summe_a_temp = -100.0f * (summe_a / summe_e);
				if (summe_a_temp > 100.0) summe_a_temp = 100.0f;
				angle =  ((float)summe_a_temp  * 3.6f);
				ArcShape as = new ArcShape(-90f, angle);
				ShapeDrawable drawable = new ShapeDrawable(as);
				
				if (Helper.getPrefTheme().equals("dark")) {
					paint.setColor(Color.rgb(170, 100, 255));
				}
				else {
					paint.setColor(Color.rgb(142, 0, 188));
				}
				
				drawable.getPaint().set(paint);
				drawable.setBounds(ringX, ringY, ringX+d, ringY+d);
				drawable.draw(canvas);
				
				if (Helper.getPrefTheme().equals("dark"))		
					paint.setColor(Color.WHITE);
				else
					paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle((int)displDim.x/2 + kukuFaktX, (int)displDim.y/2 + kukuFaktY, d/2, paint);
			}
			
			paint.setStyle(Paint.Style.FILL);
			
			// Labels follow the layout of kosten: fuel first, master category names in between,
			// purchase price last.
			String[] katen = new String[kosten.length];
			double[] katenWerte = new double[kosten.length];
			
			katen[0] = MyApp.getAppCtx().getString(R.string.stat_sprit);			
			for (int i = 1; i < kosten.length-1; i++) {			
				katen[i] = katNamen[i-1];
			}		
			katen[kosten.length-1] = getResources().getString(R.string.stat_kosten_kaufpreis);
			
			for (int i = 0; i < kosten.length; i++) {
				katenWerte[i] = kosten[i];
			}
			
			// Sorts values and labels together in descending order with pairwise swaps, so slices
			// and colours go from largest to smallest.
			for (int i = 0; i < katenWerte.length-1; i++) {				
				for (int j = i+1; j < katenWerte.length; j++) {
					if (katenWerte[i] < katenWerte[j]) {
						double temp = katenWerte[i];
						katenWerte[i] = katenWerte[j];
						katenWerte[j] = temp;
						String tempKat = katen[i];
						katen[i] = katen[j];
						katen[j] = tempKat;
					}
				}
			}
			
			
			float angle = 0.0f;
			float alRunding = -90f;
			float font_y = list_y;
			float font_x = 20;
			int count_valuta_i = 0;			

			for (int i = 0; i < kosten.length; i++) {
				double wert = katenWerte[i];																
					
				// Zero and negative values get no slice; each slice sweeps its share times 3.6
				// degrees and starts where the previous one ended.
				if (wert > 0) {
					double prozentWert = 100*(wert/summe_e);
					angle =  ((float)prozentWert  * 3.6f);
					ArcShape as = new ArcShape(alRunding, angle);
					ShapeDrawable drawable = new ShapeDrawable(as);
					alRunding = alRunding + angle;
										
					paint.setColor(colors[color_index]);
					drawable.getPaint().set(paint);					
					drawable.setBounds(kuchenX, kuchenY, kuchenX+dKuchen, kuchenY+dKuchen);					
					drawable.draw(canvas);
					
					color_index++;										
					canvas.drawText(""+katen[i] + " "+(df.format(100*(katenWerte[i]/summe_e)))+"%", font_x, font_y, paint);
					font_y += list_y;
					
					// In portrait the legend moves to the right half of the view after valuta_i
					// entries.
					if (++count_valuta_i == valuta_i && displDim.x < displDim.y) {
						font_x = displDim.x / 2f;
						font_y = list_y;
					}
					
					
				}							
				
			}
			if (summe_a < 0) {
				
				// The negative entry comes after the positive ones and may also have to start the
				// second column.
				if (count_valuta_i == valuta_i && displDim.x < displDim.y) {
					font_x = displDim.x / 2f;
					font_y = list_y;
				}
				
				if (Helper.getPrefTheme().equals("dark"))
					paint.setColor(Color.rgb(170, 100, 255));
				else
					paint.setColor(Color.rgb(142, 0, 188));
				
				canvas.drawText(""+katNamen[7] + " "+(df.format(summe_a_temp))+"%", font_x, font_y, paint);
			}
			
		}
		else {
			errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
		}
				
	}
	
	/**
	 * Collects x and y extremes over all series, widens x spans shorter than a day, and hands a
	 * non-empty y range to getYScaling.
	 */
	private void getMinMaxWerte() {
		this.xMax = Long.MIN_VALUE;
		this.xMin = Long.MAX_VALUE;
		this.yMax = -Double.MAX_VALUE;
		this.yMin = Double.MAX_VALUE;
		
		for (int i = 0; i < xDaten.length; i++) {	
			// Empty series return the Long sentinels and never win the comparisons.
			long xMin = getMin(xDaten[i]);
			long xMax = getMax(xDaten[i]);

			if (xMin < this.xMin) {	
				this.xMin= xMin;
			}
			if (xMax > this.xMax) {
				this.xMax = xMax;
			}
		}

		/* Zeitraum unter einem Tag: x-Bereich erweitern */
		if ((xMax-xMin) < (24*3600*1000)) {
			// For a span under one day, 'y' and custom periods take the full period bounds, others
			// end at now and start at least three days earlier. Example: a single point from
			// yesterday gives xMax now and xMin now minus three days.
			if (zp.period.startsWith("y") || zp.period.equals("custom")) {
				StartStopMillis ssM = new StartStopMillis();
				ssM.getStartStopMillis(zp, car);
				xMin = ssM.start;
				xMax = ssM.stop;
			}
			else {
				xMax = Calendar.getInstance().getTimeInMillis();
				if (xMax-(3*24*3600*1000) < xMin) {
					xMin = xMax-(3*24*3600*1000);
				}
			}
		}
		
		for (int i = 0; i < yDaten.length; i++) {
			double yMin = getMin(yDaten[i]);
			double yMax = getMax(yDaten[i]);
			
			if (yMin < this.yMin) {
				this.yMin = yMin; 
			}
			if (yMax > this.yMax) {
				this.yMax = yMax;
			}
		}

		// A flat series gets zero as minimum so the range is not empty; with all values zero yMax
		// stays equal to yMin and scaling is skipped.
		if (this.yMin == this.yMax)
			this.yMin = 0;

		if (this.yMax > this.yMin) {
			getYScaling();
		}
		
		
	}
	
	/**
	 * Returns -Double.MAX_VALUE for an empty array.
	 */
	public static double getMax(double [] a) {
		double max = -Double.MAX_VALUE;
		for (double value : a) {
			if (max < value)
				max = value;
		}
		return max;
	}

	/**
	 * Returns Double.MAX_VALUE for null or empty input; the long versions below behave alike with
	 * the Long bounds.
	 */
	public static double getMin(double [] a) {
		double min = Double.MAX_VALUE;
		if (a != null) {
			for (double value : a) {
				if (min > value)
					min = value;
			}
		}		
		return min;		
	}
	
	public static long getMax(long [] a) {
		long max = Long.MIN_VALUE;
		if (a != null) {
			for (long value : a) {
				if (max < value)
					max = value;
			}
		}		
		return max;
	}	
	
	public static long getMin(long [] a) {
		long min = Long.MAX_VALUE;
		if (a != null) {
			for (long value : a) {
				if (min > value)
					min = value;
			}
		}		
		return min;
	}
	
	/**
	 * Widens and rounds the y range. Example with data 20 to 30 and yScaleLevel 2: the margin is
	 * 2, giving 18 to 32; yMin stays 18, and round moves 32 up to 34, so the span 16 splits into
	 * four steps of 4 (labels 18, 22, 26, 30, 34).
	 */
	private void getYScaling() {
		minYWert = this.yMin;
		maxYWert = this.yMax;
		double abstand = this.yMax - this.yMin;

		// Positive data never get a negative minimum from the margin; data already below zero can
		// go further down.
		if (yScaleLevel < 3) {

			if (yScaleLevel == 1) {
				abstand *= 0.8;
			}
			else if (yScaleLevel == 2) {
				abstand *= 0.2;
			}
			this.yMax += abstand;

			if (minYWert >= 0) {
				this.yMin -= abstand;
				if (this.yMin < 0)
					this.yMin = 0;
			} else {
				this.yMin -= abstand;
			}
		}

		// yNull setting
		if (showYNull == true && this.yMin > 0) {
			// showYNull is applied before rounding, so the rounded maximum is checked against the
			// zero-based range.
			this.yMin = 0;
		}

		if (yScaleLevel < 3) {
			// Y-Bereich runden
			if ((maxYWert - minYWert) >= 1.0) {
				// Spans of at least 1 round to steps of a hundredth of the next power of ten;
				// smaller spans round to one decimal, e.g. 0.462 to 0.938 becomes 0.4 to 1.0.
				if (this.yMin > 0)
					this.yMin = getRounded(this.yMin, true);

				double round_off_n = getRounded(this.yMax, true);

				// If the rounded maximum would not cover the largest value, the distance from yMin
				// is doubled instead, and kept only if that covers it.
				if (round_off_n >= this.maxYWert && round_off_n > this.yMin) {
					this.yMax = round_off_n;
				} else {
					round_off_n += round_off_n - this.yMin;
					if (round_off_n >= this.maxYWert
							&& round_off_n > this.yMin) {
						this.yMax = round_off_n;
					}
				}

			} else {
				// Anzahl Nachkommastellen auf 1 reduzieren
				// Ymin immer nach unten > 0,0
				if (this.yMin > 0)
					this.yMin = round2(this.yMin, false);
				// Ymax immer nach oben
				this.yMax = round2(this.yMax, true);
			}
		}

	}

	/**
	 * @param roundUp true, wenn nach der Rundung aufgefuellt werden soll
	 * @return gerundete Zahl
	 */
	private double getRounded(double min, boolean roundUp) {
		
		// Finds the smallest power of ten from 1 up to 10^9 that exceeds the value's magnitude and
		// rounds with it; larger values come back unchanged. Example: 1234 stops at 10000.
		for (int x = 1; x <= (1000000000); x=(x*10)) {
			double a = min / x;	
			if ((int)a == 0) {
				return round(min, x, roundUp);
			}
		}		
		
		return min;
	}

	/**
	 * Cuts the value down to a multiple of roundFactor/100, at least 1: 1234 with factor 10000
	 * becomes 1200.
	 */
	private double round (double extMin, int roundFactor, boolean roundUp) {
		
		int roundInt = roundFactor/100;
		if (roundInt < 1) roundInt = 1;				
	    double off_n = ((int)(extMin / roundInt)) * roundInt;
	    
	    double result = off_n;

		if (roundUp) {
			double controll = 0.0;
			double rest = 0.0;

			double minY = this.yMin;

			int counter = 1;
			// When rounding up, adds one step at a time, at most three, until the distance to the
			// current yMin is a multiple of 4, so the four y intervals get even values; level 1
			// adds one more step and repeats the check.
			do {
				controll = result - minY;
				rest = controll % 4;
				if (rest > 0.0) {
					if (counter > 3) {
						break;
					} else {
						result += roundInt;
					}
				}
				else {
					break;
				}
				counter++;

			} while (true);

			if (yScaleLevel == 1) {
				result += roundInt;

				counter = 1;
				do {
					controll = result - minY;
					rest = controll % 4;
					if (rest > 0.0) {
						if (counter > 3) {
							break;
						} else {
							result += roundInt;
						}
					}
					else {
						break;
					}
					counter++;

				} while (true);

			}
		}
		    
		return result;
	}
	
	/**Setzt den Text zum ausgewaehlten Datenpunkt im Chart-Footer und den Status der Buttons.*/
	public void setDataPointTv() {
		// Builds the footer HTML for the selected point (series name, date and value, and the
		// average when the chart shows it) and sets the prev/next buttons; without a selection it
		// shows the tap hint and hides both.
		String html = "";
		String xText = "";
		String yText = "";
		String yText1 = "";
		DecimalFormat df;

		MyDecimalFormat mdf = new MyDecimalFormat();
		mdf.getPrefFormats();
		DecimalFormat dfVerbr = mdf.statDfVerbr;
		DecimalFormat dfSpritpreis = mdf.statDfSpritpreis;
		DecimalFormat dfKostenStrecke = mdf.statDfKostenStrecke;
		DecimalFormat dfKosten = mdf.statDfKosten;
		DecimalFormat dfKostenMonatlich = mdf.statDfKostenMonatlich;
		DecimalFormat dfStrecke = mdf.statDfStrecke;

		if (selectedX != -1 && selectedY != -1) {

			xText = Datum.getDatestampFromMs(xDaten[selectedX][selectedY]);


			double value = yDaten[selectedX][selectedY];
			double avgVal = avg[selectedX];

			// Value format by chart type; a type without a match leaves value and average empty.
			if (datenTyp.equals("verbrauch")) {
				df = dfVerbr;
			} else if (datenTyp.equals("reichweite") || datenTyp.equals("tachoLinien") || datenTyp.equals("monthlyDistanceLine")) {
				df = dfStrecke;
			} else if (datenTyp.equals("kostenMonatlichLinien") || datenTyp.equals("spritkostenMonatlich")) {
				df = dfKostenMonatlich;
			} else if (datenTyp.equals("kostenLinien")) {
				df = dfKosten;
			} else if (datenTyp.equals("spritpreisLinien")) {
				df = dfSpritpreis;
			} else if (datenTyp.equals("kmKosten") || datenTyp.equals("kmSpritKosten")) {
				df = dfKostenStrecke;
			} else {
				df = null;
			}

			if (df != null) {
				yText = df.format(value);
				yText1 = df.format(avgVal);
			}

			html += String.format("<b>%s</b><br/>\n", carNames[selectedX]);

			// Monthly charts show only month and year: 'yyyy-MM-dd' keeps the first 7 characters
			// and 'dd.MM.yyyy' characters 3 to 9; other date formats stay whole.
			if (datenTyp.contains("Monatlich") || datenTyp.equals("kostenLinien") || datenTyp.equals("monthlyDistanceLine")) {

				String sdf = Helper.getPrefDateFormat();

				if (sdf.equals("yyyy-MM-dd")) {
					xText = xText.substring(0, 7);
				} else {
					if (sdf.equals("dd.MM.yyyy")) {
						xText = xText.substring(3, 10);
					}
				}

				html += String.format("<b>%s: %s %s</b><br/>\n", xText, yText, "");
			} else {

				html += String.format("<b>%s: %s %s</b><br/>\n", xText, yText, "");
			}

			// Mittelwert nur anzeigen, wenn vorhanden und oberhalb von yMin
			if (avg[selectedX] > 0 && avg[selectedX] > yMin) {
				// Same condition as for the dashed line in linienDiagramm.
				html += String.format("%s: %s %s", MyApp.getAppCtx().getString(R.string.chart_mittel), yText1, "");
			}

			// Buttons hide at the ends of the series so stepping cannot leave it.
			if (selectedY == 0)
				setDpBtnStatus("prev", View.INVISIBLE);
			else
				setDpBtnStatus("prev", View.VISIBLE);

			if (selectedY == xDaten[selectedX].length - 1)
				setDpBtnStatus("next", View.INVISIBLE);
			else
				setDpBtnStatus("next", View.VISIBLE);

		} else {
			html += MyApp.getAppCtx().getString(R.string.chart_tap_html);

			setDpBtnStatus("prev", View.INVISIBLE);
			setDpBtnStatus("next", View.INVISIBLE);
		}

		// This view must carry the id chartView, since View.findViewById searches only itself and
		// its children; the footer is a RelativeLayout sibling whose first TableLayout row holds
		// the text at child 0.
		ViewGroup c = (ViewGroup) findViewById(R.id.chartView).getParent();
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			if (v.getId() == R.id.chartFooter) {
				TableLayout tl = (TableLayout) ((RelativeLayout) v)
						.getChildAt(0);
				TableRow tr = (TableRow) tl.getChildAt(0);
				TextView tv = (TextView) tr.getChildAt(0);
				tv.setText(Html.fromHtml(html));
				break;
			}
		}

	}

	/** Status der Buttons (next/prev) im Chart-Footer.*/
	private void setDpBtnStatus(String btn, int visibility) {
		// Uses the same footer path as setDataPointTv; 'prev' is child 1 and 'next' child 2 of the
		// row, other names change nothing.
		ViewGroup c = (ViewGroup) findViewById(R.id.chartView).getParent();
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			if (v.getId() == R.id.chartFooter) {
				TableLayout tl = (TableLayout) ((RelativeLayout) v).getChildAt(0);
				TableRow tr = (TableRow) tl.getChildAt(0);
				int idx = -1;
				if (btn.equals("prev"))
					idx = 1;
				else
					if (btn.equals("next"))
						idx = 2;
				if (idx == -1)
					break;
				ImageButton btnView = (ImageButton)tr.getChildAt(idx);
				btnView.setVisibility(visibility);
				break;
			}
		}		
	}

	/**
	 * Monthly cost mean of one car: the monthly share of every posten row with costs in the
	 * period, fuel costs divided by ss.zr, and in 'gesamt' mode purchase minus sale divided by
	 * ss.zrKauf.
	 */
	private double kostenMonatlichMittel(StartStopMillis ss, int car, String kostenMode, ZeitraumParam zp) {
		// Overwrites the caller's ss with this car's bounds.
		ss.getStartStopMillis(zp, car);

		// Posten mit Wiederholung und Einmalzahlung
		Cursor posten = DBZugriff.getCursorRaw("select _id,wh,wh_aktiv,einmal_zahlung from posten");

		double sum1 = 0;

		while (posten.moveToNext()) {
			String wh = posten.getString(posten.getColumnIndex("wh"));

			// Rows with wh_aktiv 0 are passed to kostenSubKat with 'none' as wh.
			if (posten.getInt(posten.getColumnIndex("wh_aktiv")) == 0) {
				wh = "none";
			}

			Werte w = StatCalc.kostenSubKat(ss.start, ss.stop, car, posten.getInt(posten.getColumnIndex("_id")), wh, posten.getInt(posten.getColumnIndex("einmal_zahlung")), ss.zr);
			// Only rows with a positive sum1 add their monthly value.
			sum1 += (w.sum1 > 0) ? w.monthly : 0;
		}
		posten.close();

		//Spritkosten (tab verlauf)
		Cursor cursr = DBZugriff.getCursorRaw("select sum(kosten) from verlauf where kat=0 and car="+car+" and tsm>="+ss.start+" and tsm<="+ss.stop);
		if (cursr.moveToFirst()) {
			sum1 += (cursr.getDouble(0) / ss.zr);
		}
		cursr.close();		

		// Kaufpreis abzueglich Verkaufswert, nur bei Kostenmodus gesamt
		if (kostenMode.equalsIgnoreCase("gesamt")) {
			double kaufpreis = 0;

			// As in the other purchase checks, 'gesamt' counts purchases from time 0.
			long ms = ss.start;
			if (zp.period.equals("gesamt")) {
				ms = 0L;
			}

			cursr = DBZugriff.getCursorRaw("select kaufpreis from cars where _id="+car
					+" and kaufdatum_ms>="+ms+" and kaufpreis>0");
			if (cursr.moveToFirst()) {
				kaufpreis = cursr.getDouble(0);
			}
			cursr.close();

			double fahrZRKosten = kaufpreis;

			cursr = DBZugriff.getCursorRaw("select neuwert from cars where _id="+car
					+" and spritsub>="+ms+" and spritsub<="+ss.stop+" and neuwert>0");
			if (cursr.moveToFirst()) {
				fahrZRKosten -= cursr.getDouble(0);
			}
			cursr.close();

			// Example: price 12000 minus sale 6000 over a zrKauf of 24 adds 250 per month.
			double kmonat = (fahrZRKosten/ss.zrKauf);
			sum1 += kmonat;
		}

		return sum1;
	}

	/**Text-Groesse fuer Beschriftung der Chart-Achsen in Werten.*/
	private int getTextSize() {
		// Axis label size by density bucket, e.g. 420 dpi gives 31 and 240 dpi gives 15;
		// addBottomOff reserves the same height below the frame.
		int d = getResources().getDisplayMetrics().densityDpi;
		if (d >= 640) {
			return 42;
		}
		else if (d >= 480) {
			return 35;
		}
		else if (d >= 420) {
			return 31;
		}
		else if (d >= 320) {
			return 28;
		}
		else if (d >= 160) {
			return 15;
		}
		else {
			return 9;
		}
	}

	/**Text-Groesse fuer die Namen der Linien bzw. die Legende im Kuchendiagramm.*/
	private int getNamesTextSize() {
		// Scales with density: 240 dpi gives 24, 480 dpi gives 40.
		int d = getResources().getDisplayMetrics().densityDpi;
		if (d < 320) {
			return d / 10;
		}
		else {
			return d / 12;
		}
	}
	/**
	 * Half the side of the square hit box around points, and the vertical slack around legend
	 * names.
	 */
	private int getTouchRadius() {
		int d = getResources().getDisplayMetrics().densityDpi;
		if (d >= 640) {
			return 40;
		}
		else if (d >= 480) {
			return 35;
		}
		else if (d >= 320) {
			return 30;
		}
		else {
			return 25;
		}
	}
	/**Top-Offset fuer den Zeichnungsbereich, damit genug Platz fuer die Namen der Linien bleibt.*/
	private int addTopOff() {
		// One names text height keeps the first legend row above the frame.
		return getNamesTextSize();
	}
	/**Bottom-Offset fuer den Zeichnungsbereich, damit genug Platz fuer die Beschriftung der x-Achse bleibt.*/
	private int addBottomOff() {
		return getTextSize();
	}
	private int addLeftOff_old() {
		int leftOff = 0;
		// nur im Hochformat, abhaengig von der Density
		if (getMeasuredHeight() > getMeasuredWidth()) {
			int d = getResources().getDisplayMetrics().densityDpi;
			if (d >= 640) {
				leftOff = 30;
			}
			else if (d >= 480) {
				leftOff = 20;
			}
			else if (d >= 320) {
				leftOff = 10;
			}
			else {
				leftOff = 0;
			}
		}
		
		return leftOff;
	}

	/**Erzeugung des Left-Offsets fuer Zeichnungsbereich. Damit genug Platz fuer Bezeichnung Yachse.*/
	private void addLeftOff() {
		// Moves the origin right and narrows the frame by the same amount, 20 to 35 px by density
		// and nothing below 240 dpi; it acts on the frame set by initZf in the current draw.
		int off = 0;

		int d = getResources().getDisplayMetrics().densityDpi;
		if (d >= 640) {
			off = 35;
		}
		else if (d >= 480) {
			off = 30;
		}
		else if (d >= 320) {
			off = 25;
		}
		else if (d >= 240) {
			off = 20;
		}

		ursprung.x += off;
		zfDim.x -= off;
	}
	/**Radius fuer Punkte auf Linie.*/
	private int getPunktRadius() {
		// Point radius by density; the selected point uses 1.8 times this.
		int radius = 0;
		int d = getResources().getDisplayMetrics().densityDpi;
		if (d >= 640) 
			radius = 12;
		else 
			if (d >= 480)
			radius = 11;
		else
			if (d >= 420)
			radius = 9;
		else
			if (d >= 320)
			radius = 6;
		else
			radius = 4;
		return radius;		
	}

	/**Linienbreite.*/
	private int getLineWidth() {
		// Stroke width for lines, circles and the average dash.
		int wStrich = 0;
		int d = getResources().getDisplayMetrics().densityDpi;
		if (d >= 640) 
			wStrich = 6;
		else 
			if (d >= 480)
				wStrich = 5;
		else
			if (d >= 320)
				wStrich = 4;
		else
			wStrich = 2;
		return wStrich;		
	}

	/**Abstand bei den FarbNamen (Linienbezeichnung).*/
	private int getNamesSpace() {
		// Gap between legend names and the x start of wrapped legend rows.
		int trenner = 0;
		int d = getResources().getDisplayMetrics().densityDpi; 
		if (d >= 640) 
			trenner = 30;
		else 
			if (d >= 480)
				trenner = 24;
			else
				if (d >= 420)
					trenner = 20;
				else
					if (d >= 320)
						trenner = 18;					
					else
						trenner = 10;
		return trenner;
	}

	/**Abstand bei dem Avg-PathEffect.*/
	private float[] getAvgPathEffect() {
		// Dash and gap lengths for the DashPathEffect of the average line, longer on denser
		// screens.
		int d = getResources().getDisplayMetrics().densityDpi;
		int p1 = 10;
		int p2 = 5;

		if (d >= 640) {
			p1 = 22;
			p2 = 10;
		}
		else {
			if (d >= 480) {
				p1 = 18;
				p2 = 8;
			}
			else {
				if (d >= 320) {
					p1 = 14;
					p2 = 6;
				}	
				else {
					p1 = 10;
					p2 = 4;
				}
			}
		}

		float pattern[] = { p1, p2 };
		return pattern;
	}
	
	/**Beschriftung Chartachse dynamisch je nach Prefs Einheiten setzen.*/
	private String getBeschriftung(String typ) {
		Resources res = this.getResources();
		SharedPreferences preferences = MyApp.getPrefs();			
		String vol = preferences.getString("verbrauch", "l/100km");
		
		if (vol.startsWith("mpg")) {
			vol = "mpg";
		}
		
		String km = preferences.getString("entfernung", "km");
		String wa = preferences.getString("waehrung", "EUR");
		String vo = preferences.getString("vol", "l");
		if (vo.startsWith("gal")) {
			vo = "gal";
		}		
		
		if (typ.equals("verbrauch"))	{
			return "["+vol+"]";
		}			
		else
			if (typ.equals("reichweite"))	{
				return "["+km+"]";
			}					
			else	
			if (typ.equals("tachoLinien")) {
				return "["+km+"]";
			}
		else
			if (typ.contains("monthlyDistance")) {
				return "["+km+"]";
			}
		else
			if (typ.equals("kostenLinien"))	{
				return "["+wa+"]";
			}		
		else
			if (typ.equals("spritkostenMonatlich"))	{
				return "["+wa+"]";
			}
		else
			if (typ.equals("kostenMonatlichLinien"))	{
				return "["+wa+"]";
			}
		else
			if (typ.equals("spritpreisLinien"))	{
				return "["+wa+"/"+vo+"]";	
			}
		else
			if (typ.equals("kmKosten") || typ.equals("kmSpritKosten"))	{
				res.getString(R.string.kilometer);
				if (km.equals("mi")) res.getString(R.string.mile);
				return "["+wa+"/"+km+"]";	
			}
		
		return "";
	}

	/**
	 * Monthly distance per car, bucketed like fillKostenLinienDaten: entfernung0 of kat 0 entries
	 * is summed per month over the common month range, then cut to each car's first and last
	 * month; avg is the total of all buckets divided by aa.zr.
	 */
	public void fillMonthlyDistanceLineData() {
		String w_total = Cars.getCarWhere(car, "cars", "_id");
		StartStopMillis a = new StartStopMillis();
		a.getStartStopMillis(zp, car);

		long start_ms = a.start;
		long end_ms = a.stop;

		if (zp.period.equals("gesamt")) {
		}

		// Cars qualify only through kat 0 entries in the period, each listed once by the distinct
		// join.
		String werte2 = "cars._id=verlauf.car AND " + "kat=0" + " AND tsm>=" + a.start + " AND tsm<=" + a.stop;
		w_total += " AND ("+ werte2 + ")";

		//Erklaerung: Alle Cars aus cars tabelle auswaehlen, fuer diese dann Values rausholen.
		Cursor cars = DBZugriff.getCursor("cars,verlauf", true, new String [] {"cars._id", "carname",}, w_total, null, null);

		long [][] xDaten = new long[cars.getCount()][]; // Linie, Spalte
		long [][] valueDaten;
		double [][] yDaten = new double[cars.getCount()][]; // Linie, Spalte
		String [][] datum = new String[cars.getCount()][];

		carIds = new int[cars.getCount()];
		carNames = new String[cars.getCount()];
		offXWerte = new int[cars.getCount()];
		avg = new double[cars.getCount()];
		avgZR = new double[cars.getCount()];

		int serien = 0;
		while (cars.moveToNext()) {
			carIds[serien] = cars.getInt(0);
			carNames[serien] = cars.getString(1);

			this.avg[serien] = 0.0;

			Cursor values;
			values = DBZugriff.getCursor("verlauf", false, new String[] {"_id", "tsm", "entfernung0", "ts"},
					"kat=0 AND car="+cars.getInt(0) +" AND tsm>=" + a.start + " AND tsm<=" + a.stop, "tsm", null);

			long [] xDaten2 = new long[values.getCount()];
			double [] yDaten2 = new double[values.getCount()];
			String [] datum2 = new String[values.getCount()];
			int [] tankIds2 = new int[values.getCount()];

			int idx = 0;
			while (values.moveToNext()) {
				xDaten2[idx] = values.getLong(1);
				yDaten2[idx] = values.getDouble(2);

				datum2[idx] = values.getString(3);

				idx++;
			}
			values.close();


			xDaten[serien] = xDaten2;
			yDaten[serien] = yDaten2;
			datum[serien] = datum2;
			serien++;

		}
		cars.close();

		int monatA = 0; 		
		int jahrA = 0;

		String str_von = "";		
		String str_bis = "";
		long long_von = Long.MAX_VALUE;
		long long_bis = Long.MIN_VALUE;

		//start und endzeit 
		for (int i = 0; i < cars.getCount(); i++) {
			for (int j = 0; j < xDaten[i].length; j++) {				
				if (xDaten[i][j] < long_von) {
					long_von = xDaten[i][j];
					str_von = datum[i][j];
				}
				if (xDaten[i][j] > long_bis) {
					long_bis = xDaten[i][j];
					str_bis = datum[i][j];
				}				
			}
		}

		if (zp.period.startsWith("y")) {
			str_von = Datum.getIntTimestampFromMs(a.start);
			str_bis = Datum.getIntTimestampFromMs(a.stop);
		}

		// Anzahl Zeitraeume
		int diff = Datum.monatDiff(str_von, str_bis);
		monateDiff = diff - 1;
		valueDaten = new long[cars.getCount()][diff];
		double [][] valueDaten2 = new double[cars.getCount()][diff];
		int [] monaterGeladen = new int[cars.getCount()];
		int [] monaterStart = new int[cars.getCount()];
		int [] monaterEnde = new int[cars.getCount()];

		// start ermitteln
		if (str_von.length() > 0) {
			String[] datumSpalten = str_von.split("-");
			if (datumSpalten[0].length() < 1) jahrA = 0;
			else jahrA = Integer.valueOf(datumSpalten[0]);
			if (datumSpalten[1].length() < 1) monatA = 0;
			else monatA = Integer.valueOf(datumSpalten[1]);
		}

		//werte in ein auslesbares format speichern
		for (int i = 0; i < cars.getCount(); i++) {
			offXWerte[i] = 0;
			int monaterStart_temp = 0;
			int monaterEnde_temp = 11;
			for (int j = 0; j < xDaten[i].length; j++) {
				// Month offset from the common start month; distances in the same month add up.
				int diffTime = Datum.monatDiff(jahrA,  monatA, datum[i][j]);
				valueDaten2[i][diffTime] += yDaten[i][j];
				if (j == 0 && zp.period.startsWith("y") == false) {
					monaterStart_temp = diffTime;
				}
				if (j == xDaten[i].length-1 && zp.period.startsWith("y") == false) monaterEnde_temp = diffTime;

			}
			monaterGeladen[i] = monaterEnde_temp-monaterStart_temp+1;
			monaterStart[i] = monaterStart_temp;
			monaterEnde[i] = monaterEnde_temp;

			Calendar cal = Calendar.getInstance();
			cal.set(jahrA, monatA-1, 1);
			this.avg[i] = 0;
			for (int j = 0; j <=  diff-1; j++) {
				int diffMonate = j - monaterStart_temp + 1;
				// Buckets before the car's first month move offXWerte past them.
				if (diffMonate < 1) {
					offXWerte[i] = j + 1;
				}
				valueDaten[i][j] = cal.getTimeInMillis();
				cal.add(Calendar.MONTH, 1);
				double yWert = valueDaten2[i][j];

				this.avg[i] += yWert;

			}

			StartStopMillis aa = new StartStopMillis();
			aa.getStartStopMillis(zp, carIds[i]);

			// An aa.zr not above zero hides the average line.
			if ((aa.zr > 0)) {
				this.avg[i] = this.avg[i] / aa.zr;
			} else {
				this.avg[i] = 0;
			}
		}

		this.xDaten = new long[cars.getCount()][];
		this.yDaten = new double[cars.getCount()][];

		for (int i = 0; i < cars.getCount(); i++) {
			long [] xDaten2 = new long[monaterGeladen[i]];
			double [] yDaten3 = new double[monaterGeladen[i]];
			int idx = 0;
			for (int j = monaterStart[i]; j <= monaterEnde[i]; j++) {
				xDaten2[idx] = valueDaten[i][j];
				yDaten3[idx] = valueDaten2[i][j];
				idx++;
			}
			this.xDaten[i] = xDaten2;
			this.yDaten[i] = yDaten3;
		}

	}

	/**Rundet auf eine Nachkommastelle ab; bei aufrunden wird ein abgeschnittener
	 * Rest um 0.1 aufgerundet. */
	private double round2(double min, boolean aufrunden) { 
		// Example: 0.462 gives 0.4, 0.938 rounded up gives 1.0, and 0.5 rounded up stays 0.5 since
		// nothing was cut; (int) truncates toward zero, so -0.25 becomes -0.2.
		double betrag = 10;
		double roundOffN = min*betrag;
		double abgeschnitten = (int)roundOffN;
		double rundet = abgeschnitten / betrag;
		if (aufrunden && (roundOffN != abgeschnitten)) {	
			rundet += 0.1; 
		}
		return rundet;
	}
}
