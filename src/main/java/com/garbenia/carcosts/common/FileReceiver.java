/*
 * Receives a file handed over by another app and checks its first line for the CarCostsBackup
 * marker to tell a backup export from an ordinary CSV. It then copies the file into the app's
 * files directory under the matching name, starts the matching import screen and closes itself.
 * Content URIs are read through the ContentResolver and other URIs through their decoded path, and
 * paths that resolve into the app's own data directory are refused. The copy finishes before the
 * import activity starts, because that activity reads the copied file.
 */
package com.garbenia.carcosts.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garbenia.carcosts.gui.admin.ImportCsv;
import com.garbenia.carcosts.gui.admin.IphoneImport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileReceiver extends Activity {

    // import/open csv/backup from other apps (filemanager)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as an error, so a missing intent, a missing URI or a refused path all end in the
        // error toast without further checks.
        boolean isProcessingError = true;  // look for errors
        Intent intent = getIntent();
        // handle the received file intent and save the data into file
        boolean iphoneBackup = false;
        if (intent != null) {
            Uri fileUri = intent.getData();
            if (fileUri != null) {
                String scheme = fileUri.getScheme();
                String root = fileUri.getPath();
                // content URIs are read through the ContentResolver; for any other scheme the
                // decoded path is opened as a plain file path.
                if ("content".equals(scheme)) {
                    InputStream in = null;
                    try {
                        in = getContentResolver().openInputStream(fileUri);
                        BufferedReader firstline = new BufferedReader(new InputStreamReader(in));
                        String zeile1 = firstline.readLine();
                        // On an empty stream readLine returns null and contains then throws; the
                        // catch swallows this and the file is handled as plain CSV.
                        if (zeile1.contains("## CarCostsBackup;Version"))
                            iphoneBackup = true;
                    } catch (Exception igno) {
                    } finally {
                        // The probe stream is closed before the save opens the URI again for the
                        // full copy.
                        Datei.closeQuietly(in);
                    }
                    if (iphoneBackup)
                        isProcessingError = Datei.saveAttachmentFromUriToFilesDir(fileUri, "CarCostsBackup.csv");
                    else
                        isProcessingError = Datei.saveAttachmentFromUriToFilesDir(fileUri, "attachment.csv");
                }
                else if (!isInsideAppData(root)) {
                    // Reached only for paths outside the app's private data; a path inside it is
                    // neither read nor copied, so isProcessingError stays true.
                    InputStream in = null;
                    try {
                        in = new FileInputStream(root);
                        BufferedReader firstline = new BufferedReader(new InputStreamReader(in));
                        String zeile1 = firstline.readLine();
                        if (zeile1.contains("## CarCostsBackup;Version"))
                            iphoneBackup = true;
                    } catch (Exception igno) {
                    } finally {
                        Datei.closeQuietly(in);
                    }
                    if (iphoneBackup)
                        isProcessingError = Datei.copyFileToFilesDir(root, "CarCostsBackup.csv");
                    else
                        isProcessingError = Datei.copyFileToFilesDir(root, "attachment.csv");
                }
            }
        }

        // call appropriate import/backup activity
        if (!isProcessingError) {
            Intent i;
            if (iphoneBackup)
                i = new Intent(this, IphoneImport.class);
            else
                i = new Intent(this, ImportCsv.class);
            // The extra is the same for both targets; only the chosen activity differs.
            i.putExtra("file", "attachment");
            startActivity(i);
        } else
            Toast.makeText(this, "Error while processing file", Toast.LENGTH_LONG).show();
        // Finishing in every case leaves no screen of this activity behind, whether an import was
        // started or only the toast was shown.
        finish();
    }

    // true if the given path resolves into this app's private data directory
    private boolean isInsideAppData(String path) {
        // A null path returns false here, so it is not refused by this check.
        if (path == null)
            return false;
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." segments and symbolic links first. With dataDir
            // /data/data/app, "/data/data/app/../app/f" counts as inside, while
            // "/data/data/app2/f" does not because a separator is appended before the prefix test.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside and is therefore refused.
            return true;
        }
    }

}
