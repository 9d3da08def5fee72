/*
 * Shows a help text in a web view inside a dialog-themed activity. A "content" extra is used as
 * given, in white 13px text with an info icon. Otherwise a "clip" key picks one of the help string
 * resources. The text is passed through Helper.replaceHelpstringCss and wrapped in an HTML page.
 * The web view is then sized to the whole display, and the close button finishes the activity.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

public class Help extends Activity implements View.OnClickListener
{
	Button closeButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		String content = "";
		
		setTheme(Helper.getCustomDialogTheme());
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		
		Bundle extras = getIntent().getExtras();
		        
		if (extras != null) 
		{                             			        	            
			// When both extras are present, "content" takes precedence and "clip" is never read.
			if (extras.getString("content") != null)
			{
				content = "<div style=\"color:white;font-size:13px;\">" + extras.getString("content") + "</div>";
				((ImageView)findViewById(R.id.helpImg)).setImageResource(android.R.drawable.ic_menu_info_details);
			}
			else
			{
				// A clip key that matches none of the branches leaves content empty, so the page
				// shows only an empty body.
				if (extras.getString("clip").equals("teilbetankung"))
				{
					content = getString(R.string.help_teilbetankung);
				}
				else if (extras.getString("clip").equals("tankinhalt"))
				{
					content = getString(R.string.help_tankinhalt);
				}
				else if (extras.getString("clip").equals("lpgtankinhalt"))
				{
					content = getString(R.string.help_lpgtankinhalt);
				}
				else if (extras.getString("clip").equals("tanken_tacho"))
				{
					content = getString(R.string.help_tankentacho);
				}				
				else if (extras.getString("clip").equals("spritdaten"))
				{
					content = getString(R.string.help_spritdaten);
				}
				else if (extras.getString("clip").equals("tanken_ausblenden"))
				{
					content = getString(R.string.help_tankenhide);
				}
				else if (extras.getString("clip").equals("stat_kostenmode_toggle"))
				{
					content = getString(R.string.help_stat_kostenmode_toggle);
				}
				else if(extras.getString("clip").equals("einmalkosten_checkbox"))
				{
					content = getString(R.string.help_einmalzahlung);
				}
				else if (extras.getString("clip").equals("wh_start"))
				{
					content = getString(R.string.help_wh_start);
				}
				else if (extras.getString("clip").equals("export"))
				{
					content = getString(R.string.help_export);
				}
				else if (extras.getString("clip").equals("import1"))
				{
					content = getString(R.string.help_import1);
				}
				else if (extras.getString("clip").equals("import_zahlungen"))
				{
					content = getString(R.string.help_import_zahlungen);
				}
				else if (extras.getString("clip").equals("import_tanken"))
				{
					content = getString(R.string.help_import_tanken);
				}
			}
		}
		
		// This runs for every case, including when there are no extras at all; the right padding
		// keeps text clear of the scrollbar, which stays visible because fading is turned off
		// below.
		content = "<html><body style='padding-right:15px'>" + Helper.replaceHelpstringCss(content) + "</body></html>";

	    WebView wvHelp = (WebView)findViewById(R.id.helpWv);
	    // A transparent background lets the dialog theme show through behind the text.
	    wvHelp.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	    wvHelp.setScrollbarFadingEnabled(false);
	        
	    closeButton = (Button)findViewById(R.id.helpCloseBtn);
	    closeButton.setOnClickListener(this);
	    
	    // The non-null base URL gives relative references in the HTML something to resolve
	    // against.
	    wvHelp.loadDataWithBaseURL("app:baseurl",content,"text/html; charset=UTF-8",null,null);
	    // The size comes from the default display's full pixel metrics, so a 1080×2340 screen
	    // gives a 1080×2340 web view whatever the dialog window's size.
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int screenHeight = displaymetrics.heightPixels;
	    int screenWidth = displaymetrics.widthPixels; 
	    
	    ViewGroup.LayoutParams params = wvHelp.getLayoutParams();
	
	    params.height = screenHeight;
	    params.width = screenWidth;
	    
	    wvHelp.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) 
	{
		// This listener is registered only on the close button; the identity check ignores any
		// other view.
		if (v == closeButton)
		{
			this.finish();
			return;
		}
	}
}
