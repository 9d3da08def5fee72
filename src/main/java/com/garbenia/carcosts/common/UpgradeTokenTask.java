/*
 * Renews the saved Dropbox access token in the background. doInBackground turns each failure into
 * a returned Exception: a missing refresh token, a refused renewal, or a thrown exception.
 * onPostExecute then calls onUpgradeComplete for null and onError for anything else.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Erneuert den gespeicherten Dropbox-Token über Dropbox2 und meldet das Ergebnis an den Callback.
 */
public class UpgradeTokenTask extends AsyncTask<Void, Void, Exception> {

	public interface Callback {
		void onUpgradeComplete();
		void onError(Exception error);
	}

	private Context mContext;
	private Callback mCallback;

	public UpgradeTokenTask(Context context, Callback callback) {
		// Only the application context is kept, so a running task holds no reference to the
		// calling Activity.
		mContext = context.getApplicationContext();
		mCallback = callback;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			if (!Dropbox2.hasSavedRefreshToken(mContext))
				return new Exception("No Dropbox refresh token saved");
			if (!new Dropbox2(mContext).refreshAccessToken(true))
				return new Exception("Dropbox token not renewed");
		} catch (Exception e) {
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception error) {
		if (error == null)
			mCallback.onUpgradeComplete();
		else
			mCallback.onError(error);
	}
}
