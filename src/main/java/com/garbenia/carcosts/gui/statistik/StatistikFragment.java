/*
 * Renders the car cost and fuel statistics screen as HTML tables shown in one WebView or, in the
 * wide layout, two. On resume, on a category change from the options menu and when the month/year
 * cost toggle flips, kontroller reads the selected car and period, asks StatCalc and the database
 * for figures, and concatenates the sections built by uebersichtKosten, strecken, kostenDetail,
 * verbrauch, tankenDetail and tankstellen from small row helpers. The chosen period lives in
 * zeitraumParam and is changed through the DatenAuswahl activity, whose result onActivityResult
 * applies before onResume redraws. The last rendered HTML is kept so the print menu can swap its
 * placeholders for a dated heading and open PrintActivity.
 */
package com.garbenia.carcosts.gui.statistik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.Strecke;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.DatenAuswahl;
import com.garbenia.carcosts.gui.common.Help;
import com.garbenia.carcosts.gui.common.PrintActivity;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * statKat is a static field, so the chosen category is shared by all instances and survives a
 * recreated fragment in the same process, while the period and the cost mode belong to each
 * instance.
 */
public class StatistikFragment extends Fragment {

	/**
	 * Request code passed to startActivityForResult in starteDatenAuswahl and matched again in
	 * onActivityResult.
	 */
	static final int DATENAUSWAHL_ID = 1;

	/**
	 * Parallel arrays refilled by getCars during setup and on every resume; here they only feed
	 * the period label built by Zeitraum.datenAuswahlString.
	 */
	private int[] carIds = null;
	private String[] carNames;

	/**
	 * Period used by every section. On a fresh object isSet is false, which makes setupUI load the
	 * stored default through getZeitraum.
	 */
	private ZeitraumParam zeitraumParam = new ZeitraumParam();

	static DecimalFormat vbDF = new DecimalFormat("0.0");
	static DecimalFormat gesKostenDF = new DecimalFormat("0");
	static DecimalFormat kostenDF = new DecimalFormat("0.0");
	static DecimalFormat kostenDF2 = new DecimalFormat("0.00");
	static DecimalFormat kostenDF3 = new DecimalFormat("0.000");
	static DecimalFormat streckeDF = new DecimalFormat("0");

	/**
	 * Either "monat" or "jahr", set by the cost toggle; kostenDetail divides totals by the months
	 * in the period for "monat" and multiplies that result by 12 for "jahr".
	 */
	String kostenMode = "monat";

	static boolean carInit = false;
	static boolean katInit = false;
	static boolean zrInit = false;
	/**
	 * One of "kennwerte", "verbrauch" or "kosten". Only the single-WebView layout switches content
	 * on it; the wide layout always renders every section.
	 */
	static String statKat = "kennwerte";

	/**
	 * HTML text rebuilt by errorMessages on each render; when it is non-empty the message button
	 * is shown, and tapping it passes this text to the help screen.
	 */
	String errorMsg = "";

	private boolean hideRoadtypePercent = false;

	private View mView = null;

	private Menu mMenu;
	private MenuInflater mInflater;
	/**
	 * Decided once in onCreateView; it selects two-pane rendering in kontroller, the menu items
	 * removed in onCreateOptionsMenu, and the font size in getHtmlHeader.
	 */
	private boolean large = false;

	/**
	 * Set by onActivityResult so that the onResume which follows it keeps the period just returned
	 * instead of reloading the default; onResume clears it after rendering.
	 */
	private boolean periodLoaded = false;

	/**
	 * Last rendered pages: mHtml for the single WebView, mHtml1 and mHtml2 for the consumption and
	 * cost panes. startPrintActivity prints from these, not from a fresh render.
	 */
	String mHtml, mHtml1, mHtml2;

	public static StatistikFragment newInstance(Bundle extras) {
		StatistikFragment f = new StatistikFragment();

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.statistik_fragment, container, false);
		// The layout variant is detected by resource presence: only a layout containing
		// statistikKostenWv counts as large.
		large = v.findViewById(R.id.statistikKostenWv) != null;

		mView = v;
		// Needed for onCreateOptionsMenu to be called for this fragment. mView is assigned first
		// because setupUI finds every view through it.
		setHasOptionsMenu(true);

