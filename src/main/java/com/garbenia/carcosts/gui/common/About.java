package com.garbenia.carcosts.gui.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import java.util.Calendar;

public class About extends Activity implements View.OnClickListener {

	LinearLayout rateLl;
	LinearLayout closeLl;
	LinearLayout feedbackLl;
	LinearLayout helpLl;
	
	String versionName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so it is in force when the layout below is
		// inflated.
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
			ab.hide();

		}

		TextView copyrightTv;
		PackageInfo packageInfo;
		WebView aboutWv;
		
		try {
			packageInfo = this.getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			// If the package lookup fails, the version label and the feedback subject both get an
			// empty version instead of failing.
			versionName = "";
		}
		
		Calendar cal = Calendar.getInstance();
		copyrightTv = (TextView)findViewById(R.id.aboutCopyrightTv);
		copyrightTv.setText(getString(R.string.about_copyright) + " " + cal.get(Calendar.YEAR));
		
		aboutWv = (WebView)findViewById(R.id.aboutWv);
		// A transparent WebView background lets the layout's own background show behind the
		// changelog.
		aboutWv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		TextView versionNameTv = (TextView)findViewById(R.id.aboutVersionName);
		versionNameTv.setText(versionName);
		
		// get access to the buttons
		rateLl = (LinearLayout)findViewById(R.id.aboutRateLl);
		rateLl.setOnClickListener(this);
		closeLl = (LinearLayout)findViewById(R.id.aboutCloseLl);
		closeLl.setOnClickListener(this);
		feedbackLl = (LinearLayout)findViewById(R.id.aboutFeedbackLl);
		feedbackLl.setOnClickListener(this);
		helpLl = (LinearLayout)findViewById(R.id.aboutHelpLl);
		helpLl.setOnClickListener(this);
		
		String changelog = Helper.readAssetText("changelog");
		// The changelog asset is loaded as UTF-8 HTML with a base URL of "app:baseurl", so
		// relative references in it resolve against that base.
		aboutWv.loadDataWithBaseURL("app:baseurl", changelog, "text/html; charset=UTF-8", null, null);

	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked
			finish();
		}
		// Returns true for every item, so the event counts as handled even when it is not the home
		// icon.
		return true;
	}
	
	@Override
	public void onClick(View v) {

		// Views are compared by identity with the fields filled in onCreate, and each branch
		// returns so only one action runs.
		if (v == rateLl) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + this.getPackageName()));
			startActivity(i);
			return;
		}
		
		if (v == feedbackLl) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			
			// The message/rfc822 type limits the chooser to apps that handle email.
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mailhost.example"});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " " + versionName);

			startActivity(Intent.createChooser(intent, "Select email application."));
			return;
		}
		
		if (v == helpLl) {
			Intent intent = new Intent(this, HelpAssets.class);
			
			intent.putExtra("content", "help");
			
			startActivity(intent);
			return;
		}
		
		// Close sets the shared MyApp.permissionRequestInProgress flag to true before finishing.
		if (v == closeLl) {
			MyApp.permissionRequestInProgress = true;
		  finish();		
		}
		
	}

}
