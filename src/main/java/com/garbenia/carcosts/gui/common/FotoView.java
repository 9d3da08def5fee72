package com.garbenia.carcosts.gui.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.ImageHelper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.ThumbView;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.gui.admin.Einstellungen;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the photos and PDFs attached to one entry as thumbnails, and adds new ones from the
 * camera, the gallery, the photo picker or a PDF document. Thumbnail view ids are 1-based
 * positions in fotoFiles, so view id 3 refers to fotoFiles[2].
 */
public class FotoView extends Activity implements View.OnClickListener, View.OnLongClickListener  {
	
	static final int THUMB_WIDTH = 300;
	static final int THUMB_HEIGHT = 500;
	
	// request codes for intents
	static final int SELECT_PHOTO = 12;
	static final int TAKE_PHOTO = 11;
	static final int SELECT_PDF = 13;
	
	// menu options
	static final int IMAGE_OPEN = 0;
	static final int IMAGE_RENAME = 1;
	static final int IMAGE_DELETE = 2;
	
	// request codes for permission requests
	static final int MY_PERMISSION_REQUEST_STORAGE = 111;
	static final int REQUEST_GALLERY_PERMISSION = 112;
	static final int REQUEST_PDF_STORAGE_PERMISSION = 113;

	
	/**
	 * Static so it holds across callbacks. onCreateContextMenu sets it and the menu handlers read
	 * it, because onContextItemSelected gets no view. -1 means no thumbnail has been long-pressed
	 * yet.
	 */
	private static int clickedImageId = -1;
	
	private ThumbView thumbView;
	/**
	 * The path and name of the pending camera file are kept both here and in SharedPreferences
	 * (saveTmpFoto). If the process is recreated while the camera is open, these static fields are
	 * lost and TAKE_PHOTO reloads them.
	 */
	private static String tmpFotoFile;
	private static String tmpFotoFileName;
	/**
	 * Filled only by the "thumbs_completed" broadcast. Every lookup subtracts 1 from the view id
	 * before indexing.
	 */
	private static String[] fotoFiles;
	/**
	 * Static, so it keeps the value from an earlier launch when the intent carries no extras.
	 */
	static int entryId;
	
    /**
     * This is the package's default preferences file name, so the temp photo keys share the app's
     * main settings file.
     */
    private static final String ACCOUNT_PREFS_NAME = MyApp.getAppCtx().getPackageName() + "_preferences";
    
