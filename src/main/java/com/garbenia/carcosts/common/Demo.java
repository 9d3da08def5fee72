/*
 * Checks whether the verlauf table has reached the demo limit and shows a purchase dialog; the
 * check and the dialog are separate static calls, so the caller decides when to show the dialog.
 */
package com.garbenia.carcosts.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;

public class Demo {

	/**
	 * Returns true when verlauf holds at least 15 rows of any kind, or at least 8 rows with kat=0;
	 * the cursors and the database are closed before returning.
	 */
	public static boolean testDemoLimitErreicht() {
		SQLiteDatabase db;
		Cursor c;
		boolean limitErreicht;
		
		db = new Datenbank(MyApp.getApp()).getReadableDatabase();
		// Mindestens 15 Posten?
		c = db.query("verlauf", new String[] {"_id"}, "", null, null, null, null);
		limitErreicht = c.getCount() >= 15;
		c.close();
		// Mindestens 8 Tankbuchungen?
		c = db.query("verlauf", new String[] {"_id"}, "kat=0", null, null, null, null);
		if (c.getCount() >= 8) {
			limitErreicht = true;
		} 
		c.close();
		db.close();
		return limitErreicht;
	}
	
    public static void zeigeKaufenDialog(final Context context, String reason) {
		String msg;
		int resId;
		
		if (reason != null) {
			// reason is looked up as a string resource name, and an unknown name gives 0, so no
			// extra line is put before the standard message.
			resId = context.getResources().getIdentifier(reason, "string", context.getPackageName());
			if (resId != 0) {
				msg = context.getResources().getString(resId) + "\n";
			} else {
				msg = "";
			}
		} else {
			msg = "";
		}
		
		msg += context.getResources().getString(R.string.pro_msg);
		new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.pro_header))
			.setCancelable(false)
			.setMessage(msg)
			.setPositiveButton(context.getResources().getString(R.string.demo_buy), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	Intent intent = new Intent(Intent.ACTION_VIEW, 
			                Uri.parse("market://details?id=com.garbenia.carcosts"));
			    	context.startActivity(intent);
			    }
			})
			.setNegativeButton(context.getResources().getString(R.string.demo_exit), new DialogInterface.OnClickListener() {
			    // This button only dismisses the dialog; since setCancelable(false) is set, a
			    // button press is the only way out.
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// Dialog nur schließen
			    }
			})
			.show();
	}
	
}
