package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

/**
 * Parallel arrays of car ids and names, ordered by id.
 */
public class CarSelection {
   public String[] names;
   public int[] ids;
   public int selectedPosition;			//in geladenes Array


   public void load(boolean withAll) {
       //	Cursor für alle vorhandenen Fahrzeuge holen
   	Cursor curCars = DBZugriff.getCursorRaw("select _id,carname from cars order by _id");
      // With withAll, index 0 holds id 0 for all cars, so real cars start at index 1.
      int nb;  //+ 1: All zusätzlich
      nb = curCars.getCount();
      if (withAll) nb ++;

      //Speicherraum für die Daten
       names = new String[nb];
   	ids = new int[nb];

       //Wenn All, geht's hier los
       int i = 0;
   	if (withAll) {
           ids[0] = 0;       //All
           names[0] = MyApp.getAppCtx().getString(R.string.carspinner_all);
           i = 1;							//wir haben nun schon das 1.  belegt
       }

       //Alle Autos in der Spinner Colletion
       while (curCars.moveToNext()) {
           ids[i]      = curCars.getInt(0);
           names[i]    = curCars.getString(1);
           i++;
       }
   	
   	curCars.close();
   	

   }    

   // Position des Fahrzeugs carId im geladenen Array, sonst 0
	public void getSelectedCarPos(int carId) {
  		// load must run first. If carId is not found, the position is 0: the All entry when
  		// loaded, otherwise the first car.
  		selectedPosition = 0;
    		for (int i=0; i < ids.length; i++) {
    			// Position auf das ausgewählte Auto setzen
    			if (ids[i] == carId) {selectedPosition = i; break;}
    		}
	}

}