    // photo picker view
    private static final int PHOTOPICKER_ID = 21;      
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        setTheme(Helper.getApplicationTheme());
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.foto_view);
        
		// get entry Id from calling intent
        Bundle extras = getIntent().getExtras();
        
        // With no extras the static entryId is not reset and keeps its previous value.
        if (extras != null)
			entryId = extras.getInt("entryId", 0);
 
        thumbView = (ThumbView)findViewById(R.id.fotoView);
        
        thumbView.setEntryId(entryId);
        thumbView.setSize(THUMB_WIDTH, THUMB_HEIGHT);
        thumbView.setShowButton(false);
        thumbView.setShowTitles(true);
        thumbView.redraw();
	}   
	
	/**
	 * ThumbView reports the view ids it created and their file names. Only after this are the
	 * thumbnails clickable and fotoFiles usable.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
 	    @Override
 	    public void onReceive(Context context, Intent intent) 
 	    {
 	    	int[] ids = intent.getIntArrayExtra("ids");
 	    	fotoFiles = intent.getStringArrayExtra("filenames");
 	    	
 	    	setThumbListeners(ids);
 	    }
 	};
 	
 	@Override
    public void onResume()
 	{
 		IntentFilter itf = new IntentFilter();
 		itf.addAction("thumbs_completed");

 		// Before API 33 the platform has no export flag, so ContextCompat limits delivery to this
 		// app. From API 33 on, RECEIVER_NOT_EXPORTED keeps other apps from delivering "thumbs_completed".
 		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
 		{
 			ContextCompat.registerReceiver(this, receiver, itf, ContextCompat.RECEIVER_NOT_EXPORTED);
 		}
 		else
 		{
 			this.registerReceiver(receiver, itf, Context.RECEIVER_NOT_EXPORTED);
 		}
 		super.onResume();
 	}
 	
 	@Override
 	protected void onPause()
 	{
 		// Must pair with the registration in onResume. Unregistering a receiver that is not
 		// registered throws.
 		this.unregisterReceiver(receiver);
 		super.onPause();
 	}
	
	@Override
	public void onClick(View v)
	{
		openFoto(v.getId());
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		// Only positive ids are thumbnails, because they map to fotoFiles[id - 1].
		if (v.getId() >= 1)
		{
			openContextMenu(v);
		}
		
		return true;
	}
	
	/**
	 * Attaches click, long-click and context-menu handling to every thumbnail view that exists.
	 * The hint is shown when any ids were reported and hidden for an empty array.
	 */
	private void setThumbListeners(int[] ids)
	{
		int i;
		int thumbsFoundCount = 0;
		ImageView iv;
		
		for (i = 0; i < ids.length; i++)
		{
			// Counts reported ids, not views found, so the hint also shows when findViewById
			// returns null for all of them.
			thumbsFoundCount++;
			iv = (ImageView)findViewById(ids[i]);
			if (iv != null)
			{
				iv.setOnClickListener(this);	
				iv.setOnLongClickListener(this);

				registerForContextMenu(iv);
			}
		}
		
		TextView hinweis = (TextView)findViewById(R.id.fotoViewHinweisTv);
		
		if (thumbsFoundCount == 0)
		{
			hinweis.setVisibility(View.GONE);
		}
		else
		{
			hinweis.setVisibility(View.VISIBLE);
		}
	}
	
	private void selectFoto()
	{
		// select a foto from file system and use it as image for the entry
		Intent intent = new Intent(Intent.ACTION_PICK);
		
		intent.setType("image/*");

		startActivityForResult(intent,SELECT_PHOTO);	
	}

	private void selectWithPhotoPicker()
	{
		// use photo picker to select a foto
		Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		intent.setType("image/*");

		startActivityForResult(intent, PHOTOPICKER_ID);
	}
	
	/**
	 * The file is created before the camera starts, and its path is persisted so the result
	 * handler can find it after a process restart.
	 */
	private void dispatchTakePictureIntent(int requestCode)
	{
		// use camera to take a photo as entry image
		File f = ImageHelper.createNewPhotoFile("IMG_", ".jpg");

		if (f != null)
		{			
			// store the values for potential use later
			tmpFotoFile = f.toString();
			tmpFotoFileName = f.getName();

			// Must run before startActivityForResult so the values are stored while the camera is
			// in the foreground.
			saveTmpFoto();

			Intent tpi = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The authority string must match the FileProvider declared for the app. Otherwise
			// getUriForFile throws and the camera cannot write to the file.
			Uri photoURI = FileProvider.getUriForFile(this,
					getApplicationContext().getPackageName() + ".my.package.name.provider",
					f);
			
			tpi.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			
			startActivityForResult(tpi, requestCode);
		}
	}	
	
	public void takePhotoClicked(View v)
	{			
		// "0" from getSafDirAsString means no user directory has been chosen. From Android 11 on,
		// such a directory is required before photos can be added.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
		{
			//Android 11:
			String extDir = Datei.getSafDirAsString();

			if (extDir.equals("0"))
			{
				safDirMsg();
				return;
			}

			dispatchTakePictureIntent(TAKE_PHOTO);
		}
		else
		{
			//Android 10 and lower:
			if (Datei.getSafDirAsString().equals("0"))
			{
				// missing write permission
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
				{
					// permission not granted
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
					{
						// show a message box explaining the permission
						showMessageOK(getString(R.string.perm_request_foto),
				                new DialogInterface.OnClickListener() 
				                {
				                    public void onClick(DialogInterface dialog, int which) 
				                    {
				                        // Runtime permission requests exist only from API 23.
				                        // Below that, permissions are granted at install.
				                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
				                        {
				                        	ActivityCompat.requestPermissions(FotoView.this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },MY_PERMISSION_REQUEST_STORAGE);
				                        }

				                    }
				                });
					} 
					else 
					{
						// permission was not granted before or user denied previous request to dont ask again.
						ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },MY_PERMISSION_REQUEST_STORAGE);
					}
				} 
				else 
				{
					// permission already granted
					dispatchTakePictureIntent(TAKE_PHOTO);
				}

			}
			else
			{
				// user selected directory is used:
				dispatchTakePictureIntent(TAKE_PHOTO);
			}
		}
	}
	
	public void selectPhotoClicked(View v)
	{
		String msg = "";
		String permission = "";

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
		{
			// Android 11:
			String extDir = Datei.getSafDirAsString();

			if (extDir.equals("0"))
			{
				safDirMsg();
				return;
			}
			
			// The API 33 photo picker needs no storage permission.
			if (android.os.Build.VERSION.SDK_INT >= 33)
			{
				// use photo picker
				selectWithPhotoPicker();
			}
			else
			{
				permission = Manifest.permission.READ_EXTERNAL_STORAGE;

				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				{
					// Permission is not granted
					ActivityCompat.requestPermissions(this,
							new String[]{permission},
							REQUEST_GALLERY_PERMISSION);
				}
				else
				{
					// select picked photo and use as for entry:
					selectFoto();
				}
			}
		}
		else
		{
			// android 10 and lower:
			final String requiredPermission;
			
			if (Datei.getSafDirAsString().equals("0"))
			{
				// photo will be saved and therefore write permission is required
				msg = getString(R.string.perm_request_save_picked_photo);
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
							
				// Final copy of the permission so the anonymous dialog listener can use it.
				requiredPermission = permission;
			}
			else
			{
				// photo will not be saved
				msg = getString(R.string.perm_request_pick_photo);
				permission = Manifest.permission.READ_EXTERNAL_STORAGE;
				requiredPermission = permission;
			}
			
			// check if required permission is granted:
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) 
			{
				// permission not granted
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) 
				{
					// show a message box explaining the permission and requesting the permission
					showMessageOK(msg,
			                new DialogInterface.OnClickListener() 
			                {
			                    public void onClick(DialogInterface dialog, int which) 
			                    {
			                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			                        {
			                        	ActivityCompat.requestPermissions(FotoView.this,new String[]{ requiredPermission },REQUEST_GALLERY_PERMISSION);
			                        }
			                    }
			                });
				}
				else // permission was not granted before or user denied previous request to dont ask again.
				{
					// request permission directly
					ActivityCompat.requestPermissions(this,new String[] {permission },REQUEST_GALLERY_PERMISSION);
				}
			} 
			else 
			{
				// permission already granted
				selectFoto();
			}
		}
	}
	
	public void selectPDFClicked(View v)
	{
		String msg = "";
		String permission = "";
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
		{
			// Android 11:
			String extDir = Datei.getSafDirAsString();

			if(extDir.equals("0"))
			{
				safDirMsg();
				return;
			}
			else		
			{
				selectPDF();
			}
		}
		else
		{
			// android 10 and lower
			final String requiredPermission;
			
			// Below Android 11 without a chosen directory, the copied PDF goes to shared storage,
			// which needs write permission.
			if (Datei.getSafDirAsString().equals("0"))
			{
				// photo will be saved and therefore write permission is required
				msg = getString(R.string.perm_request_save_picked_photo);
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;			
				requiredPermission = permission;
				
				// check if required permission is granted:
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) 
				{
					// permission not granted
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) 
					{
						// show a message box explaining the permission and requesting the permission
						showMessageOK(msg,
				                new DialogInterface.OnClickListener() 
				                {
				                    public void onClick(DialogInterface dialog, int which) 
				                    {
				                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				                        	{
				                        	ActivityCompat.requestPermissions(FotoView.this,new String[]{ requiredPermission }, REQUEST_PDF_STORAGE_PERMISSION);
				                        }
				                    }
				                });
					} 
					else 
					{
						// request permission directly
						ActivityCompat.requestPermissions(this,new String[] {permission }, REQUEST_PDF_STORAGE_PERMISSION);
					}
				} 
				else 
				{
					// permission already granted
					selectPDF();
				}
			}
			else
			{
				selectPDF();
			}
		}
	}
	
	public void selectPDF()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MyApp.MIMETYPE_PDF);
		
		startActivityForResult(intent, SELECT_PDF);
	}
	
	public void closeClicked(View v)
	{
		this.finish();
	}
	
	/**
	 * Click handler referenced from the layout. It must stay public with a View parameter even
	 * though it does nothing.
	 */
	public void openFotoView(View v)
	{
		// does nothing - photos are opened by touching a thumbnail
	}	

	private void openFoto(int imageId)
	{
		String file = null;
		
		// Ids of 0 or less, or ids past the end of fotoFiles, pass a null file to
		// openFotoInGalerie.
		if (imageId > 0)
		{
			imageId--;
			if (imageId < fotoFiles.length)
			{
				file = fotoFiles[imageId];
			}
		}
	
		ImageHelper.openFotoInGalerie(this, file);
	}
	
	/**
	 * Removes the long-pressed item. The database row is deleted first, then the file. Without a
	 * chosen directory f is a plain file path; otherwise it is a SAF content URI string.
	 */
	private void deleteEntry()
	{
		int imageId = clickedImageId;
		
		if (imageId > 0)
		{
			imageId--;
		}
		else
		{
			return;
		}
		
		if (imageId >= fotoFiles.length)
		{
			return;
		}

		String f = fotoFiles[imageId];
		String extDir = Datei.getSafDirAsString();
		
		// remove entry from database:
		FotoTbl fotoTbl = new FotoTbl();
		fotoTbl.delete(f);
		
		if (extDir.equals("0"))
		{
			File deleteFile = new File(f);

			deleteFile.delete();
		}
		else
		{		
			if (f != null)
			{
				// photo is saved with Storage Access Framework (SAF) in user selected directory
				DocumentFile file = DocumentFile.fromSingleUri(this, Uri.parse(f));
	
				if (file != null && file.exists() && file.isFile())
				{
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Edits the title stored for fileName. Both buttons redraw the thumbnails so the titles shown
	 * stay current.
	 */
	private void titlePopup(final String fileName)
	{
		final EditText edittext;
    	String curTitle;
		AlertDialog.Builder td = new AlertDialog.Builder(this);
    	
		td.setTitle(getString(R.string.fotoView_popupTitle));
		
		FotoTbl fotoTbl = new FotoTbl();
		
		curTitle = fotoTbl.loadTitle(fileName);
				
		// create the edittext for the dialog
		edittext = new EditText(this);
		
		// set old title value to edittext
		edittext.setText(curTitle);
		
		td.setView(edittext);
		
		td.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{	
				// copy new title to entry
				String newTitle = edittext.getText().toString();

				FotoTbl fotoTbl = new FotoTbl();
					
				fotoTbl.updateTitle(fileName, newTitle);
				thumbView.redraw();
				
				return;                  
			}
		});
		
		td.setNegativeButton(getString(R.string.fotoView_popupCancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int whichButton)
			{	
				thumbView.redraw();
				return;
			}
		});
		
		td.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			case PHOTOPICKER_ID:
				if (resultCode == RESULT_OK && data != null)
				{
					Uri imageUri = data.getData();

					if (imageUri != null)
					{
						savePhoto_33(imageUri);
					}
				}
				break;
			case SELECT_PHOTO: 
				if (resultCode == RESULT_OK)
				{
					Uri selectedImage = data.getData();
					
					if (selectedImage != null)
					{
						// Let's read picked image data - its URI
						Cursor cursor = getContentResolver().query(selectedImage,new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, 
														null,null,null);
										
						if (cursor != null)	
						{
							if (cursor.moveToFirst()) 
							{
								// Picked image proved to exist and we could get its data - path and name
								// Meaning, we can safely proceed to the next step - copying picked 
								// image to "our" photo file location
								int dataIdx = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
								String filemanagerstring = dataIdx >= 0 ? cursor.getString(dataIdx) : null;
				            	
								if (filemanagerstring != null)
								{
									try 
						    		{ 
										String newFotoFilename;
										FotoTbl fotoTbl = new FotoTbl();
						    				
										// copy photo to app folder:
										newFotoFilename = ImageHelper.compressImageFile(filemanagerstring, true, "IMG");
										// add photo to database entry
										fotoTbl.entryId = entryId;
										fotoTbl.entryType = "verlauf";
										fotoTbl.fileName = newFotoFilename;
										fotoTbl.save();
										
										titlePopup(fotoTbl.fileName);
									}
									catch (Exception e) 
									{ 
										Log.e("Carcosts", "Saving file from gallery failed: " + e);
									}
								}
							}
							
							// Closed in every path, because the exception is caught inside.
							cursor.close();
						}
					}
				}
			break;
			case SELECT_PDF:
				if (resultCode == RESULT_OK && data != null)
				{
					Uri selectedPdf = data.getData();
					
					if (selectedPdf != null)
					{
						String newFilename;
						FotoTbl fotoTbl;
						// PDFs are stored in the photo directory under a timestamp name and listed
						// like photos.
						newFilename = Datei.createFilenameFromTimestamp("PDF", "pdf");

						// create new PDF file in app photo directory by copying original file:
						if (Datei.copyFileFromContentResolverToFotoDir(selectedPdf, newFilename, MyApp.MIMETYPE_PDF))
						{
							// save filename and associate with current entry
							fotoTbl = new FotoTbl();
							fotoTbl.entryId = entryId;
							fotoTbl.entryType = "verlauf";
							fotoTbl.fileName = newFilename;
							
							fotoTbl.save();
							
							titlePopup(fotoTbl.fileName);
						}
					}
				}
			break;

			case TAKE_PHOTO:
				// Response from the camera
				
				if (tmpFotoFile == null)
				{
					loadTmpFoto();
				}
				
				if (resultCode == RESULT_OK)
		    	{
		    		// compress the image
		    		FotoTbl fotoTbl;
					// Compresses the captured file in place. Only the file name, not the full
					// path, is saved with the entry.
					ImageHelper.compressImageFile(tmpFotoFile, false,null);
		    		
					// Save the image file name (all information we will need to retrieve later)
					// in the photo database table:
					fotoTbl = new FotoTbl();
					fotoTbl.entryId = entryId;
					fotoTbl.entryType = "verlauf";
					fotoTbl.fileName = tmpFotoFileName;
					
					fotoTbl.save();
					
					titlePopup(tmpFotoFileName);
					
					String extDir = Datei.getSafDirAsString();
					
					if (!extDir.equals("0"))
					{
						// photo was taken into the app folder and must now be saved to user defined directory and 
						// removed from app folder (only once it is there; copyFileToSAF gives null then):
						if (Datei.copyFileToSAF(tmpFotoFile.replace(tmpFotoFileName, ""), tmpFotoFileName, Uri.parse(extDir), MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, false) == null)
						{
							File f = new File(tmpFotoFile);
							f.delete();
						}
					}
		    	}
		    	else
		    	{
		    		// photo was not taken - remove temporary image file
		    		File f = new File(tmpFotoFile);
		    		
		    		f.delete();
		    	}
				
				// Runs for both outcomes so a later TAKE_PHOTO result cannot reuse an old path.
				clearTmpFoto();
				
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{      
		ArrayList<String> mnuOptions = new ArrayList<String>();
		
		clickedImageId = v.getId();
		
		menu.setHeaderTitle(getString(R.string.fotoView_menuTitle));
	
		mnuOptions.add(getString(R.string.fotoView_menuOpen));
		mnuOptions.add(getString(R.string.fotoView_menuRename));
		mnuOptions.add(getString(R.string.fotoView_menuRemove));
		
		// Item ids come from list order: 0 open, 1 rename, 2 delete. They must match IMAGE_OPEN,
		// IMAGE_RENAME and IMAGE_DELETE.
		for (int i = 0; i < mnuOptions.size(); i++)
		{		    	  
			menu.add(0,i,i,mnuOptions.get(i));
		}    
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		
		switch(item.getItemId())
		{
		case IMAGE_OPEN:
			// open foto in gallery viewer
			openFoto(clickedImageId);
			break;
			
		case IMAGE_RENAME:
			if (clickedImageId > 0)
			{
				if ((clickedImageId - 1) < fotoFiles.length)
				{
					titlePopup(fotoFiles[clickedImageId - 1]);
				}
			}
			break;
		case IMAGE_DELETE:
			deleteEntry();
			thumbView.redraw();
			break;
		default: return false;
		}
			
		return true;
	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	    switch (requestCode) 
	    {
		// An empty grantResults means the request was interrupted, and it is treated as denied.
		case MY_PERMISSION_REQUEST_STORAGE:
			// use the take photo function if permission is now granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// launch the take photo function:
				dispatchTakePictureIntent(TAKE_PHOTO);
			}
			else
			{
				// permission still not granted
				Helper.showMessageDialog(this,getString(R.string.perm_missing_foto));
			}
			break;

		case REQUEST_GALLERY_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// start picking the specified file:
				selectFoto();
			}
			else
			{
				// From Android 11 on, this code is only reached below API 33, and it uses its own
				// message.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
				{
					Helper.showMessageDialog(this, getString(R.string.perm_missing_foto_30));
				}
				else
				{
					Helper.showMessageDialog(this, getString(R.string.perm_missing_foto));	
				}
			}
			break;
			
		case REQUEST_PDF_STORAGE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// start picking the specified file:
				selectPDF();
			}
			else
			{
				Helper.showMessageDialog(this, getString(R.string.perm_missing_pdf));
			}
			break;
	    default: break;
		}	    
	}
	
    // copies the photo from the photo picker to the app folder and adds it to the entry
	private void savePhoto_33(Uri pickedPhotoUri)
    {
		FotoTbl fotoTbl;
		String newFotoFilename = null;

		newFotoFilename = Datei.createFilenameFromTimestamp("IMG", "jpg");

		if (ImageHelper.saveImageFile_33(pickedPhotoUri, newFotoFilename))
		{
		
		        // save photo filename with entry
				fotoTbl = new FotoTbl();
				fotoTbl.entryId = entryId;
				fotoTbl.entryType = "verlauf";
				fotoTbl.fileName = newFotoFilename;
				
				fotoTbl.save();
				
				titlePopup(fotoTbl.fileName);
		}
		else
		{
			// photo was not saved
			Log.e("FotoView", "Saving photo failed!");
		}
    }
    
    /**
     * commit() writes synchronously, so the values are on disk before the camera activity takes
     * over.
     */
    private void saveTmpFoto()
    {
    	SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putString("tmpFotoFile", tmpFotoFile);
    	editor.putString("tmpFotoFileName", tmpFotoFileName);
    	
    	editor.commit();
    }
    
    private void clearTmpFoto()
    {
    	SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.remove("tmpFotoFile");
    	editor.remove("tmpFotoFileName");
    	
    	editor.commit();
    }
    
    private void loadTmpFoto()
    {
    	SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
    	
    	tmpFotoFile = prefs.getString("tmpFotoFile", null);
    	tmpFotoFileName = prefs.getString("tmpFotoFileName", null);
    }
    
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) 
	{
	    new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton("OK", okListener)
	        .create()
	        .show();
	}
    
    /**
     * Offers to open the settings screen, where the storage directory can be chosen.
     */
    private void safDirMsg()
    {
    	new AlertDialog.Builder(this)
	    .setTitle(getString(R.string.perm_safdir_missingTitle))
	    .setMessage(getString(R.string.perm_safdir_missingMsg))
	    .setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() 
	    {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		})
	    .setNegativeButton(getString(R.string.perm_missing_safdir_openprefsButton), new DialogInterface.OnClickListener() 
	    {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent calIntent = new Intent(FotoView.this, Einstellungen.class);

				FotoView.this.startActivity(calIntent);		
			}
		})
	    .setOnCancelListener(new DialogInterface.OnCancelListener() 
	    {
			@Override
			public void onCancel(DialogInterface dialog) 
			{
			}
		})
	    .show();
    }
}
