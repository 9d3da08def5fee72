/*
 * Shows all rows of table `posten` sorted by name, and fills public static lookup maps and strings
 * that other classes can read. Tapping a row reads that row from the shared cursor and opens
 * PostenChange with its id. The menu either opens PostenNeu or closes the list. onResume refills
 * the repetition and category maps, but the car map is filled only in onCreate.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.PostenTbl;

public class PostenList extends Activity {
   
   /**
    * Maps each `wh_werte` entry to the `wh_anzeige` entry at the same index.
    */
   public static java.util.HashMap<String, String> whHm = new java.util.HashMap<String, String>();
   /**
    * Maps category numbers from `master_kat_werte` to labels from `master_kat_anzeige`.
    */
   public static java.util.HashMap<Integer, String> katHm=new java.util.HashMap<Integer, String>();
   /**
    * Car id to car name, read from table `cars`.
    */
   public static java.util.HashMap<Integer, String> carHm = new java.util.HashMap<Integer, String>();

   /**
    * Localized texts assigned from resources on each onCreate.
    */
   public static String disabled,einmalKosten,einmalEinnahme;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      setTheme(Helper.getApplicationTheme());
      super.onCreate(savedInstanceState);
      setContentView(R.layout.postenlist);
      final Resources res = getResources();
      
      disabled=res.getString(R.string.posten_disabled);
      einmalKosten=res.getString(R.string.posten_einmal);
      einmalEinnahme=res.getString(R.string.posten_einnahmen_einmal);
      setTitle(res.getString(R.string.menu_posten));

      // All three maps are filled before the adapter is built.
      fillWhHm();
      fillKatHm();
      fillCarHm();
      
      final ListView lv = (ListView) findViewById(R.id.postenList);

// Daten abrufen
      DBZugriff db=new DBZugriff(this);

      // An empty where clause selects every row, ordered by name. startManagingCursor hands the
      // cursor's lifecycle to the activity.
      Cursor cPosten=db.getCursor("posten",PostenTbl.ALL_COLUMNS,"","name");
      startManagingCursor(cPosten);
      MyPostenAdapter adapter = new MyPostenAdapter(this, cPosten); 

      lv.setAdapter(adapter);
      lv.setScrollbarFadingEnabled(false); //Scrollleiste dauerhaft einblenden
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            PostenTbl pDs=new PostenTbl();
            // Moves the cursor behind the list to the clicked position so getDS reads that row.
            cPosten.moveToPosition(position);
            pDs= pDs.getDS(cPosten);
            
            MyApp.backup=false;
            Intent i = new Intent(PostenList.this, PostenChange.class);
            // The id goes to PostenChange under key "id" as an int.
            i.putExtra("id",(int)pDs.id);
            PostenList.this.startActivity(i);
         }});
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.list_edit, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
      case R.id.menu_list_add:
         MyApp.backup=false;
         Intent i = new Intent(this, PostenNeu.class);
         this.startActivity(i);
         return true;
      case R.id.menu_list_cancel:
         finish();
         return true;
      default:
         return super.onOptionsItemSelected(item);
      }
   }
   
   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      // Refilling on every resume picks up resource values again. Entries are overwritten, never
      // cleared.
      fillWhHm();
      fillKatHm();
       super.onResume();
   }
   
   /**
    * Wiederholungs-HashMap mit ihren Werten füllen
    */
   private void fillWhHm() {
      Resources res = getResources();
      String[] whWerte = res.getStringArray(R.array.wh_werte);
      String[] whAnzeige = res.getStringArray(R.array.wh_anzeige);

      // Loops over the length of `whWerte`, so `whAnzeige` must be at least as long. With a
      // duplicate key, the later entry wins.
      for (int i = 0; i < whWerte.length; i++) {
         whHm.put(whWerte[i], whAnzeige[i]);
      }
   }
   
   private void fillKatHm() {
      Resources res=getResources();
      int[] katWerte=res.getIntArray(R.array.master_kat_werte);
      String[] katAnzeige=res.getStringArray(R.array.master_kat_anzeige);

      // Pairs the two arrays by index, as fillWhHm does.
      for (int i=0; i<katWerte.length; i++) 
         katHm.put(katWerte[i],katAnzeige[i]);
   }
   
   private void fillCarHm() {
      DBZugriff db=new DBZugriff(this);
      Cursor cur=db.getCursor("cars",new String[] {"_id","carname"},"","");
      // Each row overwrites any earlier name for its id. The map is not cleared first.
      while (cur.moveToNext()) {
         int id=cur.getInt(0);
         String name=cur.getString(1);
         carHm.put(id,name);
      }
      cur.close();
   }
}
