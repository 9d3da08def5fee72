/*
 * Groups the platform calls that ImageHelper and several screens route through one place.
 * ImageHelper reads stream EXIF data through createExifInterface. The other methods build a
 * notification channel or register a broadcast receiver with flags on a given component, returning
 * what the platform call returns.
 */
package com.garbenia.carcosts.common;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;

import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.gui.admin.SyncPrefs;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.gui.common.HostActivity;

import java.io.IOException;
import java.io.InputStream;

// Thin wrappers around newer platform API calls
public final class PlatformApiHelper {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

	/**
	 * Reads EXIF from the stream's current position; an IOException here becomes orientation 0 in
	 * ImageHelper.getPhotoOrientation.
	 */
	public static ExifInterface createExifInterface(InputStream iStream) throws IOException { return new ExifInterface(iStream); }

	public static void warmUp() {
	}

	/**
	 * Each overload forwards to the component's own registerReceiver with the flags, returning the
	 * first matching sticky intent or null.
	 */
	public static Intent registerReceiver(FragmentActivity activity, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
		return activity.registerReceiver(receiver, intentFilter, flags);
	}

	public static Intent registerReceiver(SyncPrefs syncPrefs, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
		return syncPrefs.registerReceiver(receiver, intentFilter, flags);
	}

	public static Intent registerReceiver(FotoView fotoView, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
		return fotoView.registerReceiver(receiver, intentFilter, flags);
	}

	public static Intent registerReceiver(HostActivity hostActivity, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
		return hostActivity.registerReceiver(receiver, intentFilter, flags);
	}
}
