/*
 * Signs the user in to Google Drive and restores the database and photos from a Drive backup
 * folder. Signing in requests the DRIVE_FILE scope. On success it saves the email in preferences,
 * builds a Drive client wrapped in DriveServiceHelper and, when no app root folder name is stored,
 * creates the folders and DB file and then uploads photos. setSigninStatus drives the screen from
 * the stored email and, once a root folder name exists, queries other "CarCosts_" folders for the
 * spinner. A restore runs in this order: checkPermissions, startRestore, download_db, a validity
 * check of the temporary database, confirmRestore, readBackup and download_photos.
 */
package com.garbenia.carcosts.gui.admin;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.DriveServiceHelper;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GdriveBackup extends Activity {

    /**
     * Set only in handleSignInResult, so createFolders and uploadPhotos do nothing until a sign-in
     * completes in this instance; the other Drive calls build a fresh helper through
     * Helper.driveSignInWithEmail.
     */
    private DriveServiceHelper mDriveServiceHelper;
    private static final String TAG = "GdriveBackup";
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Parallel to the backup-folder spinner entries: index i holds the id of the folder shown at
     * spinner position i. Stays null until queryFolders finds at least one folder.
     */
    private String[] backupFolderIds = null;
    /**
     * Matched in onRequestPermissionsResult to resume a restore after the storage permission
     * dialog.
     */
    static final int MY_PERMISSION_REQUEST_STORAGE = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Helper.getApplicationTheme());
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.admin_gdrive));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Inflate layout
        setContentView(R.layout.gdrive_backup);

        setSigninStatus();
        // Signed-in state is judged only by the stored email preference, not by asking the sign-in
        // client.
        boolean signedIn = (Helper.getPref("drive_signin_email", null) != null);
        if (signedIn) {
            if (Helper.getPref("drive_id_db_file", null) != null) {
                findViewById(R.id.gdrive_restore_btn).setEnabled(true);
            }
        }

        // ******* LISTENERS ********
        findViewById(R.id.gdrive_signin_btn).setOnClickListener(v -> {
            requestSignIn(false);
        });
        findViewById(R.id.gdrive_signout_btn).setOnClickListener(v -> {
            requestSignIn(true);
        });
        findViewById(R.id.gdrive_help_btn).setOnClickListener(v -> {
            show_help();
        });

        Button restore_btn = findViewById(R.id.gdrive_restore_btn);
        RadioGroup restore_rg = findViewById(R.id.gdrive_restore_rg);
        // The folder spinner is needed only when restoring from a folder other than the current
        // one.
        restore_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.gdrive_restore_current_rb) {
                    findViewById(R.id.gdrive_backup_folder_sp).setVisibility(View.GONE);
                } else if (checkedId == R.id.gdrive_restore_other_rb) {
                    findViewById(R.id.gdrive_backup_folder_sp).setVisibility(View.VISIBLE);
                }
            }
        });
        restore_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring passes through the storage or folder checks first; startRestore runs
                // only once they are satisfied.
                checkPermissions();
            }
        });
    }

    /* --------------- Request permissions (Android 10 and older) ------------------------ */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRestore();
                }
                else {
                    Helper.showMessageDialog(this, getString(R.string.perm_missing_restore));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only sign-in results are handled here; a cancelled sign-in or one without data is
        // ignored.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /* --------------- Sign in (also creates the drive instance for r/w access) ------------------------ */

    private void requestSignIn(boolean signOut) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .requestProfile()
                        .build();

        // For sign-out, the stored email is cleared and the screen refreshed at once, without
        // waiting for the client's sign-out to complete. For sign-in, the result comes back
        // through onActivityResult under REQUEST_CODE_SIGN_IN.
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        // The result of the sign-in Intent is handled in onActivityResult.
        if (signOut) {
            client.signOut();
            Helper.savePref("drive_signin_email", null);
            setSigninStatus();
        } else {
            startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    private void handleSignInResult(Intent result) {
        // Runs asynchronously; failures are only logged, so the screen stays in the not-signed-in
        // state.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    // Use the authenticated account to sign in to the Drive service.
                    //Save email in Preferences
                    Helper.savePref("drive_signin_email", googleAccount.getEmail());
                    // The credential is limited to DRIVE_FILE, so the Drive client only reaches
                    // files this app created or opened.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    // The root URL comes from the system property "carcosts.drive.url" when set,
                    // otherwise Drive's default.
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("CarCostsComplete")
                                    .setRootUrl(System.getProperty("carcosts.drive.url", Drive.DEFAULT_ROOT_URL))
                                    .build();

                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    String rootFolderName = Helper.getPref("drive_name_approot_folder", null);
                    // Folders and DB file are created only on the first sign-in, when no root
                    // folder name has been stored yet.
                    if (rootFolderName == null) createFolders();
                    setSigninStatus();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to sign in.", exception);
                });
    }

    private void setSigninStatus() { // called when the sign-in status changes (sign in/sign out)
        Button signinBtn = findViewById(R.id.gdrive_signin_btn);
        Button signoutBtn = findViewById(R.id.gdrive_signout_btn);
        TextView statusTv = findViewById(R.id.gdrive_status_tv);
        TextView statusDescTv = findViewById(R.id.gdrive_status_description_tv);
        String signinEmail = Helper.getPref("drive_signin_email", null);
        // The not-signed-in state also resets the restore choice to the current folder and hides
        // the spinner, so startRestore cannot use stale folder ids.
        if (signinEmail == null) {
            signoutBtn.setVisibility(View.GONE);
            signinBtn.setVisibility(View.VISIBLE);
            statusTv.setText(getString(R.string.gdrive_status_notsignedin));
            statusDescTv.setVisibility(View.GONE);
            findViewById(R.id.gdrive_restore_btn).setEnabled(false);
            findViewById(R.id.gdrive_restore_rg).setVisibility(View.GONE);
            RadioButton rb1 = findViewById(R.id.gdrive_restore_current_rb);
            rb1.setChecked(true);
            findViewById(R.id.gdrive_backup_folder_sp).setVisibility(View.GONE);
        } else {
            signoutBtn.setVisibility(View.VISIBLE);
            signinBtn.setVisibility(View.GONE);
            statusDescTv.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder(getString(R.string.gdrive_status_signedin) + " " + signinEmail);
            statusTv.setText(sb.toString());
            sb = new StringBuilder(getString(R.string.gdrive_status_signedin_description));
            String rootFolderName = Helper.getPref("drive_name_approot_folder", null);
            // The folder query runs only once a root folder is known, because queryFolders leaves
            // out the current root by its stored id.
            if (rootFolderName != null) {
                sb.append(" <b>").append(rootFolderName).append("</b>");
                queryFolders();
            }
            // The description is HTML so that the root folder name appears in bold.
            statusDescTv.setText(Html.fromHtml(sb.toString()));
            findViewById(R.id.gdrive_restore_btn).setEnabled(true);
        }
    }

    private void createFolders() {

        if (mDriveServiceHelper != null) {
            // Photos are uploaded only after the folders and DB file exist; the status is
            // refreshed first so the new root folder name shows.
            mDriveServiceHelper.createFoldersAndDBFile(true)
                    .addOnSuccessListener(fileId -> {
                        setSigninStatus(); // update text line with new root folder name
                        uploadPhotos();
                    })
                    .addOnFailureListener(exception ->
                            Log.e("CREATE_FOLDERS", "Error creating folders and DB-file: ", exception));
        }
    }

    private void uploadPhotos() {
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.uploadPhotos()
                    .addOnFailureListener(exception ->
                            Log.e("UPLOAD_PHOTOS", "ERROR UPLOADING PHOTOS: ", exception));
        }
    }

    /**
     * folderName is null for the current backup, or a folder id taken from backupFolderIds. If no
     * helper can be built, nothing happens and no message appears.
     */
    private void download_db(String folderName) {
        DriveServiceHelper dh = Helper.driveSignInWithEmail(MyApp.getAppCtx());
        if (dh != null) {
            dh.downloadDB(folderName)
                    .addOnSuccessListener(fileId -> {
                        String appDBFile = getFilesDir().getAbsolutePath() + "/" + MyApp.TEMP_DB_NAME;
                        // The downloaded file in the app's files directory is checked before the
                        // user is asked to confirm, so an invalid download never replaces the
                        // database.
                        boolean canRestore = Datei.isValidDatabase(appDBFile);
                        if (canRestore) {
                            confirmRestore(folderName);
                        } else {
                            showMessageDialog(getString(R.string.admin_msg_file_nodb), false);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e("DOWNLOAD_DB", "ERROR DOWNLOADING DB: ", exception);
                        Toast.makeText(this, R.string.gdrive_restore_error_msg, Toast.LENGTH_LONG).show();
                    });
        }
    }

    /**
     * Called only after a successful database restore; a photo download failure is only logged.
     */
    private void download_photos(String folderName) {
        DriveServiceHelper dh = Helper.driveSignInWithEmail(MyApp.getAppCtx());
        if (dh != null) {
            dh.downloadPhotos(folderName)
                    .addOnFailureListener(exception -> {
                        Log.e("GDRIVE RESTORE", "ERROR DOWNLOADING PHOTOS: ", exception);
                    });
        }
    }

    /**
     * Only "Yes" goes on to readBackup; "No" or cancel leaves the current database in place.
     */
    private void confirmRestore(final String folderName) {
        Resources res = getResources();
        // dialog box
        new android.app.AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.admin_msg_restore_title))
                .setMessage(res.getString(R.string.admin_msg_restore))
                .setPositiveButton(res.getString(R.string.dialog_ja),
                        (dialog, which) -> {
                            readBackup(folderName);
                        })
                .setNegativeButton(res.getString(R.string.dialog_nein),
                        (dialog, which) -> {
                        }
                )
                .setOnCancelListener(arg0 -> {
                })
                .show();
    }

    private void readBackup(String folderName) {
        // 0 means success and MyApp.errUnknown gets its own message; any other result code falls
        // through with no dialog.
        int result = Datei.restoreDatabase(MyApp.TEMP_DB_NAME);
        if (result == 0) {
            // The photo download starts asynchronously while the completion dialog is already
            // showing.
            download_photos(folderName);
            Resources res = getResources();
            String str = res.getString(R.string.admin_msg_restore_complete);
            // dialog box
            showMessageDialog(str, true);
        } else if (result == MyApp.errUnknown) {
            String str = getString(R.string.admin_msg_restore_errorUnknown);
            // dialog box
            showMessageDialog(str, false);
        }
    }

    /**
     * finishActivity does not close the activity here. After a successful restore, pressing OK
     * shows the sync-off message if a Dropbox refresh token is saved.
     */
    private void showMessageDialog(String msg, final boolean finishActivity) {
        Resources res = getResources();
        new android.app.AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.admin_msg))
                .setMessage(msg)
                .setPositiveButton("OK",
                        (dialog, whichButton) -> {
                            if (finishActivity) {
                                if (Dropbox2.hasSavedRefreshToken(this))
                                    Helper.showSyncOffMsg(this);
                            }
                        }
                )
                .setOnCancelListener(arg0 -> {
                })
                .show();
    }

    private void show_help() {
        Intent intent = new Intent(this, HelpAssets.class);
        intent.putExtra("content", "gdrive_help");
        startActivity(intent);
    }

    /**
     * Lists Drive folders whose names start with "CarCosts_", leaving out the current root folder.
     * When the creation-time text is at least 17 characters long, its first ten characters are
     * appended in parentheses to the shown name. The restore choice is shown only when at least
     * one such folder is found.
     */
    private void queryFolders() {
        DriveServiceHelper dh = Helper.driveSignInWithEmail(MyApp.getAppCtx());
        if (dh != null) {
            dh.queryFolders()
                    .addOnSuccessListener(result -> {
                        List<String> fileIdList = new ArrayList<>();
                        List<String> folderNameList = new ArrayList<>();
                        for (File f : result.getFiles()) {
                            if (f != null && f.getName() != null && f.getName().startsWith("CarCosts_")) {
                                // If no root folder id is stored, the comparison with null is
                                // never equal, so every matching folder is kept.
                                if (!f.getId().equals(Helper.getPref("drive_id_approot_folder", null))) {
                                    String fn = f.getName();
                                    String cDate = String.valueOf(f.getCreatedTime());
                                    if (cDate.length() >= 17) {
                                        fn = fn + " (" + cDate.substring(0, 10) + ")";
                                    }
                                    fileIdList.add(f.getId());
                                    folderNameList.add(fn);
                                }
                            }
                        }
                        if (fileIdList.size() > 0) {
                            // Both arrays are filled from the lists in the same order, keeping
                            // spinner position and folder id aligned.
                            backupFolderIds = new String[fileIdList.size()];
                            String[] folderNames = new String[folderNameList.size()];
                            for (int i = 0; i < fileIdList.size(); i++) {
                                backupFolderIds[i] = fileIdList.get(i);
                                folderNames[i] = folderNameList.get(i);
                            }
                            ArrayAdapter<String> sa1 = new ArrayAdapter<>(this,
                                    R.layout.eh_spinner, folderNames);
                            sa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            Spinner backupFolderSpinner = findViewById(R.id.gdrive_backup_folder_sp);
                            backupFolderSpinner.setAdapter(sa1);
                            findViewById(R.id.gdrive_restore_rg).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.gdrive_restore_rg).setVisibility(View.GONE);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Unable to query folders.", exception);
                        // Any query failure hides the restore choice.
                        findViewById(R.id.gdrive_restore_rg).setVisibility(View.GONE);
                        // sign out and back in again to renew the access
                        if (exception instanceof GoogleAuthIOException) {
                            requestSignIn(true);
                            requestSignIn(false);
                        }
                    });
        }
    }

    private void checkPermissions() {
        // On Android 11 and above a SAF folder must be chosen first, and "0" means none is set. On
        // older versions without a SAF folder, WRITE_EXTERNAL_STORAGE is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 and above: a SAF-folder must be chosen before restoring
            if (Datei.getSafDirAsString().equals("0")) {
                safDirMsg();
            } else {
                startRestore();
            }

        } else {
            // Android 10 and older
            if (Datei.getSafDirAsString().equals("0")) {
                String photoMessage = getString(R.string.perm_request_restore_photo);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, the request is made only after the user confirms
                    // the message, and only on Android M and above.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showMessageOK(photoMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    ActivityCompat.requestPermissions(GdriveBackup.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSION_REQUEST_STORAGE);
                            }
                        });
                        // Returns so that the restore resumes in onRequestPermissionsResult
                        // instead of running without the permission.
                        return;
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSION_REQUEST_STORAGE);
                        return;
                    }
                }
                startRestore();
            } else {
                startRestore();
            }
        }
    }

    /**
     * The positive button only closes the dialog; the negative button opens Einstellungen so the
     * user can choose a SAF folder.
     */
    private void safDirMsg() {
        // Show message that a SAF-folder must be selected
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.perm_safdir_missingTitle))
                .setMessage(getString(R.string.perm_safdir_missing_restoreMsg))
                .setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setNegativeButton(getString(R.string.perm_missing_safdir_openprefsButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent einsi = new Intent(GdriveBackup.this, Einstellungen.class);
                                startActivity(einsi);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                    }
                })
                .show();
    }

    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * "Current" restores with a null folder, and "other" uses the id at the spinner's position in
     * backupFolderIds. If neither option is checked, nothing happens.
     */
    private void startRestore() {
        RadioButton rb1 = findViewById(R.id.gdrive_restore_current_rb);
        RadioButton rb2 = findViewById(R.id.gdrive_restore_other_rb);
        if (rb1.isChecked()) {
            download_db(null);
        } else if (rb2.isChecked()) {
            Spinner folderSpinner = findViewById(R.id.gdrive_backup_folder_sp);
            int selectedFolder = folderSpinner.getSelectedItemPosition();
            download_db(backupFolderIds[selectedFolder]);
        }
    }
}
