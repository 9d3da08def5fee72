/*
 * Loads scaled bitmaps for the photos attached to one entry in the background, then shows them as
 * thumbnails through ThumbView on the UI thread. getBitmaps takes the file names and titles from
 * FotoTbl for "verlauf" rows of the entry. It resolves each name in the plain photo directory or
 * the SAF photo directory and decodes a bitmap, or uses a PDF symbol. MyApp.bitmapTaskRunning
 * stays true from the start of the background work until onPostExecute ends.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.FotoTbl;

import java.lang.ref.WeakReference;

public class BitmapsTask extends AsyncTask<Void, Long, Boolean> {
	private Bitmap[] mBitmaps;
	private int		 mWidth;
	private int		 mHeight;
	private int	mEntryId;
	private String[] mFileNames;		//uri oder reine Dateinamen
	private String[] mTitles;
    /**
     * The weak reference keeps the task from holding a closed screen alive. If the context is
     * gone, no thumbnails are shown.
     */
    private WeakReference<Context> mContext;

    public BitmapsTask(Context ctx, int entryId, int picWidth, int picHeight) {
    	mContext = new WeakReference<Context>(ctx);
    	mEntryId = entryId;
    	mWidth = picWidth; mHeight = picHeight;
    }

	//Laden der Daten in eigener Task
	@Override
	protected Boolean doInBackground(Void... params) {
		MyApp.bitmapTaskRunning = true;
		getBitmaps();

		return true;
	}
 
    @Override
    protected void onPostExecute(Boolean result) {
        Context localContext = mContext.get();
        if (localContext != null) {
			ThumbView tView = new ThumbView(localContext);
			tView.showThumbsAsync(mBitmaps, localContext, mFileNames, mTitles);
		}

		// The flag is cleared even when the context is gone and nothing is shown.
		MyApp.bitmapTaskRunning = false;
    }

    private void getBitmaps() {

		FotoTbl fTbl = new FotoTbl();
        String[] fList = fTbl.load("verlauf", mEntryId);
        mTitles = fTbl.allTitles;

		// mBitmaps, mFileNames and mTitles run in parallel, so index i refers to the same photo in
		// each.
		mBitmaps = new Bitmap[fList.length];
		mFileNames = new String[fList.length];

		String uri = Datei.getSafDirAsString();
		// "0" means no SAF directory is set, so file paths are built by joining the photo path and
		// the name.
		if (uri.equals("0")) {
			//Fotoverzeichnis
			String path = Datei.getPhotoPath();
			for (int i = 0; i < fList.length; i++) {
				mFileNames[i] = path +  fList[i];
				//PDF als Symbolbild
				if (mFileNames[i].endsWith(".pdf"))
					mBitmaps[i] = ImageHelper.getBitmapFromResource(R.drawable.pdf,mWidth, mHeight);
				else
					mBitmaps[i] = ImageHelper.getFotoBitmap(mFileNames[i], mWidth, mHeight);
			}
		} else {
			DocumentFile fPhotoDir = Datei.getSafDirAsDocumentFile(uri, MyApp.SAF_PHOTO_DIR, false);

			// If the SAF directory cannot be opened, both arrays stay full of nulls.
			if (fPhotoDir != null) {
				for (int i = 0; i < fList.length; i++) {
					DocumentFile pdfFile = fPhotoDir.findFile(fList[i]);
					if (pdfFile != null) {
						mFileNames[i] = pdfFile.getUri().toString();
						//PDF als Symbolbild
						if (mFileNames[i].endsWith(".pdf"))
							mBitmaps[i] = ImageHelper.getBitmapFromResource(R.drawable.pdf,mWidth, mHeight);
						else
							mBitmaps[i] = ImageHelper.getFotoBitmapFromSAF(pdfFile.getUri(), mWidth, mHeight);
					} else {
						// A missing file keeps its bare name and a null bitmap.
						mFileNames[i] = fList[i];			//Datei nicht gefunden: reiner Dateiname
					}
				}
			}
		}
    }

}
