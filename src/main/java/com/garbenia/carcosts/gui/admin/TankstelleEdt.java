/*
 * Adds a fuel station or renames one in the tankstellen table. The caller passes "id" (greater
 * than 0 means edit, 0 means new) and "name". Saving writes the name with display=1, returns
 * RESULT_OK, closes the dialog and triggers an automatic backup.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;

/**
 * Tankstelle bearbeiten oder hinzufuegen
 */
public class TankstelleEdt extends Activity  {
	/**
	 * 0 means a new row is inserted; any positive value is the _id that gets updated.
	 */
	int tsId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(Helper.getDialogThemeWithTitle());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tankstelle_edit);

        final EditText nameEdt = findViewById(R.id.tsNameEdt);
        Button save = findViewById(R.id.tsSaveBtn);
        Button cancel = findViewById(R.id.tsCancelBtn);

        ClearEdt.add(this, R.id.tsNameEdt);
        // The length filter stops typing at 20 characters.
        int maxLength = 20;
        InputFilter[] fil = new InputFilter[1];
        fil[0] = new InputFilter.LengthFilter(maxLength);
        nameEdt.setFilters(fil);

        Bundle extras = getIntent().getExtras();
        // Without extras tsId stays 0, so saving inserts, but the title and button keep their
        // layout texts.
        if (extras != null){
            tsId = extras.getInt("id");
            if (tsId > 0){
            	nameEdt.setText(extras.getString("name"));
            	setTitle(getString(R.string.Edit));
            }else{
            	save.setText(getString(R.string.edtTs_neuBtn));
            	setTitle(getString(R.string.edtTs_neuBtn));
            }
        }

        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	String name = nameEdt.getText().toString();
            	// An empty name makes the click do nothing, and the dialog stays open.
            	if (nameEdt.length() > 0){
            		ContentValues val = new ContentValues();
            		val .put("name", name);
            		// display is set to 1 on insert and on update alike, so an edited station is
            		// marked for display again.
            		val .put("display", 1);
            		DBZugriff db = new DBZugriff(TankstelleEdt.this);
            		if (tsId > 0){
            			db.updateDS("tankstellen", val, "_id="+tsId);
            		}else{
            			db.insertDS("tankstellen", val);
            		}
            		// The intent carries no data; the caller only checks the result code.
            		Intent returnIntent = new Intent((String) null, (Uri) null);
            		setResult(RESULT_OK,returnIntent);
            		finish();
            		// finish only schedules the close, so the backup still runs after it.
            		Datei.autoBackup();
            	}
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	finish();
            }
        });
    }
}
