/*
 * Shows a help or info page in a dialog-themed activity: it reads the asset named by the "content"
 * extra as HTML into a WebView sized to the full screen, and the "mode" extra "info" swaps the
 * header icon and label.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

/*
 * Klasse zum Anzeigen der Über- und Hilfeseite
 */
public class HelpAssets extends Activity   {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the inflated layout
		// uses the dialog theme.
		this.setTheme(Helper.getCustomDialogTheme());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.help);
       
        Bundle extras = getIntent().getExtras(); 

        // Without extras nothing is loaded and the layout stays as inflated.
        if (extras != null) {
	        String str = extras.getString("mode");
	        
	        if (str != null && str.equals("info")) {
	            ImageView img = (ImageView) findViewById(R.id.helpImg);
	            TextView tv = (TextView) findViewById(R.id.helpTv);
	            img.setImageResource(android.R.drawable.ic_menu_info_details);
	            tv.setText("Info");
	        }

	        str = extras.getString("content");	        
	        str = Helper.readAssetText(str);
	
	        WebView wv = (WebView) findViewById(R.id.helpWv);
	        wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	        
	        wv.setScrollbarFadingEnabled(false);
	        // The HTML is loaded from a string with an explicit UTF-8 charset rather than from a
	        // file URL.
	        wv.loadDataWithBaseURL("app:baseurl", str, "text/html; charset=UTF-8", null, null);
	        
	        // The WebView is stretched to the display's pixel size in both directions, overriding
	        // the layout's own size.
	        final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final int screenHeight = metrics.heightPixels;
			final int screenWidth = metrics.widthPixels;
	
			ViewGroup.LayoutParams layoutParams = wv.getLayoutParams();
			layoutParams.height = screenHeight;
			layoutParams.width = screenWidth;
			wv.setLayoutParams(layoutParams);
		
        }
		
	}
 
	private String replaceUmlaute(String str) {
	     return str.replace("ä", "&auml;").replace("Ä", "&Auml;").replace("ö", "&ouml;")
	     .replace("Ö", "&Ouml;").replace("ü", "&uuml;").replace("Ü", "&Üuml;")
	     .replace("ß", "&szlig;");
	}

	/**
	 * Closes the page and returns to the activity below it.
	 */
	public void closeBtnClicked(View v) {
		finish();
	}
}