		setupUI(savedInstanceState);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		// Work happens only while this fragment is the visible one (visibleFragment 1); both
		// posted runnables test this again because the visible page can change before they run.
		if (MyApp.visibleFragment==1) {
			if (large) {
				// In the large layout handleKatChanged does nothing, so the first render is
				// triggered here directly after 300 ms.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (MyApp.visibleFragment==1) {
							kontroller(false);
						}
					}
				}, 300); 
			}
			
			// The menu is rebuilt after 200 ms in the large layout and 20 ms otherwise. mMenu is
			// assigned only inside this runnable, so handleKatChanged, which dereferences it, can
			// only run safely after this point.
			int delay = 200; 
			if (!large) delay = 20;

			new Handler().postDelayed(new Runnable() {
				public void run() {
					mMenu = menu;
					if (MyApp.visibleFragment==1) {
						menu.clear();
						inflater.inflate(R.menu.statistik, menu);
						// The wide layout shows every section at once, so the three category items
						// are removed and only the remaining items such as print stay.
						if (large) {
							menu.removeItem(R.id.menu_statistik_summary);
							menu.removeItem(R.id.menu_statistik_tanken);
							menu.removeItem(R.id.menu_statistik_kosten);
						}
						handleKatChanged();
					}
				}
			}, delay); 
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Category items only set statKat and then reach handleKatChanged, which redraws in the
		// small layout. Print returns early without a redraw. Any other item goes to the shared
		// handler and still passes through handleKatChanged.
		switch (item.getItemId()) {
		case R.id.menu_statistik_kosten:
			statKat = "kosten";
			break;
		case R.id.menu_statistik_print:
			startPrintActivity();
			return true;
		case R.id.menu_statistik_summary:
			statKat = "kennwerte";
			break;
		case R.id.menu_statistik_tanken:
			statKat = "verbrauch";
			break;
		default:
			Helper.handleCommonMenuItems(getActivity(), item); 
			break;
		}
		handleKatChanged();
		return true;
	}

	/**
	 * Wires the period label, the select button, the cost-mode toggle and two help buttons, and
	 * loads the period and the car list before any render needs them.
	 */
	private void setupUI(Bundle savedInstanceState) {
		Switch kostenModetoggle = (Switch) mView
				.findViewById(R.id.kostenZeitraumToggle);
		final ImageView selectBtn = (ImageView) mView
				.findViewById(R.id.statSelectBtn);
		final ImageButton msgBtn = (ImageButton) mView
				.findViewById(R.id.statErrorMsgBtn);
		final TextView periodTv = (TextView) mView
				.findViewById(R.id.statAuswahlTv);

		periodTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each handler that opens another activity first sets MyApp.sync to false.
				MyApp.sync = false;
				starteDatenAuswahl();
			}
		});

		if (!zeitraumParam.isSet) {
			getZeitraum(); // falls noch nicht geladen
		}

		getCars();

		selectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.sync = false;
				starteDatenAuswahl();
			}
		});

		kostenModetoggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked means yearly figures. kontroller(true) rebuilds only the cost
						// pane in the large layout; the small layout ignores the flag and redraws
						// the whole page.
						if (kostenModetoggle.isChecked())
							kostenMode = "jahr";
						else
							kostenMode = "monat";

						kontroller(true);
					}
				});

		msgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.sync = false;

				Intent intent = new Intent(getActivity(), Help.class);
				// The help screen receives errorMsg under "content", while the toggle help below
				// passes a "clip" key instead.
				intent.putExtra("content", errorMsg);
				startActivity(intent);
			}
		});
		ImageView hIv = (ImageView) mView.findViewById(R.id.statKostenToggleHelp);
		hIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.sync = false;
				Intent intent = new Intent(getActivity(), Help.class);
				intent.putExtra("clip", "stat_kostenmode_toggle");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for DATENAUSWAHL_ID are handled; other request codes are ignored.
		switch (requestCode) {
		case DATENAUSWAHL_ID:
			if (resultCode == Activity.RESULT_OK) {
				// The picker returns the same extra keys starteDatenAuswahl sent. Missing
				// millisecond values fall back to 0 and a missing position to 0. The object
				// reference is also stored in MyApp.zeitraumParamStatistik, so both refer to the
				// same instance.
				zeitraumParam.period = data.getStringExtra("period");
				zeitraumParam.selectedPosition = data.getIntExtra("periodPos",0);
				zeitraumParam.msFrom = data.getLongExtra("fromMs", 0);
				zeitraumParam.msTo = data.getLongExtra("toMs", 0);
				MyApp.zeitraumParamStatistik = zeitraumParam;

				TextView periodTv = (TextView) mView.findViewById(R.id.statAuswahlTv);
				periodTv.setText(Zeitraum.datenAuswahlString(carIds, carNames, zeitraumParam, "-"));
				
				// Marking the period as loaded stops a later getZeitraum from replacing it with
				// the stored default.
				MyApp.statistikZeitraumLoaded = true;
			}
			// Set even when the picker was cancelled, so the next onResume keeps the current
			// period instead of calling getZeitraum.
			periodLoaded = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The car list is reloaded before the label is built, so a car added or removed elsewhere
		// shows up in the label text.
		TextView periodTv = (TextView) mView.findViewById(R.id.statAuswahlTv);
		getCars();
		if (!periodLoaded)
			getZeitraum(); // falls noch nicht geladen
		periodTv.setText(Zeitraum.datenAuswahlString(carIds, carNames, zeitraumParam, "-"));

		// Full redraw on every resume, including the return from the period picker, which is how a
		// new period reaches the pages.
		kontroller(false);
		periodLoaded = false;
	}

	/**
	 * Reads the selected car, refreshes errorMsg and rebuilds the HTML. Every page starts with
	 * getHtmlHeader and ends with closing body and html tags. nur_kosten true skips the
	 * consumption pane, and only in the large layout.
	 */
	private void kontroller(boolean nur_kosten) {
		ImageButton msgBtn = (ImageButton) mView.findViewById(R.id.statErrorMsgBtn);

		// The car id is read from MyApp on every render, so a car chosen elsewhere is used the
		// next time this runs.
		int carId = MyApp.selectedCarId;
		MyApp.getPrefs();
		errorMessages(carId);

		if (!large) {
			WebView wv = (WebView) mView.findViewById(R.id.statistikWv);
			// A transparent WebView background lets the fragment background show through;
			// getHtmlHeader also sets the page background to transparent.
			wv.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));

			StringBuilder sb = new StringBuilder();
			// The placeholder tag stays in the on-screen page; only startPrintActivity replaces it
			// with a dated heading.
			sb.append(getHtmlHeader("<PrintHeaderPlaceholder/>"));
			if (statKat.equals("kennwerte")) {
				// Übersicht Verbrauch + Kosten
				sb.append(verbrauch(zeitraumParam, carId));
				sb.append(uebersichtKosten(zeitraumParam, carId));
			} else if (statKat.equals("verbrauch")) {
				sb.append(tankenDetail(zeitraumParam, carId));
				sb.append(tankstellen(zeitraumParam, carId));
			} else if (statKat.equals("kosten")) {
				sb.append(kostenDetail(zeitraumParam, carId));
			}
			sb.append("</body></html>");

			wv.loadDataWithBaseURL("file:///android_asset/", sb.toString(),
					"text/html", "utf-8", null);

			mHtml = sb.toString();
		} else {
			WebView wvV = (WebView) mView.findViewById(R.id.statistikVerbrauchWv);
			WebView wvK = (WebView) mView.findViewById(R.id.statistikKostenWv);
			wvV.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			wvK.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));

			if (!nur_kosten) {
				StringBuilder sb = new StringBuilder();
				sb.append(getHtmlHeader("<PrintHeaderPlaceholder/>"));
				// The consumption pane stacks consumption averages, distances, refuelling figures
				// and station prices, with separator rows between the blocks.
				sb.append(verbrauch(zeitraumParam, carId));
				sb.append(strecken(zeitraumParam, carId));
				sb.append(getTableSeparator(true));
				sb.append("<br/>");
				sb.append(tankenDetail(zeitraumParam, carId));
				sb.append(getTableSeparator(true));
				sb.append(tankstellen(zeitraumParam, carId));
				sb.append("</body></html>");

				wvV.loadDataWithBaseURL("file:///android_asset/", sb.toString(),
						"text/html", "utf-8", null);

				mHtml1 = sb.toString();
			}

			StringBuilder sb = new StringBuilder();
			// The cost pane gets the separator placeholder instead of the print header, so when
			// both panes are printed together there is one heading followed by a horizontal rule
			// before the costs.
			sb.append(getHtmlHeader("<SeparatorPlaceHolder/>"));
			sb.append(kostenDetail(zeitraumParam, carId));
			sb.append("</body></html>");

			wvK.loadDataWithBaseURL("file:///android_asset/", sb.toString(),
					"text/html", "utf-8", null);

			mHtml2 = sb.toString();
		}

		// The message button tracks errorMsg, which errorMessages rebuilt at the start of this
		// render.
		if (errorMsg.length() > 0)
			msgBtn.setVisibility(View.VISIBLE);
		else
			msgBtn.setVisibility(View.GONE);
	}

	/**
	 * Prints the HTML from the last render. In the large layout two complete HTML documents are
	 * concatenated, the first with the heading placeholder and the second with the separator
	 * placeholder.
	 */
	private void startPrintActivity() {
		String html = "";
		if (!large)
			html = mHtml;
		else
			html = mHtml1 + mHtml2;
		// The heading combines the current timestamp with the same period label the screen shows,
		// separated by non-breaking spaces.
		html = html
				.replace(
						"<PrintHeaderPlaceholder/>",
						"<h3>"
								+ Datum.getTimestampFromMs(System
										.currentTimeMillis())
								+ "&nbsp;&nbsp;-&nbsp;&nbsp;"
								+ Zeitraum.datenAuswahlString(carIds,
										carNames, zeitraumParam, "-")
								+ "</h3>");
		html = html.replace("<SeparatorPlaceHolder/>",
				"<hr size=\"1\"/><br/>");

		Intent intent = new Intent(getActivity(), PrintActivity.class);
		intent.putExtra("html", html);
		startActivity(intent);
	}

	/**
	 * Builds the summary cost table and the distance table. Accumulators: kges is the overall
	 * total, z the running total (fuel plus items with einmal_zahlung 0), kMonat its monthly
	 * share, and km the monthly share of all items. s adds the net purchase price.
	 */
	private String uebersichtKosten(ZeitraumParam zeitraumParam, int carId) {
		StringBuilder sb = new StringBuilder();
		double k = 0, km = 0, kMonat = 0, kges = 0, z = 0, s = 0;
		double strecke2 = 0;
		String gesamtstring = "";
		MyDecimalFormat mdf = new MyDecimalFormat();
		String sSpritkosten;
		MyApp.getPrefs();
		mdf.getPrefFormats();
		StartStopMillis sstms = new StartStopMillis();
		sstms.getStartStopMillis(zeitraumParam, carId);
		double strecke = StatCalc.entfernung(sstms.start, sstms.stop, carId);
		double gesStrecke = StatCalc.streckeGesamt(carId, sstms.start,
				sstms.stop);

		hideRoadtypePercent = MyApp.getPrefs().getBoolean("statHideRoadtype", false);
		
		sb.append(getTableHeader("", false));
		sb.append(getKostenTableRow(this.getString(R.string.stat_kosten_header)+ " ["+ MyApp.waehrung+"]",
				"/"+MyApp.entfEh, "/"+this.getString(R.string.stat_promonat), this.getString(R.string.stat_gesamt), true, false, false, false));

		// Fuel costs for the period are fetched with fuel type -1, while kostenDetail passes
		// single fuel type indices. Fuel counts toward both running and overall totals; for
		// example, 600 in fuel over zr 6 gives 100 per month.
		kges = StatCalc.ubersichtKatSpritKosten(sstms.start, sstms.stop, carId, -1);
		kMonat = kges / sstms.zr;
		z = kges; // laufende Kosten
		km = kges / sstms.zr;

		sSpritkosten = this.getString(R.string.stat_sprit);
		// Cost per distance is only computed when the period has a positive distance; otherwise
		// the column shows 0.
		if (strecke > 0)
			k = kges / strecke;
		else
			k = 0;
		sb.append(getKostenTableRow(sSpritkosten, mdf.statDfKostenStrecke.format(k), 
				mdf.statDfKostenMonatlich.format(kges / sstms.zr), mdf.statDfKosten.format(kges), false, false, false, false));

		// One query per master category; categories are stored from 1, so index cnt queries
		// master_kat cnt+1 and takes its label from master_kat_anzeige at cnt.
		for (int cnt = 0; cnt < this.getResources().getIntArray(R.array.master_kat_werte).length; cnt++) {

			Cursor cursor = DBZugriff.getCursor("posten", false, new String[] {
					"_id", "name", "wh", "wh_aktiv", "einmal_zahlung" },
					"master_kat=" + (cnt + 1),
					"name", null);

			double sumKat = 0d;
			double sumKatM = 0d;
			while (cursor.moveToNext()) {
				int ez = cursor.getInt(cursor
						.getColumnIndex("einmal_zahlung"));
				int posten = cursor.getInt(cursor
						.getColumnIndex("_id"));
				String wh = cursor.getString(cursor.getColumnIndex("wh"));
				int wh_aktiv = cursor.getInt(cursor.getColumnIndex("wh_aktiv"));
				// Items whose wh_aktiv is 0 are passed to kostenSubKat with wh "none" instead of
				// their stored value.
				if (wh_aktiv == 0)
					wh = "none";
				
				cursor.getString(cursor.getColumnIndex("name"));
				Werte kostenKat = StatCalc.kostenSubKat(sstms.start, sstms.stop,	carId, posten, wh, ez, sstms.zr);

				double monatlich3 = 0d;
				// The monthly share is only taken for items with a non-zero sum in the period.
				if (kostenKat.sum1 != 0) {
					monatlich3 = kostenKat.monthly;
				} 
				
				sumKat += kostenKat.sum1;
				sumKatM += monatlich3;

				// Items with einmal_zahlung 0 add to the running totals z and kMonat; every item
				// adds to kges and km. Example: fuel 600, running items 300 and a one-off 500 give
				// z 900 and kges 1400.
				if (ez == 0) {
					z += kostenKat.sum1;
				}

				kges += kostenKat.sum1;

				if (ez == 0) {
					kMonat += monatlich3;
				}

				km += monatlich3;
			}

			cursor.close();

			// A category row appears only when the category sum is non-zero; individual items are
			// not listed in this summary.
			if (sumKat!=0d) {
				double strecke3;
				if (strecke > 0)
					strecke3 = sumKat / strecke;
				else
					strecke3 = 0;

				sb.append(getKostenTableRow(getResources().getStringArray(R.array.master_kat_anzeige)[cnt],
						mdf.statDfKostenStrecke.format(strecke3), mdf.statDfKostenMonatlich.format(sumKatM), mdf.statDfKosten.format(sumKat), false, false, false, false));

			}
		}

		// Kaufpreisabschreibung
		String sql = Cars.getCarWhere(carId, null, "_id");
		// For the period "gesamt" every purchase up to the end of the period counts; for any other
		// period only cars bought inside it.
		long t_von = sstms.start;
		if (zeitraumParam.period.equals("gesamt")) {
			t_von = 0;
		}
		// Net purchase price: the sum of kaufpreis for cars bought inside the window, minus the
		// sum of neuwert for cars whose spritsub value lies inside the same window.
		Cursor c = DBZugriff.getCursor("cars", false, new String[] { "sum(kaufpreis)" },
				sql + " AND kaufdatum_ms>=" + t_von + " AND kaufdatum_ms<=" + sstms.stop, null, null);

		double abschreibung = 0d;
		double kaufpreis = 0d;

		if (c.moveToFirst()) {
			kaufpreis = c.getDouble(0);
		}
		c.close();

		c = DBZugriff.getCursor("cars", false, new String[] { "sum(neuwert)" },
				sql + " AND spritsub>=" + t_von + " AND spritsub<=" + sstms.stop, null, null);

		if (c.moveToFirst()) {
			kaufpreis -= c.getDouble(0);
		}
		c.close();

		// Monthly write-off spread over zrKauf, capped at the price itself. Example: 12000 over
		// zrKauf 24 gives 500; with zrKauf 0.5 the quotient 24000 is capped to 12000.
		abschreibung = kaufpreis / sstms.zrKauf;
		if (abschreibung > kaufpreis)
			abschreibung = kaufpreis;

		// s (Summe Gesamtausgaben) enthält Verbrauch + einmalige Kosten +
		// laufende Kosten + Kaufpreis
		s = kges + kaufpreis;

		// k is recomputed from the final kges, so it now covers fuel and every item and feeds the
		// total row.
		if (strecke > 0)
			k = kges / strecke;
		else
			k = 0;

		// Running costs row, shown only for a positive running total.
		if (z > 0) {
			gesamtstring = this.getString(R.string.stat_kosten_lfnd).replace(
					"__nl__", "<br/>");

			if (strecke > 0)
				strecke2 = z / strecke;
			else
				strecke2 = 0;

			sb.append(getKostenTableRow(gesamtstring, mdf.statDfKostenStrecke	.format(strecke2), mdf.statDfKostenMonatlich.format(kMonat),  		mdf.statDfKosten.format(z), true, false, false, false));

		}

		// The overall row is only needed when one-off items made kges differ from z; with running
		// costs only, both rows would show the same numbers.
		if (kges != z) {
			gesamtstring = this.getString(R.string.stat_kosten_einmal_sum)
					.replace("__nl__", "<br/>");
			if (strecke > 0)
				strecke2 = kges / strecke;
			else
				strecke2 = 0;

			sb.append(getKostenTableRow(gesamtstring, mdf.statDfKostenStrecke	.format(strecke2), mdf.statDfKostenMonatlich.format(km),  		mdf.statDfKosten.format(kges), true, false, false, false));
		
		}

		if (kaufpreis != 0) {
			// Purchase price per distance divides by StatCalc.kmKostenStrecke instead of the
			// period distance. Example: price 12000 over 60000 gives 0.20, and with k 0.14 the
			// total row shows 0.34.
			double kmkstrecke = StatCalc.kmKostenStrecke(carId);
			strecke2 = 0d;
			if (kmkstrecke > 0)
				strecke2 = kaufpreis / kmkstrecke;

			gesamtstring = this.getString(R.string.stat_kosten_kaufpreis);
			sb.append(getKostenTableRow(gesamtstring, mdf.statDfKostenStrecke	.format(strecke2), mdf.statDfKostenMonatlich.format(abschreibung),  		mdf.statDfKosten.format(kaufpreis), true, false, false, false));
			
			gesamtstring = this.getString(R.string.stat_gesamt);
			sb.append(getKostenTableRow(gesamtstring, mdf.statDfKostenStrecke	.format(k + strecke2), mdf.statDfKostenMonatlich.format(km + abschreibung),  		mdf.statDfKosten.format(s), true, false, false, false));

		}

		// Strecke
		sb.append(getTableSeparator(true));
		// Distance rows: per month divides by zr, per year multiplies that by 12. Example: 6000 on
		// motorways with zr 12 gives 500 per month and 6000 per year.
		sb.append(getHeaderLine(this.getString(R.string.stat_tankStrecke), false, true));

		// Streckenanteile
		Strecke sna = StatCalc.streckeAnteile(sstms.start, sstms.stop, carId);

		sb.append(getKostenTableRow("["+MyApp.entfEh+"]", "/" + this.getString(R.string.stat_promonat), 
				"/" + this.getString(R.string.stat_projahr), this.getString(R.string.stat_gesamt), true, false, false, false));

		// hideRoadtypePercent comes from the preference statHideRoadtype; when set, only an
		// unlabelled total row is written instead of the road type split.
		if (!hideRoadtypePercent) {
			sb.append(getKostenTableRow(this.getString(R.string.tanken_autobahn) 
					+ " (" + sna.abAnteil +"%)", 
					mdf.statDfStrecke.format(sna.autobahn / sstms.zr), 
					mdf.statDfStrecke.format(sna.autobahn / sstms.zr * 12), 
					mdf.statDfStrecke.format(sna.autobahn), false, false, false, false));

			sb.append(getKostenTableRow(this.getString(R.string.tanken_stadt) 
					+ " ("+ sna.stAnteil +"%)", 
					mdf.statDfStrecke.format(sna.stadt / sstms.zr), 
					mdf.statDfStrecke.format(sna.stadt / sstms.zr * 12), 
					mdf.statDfStrecke.format(sna.stadt), false, false, false, false));

			sb.append(getKostenTableRow(this.getString(R.string.tanken_landstrasse) 
					+ " ("+ sna.lsAnteil +"%)",
					mdf.statDfStrecke.format(sna.landstrasse / sstms.zr), 
					mdf.statDfStrecke.format(sna.landstrasse / sstms.zr * 12), 
					mdf.statDfStrecke.format(sna.landstrasse), false, false, false, false));
			
			sb.append(getKostenTableRow(this.getString(R.string.stat_gesamt),
					mdf.statDfStrecke.format(strecke / sstms.zr),
					mdf.statDfStrecke.format(strecke / sstms.zr * 12),
					mdf.statDfStrecke.format(strecke), true, false, false, false));
		}
		else {
			sb.append(getKostenTableRow("", 
					mdf.statDfStrecke.format(strecke / sstms.zr), 
					mdf.statDfStrecke.format(strecke / sstms.zr * 12), 
					mdf.statDfStrecke.format(strecke), false, false, false, false));

		}

		// The since-purchase section appears only when the total distance exceeds the period
		// distance, and its rates use zrKauf instead of zr.
		if (strecke != gesStrecke && gesStrecke != 0 && gesStrecke > strecke) {
			// letzte Zeile = 'Entfernung seit Autokauf'
			sb.append(getHeaderLine(getString(R.string.stat_gesStrecke), true, true));

			sb.append(getKostenTableRow("["+MyApp.entfEh+"]", 
					"/" + getString(R.string.stat_promonat),
					"/" + getString(R.string.stat_projahr), 
					getString(R.string.stat_gesamt), 
					true, false, false, false));
			
			sb.append(getKostenTableRow("",
					mdf.statDfStrecke.format(gesStrecke / sstms.zrKauf),
					mdf.statDfStrecke.format(gesStrecke / sstms.zrKauf * 12),
					mdf.statDfStrecke.format(gesStrecke), false, false, false, false));
		}
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * Standalone version of the distance table from uebersichtKosten, used in the large layout's
	 * consumption pane. It always lists the road type split and does not read hideRoadtypePercent.
	 */
	private String strecken(ZeitraumParam zeitraumParam, int carId) {
		StringBuilder sb = new StringBuilder();

		MyDecimalFormat mdf = new MyDecimalFormat();
		MyApp.getPrefs();
		mdf.getPrefFormats();
		StartStopMillis sstms = new StartStopMillis();
		sstms.getStartStopMillis(zeitraumParam, carId);
		double strecke = StatCalc.entfernung(sstms.start, sstms.stop, carId);
		double gesStrecke = StatCalc.streckeGesamt(carId, sstms.start,
				sstms.stop); 
		
		sb.append(getTableHeader("", false));
		sb.append(getHeaderLine(this.getString(R.string.stat_tankStrecke), false, true));

		Strecke sna = StatCalc.streckeAnteile(sstms.start, sstms.stop, carId);

		sb.append(getKostenTableRow("["+MyApp.entfEh+"]", "/" + this.getString(R.string.stat_promonat), 
				"/" + this.getString(R.string.stat_projahr), this.getString(R.string.stat_gesamt), true, false, false, false));

		sb.append(getKostenTableRow(this.getString(R.string.tanken_autobahn) 
				+ " (" + sna.abAnteil +"%)", 
				mdf.statDfStrecke.format(sna.autobahn / sstms.zr), 
				mdf.statDfStrecke.format(sna.autobahn / sstms.zr * 12), 
				mdf.statDfStrecke.format(sna.autobahn), false, false, false, false));

		sb.append(getKostenTableRow(this.getString(R.string.tanken_stadt) 
				+ " ("+ sna.stAnteil +"%)", 
				mdf.statDfStrecke.format(sna.stadt / sstms.zr), 
				mdf.statDfStrecke.format(sna.stadt / sstms.zr * 12), 
				mdf.statDfStrecke.format(sna.stadt), false, false, false, false));

		sb.append(getKostenTableRow(this.getString(R.string.tanken_landstrasse) 
				+ " ("+ sna.lsAnteil +"%)",
				mdf.statDfStrecke.format(sna.landstrasse / sstms.zr), 
				mdf.statDfStrecke.format(sna.landstrasse / sstms.zr * 12), 
				mdf.statDfStrecke.format(sna.landstrasse), false, false, false, false));
		
		sb.append(getKostenTableRow(this.getString(R.string.stat_gesamt),
				mdf.statDfStrecke.format(strecke / sstms.zr),
				mdf.statDfStrecke.format(strecke / sstms.zr * 12),
				mdf.statDfStrecke.format(strecke), true, false, false, false));

		if (strecke != gesStrecke && gesStrecke != 0 && gesStrecke > strecke) {
			// letzte Zeile = 'Entfernung seit Autokauf'
			sb.append(getHeaderLine(this.getString(R.string.stat_gesStrecke), true, true));

			sb.append(getKostenTableRow("["+MyApp.entfEh+"]", 
					"/" + getString(R.string.stat_promonat),
					"/" + getString(R.string.stat_projahr), 
					getString(R.string.stat_gesamt), 
					true, false, false, false));
			
			sb.append(getKostenTableRow("",
					mdf.statDfStrecke.format(gesStrecke / sstms.zrKauf),
					mdf.statDfStrecke.format(gesStrecke / sstms.zrKauf * 12),
					mdf.statDfStrecke.format(gesStrecke), false, false, false, false));
		}
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * Builds the detailed cost table: one row per fuel type with data, one row per item with a
	 * non-zero sum, a bold subtotal per category, then running, overall, purchase price and grand
	 * total rows. The middle column is monthly or yearly depending on kostenMode.
	 */
	private String kostenDetail(ZeitraumParam zeitraumParam, int carId) {
		StringBuilder sb = new StringBuilder();
		double k = 0, kges = 0, s = 0;
		double strecke2 = 0d;
		String gesamtstring = "";
		// Side effect: the cost header TextView above the WebView is set as well, so mView must
		// contain kostenHeaderTv.
		TextView tv = (TextView) mView.findViewById(R.id.kostenHeaderTv);
		Resources res = this.getResources();
		String header = res.getString(R.string.stat_kosten_header);
		String monatstring = res.getString(kostenMode.equals("monat") ? R.string.stat_promonat
				: R.string.stat_projahr);

		StartStopMillis sstms = new StartStopMillis();
		sstms.getStartStopMillis(zeitraumParam, carId);

		double strecke = StatCalc.entfernung(sstms.start, sstms.stop, carId);

		MyApp.getPrefs();
		MyDecimalFormat mdf = new MyDecimalFormat();
		mdf.getPrefFormats();

		tv.setText(header + " ["+ MyApp.waehrung+"]");

		sb.append(getTableHeader("", false));
		sb.append(getKostenTableRow(header + " ["+ MyApp.waehrung+"]",
				"/"+MyApp.entfEh, "/"+monatstring, this.getString(R.string.stat_gesamt), true, false, false, true));

		// Summen über Sprit und alle Kostenkategorien
		double spritGesamt = 0d;
		// laufendKosten values receive fuel and items with einmal_zahlung 0. einmalKosten values
		// receive fuel and every item, so they end up as the overall totals used for s and k.
		double laufendKostenGesamt = 0d;
		double laufendKostenMonatlich = 0d;
		double einmalKostenGesamt = 0d;
		double einmalKostenMonatlich = 0d;

		// Kosten nach Spritarten
		for (int sprit = 0; sprit < res.getIntArray(R.array.spritart_werte).length; sprit++) {

			// The existence check looks for any entry with kat 0 for this car and fuel type with
			// no time limit, so a fuel type with entries only outside the period still gets a row,
			// showing zero cost.
			String sql = Cars.getCarWhere(carId, "", "car");

			// nur Spritarten anzeigen, für die es Daten gibt
			Cursor cursor = DBZugriff.getCursor("verlauf",			false, 	new String[] { "_id" },
					sql + " AND kat=0 AND sprit=" + sprit, "", "");
			boolean daten = cursor.moveToFirst();
			cursor.close();

			if (daten) {
				kges = StatCalc.ubersichtKatSpritKosten(sstms.start, sstms.stop, carId, sprit);
				
				laufendKostenGesamt += kges;
				einmalKostenGesamt += kges;
				spritGesamt += kges;

				double kMonat;
				// Example: fuel 600 with zr 6 gives 100 in "monat" mode and 1200 in "jahr" mode.
				if (kostenMode.equals("monat")) {
					kMonat = kges / sstms.zr; 
				} else {
					kMonat = kges / sstms.zr * 12;
				}

				laufendKostenMonatlich += kMonat;
				einmalKostenMonatlich += kMonat;

				if (strecke > 0) {
					k = kges / strecke;
				}
				else
					k = 0;

				sb.append(getKostenTableRow(res.getStringArray(R.array.spritart_anzeige)[sprit], mdf.statDfKostenStrecke.format(k), mdf.statDfKostenMonatlich.format(kMonat), mdf.statDfKosten.format(kges), false, false, false, false));
			}
		}

		double spritmonatlich;
		if (kostenMode.equals("monat")) {
			spritmonatlich = spritGesamt / sstms.zr;
		} else {
			spritmonatlich = spritGesamt / sstms.zr * 12;
		}

		if (strecke > 0)
			k = spritGesamt / strecke;
		else
			k = 0;

		sb.append(getKostenTableRow(this.getString(R.string.stat_sprit), mdf.statDfKostenStrecke.format(k), mdf.statDfKostenMonatlich.format(spritmonatlich), mdf.statDfKosten.format(spritGesamt), true, false, false, true));

		// Kostenkategorien
		for (int cnt = 0; cnt < res.getIntArray(R.array.master_kat_werte).length; cnt++) {

			Cursor cursor = DBZugriff.getCursor("posten", false,
					new String[] { "_id", "name", "wh", "wh_aktiv", "einmal_zahlung" },
					"master_kat=" + (cnt + 1),
					"name", null);

			double sumKat = 0d;
			double sumKatM = 0d;
			while (cursor.moveToNext()) {
				String wh = cursor.getString(cursor
						.getColumnIndex("wh"));
				int wh_aktiv = cursor.getInt(cursor
						.getColumnIndex("wh_aktiv"));
				if (wh_aktiv == 0)
					wh = "none";

				int ez = cursor.getInt(cursor.getColumnIndex("einmal_zahlung"));

				Werte kostenKat = StatCalc.kostenSubKat(sstms.start,
						sstms.stop, carId, cursor.getInt(cursor.getColumnIndex("_id")), wh, ez, sstms.zr);
				
				double strecke3 = 0d;
				double monatlich3 = 0d;
				// Item rows are written only for non-zero sums, taking Werte.monthly or
				// Werte.yearly to match the mode; zero-sum items also contribute nothing to the
				// subtotals.
				if (kostenKat.sum1 != 0) {
					if (kostenMode.equals("monat")) {
						monatlich3 = kostenKat.monthly;
					}
					else {
						monatlich3 = kostenKat.yearly;
					}

					if (strecke > 0) {
						strecke3 = kostenKat.sum1 / strecke;
					} else
						strecke3 = 0;

					// Column 1 is "name", following the order of the projection above.
					sb.append(getKostenTableRow( cursor.getString(1),
							mdf.statDfKostenStrecke.format(strecke3),
							mdf.statDfKostenMonatlich.format(monatlich3),
							mdf.statDfKosten.format(kostenKat.sum1), false, false, false, false));
				}

				sumKat += kostenKat.sum1;
				sumKatM += monatlich3;

				einmalKostenGesamt += kostenKat.sum1;
				einmalKostenMonatlich += monatlich3;

				if (ez == 0) {
					laufendKostenGesamt += kostenKat.sum1;
					laufendKostenMonatlich += monatlich3;
				}
			}

			cursor.close();

			// The bold category subtotal follows its item rows, with a spacer row after it.
			if (sumKat!=0d) {
				double strecke3;
				if (strecke > 0)
					strecke3 = sumKat / strecke;
				else
					strecke3 = 0;

				sb.append(getKostenTableRow( res.getStringArray(R.array.master_kat_anzeige)[cnt],
						mdf.statDfKostenStrecke.format(strecke3),
						mdf.statDfKostenMonatlich.format(sumKatM),
						mdf.statDfKosten.format(sumKat), true, false, false, true));

			}
		}

		// Kaufpreisabschreibung
		String sql = Cars.getCarWhere(carId, null, "_id");
		// Same purchase window and net price computation as in uebersichtKosten.
		long t_von = sstms.start;
		if (zeitraumParam.period.equals("gesamt")) {
			t_von = 0;
		}
		Cursor c = DBZugriff.getCursor("cars", false, new String[] { "sum(kaufpreis)" },
				sql + " AND kaufdatum_ms>=" + t_von + " AND kaufdatum_ms<=" + sstms.stop, null, null);

		double kaufpreis = 0d;

		if (c.moveToFirst()) {
			kaufpreis = c.getDouble(0);
		}
		c.close();

		c = DBZugriff.getCursor("cars",false, new String[] { "sum(neuwert)" }, 		sql + " AND spritsub>=" + t_von + " AND spritsub<=" + sstms.stop, null, null);

		if (c.moveToFirst()) {
			kaufpreis -= c.getDouble(0);
		}
		c.close();

		// s (Summe Gesamtausgaben) enthält Verbrauch + einmalige Kosten +
		// laufende Kosten + Kaufpreis
		s = einmalKostenGesamt + kaufpreis;

		// k uses the overall total, including one-off items, for the grand total row.
		if (strecke > 0)
			k = einmalKostenGesamt / strecke;
		else
			k = 0;

		// The running costs row is shown for any non-zero running total.
		if (laufendKostenGesamt != 0) {
			gesamtstring = res.getString(R.string.stat_kosten_lfnd).replace("__nl__",	"<br/>");
			if (strecke > 0)
				strecke2 = laufendKostenGesamt / strecke;
			else
				strecke2 = 0;

			sb.append(getKostenTableRow(gesamtstring,
					mdf.statDfKostenStrecke.format(strecke2),
					mdf.statDfKostenMonatlich.format(laufendKostenMonatlich),
					mdf.statDfKosten.format(laufendKostenGesamt), true, false, false, true));

		}

		// The overall row appears only when one-off items make it differ from the running total.
		if (einmalKostenGesamt != laufendKostenGesamt) {
			if (strecke > 0) {
				strecke2 = einmalKostenGesamt / strecke;
			} else
				strecke2 = 0;

			gesamtstring = res.getString(R.string.stat_kosten_einmal_sum).replace("__nl__", "<br/>");

			sb.append(getKostenTableRow(gesamtstring, 
					mdf.statDfKostenStrecke.format(strecke2), 
					mdf.statDfKostenMonatlich.format(einmalKostenMonatlich), 
					mdf.statDfKosten.format(einmalKostenGesamt), true, false, false, true));

		}

		if (kaufpreis != 0) {
			double kmkstrecke = StatCalc.kmKostenStrecke(carId);

			double abschreibung;
			// Example: price 12000 with zrKauf 24 gives 500 per month or 6000 per year; the cap
			// stops the write-off from exceeding the price.
			if (kostenMode.equals("monat")) {
				abschreibung = kaufpreis / sstms.zrKauf;
			} else {
				abschreibung = kaufpreis / sstms.zrKauf * 12;
			}
			if (abschreibung > kaufpreis)
				abschreibung = kaufpreis;

			// The grand total's period column adds the write-off to the overall monthly or yearly
			// cost.
			double kMonat = einmalKostenMonatlich + abschreibung;

			double kaufpreisStrecke = 0d;
			if (kmkstrecke > 0)
				kaufpreisStrecke = kaufpreis / kmkstrecke;
			
			gesamtstring = this.getString(R.string.stat_kosten_kaufpreis);
			sb.append(getKostenTableRow(gesamtstring, mdf.statDfKostenStrecke.format(kaufpreisStrecke), mdf.statDfKostenMonatlich.format(abschreibung), mdf.statDfKosten.format(kaufpreis), true, false, false, true));
			
			gesamtstring = this.getString(R.string.stat_gesamt);
			sb.append(getKostenTableRow(gesamtstring, mdf.statDfKostenStrecke.format(k + kaufpreisStrecke), mdf.statDfKostenMonatlich.format(kMonat), mdf.statDfKosten.format(s), true, false, false, false));

		}

		return sb.toString();
	}

	/**
	 * Builds the consumption block: for each fuel type with entries for this car, the average
	 * consumption for the period and a trend image, closed by a separator row.
	 */
	private String verbrauch(ZeitraumParam zeitraumParam, int carId) {
		StringBuilder sb = new StringBuilder();

		sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tr>");
		Resources res = this.getResources();
		MyDecimalFormat mdf = new MyDecimalFormat();
		mdf.getPrefFormats();
		
		sb.append("<th align=\"left\" width=\"60%\">" + this.getString(R.string.stat_verbrauch_header)+"</th>");
		sb.append("<th align=\"right\" width=\"10%\">"  + "\u00D8" + "</th>");
		sb.append("<th align=\"right\" width=\"30%\">"  + this.getString(R.string.stat_verbrauch_trend_header)+"</th>");
		sb.append("</tr>");
		
		// Verbrauch nach Spritarten
		for (int p = 0; p < res.getIntArray(R.array.spritart_werte).length; p++) {

			String vbez = MyApp.verbrBez;
			// Helper.sprit_eh is indexed by the same position as the spritart arrays; types with
			// the EH_STROM unit use the electricity consumption label.
			if (Helper.sprit_eh[p].equals(Helper.EH_STROM)) {
				vbez = MyApp.verbrBezStrom;
			}

			// nur Spritarten anzeigen, für die es in diesem Auto Daten gibt
			String sql2 = Cars.getCarWhere(carId, null, "car");
			// As in kostenDetail, the existence check is not limited to the period.
			Cursor c2 = DBZugriff.getCursor("verlauf", false, new String[] { "_id" }, sql2 + " AND kat=0 AND sprit=" + p, "", "");
			boolean daten2 = c2.moveToFirst();
			c2.close();
			if (daten2) {

				Werte vbW = StatCalc.verbrauch(zeitraumParam, carId, p);

				sb.append("<tr>");
				sb.append("<td align=\"left\">" + getResources().getStringArray(R.array.spritart_anzeige)[p] + " [" + vbez + "]"
						+ "</td>");
				sb.append("<td align=\"right\">" + mdf.statDfVerbr.format(vbW.avg) + "</td>");
				// The image file name is vbW.tendenz plus ".png", resolved against the asset base
				// URL set in kontroller.
				sb.append("<td align=\"right\"><img src=\"" + vbW.tendenz + ".png\" style=\"height:20px;\"/></td>");
				sb.append("</tr>");
			}
		}
		sb.append(getTableSeparator(true));

		sb.append("</table>");
		
		return sb.toString();
	}

	/**
	 * Builds the refuelling table: for each fuel type with entries in the period, a bold heading
	 * with the count, then min, max and average rows for consumption, range, amount, distance,
	 * interval, cost and price.
	 */
	private String tankenDetail(ZeitraumParam zeitraumParam, int carId) {
		StringBuilder sb = new StringBuilder();

		Resources res = this.getResources();
		StartStopMillis sstms = new StartStopMillis();
		sstms.getStartStopMillis(zeitraumParam, carId);

		DecimalFormat df0 = new DecimalFormat("0");
		DecimalFormat mdf = new DecimalFormat("0.0");
		MyDecimalFormat mdf2 = new MyDecimalFormat();
		mdf2.getPrefFormats();

		int cnt = 0;
		sb.append(getTableHeader(this.getString(R.string.stat_tanken_header), false));

		// cnt tracks the position in the fuel type list and is used as the sprit value in SQL and
		// as the index into sprit_eh and spritart_anzeige, so these arrays must share one order
		// with the stored sprit codes.
		for (int spritsorte : res.getIntArray(R.array.spritart_werte)) { // Liste der Spritarten

			String vbez = MyApp.verbrBez;
			if (Helper.sprit_eh[cnt].equals(Helper.EH_STROM)) {
				vbez = MyApp.verbrBezStrom;
			}
			String volbez = MyApp.volBez;
			if (Helper.sprit_eh[cnt].equals(Helper.EH_STROM)) {
				volbez = MyApp.volBezStrom;
			}

			String tankenAnzahl = this.getString(R.string.stat_tanken_anzahl);
			String tankenMenge = this.getString(R.string.stat_tanken_menge);
			if (Helper.sprit_eh[cnt].equals(Helper.EH_STROM)) {
				tankenAnzahl = this.getString(R.string.stat_laden_anzahl);
				tankenMenge = this.getString(R.string.stat_lade_menge);
			}

			String sql = Cars.getCarWhere(carId, null, "car");

			// Counts entries with kat 0 whose tsm lies inside the period, both ends inclusive.
			Cursor c2 = DBZugriff.getCursor("verlauf", false, new String[] { "count(*)" }, sql + " AND kat=0 AND sprit=" + cnt
							+ " AND tsm>=" + sstms.start + " AND tsm<="+ sstms.stop, "", "");

			int anzahl = 0;
			if (c2.moveToFirst()) {
				anzahl = c2.getInt(0);
			}
			c2.close();

			// A fuel type block is written only if it has at least one entry in the period.
			if (anzahl > 0) {
				sb.append(getTankenTableRow("<b>"+res.getStringArray(R.array.spritart_anzeige)[cnt]+"</b>" + " (" + anzahl + " " + tankenAnzahl + ")",
						"<b>Min</b>", 
						"<b>Max</b>", 
						"<b>\u00D8</b>", false, false, true, false));

				Werte werte = StatCalc.ubersichtVerbrauch(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(this.getString(R.string.stat_verbrauch_header)+ " [" + vbez + "]", 
						mdf2.statDfVerbr.format(werte.min), 
						mdf2.statDfVerbr.format(werte.max), 
						mdf2.statDfVerbr.format(werte.avg), false, false, false, false));

				werte = StatCalc.reichweite(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(this.getString(R.string.stat_tanken_reichweite)+ " ["+MyApp.entfEh+"]", 
						mdf2.statDfStrecke.format(werte.min), 
						mdf2.statDfStrecke.format(werte.max), 
						mdf2.statDfStrecke.format(werte.avg), false, false, false, false));

				werte = StatCalc.mengeBetankung(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(tankenMenge+" ["+volbez+"]", 
						mdf2.statDfSpritmenge.format(werte.min), 
						mdf2.statDfSpritmenge.format(werte.max), 
						mdf2.statDfSpritmenge.format(werte.avg), false, false, false, false));

				werte = StatCalc.entfernungBetankung(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(this.getString(R.string.stat_tanken_entf)+ " ["+MyApp.entfEh+"]", 
						mdf2.statDfStrecke.format(werte.min), 
						mdf2.statDfStrecke.format(werte.max), 
						mdf2.statDfStrecke.format(werte.avg), false, false, false, false));
				
				// The interval row shows min and max as whole numbers and the average with one
				// decimal, unlike the other rows, which use preference formats.
				werte = StatCalc.abstandBetankung(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(this.getString(R.string.stat_tanken_abstand), 
						df0.format(werte.min), 
						df0.format(werte.max), 
						mdf.format(werte.avg), false, false, false, false));

				werte = StatCalc.kostenBetankung(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(this.getString(R.string.stat_tanken_kosten)+ " [" + MyApp.waehrung + "]", 
						mdf2.statDfKostenTank.format(werte.min), 
						mdf2.statDfKostenTank.format(werte.max), 
						mdf2.statDfKostenTank.format(werte.avg), false, false, false, false));

				werte = StatCalc.spritPreis(zeitraumParam.period, carId, cnt, sstms.start, sstms.stop);
				sb.append(getTankenTableRow(this.getString(R.string.stat_tanken_spritpreis2)
						+ " [" + MyApp.waehrung + "/" + volbez + "]", 
								mdf2.statDfSpritpreis.format(werte.min), 
								mdf2.statDfSpritpreis.format(werte.max),
								mdf2.statDfSpritpreis.format(werte.avg), false, false, false, false));

			}
			cnt += 1;
		}
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Builds the station table: for each fuel type with entries in the period, every station with
	 * stops by this car and fuel type, sorted by average price, with more stops first on
	 * near-equal prices.
	 */
	private String tankstellen(ZeitraumParam zeitraumParam, int carId) {
		StringBuilder sb = new StringBuilder();
		Resources res = this.getResources();
		MyDecimalFormat mdf = new MyDecimalFormat();
		mdf.getPrefFormats();

		StartStopMillis sstms = new StartStopMillis();
		sstms.getStartStopMillis(zeitraumParam, carId);

		int cnt = 0;
		sb.append(getTableHeader(this.getString(R.string.stat_tanken_tankstellenheader), true));

		for (int spritsorte : res.getIntArray(R.array.spritart_werte)) {

			String volbez = MyApp.volBez;
			if (Helper.sprit_eh[cnt].equals(Helper.EH_STROM)) {
				volbez = MyApp.volBezStrom;
			}

			String tankstellenStops = this.getString(R.string.stat_tanken_stops1);
			if (Helper.sprit_eh[cnt].equals(Helper.EH_STROM)) {
				tankstellenStops = this.getString(R.string.stat_laden_stops1);
			}

			String sql = Cars.getCarWhere(carId, null, "car");
			Cursor c2 = DBZugriff.getCursor("verlauf", false, new String[] { "count(*)" }, sql
					+ " AND kat=0 AND sprit=" + cnt + " AND tsm>=" + sstms.start
					+ " AND tsm<=" + sstms.stop, "", "");

			int anzahl = 0;
			if (c2.moveToFirst()) {
				anzahl = c2.getInt(0);
			}
			c2.close();

			if (anzahl > 0) {
				sb.append(getTsTableRow("<b><br/>" + res.getStringArray(R.array.spritart_anzeige)[cnt] + "</b>",
						"<b>"+tankstellenStops + "<br/>" + res.getString(R.string.stat_tanken_stops2)+"</b>",
						"<b>\u00D8 " + res.getString(R.string.stat_tanken_spritpreis) 
						+ "<br/>[" + MyApp.waehrung + "/" + volbez + "]</b>", false, false, true, false));

				int tankId;

				List<Werte> tkList = new ArrayList<Werte>();

				// The full station list is read again for every fuel type; stations without stops
				// in the period for this car and fuel type are dropped.
				Cursor c3 = DBZugriff.getCursor("tankstellen", false, new String[] { "_id", "name" }, null, null, null);
				while (c3.moveToNext()) {
					tankId = c3.getInt(0);
					Werte werte = StatCalc.tankstellen(tankId, sstms.start, sstms.stop, carId, cnt);
					if (werte.anzahl > 0) {
						werte.bezeichnung = c3.getString(1);
						tkList.add(werte);
					}
				}
				c3.close();

				int size = tkList.size();
				// Parallel arrays let both sorting passes swap name, count and price together.
				int[] anzahlen = new int[size];
				String[] name = new String[size];
				double[] betrag = new double[size];

				for (int i = 0; i < tkList.size(); i++) {
					Werte data = tkList.get(i);

					name[i] = data.bezeichnung;
					anzahlen[i] = data.anzahl;
					betrag[i] = data.avg;
				}
				
				// nach Durchschnittspreis aufsteigend sortieren
				for (int i = 0; i < size - 1; i++) {
					// Exchange sort: each position i ends up with the lowest remaining average
					// price. Example: 1.80, 1.75, 1.79 becomes 1.75, 1.79, 1.80.
					for (int m = i+1; m < size; m++) {
						if (betrag[i] > betrag[m]) {
							Double tempd = betrag[i];
							String names = name[i];
							int anz = anzahlen[i];

							betrag[i] = betrag[m];
							name[i] = name[m];
							anzahlen[i] = anzahlen[m];

							betrag[m] = tempd;
							name[m] = names;
							anzahlen[m] = anz;
						}
					}
				}

				// bei gleichem Preis die Tankstelle mit mehr Stopps zuerst
				for (int i = 0; i < anzahlen.length - 1; i++) {
					// Tie break: when two prices differ by at most 0.001, the station with more
					// stops moves forward. Example: A at 1.750 with 3 stops and B at 1.7505 with 8
					// stops end up as B, A.
					for (int m = i+1; m < size; m++) {
						if (Math.abs(betrag[i] - betrag[m]) <= 0.001) {
							if (anzahlen[m] > anzahlen[i]){
								String tempname = name[i];
								Double tempd = betrag[i];
								int anz = anzahlen[i];
								
								name[i] = name[m];
								anzahlen[i] = anzahlen[m];
								betrag[i] = betrag[m];
								
								name[m] = tempname;
								anzahlen[m] = anz;
								betrag[m] = tempd;
							}
						}
					}
				}				

				// One row per station, showing its stop count and average price.
				for (int i = 0; i < anzahlen.length; i++) {
					sb.append(getTsTableRow(name[i], anzahlen[i] + "", mdf.statDfSpritpreis.format(betrag[i]), false, false, false, false));
				}

			}
			cnt += 1;
		}

		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Only the small layout reacts: it marks the active category icon, shows the cost-mode
	 * controls and redraws. It needs mMenu set by the delayed runnable in onCreateOptionsMenu.
	 */
	private void handleKatChanged() {
		if (!large) {
			LinearLayout modeLl = (LinearLayout) mView.findViewById(R.id.statCostControlsLl);
			Resources.Theme theme = MyApp.getAppCtx().getTheme();
			
			// Six icon resource ids are read from theme attributes; each TypedArray is recycled
			// before the variable is reused.
			TypedArray a = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.notiz });
			int notizIcon = a.getResourceId(0, 0);
			a.recycle();
			a = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.notiz_invers });
			int notizIconInverse = a.getResourceId(0, 0);
			a.recycle();
			a = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.tanken });
			int tankenIcon = a.getResourceId(0, 0);
			a.recycle();
			a = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.tanken_invers });
			int tankenIconInverse = a.getResourceId(0, 0);
			a.recycle();
			a = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.zahlung });
			int zahlungIcon = a.getResourceId(0, 0);
			a.recycle();
			a = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.zahlung_invers });
			int zahlungIconInverse = a.getResourceId(0, 0);
			a.recycle();
			
			// The active category gets the inverse icon and the others the normal one; the
			// cost-mode controls are visible only for "kosten", the only category whose content
			// depends on kostenMode.
			if (statKat.equals("kennwerte")) {
				mMenu.findItem(R.id.menu_statistik_summary).setIcon(notizIconInverse);
				mMenu.findItem(R.id.menu_statistik_tanken).setIcon(tankenIcon);
				mMenu.findItem(R.id.menu_statistik_kosten).setIcon(zahlungIcon);
				modeLl.setVisibility(View.GONE);
			} else if (statKat.equals("verbrauch")) {
				mMenu.findItem(R.id.menu_statistik_summary).setIcon(notizIcon);
				mMenu.findItem(R.id.menu_statistik_tanken).setIcon(tankenIconInverse);
				mMenu.findItem(R.id.menu_statistik_kosten).setIcon(zahlungIcon);
				modeLl.setVisibility(View.GONE);
			} else if (statKat.equals("kosten")) {
				mMenu.findItem(R.id.menu_statistik_summary).setIcon(notizIcon);
				mMenu.findItem(R.id.menu_statistik_tanken).setIcon(tankenIcon);
				mMenu.findItem(R.id.menu_statistik_kosten).setIcon(zahlungIconInverse);
				modeLl.setVisibility(View.VISIBLE);
			}
			// Redraw so the page matches the category just set.
			kontroller(false);
		}
	}

	/**
	 * Loads the stored default period when this instance has none yet or when MyApp marks the
	 * statistic period as not loaded, then sets that flag so later calls keep the current period.
	 */
	private void getZeitraum() {
		if (!zeitraumParam.isSet || !MyApp.statistikZeitraumLoaded) {
			zeitraumParam = (new ZeitraumDefault()).load(MyApp.selectedCarId,
					ZeitraumDefault.Categories.statistic.toString(), "-");
			MyApp.statistikZeitraumLoaded = true;
		}
	}

	/**
	 * Loads the car list with the selected car, keeping ids and titles for the period label.
	 */
	private void getCars() {
		Cars cars = new Cars();
		cars.loadData(true, true, MyApp.selectedCarId);
		carIds = cars.ids;
		carNames = cars.titles;
		// When the selected car is not in the loaded list (position below 0), MyApp.selectedCarId
		// is reset to 0.
		if (cars.selectedPosition < 0)
			MyApp.selectedCarId = 0;
	}

	/**
	 * Prüfungen auf nicht oder falsch befüllte Daten
	 * @param carId
	 */
	private void errorMessages(int carId) {
		// Cleared on every render; the "kosten" category adds no checks, so its message is always
		// empty.
		errorMsg = "";
		if (statKat.equals("kennwerte")) {
			// For the summary, a missing consumption data check and a missing refuelling data
			// check each add a paragraph.
			if (!Verbrauch.testVerbrauchDaten(carId)) {
				errorMsg = this.getString(R.string.stat_msg_verbrauch) + "<br/><br/>\n";
			}
			if (!Verbrauch.testTankenDaten(carId)) {
				errorMsg += this.getString(R.string.stat_msg_strecke)	+ "<br/><br/>\n";
			}
		} else if (statKat.equals("verbrauch")) {
			// else-if: the consumption message is only added when the refuelling check passes, so
			// at most one of these two appears, followed by the range check.
			if (!Verbrauch.testTankenDaten(carId)) {
				errorMsg = this.getString(R.string.stat_msg_tanken) + "<br/><br/>\n";
			} else if (!Verbrauch.testVerbrauchDaten(carId)) {
				errorMsg = this.getString(R.string.stat_msg_vbrw) + "<br/><br/>\n";
			}
			if (!Verbrauch.testReichweiteDaten(carId)) {
				errorMsg += this.getString(R.string.stat_msg_tank)+ "<br/>\n";
			}
		}
	}

	/**
	 * Starts every page: CSS with a theme text color and a size chosen by layout, a page-break
	 * class, then an open body and table followed by the given placeholder. The caller appends
	 * sections and closes body and html.
	 */
	private String getHtmlHeader(String separator) {
		String theme = Helper.getPrefTheme();
		String color = "#000";
		if (theme.equals("light")) {
			color = getString(R.color.font_color_light);
		}
		else {
			color = getString(R.color.font_color_dark);
		}
		// Color resources come back with an alpha byte; replacing "#ff" turns a fully opaque
		// #AARRGGBB string into the #RRGGBB form used in the CSS.
		color = color.replace("#ff", "#");

		// Font size: 10pt in portrait on small screens, 11pt in landscape there, and always 12pt
		// in the large layout.
		int fs = 10;
		
		if (!large && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			fs = 11;

		if (large)
			fs = 12;

		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><style type=\"text/css\">");
		sb.append("body,td,th { font-size:"+fs+"pt; color:"+ color +"; background-color:transparent;"); 
		sb.append(" } ");
		sb.append(" P.breakhere {page-break-before: always}");
		sb.append("</style></head>");

		sb.append("<body style=\"margin-left:0px\"><table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">");
		sb.append(separator); // Platzhalter, wird für den Druck ersetzt
		return sb.toString();
	}

	/**
	 * Opens a full-width table; with withMargin it gets a 20px top margin, and a non-empty title
	 * becomes a bold centred row spanning four columns.
	 */
	private String getTableHeader(String title, boolean withMargin) {
		String style = "";
		if (withMargin) {
			style = "style=\"margin-top:20px\"";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" ").append(style).append(">");

		if (title != null && title.length() > 0) {
			sb.append("<tr><td colspan=\"4\" style=\"font-weight:bold; text-align:center\">"+title+"</td></tr>");
		}

		return sb.toString();
	}

	/**
	 * Four-column cost row split 40/20/20/20, with the three value columns right aligned. The
	 * optional bold style applies to every cell, and the spacer flags add a 10px empty row before
	 * or after.
	 */
	private String getKostenTableRow(String title, String ct1, String ct2, String ct3, boolean bold, boolean indentTitle, boolean addSpaceBefore, boolean addSpaceAfter) {
		StringBuilder sb = new StringBuilder();
		String boldStyle = "";
		String indent = "";
		
		if (bold)
			boldStyle = "font-weight:bold;";
		if (indentTitle) indent="&nbsp;&nbsp;";
		
		if (addSpaceBefore)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");

		sb.append("<tr>");
		sb.append("<td style=\"width:40%;"+boldStyle+"\">"+indent+title+"</td>");
		sb.append("<td style=\"width:20%;text-align:right;"+boldStyle+"\">"+ct1+"</td>");
		sb.append("<td style=\"width:20%;text-align:right;"+boldStyle+"\">"+ct2+"</td>");
		sb.append("<td style=\"width:20%;text-align:right;"+boldStyle+"\">"+ct3+"</td>");
		sb.append("</tr>");

		if (addSpaceAfter)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");
		
		return sb.toString();
	}

	/**
	 * Same structure as getKostenTableRow, but with a wider first column split 46/18/18/18 for the
	 * longer refuelling labels.
	 */
	private String getTankenTableRow(String title, String ct1, String ct2, String ct3, boolean bold, boolean indentTitle, boolean addSpaceBefore, boolean addSpaceAfter) {
		StringBuilder sb = new StringBuilder();
		String boldStyle = "";
		String indent = "";
		
		if (bold)
			boldStyle = "font-weight:bold;";
		if (indentTitle) indent="&nbsp;&nbsp;";
		
		if (addSpaceBefore)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");

		sb.append("<tr>");
		sb.append("<td style=\"width:46%;"+boldStyle+"\">"+indent+title+"</td>");
		sb.append("<td style=\"width:18%;text-align:right;"+boldStyle+"\">"+ct1+"</td>");
		sb.append("<td style=\"width:18%;text-align:right;"+boldStyle+"\">"+ct2+"</td>");
		sb.append("<td style=\"width:18%;text-align:right;"+boldStyle+"\">"+ct3+"</td>");
		sb.append("</tr>");

		if (addSpaceAfter)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");
		
		return sb.toString();
	}

	/**
	 * Three-column station row split 50/25/25; unlike the other helpers, the trailing spacer row
	 * has no height set.
	 */
	private String getTsTableRow(String title, String ct1, String ct2, boolean bold, boolean indentTitle, boolean addSpaceBefore, boolean addSpaceAfter) {
		StringBuilder sb = new StringBuilder();
		String boldStyle = "";
		String indent = "";
		
		if (bold)
			boldStyle = "font-weight:bold;";
		if (indentTitle) indent="&nbsp;&nbsp;";
		
		if (addSpaceBefore)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");

		sb.append("<tr>");
		sb.append("<td style=\"width:50%;"+boldStyle+"\">"+indent+title+"</td>");
		sb.append("<td style=\"width:25%;text-align:right;"+boldStyle+"\">"+ct1+"</td>");
		sb.append("<td style=\"width:25%;text-align:right;"+boldStyle+"\">"+ct2+"</td>");
		sb.append("</tr>");

		if (addSpaceAfter)
			sb.append("<tr><td></td></tr>");
		
		return sb.toString();
	}

	
	/**
	 * Full-width horizontal rule row spanning four columns; withMargin adds 10px bottom padding to
	 * the row and the cell.
	 */
	private String getTableSeparator(boolean withMargin) {
		String style = "";
		if (withMargin) {
			style = "style=\"padding-bottom:10px\"";
		}
		return "<tr "+style+"><td colspan=\"4\" hight=\"1\""+style+"><hr size=\"1\"></td></tr>";

	}

	/**
	 * Single bold or normal row spanning four columns, with 10px top padding when marginTop is
	 * set.
	 */
	private String getHeaderLine(String title, boolean marginTop, boolean bold) {
		int space = 0;
		if (marginTop)
			space = 10;
		String style = "padding-top:"+space+"px; font-weight:"+(bold?"bold":"normal");
		return "<tr><td colspan=\"4\" style=\""+style+"\">" + title + "</td></tr>";
	}

	/**
	 * Writes the HTML to content.html in app-private storage, replacing earlier content;
	 * exceptions are only printed.
	 */
	private void writeFile(String html) {
		try {
			FileOutputStream fos = MyApp.getAppCtx().openFileOutput("content.html", Context.MODE_PRIVATE); 
			fos.write(html.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the period picker with the statistic category and the current selection, so it can
	 * show the current choice; the answer returns through onActivityResult under DATENAUSWAHL_ID.
	 */
	private void starteDatenAuswahl() {
		MyApp.sync = false;
		Intent intent = new Intent(this.getActivity(), DatenAuswahl.class);
		intent.putExtra("category", ZeitraumDefault.Categories.statistic.toString());
		intent.putExtra("subcat", "-");
		intent.putExtra("periodPos", zeitraumParam.selectedPosition);
		intent.putExtra("period", zeitraumParam.period);
		intent.putExtra("fromMs", zeitraumParam.msFrom);
		intent.putExtra("toMs", zeitraumParam.msTo);
		startActivityForResult(intent, DATENAUSWAHL_ID);
	}
}
