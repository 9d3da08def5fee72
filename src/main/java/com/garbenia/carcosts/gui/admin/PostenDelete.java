/*
 * Lets the user delete the history of one item, either completely or for a date range. onCreate
 * takes the item id from the intent extras and seeds the range from the oldest and newest `tsm` of
 * its rows in `verlauf`. It also wires the date buttons, the spinner and the save and cancel
 * buttons. Saving opens a confirmation dialog chosen by the spinner value, and only its positive
 * button runs delAll or delZeitraum. Each of those deletes rows, sets a result code, runs the auto
 * backup and finishes. `vonCal`, `bisCal` and `postenID` are the state shared by all these steps.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableRow;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.Calendar;

public class PostenDelete extends Activity {
    /**
     * Dialog ids that the buttons pass to showDialog and that onCreateDialog switches on.
     */
    private final static int VON_DIALOG_ID = 0,
                             BIS_DIALOG_ID = 1;
    /**
     * Result codes given to setResult so the caller can tell which deletion ran; cancel sets
     * RESULT_CANCELED instead.
     */
    final static int DELETE_ALL_ID = 1,
                     DELETE_ZEITRAUM_ID = 2;
    /**
     * Both bounds start at the current time until onCreate or a date picker sets them.
     */
    private final Calendar vonCal=Calendar.getInstance(),
                           bisCal=Calendar.getInstance();
    /**
     * Set in onCreate only when extras exist. Because the field is static, it keeps the last value
     * set by any instance.
     */
    private static int postenID;
    
    private DatePickerDialog.OnDateSetListener startDateListener=new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view,int year,int month,int day) {
             // Sets the start to midnight of the chosen day. Calendar.set(y,m,d,h,mi,s) leaves
             // MILLISECOND untouched, so the next line clears it.
             vonCal.set(year,month,day,0,0,0);
             vonCal.set(Calendar.MILLISECOND,0);
             ((Button) findViewById(R.id.postenDelVonBtn)).setText(Datum.getDatestamp(vonCal.getTime()));
        }};

    private DatePickerDialog.OnDateSetListener stopDateListener=new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view,int year,int month,int day) {
         Calendar now=Calendar.getInstance(),
                  sel=Calendar.getInstance();
         // `sel` is midnight of the chosen day. Picking today gives a `sel` before `now`, so the
         // else branch keeps today. Picking tomorrow makes `now.before(sel)` true, so the end
         // becomes today 23:59:59.
         sel.set(year,month,day,0,0,0);
         // Enddatum wird auf heute begrenzt
         if (now.before(sel)) bisCal.set(now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH),23,59,59); 
         else bisCal.set(year,month,day,23,59,59);
         // With milliseconds at 999, the inclusive `tsm<=bis` in delZeitraum covers the whole last
         // day.
         bisCal.set(Calendar.MILLISECOND,999);
         ((Button) findViewById(R.id.postenDelBisBtn)).setText(Datum.getDatestamp(bisCal.getTime()));
         // Discards the cached picker so the next showDialog rebuilds it from `bisCal`, including
         // a date that was clamped to today.
         removeDialog(BIS_DIALOG_ID);
        }};
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the window.
        setTheme(Helper.getCustomDialogTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posten_delete);
        Button vonBtn=(Button) findViewById(R.id.postenDelVonBtn),
               bisBtn=(Button) findViewById(R.id.postenDelBisBtn),
               saveBtn=(Button) findViewById(R.id.postenDelSaveBtn),
               cancelBtn=(Button) findViewById(R.id.postenDelCancelBtn);
        final Spinner anwSp=(Spinner) findViewById(R.id.postenDelSp);
