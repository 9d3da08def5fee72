/*
 * Runs an import on a background task while a non-cancelable progress dialog is shown, then
 * reports the result. doInBackground calls IPhoneExchange.restore with true and, only if that
 * returns false, calls it again with false; the returned value is treated as an error flag.
 * onPostExecute closes the progress dialog, shows the success or error message, and deletes
 * CarCostsBackup.csv from the app's files directory. Pressing OK on the message finishes
 * IphoneImport.activity.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.IPhoneExchange;
import com.garbenia.carcosts.common.MyApp;

import java.io.File;

class DoImport extends AsyncTask<Void, Long, Boolean> {
	ProgressDialog mDialog;
	Context mContext;
	boolean error = false;

	DoImport(Context context) {
		this.mContext = context;
		mDialog = new ProgressDialog(context);

		mDialog.setMessage(MyApp.getAppCtx().getString(R.string.iimport_runningMsg));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		error = IPhoneExchange.restore(true);
		if (!error) error = IPhoneExchange.restore(false);
		return error;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();
		if (!error) {
			showMessageDialog(IphoneImport.activity, MyApp.getAppCtx().getString(R.string.iimport_okMsg));
		} else {
			showMessageDialog(IphoneImport.activity, MyApp.getAppCtx().getString(R.string.iimport_errorMsg));
		}
		// The file is deleted after success and failure alike.
		File inFile = new File(MyApp.getAppCtx().getFilesDir(), "CarCostsBackup.csv");
		inFile.delete();
	}	

	private void showMessageDialog(final Activity activity, String msg) {
		Resources mRes = mContext.getResources();
		new AlertDialog.Builder(mContext).setTitle(mRes.getString(R.string.admin_msg)).setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling only closes the message; unlike OK, it leaves the activity open.
			public void onCancel(DialogInterface dialog) {  }
		}).show();		
	}
}
