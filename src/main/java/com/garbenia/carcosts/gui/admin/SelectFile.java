/*
 * Lets the user restore the app database from a backup file or write a new backup, depending on
 * the "mode" intent extra ("select" or "save"). onCreate builds the header and checks storage
 * permission when no SAF directory is set. It then fills a list of backup files from either a
 * plain backup path or a SAF tree, and wires up the list, checkbox and button. Tapping an entry,
 * picking a document, or an "attachment" extra passes a validity check and leads to confirmRestore
 * and then readBackup; the save menu item leads through saveClicked to writeBackup, either
 * directly or after the system create-document picker returns in onActivityResult. The static mode
 * and send fields and the list behind the adapter are state shared by the listeners and dialogs.
 */
package com.garbenia.carcosts.gui.admin;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFile extends Activity {

	/**
	 * Static, so it outlives the activity: when the intent has no extras, the mode of the previous
	 * launch (or "select" at first) is kept and drives every branch below.
	 */
	private static String mode = "select";
	/**
	 * Backing rows for the SimpleAdapter, each with a "name" key (file name without ".db") and a
	 * "date" key; fillList clears and refills it in place so the adapter keeps the same list
	 * object.
	 */
	final List<Map<String, String>> list = new ArrayList<>();
	private ListView fList;
	private static final int MY_PERMISSION_REQUEST_STORAGE = 111;
	SimpleAdapter listAdapter;
	/**
	 * When set to "attachment", a restore of MyApp.ATTACHED_DB_NAME is offered as soon as the list
	 * has been filled.
	 */
	String externFile = "";
	/**
	 * Request codes that let onActivityResult tell a picked restore document apart from a created
	 * backup document.
	 */
	private static final int OPEN_REQUEST_CODE = 991, SAVE_REQUEST_CODE = 992;
	/**
	 * Whether a finished backup is also shared by email; static, so onCreate resets it to stop a
	 * checkbox state from an earlier instance carrying over.
	 */
	static boolean send;

	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_file);
		
		// Reset here because the field is static; otherwise a checkbox ticked in an earlier
		// instance would still trigger sending.
		send=false;

		TableLayout fileNameTl = (TableLayout) findViewById(R.id.fileNameTl);
		TextView fileHeaderTv = (TextView) findViewById(R.id.fileHeaderTv);
		CheckBox fileSendCb = (CheckBox) findViewById(R.id.fileSendCb);
		final EditText fileEmailEdt = (EditText) findViewById(R.id.fileEmailEdt);
		final LinearLayout fileEmail = (LinearLayout) findViewById(R.id.fileEmailLl);
		ClearEdt.add(this, R.id.fileNameEdt);
		ClearEdt.add(this, R.id.fileEmailEdt);
		Button fileOpenSaveBtn = (Button) findViewById(R.id.fileOpenSaveBtn);
		final LinearLayout selectDirLl= findViewById(R.id.selectDirLl);
		final Switch selectDirSwitch=findViewById(R.id.selectDirSwitch);
		
		// A value of "0" selects the plain File backup path throughout this class; any other value
		// is treated as a SAF tree URI string.
		String oldSafDir=Datei.getSafDirAsString();
		
		String storage_location="";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode = extras.getString("mode");
			
			if (extras.getString("externFile") != null) {
				externFile = extras.getString("externFile");
			}

			// The storage location shown in the header is the formatted backup path, the last
			// segment of the SAF backup folder, or a red error text when that folder cannot be
			// resolved.
			if (oldSafDir.equals("0")) {
				storage_location = Datei.formatStoragePath(Datei.getBackupPath());
			} else {
				DocumentFile dir = Datei.getSafDirAsDocumentFile(oldSafDir,MyApp.SAF_BACKUP_DIR, true);
				if (dir == null) {
					storage_location = "<b><font color='red'>" + getString(R.string.admin_msg_restore_errorSAFPerm) + "</font></b>";
				} else {
					storage_location = Datei.formatStoragePath(dir.getUri().getLastPathSegment());
				}
			}

			String headerString;
			// From Android R on, with no SAF directory chosen, the header shows the "not set" text
			// instead of a path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && oldSafDir.equals("0")) {
				headerString = "<b>" + getString(R.string.admin_storage_location_header) + ":</b> " +
						getString(R.string.prefs_saf_dir_notset_value) +
						"<br><br><br>" +
						"<b>";
			}
			else {
				headerString = "<b>" + getString(R.string.admin_storage_location_header) + ":</b> " +
						storage_location +
						"<br><br><br>" +
						"<b>";
			}

			// Select mode hides the file name row, send checkbox and directory switch and shows
			// the open button; save mode does the reverse.
			if (mode.equals("select")) {
				fileNameTl.setVisibility(View.GONE);
				headerString += getString(R.string.admin_file_select);
				fileSendCb.setVisibility(View.GONE);
				fileOpenSaveBtn.setVisibility(View.VISIBLE);
				selectDirLl.setVisibility(View.GONE);
			} else if (mode.equals("save")) {
				fileNameTl.setVisibility(View.VISIBLE);
				headerString += getString(R.string.admin_file_save);
				fileSendCb.setVisibility(View.VISIBLE);
				fileOpenSaveBtn.setVisibility(View.GONE);
				selectDirLl.setVisibility(View.VISIBLE);
			}
			headerString += "</b>";
			fileHeaderTv.setText(Html.fromHtml(headerString));
		}

		// Only restore mode gets the home-up arrow, handled in onOptionsItemSelected by finishing.
		if (mode.equals("save")) {
			setTitle(getString(R.string.admin_backup));
		} else {
			setTitle(getString(R.string.admin_restore_manual));
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		boolean permCheck = false;
		
		// The storage permission is only relevant when no SAF directory is set and the device is
		// older than R. On R and later the directory switch is forced on and locked, so saving
		// always goes through the create-document picker, and permCheck stays false.
		if (oldSafDir.equals("0")) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				selectDirSwitch.setChecked(true);
				selectDirSwitch.setEnabled(false);
			}
			else if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// If a rationale is due, the request is only made after the user confirms the
				// explanation dialog.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showMessageOK(getString(R.string.admin_file_perm_rationale),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										ActivityCompat.requestPermissions(SelectFile.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												MY_PERMISSION_REQUEST_STORAGE);
									}
								}
							});
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							MY_PERMISSION_REQUEST_STORAGE);
				}
			} else {
				// permission is already granted
				permCheck = true;
			}
		}
		
		// No related permission necessary to use saf storage location
		else {

			permCheck = true;
		}

		// When permission is still pending, the list is filled later in onRequestPermissionsResult
		// instead.
		if (permCheck){
			fillList();

			if (externFile != null && externFile.equals("attachment")) {
				setTitle(getString(R.string.app_name) + " - " + getString(R.string.admin_restore_manual));
				confirmRestore(MyApp.ATTACHED_DB_NAME);
			}
		}
		
		// The list is already populated before the adapter is created, so the first display needs
		// no notifyDataSetChanged.
		fList = (ListView) findViewById(R.id.fileLv);

		listAdapter = new SimpleAdapter(this, list, R.layout.select_file_item,
				new String[]{"name", "date"}, new int[]{
						R.id.fileNameTv, R.id.fileDateTv});

		fList.setAdapter(listAdapter);
		fList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Names in the list lack ".db"; the tapped name also goes into the name field so
				// save and delete can reuse it.
				String file = list.get(arg2).get("name").toString();
				EditText fileNameEdt = (EditText) findViewById(R.id.fileNameEdt);
				fileNameEdt.setText(file);
				// In save mode a tap only fills the name field; only select mode goes on to
				// restore. For example, tapping "backup1" checks "backup1.db".
				if (mode.equals("select")) {
					if (!file.endsWith(".db")) {
						file = file + ".db";
					}
					String safDir = Datei.getSafDirAsString();

					// File branch: the backup is validated where it lies and restored under its
					// own name, provided external storage is present.
					if (safDir.equals("0")){
						File testFile = new File(Datei.getBackupPath() + file);
						if (Datei.isSdPresent()) {
							if (Datei.isValidDatabase(testFile.getAbsolutePath())) {
								confirmRestore(file);

							} else {
								showMessageDialog(getString(R.string.admin_msg_file_nodb), false);
							}
						} else {
							showMessageDialog(getString(R.string.admin_msg_restore_errorSd), false);
						}
					}
					else {
						// SAF branch: the document is first copied into the app files directory as
						// MyApp.TEMP_DB_NAME, and that copy is checked and restored.
						DocumentFile dir=Datei.getSafDirAsDocumentFile(safDir,MyApp.SAF_BACKUP_DIR,true);

						// does backup dir exist in SAF dir?
						if (dir!=null){
							DocumentFile backupFile = dir.findFile(file);
							if (backupFile!=null){
								if (Datei.copyFileFromContentResolver(backupFile.getUri(),MyApp.TEMP_DB_NAME)){
									if (Datei.isValidDatabase(getFilesDir().getAbsolutePath()+"/"+MyApp.TEMP_DB_NAME)){
										confirmRestore(MyApp.TEMP_DB_NAME);
									}
									else{
										showMessageDialog(getString(R.string.admin_msg_file_nodb),false);
									}
								}
							}
						}
					}
				}
			}
		});

		// Prefilled with the address stored under "exportEmail", which writeBackup saves after
		// each send.
		String email = MyApp.getPrefs().getString("exportEmail","");
		fileEmailEdt.setText(email);
		final LinearLayout fileEmailLl=fileEmail;
		// Ticking the box both enables sending and reveals the email row.
		fileSendCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b){
					send=true;
					fileEmailLl.setVisibility(View.VISIBLE);
				}
				else{
					send=false;
					fileEmailLl.setVisibility(View.GONE);
				}
			}
		});

		// The button is only visible in select mode; the chosen document comes back to
		// onActivityResult under OPEN_REQUEST_CODE.
		fileOpenSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mode.equals("select")) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/octet-stream");
					startActivityForResult(intent, OPEN_REQUEST_CODE);
				}
				else if (mode.equals("save")){
					saveClicked(true);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SelectFile.OPEN_REQUEST_CODE) {
				if (intent != null) {
					Uri intentUri = intent.getData();
					if (intentUri != null) {
						if (Datei.copyFileFromContentResolver(intentUri, MyApp.TEMP_DB_NAME)) {
							if (Datei.isValidDatabase(getFilesDir().getAbsolutePath() + "/" + MyApp.TEMP_DB_NAME)) {
								confirmRestore(MyApp.TEMP_DB_NAME);
								// Returning here skips the error dialog that follows for all
								// failed paths.
								return;
							}
						}
					}
				}
				//to get here means that either the intent was not valid or the copy or open failed so
				showMessageDialog(getString(R.string.admin_msg_restore_errorUnknown),false);
			}
			else if (requestCode == SAVE_REQUEST_CODE) {
				if (intent != null) {
					Uri intentUri = intent.getData();
					if (intentUri != null) {
						writeBackup(null,intentUri);
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_REQUEST_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					fillList();
					fList.setAdapter(listAdapter);

					if (externFile != null && externFile.equals("attachment")) {
						setTitle(getString(R.string.app_name) + " - " + getString(R.string.admin_restore_manual));
						confirmRestore(MyApp.ATTACHED_DB_NAME);
					}
				} else {
					// permission denied
					Helper.showMessageDialog(this,getString(mode.equals("select") ? R.string.admin_file_perm_read_denied : R.string.admin_file_perm_save_denied));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		if (mode.equals("save")) {
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.verlauf_edit, menu);
			menu.removeItem(R.id.menu_verlauf_edit_help);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// The directory switch decides whether saving goes through the create-document picker
			// (checked) or writes by name into the current backup location.
			case R.id.menu_verlauf_edit_save:
				Switch selectDirSwitch=findViewById(R.id.selectDirSwitch);
				if (selectDirSwitch.isChecked()){
					saveClicked(true);
				}
				else {
					saveClicked(false);
				}
				return true;
			case R.id.menu_verlauf_edit_cancel:
				finish();
				return true;
			case R.id.menu_verlauf_edit_delete:
				deleteClicked();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.create()
				.show();
	}

	/**
	 * The name must be non-empty and must not contain "auto_backup"; ".db" is appended if missing,
	 * so "car" becomes "car.db". With rememberSAF the picker is opened with that name as its
	 * suggested title; otherwise an existing file triggers an overwrite prompt before writeBackup.
	 */
	private void saveClicked(boolean rememberSAF) {
		String sf = ((EditText) findViewById(R.id.fileNameEdt)).getText().toString();
		if (sf.length() > 0) {
			if (!sf.contains("auto_backup")) {
				if (!sf.endsWith(".db")){
					sf = sf + ".db";
				}
				if (rememberSAF){
					
					String fn=sf;
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/octet-stream");
					intent.putExtra(Intent.EXTRA_TITLE,fn);
					startActivityForResult(intent,SAVE_REQUEST_CODE);
				}
				else{
					if (Datei.testFileExists(sf)) {
						confirmWrite(sf);
					} else {
						writeBackup(sf,null);
					}
				}
			} else {
				showMessageDialog(getString(R.string.admin_msg_error_reservedFilename), false);
			}
		} else {
			showMessageDialog(getString(R.string.admin_msg_error_nofilename), false);
		}
	}

	/**
	 * Empty names or names starting with "auto_backup" are ignored without a message, and nothing
	 * happens when the file does not exist.
	 */
	private void deleteClicked() {
		String sf = ((EditText) findViewById(R.id.fileNameEdt)).getText().toString();
		if (!sf.startsWith("auto_backup") && sf.length() > 0) {
			if (!sf.endsWith(".db")) {
				sf = sf + ".db";
			}
			if (Datei.testFileExists(sf)) {
				confirmDelete(sf);
			}
		}
	}

	/**
	 * sf may be a listed file name, the temp database name or the attached database name; only the
	 * yes button acts, by calling readBackup.
	 */
	private void confirmRestore(final String sf) {
		Resources res = getResources();
		new AlertDialog.Builder(this)
				.setTitle(res.getString(R.string.admin_msg_restore_title))
				.setMessage(res.getString(R.string.admin_msg_restore))
				.setPositiveButton(res.getString(R.string.dialog_ja),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								readBackup(sf);
							}
						})
				.setNegativeButton(res.getString(R.string.dialog_nein),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	/**
	 * Shown only when the target name already exists; yes overwrites by calling writeBackup with
	 * the name and no URI.
	 */
	private void confirmWrite(final String sf) {
		Resources res = getResources();
		String title = res.getString(R.string.admin_msg_backup_title);
		String msg = sf + " " + res.getString(R.string.admin_msg_file_exists);

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(res.getString(R.string.dialog_ja),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								writeBackup(sf,null);
							}
						})
				.setNegativeButton(res.getString(R.string.dialog_nein),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	private void confirmDelete(final String sf) {
		Resources res = getResources();
		String title = res.getString(R.string.admin_msg_del_title);
		String msg = res.getString(R.string.admin_msg_del_text1) + " " + sf + " "
				+ res.getString(R.string.admin_msg_del_text2);

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(res.getString(R.string.dialog_ja),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// After a successful delete the name field is cleared and the list
								// is rebuilt and the adapter notified, so the removed entry
								// disappears.
								if (deleteFile(sf)) {
									EditText fileNameEdt = (EditText) findViewById(R.id.fileNameEdt);
									fileNameEdt.setText("");
									fillList();
									listAdapter.notifyDataSetChanged();
								}
							}
						})
				.setNegativeButton(res.getString(R.string.dialog_nein),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	/**
	 * With end set in select mode, i.e. after a completed restore, pressing OK also shows the
	 * sync-off message when a Dropbox refresh token is saved; in save mode end has no effect.
	 */
	private void showMessageDialog(final String msg, final boolean end) {
		Resources res = getResources();

		String title = res.getString(R.string.admin_msg);

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (end && mode.equals("select")) {
									if (Dropbox2.hasSavedRefreshToken(SelectFile.this)){
										Helper.showSyncOffMsg(SelectFile.this);
									}
								}
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	private void readBackup(final String sf) {
		String file = sf;
		if (!file.endsWith(".db")) {
			file = file + ".db";
		}
		// A result of 0 means success; the two known error codes each map to their own message.
		int result = Datei.restoreDatabase(file);
		if (result == 0) {
			showMessageDialog(getString(R.string.admin_msg_restore_complete), true);
		} else {
			if (result == MyApp.errSdNotPresent) {
				showMessageDialog(getString(R.string.admin_msg_restore_errorSd), false);
			} else if (result == MyApp.errUnknown) {
				showMessageDialog(getString(R.string.admin_msg_restore_errorUnknown), false);
			}

		}
	}

	/**
	 * Expects either a file name or a document URI; a non-null saveUri takes precedence, and sf is
	 * then null. ".db" is appended to a bare name first.
	 */
	private void writeBackup(String sf,Uri saveUri) {
		
		int result;
			

        if (sf!=null && !sf.endsWith(".db")) {
            sf = sf + ".db";
        }

        if (saveUri!=null) {
			result=Datei.writeDBToNewDocumentFile(saveUri);
		}

		else {
			result = Datei.backupDatabase(sf);
		}

		if (result==0) {


			showMessageDialog(getString(R.string.admin_msg_backup), true);

			// When sending is enabled, the entered address is stored for next time and a share
			// intent is built. Its attachment is the named backup or the created document; when a
			// named backup cannot be found in the SAF folder, the intent goes out without an
			// attachment.
			if (send){
				String email = ((EditText) findViewById(R.id.fileEmailEdt)).getText().toString();
				//save email id for next export
				SharedPreferences.Editor prefs_edit = MyApp.getPrefs().edit();
				prefs_edit.putString("exportEmail",email);
				prefs_edit.commit();

				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.admin_backup_subject));

				if (sf != null) {

					String safDirString = Datei.getSafDirAsString();

                	if (safDirString.equals("0")){
						String fullPath = Datei.getBackupPath() + sf;
						File file= new File(fullPath);

						// share the file through the FileProvider
						Uri uri = FileProvider.getUriForFile(SelectFile.this, getApplicationContext().getPackageName() + ".my.package.name.provider", file);
						List<Uri> uris = Arrays.asList(uri);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
					}

					else{
						DocumentFile dir = Datei.getSafDirAsDocumentFile(safDirString, MyApp.SAF_BACKUP_DIR, false);
						if (dir != null) {
							DocumentFile file = dir.findFile(sf);
							if (file != null) {
								Uri uri = file.getUri();
								List<Uri> uris = Arrays.asList(uri);
								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
							}
						}
					}
				}

				else if (saveUri != null){
					List<Uri> uris = Arrays.asList(saveUri);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
				}
				intent.setType("text/csv");
         
				startActivity(Intent.createChooser(intent, "Select email application."));
			}

		}
		
		else if (result == MyApp.errSafDirPerm) {
			showMessageDialog(getString(R.string.admin_msg_restore_errorSAFPerm), false);
		}

		else if (result == MyApp.errSdNotPresent) {
			showMessageDialog(getString(R.string.admin_msg_restore_errorSd), false);
        }

		else if (result == MyApp.errPrintException){
			// The message text is cleared after use so a later failure does not show a stale
			// exception text.
			showMessageDialog(MyApp.exceptionErrorText,false);
			MyApp.exceptionErrorText=null;
		}

		else if (result == MyApp.errUnknown) {
			showMessageDialog(getString(R.string.admin_msg_backup_errorUnknown), false);
		}

	}

	// delete a database file
	@Override
	public boolean deleteFile(String file) {
		if (!file.endsWith(".db")) {
			file = file + ".db";
		}

		try {
			String oldSafDir = Datei.getSafDirAsString();

			if (oldSafDir.equals("0")) {
				String fullPath = Datei.getBackupPath() + file;
				File testFile = new File(fullPath);
				return testFile.delete();
			}

			else {
				DocumentFile dir = Datei.getSafDirAsDocumentFile(oldSafDir, MyApp.SAF_BACKUP_DIR, false);
				if (dir != null) {
					DocumentFile f=dir.findFile(file);
					if (f!=null){
						return f.delete();
					}
				}
			}

			return false;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Clearing first lets the method be called repeatedly without duplicating rows. Select mode
	 * lists every ".db" file except auto_backup_demo_weekly.db; save mode hides every file
	 * starting with "auto_backup".
	 */
	private void fillList() {
		list.clear();

		String oldSafDir=Datei.getSafDirAsString();

		//using File class
		if (oldSafDir.equals("0")) {

			File[] backupFiles;

			try {
				File dir = new File(Datei.getBackupPath());
				// Nothing is listed when the backup folder is not writable. Before R the folder is
				// created if absent, and any exception in this branch is swallowed, leaving the
				// list as filled so far.
				if (dir.canWrite()) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
						dir.mkdirs();
					}
					backupFiles = dir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							if (mode.equals("select")) {
								return name.endsWith(".db") && !name.equals("auto_backup_demo_weekly.db");
							} else {
								return name.endsWith(".db") && !name.startsWith("auto_backup");
							}
						}
					});


					// Newest first: files modified at 200 and 100 compare as 100 versus 200, so
					// the one at 200 sorts ahead.
					Arrays.sort(backupFiles, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							// newest first
							return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
						}
					});

					for (int i = 0; i < backupFiles.length; i++) {
						if (backupFiles[i].isFile()) {
							HashMap<String, String> listItem = new HashMap<>();
							String item = backupFiles[i].getName().replace(".db", "");
							listItem.put("name", item);
							Date date = new Date(backupFiles[i].lastModified());
							listItem.put("date", date.toLocaleString());
							list.add(listItem);
						}
					}
				}
			}
			catch(Exception s){

			}

		}
		
		// using documentfile class (saf)
		else {

			// The tree URI is walked down to the SAF_MAIN_DIR and then the SAF_BACKUP_DIR
			// subfolder; if any level is missing, the list stays empty.
			Uri uri= Uri.parse(oldSafDir);

			String mainDirName=MyApp.SAF_MAIN_DIR;
			String backupDirName=MyApp.SAF_BACKUP_DIR;
            DocumentFile dir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), uri);
            
            if (dir != null && dir.exists()) {
            	dir=dir.findFile(mainDirName);
            	if (dir!=null){
            		dir=dir.findFile(backupDirName);
            		if (dir!=null){
                		// dir containing the backup db files is found

                		DocumentFile[] files=dir.listFiles();
                		ArrayList<DocumentFile> backupDbFiles=new ArrayList<>();

                		for (DocumentFile file : files) {
                			// Documents whose name cannot be read are skipped before the suffix
                			// tests.
                			if (file.getName() != null) {
                				if (mode.equals("select")) {
                    				if (file.getName().endsWith(".db") && !file.getName().equals("auto_backup_demo_weekly.db")) {
                    					backupDbFiles.add(file);
                    				} 
                    			} else {
                    				if (file.getName().endsWith(".db") && !file.getName().startsWith("auto_backup")) {
                    					backupDbFiles.add(file);
                    				}
                    			}
                    		}
                    	}
                    
                		DocumentFile[] backupFileArray = backupDbFiles.toArray(new DocumentFile[0]);
                    
						// Same newest-first ordering as the File branch, using the document's
						// last-modified time.
						Arrays.sort(backupFileArray, new Comparator<DocumentFile>() {
							@Override
							public int compare(DocumentFile o1, DocumentFile o2) {
								//newest first
								return Long.compare(o2.lastModified(),o1.lastModified());
							}
						});
						
						for (DocumentFile aFileArray : backupFileArray) {
							HashMap<String, String> listItem = new HashMap<>();
							String item = aFileArray.getName().replace(".db", "");
							listItem.put("name", item);
							Date date = new Date(aFileArray.lastModified());
							listItem.put("date", date.toLocaleString());
							list.add(listItem);
						}
                    
            		}
            	}
            }
		}
	}
}
