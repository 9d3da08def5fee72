/*
 * Lets the user pick a posten from a dialog-themed list and returns it through PostenSelAdapter's
 * click handlers. onCreate reads the incoming postenID and reparatur flag. It then queries posten
 * rows, restricted to master_kat 4 when the flag is set and excluding them otherwise, ordered by
 * name. getPostenNamen loads the static name and type maps the adapter reads and settles postenID
 * on a row that exists. Results from PostenNeu trigger a requery, while results from PostenChange
 * re-derive the filter and replace the cursor. postenID, cPosten, the maps and the adapter are
 * static, so they outlive this instance.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.admin.PostenNeu;

import java.util.HashMap;

public class SelectPosten extends Activity {

   private boolean           reparatur    = false;
   public final static int   POSTEN_NEU_ID              = 0;
   public final static int   POSTEN_EDIT_ID             = 1;
   /**
    * Id of the selected posten; getPostenNamen replaces it with the first listed id when it is not
    * among the rows.
    */
   static public long        postenID     = 0;
   static public Cursor      cPosten      = null;
   /**
    * Keyed by posten _id; the code here only adds or overwrites entries, so ids from earlier
    * queries remain.
    */
   static public final HashMap<Integer,String> postenNamen  = new HashMap<Integer,String>();
   static public final HashMap<Integer,Integer> postenTyp    = new HashMap<Integer,Integer>();
   static PostenSelAdapter mListAdapter;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      setTheme(Helper.getCustomDialogTheme());
      super.onCreate(savedInstanceState);
      setContentView(R.layout.select_posten);


      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         // Bundle.getInt returns 0 when the extra is missing, which getPostenNamen then treats as
         // "not found".
         postenID = extras.getInt("postenID");
         reparatur = extras.getBoolean("reparatur", false);
      }

      String where;
      if (reparatur) {
         where = "master_kat=4";
      }
      else {
         where = "master_kat!=4";
      }
      // _id must stay the first column: getPostenNamen and getSelectedPos read the id through
      // index 0.
      cPosten = DBZugriff.getCursor("posten", false,  new String[]{"_id", "name", "master_kat"}, where, "name", "");
      startManagingCursor(cPosten);
      // The maps must be filled before any row click reads them; this also adjusts postenID before
      // getSelectedPos runs.
      getPostenNamen();

      // Now create a simple cursor adapter and set it to display
      ListView lv = (ListView) findViewById(R.id.selPostenLv);
      mListAdapter = new PostenSelAdapter(this, cPosten);

      lv.setAdapter(mListAdapter);
      lv.setScrollbarFadingEnabled(false);
      // Because postenID was just settled on an existing row, this finds it unless the cursor is
      // empty, in which case it returns -1.
      lv.setSelection(getSelectedPos());

      Button neuBtn = (Button) findViewById(R.id.selPostenNeuBtn);
      neuBtn.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i = new Intent(SelectPosten.this, PostenNeu.class);
            i.putExtra("postenID", 0);
            i.putExtra("reparatur", reparatur);
            startActivityForResult(i, POSTEN_NEU_ID);
         }
      });

      Button closeBtn = (Button) findViewById(R.id.selPostenCloseBtn);
      closeBtn.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            finish();
         }
      });

   }

   @Override
   public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
      super.onActivityResult(aRequestCode, aResultCode, aData);
      Cursor c;
      switch (aRequestCode) {
         case POSTEN_NEU_ID: {
            switch (aResultCode) {
               case RESULT_OK: {

                  // requery reloads the same cursor, so the adapter shows the new row without a
                  // cursor swap; the maps are then refreshed for it.
                  cPosten.requery();
                  getPostenNamen();
                  break;
               }
            }
            break;
         }
         case POSTEN_EDIT_ID: {
            switch (aResultCode) {
               case RESULT_OK: {

                  // Looks up master_kat for the current postenID to decide which half of the list
                  // to show; if no row matches, reparatur keeps its old value.
                  c = DBZugriff.getCursor("posten", false, new String[] {"master_kat"}, "_id=" + postenID, "", "");
                  if (c.moveToFirst()) {
                     if (c.getInt(0) == 4) {
                        reparatur = true;
                     }
                     else {
                        reparatur = false;
                     }
                  }
                  c.close();

                  String where;
                  if (reparatur) {
                     where = "master_kat=4";
                  }
                  else {
                     where = "master_kat!=4";
                  }
                  if (cPosten != null) {
                     cPosten.close();
                  }
                  // Managing stops before the swap so the activity no longer handles the old
                  // cursor; the new one is then shown and managed in its place.
                  stopManagingCursor(cPosten);
                  cPosten = DBZugriff.getCursor("posten", false, new String[]{"_id", "name", "master_kat"}, where, "name", "");
                  mListAdapter.changeCursor(cPosten);
                  startManagingCursor(cPosten);
                  getPostenNamen();
                  break;
               }
            }
            break;
         }
      }
   }

   @Override
   protected void onDestroy() {
      ListView lv = (ListView) findViewById(R.id.selPostenLv);
      // The adapter was built with this activity as its context, so the static reference is
      // dropped only when it belongs to this instance's list.
      if (lv != null && lv.getAdapter() == mListAdapter) {
         mListAdapter = null;
      }
      super.onDestroy();
   }

   /**
    * Fills both maps from every cursor row and selects the row matching postenID. For example,
    * with ids 7, 3 and 9 in name order, postenID 9 gives position 2, while postenID 5 sets
    * postenID to 7 and selects position 0.
    */
   private void getPostenNamen() {
      // Moving to first and then back positions the cursor before the first row, so the loop
      // visits every row; an empty cursor skips the loop.
      cPosten.moveToFirst();
      cPosten.moveToPrevious();
      int i = 0, j = -1;
      int firstID = 0;
      while (cPosten.moveToNext()) {
         if (i == 0) {
            firstID = (int) cPosten.getLong(0);
         }
         postenNamen.put((int) cPosten.getLong(0),
               cPosten.getString(cPosten.getColumnIndex("name")));
         int master_kat = cPosten.getInt(cPosten.getColumnIndex("master_kat"));
         // Type 1 marks master_kat 4 and 0 marks everything else; the adapter passes this back as
         // postenTyp.
         postenTyp.put((int) cPosten.getLong(0),  master_kat==4 ? 1 : 0);
         if (cPosten.getLong(0) == postenID) {
            j = i;
         }
         i++;
      }
      // An empty cursor also lands here, leaving postenID at 0 and selecting position 0.
      if (j < 0) { // Wenn das Item nicht gefunden wurde ==> wähle das erste aus
         postenID = firstID;
         j = 0;
      }
      ListView lv = (ListView) findViewById(R.id.selPostenLv);
      lv.setSelection(j);
   }

   /**
    * Returns the list position of postenID in cursor order, or -1 if no row has that id.
    */
   private int getSelectedPos() {
      cPosten.moveToFirst();
      cPosten.moveToPrevious();
      int i = 0;
      while (cPosten.moveToNext()) {
         if (cPosten.getLong(0) == postenID) {
            return i;
         }
         i++;
      }
      return -1;
   }
}
