/*
 * A dialog-styled screen with two checkboxes tied to the boolean preferences conv_showDuringInput
 * and conv_showOrigAmounts, both defaulting to true. Each toggle writes its preference at once, so
 * OK only closes the screen. Two more handlers open CurrencyFilter and a HelpAssets info page.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HelpAssets;

public class ConvPrefs extends Activity {
	/**
	 * These mirror the stored preferences and stay true until loadPrefs runs.
	 */
	private boolean showConv = true, showOrig = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getDialogThemeWithTitle());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conv_prefs);

		setTitle(getString(R.string.conv_title));
		
		// Loading before setChecked lets the boxes show the stored values, and the listeners are
		// attached after it, so the initial state triggers no write.
		loadPrefs();
		CheckBox convCb=(CheckBox)findViewById(R.id.conv_showConvCb);
		CheckBox origCb=(CheckBox)findViewById(R.id.conv_showOrigCb);
		convCb.setChecked(showConv);
		origCb.setChecked(showOrig);
		
		convCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if(checked){
					savePref("conv_showDuringInput", true);
				}else{
					savePref("conv_showDuringInput", false);
				}				
			}
		});
		
		origCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if(checked){
					savePref("conv_showOrigAmounts", true);
				}else{
					savePref("conv_showOrigAmounts", false);
				}				
			}
		});
		
	}
	public void filterClicked(View v){
		Intent i = new Intent(this, CurrencyFilter.class);
		startActivity(i);
	}
	public void infoClicked(View v) {
		Intent i = new Intent(this, HelpAssets.class);
		// "content" names the help entry and "mode" selects info display.
		i.putExtra("content", "conv_info2");
		i.putExtra("mode", "info");
		startActivity(i);
	}
	
	public void okClicked(View v){
		finish();
	}
	private void loadPrefs(){
		SharedPreferences prefs=MyApp.getPrefs();
		showConv=prefs.getBoolean("conv_showDuringInput", true);
		showOrig=prefs.getBoolean("conv_showOrigAmounts", true);
	}
	private void savePref(String key, boolean val){
		SharedPreferences prefs=MyApp.getPrefs();
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, val);
		// commit writes synchronously before returning.
		ed.commit();
	}
}