//ID des Postens feststellen        
        Bundle extras=getIntent().getExtras();
        // Without extras, both dates stay at the current time.
        if (extras!=null) {
           postenID=extras.getInt("id");
           // Min/Max-Datum feststellen
           long minTsm=getTSM("min"),maxTsm=getTSM("max");
           // The range starts at the exact oldest timestamp, not at midnight. `tsm>=von` still
           // includes that row.
           if (minTsm>0L) vonCal.setTimeInMillis(minTsm);
           vonBtn.setText(Datum.getDatestamp(vonCal.getTime()));
           if (maxTsm>0L) bisCal.setTimeInMillis(maxTsm);
           bisBtn.setText(Datum.getDatestamp(bisCal.getTime()));
        }

        vonBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {showDialog(VON_DIALOG_ID);}});

        bisBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {showDialog(BIS_DIALOG_ID);}});

        anwSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView,View view,int position,long id) {
                Resources resources=getResources();
                // The spinner position indexes `delete_period_werte`, so that array must line up
                // with the spinner entries. Values other than "zeitraum" and "alle" change
                // nothing.
                String[] anwWerte=resources.getStringArray(R.array.delete_period_werte);
                String anw=anwWerte[position];
                if (anw.equals("zeitraum")) {
                   ((TableRow) findViewById(R.id.postenDelVonRow)).setVisibility(View.VISIBLE);
                   ((TableRow) findViewById(R.id.postenDelBisRow)).setVisibility(View.VISIBLE);
                }
                else if (anw.equals("alle")) {
                   ((TableRow) findViewById(R.id.postenDelVonRow)).setVisibility(View.GONE);
                   ((TableRow) findViewById(R.id.postenDelBisRow)).setVisibility(View.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {/*tut nichts*/}
        });
        
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resources resources=getResources();
                String[] anwWerte=resources.getStringArray(R.array.delete_period_werte);
                // The same position-to-value mapping as the spinner listener decides which
                // confirmation dialog opens.
                String anw=anwWerte[anwSp.getSelectedItemPosition()];
                if (anw.equals("alle")) confirmDeleteAll();
                else if (anw.equals("zeitraum")) confirmDeleteZeitraum();
              }});
        cancelBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                   // Returns no data, only the cancel code.
                   setResult(RESULT_CANCELED,null);
                   finish();
              }});
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id returns null.
        switch (id) {
        case VON_DIALOG_ID:
             return new DatePickerDialog(this,
                           startDateListener,
                           vonCal.get(Calendar.YEAR),
                           vonCal.get(Calendar.MONTH),
                           vonCal.get(Calendar.DAY_OF_MONTH));
        case BIS_DIALOG_ID:
             return new DatePickerDialog(this,
                           stopDateListener,
                           bisCal.get(Calendar.YEAR),
                           bisCal.get(Calendar.MONTH),
                           bisCal.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }
    
    /**
     * Only the positive button deletes. The negative button and back-cancel just close the dialog.
     */
    private void confirmDeleteAll() {
        new AlertDialog.Builder(this)
               .setTitle(getResources().getString(R.string.posten_dialog_delkat))
               .setMessage(getResources().getString(R.string.posten_dialog_delkat_msg))
               .setPositiveButton(getResources().getString(R.string.dialog_ja),
                                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int whichButton) {
                         delAll();
                     }}
               )
               .setNegativeButton(getResources().getString(R.string.dialog_nein),
                                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int whichButton) { /* User clicked Cancel */ }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {/* User cancelled the dialog */}
               })
               .show();
    }
        
    /**
     * Only the positive button triggers the range delete.
     */
    private void confirmDeleteZeitraum() {
        new AlertDialog.Builder(this)
               .setTitle(getResources().getString(R.string.posten_dialog_delZr))
               .setMessage(getResources().getString(R.string.posten_dialog_delZr_msg))
               .setPositiveButton(getResources().getString(R.string.dialog_ja),
                                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int whichButton) {
                         delZeitraum();
                     }}
               )
               .setNegativeButton(getResources().getString(R.string.dialog_nein),
                                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int whichButton) { /* User clicked Cancel */ }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {/* User cancelled the dialog */}
               })
               .show();
    }
        
    /**
     * Builds a single aggregate column, for example "min(tsm)" or "max(tsm)", over the `verlauf`
     * rows of this item. It reads the first column of the first row, or returns 0 if the cursor is
     * empty. The cursor is closed before returning.
     */
    long getTSM(String aggr) {
        String[] columns={aggr+"(tsm)"};
        String where="kat="+postenID;
        DBZugriff db=new DBZugriff(this);
        Cursor cur=db.getCursor("verlauf",columns,where,"");
        long tsm=0;
        if (cur.moveToFirst()) tsm=cur.getLong(0);
        cur.close();
        return tsm;
    }
    
    void delAll() {
        // Deletes the history rows first, then the item row itself.
        DBZugriff.deleteDS(this,"verlauf","kat="+postenID);
        DBZugriff.deleteDS(this,"posten","_id="+postenID);
        // Sends an empty intent; the result code alone carries the outcome.
        setResult(DELETE_ALL_ID,new Intent((String) null,(Uri) null));
        // The backup runs after the deletes and before finish.
        Datei.autoBackup();
        finish();
    }    
    
    void delZeitraum() {
        long von=vonCal.getTimeInMillis(),
             bis=bisCal.getTimeInMillis();
        // Both bounds are inclusive. For example, id 5, von 1000 and bis 2000 give "kat=5 AND
        // tsm>=1000 AND tsm<=2000". The `posten` row itself is kept.
        String whereClause="kat="+postenID+" AND tsm>="+von+" AND tsm<="+bis;
        DBZugriff.deleteDS(this,"verlauf",whereClause);
        setResult(DELETE_ZEITRAUM_ID,new Intent((String) null,(Uri) null));
        Datei.autoBackup();
        finish();
    }

}
