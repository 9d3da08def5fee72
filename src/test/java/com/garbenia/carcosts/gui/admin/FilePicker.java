package com.garbenia.carcosts.gui.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenia.carcosts.AppFlow;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper for jobs 16-19: what the system's document dialogs hand back (a content Uri for a file of the
 * test's own), the way from the history to a row of Verwaltung, and the app's message dialogs.
 */
final class FilePicker {
	private FilePicker() {}

	/** A picked document. Its streams come from Robolectric's registry (file descriptors need JDK module access). */
	static Uri doc(File f) {
		Uri u = Uri.parse("content://picker/" + f.getName());
		ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		r.registerInputStreamSupplier(u, () -> {
			try {
				return new FileInputStream(f);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		r.registerOutputStreamSupplier(u, () -> {
			try {
				return new FileOutputStream(f);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		return u;
	}

	static File file(String name, String content) throws IOException {
		File f = new File(Files.createTempDirectory("picked").toFile(), name);
		Files.write(f.toPath(), content.getBytes("ISO-8859-1"));
		return f;
	}

	static Verwaltung admin(HostActivity host) throws Exception {
		AppFlow.menu(host, R.id.menu_verlauf_admin);
		return AppFlow.next(host);
	}

	/** Clicks the Verwaltung row with that text and returns the screen it starts. */
	static <T extends Activity> T row(Verwaltung v, int text) throws Exception {
		find(v.getWindow().getDecorView(), v.getString(text)).performClick();
		AppFlow.idle();
		return AppFlow.next(v);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	static String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
	}

	static void sql(String sql) {
		android.database.sqlite.SQLiteDatabase db = AppFlow.db();
		db.execSQL(sql);
		db.close();
	}
}
