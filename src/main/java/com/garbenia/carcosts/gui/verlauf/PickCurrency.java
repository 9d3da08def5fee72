/*
 * A dialog-themed activity that lets the user pick a currency from the Converter's list. The list
 * is built in code as radio buttons inside a scroll view, under a row of Reset, Filter and Close
 * buttons. Picking an entry returns RESULT_OK with the entry under "currency"; Reset returns 99
 * and Close returns 0. When the Converter does not support the base currency, an error text with a
 * Close button is shown instead. The list is rebuilt on resume, so changes made in CurrencyFilter
 * appear on return.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Converter;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.admin.CurrencyFilter;

public class PickCurrency extends Activity {
	public static final int MODE_GESAMT = 0;
	public static final int MODE_VOL = 1;
	private RadioGroup rg;
	private ScrollView sv;
	private int mode = MODE_GESAMT;
	/**
	 * Used when no extras arrive; if the bundle lacks the key, getString gives null, no entry
	 * matches and the first currency is preselected.
	 */
	private String selectedCurrency = "EUR"; 
	/**
	 * Set after the first pre-draw and never reset, so only the first built scroll view jumps to
	 * the checked entry.
	 */
	boolean scrolled = false;
	Converter conv = new Converter(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Helper.getDialogTheme());
    	super.onCreate(savedInstanceState);

    	Bundle b = getIntent().getExtras();
        if (b != null) {
        	selectedCurrency = b.getString("selectedCurrency");
        }
        // onResume runs right after this and builds the list again, replacing the content view set
        // here.
        if (conv.isBaseCurrencySupported()) currencyList(); else errorMessage();
          
       }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on every resume, which picks up filter changes after returning from CurrencyFilter.
    	if (conv.isBaseCurrencySupported()) currencyList();
    }
    
 
    
    private void currencyList() {
    	
    	final String[] currencies = conv.getCurrencies();
    	int currentSelectedIndex = 0;
    	// One dp in pixels, used as divider thickness; at density 2.0 this is 2.
    	int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    	rg = new RadioGroup(this);
        rg.setOrientation(RadioGroup.VERTICAL);


        String selCurrency = "";
        for(int i = 0; i < currencies.length; i++){ 
        	// The first three characters of each entry are taken as its currency code and compared
        	// with the incoming selection.
        	selCurrency = currencies[i].substring(0, 3);
  
            RadioButton rb = new RadioButton(this); 
            // Each button's id is its index, so the checked id in the listener indexes currencies
            // directly.
            rb.setId(i);
            rb.setText(currencies[i]);
            
            if (selCurrency.equals(selectedCurrency)) {
              // If several entries match, the last one wins; with no match, the index stays 0.
              currentSelectedIndex = i;
            }
    
            rg.addView(rb);
           
        }
  
        LinearLayout llg = new LinearLayout(this);
        llg.setOrientation(LinearLayout.VERTICAL);
        llg.setMinimumHeight(200);
        llg.addView(rg);
        
        sv = new ScrollView(this);
        ViewTreeObserver vto = sv.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Runs before every draw, after layout, so getTop is valid, but it scrolls only
                // once.
                if(!scrolled) {
                    int checkedId = rg.getCheckedRadioButtonId();
                    View vv = (View) rg.findViewById(checkedId);
                    if (vv != null) sv.scrollTo(0, vv.getTop()); 
                }
                scrolled = true;
                // Returning true lets the draw go ahead.
                return true;
            }
        });
        sv.addView(llg);

        Button btnFilter = null;

        btnFilter = new Button(this);
        btnFilter.setText("Filter ...");
        btnFilter.setLayoutParams( new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        btnFilter.setBackgroundResource(R.drawable.about_button_background);
        btnFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        Button btnCancel = new Button(this);
        btnCancel.setText(getString(R.string.Close));
        btnCancel.setLayoutParams( new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        btnCancel.setBackgroundResource(R.drawable.about_button_background);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        
        Button btnReset = new Button(this);
        btnReset.setText("Reset");
        btnReset.setLayoutParams( new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        btnReset.setBackgroundResource(R.drawable.about_button_background);
        btnReset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        
        LinearLayout llButtons = new LinearLayout(this);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        llButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
     
        View dv1 = new View(this);
        int vBtw = pixels;
        dv1.setLayoutParams(new LinearLayout.LayoutParams(vBtw, LinearLayout.LayoutParams.MATCH_PARENT));
        TypedArray taVDiv = this.getTheme().obtainStyledAttributes(Helper.getApplicationTheme(),  new int[] { android.R.attr.dividerVertical });
        int resIdVDiv = taVDiv.getResourceId(0, 0);
        taVDiv.recycle();
        dv1.setBackgroundResource(resIdVDiv);
        
        View dv2 = new View(this);
        dv2.setLayoutParams(new LinearLayout.LayoutParams(vBtw, LinearLayout.LayoutParams.MATCH_PARENT));
        dv2.setBackgroundResource(resIdVDiv);
        
        llButtons.addView(btnReset);
        llButtons.addView(dv1);
        llButtons.addView(btnFilter);
        llButtons.addView(dv2);
        llButtons.addView(btnCancel);

        View dv = new View(this);
        dv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
        TypedArray taHDiv = this.getTheme().obtainStyledAttributes(Helper.getApplicationTheme(),  new int[] { android.R.attr.dividerHorizontal });
        int resIdHDiv = taHDiv.getResourceId(0, 0);
        taHDiv.recycle();
        dv.setBackgroundResource(resIdHDiv);
        
        
        LinearLayout rl = new LinearLayout(this);
        rl.setOrientation(LinearLayout.VERTICAL);
        rl.addView(llButtons);
        rl.addView(dv);
        rl.addView(sv);

        this.setContentView(rl);
       
        // The check is made before the listener is attached, so the preselection does not fire the
        // listener and close the dialog.
        rg.check(currentSelectedIndex);
        // The code of the preselected entry, passed on to the filter screen.
        final String selCurrency2 = currencies[currentSelectedIndex].substring(0, 3);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(RadioGroup rg, int n) {
        	   Intent result = new Intent((String)null, (Uri)null);
        	   // Returns the full entry text, not only the three-letter code.
        	   result.putExtra("currency", currencies[n]);
        	   setResult(Activity.RESULT_OK , result);
        	   finish();
           }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              	/* 99 = reset, 0 = cancel */
     	   		setResult(99, null); 
              	finish();
            }
          });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setResult(0, null);
            	finish();
            }
          });
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Started without a result; its effect reaches this screen through the rebuild in
               // onResume.
               Intent intent = new Intent(PickCurrency.this, CurrencyFilter.class);
               intent.putExtra("selectedCurrency", selCurrency2);
               PickCurrency.this.startActivity(intent);
            }
          });

    }
    
   private void errorMessage() {
	    // The base currency code shown in the message comes from the "waehrung" preference,
	    // defaulting to "EUR".
	    String currency = MyApp.getPrefs().getString("waehrung", "EUR");

    	TextView text0 = new TextView(this);
       	text0.setText("[" + currency + "] " +
       			getString(R.string.conv_baseNotSupported));
       	text0.setMinimumHeight(100);
       	text0.setMinimumWidth(100);
       	LinearLayout main = new LinearLayout(this);
       	main.setOrientation(LinearLayout.VERTICAL);
       	main.addView(text0);
       	Button closeBtn = new Button(this);
       	closeBtn.setText(getString(R.string.Close));
       	main.addView(closeBtn);
       	setContentView(main);
       	closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Returns the same code as Close in the list view.
            	setResult(0, null);
            	finish();
            }
          });
   }
    
    
}
