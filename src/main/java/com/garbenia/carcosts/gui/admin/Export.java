/*
 * Lets the user export data as a CSV file, with chosen column and decimal separators, to a place
 * picked in the system document creator, and can then pass the file to a mail app. onCreate loads
 * the last email and separators from preferences, falling back to locale-based defaults, and wires
 * the controls. The OK button opens ACTION_CREATE_DOCUMENT, and onActivityResult hands the
 * returned Uri to startExport. startExport reads the spinners, writes through Datei.exportVerlauf,
 * saves the choices back to preferences and reports the outcome in a dialog. The static fields
 * decSep, colSep and send carry state between these steps.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.gui.common.Help;

import java.util.ArrayList;
import java.util.Arrays;

public class Export extends Activity
{	
    /**
     * Ties the document-creator result back to this activity in onActivityResult.
     */
    private static int EXPORT_REQUEST_CODE = 992;
	/**
	 * Static, so the values outlive an activity instance; onCreate reloads them from preferences
	 * each time.
	 */
	static String decSep = ".", colSep = ";";
	static boolean send = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	setTheme(Helper.getDialogThemeWithTitle());
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.export);
        setTitle("Export");
        
        // Reset because the static flag would otherwise keep the previous instance's choice; only
        // the checkbox listener sets it again.
        send = false;
        
        final EditText emailEdt = (EditText)findViewById(R.id.exportEmailEdt);
        final TextView emailTv = (TextView)findViewById(R.id.exportEmailTv);
        final CheckBox sendCheckBox = (CheckBox)findViewById(R.id.exportSendCb);
        final Spinner decSepSpinner = (Spinner)findViewById(R.id.exportDecSepSp);
        final Spinner colSepSpinner = (Spinner)findViewById(R.id.exportColSepSp);
        
        ClearEdt.add(this, R.id.exportEmailEdt);
        
    	SharedPreferences prefs = MyApp.getPrefs();
    	emailEdt.setText(prefs.getString("exportEmail", ""));
    	// "x" marks a separator that has never been saved.
    	colSep = prefs.getString("exportColSep", "x");
    	decSep = prefs.getString("exportDecSep", "x");

    	// If either separator is missing, both are replaced together so the pair stays consistent.
    	if (colSep.equals("x") || decSep.equals("x")) getDefaultSeparators();

    	// Position 1 is taken as the ";" and "," entries of the spinners; any other value leaves
    	// the layout's initial selection.
    	if (colSep.equals(";")) colSepSpinner.setSelection(1);
    	if (decSep.equals(",")) decSepSpinner.setSelection(1);

    	sendCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
			@Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
				if (isChecked)
				{
					send = true;
					emailEdt.setVisibility(View.VISIBLE);
					emailTv.setVisibility(View.VISIBLE);
				}
				else
				{
					send = false;
					emailEdt.setVisibility(View.GONE);
					emailTv.setVisibility(View.GONE);
				}
            }
        });
    	
    	ImageView helpIv = (ImageView)findViewById(R.id.exportHelpIv);
		helpIv.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	Intent intent = new Intent(Export.this, Help.class);
        		intent.putExtra("clip", "export");
        		startActivity(intent);
            }
        });
    	
    	/****************************************************************************
    	 * OK and Cancel buttons
    	 ****************************************************************************/
        Button cancelBtn = (Button)findViewById(R.id.exportCancelBtn);
        Button okBtn = (Button)findViewById(R.id.exportOkBtn);
        
        okBtn.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View arg0) {
				// The export does not run here; it starts only when the picker returns a target
				// Uri, with "export.csv" offered as the name.
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/csv");
				intent.putExtra(Intent.EXTRA_TITLE, "export.csv");
				startActivityForResult(intent, EXPORT_REQUEST_CODE);
			}
        });
        
        cancelBtn.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View arg0) {
        		finish();
        	}
        });
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker, a foreign request code or a missing Uri ends here without exporting.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == EXPORT_REQUEST_CODE) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						startExport(uri);
					}
				}
			}
		}
	}
	
	private void startExport(Uri uri)
    {
    	final EditText emailEdt = (EditText)findViewById(R.id.exportEmailEdt);
        final Spinner decSepSpinner = (Spinner)findViewById(R.id.exportDecSepSp);
        final Spinner colSepSpinner = (Spinner)findViewById(R.id.exportColSepSp);
    	
    	Resources res = getResources();
    	String[] values = res.getStringArray(R.array.col_separator);
    	// Spinner positions index the string arrays directly, so each spinner's entries must match
    	// its array in order and length.
    	int pos = colSepSpinner.getSelectedItemPosition();
    	colSep = values[pos];
    	values = res.getStringArray(R.array.dec_separator);
    	pos = decSepSpinner.getSelectedItemPosition();
    	decSep = values[pos];
    	
    	// Preferences are saved below whether or not the export succeeded.
    	boolean res1 = Datei.exportVerlauf(uri, colSep, decSep);
    	
    	String email = emailEdt.getText().toString();
    	SharedPreferences.Editor editor = MyApp.getPrefs().edit();
        editor.putString("exportEmail", email);
        editor.putString("exportColSep", colSep);
        editor.putString("exportDecSep", decSep);
    	editor.commit();
    	
    	if (res1)
    	{
    		// The mail chooser is started and the completion dialog is shown right after it, over
    		// this activity.
    		if (send)
            {
            	Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
            	intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.admin_export_subject));
            	// new Anhang
            	ArrayList<Uri> files = new ArrayList<Uri>(Arrays.asList(uri));
            	// ACTION_SEND_MULTIPLE is used with a one-element list holding the exported
            	// document's Uri.
            	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            	intent.setType("text/csv");
            	startActivity(Intent.createChooser(intent, "Select email application."));
            }
            showMessageDialog(getString(R.string.admin_export_complete), true);
    	}
    	else
    	{
    		// On failure the activity stays open so the user can retry.
    		showMessageDialog(getString(R.string.admin_export_error), false);
    	}
    }
	
	/**
	 * Only the OK button can finish the activity; dismissing with back leaves it open.
	 */
	private void showMessageDialog(String msg, final boolean finishActivity)
	{
		Resources res = getResources();
		new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.admin_msg))
			.setMessage(msg)
	        .setPositiveButton("OK",
	        	new DialogInterface.OnClickListener()
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton)
	        		{
		        		if (finishActivity) finish();
	        		}
	        	}
	        )
	        .setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	        	@Override
	        	public void onCancel(DialogInterface arg0) {
	        		
	        	}
	        })
	        .show();
	}
	
	/**
	 * Formats 1.0 through Werte.DoubleToString with pattern "0.0". If the text contains a comma
	 * (for example "1,0"), the decimal separator is "," and columns use ";" so the two never
	 * clash; otherwise "." and ",".
	 */
	private void getDefaultSeparators()
    {
    	String t = Werte.DoubleToString(1.0, "0.0");
    	if (t.contains(","))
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
