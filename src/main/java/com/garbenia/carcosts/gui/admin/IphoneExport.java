/*
 * Exports a backup CSV to a location chosen by the user. The start button opens the system
 * create-document picker with a suggested file name, and the returned URI is passed to
 * IPhoneExchange.backup. A false result opens an email chooser with that URI attached and shows a
 * completion message that closes the screen. A true result shows an error message and leaves the
 * screen open.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.IPhoneExchange;

import java.util.ArrayList;
import java.util.Arrays;

public class IphoneExport extends Activity {
	/**
	 * Sent with the picker request and checked in onActivityResult, so only this screen's picker
	 * result starts an export.
	 */
	private static final int EXPORT_REQUEST_CODE = 992;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Helper.getDialogThemeWithTitle());
		setContentView(R.layout.iphone_export);
		setTitle(getString(R.string.admin_ios_windowTitle));
		Button startBtn = (Button) findViewById(R.id.iexportStartBtn);
		Button cancelBtn = (Button) findViewById(R.id.iexportCancelBtn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/csv");
				intent.putExtra(Intent.EXTRA_TITLE, "CarCostsBackup.csv");
				startActivityForResult(intent, EXPORT_REQUEST_CODE);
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
		// Cancelled pickers, other request codes and results without a URI are ignored.
		if (resultCode == android.app.Activity.RESULT_OK && requestCode == EXPORT_REQUEST_CODE) {
			if (resultData != null) {
				Uri uri = resultData.getData();
				if (uri != null) {
					startExport(uri);
				}
			}
		}
	}

	private void startExport(Uri uri) {
		if (!IPhoneExchange.backup(uri)) {
			ArrayList<Uri> list = new ArrayList<Uri>();
			Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
			email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.admin_export_subject));
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uri)));
			email.setType("text/csv");
			// Grants receiving apps read access to the document URI they are handed.
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(email, "Select email application."));
			showMessageDialog(getString(R.string.admin_export_complete), true);
		} else {
			showMessageDialog(getString(R.string.iexport_errorMsg), false);
		}
	}

	/**
	 * fin decides whether pressing OK finishes the activity; cancelling the dialog never does.
	 */
	private void showMessageDialog(String msg, boolean fin) {
		Resources res = getResources();
		final boolean finish = fin;
		new AlertDialog.Builder(this)
				.setTitle(res.getString(R.string.admin_msg))
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish) {
							IphoneExport.this.finish();
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.show();
	}

}
