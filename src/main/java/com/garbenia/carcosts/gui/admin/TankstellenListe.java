/*
 * Lists all fuel stations ordered by name, ignoring case. A tap or the Edit context item opens
 * TankstelleEdt, the Delete item asks for confirmation first, and the options menu adds a new
 * station. The cursor and the map of ticked station ids are public static fields, filled in
 * onCreate and refreshed after a successful edit. When changed is true at onPause, an automatic
 * backup runs; onResume clears it.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.TankstelleTbl;

import java.util.HashMap;

/**
 * Liste der Tankstellen, zum bearbeiten oder hinzufuegen
 */
public class TankstellenListe extends Activity  {
	/**
	 * Request code for TankstelleEdt, used for both adding and editing.
	 */
	static final int EDIT_ID = Menu.FIRST;
    public static Cursor cTs;
    /**
     * Keyed by station _id. Only true entries are added here, and since the map is static it keeps
     * entries from earlier visits.
     */
    public static HashMap<Integer, Boolean> checked = new HashMap<>();
    public static boolean changed = false;										// merkt, dass geaendert wurde

    @Override
	public void onCreate(Bundle savedInstanceState) {

    	setTheme(Helper.getApplicationTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tankstellen_liste);
        setTitle(this.getString(R.string.edtTs_header));

        ListView liste = findViewById(R.id.tsList);
        liste.setCacheColorHint(getResources().getColor(android.R.color.transparent));

        // Sorting by lower(name) orders the list case-insensitively.
        cTs = DBZugriff.getCursor("tankstellen", false, TankstelleTbl.ALL_COLUMNS, null, "lower(name)", null);

        // Ticks every station whose display column is non-zero.
        while (cTs.moveToNext()) {
        	int id = cTs.getInt(0);
            if (cTs.getInt(cTs.getColumnIndex("display")) != 0)
            	checked.put(id, true);
        }
        // The activity manages the cursor's deactivation and requery across its lifecycle.
        startManagingCursor(cTs);

    	MyTsAdapter adapter = new MyTsAdapter(this, cTs);
     	liste.setAdapter(adapter);

        registerForContextMenu(liste);

     	liste.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startEdt(position);
			}
     	});
    }
    
    @Override
    public void onResume(){
    	super.onResume();
		// Cleared on each resume, so onPause backs up only changes made since then.
		changed = false;
    }
    @Override
    public void onPause(){
    	super.onPause();
		if (changed)
    		Datei.autoBackup();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_edit, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_list_add:
                Intent intent = new Intent(this, TankstelleEdt.class);
                // An id of 0 tells TankstelleEdt to insert a new station.
                intent.putExtra("id", 0);
                intent.putExtra("name", "");
                intent.putExtra("display", 1);
                startActivityForResult(intent, EDIT_ID);
                return true;
            case R.id.menu_list_cancel:
                finish();
                return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	super.onActivityResult(requestCode, resultCode, intent);

    	switch(requestCode){
    	case (EDIT_ID) :
    		if (resultCode != Activity.RESULT_OK)
    			break;
    		
    		// Reloads the rows so that added or renamed stations appear. A cancelled edit returns
    		// early and skips the reload.
    		cTs.requery();
    		// A new or renamed station is shown (display=1), so its box must be ticked too.
    		while (cTs.moveToNext())
    			if (cTs.getInt(cTs.getColumnIndex("display")) != 0) checked.put(cTs.getInt(0), true);
			break;
    	}
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The item ids 0, 1 and 2 are what onContextItemSelected switches on.
    	int positionId = 0;
    	String positionName = this.getString(R.string.Edit);
   		menu.add(0, positionId, 0, positionName);
    	positionId++;

   		positionName = this.getString(R.string.Delete);
   		menu.add(0, positionId, 0, positionName);

    	positionId++;
		positionName = this.getString(R.string.Close);
		menu.add(0, positionId, 0, positionName);

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getString(R.string.edtTs_menuHeader));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        boolean ret = false;
        
        // The list position is used as the cursor position by startEdt and deleteTs.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        switch(item.getItemId()) {
	        case 0:						// bearbeiten
                startEdt(position);
	            ret = true;
	            break;
	            
	        case 1:						// loeschen
	        	confirmDelete(position);
	            ret = true;
	           	break;
            // Close only consumes the selection.
            case 2:						// abbrechen
	            ret = true;
	        	break;
        }
        return ret;
    };
    private void startEdt(int pos){
    	// The cursor is moved to the tapped row so that its _id, name and display are sent to the
    	// editor.
    	cTs.moveToPosition(pos);
		Intent intent = new Intent(this, TankstelleEdt.class);
		intent.putExtra("id", cTs.getInt(cTs.getColumnIndex("_id")));
		intent.putExtra("name", cTs.getString(cTs.getColumnIndex("name")));
		intent.putExtra("display", cTs.getInt(cTs.getColumnIndex("display")));
		startActivityForResult(intent, EDIT_ID);
    }
    private void confirmDelete(int pos){
    	// A final copy is needed so the dialog listener can use the position.
    	final int delpos = pos;
    	String abfrage = this.getString(R.string.edtTs_confirmHeader);
    	AlertDialog ad = new AlertDialog.Builder(this)
		.setTitle(abfrage)
		.setMessage(getString(R.string.edtTs_confirmMsg))
		.setPositiveButton(this.getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteTs(delpos);
			}
		})
		.setNegativeButton(this.getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
            }
        })
		.show();
    }
   public void deleteTs(int pos){
	   // Moving the cursor to the row's position gives the station's _id.
	   cTs.moveToPosition(pos);							// Position beachten
	   int tsId = cTs.getInt(cTs.getColumnIndex("_id"));
	   ContentValues val = new ContentValues();
	   // History rows that point to this station get 0 before the delete, e.g. deleting id 7 turns
	   // every verlauf row with tankstelle=7 into 0, so none refers to the removed row.
	   val.put("tankstelle", 0);											// ts in verlauf auf 0
	   DBZugriff zugriff = new DBZugriff(this);
	   zugriff.updateDS("verlauf", val, "tankstelle="+tsId);
	   zugriff.deleteDS("tankstellen", "_id="+tsId);
	   // Reloads the list without the deleted row, then backs up the change.
	   cTs.requery();
	   Datei.autoBackup();
   }


}
