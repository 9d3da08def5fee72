/*
 * Second step of a fuel import: reads the chosen file into lines and shows one row per column of
 * the first line, each with a short sample text and a spinner for picking the field that column
 * maps to. The start menu item then hands the spinners, the index of the first data line, the
 * lines and the file name to RunImport. The extras overwrite public static fields (separators,
 * header flag, car), and splitZeile reads colSeparator, so the extras must be read before any line
 * is split. The screen is held in its current orientation family.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.gui.common.Help;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ImportCsv2 extends Activity
{
	/**
	 * Public statics shared with other classes; they keep their defaults or previous values when
	 * no extras arrive.
	 */
	public static char colSeparator = ';';
	public static String decSeparator = ",";
	public static HashMap<String, Integer> spalten = new HashMap<String, Integer>();  
	public static boolean isHeader = true;
	public static int car = 0;
	String fileName = "";
	Menu mMenu;
	
    /**
     * One spinner per column of the first line; each spinner's id is set to its column index.
     */
    Spinner spf[] = null;
    String[] inhalt = null;
    /**
     * 1 with a header and 0 without, but forced to 0 for a one-line file.
     */
    int ersteDatenZeileNr;
    int spinnerAnzahl = 0;

    public void onCreate(Bundle savedInstanceState)
    {
    	setTheme(Helper.getApplicationTheme());
    	
        super.onCreate(savedInstanceState);
        
        //hält die aktuelle Ausrichtung (Hoch- oder Querformat) fest
        Configuration conf = getResources().getConfiguration();
        // Locks the screen to landscape or portrait according to the current orientation, while
        // still allowing sensor-driven flips within that family.
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Row heights of 40dp and 55dp converted to pixels; at a density of 2.0 these become 80
        // and 110.
        int hoehe1 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics);
        int hoehe2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f, metrics);
        
        setTitle(getResources().getString(R.string.import_title));
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	// ',' is used if the char extra is missing, whereas decSep has no fallback.
        	colSeparator = extras.getChar("colSep", ',');
        	decSeparator = extras.getString("decSep");
        	fileName = extras.getString("fileName");
        	isHeader = extras.getBoolean("header", true);
        	car = extras.getInt("car");
        }
        
        int startLine = (isHeader ? 1 : 0);
        
        inhalt = readFile(fileName);
        // For a file of only one line, index 1 would be out of range even with a header, so that
        // single line is used both as header and as data.
        ersteDatenZeileNr = inhalt.length == 1 ? 0 : startLine;

        // readFile returns a one-element array holding null for an empty or unreadable file;
        // splitZeile turns that null into a single placeholder column.
        String[] erstezeile = splitZeile(inhalt[0]);
        String[] ersteDatenZeile = splitZeile(inhalt[ersteDatenZeileNr]);

        // Only as many columns as the first line has get a spinner; extra columns in later lines
        // have none.
        spinnerAnzahl = erstezeile.length;

        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setMinimumHeight(200);
        
        //Hilfebild
        ImageView myImg = new ImageView(this);
        myImg.setImageResource(R.drawable.help);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, hoehe1);
        ivLp.gravity = Gravity.CENTER;
        myImg.setLayoutParams(ivLp);
        myImg.setOnClickListener(new View.OnClickListener()//show help
        {
            public void onClick(View v)
            {
            	Intent myIntent = new Intent(ImportCsv2.this, Help.class);
	        	myIntent.putExtra("clip", "import_tanken");
	        	startActivity(myIntent);
            }
        });
        ll.addView(myImg);        
        
        LinearLayout.LayoutParams llpBegriffe = new LinearLayout.LayoutParams(0
        		, hoehe2
        		, 1.0f);
        LinearLayout.LayoutParams llpSpinners = new LinearLayout.LayoutParams(0
        		, hoehe2
        		, 1.0f);

        TableLayout tab = new TableLayout(this);
        spf = new Spinner[spinnerAnzahl];

        //list of the table columns
        for (int i = 0; i < spinnerAnzahl; i++)
        {
        	TextView tv = new TextView(this);
        	tv.setWidth(1);
        	
        	//header text (if any) and the value of the first data line
        	String sText = "";
        	// The header cell and the first data value are stacked, so "Liters" and "45.3" give
        	// "Liters\n45.3".
        	if (isHeader && erstezeile.length > i) 
        	{
        		sText = erstezeile[i] + "\n";
        	}
        	if (ersteDatenZeile.length > i)
        	{
        		sText += ersteDatenZeile[i];
        	}
        	
        	//cut the text if it is too long
        	int sTextLength = sText.length();
        	// Texts are cut to at most 25 characters so long values do not widen the row.
        	if (sTextLength > 25)
        	{
        		sTextLength = 25;
        	}
        	
        	tv.setText(sText.substring(0, sTextLength));
        	
        	spf[i] = new Spinner(this);
            spf[i].setId(i);
            tv.setHeight(hoehe2);
            
            ArrayAdapter<CharSequence> adapterEinf = 
            	ArrayAdapter.createFromResource(this, R.array.import_felder_anzeige, R.layout.eh_spinner);
            adapterEinf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spf[i].setAdapter(adapterEinf);
            
            TableRow tr = new TableRow(this);
            tr.addView(tv);
            tr.addView(spf[i]);
            
            tab.addView(tr);
        }
        
        // Both the text column and the spinner column stretch to share the screen width.
        tab.setColumnStretchable(0, true);
        tab.setColumnStretchable(1, true);
        ll.addView(tab);
        
        //empty text view for the empty area at the bottom of the screen
        TextView tv = new TextView(this);
        ll.addView(tv);
        
        sv.addView(ll);
        setContentView(sv);
        
    }

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.importing, menu);
		// Removes the continue item, so this screen offers start and cancel.
		menu.removeItem(R.id.menu_import_continue);
		
		mMenu = menu;
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.menu_import_start:
			if (spinnerAnzahl > 0) 
			{
	        	// RunImport receives the live spinners, so it sees the mapping chosen at the
	        	// moment start is pressed.
	        	new RunImport(ImportCsv2.this, this, spf, ersteDatenZeileNr, inhalt, fileName).execute();
	        }
			return true;
		case R.id.menu_import_cancel:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	/**
	 * reads file and returns the content in a array. Each array element contains one line
	 * of the read file.
	 * @param fileName name of the file in the app's files directory
	 * @return array with the file content
	 */
	private String[] readFile(String fileName)
	{
		String zeile = null;
		// Default result: one null element, returned when nothing could be read.
		String[] returnVal = new String[1];
		ArrayList<String> allesArray = new ArrayList<String>();
		int lineNr = 0;
		try 
		{
			InputStream instream = null;
			
			//import file from the app's internal files directory
			File file = new File(this.getFilesDir(), fileName);
			// A missing file throws FileNotFoundException, which the IOException handler below
			// logs.
			instream = new FileInputStream(file);
			
			if (instream != null) 
			{
				// prepare the file for reading
				InputStreamReader inputreader = new InputStreamReader(instream, "ISO-8859-1");
				BufferedReader buffreader = new BufferedReader(inputreader);
				try
				{
					while ((zeile = buffreader.readLine()) != null)
					{
						allesArray.add(zeile);
						lineNr++;
					}
				} 
				finally 
				{
					//close the file again
					buffreader.close();
				}
			}
		} 
		catch (IOException ex)
		{
			Log.e("DEBUG","Could not read file " + ex.getMessage());
		}
		// Lines already read are kept even if an exception interrupted reading partway through.
		if (lineNr > 0)
		{
			returnVal = new String[lineNr];
			for (int i = 0; i < lineNr; i++)
			{
				returnVal[i] = allesArray.get(i);
			}
		}
		return returnVal;
	}

	/**
	 * splits a given line (String) into the column content and returns them in a array
	 * @param zeile line to split
	 * @return array of the column lines
	 */
	private String[] splitZeile(String zeile)
	{
		// A null line becomes the text "Empty line", so the caller still gets one column to
		// display.
		if (zeile == null) zeile = "Empty line";
		StringBuilder newLine = new StringBuilder();
		
        boolean gefunden = false; //are we within a field content (between two ")?
        char akt_char = ' '; //the current character that should be looked at
        for (int z2 = 0; z2 < zeile.length(); z2++)
        {
            akt_char = zeile.charAt(z2);
            
            if (akt_char == '"')
            {
                // Each quote toggles the inside-quotes state, so a separator between a pair of
                // quotes is not treated as a column break.
                gefunden = !gefunden;
                newLine.append(akt_char);
            }
            else if (akt_char == colSeparator)
            {
                if (gefunden)
                {
                    //placeholder for a separator inside a quoted field
                    newLine.append("<_colSep_>");
                }
                else
                {
                    newLine.append(akt_char);
                }
            }
            else
            {
                newLine.append(akt_char);
            }
        }
        // A doubled quote inside a field becomes an apostrophe: "5"" tyre" turns into "5' tyre"
        // and then, after the remaining quotes are stripped, into 5' tyre.
        String zeileNeu = newLine.toString().replace("\"\"", "\'");
        //remove all remaining "
        zeileNeu = zeileNeu.replace("\"", "");
        
        // String.split drops trailing empty fields, so "a;b;;" yields two columns.
        String[] spalten = zeileNeu.split("" + colSeparator);
        
        for (int i=0; i < spalten.length; i++)
        {
        	// Restores the separators that were protected inside quoted fields, so "x;y" in quotes
        	// stays one column with the value x;y.
        	spalten[i] = spalten[i].replace("<_colSep_>", "" + colSeparator);
        }
        return spalten;
	}
}
