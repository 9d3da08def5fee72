/*
 * Binds each cursor row of the history list into a verlauf_item view, picking a note layout for
 * kat < 0, a refuelling layout for kat == 0 and a cost item layout for kat > 0. Formats, name
 * lookups and display switches come from static fields of VerlaufFragment. Each bind copies those
 * formats into this class's static formatters, so VerlaufFragment must fill them before the list
 * binds. The selection lives in static fields shared by every instance, and the selected row is
 * highlighted only while MyApp.verlaufEditFrag is set.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;

import java.text.DecimalFormat;

class MyAdapter extends ResourceCursorAdapter {
    public MyAdapter(Context context, Cursor cursor) {
        super(context, R.layout.verlauf_item, cursor);
        // Resolves the theme attribute listitem_background to the resource id of the highlight
        // colour; a theme without it yields 0.
        TypedArray styledAttrs = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.listitem_background });
    	bgAtrResId = styledAttrs.getResourceId(0, 0);
    	styledAttrs.recycle();
    	String theme = Helper.getPrefTheme();
    	// Any theme value other than "light" gets the dark state drawable.
    	if (theme.equals("light")) listitemNormalBgResId = R.drawable.listitem_states_light; else listitemNormalBgResId = R.drawable.listitem_states_dark;

    }
    
    public void setSelectedItemId(long newSelItemId) {
       	// The previous selection is kept before it is overwritten. Both fields are static, so the
       	// selection outlives any single adapter instance.
       	MyAdapter.lastSelectedItemId = MyAdapter.selectedItemId;
    	MyAdapter.selectedItemId = newSelItemId;
    }
    
    public long getSelectedItemId() {
    	return MyAdapter.selectedItemId;
    }
   
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View view = inflater.inflate(R.layout.verlauf_item, parent, false);
        return view;

    }
   
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	
    	df = VerlaufFragment.dfVerbr;
    	dfKosten = VerlaufFragment.dfTankKosten;
    	dfEntferunung = VerlaufFragment.dfEntf;
    	/* update colors */
    	view.setBackgroundResource(listitemNormalBgResId);		
		// The normal background is set first for every row because views are recycled; without
		// that reset, a reused view would keep an old highlight. The highlight needs a positive
		// selected id, a match with column 0 of the row and an open edit screen.
		if ((selectedItemId > 0) && (cursor.getLong(0) == selectedItemId) && (MyApp.verlaufEditFrag)) {
			view.setBackgroundColor( context.getResources().getColor(bgAtrResId));
		}

    	// kat picks the layout: negative means note, 0 means refuelling, and a positive value is a
    	// key into postenNamen and postenTyp.
    	int kat = cursor.getInt(cursor.getColumnIndex("kat"));
    	
    	TableLayout stdLayout = (TableLayout)view.findViewById(R.id.verlaufItemStdLl);
    	TableLayout notizLayout = (TableLayout)view.findViewById(R.id.verlaufItemNotizLl);
    	ImageView symbol = (ImageView)view.findViewById(R.id.verlaufSymbol);
    	int car = cursor.getInt(cursor.getColumnIndex("car"));
    	int id = cursor.getInt(cursor.getColumnIndex("_id"));
    	
    	
    	if (kat < 0) {
    		/* Notiz */
    		notizLayout.setVisibility(View.VISIBLE);
    		stdLayout.setVisibility(View.GONE);
    		
        	TextView text0 = (TextView)view.findViewById(R.id.verlaufNotizTitelTv);
        	TextView text1 = (TextView)view.findViewById(R.id.verlaufNotizTextTv);
        	TextView text2 = (TextView)view.findViewById(R.id.verlaufNotizCarTv);
        	TextView text3 = (TextView)view.findViewById(R.id.verlaufNotizTsTv);
        	String titel = cursor.getString(cursor.getColumnIndex("notiz_titel"));
    		// Newlines are flattened so the note fits one line. Text longer than maxTextLength-3
    		// is cut and " ..." appended; with maxTextLength 50, a 60-character note keeps 47
    		// characters plus " ...", giving 51.
    		String notiz = cursor.getString(cursor.getColumnIndex("notiz")).replace("\n", " ");
    		if (notiz.length() > VerlaufFragment.maxTextLength-3) notiz = notiz.substring(0, VerlaufFragment.maxTextLength-3) + " ...";

    		text0.setText(titel);
    		text1.setText(notiz);
    		symbol.setImageResource(R.drawable.notiz);
    		
			text2.setText(VerlaufFragment.carNamen.get(car));
			
			String ts = Datum.getTimestampFromMs(cursor.getLong(cursor.getColumnIndex("tsm")));
			
			// The timestamp is underlined when photo marking is on and the picture count stored
			// for this entry id is positive; Html.fromHtml turns the <u> tag into underlined text.
			if (VerlaufFragment.markFotos && VerlaufFragment.bilder.get(id) != null && VerlaufFragment.bilder.get(id) > 0) {
				ts = "<u>" + ts + "</u>";
			}
			text3.setText(Html.fromHtml(ts));
    		
    	} else {
    		/* Tanken oder einem Posten */
    		notizLayout.setVisibility(View.GONE);
    		stdLayout.setVisibility(View.VISIBLE);
        	int sprit = cursor.getInt(cursor.getColumnIndex("sprit"));
	    
	        TextView text0 = (TextView)view.findViewById(R.id.verlaufText1);
	        TextView text1 = (TextView)view.findViewById(R.id.verlaufText2);
	        TextView text2 = (TextView)view.findViewById(R.id.verlaufText3);
	        TextView text3 = (TextView)view.findViewById(R.id.verlaufText4);
	        TableRow line2 = (TableRow)view.findViewById(R.id.verlaufTankenAddInfoRow);
	        
	        String ts = Datum.getTimestampFromMs(cursor.getLong(cursor.getColumnIndex("tsm")));
	        
			if (VerlaufFragment.markFotos && VerlaufFragment.bilder.get(id) != null && VerlaufFragment.bilder.get(id) > 0) {
				ts = "<u>" + ts + "</u>";
			}
	        text0.setText(Html.fromHtml(ts));
	        
	        String kosten = dfKosten.format(cursor.getDouble(cursor.getColumnIndex("kosten")));
	        kosten += " "+MyApp.waehrung;
	        String plh2 = cursor.getString(cursor.getColumnIndex("plh2"));
	        // The original amount from plh2 goes on a second line in parentheses, only when the
	        // switch is on and the value is non-empty.
	        if (VerlaufFragment.showOrigAmount && plh2 != null && plh2.length() > 0)
	        	kosten += "\n(" + plh2 + ")";
	        text1.setText(kosten);
	        
	        if (kat == 0) {
	        	boolean showSprit = false;
	        	// The fuel name is shown only if the map exists, contains this car and maps it to
	        	// true.
	        	if (VerlaufFragment.showCarSprit != null && VerlaufFragment.showCarSprit.containsKey(car) && VerlaufFragment.showCarSprit.get(car))
	        		showSprit = true;
	        	StringBuilder sb = new StringBuilder();
	        	// For a partial refuelling, the label replaces the consumption figure.
	        	if (cursor.getInt(cursor.getColumnIndex("teilbetankung")) == 1) {
	        		sb.append(MyApp.getAppCtx().getString(R.string.verl_teilbetankung));
	        	} else {
	        	                		
					double vol = cursor.getDouble(cursor.getColumnIndex("vol"));
					double entf = cursor.getDouble(cursor.getColumnIndex("entfernung"));
						
					// Consumption needs a positive distance; a distance of 0 or less is shown as
					// the first full refuelling. An electricity unit switches to the electric
					// consumption label.
					if (entf > 0) {
		        		String md = MyApp.verbrBez;
		            	if (Helper.sprit_eh[sprit].equals(Helper.EH_STROM)) md = MyApp.verbrBezStrom;
				    	
						sb.append(df.format(Verbrauch.kalkVerbrauch(vol, entf, sprit)));
		        		sb.append(" ");
		        		sb.append(md);
					} else {
						sb.append(MyApp.getAppCtx().getString(R.string.verl_erstevollbetankung));
						// The line break puts the fuel name, appended below, on its own line after
						// the first-refuelling text.
						if (showSprit) sb.append("\n");
					}
	        	
	        	}
	        	// The index is checked against spritart_werte before spritart_anzeige is read, so
	        	// an out-of-range fuel index shows no fuel name.
	        	if (showSprit && sprit >= 0 && sprit < MyApp.getAppCtx().getResources().getStringArray(R.array.spritart_werte).length) {
        	 		sb.append(" (");
	        		sb.append(MyApp.getAppCtx().getResources().getStringArray(R.array.spritart_anzeige)[sprit]);
	        		sb.append(")");
	        		
	        	} 
	        	text2.setText(sb.toString());
	      		symbol.setImageResource(R.drawable.tanken);
                if (VerlaufFragment.showFuelDetails) {
                	// The details row is hidden first and shown again only when text was built;
                	// otherwise a recycled view could keep a stale row.
                	line2.setVisibility(View.GONE);
	        		StringBuilder sb2 = new StringBuilder();
	        		
	        		// Odometer and trip distance use the "#,##0" pattern, so 12345.6 becomes
	        		// "12,346" where the locale groups with commas.
	        		if (VerlaufFragment.showTacho && VerlaufFragment.showStrecke) {
	        			sb2.append(dfEntferunung.format(cursor.getDouble(cursor.getColumnIndex("tacho"))));
	        			sb2.append("/ ");
	        			sb2.append(dfEntferunung.format(cursor.getDouble(cursor.getColumnIndex("entfernung0"))));
	        			sb2.append(" "+MyApp.entfEh); 
	        		} else if (VerlaufFragment.showTacho) { 
	        			sb2.append(dfEntferunung.format(cursor.getDouble(cursor.getColumnIndex("tacho"))));
	        			sb2.append(" "+MyApp.entfEh);
	        		} else if (VerlaufFragment.showStrecke) {
	        			sb2.append(dfEntferunung.format(cursor.getDouble(cursor.getColumnIndex("entfernung0"))));
	        			sb2.append(" "+MyApp.entfEh);

	        		}
	        		
	        		if (VerlaufFragment.showLiter) {
	        			// "; " is added only between parts that are actually present.
	        			if (sb2.length() > 0) sb2.append("; ");
	        			String vd = MyApp.volBez;
	                	if (Helper.sprit_eh[cursor.getInt(cursor.getColumnIndex("sprit"))].equals(Helper.EH_STROM)) vd = MyApp.volBezStrom;
	        			
	        			sb2.append(VerlaufFragment.dfVol.format(cursor.getDouble(cursor.getColumnIndex("vol0"))));
	        			sb2.append(" ");
	        			sb2.append(vd);
	        			
	        		}
	        		// A station id of 0 or less means no station, so nothing is appended.
	        		if (VerlaufFragment.showTankstelle && cursor.getInt(cursor.getColumnIndex("tankstelle")) > 0) {
	        			if (sb2.length() > 0) sb2.append("; ");
	        			sb2.append(VerlaufFragment.tankstellen.get(cursor.getInt(cursor.getColumnIndex("tankstelle"))));
	        		}
	        		String addInfo = sb2.toString();
	        		if (addInfo != null && addInfo.length() > 0) {
                       	// Text longer than maxTextLength-1 is cut and ends with "."; with
                       	// maxTextLength 50, the result has 49 characters plus ".", 50 in total.
                       	if (addInfo.length() > VerlaufFragment.maxTextLength-1) addInfo = addInfo.substring(0, VerlaufFragment.maxTextLength-1) + ".";
                       	TextView addInfoTv = (TextView)view.findViewById(R.id.verlaufTankenAddInfoTv);
                    	addInfoTv.setText(addInfo);
                    	line2.setVisibility(View.VISIBLE);
	        		}
                } else {
                	line2.setVisibility(View.GONE);
                }
	        } else {
	        	line2.setVisibility(View.GONE);
	        	// For cost items, kat is the key for both the item name and its type.
	        	text2.setText(VerlaufFragment.postenNamen.get(kat));
	        	/* 1 = repair, 2 = income */
	        	if (VerlaufFragment.postenTyp.get(kat) == 1) {
	      			symbol.setImageResource(R.drawable.reparatur);
	        	} else if (VerlaufFragment.postenTyp.get(kat) == 2) {
	      			symbol.setImageResource(R.drawable.einnahmen);
	        	} else {
	      			// Any type value other than 1 or 2 gets the bill symbol.
	      			symbol.setImageResource(R.drawable.rechnung);
	        	}
	        }
			text3.setText(VerlaufFragment.carNamen.get(car));
			
			TableRow postenNotizRow = (TableRow)view.findViewById(R.id.verlaufTankenPostenNotizRow);
			
			// Each category has its own switch: fuel notes for kat 0, repair notes for repair
			// types, and other notes for all remaining types, including income.
			if ((VerlaufFragment.showFuelNotes && kat == 0) 
					|| (kat > 0 && VerlaufFragment.showRepairNotes && VerlaufFragment.postenTyp.get(kat) == 1)
					|| (kat > 0 && VerlaufFragment.showOtherNotes && VerlaufFragment.postenTyp.get(kat) != 1)) {
				String notiz = cursor.getString(cursor.getColumnIndex("notiz"));
				if (notiz != null && notiz.length() > 0) {
					notiz = notiz.replace("\n", " ");
					if (notiz != null && notiz.length() > VerlaufFragment.maxTextLength-3) notiz = notiz.substring(0, VerlaufFragment.maxTextLength-3) + " ...";
		       		postenNotizRow.setVisibility(View.VISIBLE);
		       		TextView notizTv = (TextView)view.findViewById(R.id.verlaufTankenPostenNotizTv);
					notizTv.setText(notiz);
		       		
				} else {
		       		postenNotizRow.setVisibility(View.GONE);
		       		
				}
			} else {
	       		postenNotizRow.setVisibility(View.GONE);
	       		
			}
			
    	}
    
    }
    
    /**
     * Overwritten from VerlaufFragment at the start of every bindView, so these patterns hold only
     * until the first bind.
     */
    static DecimalFormat df = new DecimalFormat("0.0");
    static DecimalFormat dfKosten = new DecimalFormat("0.00");
    static DecimalFormat dfEntferunung = new DecimalFormat("#,##0");
    /**
     * Set in the constructor; because the field is static, the most recently constructed adapter
     * decides the value for every instance.
     */
    static int bgAtrResId = 0;
    static int listitemNormalBgResId = 0;
    static long lastSelectedItemId;
    static long selectedItemId;
}
