/*
 * Restores data from a CSV backup after the user confirms. Normally the start button asks for
 * confirmation, then opens the system open-document picker; the chosen content is copied into app
 * storage as CarCostsBackup.csv and DoImport runs. When started with the extra "file" set to
 * "attachment", the header text is hidden and the confirmation appears at once, and DoImport runs
 * without a picker.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;

/**
 * This activity may also be started from an external
 * intent with the extra "file" set to "attachment".
 */
public class IphoneImport extends Activity {
	/**
	 * Refers to the most recently created instance, since onCreate assigns it each time.
	 */
	public static Activity activity;
	/**
	 * Checked in onActivityResult so that only the picker started by confirmRestore triggers an
	 * import.
	 */
	public static int OPEN_REQUEST_CODE = 991;
	String externFile = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getDialogThemeWithTitle());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iphone_import);
		// Locks the screen to the orientation it opened in, while the sensor variants still allow
		// turning it by 180 degrees within that orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		activity = this;
		setTitle(getString(R.string.admin_iphoneImport));
		Button startBtn = (Button) findViewById(R.id.iimportStartBtn);
		Button cancelBtn = (Button) findViewById(R.id.iimportCancelBtn);
		// Check call from external
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("file") != null) {
			externFile = extras.getString("file");
		}
		if (externFile.equals("attachment")) {
			setTitle(getString(R.string.app_name) + " - " + getString(R.string.admin_iphoneImport));
			TextView tv = (TextView) findViewById(R.id.iimportHeaderTv);
			tv.setVisibility(View.GONE);
			// In attachment mode the confirmation skips the picker and imports directly.
			confirmRestore(false);
		}
		// Set click listener
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRestore(true);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (resultCode == android.app.Activity.RESULT_OK && requestCode == OPEN_REQUEST_CODE) {
			if (resultData != null) {
				Uri uri = resultData.getData();
				if (uri != null) {
					// The chosen document is copied under a fixed name in the app's storage before
					// DoImport is started.
					Datei.copyFileFromContentResolver(uri, "CarCostsBackup.csv");
					DoImport di = new DoImport(this);
					di.execute();
				}
			}
		}
	}

	/**
	 * ask selects the path after "yes": true opens the document picker, and false starts DoImport
	 * immediately. "No" and cancel close the dialog and do nothing else.
	 */
	private void confirmRestore(boolean ask) {
		final boolean youAsk = ask;
		Resources res = getResources();
		String title = res.getString(R.string.iimport_confirmTitle);
		String msg = res.getString(R.string.iimport_confirmMsg);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(res.getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (youAsk) {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("text/*");
							startActivityForResult(intent, OPEN_REQUEST_CODE);
						} else {
							DoImport di = new DoImport(IphoneImport.this);
							di.execute();
						}
					}
				})
				.setNegativeButton(res.getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				})
				.show();
	}
}
