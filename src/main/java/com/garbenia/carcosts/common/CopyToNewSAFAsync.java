/*
 * Background task that brings backups and photos into a newly chosen storage-access-framework
 * tree. MyApp.copySAFTaskRunning is set at the start of doInBackground and cleared in
 * onPostExecute. oldSafDirStr "0" means there was no earlier tree. On Android 11 and later the
 * backup and photo folders are then moved inside the new tree and the old folders renamed with
 * "_old", but only if the tree's last path segment contains SAF_MAIN_DIR. On earlier versions the
 * files are copied from the plain file-system paths. Otherwise the files are copied from the old
 * tree into the new one.
 */
package com.garbenia.carcosts.common;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/** Kopiert Backups und Fotos vom alten Speicherort in das neue SAF-Verzeichnis. */
public class CopyToNewSAFAsync extends AsyncTask<Void, Void, Boolean> {

    /**
     * "0" marks that no earlier tree exists; any other value is parsed as the old tree's URI.
     */
    private String oldSafDirStr;
    private Uri newTreeUri;

    public CopyToNewSAFAsync(String oldSafDirStr, Uri newTreeUri) {
        this.oldSafDirStr = oldSafDirStr;
        this.newTreeUri = newTreeUri;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The flag stays true from here until onPostExecute runs on the main thread.
        MyApp.copySAFTaskRunning = true;
        if(oldSafDirStr.equals("0")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Without a main-dir match in the chosen tree, nothing is moved on these versions.
                if(newTreeUri!=null && newTreeUri.getLastPathSegment()!=null && newTreeUri.getLastPathSegment().contains(MyApp.SAF_MAIN_DIR)) {
                    // A non-null result is treated as an error message; null means the move went
                    // through.
                    String err1 = Datei.moveDirInSAF(newTreeUri, MyApp.SAF_BACKUP_DIR, MyApp.MIMETYPE_BACKUP, MyApp.FILESUFFIX_BACKUP);
                    String err2 = Datei.moveDirInSAF(newTreeUri, MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, MyApp.FILESSUFFIX_PHOTO);
                    // The old folder is renamed only after a successful move, so a failed move
                    // keeps its source under its own name.
                    if(err1!=null)
                        Log.e("SAF ERROR", "backup: "+err1);
                    else if(!Datei.getSafRootNextChildDirAsDocumentFile(newTreeUri.toString(), MyApp.SAF_BACKUP_DIR, false).renameTo(MyApp.SAF_BACKUP_DIR+"_old"))
                        Log.e("SAFRename", "Could not rename old backup directory!");
                    if(err2!=null)
                        Log.e("SAF ERROR", "foto: "+err2);
                    else if(!Datei.getSafRootNextChildDirAsDocumentFile(newTreeUri.toString(), MyApp.SAF_PHOTO_DIR, false).renameTo(MyApp.SAF_PHOTO_DIR+"_old"))
                        Log.e("SAFRename", "Could not rename old photo directory!");
                }
            } else {
                // Below Android 11 the data still sits in plain file-system directories, so it is
                // copied file by file.
                copyFromFileSysToSAF();
            }
        } else {
            // Backup
            Datei.copyFilesFromOldSAFToNewSAF(Uri.parse(oldSafDirStr), newTreeUri, MyApp.SAF_BACKUP_DIR, MyApp.MIMETYPE_BACKUP, MyApp.FILESUFFIX_BACKUP);
            // Photos
            Datei.copyFilesFromOldSAFToNewSAF(Uri.parse(oldSafDirStr), newTreeUri, MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, MyApp.FILESSUFFIX_PHOTO);
        }
        // Problems are only logged, so the result is always true.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        MyApp.copySAFTaskRunning = false;
    }

    /** Kopiert die alten Daten vom Filesystem in das neue Verzeichnis. */
    private void copyFromFileSysToSAF() {
        // listFiles returns null when the directory is missing or unreadable, which the null check
        // below skips.
        File[] fileListeBackups = new File(Datei.getBackupPath()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(MyApp.FILESUFFIX_BACKUP))
                    return true;
                return false;
            }
        });
        if (fileListeBackups != null) {
            for (File fileBackup : fileListeBackups) {
                // Each backup keeps its file name and is placed in the tree's backup folder.
                Datei.copyFileToSAF(Datei.getBackupPath(), fileBackup.getName(), newTreeUri, MyApp.SAF_BACKUP_DIR, MyApp.MIMETYPE_BACKUP, false);
            }
        }
        // Photos kopieren.
        final String photoPath = Datei.getPhotoPath();
        File[] fileListePhotos = new File(photoPath).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(MyApp.FILESSUFFIX_PHOTO))
                    return true;
                return false;
            }
        });
        if (fileListePhotos != null) {
            for (File filePhoto : fileListePhotos) {
                // Photos go to the tree's photo folder under their original names.
                Datei.copyFileToSAF(photoPath, filePhoto.getName(), newTreeUri, MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, false);
            }
        }
    }
}
