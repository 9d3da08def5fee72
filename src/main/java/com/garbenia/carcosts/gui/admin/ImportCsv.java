/*
 * First step of the CSV import: the user chooses a car, a cost category, the column and decimal
 * separators, the header flag and the file, and the continue menu item passes these as intent
 * extras to a second screen. onCreate fills the car spinner from the "cars" table and builds the
 * category list from "posten", with position 0 reserved for fuel. onActivityResult records the
 * picked document's name after Datei copies it. ContinueClicked then opens ImportCsv2 for fuel or
 * ImportCsvZahlungen for any other category. When the "file" extra is "attachment", the picker row
 * is hidden and the file name is fixed to "attachment.csv".
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.Help;

public class ImportCsv extends Activity
{
	String[] fileNames = new String[1];
	String[] fileNamesFinal;
	TextView selectedFileTv;
	String defaultFile = "";
	/**
	 * Maps a kostenSp position to a "posten" _id; index 0 holds 0, which ContinueClicked treats as
	 * fuel.
	 */
	int[] pIds;
	int fileAnz = 0;
	Spinner colSepSp;
	Spinner decSepSp;
	Spinner kostenSp;
	Menu mMenu;
	
	/**
	 * Static defaults that getDefaultSeparators overwrites on every onCreate before the spinners
	 * are preselected.
	 */
	static String colSep = ";";
	static String decSep = ".";
	
	/**
	 * Lets onActivityResult recognise the reply from the document picker started by selectFileBtn.
	 */
	private static int OPEN_REQUEST_CODE = 991;
	/**
	 * Stays null until a document is picked or attachment mode sets it; the continue item shows a
	 * toast instead of proceeding while it is null.
	 */
	private String selectedFileName = null;

    public void onCreate(Bundle savedInstanceState)
    {
    	// The theme is set before super.onCreate and setContentView so the inflated layout uses
    	// it.
    	setTheme(Helper.getApplicationTheme());
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.import_csv);
       
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
            defaultFile = extras.getString("file");
        }
        
        final Button selectFileBtn = (Button) findViewById(R.id.importSelectFileBtn);
        final TableRow row = (TableRow) findViewById(R.id.importSelectFileRow);
        
        setTitle(getResources().getString(R.string.import_title));
        
        final Spinner carSp = (Spinner) findViewById(R.id.importCarSp);
        kostenSp = (Spinner) findViewById(R.id.importPostenSp);
        colSepSp = (Spinner) findViewById(R.id.importColSepSp);
        decSepSp = (Spinner) findViewById(R.id.importDecSepSp);
        selectedFileTv = (TextView) findViewById(R.id.importSelectedFileTv);
        
        // Attachment mode: the file already has a known name, so the help and file selection rows
        // are hidden.
        if (defaultFile.equals("attachment"))
        {
        	setTitle(getString(R.string.app_name) + " - " + getString(R.string.import_title));
        	((TableRow) findViewById(R.id.import1HelpRow)).setVisibility(View.GONE);
        	selectedFileName = "attachment.csv";
        	row.setVisibility(View.GONE);
        }
       
        getDefaultSeparators();
        
        // Position 1 is chosen for ';' columns and ',' decimals; otherwise each spinner keeps its
        // initial position.
        if (colSep.equals(";"))
        {
        	colSepSp.setSelection(1);
        }
        if (decSep.equals(","))
        {
        	decSepSp.setSelection(1);
        }

        DBZugriff db = new DBZugriff(this);
        Cursor c = db.getCursor("cars", new String[] {"_id", "carname"}, "", "_id");
        startManagingCursor(c);
        
        SimpleCursorAdapter ca = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] {"carname"}, new int[] {android.R.id.text1});
        ca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       
        carSp.setAdapter(ca);
        
        c = new DBZugriff(this).getCursor("posten", new String[] {"_id", "name"}, "", "");
        // Both arrays have one extra slot for the fuel entry, so 3 "posten" rows give length 4,
        // with rows at indices 1 to 3.
        pIds = new int[c.getCount() + 1];
        String[] kostenSpTitles = new String[c.getCount() + 1];
        
        pIds[0] = 0;
        kostenSpTitles[0] = getString(R.string.katspinner_tanken);
        int i = 1;
        while (c.moveToNext())
        {
        	pIds[i] = c.getInt(0);
        	kostenSpTitles[i] = c.getString(1);
        	i++;
        }
        c.close();
        
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, kostenSpTitles);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kostenSp.setAdapter(aa);
        
        ImageView import1HelpIv = (ImageView) findViewById(R.id.import1HelpIv);
        import1HelpIv.setOnClickListener(new View.OnClickListener()//show help
		{
			public void onClick(View v)
			{
				Intent myIntent = new Intent(ImportCsv.this, Help.class);
				myIntent.putExtra("clip", "import1");
				startActivity(myIntent);
			}
		});
        
        selectFileBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// create an Intent with ACTION_OPEN_DOCUMENT action to open the file manager where the user can select a file
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				
				// We can add filters on what documents we can select.
				// In addition to ACTION_OPEN_DOCUMENT, we have to use CATEGORY_OPENABLE to return the URI in the onActivityResult.
				i.addCategory(Intent.CATEGORY_OPENABLE);
				
				// Only text files
				i.setType("text/*");
			   startActivityForResult(i, OPEN_REQUEST_CODE);
			}
		});
    }

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.importing, menu);
		// Removes the start item, so this screen offers only continue and cancel from the shared
		// menu.
		menu.removeItem(R.id.menu_import_start);
		
		mMenu = menu;
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.menu_import_continue:
			if (selectedFileName != null) 
			{
				ContinueClicked();
			}
			else 
			{
				Toast.makeText(this, getText(R.string.import_msg_selectFile), Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.menu_import_cancel:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == OPEN_REQUEST_CODE  && data != null) 
			{
				// The document selected by the user won't be returned in the intent.
				// Instead, a URI to that document will be contained in the return intent
				// provided to this method as a parameter.
				Uri uri = data.getData();
				if (uri != null)
				{
					// The name is stored and shown; the second screen later opens a file with this
					// name from the app's files directory.
					selectedFileName = Datei.getFileNameFromUri(uri);
					Datei.copyFileFromContentResolver(uri, selectedFileName);
					selectedFileTv.setText(selectedFileName);
				}
			}
		}
	}

	/**
	 * The continue button was clicked
	 */
	private void ContinueClicked()
	{
		// pIds and the titles share indices, so the selected position maps directly to a category
		// id.
		int kat = pIds[kostenSp.getSelectedItemPosition()];
		Resources res = getResources();
		final Spinner carSp = (Spinner) findViewById(R.id.importCarSp);
		CheckBox header = (CheckBox) findViewById(R.id.importHeaderCb);
		
		//2nd window
		Intent myIntent = null;
		if (kat == 0)//0=tanken
		{
			myIntent = new Intent(ImportCsv.this, ImportCsv2.class);
		}
		else
		{
			myIntent = new Intent(ImportCsv.this, ImportCsvZahlungen.class);
		}
		
		// The column separator travels as a single char (the first character of the array entry),
		// while the decimal separator travels as the whole string.
		myIntent.putExtra("colSep", 
				res.getStringArray(R.array.col_separator)[colSepSp.getSelectedItemPosition()].charAt(0));
		myIntent.putExtra("decSep", res.getStringArray(R.array.dec_separator)[decSepSp.getSelectedItemPosition()]);
		if (defaultFile.equals("attachment"))
		{
			myIntent.putExtra("fileName", "attachment.csv");
		}
		else 
		{
			myIntent.putExtra("fileName", selectedFileName);
		}
		myIntent.putExtra("header", header.isChecked());
		// For a cursor adapter the selected item id is the row's _id, narrowed to int.
		myIntent.putExtra("car", (int)carSp.getSelectedItemId());
		myIntent.putExtra("cat", pIds[kostenSp.getSelectedItemPosition()]);
		
		startActivity(myIntent);
	}
	
	/**
	 * sets the "Decimal separator" and "Column separator" variables based on how the current
	 * number format writes decimals
	 */
	private void getDefaultSeparators()
	{
		// Formats 1.0 with the current number format: a result like "1,0" means comma decimals, so
		// columns default to ';'; otherwise decimals are '.' and columns ','.
		String defaultDec = Werte.DoubleToString(1.0, "0.0");
		
		if (defaultDec.contains(","))
		{
			decSep = ",";
			colSep = ";";
		}
		else
		{
			decSep = ".";
			colSep = ",";
		}
	}
}
