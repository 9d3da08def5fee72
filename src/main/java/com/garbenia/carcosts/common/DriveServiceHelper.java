/*
 * Keeps an app folder tree on Google Drive in step with the device, using a Drive v3 client. The
 * tree is a root folder holding a "db" subfolder with one gdrive.db file and a "photos" subfolder.
 * Every public Task method runs its body on one shared single-thread executor, so tasks run one at
 * a time in the order they were submitted. A task that starts another, such as uploadData starting
 * uploadDB and uploadPhotos, only queues it to run after itself. Folder and file ids are recorded
 * through Helper.savePref under keys such as drive_id_approot_folder, drive_id_db_folder,
 * drive_id_db_file and drive_id_photos_folder, and later tasks read them back with Helper.getPref
 * instead of searching Drive again. Uploads send the local database and any photo whose name is
 * not yet in the Drive photos folder; downloads fetch the database into a temporary local file and
 * any Drive photo that is missing locally.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
    /**
     * Single worker thread for every Tasks.call in this class, so Drive requests made from these
     * tasks never overlap, and a task submitted from inside another task runs only after the
     * submitting task returns.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Drive client supplied by the caller; every request in this class, including the blocking
     * helpers below, goes through it.
     */
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }


    /**
     * Creates a file with the given content inside folderId and returns its Drive id. A failed
     * request is logged and turned into null, so callers test for null instead of catching. It
     * blocks on execute(), so it is called from inside executor tasks such as uploadPhotos.
     */
    public String createFileWithContent(final String folderId, String fileName, String mimeType, FileContent fileContent)
    {
        // The one-element parents list places the new file directly inside folderId.
        File fileMetadata = new File()
                .setParents(Collections.singletonList(folderId))
                .setMimeType(mimeType)
                .setName(fileName);
        try{
            File file;
            file = mDriveService.files().create(fileMetadata, fileContent).execute();

            if (file == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return file.getId();
        }catch (IOException e){
            Log.e("CREATING DRIVE FILE", "EXCEPTION: "+e);
            return null;
        }

    }

    /**
     * Creates an empty file (metadata only, no content) and returns its id, or null after logging
     * a failed request. createFoldersAndDBFile and uploadData use it for gdrive.db, whose content
     * is written later by uploadDB through an update.
     */
    public String createFile(final String folderId, String fileName, String mimeType)
    {
        File fileMetadata = new File()
                .setParents(Collections.singletonList(folderId))
                .setMimeType(mimeType)
                .setName(fileName);
        File file;
        try {
            // setFields("id") limits the response to the id, which is the only value handed back
            // to the caller.
            file = mDriveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();

            if (file == null) {
                throw new IOException(
                        "Error creating file " + fileName);
            }

            return file.getId();
        } catch (IOException e) {
            Log.e("CREATING DRIVE FILE", "EXCEPTION: "+e);
            return null;
        }

    }

    /**
     * Creates a folder under parentFolderId by giving it the Drive folder MIME type. Returns the
     * new id, or null after logging a failed request; the task methods turn that null into an
     * IOException.
     */
    public String createFolder(final String parentFolderId, final String folderName) {
        File fileMetadata = new File()
                .setParents(Collections.singletonList(parentFolderId))
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);
        File file;
        try {

            file = mDriveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();

            if (file == null) {
                throw new IOException(
                        "Null result when requesting file creation.");
            }

            return file.getId();
        } catch (IOException e) {
            Log.e("CREATE FOLDER", "EXCEPTION: "+e);
            return null;
        }
    }

    /**
     * Builds the folder tree, reuses any part that already exists by name, and records every id it
     * ends up with. The root folder name carries the current millisecond count ("CarCosts_"
     * followed by System.currentTimeMillis()), so each call looks up a fresh name. A folder that
     * cannot be found or created makes the task fail with an IOException. A gdrive.db that cannot
     * be created is left without an id, and the task still goes on to the photos folder. The task
     * result is always null.
     */
    @WorkerThread
    public Task<String> createFoldersAndDBFile(final boolean uploadDB)
    {
        return Tasks.call(mExecutor, () -> {
                String folderIdMainCarCosts = null;
                String folderIdDB = null;
                String folderIdPhoto = null;
                String folderName="CarCosts_"+System.currentTimeMillis();
                //create main-folder in base directory (if not already existe):
                folderIdMainCarCosts = getFolderId("root", folderName);
                if(folderIdMainCarCosts==null) {
                    folderIdMainCarCosts = createFolder("root", folderName);
                    if (folderIdMainCarCosts == null) {
                        throw new IOException("Could not create folder CarCosts_");
                    }
                }

                //create sub-folder for db (if not already existe)
                if(folderIdMainCarCosts!=null) {
                    // The name is stored along with the id because uploadData later finds the
                    // folder by this name and compares the found id with the stored one.
                    Helper.savePref("drive_id_approot_folder", folderIdMainCarCosts);
                    Helper.savePref("drive_name_approot_folder",folderName);
                    folderIdDB = getFolderId(folderIdMainCarCosts, "db");
                    if (folderIdDB == null) {
                        folderIdDB = createFolder(folderIdMainCarCosts, "db");
                        if (folderIdDB == null) {
                            throw new IOException("Could not create folder db");
                        }
                    }
                }
                if(folderIdDB!=null) {
                    Helper.savePref("drive_id_db_folder", folderIdDB);
                    //now check if, db-file exists. if not, create one:
                    String dbFileId;
                    dbFileId = getFileId(folderIdDB, "gdrive.db");
                    if (dbFileId == null) {
                        // A newly created gdrive.db is empty. When uploadDB is true, an upload is
                        // queued on the same executor, so it runs only after this task has
                        // returned and the file id has been recorded.
                        dbFileId = createFile(folderIdDB, "gdrive.db", MyApp.MIMETYPE_BACKUP);
                        if (dbFileId != null) {

                            Helper.savePref("drive_id_db_file", dbFileId,true);

                            if (uploadDB) {
                                uploadDB();
                            }
                        }
                    } else {
                        // An existing file keeps its content on Drive; only its id is recorded,
                        // and no upload is queued.
                        Helper.savePref("drive_id_db_file", dbFileId);
                    }
                }

                //create sub-folder for photos:
                folderIdPhoto = getFolderId(folderIdMainCarCosts, "photos");
                if(folderIdPhoto==null) {
                    folderIdPhoto = createFolder(folderIdMainCarCosts, "photos");
                    if (folderIdPhoto == null) {
                        throw new IOException("Could not create folder photos");
                    }
                    Log.w("CREATE_FOLDERS","Created new Photo-Folder ID="+folderIdPhoto);
                }

                if(folderIdPhoto!=null) {
                    Helper.savePref("drive_id_photos_folder", folderIdPhoto);
                }

                return null;
            });
    }

    /**
     * Checks that the recorded root folder still exists under its recorded name and id, creates
     * any missing subfolder or gdrive.db, then queues the database and photo uploads. The task
     * returns null once the uploads are queued, so its success says nothing about the uploads;
     * their failures are only logged.
     */
    @WorkerThread
    public Task<String> uploadData()
    {
        return Tasks.call(mExecutor, () -> {
            String FolderId = getFolderId("root", Helper.getPref("drive_name_approot_folder",null));
            // Either case leads to a rebuild: no folder is found under the stored name, or a
            // folder is found whose id differs from the stored drive_id_approot_folder.
            if(FolderId==null ||
                    !FolderId.equals(Helper.getPref("drive_id_approot_folder",null)))
            {
                // The rebuild is queued, not run inline: it starts after this task returns, and
                // the two uploads queued below run after it.
                createFoldersAndDBFile(false);
            }
            else{
                String folderId = null;
                String fileId = null;
                //1. check if DB-folder exists. if not, create it and within it create a file gdrive.db
                folderId = getFolderId(Helper.getPref("drive_id_approot_folder",null), "db");
                // A freshly created db folder cannot already hold gdrive.db, so the file is
                // created without searching first.
                if(folderId==null){
                    folderId = createFolder(Helper.getPref("drive_id_approot_folder",null), "db");
                    if(folderId==null){
                        throw new IOException("Could not create folder db");
                    }
                    Helper.savePref("drive_id_db_folder",folderId);
                    fileId = createFile(folderId, "gdrive.db", MyApp.MIMETYPE_BACKUP);
                    if(fileId==null){
                        throw new IOException("Could not create file gdrive.db");
                    }
                    Helper.savePref("drive_id_db_file",fileId);
                }
                else{
                    // The file lookup and creation use the recorded drive_id_db_folder id.
                    fileId = getFileId(Helper.getPref("drive_id_db_folder",null),"gdrive.db");
                    if(fileId==null){
                        fileId = createFile(Helper.getPref("drive_id_db_folder",null), "gdrive.db", MyApp.MIMETYPE_BACKUP);
                        if(fileId==null){
                            throw new IOException("Could not create file gdrive.db");
                        }
                        Helper.savePref("drive_id_db_file",fileId);
                    }
                }
                //2. check if photos-folder exists. if not, create it
                folderId = getFolderId(Helper.getPref("drive_id_approot_folder",null), "photos");
                if(folderId==null){
                    folderId = createFolder(Helper.getPref("drive_id_approot_folder",null), "photos");
                    if(folderId==null){
                        throw new IOException("Could not create folder photos");
                    }
                    Helper.savePref("drive_id_photos_folder",folderId);
                }
            }
            //now call UploadDB and uploadPhotos - inside will be checked that
            //uploading is not already in progress
            //call uploadDB:
            uploadDB().addOnFailureListener(e ->
                    Log.e("UPLOAD_DB", "ERROR UPLOADING DB: ", e)
            );
            //call uploadPhotos:
            uploadPhotos().addOnFailureListener(e ->
                    Log.e("UPLOAD_PHOTOS", "ERROR UPLOADING PHOTOS: ", e)
            );
            return null;
        });
    }

    /**
     * Replaces the content of the recorded gdrive.db on Drive with the local carcosts.db file.
     * While MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS is set, the call returns a task that succeeds
     * without doing anything. The task fails when no drive_id_db_file has been recorded, and it
     * passes on any IOException from the Drive update.
     */
    @WorkerThread
    public Task<String> uploadDB()
    {
        return Tasks.call(mExecutor, () -> {
            if(!MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS) {
                MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS=true;
                Context ctx = MyApp.getAppCtx().getApplicationContext();
                java.io.File sFile;
                String fileId = Helper.getPref("drive_id_db_file",null);
                // The flag is cleared before throwing, so a later call can try again once an id
                // has been recorded.
                if(fileId==null) {
                    MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS=false;
                    throw new Exception("No fileId for DB-file on Google drive!");
                }
                else {
                    Helper.flushWalInDB();
                    // getDatabasePath gives the absolute path of carcosts.db in the app's private
                    // database directory.
                    String filePath = ctx.getDatabasePath("carcosts.db").toString();
                    sFile = new java.io.File(filePath);
                    FileContent content = new FileContent(MyApp.MIMETYPE_BACKUP,sFile);
                    try {
                        // With null metadata, update replaces only the file content; the name and
                        // parent folder on Drive stay as they were.
                        mDriveService.files().update(fileId, null, content).execute();
                    } finally {
                        MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS=false;
                    }

                }
                MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS=false;
            }
            return null;
        });
    }

    /**
     * Uploads each local photo that has no file of the same name in the recorded Drive photos
     * folder; photos already on Drive are never replaced. Per-file errors are collected in errmsg
     * and the loop carries on, so one bad photo does not stop the rest. At the end the task fails
     * with one exception that lists every collected error. MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS
     * stops a second call from running the body while the first is marked as running.
     */
    @WorkerThread
    public Task<String> uploadPhotos()
    {

        return Tasks.call(mExecutor, () -> {
            if(!MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS) {
                MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS=true;
                Context ctx = MyApp.getAppCtx().getApplicationContext();


                java.io.File localPhotoDir;
                // The value "0" selects the plain file-system photo path; any other value is
                // passed to Datei.getSafDirAsDocumentFile as a storage-access directory.
                String safFolder = Datei.getSafDirAsString();
                StringBuilder errmsg = new StringBuilder();//empty so far
                if(safFolder.equals("0")){
                    localPhotoDir=new java.io.File(Datei.getPhotoPath());
                    // list() returns null when the path is not a readable directory; then nothing
                    // is uploaded and no error is recorded.
                    String[] localFiles = localPhotoDir.list();
                    if(localFiles!=null){
                        for(String f : localFiles){
                            String driveId;
                            try {
                                // One Drive query per local file; a failed query records the error
                                // and skips only that file.
                                driveId = getFileId(Helper.getPref("drive_id_photos_folder",null),f);
                            } catch (IOException e) {
                                errmsg.append("Error looking up drive file ").append(f).append(": ").append(e).append("\n");
                                continue;
                            }
                            // Matching is by name only: a renamed local photo is uploaded again,
                            // while a changed photo that keeps its name is not sent.
                            if(driveId==null){
                                java.io.File localFile =
                                        new java.io.File(localPhotoDir+"/"+f);
                                FileContent content = new FileContent(MyApp.MIMETYPE_PHOTO, localFile);
                                String newId = createFileWithContent(Helper.getPref("drive_id_photos_folder",null),f, MyApp.MIMETYPE_PHOTO, content);
                                if(newId==null){
                                    errmsg.append("Error creating drive file ").append(f).append("\n");
                                }
                            }
                        }
                    }
                }
                else {
                    DocumentFile photoDir = Datei.getSafDirAsDocumentFile(safFolder,"photos",true);
                    if(photoDir==null){
                        errmsg.append("Cannot access local photo folder\n");
                    }
                    // With no directory, the empty array makes the loop do nothing, so the task
                    // fails with only the access error.
                    DocumentFile[] localFiles = photoDir != null ? photoDir.listFiles() : new DocumentFile[0];
                    for(DocumentFile f : localFiles){
                        String driveId;
                        try {
                            driveId = getFileId(Helper.getPref("drive_id_photos_folder",null),f.getName());
                        } catch (IOException e) {
                            errmsg.append("Error looking up drive file ").append(f.getName()).append(": ").append(e).append("\n");
                            continue;
                        }
                        if(driveId==null){
                            try {
                                // FileContent needs a java.io.File, so a document-tree photo is
                                // first copied into the app's private files directory under the
                                // same name, and that copy is uploaded.
                                InputStream inputStream =  ctx.getContentResolver().openInputStream(f.getUri());
                                boolean copied = false;
                                if (inputStream != null) {
                                    try (InputStream in = inputStream;
                                         FileOutputStream outputStream = ctx.openFileOutput(f.getName(), Context.MODE_PRIVATE)) {
                                        // Copies in chunks of up to 1024 bytes; read returns -1 at
                                        // the end of the stream, which ends the loop.
                                        byte[] buf = new byte[1024 ];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            outputStream.write(buf,0,len);
                                        }
                                        outputStream.flush();
                                        copied = true;
                                    } catch (IOException e) {
                                        Log.e("UPLOAD", "Error: "+e);
                                        errmsg.append("Error copying local file ").append(f.getName()).append(": ").append(e).append("\n");
                                    }
                                } else {
                                    errmsg.append("Error reading local file ").append(f.getName()).append("\n");
                                }
                                // The upload is attempted only when the copy succeeded.
                                if (copied) {
                                    // This path matches where openFileOutput wrote, because
                                    // openFileOutput writes into getFilesDir().
                                    java.io.File localFile =
                                            new java.io.File(ctx.getFilesDir()+"/"+f.getName());

                                    FileContent content = new FileContent(MyApp.MIMETYPE_PHOTO, localFile);
                                    String newId = createFileWithContent(Helper.getPref("drive_id_photos_folder",null),f.getName(), MyApp.MIMETYPE_PHOTO, content);
                                    if(newId==null){
                                        errmsg.append("Error creating drive file ").append(f.getName()).append("\n");
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                // openInputStream throws FileNotFoundException when the document
                                // URI cannot be opened; the error is recorded and the file is
                                // skipped.
                                Log.e("UPLOAD", "Error: "+e);
                                errmsg.append("Error reading local file ").append(f.getName()).append(": ").append(e).append("\n");
                            }

                        }
                    }

                }

                // The flag is cleared before the error check, so collected per-file errors do not
                // leave later calls blocked.
                MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS=false;
                if(errmsg.length()>0)
                {
                    // For example, two failed photos produce one message: "Error uploading photos:
                    // " followed by two lines, one for each file.
                    throw new Exception("Error uploading photos: " + errmsg.toString());
                }

            }

            return null;
        });
    }

    /**
     * Escapes a value for use inside a single-quoted Drive query literal
     */
    private static String escapeQueryValue(String value)
    {
        // Backslashes are doubled first and quotes escaped second, so the backslash added before a
        // quote is not doubled again; for example, O'Neil.jpg becomes O\'Neil.jpg. A null value
        // stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns true if the name denotes a single file name without any directory components
     */
    private static boolean isPlainFileName(String name)
    {
        // For example, "a.jpg" passes, while "", ".", "..", "sub/a.jpg" and null fail. It is
        // checked before a Drive name is joined to a local path, so a name with a slash or made
        // only of dots cannot point outside the photos folder.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0;
    }

    /**
     * Returns the file id of a document with the fileName in the folder folderId (null if not found);
     * a failed request throws
     */
    public String getFileId(String folderId, String fileName) throws IOException
    {
        FileList result = null;
        String fileId;
        try {
            // Matches items of any type that are not trashed, carry exactly this name, and sit
            // directly inside folderId.
            result = mDriveService.files().list()
                    .setSpaces("drive")
                    .setQ(
                        "'"+escapeQueryValue(folderId)+"' in parents"+
                            " and trashed=false"+
                            " and name='"+escapeQueryValue(fileName)+"'"
                    )
                    .execute();
            // When several items share the name, the first one in the listing is used; an empty
            // list gives null.
            if(result.getFiles().size()>0)
            {
                fileId=result.getFiles().get(0).getId();
                return fileId;
            }
            else
            {
                return null;
            }
        } catch (IOException e) {
            // The exception is logged and rethrown, so callers can tell a failed request from a
            // missing file, which returns null.
            Log.e("GET FILE ID", "Exception: "+e);
            throw e;
        }
    }


    /**
     * Returns the folder-id of a folder with name folderName in the parentFolder parentFolderId (null if not found);
     * a failed request throws
     */
    public String getFolderId(String parentFolderId, String folderName) throws IOException
    {
        FileList result = null;
        String folderId;
        try {
            // Same query as getFileId plus a folder MIME-type condition, so a plain file with the
            // same name is never returned.
            result = mDriveService.files().list()
                    .setSpaces("drive")
                    .setQ(
                        "'"+escapeQueryValue(parentFolderId)+"' in parents"+
                                " and mimeType='application/vnd.google-apps.folder'"+
                                " and trashed=false"+
                                " and name='"+escapeQueryValue(folderName)+"'"
                    )
                    .execute();
            // When several folders share the name, the first one in the listing is used.
            if(result.getFiles().size()>0)
            {
                folderId=result.getFiles().get(0).getId();
                return folderId;
            }
            else
            {
                return null;
            }
        } catch (IOException e) {
            Log.e("GET FOLDER ID", "Exception: "+e);
            throw e;
        }
    }



    /**
     * Downloads the remote gdrive.db (gdrive-sqlite-file)
     * @param sourceFolderId (id of the drive folder to look for the gdrive.db in.
     *                       if null, the id of the db file will be read from shared-
     *                       preferences "drive_id_db_file"
     * @return task whose result is null; errors are reported as task failures
     */
    @WorkerThread
    public Task<Pair<String,String>> downloadDB(@Nullable final String sourceFolderId) {
        return Tasks.call(mExecutor, () -> {
            String fileId=null;
            // A null source uses the id recorded for this device's own tree. Otherwise the file is
            // found by name inside the given folder's "db" subfolder, which must exist.
            if(sourceFolderId==null) {
                fileId = Helper.getPref("drive_id_db_file",null);
            }
            else
            {
                String DBFolderId = getFolderId(sourceFolderId, "db");
                if (DBFolderId != null) {
                    // A db folder without gdrive.db leaves fileId null, which the check below
                    // reports as a failure.
                    fileId = getFileId(DBFolderId, "gdrive.db");
                }
                else
                {
                    throw new IOException("Error downloading DB: cannot find DB folder in source folder "+sourceFolderId);
                }
            }
            if (fileId == null)
            {
                throw new Exception("Error downloading DB: DB drive fileId not found");
            }
            else
            {
                // executeMediaAsInputStream streams the file's content rather than its metadata.
                InputStream dbStream = mDriveService.files().get(fileId).executeMediaAsInputStream();
                if(dbStream==null)
                {
                    throw new Exception("Error downloading DB: unable to open DB drive file input stream");
                }
                // Try-with-resources closes both streams, also when a read or write throws.
                try (InputStream in = dbStream;
                     FileOutputStream localDBFileOutputStream = MyApp.getAppCtx().openFileOutput(MyApp.TEMP_DB_NAME, Context.MODE_PRIVATE)) {
                    if(localDBFileOutputStream==null)
                    {
                        throw new Exception("Error downloading DB: unable to open local DB file output stream");
                    }
                    byte[] buf = new byte[1024 ];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        localDBFileOutputStream.write(buf,0,len);
                    }
                    localDBFileOutputStream.flush();
                }
            }
            return null;
        });
    }

    /**
     * Downloads all files in the google-drive photo-folder that are not already existing in the
     * local photos folder
     */
    @WorkerThread
    public Task<Pair<String, String>> downloadPhotos(@Nullable final String sourceFolderId) {
        return Tasks.call(mExecutor, () -> {
            String photosFolderId=null;

            String safFolder = Datei.getSafDirAsString();

            // Same source rule as downloadDB: null uses the recorded photos folder id, otherwise
            // the "photos" subfolder of the given folder is used and must exist. If no id is
            // recorded, the task does nothing and succeeds.
            if(sourceFolderId==null) {
                photosFolderId = Helper.getPref("drive_id_photos_folder",null);
            }
            else
            {
                photosFolderId = getFolderId(sourceFolderId, "photos");
                if(photosFolderId==null) {
                    throw new IOException("Error downloading photos: cannot find photo" +
                            " folder in source folder "+sourceFolderId);
                }
            }
            if(photosFolderId!=null) {
                if (safFolder.equals("0")) {
                    String localPhotoPath = Datei.getPhotoPath();
                    FileList result = null;
                    try {
                        String pageToken = null;
                        // Results come in pages. Each pass handles one page, and the loop repeats
                        // with the returned nextPageToken until Drive returns none. The first
                        // request sends a null token, which asks for the first page.
                        do {
                        result = mDriveService.files().list()
                                .setSpaces("drive")
                                .setQ(
                                        "'" + photosFolderId + "' in parents" +
                                                " and trashed=false"
                                )
                                .setPageToken(pageToken)
                                .execute();

                        for(com.google.api.services.drive.model.File f : result.getFiles()) {
                            if(!isPlainFileName(f.getName()))
                            {
                                Log.e("DOWNLOAD PHOTOS", "Skipping file with invalid name: " + f.getName());
                                continue;
                            }
                            // Photos that already exist locally under the same name are skipped,
                            // so local files are never overwritten.
                            if(!Datei.localFileExists("photos",f.getName()))
                            {
                                InputStream photoStream = mDriveService.files().get(f.getId()).executeMediaAsInputStream();
                                if (photoStream != null) {
                                    java.io.File localf = new java.io.File(localPhotoPath + f.getName());
                                    try (InputStream in = photoStream;
                                         OutputStream localPhotoFileOutputStream = new FileOutputStream(localf)) {
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            localPhotoFileOutputStream.write(buf, 0, len);
                                        }
                                        localPhotoFileOutputStream.flush();
                                    } catch (IOException e) {
                                        // A partly written photo is deleted before rethrowing;
                                        // otherwise a truncated file would remain, and the
                                        // existence check would skip it on every later download.
                                        localf.delete();
                                        // The rethrow ends the listing and fails the task; photos
                                        // not yet reached are not downloaded.
                                        throw e;
                                    }
                                }
                            }
                        }
                        pageToken = result.getNextPageToken();
                        } while (pageToken != null);
                    } catch (IOException e) {
                        // Listing and download errors are logged and fail the task.
                        Log.e("GET FILE ID", "Exception: " + e);
                        throw e;
                    }
                }
                else{

                    // Storage-access branch: same listing and skip rules, but each photo is
                    // written into a DocumentFile created in the photos directory. A null
                    // directory ends the task without an error.
                    DocumentFile photoDocumentFile = Datei.getSafDirAsDocumentFile(Datei.getSafDirAsString(), "photos", true);
                    if(photoDocumentFile!=null) {
                        FileList result = null;
                        try {
                            String pageToken = null;
                            do {
                            result = mDriveService.files().list()
                                    .setSpaces("drive")
                                    .setQ(
                                            "'" + photosFolderId + "' in parents" +
                                                    " and trashed=false"
                                    )
                                    .setPageToken(pageToken)
                                    .execute();
                            for (com.google.api.services.drive.model.File f : result.getFiles()) {
                                if (!isPlainFileName(f.getName())) {
                                    Log.e("DOWNLOAD PHOTOS", "Skipping file with invalid name: " + f.getName());
                                    continue;
                                }
                                if (!Datei.localFileExists("photos", f.getName())) {
                                    InputStream photoStream = mDriveService.files().get(f.getId()).executeMediaAsInputStream();
                                    if (photoStream != null) {
                                        try (InputStream in = photoStream) {
                                            DocumentFile newFile = photoDocumentFile.createFile(MyApp.MIMETYPE_PHOTO, f.getName());
                                            if (newFile != null) {
                                                try (OutputStream localPhotoFileOutputStream = MyApp.getAppCtx().getContentResolver().openOutputStream(newFile.getUri())) {
                                                    if (localPhotoFileOutputStream != null) {
                                                        byte[] buf = new byte[1024];
                                                        int len;
                                                        while ((len = in.read(buf)) > 0) {
                                                            localPhotoFileOutputStream.write(buf, 0, len);
                                                        }
                                                        localPhotoFileOutputStream.flush();
                                                    }
                                                } catch (IOException e) {
                                                    // On a write failure the new document is deleted
                                                    // before rethrowing, for the same reason as in the
                                                    // file branch.
                                                    newFile.delete();
                                                    throw e;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            pageToken = result.getNextPageToken();
                            } while (pageToken != null);
                        } catch (IOException e) {
                            Log.e("GET FILE ID", "Exception: " + e);
                            throw e;
                        }

                    }
                }
            }
            return null;
        });
    }


    /**
     * Returns a {@link FileList} containing the folders in the root of the user's My Drive.
     */
    @WorkerThread
    public Task<FileList> queryFolders()
    {
        return Tasks.call(mExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws Exception {
                // Only folders directly under root that are not trashed; setFields limits each
                // returned entry to its creation time, id and name.
                return mDriveService.files().list()
                        .setSpaces("drive")
                        .setQ(
                                "'root' in parents"+
                                        " and mimeType='application/vnd.google-apps.folder'"+
                                        " and trashed=false"
                        )
                        .setFields("files(createdTime,id,name)")
                        .execute();
            }
        });
    }


}
